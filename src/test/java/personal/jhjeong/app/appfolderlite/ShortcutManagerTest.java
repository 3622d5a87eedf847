/*
 * Runs the shortcut manager end to end. A shortcut-making activity is registered with the package
 * manager, picked from the add popup, and its result saved. A fresh start lists the saved
 * shortcut, and the delete path removes its row and its icon file. start builds the activity with
 * setup and waits; popupItem finds a popup entry by its text; shortcuts counts rows in the
 * shortcut table.
 */
package personal.jhjeong.app.appfolderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The shortcut manager saves a made shortcut, lists it and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutManagerTest {
	@Test
	public void makeListAndDelete() {
		ShadowPackageManager pm = shadowOf(Host.context().getPackageManager());
		// A component with an ACTION_CREATE_SHORTCUT filter in the default category. It is
		// labelled so the popup entry can be found by its text.
		ComponentName maker = new ComponentName("d.dial", "d.dial.DirectDial");
		ActivityInfo ai = pm.addActivityIfNotPresent(maker);
		ai.nonLocalizedLabel = "Direct dial";
		pm.addOrUpdateActivity(ai);
		IntentFilter f = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(maker, f);

		ApplicationShortcutManager s = start();
		// Before anything is saved, only the new row is listed.
		assertEquals(1, s.mListShortcutView.getCount());
		s.mListShortcutView.getChildAt(0).findViewById(R.id.TextNewFolder).performClick();
		popupItem(s.mShortcutQA.window.getContentView(), "Direct dial").performClick();
		ShadowActivity.IntentForResult asked = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(maker, asked.intent.getComponent());
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100"));
		// The result carries a name, an intent and a 48x48 bitmap icon, the three extras a
		// shortcut maker returns.
		shadowOf(s).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Kim").putExtra(Intent.EXTRA_SHORTCUT_INTENT, call)
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		assertEquals(2, s.mListShortcutView.getCount());
		// The saved icon file is named SHORTCUT. followed by the shortcut's id, the prefix that
		// clearing the cache keeps.
		int id = s.mInstalledShortcutList.get(0).getID();
		File icon = s.getFileStreamPath("SHORTCUT." + id);
		assertTrue(icon.exists());
		assertEquals(1, shortcuts());

		// a new start lists the saved one above the "new" row
		s = start();
		ListView l = s.mListShortcutView;
		assertEquals(2, l.getCount());
		assertEquals("Call Kim", ((TextView) l.getChildAt(0).findViewById(R.id.TextHumanName)).getText().toString());
		l.performItemClick(l.getChildAt(0), 0, l.getItemIdAtPosition(0));
		// The row's popup is found as the last window view added, since no activity field holds
		// it.
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		popupItem(windows.get(windows.size() - 1), s.getString(R.string.delete_label)).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.later(1000);
		assertEquals(0, shortcuts());
		assertFalse(icon.exists());
		// Deletion removes the table row, the icon file and the list entry, leaving only the new
		// row.
		assertEquals(1, l.getCount());
	}

	static ApplicationShortcutManager start() {
		ApplicationShortcutManager s = Robolectric.buildActivity(ApplicationShortcutManager.class,
				new Intent(Host.context(), ApplicationShortcutManager.class)).setup().get();
		Host.later(1000);
		return s;
	}

	static View popupItem(View content, String title) {
		ArrayList<View> found = new ArrayList<View>();
		content.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText matches views whose text contains title, ignoring case, and the first
		// match's parent is taken as the clickable entry. get(0) throws IndexOutOfBoundsException
		// when nothing matches.
		return (View) found.get(0).getParent();
	}

	static int shortcuts() {
		// Opens its own adapter and closes it again, so it can be called between the activity's
		// own database work.
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		Cursor c = db.queryShortcuts();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

}
