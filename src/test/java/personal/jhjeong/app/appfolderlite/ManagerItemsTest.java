/*
 * Drives ApplicationFolderManager under Robolectric to add applications, bookmarks, a contact and
 * saved shortcuts to folder 7 "Tools", and to move and delete its items. Each test seeds the
 * database through folder() and opens the manager through open(), which taps the first folder row.
 * It then works the add menu, the item menu or a drag through helpers that tap rows or popup
 * entries and run the main looper on after each step. shown() reads the manager's list in memory.
 * saved() reads the stored labels back in order after the items page is left through Back or the
 * go image.
 */
package personal.jhjeong.app.appfolderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Browser;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.OtherAppsProvider;

/** Adding applications, bookmarks, a contact and saved shortcuts to a folder, and arranging its items. */
@RunWith(RobolectricTestRunner.class)
public class ManagerItemsTest {
	static final int FOLDER = 7;

	@Test
	public void addApplications() {
		Host.app("a.alpha", "Alpha");
		Host.app("b.beta", "Beta");
		ApplicationGroupSQLiteAdapter db = folder();
		db.addRecent("Beta", "b.beta", "b.beta.Main", System.currentTimeMillis());
		db.close();
		ApplicationFolderManager m = open();
		addMenu(m, R.string.application_label);
		assertEquals(m.mLinearItemView, m.mFlipper.getCurrentView());
		// The recent entry written above for Beta is the one row of the recent list.
		assertEquals(1, ((ListView) m.findViewById(R.id.listRecent)).getCount());
		// The index bar's first letter comes from Alpha.
		assertEquals("A", ((TextView) ((ViewGroup) m.findViewById(R.id.linearShortcutLayout)).getChildAt(0)).getText().toString());
		Host.tap(m.mListItemView, 0); // Alpha
		Host.tap(m.mListItemView, 1); // Beta
		back(m);
		// There are three entries: the two added applications plus the "new item" row.
		assertEquals(3, m.mActivityList.size());
		back(m);
		// The second Back leaves the items page, after which both labels are stored in the order
		// they were picked.
		assertEquals("[Alpha, Beta]", saved().toString());
	}

	/** A tap ticks the picker row's check box at once, a second tap clears it. */
	@Test
	public void pickerTapShowsTickAtOnce() {
		Host.app("a.alpha", "Alpha");
		folder().close();
		ApplicationFolderManager m = open();
		addMenu(m, R.string.application_label);
		// The check box is fetched before the taps, so the test checks that the same row view is
		// updated in place rather than rebuilt.
		CheckBox box = (CheckBox) m.mListItemView.getChildAt(0).findViewById(R.id.checkBox);
		Host.tap(m.mListItemView, 0);
		assertTrue(box.isChecked());
		Host.tap(m.mListItemView, 0);
		assertFalse(box.isChecked());
		assertFalse(m.mApplicationList.get(0).mChecked);
	}

	@Test
	public void addBookmarkAndSavedShortcut() {
		// A provider is registered under the "browser" authority so that queries on
		// Browser.BOOKMARKS_URI reach it. The inserted row has bookmark 1.
		Robolectric.setupContentProvider(OtherAppsProvider.class, "browser");
		ContentValues v = new ContentValues();
		v.put("title", "News");
		v.put("url", "http://news.example/");
		v.put("bookmark", 1);
		Host.context().getContentResolver().insert(Browser.BOOKMARKS_URI, v);
		ApplicationGroupSQLiteAdapter db = folder();
		db.addShortcut(5, "Call home", "", "", new Intent(Intent.ACTION_CALL, Uri.parse("tel:1")));
		db.close();
		ApplicationFolderManager m = open();
		addMenu(m, R.string.bookmark_label);
		Host.tap(m.mListItemView, 0);
		back(m);
		addMenu(m, R.string.shortcut_label);
		Host.tap(m.mListItemView, 0);
		back(m);
		// The first Back closes the picker and the second leaves the items page, which stores both
		// items.
		back(m);
		assertEquals("[News, Call home]", saved().toString());
	}

	@Test
	public void addContact() {
		Robolectric.setupContentProvider(OtherAppsProvider.class, "com.android.contacts");
		ContentValues v = new ContentValues();
		v.put("contact_id", 1);
		v.put("display_name", "Kim");
		v.put("data1", "555-0100");
		Uri picked = Host.context().getContentResolver().insert(Phone.CONTENT_URI, v);
		folder().close();
		ApplicationFolderManager m = open();
		addMenu(m, R.string.contact_label);
		ShadowActivity.IntentForResult pick = shadowOf(m).getNextStartedActivityForResult();
		// 11 is the request code the manager starts the contact picker with. The result below
		// answers that request.
		assertEquals(11, pick.requestCode);
		shadowOf(m).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // call
		Host.later(1000);
		back(m);
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		Cursor c = db.queryPackages(FOLDER);
		assertTrue(c.moveToFirst());
		// Besides the label and number, the stored row holds "1" for the picked entry and 2, the
		// same value the contact rows carry in FolderActivityTest's fill().
		assertEquals("Kim 1 555-0100 2", c.getString(5) + " " + c.getString(6) + " " + c.getString(7) + " " + c.getInt(12));
		c.close();
		db.close();
	}

	/** Top, Bottom and Delete from an item's menu, then a drag, then the order saved on leaving. */
	@Test
	public void arrangeItems() {
		ApplicationGroupSQLiteAdapter db = folder();
		String[] labels = { "A", "B", "C", "D" };
		for (int i = 0; i < labels.length; i++)
			db.addPackage(FOLDER, "Tools", "", 0, labels[i], "x." + labels[i], "x", i, 0, 0, 1, 0);
		db.close();
		ApplicationFolderManager m = open();
		itemMenu(m, 2, R.string.top_label);
		itemMenu(m, 1, R.string.bottom_label);
		itemMenu(m, 1, R.string.delete_label);
		// Traced: [A,B,C,D]; Top on row 2 gives [C,A,B,D]; Bottom on row 1 gives [C,B,D,A]; Delete
		// on row 1 gives [C,D,A].
		assertEquals("[C, D, A]", shown(m));
		// Dragging row 0 (C) onto row 2 gives [D,A,C].
		drag(m.mListActivityView, 0, 2);
		assertEquals("[D, A, C]", shown(m));
		m.findViewById(R.id.imageGoActivity).performClick();
		Host.later(1000);
		assertEquals("[D, A, C]", saved().toString());
	}

	/** A sorted folder offers Delete alone and refuses a drag. */
	@Test
	public void sortedFolderKeepsItsOrder() {
		ApplicationGroupSQLiteAdapter db = folder();
		db.addPackage(FOLDER, "Tools", "", 0, "A", "x.A", "x", 0, 0, 0, 1, 0);
		db.addPackage(FOLDER, "Tools", "", 0, "B", "x.B", "x", 1, 0, 0, 1, 0);
		// Sort mode 1 makes the folder sorted, so its order must survive the drag below.
		db.updateSort(FOLDER, 1);
		db.close();
		ApplicationFolderManager m = open();
		Host.tap(m.mListActivityView, 0);
		assertEquals(1, ((ViewGroup) m.mItemQA.window.getContentView().findViewById(R.id.tracks)).getChildCount());
		// The menu is dismissed first, so the drag's events reach the list rather than the popup.
		m.mItemQA.dismiss();
		drag(m.mListActivityView, 0, 1);
		assertEquals(m.getString(R.string.sorting_warning_label), ShadowToast.getTextOfLatestToast());
		assertEquals("[A, B]", shown(m));
	}

	// --- helpers ---

	/** Makes the folder FOLDER, "Tools"; returns the open database. */
	static ApplicationGroupSQLiteAdapter folder() {
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		// The folder is created here but the database is left open; each caller must close it.
		db.newPackage(FOLDER, "Tools");
		return db;
	}

	static void itemMenu(ApplicationFolderManager m, int pos, int title) {
		Host.tap(m.mListActivityView, pos);
		// The entry is found by its visible title, so this keeps working when the menu's entries
		// are reordered.
		popupItem(m.mItemQA, m.getString(title)).performClick();
		Host.later(1000);
	}

	/** Long press on row from, move to row to, release. */
	static void drag(ListView l, int from, int to) {
		// Rows get time to lay out first. The one-second pause after the down lets the long press
		// fire and start the drag. The move's y, the target row's middle, sets the drop place, and
		// the up drops there.
		Host.later(100);
		View r = l.getChildAt(from);
		long t = SystemClock.uptimeMillis();
		// x 10 lies inside the row at its left edge; y is the row's vertical middle.
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, r.getTop() + r.getHeight() / 2, 0));
		Host.later(1000);
		r = l.getChildAt(to);
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, r.getTop() + r.getHeight() / 2, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, r.getTop() + r.getHeight() / 2, 0));
		Host.later(1000);
	}

	/** The items page's labels, without the "new item" row. */
	static String shown(ApplicationFolderManager m) {
		List<String> labels = new ArrayList<String>();
		for (ActivityItem a : m.mActivityList)
			if (a != m.mNewActivity)
				labels.add(a.mLabel);
		return labels.toString();
	}

	/** Starts the manager and opens the first folder's items page. */
	static ApplicationFolderManager open() {
		// ACTION_MAIN starts the manager as the launcher would, and the extra second lets its
		// folder list settle before the first row is tapped.
		ApplicationFolderManager m = Host.manager(new Intent(Intent.ACTION_MAIN));
		Host.later(1000);
		Host.tap(m.mListFolderView, 0);
		return m;
	}

	/** Taps the "new item" row and the add menu's entry. */
	static void addMenu(ApplicationFolderManager m, int title) {
		// The "new item" row is always the last entry of mActivityList.
		Host.tap(m.mListActivityView, m.mActivityList.size() - 1);
		popupItem(m.mAddQA, m.getString(title)).performClick();
		Host.later(1000);
	}

	static View popupItem(CustomPopupWindow p, String title) {
		ArrayList<View> found = new ArrayList<View>();
		p.window.getContentView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		// Only the item's container carries the click listener (QuickAction.getActionItem sets it
		// there), so the title's parent is returned instead of the TextView.
		return (View) found.get(0).getParent();
	}

	static void back(ApplicationFolderManager m) {
		m.onBackPressed();
		Host.later(1000);
	}

	/** The folder's item labels as saved, in their order. */
	static List<String> saved() {
		List<String> labels = new ArrayList<String>();
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		Cursor c = db.queryPackages(FOLDER);
		// Column 5 holds the label.
		while (c.moveToNext())
			labels.add(c.getString(5));
		c.close();
		db.close();
		return labels;
	}
}
