package personal.jhjeong.app.appfolderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trial nag. Once the due time has passed a tapped item opens the stat screen. */
@RunWith(RobolectricTestRunner.class)
public class StatTest {
	static void due(long time) {
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putLong("dueTime", time).commit();
	}

	static Intent tapInQuickMenu(int item) {
		FolderActivityTest.open(QuickMenuActivity.class, FolderActivityTest.shortcutIntent(QuickMenuActivity.class, 0));
		return FolderActivityTest.tap(item);
	}

	/** The stat screen as the nag starts it; after 3 s a tap on the item launches it. */
	static Intent launchFromStat(Intent nag) {
		assertEquals(ApplicationFolderStat.class.getName(), nag.getComponent().getClassName());
		ApplicationFolderStat stat = Robolectric.buildActivity(ApplicationFolderStat.class, nag).setup().get();
		Host.later(3000);
		assertEquals(View.VISIBLE, stat.findViewById(R.id.linearLayoutUser).getVisibility());
		stat.findViewById(R.id.imageViewUser).performClick();
		assertTrue(stat.isFinishing());
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	String text(ApplicationFolderStat stat, int id) {
		return ((TextView) stat.findViewById(id)).getText().toString();
	}

	@Test
	public void afterTheDueTimeItemsOpenTheStatScreen() {
		FolderActivityTest.fill(0);
		ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		for (String name : new String[] { "Main", "Map", "Shop", "Chat" }) {
			ComponentName c = new ComponentName("com.example.game", "com.example.game." + name);
			shadowOf(Host.context().getPackageManager()).addActivityIfNotPresent(c);
			shadowOf(Host.context().getPackageManager()).addIntentFilterForActivity(c, launcher);
		}

		due(System.currentTimeMillis() + 60000);
		assertEquals(game, tapInQuickMenu(0).getComponent());

		due(System.currentTimeMillis() - 1);
		Intent nag = tapInQuickMenu(0);
		ApplicationFolderStat stat = Robolectric.buildActivity(ApplicationFolderStat.class, nag).setup().get();
		for (int id : new int[] { R.id.linearLayoutCPU, R.id.linearLayoutMEM, R.id.linearLayoutFolderUsage, R.id.linearLayoutApp })
			assertEquals(1, ((LinearLayout) stat.findViewById(id)).getChildCount());
		Host.later(1000);
		assertEquals("1", text(stat, R.id.textViewFolders));
		// launcher activities: the manager and four; the items hold four activity names (contacts keep their action there)
		assertEquals("5", text(stat, R.id.textViewTotal));
		assertEquals("80", text(stat, R.id.TextViewFoldering));
		assertFalse(text(stat, R.id.textViewCPU).isEmpty());
		// thirty polls of the CPU leave no file open
		int open = new File("/proc/self/fd").list().length;
		Host.later(3000 * 30);
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
		// the nag pushed the due time on; the check stays
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.context()).getLong("dueTime", 0) > System.currentTimeMillis());
		assertEquals(game, launchFromStat(nag).getComponent());

		// a saved shortcut keeps its intent through the stat screen
		due(System.currentTimeMillis() - 1);
		Intent shortcut = launchFromStat(tapInQuickMenu(5));
		assertEquals(Intent.ACTION_DIAL, shortcut.getAction());
		assertEquals("tel:123", shortcut.getDataString());
	}
}
