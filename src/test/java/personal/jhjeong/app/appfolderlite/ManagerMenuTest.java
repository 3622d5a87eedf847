/*
 * Drives the manager through its settings page, the menu button's popup and the options menu. Each
 * test starts it with ManagerTest's LAUNCH intent, acts, and then checks stored preferences,
 * files, database rows or the next started activity. The menu helper opens the popup from
 * imageMenu and taps one entry. The test then confirms the resulting dialog with ok and checks the
 * effect. Several actions end by finishing the manager, which those tests assert last.
 */
package personal.jhjeong.app.appfolderlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static personal.jhjeong.app.appfolderlite.ManagerTest.*;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import java.io.File;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The manager's settings page, main menu and options menu. */
@RunWith(RobolectricTestRunner.class)
public class ManagerMenuTest {
	/** Opens the menu button's BubbleMenu and taps the entry. */
	static PopupWindow menu(ApplicationFolderManager m, int entry) {
		// The popup is read back as the application's latest popup window, so this click must be
		// what shows it. The assertions around the entry click check that it opens and then closes
		// once an entry is tapped.
		m.findViewById(R.id.imageMenu).performClick();
		PopupWindow p = popup();
		assertTrue(p.isShowing());
		p.getContentView().findViewById(entry).performClick();
		assertFalse(p.isShowing());
		return p;
	}

	@Test
	public void settingsPageStoresEachPreferenceAndLocale() {
		ApplicationFolderManager m = Host.manager(LAUNCH);
		m.findViewById(R.id.imageGoFolder).performClick();
		assertSame(m.mLinearSettingView, m.mFlipper.getCurrentView());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m);
		// boxes and keys are parallel arrays: checkbox i writes preference key i. Adding a
		// checkbox means adding its key at the same index.
		int[] boxes = { R.id.checkScrollFolderAnimation, R.id.checkWindowFolderAnimation, R.id.checkBubbleFolderAnimation,
				R.id.checkMacFolderAnimation, R.id.checkNotifyInstall, R.id.checkFolderName, R.id.checkOrientation,
				R.id.checkLinkTo, R.id.checkLinkToS, R.id.checkBouncing, R.id.checkHideStatusBar };
		String[] keys = { "scrollFolderAnimation", "windowFolderAnimation", "bubbleFolderAnimation", "macFolderAnimation",
				"notifyInstall", "nameChangeDlg", "forcePortrait", "linkToEditor", "linkToSetting", "bouncingEffect", "hideStatusBar" };
		for (int i = 0; i < boxes.length; i++) {
			CheckBox c = (CheckBox) m.findViewById(boxes[i]);
			boolean was = c.isChecked();
			c.performClick();
			// The default given to getBoolean is the old state. The check therefore passes only if
			// the click really wrote the flipped value; with the key absent it would read back the
			// old state and fail.
			assertEquals(keys[i], !was, pref.getBoolean(keys[i], was));
		}
		// Picking a language changes the JVM default locale, which outlives this test. The old
		// default is saved here and restored in the finally block even when the assertion fails.
		Locale locale = Locale.getDefault();
		try {
			((Spinner) m.findViewById(R.id.spinnerLang)).setSelection(2); // "Portuguese (Brazil) - pt-BR"
			Host.idle();
			assertEquals(new Locale("pt", "BR"), Locale.getDefault());
		} finally {
			Locale.setDefault(locale);
		}
		// Opening the shortcut editor from the settings page asks for confirmation first.
		// Accepting it starts ApplicationShortcutManager and finishes the manager.
		m.findViewById(R.id.LinearShortcutEditor).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(ApplicationShortcutManager.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		assertTrue(m.isFinishing());
	}

	@Test
	public void menuButtonAndOptionsMenuShowNoticeHelpSettingsAndShortcutEditor() {
		ApplicationFolderManager m = Host.manager(LAUNCH);
		menu(m, R.id.Notice);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, notice.findViewById(R.id.checkUpdate).getVisibility()); // asked for, not a new version
		// Tip is reached through the options menu rather than the popup, and shows the help dialog
		// that holds HowTo.
		shadowOf(m).clickMenuItem(R.id.Tip);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.HowTo));
		menu(m, R.id.Setting);
		assertSame(m.mLinearSettingView, m.mFlipper.getCurrentView());
		m.findViewById(R.id.imageGoFolder2).performClick();
		menu(m, R.id.ShortcutGoGo);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(ApplicationShortcutManager.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		assertTrue(m.isFinishing());
	}

	@Test
	public void clearCacheKeepsSavedShortcutIcons() throws Exception {
		ApplicationFolderManager m = Host.manager(LAUNCH);
		// Two empty files go into the files directory: a plain name and one with the SHORTCUT.
		// prefix that saved shortcut icons use. Clearing the cache must delete only the first.
		m.openFileOutput("icon in app", 0).close();
		m.openFileOutput("SHORTCUT.3", 0).close();
		menu(m, R.id.Cache);
		assertFalse(new File(m.getFilesDir(), "icon in app").exists());
		assertTrue(new File(m.getFilesDir(), "SHORTCUT.3").exists());
		assertEquals(m.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
		assertTrue(m.isFinishing());
	}

	@Test
	public void exportWritesDatabaseAndImportReadsItBack() {
		// Folder 5 with one item, plus a link row for widget id 77, so the export has both folders
		// and links to write.
		folder(5, "Games", 0, 0, "Chess");
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		db.makeLink(77, 5, 0);
		db.close();
		ApplicationFolderManager m = Host.manager(LAUNCH);
		shadowOf(m).clickMenuItem(R.id.Out);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// The export lands as a file named folder at the root of external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "folder").exists());

		// The adapter is reopened after its close. Deleting group 5 means only the import can
		// bring Games and Chess back.
		db.open();
		db.deleteGroup(5);
		db.close();
		menu(m, R.id.In);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Games", meta(5, 2));
		assertEquals("Chess,", items(5));
		db.open();
		Cursor links = db.queryLink();
		assertEquals(0, links.getCount()); // the old links no longer match
		links.close();
		db.close();
		assertTrue(m.isFinishing());
	}

	@Test
	public void donationKeyDialogRefusesKey() {
		ApplicationFolderManager m = Host.manager(LAUNCH);
		menu(m, R.id.Key);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editKey)).setText("ABCDEFGHIJ");
		ok(d);
		assertEquals("Sorry, wrong...", ShadowToast.getTextOfLatestToast());
		assertFalse(ApplicationFolderManager.Key(m));
	}
}
