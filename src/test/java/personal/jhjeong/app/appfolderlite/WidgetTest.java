/*
 * Tests the three home-screen widget providers against the app's database under Robolectric. Each
 * test creates a widget through the shadow AppWidgetManager and links it with link(). link()
 * writes the link, open style and badge, then sends APPWIDGET_UPDATE to that widget's provider.
 * The test then reads the views the shadow rebuilt and clicks them, seeing each click as the next
 * activity the application started. fill() runs before every test, so folder 7 holds the same
 * three items in each one.
 */
package personal.jhjeong.app.appfolderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The three widget providers draw from a widget's link, and forget it on delete. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * The folder that fill() writes and link() points widgets at; the tile contact test uses 8 and
	 * 9 so its folders stay apart from this one.
	 */
	static final int FOLDER = 7;
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.context()));

	/** Folder 7 "Games" in the grid style: an application, a bookmark and a contact to call. */
	@Before
	public void fill() {
		// Makes the shadow recreate a widget's views on each update instead of reapplying onto the
		// old ones, so reads after link() show only the newest drawing.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		db.newPackage(FOLDER, "Games");
		db.updateIcon(FOLDER, ApplicationFolderWidget.iPhone_Style);
		// The last argument places the application, bookmark and contact at positions 0, 1 and 2,
		// which the slot checks in the tests rely on.
		db.addPackage(FOLDER, "Games", "", 0, "Game", "com.example.game.Main", "com.example.game", 0, 0, 0, 1, 0);
		db.addPackage(FOLDER, "Games", "", 0, "News", "", "http://news.example.com/", 1, 0, 0, 1, 1);
		db.addPackage(FOLDER, "Games", "", 0, "Dad", "1", "5552222", 2, 0, 0, 1, 2);
		db.close();
	}

	/** Links the widget as the manager's Apply does, then lets the system update it. */
	void link(int id, int type, int style, int badge) {
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		db.makeLink(id, FOLDER, type);
		db.updateOpen(id, style);
		db.updateBadge(id, badge);
		db.close();
		// Calls the provider's onReceive directly, with the single id in the ids extra, in place
		// of the system's broadcast.
		widgets.getAppWidgetProviderFor(id).onReceive(Host.context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
	}

	String text(int id, int view) {
		return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
	}

	int shown(int id, int view) {
		return widgets.getViewFor(id).findViewById(view).getVisibility();
	}

	Intent tap(int id, int view) {
		widgets.getViewFor(id).findViewById(view).performClick();
		// getNextStartedActivity removes the intent it returns, so each tap sees only its own
		// start, and null means the click started nothing.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	void assertOpens(Intent i, Class<?> c, int id, int type) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra("widgetId", 0));
		// The default 9 matches none of the types the tests pass (0, 1, -1), so a missing extra
		// fails rather than passing by chance.
		assertEquals(type, i.getIntExtra("widgetType", 9));
	}

	/** The system's APPWIDGET_DELETED removes the link. */
	void assertDeleteUnlinks(int id) {
		AppWidgetProvider p = widgets.getAppWidgetProviderFor(id);
		p.onReceive(Host.context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		Cursor c = db.queryLink(id);
		assertEquals(0, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void folderWidgetDrawsItsLink() {
		int id = widgets.createWidget(ApplicationFolderWidget.class, R.layout.widget);
		// Before any link, the widget shows the new-folder label and its tap opens the manager
		// with type 0.
		assertEquals(Host.context().getString(R.string.new_label), text(id, R.id.TextLabel));
		assertOpens(tap(id, R.id.widget), ApplicationFolderManager.class, id, 0);

		link(id, 0, 4, 2);
		assertEquals("Games", text(id, R.id.TextLabel));
		// "3" counts the three rows from fill(); the badge value 2 given to link() is expected to
		// draw the red bubble.
		assertEquals("3", text(id, R.id.TextCount));
		assertEquals(R.drawable.bubble_red,
				shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.ImageCount)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, shown(id, R.id.imageSmallIcon2));
		// With three items, small icon 2 shows while slot 3 stays hidden.
		assertEquals(View.INVISIBLE, shown(id, R.id.imageSmallIcon3));
		assertOpens(tap(id, R.id.widget), BubbleMenuActivity.class, id, 0);
		assertDeleteUnlinks(id);
	}

	@Test
	public void extWidgetDrawsItsLinkWithThreeApps() {
		int id = widgets.createWidget(ApplicationFolderWidgetExt.class, R.layout.widget2);
		assertOpens(tap(id, R.id.widget), ApplicationFolderManager.class, id, 1);

		link(id, 1, 14, 0);
		assertEquals("Games", text(id, R.id.TextLabel));
		// Badge 0 hides the count image.
		assertEquals(View.INVISIBLE, shown(id, R.id.ImageCount));
		assertEquals("Game", text(id, R.id.TextApp0));
		assertEquals("Dad", text(id, R.id.TextApp2));
		assertOpens(tap(id, R.id.widget), MetroActivity.class, id, 1);
		assertDeleteUnlinks(id);
	}

	/** Contacts opening the contact menu: each tile of each tile widget keeps its own number. */
	@Test
	public void tileContactsOpenTheirOwnMenus() {
		String[][] folders = { { "Mom", "5551111", "Dad", "5552222" }, { "Sis", "5553333" } };
		int[] ids = new int[2];
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(Host.context()).open();
		for (int f = 0; f < 2; f++) {
			db.newPackage(8 + f, "Family");
			// Each folder row holds name and number pairs, so i steps by two and doubles as the
			// item's position (0, 2).
			for (int i = 0; i < folders[f].length; i += 2)
				db.addPackage(8 + f, "Family", "", 0, folders[f][i], "0", folders[f][i + 1], i, 0, 0, 1, 2);
			ids[f] = widgets.createWidget(ApplicationFolderWidgetTile.class, R.layout.metro5);
			db.makeLink(ids[f], 8 + f, -1);
		}
		db.close();
		// One update naming both ids goes to the first widget's provider; the taps below expect
		// each tile to keep its own number, for example 5551111 on the first widget and 5553333 on
		// the second.
		widgets.getAppWidgetProviderFor(ids[0]).onReceive(Host.context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		assertEquals("5551111", tap(ids[0], R.id.layoutFavor0).getStringExtra("number"));
		assertEquals("5552222", tap(ids[0], R.id.layoutFavor1).getStringExtra("number"));
		assertEquals("5553333", tap(ids[1], R.id.layoutFavor0).getStringExtra("number"));
	}

	@Test
	public void tileWidgetDrawsItsItemsEachWithItsOwnTap() {
		int id = widgets.createWidget(ApplicationFolderWidgetTile.class, R.layout.metro5);
		int other = widgets.createWidget(ApplicationFolderWidgetTile.class, R.layout.metro5);
		assertOpens(tap(id, R.id.widget), ApplicationFolderManager.class, id, -1);

		link(id, -1, 14, 1);
		// other shows the same folder, so the taps on id below must still carry id's own items and
		// id.
		link(other, -1, 14, 1);
		// drawing a contact to call places no call
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("Games", text(id, R.id.textFolderName));
		assertEquals("Game", text(id, R.id.textFavor0));
		// Three items fill slots 0 to 2 and leave the fourth tile hidden.
		assertEquals(View.INVISIBLE, shown(id, R.id.layoutFavor3));
		assertEquals("com.example.game.Main", tap(id, R.id.layoutFavor0).getComponent().getClassName());
		assertEquals("http://news.example.com/", tap(id, R.id.layoutFavor1).getDataString());
		assertEquals("tel:5552222", tap(id, R.id.layoutFavor2).getDataString());
		// each tile's settings button opens the manager for that tile
		assertOpens(tap(id, R.id.imageMyself), ApplicationFolderManager.class, id, -1);
		assertDeleteUnlinks(id);
	}
}
