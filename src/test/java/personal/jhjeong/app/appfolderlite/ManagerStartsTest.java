/*
 * Starts the manager with the three intents that put it in a picking mode: package and activity
 * extras to add an app, ACTION_CREATE_SHORTCUT to return a shortcut as the activity result, and a
 * widgetId extra to link a placed widget to a folder. Each test seeds the single folder from
 * ManagerItemsTest, picks it on the folder list, then applies and checks what was saved or
 * returned. pickFolder holds the shared step of tapping the first row and landing on the settings
 * page.
 */
package personal.jhjeong.app.appfolderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The manager started to add an app to a folder, to create a shortcut, to link a widget. */
@RunWith(RobolectricTestRunner.class)
public class ManagerStartsTest {
	/**
	 * Same folder id that ManagerItemsTest.folder() creates, so returned and stored ids can be
	 * compared to it.
	 */
	static final int FOLDER = ManagerItemsTest.FOLDER;

	@Test
	public void addToFolder() {
		// Alpha is registered as an app first, so the package and activity extras below name
		// something known.
		Host.app("a.alpha", "Alpha");
		ManagerItemsTest.folder().close();
		ApplicationFolderManager m = Host.manager(new Intent()
				.putExtra("packageName", "a.alpha").putExtra("activityName", "a.alpha.Main"));
		Host.tap(m.mListFolderView, 0);
		// Tapping the folder asks for confirmation. The saved list is read only after
		// Host.later(1500).
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.later(1500);
		assertEquals("[Alpha]", ManagerItemsTest.saved().toString());
		assertTrue(m.isFinishing());
	}

	@Test
	public void createShortcut() {
		ManagerItemsTest.folder().close();
		ApplicationFolderManager m = Host.manager(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		pickFolder(m);
		((RadioButton) m.findViewById(R.id.radio2)).setChecked(true); // bubble
		// Apply sets RESULT_OK and a result whose EXTRA_SHORTCUT_INTENT opens BubbleMenuActivity
		// on the folder. The bubble choice reads back as widgetType 2, and folderOpen as 4.
		m.findViewById(R.id.textApply).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		Intent result = shadowOf(m).getResultIntent();
		Intent open = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(BubbleMenuActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(FOLDER, open.getIntExtra("widgetId", 0));
		assertEquals(2, open.getIntExtra("widgetType", 0));
		assertEquals(4, open.getIntExtra("folderOpen", -1));
		// The shortcut's name is the folder's label, Tools, and an icon resource is always
		// attached.
		assertEquals("Tools", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
		assertTrue(m.isFinishing());
	}

	/** Style, label, badge, background and margins (an unparsable margin stores 0), then Apply. */
	@Test
	public void linkWidget() {
		ManagerItemsTest.folder().close();
		// The widget is created through the shadow so the manager gets a real widget id, and the
		// views drawn into it can be read back after Apply.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.context()));
		int widget = widgets.createWidget(ApplicationFolderWidget.class, R.layout.widget);
		ApplicationFolderManager m = Host.manager(new Intent().putExtra("widgetId", widget).putExtra("widgetType", 0));
		pickFolder(m);
		((RadioButton) m.findViewById(R.id.radio1)).setChecked(true); // folder
		((CheckBox) m.findViewById(R.id.checkLabel)).setChecked(false);
		((RadioButton) m.findViewById(R.id.radio4)).setChecked(true); // red badge
		((CheckBox) m.findViewById(R.id.checkBgColor)).setChecked(false);
		// In the margin dialog, top gets an unparsable value and bottom a number. The preference
		// checks show the unparsable one stored as 0. The -1 default of getInt tells a missing key
		// apart from a stored zero.
		m.findViewById(R.id.imageMargin).performClick();
		AlertDialog margin = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) margin.findViewById(R.id.editTop)).setText("abc");
		((EditText) margin.findViewById(R.id.editBottom)).setText("12");
		margin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.later(100);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Host.context());
		assertEquals(0, pref.getInt("marginTop", -1));
		assertEquals(12, pref.getInt("marginBottom", -1));
		m.findViewById(R.id.textApply).performClick();
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		Cursor c = db.queryLink(widget);
		assertTrue(c.moveToFirst());
		// Columns 2, 4 and 5 of the link row hold the folder id, the badge and the open mode. The
		// folder and red-badge choices above read back as open 3 and badge 2. They are joined into
		// one string so a failure shows all three.
		assertEquals("folder " + FOLDER + " badge 2 open 3", "folder " + c.getInt(2) + " badge " + c.getInt(4) + " open " + c.getInt(5));
		c.close();
		db.close();
		// After Apply the widget's label view shows the folder label.
		assertEquals("Tools", ((TextView) widgets.getViewFor(widget).findViewById(R.id.TextLabel2)).getText().toString());
		assertTrue(m.isFinishing());
		// tapped again, the linked widget opens on its settings (mode 4) as stored
		m = Host.manager(new Intent().putExtra("widgetId", widget).putExtra("widgetType", 0));
		assertEquals(m.mLinearSettingView, m.mFlipper.getCurrentView());
		assertEquals("Tools", ((TextView) m.findViewById(R.id.TextSettingTitle)).getText().toString());
		// The stored style, badge and label choices come back on the radio buttons and the
		// checkbox.
		assertTrue(((RadioButton) m.findViewById(R.id.radio1)).isChecked());
		assertTrue(((RadioButton) m.findViewById(R.id.radio4)).isChecked());
		assertFalse(((CheckBox) m.findViewById(R.id.checkLabel)).isChecked());
	}

	/** Taps the first folder, which flips back to the settings page. */
	static void pickFolder(ApplicationFolderManager m) {
		// Waits before tapping the list's first row, which is the only folder these tests create.
		Host.later(1000);
		Host.tap(m.mListFolderView, 0);
		assertEquals(m.mLinearSettingView, m.mFlipper.getCurrentView());
	}
}
