/*
 * Opens each of the six folder activities under Robolectric against folder 7, seeded in the
 * database, taps the items of the popup it shows and checks the intent that each tap starts. It
 * also checks that the PIN wheels open the folder or, when dismissed, close the activity, and
 * where the contact menu places its badge. fill, pin and link write the database before any
 * activity opens. open then gives the activity focus, and tap clicks one of the latest popup's
 * clickable views and returns what it started.
 */
package personal.jhjeong.app.appfolderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import widget.wheel.WheelView;

/** The six folder activities, the PIN dialog and the contact menu. */
@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {
	/**
	 * FOLDER is the folder's id in the database. WIDGET is a widget id that link() ties to that
	 * folder, so an activity started by widgetIntent reaches folder 7 only through that link.
	 */
	static final int FOLDER = 7, WIDGET = 3;
	static final Intent SHORTCUT = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123"));

	/** Folder 7 "Games": an application, a bookmark, three contacts (menu, call, SMS) and a saved shortcut. */
	static void fill(long pin) {
		// Rows are added in the order that LAUNCHED lists their results: the application, the
		// bookmark, the three contacts and the shortcut.
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		db.newPackage(FOLDER, "Games");
		db.addPackage(FOLDER, "Games", "", 0, "Game", "com.example.game.Main", "com.example.game", 0, 0, 0, 1, 0);
		db.addPackage(FOLDER, "Games", "", 0, "News", "", "http://news.example.com/", 1, 0, 0, 1, 1);
		db.addPackage(FOLDER, "Games", "", 0, "Mom", "0", "5551111", 2, 0, 0, 1, 2);
		db.addPackage(FOLDER, "Games", "", 0, "Dad", "1", "5552222", 3, 0, 0, 1, 2);
		db.addPackage(FOLDER, "Games", "", 0, "Kid", "2", "5553333", 4, 0, 0, 1, 2);
		// The shortcut is stored as its intent's URI string, and tapping it must start DIAL
		// tel:123.
		db.addPackage(FOLDER, "Games", SHORTCUT.toUri(0), 1, "Dial", "", "", 5, 0, 0, 1, 4);
		db.close();
		// The PIN is written last, so fill(0) leaves the folder unlocked and fill(1234) locks it.
		pin(pin);
		// the icon the shortcut manager saves with it
		ActivityItem.writeToFile(Host.context(), "SHORTCUT.1", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
	}

	static void pin(long pin) {
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		db.updatePIN(FOLDER, pin);
		db.close();
	}

	static void link(int style) {
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		// The test calls this once per activity with STYLES[k], so each widget start uses the open
		// style that selects ACTS[k].
		db.makeLink(WIDGET, FOLDER, 0);
		db.updateOpen(WIDGET, style);
		db.close();
	}

	/** The intent a widget's tap sends (ApplicationFolderWidget.updateWidget). */
	static Intent widgetIntent(Class<?> c) {
		// widgetType 0 marks a widget start, and the settings tap must pass this same id and type
		// on to the manager.
		return new Intent(Host.context(), c).setData(Uri.parse("ApplicationGroup://id/" + WIDGET))
				.putExtra("widgetId", WIDGET).putExtra("widgetType", 0);
	}

	/** The intent of a folder shortcut (ApplicationFolderManager's shortcut mode). */
	static Intent shortcutIntent(Class<?> c, int style) {
		// widgetType 2 with the folder's own id and the style in folderOpen needs no link row.
		return new Intent(Host.context(), c).putExtra("widgetId", FOLDER).putExtra("widgetType", 2)
				.putExtra("folderOpen", style);
	}

	static <T extends Activity> T open(Class<T> c, Intent intent) {
		ActivityController<T> ac = Robolectric.buildActivity(c, intent).setup();
		// Focus is given after setup, so whatever the activity does on first focus has run before
		// the test looks for its popup.
		ac.windowFocusChanged(true);
		return ac.get();
	}

	static PopupWindow popup() {
		// This is the app's most recently shown popup. After the PIN dialog closes and the folder
		// opens, it is the folder popup, not the dialog.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void clickables(View v, List<View> out) {
		// The settings and imageMyself views are left out, so indexes count only the folder's
		// items: six for fill(). The walk is depth first, so the order follows the layout.
		if (v.hasOnClickListeners() && v.getId() != R.id.imageSettings && v.getId() != R.id.imageMyself)
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				clickables(((ViewGroup) v).getChildAt(i), out);
	}

	static List<View> tapTargets() {
		List<View> items = new ArrayList<View>();
		clickables(popup().getContentView(), items);
		return items;
	}

	/** Taps the popup's item (or the settings entry for -1) and returns what it started. */
	static Intent tap(int item) {
		View root = popup().getContentView();
		List<View> items = tapTargets();
		// For -1 it takes imageSettings if present, else imageMyself, else the last clickable
		// item.
		View v = item >= 0 ? items.get(item) : root.findViewById(R.id.imageSettings) != null
				? root.findViewById(R.id.imageSettings) : root.findViewById(R.id.imageMyself) != null
				? root.findViewById(R.id.imageMyself) : items.get(items.size() - 1);
		v.performClick();
		Host.later(400);
		// Each call takes the next started intent off the queue, so every tap reads only its own
		// start.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Entry i is what tapping item i starts, as launched() formats it. An intent with no "number"
	 * extra shows "null".
	 */
	static final String[] LAUNCHED = { "com.example.game.Main null", "android.intent.action.VIEW http://news.example.com/",
			ContactMenuActivity.class.getName() + " 5551111", "android.intent.action.CALL tel:5552222",
			"android.intent.action.VIEW smsto:5553333", "android.intent.action.DIAL tel:123" };

	/**
	 * ACTS and STYLES are paired by index.
	 */
	static final Class<?>[] ACTS = { QuickMenuActivity.class, BubbleMenuActivity.class, GridBubbleMenuActivity.class,
			MacMenuActivity.class, MetroActivity.class, FolderActivity.class };
	/** Open styles that pick each of them and show labels. */
	static final int[] STYLES = { 0, 4, 10, 8, 14, 1 };

	static String launched(Intent i) {
		// A component intent gives its class plus the "number" extra; any other intent gives its
		// action plus its data, e.g. "android.intent.action.CALL tel:5552222".
		return i.getComponent() != null ? i.getComponent().getClassName() + " " + i.getStringExtra("number")
				: i.getAction() + " " + i.getDataString();
	}

	@Test
	public void eachFolderActivityLaunchesItsItems() {
		fill(0);
		for (int k = 0; k < ACTS.length; k++) {
			@SuppressWarnings("unchecked")
			Class<Activity> c = (Class<Activity>) ACTS[k];
			String name = c.getSimpleName();
			link(STYLES[k]);
			// as a folder shortcut starts it: the folder's own id, no link
			Activity a = open(c, shortcutIntent(c, STYLES[k]));
			assertEquals(name, 6, tapTargets().size());
			assertEquals(name, LAUNCHED[0], launched(tap(0)));
			assertTrue(name, a.isFinishing());
			// as its widget starts it
			open(c, widgetIntent(c));
			assertEquals(name, LAUNCHED[1], launched(tap(1)));
			open(c, widgetIntent(c));
			// 2 + k % 4 spreads the later items over the activities: k=0 taps item 2 (contact
			// menu), k=3 taps item 5 (dial), and k=4 wraps back to item 2.
			assertEquals(name, LAUNCHED[2 + k % 4], launched(tap(2 + k % 4)));
			open(c, widgetIntent(c));
			// The settings entry of a widget-started activity must open the manager for that
			// widget.
			Intent i = tap(-1);
			assertEquals(name, ApplicationFolderManager.class.getName(), i.getComponent().getClassName());
			assertEquals(name, WIDGET, i.getIntExtra("widgetId", -1));
			assertEquals(name, 0, i.getIntExtra("widgetType", -1));
		}
	}

	static long pinCodes() {
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		Cursor c = db.queryMeta(FOLDER);
		c.moveToFirst();
		// The assertions below read the low 16 bits of this value as the PIN and the remaining
		// bits as a time in milliseconds.
		long v = c.getLong(10);
		c.close();
		db.close();
		return v;
	}

	static void turn(PopupWindow dialog, int... digits) {
		int[] wheels = { R.id.passw_1, R.id.passw_2, R.id.passw_3, R.id.passw_4 };
		// Only as many wheels turn as digits are given, so turn(dialog, 9) moves just the first
		// wheel.
		for (int i = 0; i < digits.length; i++)
			((WheelView) dialog.getContentView().findViewById(wheels[i])).setCurrentItem(digits[i]);
	}

	@Test
	public void pinOpensFolderOnTheRightDigitsAndClosesOnAWrongOne() {
		fill(1234);
		for (Class<?> k : ACTS) {
			@SuppressWarnings("unchecked")
			Class<Activity> c = (Class<Activity>) k;
			String name = c.getSimpleName();
			pin(1234);
			open(c, shortcutIntent(c, 0));
			PopupWindow dialog = popup();
			assertTrue(name, dialog.isShowing());
			// the wheels start at random: the last of these turns is a change
			turn(dialog, 0, 0, 0, 0);
			turn(dialog, 1, 2, 3, 4);
			// Once the fourth wheel reaches 4 the digits match 1234, the dialog closes and the
			// folder popup shows.
			assertFalse(name, dialog.isShowing());
			assertTrue(name, popup() != dialog && popup().isShowing());
			long v = pinCodes();
			assertEquals(name, 1234, v & 0xffff);
			// Clearing the PIN bits leaves the stamp, which must be within 70 seconds of now.
			assertTrue(name, Math.abs(System.currentTimeMillis() - (v & ~0xffffL)) < 70000);
			// stamped: the next open within 30 minutes skips the PIN
			open(c, shortcutIntent(c, 0));
			assertEquals(name, 6, tapTargets().size());

			// Rewriting the plain PIN clears the stamp, so the next open asks for it again.
			pin(1234);
			Activity a = open(c, shortcutIntent(c, 0));
			dialog = popup();
			turn(dialog, 9);
			// a touch outside closes it
			dialog.dismiss();
			Host.later(400);
			assertTrue(name, a.isFinishing());
			assertTrue(name, popup() == dialog);
			// No stamp was written, so the value is exactly 1234 and no folder popup replaced the
			// dialog.
			assertEquals(name, 1234, pinCodes());
		}
	}

	@Test
	public void contactMenuPlacesItsBadgeAtTheBounds() {
		Intent i = new Intent(Host.context(), ContactMenuActivity.class).putExtra("number", "5551111")
				.putExtra("centerX", 40).putExtra("centerY", 300).putExtra("centerWidth", 60).putExtra("centerHeight", 70);
		ActivityController<ContactMenuActivity> ac = Robolectric.buildActivity(ContactMenuActivity.class, i).setup();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ac.get().mContactBadge.getLayoutParams();
		assertEquals(40, lp.leftMargin);
		// centerY is taken in screen coordinates, so the margin is 300 minus the status bar
		// height.
		assertEquals(300 - ApplicationFolderManager.getStatusBarHeight(Host.context()), lp.topMargin);
		assertEquals(60, lp.width);
		assertEquals(70, lp.height);
		// the first focus opens the badge for the number
		ac.windowFocusChanged(true);
		Intent shown = null;
		// Host.idle sleeps 20 ms and then runs the looper, so this waits up to about two seconds
		// for the start.
		for (int n = 0; n < 100 && shown == null; n++) {
			Host.idle();
			shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals("tel:5551111", shown.getDataString());
	}
}
