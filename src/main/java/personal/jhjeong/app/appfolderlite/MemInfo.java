/*
 * Reports device memory in kilobytes: the total, read once from /proc/meminfo when the object is
 * built, and the currently available amount from ActivityManager.
 */
package personal.jhjeong.app.appfolderlite;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MemInfo {
	ActivityManager mActivityManager;
	ActivityManager.MemoryInfo mMemoryInfo;
	int mTotalMemory;
	
	MemInfo(Context context) {
		mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		mMemoryInfo = new ActivityManager.MemoryInfo();
		mTotalMemory = getTotalMemory();
	}
	
	int getTotalMemory() {
		String memoryStats = "/proc/meminfo";
		
		// Open the memoryStats log
		try (BufferedReader br = new BufferedReader(new FileReader(memoryStats), 512)) {
			String line;
	
			// iterate through the lines
			for (; (line = br.readLine()) != null;) {
	
				if (line.startsWith("MemTotal")) {
					/*
					 * Format
					 * MemTotal:        1579656 kB
					 */
					String[] seg = line.trim().split("[ ]+", 3);
					return Integer.parseInt(seg[1]);
				}
			}
		} catch (IOException e) {
			// Log the error.
			Log.e("CPUInfo", e.toString());
			e.printStackTrace();
		}
		// Returns 0 when no MemTotal line exists or the file cannot be read.
		return 0;
	}
	
	int getAvailableMemoryInKB() {
		mActivityManager.getMemoryInfo(mMemoryInfo);
		// availMem is in bytes; dividing by 1024 gives kilobytes.
		return (int)(mMemoryInfo.availMem/1024);
	}
}
