package personal.jhjeong.app.appfolderlite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
}
