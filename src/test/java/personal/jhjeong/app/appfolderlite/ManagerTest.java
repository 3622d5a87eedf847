/*
 * Covers the manager in its launcher mode: the folder list, the folder page, and the dialogs and
 * popups for renaming, deleting, icons, sorting and PIN. Static helpers seed folders straight into
 * the database and read a folder's meta row or item labels back. Others reach Robolectric's latest
 * popup, a drawable's resource id and a dialog's positive button; the other test classes import
 * them. Tests seed with folder, start with LAUNCH, act through the views, then check database rows
 * with meta and items alongside the views.
 */
package personal.jhjeong.app.appfolderlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import widget.wheel.WheelView;

/** The manager in mode 0: start, create, open, rename, delete, icon, sort and PIN. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
	/**
	 * Launcher intent, MAIN with the LAUNCHER category. It starts the manager in mode 0 and is
	 * shared by the other manager tests.
	 */
	static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	/** A folder with the given folder id and items (rank order); opt1 sort, opt2 PIN. */
	static void folder(int id, String label, int sort, long pin, String... items) {
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		// The meta row has an empty item label and rank -1. Each item row repeats the label, sort
		// and PIN, and adds its own label, activity A<i>, package p<i> and rank i, so the items
		// keep the given order.
		db.addPackage(id, label, "", 0, "", "", "", -1, sort, pin, 1, 0);
		for (int i = 0; i < items.length; i++)
			db.addPackage(id, label, "", 0, items[i], "A" + i, "p" + i, i, sort, pin, 1, 0);
		db.close();
	}

	/** The folder's meta row column (2 label, 3 desc, 4 icon, 9 sort, 10 PIN), null when gone. */
	static String meta(int id, int column) {
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		Cursor c = db.queryMeta(id);
		// A folder with no meta row gives null instead of throwing, which the deletion test relies
		// on.
		String r = c.moveToFirst() ? c.getString(column) : null;
		c.close();
		db.close();
		return r;
	}

	/**
	 * Item labels (column 5) of the folder in query order, each followed by a comma: one item
	 * Chess gives "Chess,". An empty folder gives the empty string.
	 */
	static String items(int id) {
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		Cursor c = db.queryPackages(id);
		String r = "";
		while (c.moveToNext())
			r += c.getString(5) + ",";
		c.close();
		db.close();
		return r;
	}

	static PopupWindow popup() {
		// Robolectric records popups on the application, so this returns whichever popup was shown
		// last. Callers must show the popup they want just before calling it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static int res(ImageView v) {
		// The resource id the drawable was created from, so an icon can be compared with
		// R.drawable constants.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static void ok(AlertDialog d) {
		// Clicks the positive button, then Host.idle runs before callers check the results.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** Opens the folder at the row through the row itself. */
	static void open(ApplicationFolderManager m, int row) {
		ListView l = m.mListFolderView;
		// performItemClick on the visible child goes through the list's item click listener, with
		// the row's view, position and id all passed.
		l.performItemClick(l.getChildAt(row), row, l.getItemIdAtPosition(row));
		Host.idle();
	}

	@Test
	public void startListsFoldersAndShowsNoticeOnce() {
		folder(5, "Games", 0, 0, "Chess", "Go");
		folder(6, "Empty", 0, 0);
		ApplicationFolderManager m = Host.manager(LAUNCH);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertFalse(shown.get(0).isShowing()); // the progress dialog ended
		assertEquals(View.VISIBLE, m.mFlipper.getVisibility());
		assertSame(m.mLinearFolderView, m.mFlipper.getCurrentView());
		assertEquals(ApplicationFolderManager.class.getName(), m.mApplicationList.get(0).mActivityName); // launcher apps read
		ListView l = m.mListFolderView;
		// Three rows: Games, Empty, and the new-folder row last.
		assertEquals(3, l.getChildCount());
		assertEquals("Games", ((TextView) l.getChildAt(0).findViewById(R.id.TextHumanName)).getText().toString());
		// Item labels are numbered in rank order and joined with commas.
		assertEquals("1) Chess, 2) Go", ((TextView) l.getChildAt(0).findViewById(R.id.TextActivityCount)).getText().toString());
		assertEquals(m.getString(R.string.empty_folder_label),
				((TextView) l.getChildAt(1).findViewById(R.id.TextActivityCount)).getText().toString());
		assertEquals(View.VISIBLE, l.getChildAt(2).findViewById(R.id.TextNewFolder).getVisibility());

		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the notice's checkUpdate box makes the next start skip the notice. That start
		// then adds one shown dialog, the progress dialog, instead of two.
		CheckBox dontShow = (CheckBox) tips.findViewById(R.id.checkUpdate);
		dontShow.setChecked(true);
		ok(tips);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.HowTo)); // help follows
		int before = ShadowDialog.getShownDialogs().size();
		Host.manager(LAUNCH);
		assertEquals(before + 1, ShadowDialog.getShownDialogs().size()); // the progress dialog only
	}

	@Test
	public void newFolderRowAddsFolder() {
		ApplicationFolderManager m = Host.manager(LAUNCH);
		ListView l = m.mListFolderView;
		// With no folders seeded, row 0 is the new-folder row. The new folder takes row 0 and
		// pushes that row to 1, hence two children.
		l.getChildAt(0).findViewById(R.id.TextNewFolder).performClick();
		Host.later(200);
		ApplicationFolderManager.FolderItem f = m.mFolderList.get(0);
		assertEquals(m.getString(R.string.new_label), meta(f.mFolderId, 2));
		assertEquals(2, l.getChildCount());
		assertEquals(m.getString(R.string.new_label), ((TextView) l.getChildAt(0).findViewById(R.id.TextHumanName)).getText().toString());
	}

	@Test
	public void rowAndEditArrowOpenFolderPage() {
		// Sort 2 and PIN 1234 show on the folder page as the sort_d and pin symbols.
		folder(5, "Games", 2, 1234, "Chess");
		ApplicationFolderManager m = Host.manager(LAUNCH);
		open(m, 0);
		assertSame(m.mLinearActivityView, m.mFlipper.getCurrentView());
		assertEquals("Games", m.mActivitySubTitle.getText().toString());
		assertEquals(R.drawable.sort_d, res(m.mSortSymbol));
		assertEquals(R.drawable.pin, res(m.mPinSymbol));
		assertNotNull(m.mActivitySubIcon.getDrawable());
		assertEquals(2, m.mListActivityView.getChildCount()); // Chess and the "new item" row
		m.findViewById(R.id.imageGoActivity).performClick();
		Host.idle();
		assertSame(m.mLinearFolderView, m.mFlipper.getCurrentView());
		// The edit arrow on the row opens the same folder page as a tap on the row.
		m.mListFolderView.getChildAt(0).findViewById(R.id.imageEdit).performClick();
		assertSame(m.mLinearActivityView, m.mFlipper.getCurrentView());
	}

	@Test
	public void titleTapRenamesThroughDialogOrDropDown() {
		folder(5, "Games", 0, 0);
		ApplicationFolderManager m = Host.manager(LAUNCH);
		open(m, 0);
		// With nameChangeDlg unset, a title tap opens an AlertDialog. Once it is set below, the
		// tap opens a drop-down popup instead.
		m.mActivitySubTitle.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editNew)).setText("Play");
		ok(d);
		assertEquals("Play", meta(5, 2));
		assertEquals("Play", m.mActivitySubTitle.getText().toString());

		PreferenceManager.getDefaultSharedPreferences(m).edit().putBoolean("nameChangeDlg", true).commit();
		m.mActivitySubTitle.performClick();
		PopupWindow drop = popup();
		assertTrue(drop.isShowing());
		Host.later(500);
		EditText e = (EditText) drop.getContentView().findViewById(R.id.editNew);
		assertEquals(View.VISIBLE, e.getVisibility());
		e.setText("Fun");
		drop.getContentView().findViewById(R.id.textOK).performClick();
		assertFalse(drop.isShowing());
		assertEquals("Fun", meta(5, 2));
		// Renaming through the popup updates the in-memory folder list as well as the database.
		assertEquals("Fun", m.mFolderList.get(0).mLabel);
	}

	@Test
	public void longPressDeletesFolder() {
		folder(5, "Games", 0, 0, "Chess");
		ApplicationFolderManager m = Host.manager(LAUNCH);
		ListView l = m.mListFolderView;
		// The long-click listener is called directly with row 0 at position 0.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.folder_deletion_warning2),
				((TextView) d.findViewById(R.id.textDelete)).getText().toString());
		ok(d);
		Host.later(800);
		// Deletion removes the meta row, so meta returns null, and every item row. Only the
		// new-folder row is left in mFolderList.
		assertNull(meta(5, 2));
		assertEquals("", items(5));
		assertEquals(1, m.mFolderList.size()); // the "new folder" row
	}

	/** A finger's long press opens the deletion dialog alone: no click opens the folder when it lifts. */
	@Test
	public void longPressOpensNoFolderBehindTheDialog() {
		folder(5, "Games", 0, 0, "Chess");
		ApplicationFolderManager m = Host.manager(LAUNCH);
		Host.later(100);
		ListView l = m.mListFolderView;
		View r = l.getChildAt(0);
		// A real touch sequence: down at the row's centre and up 1000 ms later. The flipper must
		// stay on the folder list, with the delete dialog shown.
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.getWidth() / 2, r.getHeight() / 2, 0));
		Host.later(1000);
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, r.getWidth() / 2, r.getHeight() / 2, 0));
		Host.later(1000);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textDelete));
		assertSame(m.mLinearFolderView, m.mFlipper.getCurrentView());
	}

	@Test
	public void iconDialogSetsStyleGalleryIconAndPickedImage() throws Exception {
		folder(5, "Games", 0, 0);
		ApplicationFolderManager m = Host.manager(LAUNCH);
		int[] styles = { R.id.imagePreview0, R.id.imagePreview1, R.id.imagePreview2 };
		// Each style preview stores 999 plus its index in the icon column: 999, 1000 and 1001.
		for (int i = 0; i < styles.length; i++) {
			m.mListFolderView.getChildAt(0).findViewById(R.id.ImageIcon).performClick();
			PopupWindow icons = popup();
			Host.idle();
			icons.getContentView().findViewById(styles[i]).performClick();
			Host.later(500);
			assertFalse(icons.isShowing());
			assertEquals(String.valueOf(999 + i), meta(5, 4));
		}
		m.mListFolderView.getChildAt(0).findViewById(R.id.ImageIcon).performClick();
		Gallery g = (Gallery) popup().getContentView().findViewById(R.id.galleryIcon);
		// A gallery pick stores its position itself, here 7.
		g.setSelection(7);
		Host.idle();
		g.performItemClick(g.getSelectedView(), 7, 7);
		assertEquals("7", meta(5, 4));

		m.mListFolderView.getChildAt(0).findViewById(R.id.ImageIcon).performClick();
		popup().getContentView().findViewById(R.id.imageGallery).performClick();
		Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
		// The picker request asks for an image from the internal media store.
		assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, pick.getData());
		// An 8x8 PNG is written to the cache directory and registered as a media row whose DATA
		// column is its path. The picker result carries that row's uri.
		File image = new File(m.getCacheDir(), "face.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Robolectric.setupContentProvider(standin.OtherAppsProvider.class, "media");
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, image.getPath());
		Uri picked = m.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, row);
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// A picked image stores -1 as the icon and the file's path in the description column (3).
		assertEquals("-1", meta(5, 4));
		assertEquals(image.getPath(), meta(5, 3));

		// a picked row that is gone: nothing stored, a toast says so
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "99")));
		assertEquals(m.getString(R.string.gallery_fail_label), ShadowToast.getTextOfLatestToast());
		// The path from the first pick stays as it was.
		assertEquals(image.getPath(), meta(5, 3));
	}

	@Test
	public void sortChoiceIsStoredAndItemsResorted() {
		folder(5, "Games", 0, 0, "Chess", "Archery", "Bowling");
		ApplicationFolderManager m = Host.manager(LAUNCH);
		open(m, 0);
		m.mSortSymbol.performClick();
		// The sort popup is held by the manager's mSortQA, not read as the application's latest
		// popup.
		PopupWindow sort = m.mSortQA.window;
		assertTrue(sort.isShowing());
		ViewGroup tracks = (ViewGroup) sort.getContentView().findViewById(R.id.tracks);
		((ViewGroup) tracks.getChildAt(1)).getChildAt(0).performClick(); // ascending
		Host.later(250);
		assertFalse(sort.isShowing());
		// Ascending stores 1 in the sort column (9), swaps the symbol to sort_a and resorts
		// mActivityList at once.
		assertEquals("1", meta(5, 9));
		assertEquals(R.drawable.sort_a, res(m.mSortSymbol));
		assertEquals("Archery", m.mActivityList.get(0).mLabel);
		m.findViewById(R.id.imageGoActivity).performClick();
		// After leaving the folder page, the stored ranks follow the new order.
		assertEquals("Archery,Bowling,Chess,", items(5));
	}

	@Test
	public void pinDialogStoresAndClearsPin() {
		folder(5, "Games", 0, 1234);
		ApplicationFolderManager m = Host.manager(LAUNCH);
		open(m, 0);
		int[] wheels = { R.id.passw_1, R.id.passw_2, R.id.passw_3, R.id.passw_4 };
		// Two rounds: set 4321, then 0 to clear. The popup is reopened for each round.
		for (int pin : new int[] { 4321, 0 }) {
			m.mPinSymbol.performClick();
			PopupWindow d = popup();
			assertTrue(d.isShowing());
			for (int i = 0; i < 4; i++) {
				WheelView w = (WheelView) d.getContentView().findViewById(wheels[i]);
				if (pin == 4321)
					assertEquals(i + 1, w.getCurrentItem()); // shows 1234
				// pin + 10000 pads the PIN to five digits, so charAt(i + 1) is digit i of four.
				// 4321 gives 14321 and so 4, 3, 2, 1; 0 gives 10000 and so four zeros.
				w.setCurrentItem(String.valueOf(pin + 10000).charAt(i + 1) - '0');
			}
			d.getContentView().findViewById(R.id.textOK).performClick();
			assertFalse(d.isShowing());
			assertEquals(String.valueOf(pin), meta(5, 10));
		}
		// After the PIN is cleared to 0, the symbol becomes pin_no.
		assertEquals(R.drawable.pin_no, res(m.mPinSymbol));
	}
}
