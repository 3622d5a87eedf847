/*
 * Sends package and media broadcasts to whichever receivers the manifest declares for them. send
 * instantiates each resolved receiver class by name and calls onReceive directly. folder() seeds
 * folder 7 named Tools and returns the open adapter for more rows. count reads back item or
 * recent-install counts, and text reads a placed widget's views. The tests cover a new install
 * with install notices on, an update followed by an uninstall, and a mounted card.
 */
package personal.jhjeong.app.appfolderlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The package and mount receivers, reached through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	static final int FOLDER = 7;
	/**
	 * Shadow of the widget manager. It both creates widgets with a layout and reads back the views
	 * the receivers draw into them.
	 */
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.context()));

	/** A new install, its label styled text, is a recent install in the picker and, with notifyInstall, a notice that adds it. */
	@Test
	public void installed() throws Exception {
		ResolveInfo styled = new ResolveInfo();
		// The launcher entry's label is a SpannableString rather than a String, so a styled label
		// has to reach the picker as a recent install.
		styled.activityInfo = shadowOf(Host.context().getPackageManager()).addActivityIfNotPresent(new ComponentName("n.notes", "n.notes.Main"));
		styled.nonLocalizedLabel = new SpannableString("Notes");
		shadowOf(Host.context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), styled);
		// With notifyInstall on, the install posts exactly one notification. Its content intent
		// carries the package and activity names and starts the manager in mode 1.
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean("notifyInstall", true).commit();
		folder().close();
		send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:n.notes")));

		List<Notification> posted = shadowOf((NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		Intent add = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals("n.notes n.notes.Main", add.getStringExtra("packageName") + " " + add.getStringExtra("activityName"));
		assertEquals(1, Host.manager(add).mMode);

		ApplicationFolderManager m = Host.manager(new Intent(Intent.ACTION_MAIN));
		// Opens the folder, taps its last row and chooses the application entry in the add popup.
		// The recent list then holds the one install.
		Host.tap(m.mListFolderView, 0);
		Host.tap(m.mListActivityView, m.mActivityList.size() - 1);
		ShortcutManagerTest.popupItem(m.mAddQA.window.getContentView(), m.getString(R.string.application_label)).performClick();
		Host.later(1000);
		assertEquals(1, ((ListView) m.findViewById(R.id.listRecent)).getCount());
	}

	/** An update changes nothing; an uninstall empties the package out of every folder and redraws the widgets. */
	@Test
	public void replacedThenRemoved() throws Exception {
		Host.app("x.gone", "Gone");
		ApplicationGroupSQLiteAdapter db = folder();
		db.newPackage(FOLDER + 1, "Other");
		db.addPackage(FOLDER, "Tools", "", 0, "Gone", "x.gone.Main", "x.gone", 0, 0, 0, 1, 0);
		db.addPackage(FOLDER, "Tools", "", 0, "Stay", "x.stay.Main", "x.stay", 1, 0, 0, 1, 0);
		db.addPackage(FOLDER + 1, "Other", "", 0, "Gone", "x.gone.Main", "x.gone", 0, 0, 0, 1, 0);
		int w = widgets.createWidget(ApplicationFolderWidget.class, R.layout.widget);
		db.makeLink(w, FOLDER, 0);
		db.close();
		Uri gone = Uri.parse("package:x.gone");

		// An update arrives as REMOVED with EXTRA_REPLACING, then ADDED with EXTRA_REPLACING. All
		// three item rows stay, and nothing is recorded as a recent install.
		send(new Intent(Intent.ACTION_PACKAGE_REMOVED, gone).putExtra(Intent.EXTRA_REPLACING, true).putExtra(Intent.EXTRA_DATA_REMOVED, false));
		send(new Intent(Intent.ACTION_PACKAGE_ADDED, gone).putExtra(Intent.EXTRA_REPLACING, true));
		assertEquals(3, count(null));
		assertEquals(0, count("recent"));

		// A real uninstall removes x.gone from both folders, leaving only Stay. The linked
		// widget's count redraws to 1.
		send(new Intent(Intent.ACTION_PACKAGE_REMOVED, gone).putExtra(Intent.EXTRA_DATA_REMOVED, true));
		assertEquals(1, count(null));
		assertEquals("1", text(w, R.id.TextCount));
	}

	/** A mounted card redraws every placed widget of both kinds. */
	@Test
	public void mounted() throws Exception {
		int w = widgets.createWidget(ApplicationFolderWidget.class, R.layout.widget);
		int w2 = widgets.createWidget(ApplicationFolderWidgetExt.class, R.layout.widget2);
		ApplicationGroupSQLiteAdapter db = folder();
		db.makeLink(w, FOLDER, 0);
		db.makeLink(w2, FOLDER, 1);
		db.close();
		// Both widget classes, each with its own layout, show the linked folder's label after the
		// mount broadcast.
		send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/emulated/0")).putExtra("read-only", false));
		assertEquals("Tools", text(w, R.id.TextLabel));
		assertEquals("Tools", text(w2, R.id.TextLabel));
	}

	/** Delivers the broadcast to each receiver the package manager finds for it in the manifest. */
	static void send(Intent intent) throws Exception {
		// queryBroadcastReceivers resolves against the manifest's filters, so a receiver not
		// declared for the action is never called. Each receiver needs an accessible no-argument
		// constructor for newInstance.
		for (ResolveInfo r : Host.context().getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(Host.context(), intent);
		Host.later(1000);
	}

	static ApplicationGroupSQLiteAdapter folder() {
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		db.newPackage(FOLDER, "Tools");
		return db;
	}

	/** Folder items in all folders, or recent installs. */
	static int count(String what) {
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		// null counts item rows in all folders; any other value, not only "recent", counts recent
		// installs.
		Cursor c = what == null ? db.queryPackages() : db.queryRecent();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	String text(int id, int view) {
		// Reads the text of one view inside the view the shadow holds for that widget.
		return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
	}

}
