/*
 * Samples CPU frequency and load from Linux sysfs files and /proc/stat. update() first reads
 * cpu0's current frequency and then computes the percentages, so the scaled figures use the
 * frequency from the same update. Index 0 of each array holds the aggregate line, 1 holds cpu0 and
 * 2 holds cpu1. The previous counters kept in mUser, mSystem and mTotal make each result the share
 * of time since the last update.
 */
package personal.jhjeong.app.appfolderlite;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CPUInfo {
	int mHz = 0;
	/**
	 * Read once at construction; if a file cannot be read, 1000000 is used.
	 */
	int mMinFreq = getMinHZ();
	int mMaxFreq = getMaxHZ();
	long mUser[];
	long mSystem[];
	long mTotal[];
	int mSystemPercent[];
	int mUserPercent[];
	int mScaledSystemPercent[];
	int mScaledUserPercent[];

	/**
	 * Set by each constructor call: 2 when cpu1's online file can be opened, else 1.
	 */
	static int nCore;
	static int mThreshold;

	public CPUInfo() {
		try {
			// a second core is assumed when its online file exists
			new RandomAccessFile("/sys/devices/system/cpu/cpu1/online", "r").close();
			nCore = 2;
		} catch (IOException e) {
			e.printStackTrace();
			nCore = 1;
		}

		mUser = new long[5];
		mSystem = new long[5];
		mTotal = new long[5];
		mSystemPercent = new int[5];
		mUserPercent = new int[5];
		mScaledSystemPercent = new int[5];
		mScaledUserPercent = new int[5];
	}

	public void update() {
		getHZ();
		getPercent();
	}

	private void getHZ() {
		try (BufferedReader input = new BufferedReader(
					new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"), 32)) {
			String line = input.readLine();
			if (line != null) {
				mHz = Integer.parseInt(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Zero makes updateStats skip frequency scaling.
			mHz = 0;
		}
	}

	private int getMinHZ() {
		try (BufferedReader input = new BufferedReader(
					new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"), 32)) {
			String line = input.readLine();
			if (line != null) {
				return Integer.parseInt(line);
			}
		} catch (IOException e) {
			Log.e("CPUInfo", e.toString());
		}

		return 1000000;
	}

	private int getMaxHZ() {
		try (BufferedReader input = new BufferedReader(
					new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"), 32)) {
			String line = input.readLine();
			if (line != null) {
				return Integer.parseInt(line);
			}
		} catch (IOException e) {
			Log.e("CPUInfo", e.toString());
		}

		return 1000000;
	}

	private void getPercent() {
		try (BufferedReader input = new BufferedReader(new FileReader("/proc/stat"), 512)) {
			String line = input.readLine();
			if (line != null && line.startsWith("cpu")) {
				// A split limit of 9 keeps the first eight fields separate and leaves the rest in
				// segs[8].
				updateStats(line.trim().split("[ ]+", 9), 0);
				line = input.readLine();
				if (line != null && line.startsWith("cpu0")) {
					updateStats(line.trim().split("[ ]+", 9), 1);
					line = input.readLine();
					if (line != null && line.startsWith("cpu1")) {
						updateStats(line.trim().split("[ ]+", 9), 2);
					} else {
						// Without a cpu1 line its figures are zeroed.
						mSystemPercent[2] = 0;
						mUserPercent[2] = 0;
						mScaledSystemPercent[2] = 0;
						mScaledUserPercent[2] = 0;
					}
				} else {
					// A single core reports the totals as its own; otherwise index 1 reads zero.
					if (nCore == 1) {
						mSystemPercent[1] = mSystemPercent[0];
						mUserPercent[1] = mUserPercent[0];
						mScaledSystemPercent[1] = mScaledSystemPercent[0];
						mScaledUserPercent[1] = mScaledUserPercent[0];
					} else {
						mSystemPercent[1] = 0;
						mUserPercent[1] = 0;
						mScaledSystemPercent[1] = 0;
						mScaledUserPercent[1] = 0;
					}
				}
			} else {
				mSystemPercent[0] = 0;
				mUserPercent[0] = 0;
				mScaledSystemPercent[0] = 0;
				mScaledUserPercent[0] = 0;
			}
		} catch (IOException e) {
			Log.e("CPUInfo", e.toString());
			e.printStackTrace();
		}
	}

	private void updateStats(String segs[], int id) {
		// Fields of a /proc/stat line are 1 user, 2 nice, 3 system, 4 idle, 5 iowait, 6 irq, 7
		// softirq; user time here includes nice, and system time includes irq and softirq.
		final long user = Long.parseLong(segs[1])
				+ Long.parseLong(segs[2]);
		final long system = Long.parseLong(segs[3])
				+ Long.parseLong(segs[6])
				+ Long.parseLong(segs[7]);
		final long total = user + system
				+ Long.parseLong(segs[4])
				+ Long.parseLong(segs[5]);

		// Deltas are taken against the previous sample; the first call compares with zeros and so
		// yields averages since boot.
		final long duser = user - mUser[id];
		final long dsystem = system - mSystem[id];
		final long dtotal = total - mTotal[id];
		mUser[id] = user;
		mSystem[id] = system;
		mTotal[id] = total;
		if (dtotal > 0) {
			// E.g. dsystem 20, duser 30 and dtotal 200 give 10% and 15%; negative results are
			// clamped to 0.
			mSystemPercent[id] = Math.max(0, (int)(100 * dsystem / dtotal));
			mUserPercent[id] = Math.max(0, (int)(100 * duser / dtotal));
			if (mHz != 0) {
				// Scales by current over maximum frequency: 50% at 600000 of 1200000 gives 25.
				mScaledSystemPercent[id] = mSystemPercent[id] * mHz / mMaxFreq;
				mScaledUserPercent[id] = mUserPercent[id] * mHz / mMaxFreq;
			} else {
				mScaledSystemPercent[id] = mSystemPercent[id];
				mScaledUserPercent[id] = mUserPercent[id];
			}
		} else {
			mSystemPercent[id] = 0;
			mUserPercent[id] = 0;
			mScaledSystemPercent[id] = 0;
			mScaledUserPercent[id] = 0;
		}
	}
}
