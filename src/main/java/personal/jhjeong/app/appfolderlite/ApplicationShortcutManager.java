/*
 * Manages a user's list of saved launcher shortcuts, stored in an SQLite table, with icons kept in
 * files named "SHORTCUT.<id>". On creation it builds a chooser of every activity that answers
 * ACTION_CREATE_SHORTCUT, loads the saved shortcuts plus a sentinel "new" row into one sorted
 * list, and binds that list to a ListView. Tapping the sentinel row opens the chooser, which
 * starts the chosen activity for a result; onActivityResult stores the returned shortcut and adds
 * it to the list. Tapping any other row offers a delete, which removes the database row, the icon
 * file and the list entry. The adapter wraps the same ArrayList as mInstalledShortcutList, so
 * every change to it must be followed by notifyDataSetChanged.
 */
package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ApplicationShortcutManager extends Activity {
	static final String TAG = "ApplicationShortcutManager";
	PackageManager mPM;
	LayoutInflater mInflater;
	ListView mListShortcutView;
	ActivityAdapter mShortcutAdapter;
	ArrayList<ActivityItem> mInstalledShortcutList = new ArrayList<ActivityItem>();
	/**
	 * Holds the chooser popup most recently opened from the "new" row, so each chooser entry can
	 * dismiss it after starting its activity.
	 */
	QuickFocusAction mShortcutQA = null;
	/**
	 * Request code that onActivityResult checks before treating the result as a new shortcut.
	 */
	final int ACTIVITY_SHORTCUT = 10;
	/**
	 * One chooser entry per activity that handles ACTION_CREATE_SHORTCUT, built once in
	 * initShortcutAppList and reused every time the chooser opens.
	 */
	ActionItem[] mShortcuts;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shortcut_manager);
		// The ad is loaded only when the layout contains an ad view and
		// ApplicationFolderManager.Key returns false.
		if (findViewById(R.id.ad) != null) {
			if (ApplicationFolderManager.Key(this) == false) {
				((AdView) findViewById(R.id.ad)).loadAd(new AdRequest());
			}
		}
		
		// Runs before any ActivityItem is built by the calls below.
		ActivityItem.initResources(getResources());
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPM = getPackageManager();

		// The chooser entries are built before the list is shown, because the click handler on the
		// "new" row iterates mShortcuts.
		initShortcutAppList();
		loadShortcutList();
		showInstalledShortcuts();
	}
	
	@Override
	public void onBackPressed() {
		// Starts ApplicationFolderManager before the default back handling finishes this activity.
		startActivity(new Intent(this, ApplicationFolderManager.class));
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results for ACTIVITY_SHORTCUT with data are handled; the super call
		// below runs in every case.
		if (data != null && requestCode == ACTIVITY_SHORTCUT && resultCode == Activity.RESULT_OK) {
			Bitmap bmp = null;
			
			Object object = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			String packageName;
			String activityName;
			// A shortcut gives either an icon resource or a bitmap. With a resource, its package
			// and resource name are stored so getIcon can load it from that app. With a bitmap,
			// both names are left empty, which makes getIcon read the "SHORTCUT.<id>" file written
			// below instead.
			if (object == null || !(object instanceof ShortcutIconResource)) {
				bmp = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
				packageName = "";
				activityName = "";
			} else {
				ShortcutIconResource icon = (ShortcutIconResource) object;
				packageName = icon.packageName;
				activityName = icon.resourceName;
			}
			String label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
			// The ID is the current time in milliseconds cast to int, which keeps only its low 32
			// bits; the same ID keys the database row and the icon file name.
			ActivityItem a = new ActivityItem((int) (new Date().getTime()), label, packageName, activityName, (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
			
			ApplicationGroupSQLiteAdapter database = new ApplicationGroupSQLiteAdapter(this);
			database.open();
			database.addShortcut(a.getID(), a.getLabel(), a.getPackageName(), a.getActivityName(), a.getIntent());
			database.close();
			
			if (bmp != null) {
				ActivityItem.writeToFile(this, "SHORTCUT." + a.getID(), bmp);
			}
			
			mInstalledShortcutList.add(a);
			// Re-sorting keeps the sentinel "new" row last after the insert.
			Collections.sort(mInstalledShortcutList, mComperatorForShortcut);
			mShortcutAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	void loadShortcutList() {
		ApplicationGroupSQLiteAdapter database = new ApplicationGroupSQLiteAdapter(this);
		database.open();
		Cursor appCursor = database.queryShortcuts();
		if (appCursor != null) {
			appCursor.moveToFirst();
			while (appCursor.isAfterLast() == false) {
				ActivityItem a = new ActivityItem(appCursor);
				// Rows whose intent comes back null are left out of the list.
				if (a.getIntent() != null) {
					mInstalledShortcutList.add(a);
				}
				appCursor.moveToNext();
			}
			appCursor.close();
		}
		database.close();
		
		// The sentinel is added after the stored rows, and the sort puts it at the end.
		this.mInstalledShortcutList.add(this.mNewShortcut);
		Collections.sort(this.mInstalledShortcutList, this.mComperatorForShortcut);
	}

	void showInstalledShortcuts() {
		mListShortcutView = (ListView) findViewById(R.id.listShortcutView);
		// The adapter gets the same list object, so adding to or removing from
		// mInstalledShortcutList changes what it shows.
		mShortcutAdapter = new ActivityAdapter(this, R.layout.manager_activity_row, mInstalledShortcutList);
		
		mListShortcutView.setAdapter(mShortcutAdapter);
		mListShortcutView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListShortcutView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final ActivityItem a = mInstalledShortcutList.get(position);
				ActionItem delete = new ActionItem();
				// Each tap builds a fresh popup holding a single delete action for the tapped
				// item.
				final QuickFocusAction qa = new QuickFocusAction(v, null, "", "", 0, true);
				
				delete.setTitle(getString(R.string.delete_label));
				delete.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.delete));
				delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Builds a preview of the item for the confirmation dialog from the normal
						// row layout, with the "new" section hidden and the text set to black.
						LinearLayout sv = (LinearLayout) mInflater.inflate(R.layout.manager_activity_row, null);
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(R.layout.deletion, null);
						
						sv.findViewById(R.id.relativeLayout).setVisibility(View.GONE);
						((ImageView) sv.findViewById(R.id.ImageIcon)).setImageBitmap(a.getIcon(ApplicationShortcutManager.this, mPM));
						((TextView) sv.findViewById(R.id.TextHumanName)).setText(a.getLabel());
						((TextView) sv.findViewById(R.id.TextHumanName)).setTextColor(Color.BLACK);
						((TextView) sv.findViewById(R.id.TextActivityName)).setText(a.getSubLabel());
						((TextView) sv.findViewById(R.id.TextActivityName)).setTextColor(Color.BLACK);
						
						((LinearLayout) view.findViewById(R.id.linearLayout)).addView(sv);
						((TextView) view.findViewById(R.id.textDelete)).setText(R.string.folder_deletion_warning2);
						
						new AlertDialog.Builder(ApplicationShortcutManager.this).setView(view).setTitle(R.string.folder_deletion_warning).
						setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletion removes the database row, the icon file and the list
								// entry, then refreshes the adapter; Cancel leaves all three
								// untouched.
								ApplicationGroupSQLiteAdapter database = new ApplicationGroupSQLiteAdapter(ApplicationShortcutManager.this);
								database.open();
								database.removeShortcut(a.getID());
								database.close();
								deleteFile("SHORTCUT." + a.getID());
								
								mInstalledShortcutList.remove(a);
								mShortcutAdapter.notifyDataSetChanged();
							}
						}).setNegativeButton(R.string.cancel_title, null).create().show();
						
						// The popup is dismissed 300 ms after the delete tap whether or not the
						// dialog is confirmed.
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								qa.dismiss();
							}
						}, 300);
					}
				});
				
				qa.addActionItem(delete);
				qa.show();
			}
		});
		
		mListShortcutView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}
	
	void initShortcutAppList() {
		ApplicationGroupNamingSQLiteAdapter application_naming_db = new ApplicationGroupNamingSQLiteAdapter(this);
		int icon_count = 0;
		
		application_naming_db.open();
		Intent mainIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		List<ResolveInfo> pkgAppsList = mPM.queryIntentActivities(mainIntent, 0);
		mShortcuts = new ActionItem[pkgAppsList.size()];
		
		for (int i = 0; i < pkgAppsList.size(); i++) {
			final ResolveInfo r = (ResolveInfo) pkgAppsList.get(i);
			// Labels are cached in the naming database by package and class name; on a miss the
			// label comes from the PackageManager and is stored for later runs.
			String app_label = application_naming_db.queryLabel(r.activityInfo.applicationInfo.packageName, r.activityInfo.name);
			if (app_label == null) {
				app_label = r.loadLabel(mPM).toString();
				application_naming_db.setLabel(app_label, r.activityInfo.applicationInfo.packageName, r.activityInfo.name);
			}
			// Adds whatever checkIcon returns to a running count. The sleep below fires only when
			// the count reaches exactly 32, then the count restarts from zero.
			icon_count += ApplicationFolderManager.checkIcon(this, mPM, r.activityInfo.applicationInfo.packageName, r.activityInfo.name, 0);
			// Pause briefly after every batch of icons
			if (icon_count != 0 && icon_count == 32) {
				SystemClock.sleep(250);
				icon_count = 0;
			}
			mShortcuts[i] = new ActionItem();
			mShortcuts[i].setTitle(app_label);
			mShortcuts[i].setIcon(ApplicationFolderManager.getIcon(this, mPM, r.activityInfo.applicationInfo.packageName, r.activityInfo.name));
			mShortcuts[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent("android.intent.action.CREATE_SHORTCUT", null);
					// The list includes the sentinel row, so a size above 333 means at least 333
					// saved shortcuts. When Key returns false, that many shows a warning instead
					// of starting the activity.
					if (mInstalledShortcutList.size() > 333 && ApplicationFolderManager.Key(ApplicationShortcutManager.this) == false) {
						MyToast.show(ApplicationShortcutManager.this, R.string.shortcut_count_warning_label);
					} else {
						// The CREATE_SHORTCUT action is sent to this one component, and its result
						// comes back to onActivityResult under ACTIVITY_SHORTCUT.
						i.setComponent(new ComponentName(r.activityInfo.applicationInfo.packageName, r.activityInfo.name));
						startActivityForResult(i, ACTIVITY_SHORTCUT);
					}
					// The chooser is dismissed 150 ms after the tap whether the activity was
					// started or the warning was shown.
					v.postDelayed(new Runnable() {
						@Override public void run() {
							mShortcutQA.dismiss();
						}
					}, 150);
				}
			});
		}
		application_naming_db.close();
	}
	
	class ActivityAdapter extends ArrayAdapter<ActivityItem> {
		ArrayList<ActivityItem> mItems;
		
		public ActivityAdapter(Context context, int textViewResourceId, List<ActivityItem> objects) {
			super(context, textViewResourceId, objects);
			// Keeps a reference to the caller's list, which is assumed to be an ArrayList, so
			// getView always reads the current contents.
			mItems = (ArrayList<ActivityItem>) objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ActivityViewHolder vh;
			ActivityItem a = mItems.get(position);
			
			// A row's child views are looked up once, when it is inflated, and then reached
			// through the holder stored in its tag when the row is recycled.
			if (v == null) {
				v = mInflater.inflate(R.layout.manager_activity_row, null);
				vh = new ActivityViewHolder();
				vh.mNewGroup = (RelativeLayout) v.findViewById(R.id.relativeLayout);
				vh.mNew = (TextView) v.findViewById(R.id.TextNewFolder);
				vh.mGroup = (LinearLayout) v.findViewById(R.id.linearLayout);
				vh.mIcon = (ImageView) v.findViewById(R.id.ImageIcon);
				vh.mLabel = (TextView) v.findViewById(R.id.TextHumanName);
				vh.mName = (TextView) v.findViewById(R.id.TextActivityName);
				vh.mGoItem = (ImageView) v.findViewById(R.id.imageGoItem);
				v.setTag(vh);
			} else {
				vh = (ActivityViewHolder) v.getTag();
			}

			if (a != null) {
				// The sentinel is recognized by identity. Its row shows only the "new" section,
				// and a tap there opens a fresh chooser filled with every mShortcuts entry.
				if (a == mNewShortcut) {
					vh.mNewGroup.setVisibility(View.VISIBLE);
					vh.mGroup.setVisibility(View.GONE);
					vh.mGoItem.setVisibility(View.GONE);
					
					vh.mNew.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mShortcutQA = new QuickFocusAction(v, null, "", "", 0, true);
							for (ActionItem a: mShortcuts) {
								mShortcutQA.addActionItem(a);
							}
							mShortcutQA.show();
						}
					});
				} else {
					bindShortcutWithView(vh, a);
				}
			}
			return v;
		}
	}
		
	/**
	 * Caches a row's child views so recycled rows skip repeated findViewById calls.
	 */
	static class ActivityViewHolder {
		RelativeLayout mNewGroup;
		TextView mNew;
		LinearLayout mGroup;
		ImageView mIcon;
		TextView mLabel;
		TextView mName;
		TextView nName;
		ImageView mGoItem;
		CheckBox mCheck;
	}

	
	void bindShortcutWithView(ActivityViewHolder container, ActivityItem a) {
		// Both sections get an explicit visibility because a recycled row may last have shown the
		// sentinel, which hid mGroup.
		container.mNewGroup.setVisibility(View.GONE);
		container.mGroup.setVisibility(View.VISIBLE);
		container.mIcon.setImageBitmap(a.getIcon(this, mPM));
		container.mLabel.setText(a.getLabel());
		container.mName.setText(a.getSubLabel());
	}
	
	/**
	 * Sentinel for the "new shortcut" row, with ID 0 and a null label; the comparator and getView
	 * compare against it by reference, never by value.
	 */
	ActivityItem mNewShortcut = new ActivityItem(0, null, "", "", "", -1);
	// The "new shortcut" row always sorts last
	Comparator<ActivityItem> mComperatorForShortcut = new Comparator<ActivityItem>() {
		@Override
		public int compare(ActivityItem object1, ActivityItem object2) {
			// For two real items: one without a component sorts before one with a component. Two
			// items with components are ordered by class name and then label, ignoring case. Two
			// items without components are ordered by action and then label, ignoring case.
			int ret = 1;
			if (object1 == mNewShortcut) {
				ret = 1;
			} else if (object2 == mNewShortcut) {
				ret = -1;
			} else {
				ComponentName componentName = object1.getComponent();
				ComponentName componentName2 = object2.getComponent();
				if (componentName == null && componentName2 != null) {
					ret = -1;
				} else if (componentName == null || componentName2 != null) {
					if (componentName != null || componentName != null) {
						ret = componentName.getClassName().compareToIgnoreCase(componentName2.getClassName());
						if (ret == 0) {
							ret = object1.getLabel().compareToIgnoreCase(object2.getLabel());
						}
					} else {
						String action1 = object1.getAction();
						String action2 = object2.getAction();
						ret = action1.compareToIgnoreCase(action2);
						if (ret == 0) {
							ret = object1.getLabel().compareToIgnoreCase(object2.getLabel());
						}
					}
				}
			}
			return ret;
		}
	};
	
	/**
	 * With a non-empty package and resource name, the icon is loaded from that app's resources.
	 * Otherwise it is decoded from the "SHORTCUT.<id>" file written when the shortcut was added.
	 */
	static Bitmap getIcon(Context context, PackageManager pm, int id, String packageName, String name) {
		Bitmap bmp = null;
		
		if (packageName != null && name != null && packageName.length() > 0 && name.length() > 0) {
			try {
				Resources resources = pm.getResourcesForApplication(packageName);
				int resourceId = resources.getIdentifier(name, null, null);
				Drawable icon = resources.getDrawable(resourceId);
				bmp = ((BitmapDrawable) icon).getBitmap();
			} catch (NameNotFoundException | Resources.NotFoundException ne) {
				ne.printStackTrace();
			}
		} else {
			FileInputStream input;
			try {
				input = context.openFileInput("SHORTCUT." + id);
				bmp = BitmapFactory.decodeStream(input);
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		}
		// Scaling ignores the aspect ratio: a 96x48 icon becomes 84x84, while a 48x48 one is left
		// as is.
		if (bmp != null && (bmp.getWidth() > ActivityItem.HIRES || bmp.getHeight() > ActivityItem.HIRES)) {
			bmp = Bitmap.createScaledBitmap(bmp, ActivityItem.HIRES, ActivityItem.HIRES, true);
		}
		
		return bmp;
	}
}
