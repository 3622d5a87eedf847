package personal.jhjeong.app.appfolderlite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.ListView;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The host's part shared by the tests: starting the manager and running the main looper. */
class Host {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs what is due on the main looper, letting worker threads post to it first. */
	static void idle() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the manager with the intent and waits until its lists have loaded. */
	static ApplicationFolderManager manager(Intent intent) {
		ApplicationFolderManager m = Robolectric.buildActivity(ApplicationFolderManager.class, intent).setup().get();
		for (int i = 0; i < 300 && m.mProgressDlg != null; i++)
			idle();
		return m;
	}

	/** Runs the main looper ms milliseconds on. */
	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps a list row as a finger would, with time for the row to lay out and the tap to act. */
	static void tap(ListView l, int pos) {
		later(100);
		l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, l.getItemIdAtPosition(pos));
		later(1000);
	}

	/** Installs a launcher app: pkg's activity pkg.Main labelled label. */
	static void app(String pkg, String label) {
		ShadowPackageManager pm = shadowOf(context().getPackageManager());
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo ai = pm.addActivityIfNotPresent(cn);
		ai.nonLocalizedLabel = label;
		pm.addOrUpdateActivity(ai);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(cn, f);
	}
}
