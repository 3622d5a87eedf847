package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ApplicationFolderManager extends Activity {
	static Interpolator mInterpolator;
	static int ANIM_DURATION_FLIPPER = 850;
	ActivityAdapter mActivityAdapter;
	ImageView mActivitySubIcon;
	Animation mClickAnim;
	FolderAdapter mFolderAdapter;
	LayoutInflater mInflater;
	LinearLayout mLinearActivityView;
	LinearLayout mLinearFolderView;
	ArrayList<ActivityItem> mActivityList = new ArrayList<ActivityItem>();
	ArrayList<ActivityItem> mApplicationList = new ArrayList<ActivityItem>();
	ArrayList<ActivityItem> mBookmarkList = new ArrayList<ActivityItem>();
	ArrayList<ActivityItem> mShortcutList = new ArrayList<ActivityItem>();
	TreeMap<Integer, Bitmap> mFolderImageCache = new TreeMap<Integer, Bitmap>();
	boolean mIsDirty = false;
	Comparator<ActivityItem> mComperatorA;
	Comparator<ActivityItem> mComperatorD;

	/**
	 * Marks the entries of the application, bookmark and shortcut lists that
	 * are already placed in one of the given folders.
	 * 
	 * @param folderList
	 *            folders to scan
	 * @param itemList
	 *            item key to list position
	 */

	void loadUsedList(ArrayList<FolderItem> folderList,
			Map<String, Integer> itemList) {
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(
				ApplicationFolderManager.this);
		db.open();
		for (FolderItem f : folderList) {
			Cursor c = db.queryPackages(f.mFolderId);
			if (c != null) {

				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					ActivityItem a = new ActivityItem(c);
					Integer i;

					// Item keys are built per type: activity name followed by package name for
					// type 0, the bookmark URL for type 1, and the row ID as a string for type 4.
					// Other types are ignored.
					if (a.mType == 0) {
						i = itemList.get(a.getActivityName() + a.getPackageName());
						if (i != null) {
							mApplicationList.get(i).mUsed = true;
						}
					} else if (a.mType == 1) {
						i = itemList.get(a.getBookmarkURL());
						if (i != null) {
							// Bookmark positions are stored in itemList offset by 10000, so the
							// offset is subtracted to index mBookmarkList. A stored value of 10003
							// marks mBookmarkList entry 3.
							mBookmarkList.get(i.intValue() - 10000).mUsed = true;
						}
					} else if (a.mType == 4) {
						i = itemList.get(String.valueOf(a.getID()));
						if (i != null) {
							// Shortcut positions are stored offset by 20000. A stored value of
							// 20001 marks mShortcutList entry 1.
							mShortcutList.get(i.intValue() - 20000).mUsed = true;
						}
					}

				}
				// Each per-folder cursor is closed before the next query, so only one cursor is
				// open on the database at a time.
				c.close();
			}
		}
		db.close();
	}

	/**
	 * Syncs mActivityList with the checkbox state of sourceList. A selected but unchecked item is
	 * removed, and a checked but unselected item is added. mSelected then records whether the item
	 * is currently in the folder's list.
	 */
	void updateCheckList(ArrayList<ActivityItem> sourceList) {

		FolderItem f = (FolderItem) (mLinearActivityView.getTag());
		ActivityItem n;

		for (ActivityItem a : sourceList) {

			n = null;

			if (a.mChecked || a.mSelected) {
				if (a.mSelected && !a.mChecked) {

					for (ActivityItem i : mActivityList) {
						if (a.contentEquals(i)) {
							n = i;
							a.mSelected = false;
							break;
						}

					}
					if (n != null) {
						mActivityList.remove(n);
						setDirty();
					}
				}

				if (!a.mSelected && a.mChecked) {
					a.mSelected = true;

					// New items go in just before the last entry, so that entry always stays last.
					// This needs mActivityList to be non-empty, or size() - 1 is -1 and the add
					// throws.
					mActivityList.add(mActivityList.size() - 1,
							new ActivityItem(a._id, a.mIntent, a.mLabel, a.mActivityName,
									a.mPackageName, a.mType));
					setDirty();
				}

				mActivityAdapter.notifyDataSetChanged();
			}

		}
		// The list is re-sorted only after a change and only when the folder is not in manual
		// order (sort type 0). Sort type 1 uses mComperatorA and any other non-zero value uses
		// mComperatorD.
		if (mIsDirty && f.mSortType != 0) {
			Collections.sort(mActivityList,
					f.mSortType == 1 ? mComperatorA
							: mComperatorD);
		}

	}

	/**
	 * Icons with a negative id or id 1099 skip the cache and are loaded on every call. All other
	 * ids are kept in mFolderImageCache.
	 */
	Bitmap getFolderIconCached(int iconId, String iconPath) {

		Bitmap bitmap = null;
		if (iconId < 0 || iconId == 1099) {
			bitmap = ApplicationFolderWidget.getFolderIcon(
					ApplicationFolderManager.this, iconId, iconPath);
		} else {
			bitmap = mFolderImageCache.get(iconId);
			if (bitmap == null) {
				bitmap = ApplicationFolderWidget.getFolderIcon(
						ApplicationFolderManager.this, iconId, iconPath);
				// Caps the cache near 25 bitmaps by evicting the smallest icon id, not the least
				// recently used one. With 25 entries present, the lowest key is dropped before the
				// new one is put.
				if (mFolderImageCache.size() > 24) {
					mFolderImageCache.remove(mFolderImageCache.firstKey());
				}
				mFolderImageCache.put(iconId, bitmap);
			}
		}

		return bitmap;

	}

	void loadIcons(final View v, final FolderItem folder) {
		View row = mInflater.inflate(R.layout.icons, null);
		final QuickDialog qd = new QuickDialog(v, row);
		mLinearFolderView.setTag(R.string.tag_folder_item, folder);
		mLinearFolderView.setTag(R.string.tag_icon_view, v);
		row.findViewById(R.id.imagePreview0).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						// The folder is read back from the view tag, not the captured parameter,
						// so the handler acts on the folder last passed to loadIcons.
						FolderItem folder = (FolderItem) mLinearFolderView
						.getTag(R.string.tag_folder_item);
						ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(
								ApplicationFolderManager.this);
						db.open();
						// The in-memory folder is updated first and then the database, so the
						// adapter refresh and the widget update below both see the new icon id.
						folder.mIconId = 999;
						db.updateIcon(folder.mFolderId, 999);
						db.close();
						updateWidgets(folder.mFolderId);
						mFolderAdapter.notifyDataSetChanged();
						mActivitySubIcon.setImageBitmap(getFolderIconCached(
								folder.mIconId, null));
						v.startAnimation(mClickAnim);
						v.postDelayed(new Runnable() {

							public void run() {
								qd.dismiss();
							}
						}, 500);
					}
				});
		row.findViewById(R.id.imagePreview1).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						FolderItem folder = (FolderItem) mLinearFolderView
						.getTag(R.string.tag_folder_item);
						ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(
								ApplicationFolderManager.this);
						db.open();
						folder.mIconId = 1000;
						db.updateIcon(folder.mFolderId, 1000);
						db.close();
						updateWidgets(folder.mFolderId);
						mFolderAdapter.notifyDataSetChanged();
						mActivitySubIcon.setImageBitmap(getFolderIconCached(
								folder.mIconId, null));
						v.startAnimation(mClickAnim);
						v.postDelayed(new Runnable() {

							public void run() {
								qd.dismiss();
							}
						}, 500);
					}
				});

		row.findViewById(R.id.imagePreview2).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						FolderItem folder = (FolderItem) mLinearFolderView
						.getTag(R.string.tag_folder_item);
						ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(
								ApplicationFolderManager.this);
						db.open();
						folder.mIconId = 1001;
						db.updateIcon(folder.mFolderId, 1001);
						db.close();
						updateWidgets(folder.mFolderId);
						mFolderAdapter.notifyDataSetChanged();
						mActivitySubIcon.setImageBitmap(getFolderIconCached(
								folder.mIconId, null));
						v.startAnimation(mClickAnim);
						v.postDelayed(new Runnable() {

							public void run() {
								qd.dismiss();
							}
						}, 500);
					}
				});


		row.findViewById(R.id.imageGalleryDynamic).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {

						// The folder id is saved in preferences before the picker starts, so the
						// result handler can find the target folder after the activity returns.
						// This works even if the activity was recreated meanwhile.
						PreferenceManager.getDefaultSharedPreferences(
								ApplicationFolderManager.this).edit().putInt(
								"galleryId", folder.mFolderId).commit();

						Intent imageIntent = new Intent("android.intent.action.PICK",
								MediaStore.Images.Media.INTERNAL_CONTENT_URI);
						// Request code 9 separates this picker result from the one started with
						// request code 10 below.
						startActivityForResult(imageIntent, 9);
						v.startAnimation(mClickAnim);
						v.postDelayed(new Runnable() {

							public void run() {
								qd.dismiss();
							}
						}, 500);
					}
				});
		row.findViewById(R.id.imageGallery).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {

						PreferenceManager.getDefaultSharedPreferences(
								ApplicationFolderManager.this).edit().putInt(
								"galleryId", folder.mFolderId).commit();

						Intent imageIntent = new Intent("android.intent.action.PICK",
								MediaStore.Images.Media.INTERNAL_CONTENT_URI);
						startActivityForResult(imageIntent, 10);
						v.startAnimation(mClickAnim);
						v.postDelayed(new Runnable() {

							public void run() {
								qd.dismiss();
							}
						}, 500);
					}
				});
		try {
			Gallery g = (Gallery) row.findViewById(R.id.galleryIcon);

			IconAdapter adapter = new IconAdapter(this);
			g.setAdapter(adapter);
			// Preselects the gallery only when the current icon id is a valid position in _mIcons.
			// Ids such as 999 to 1001 leave the default selection.
			if (folder.mIconId >= 0 && folder.mIconId < _mIcons.length) {
				g.setSelection(folder.mIconId, true);
			}
			g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					FolderItem folder = (FolderItem) mLinearFolderView
					.getTag(R.string.tag_folder_item);
					ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(
							ApplicationFolderManager.this);
					db.open();

					// The gallery position is used directly as the icon id, so gallery positions
					// and icon ids must stay in step.
					folder.mIconId = position;

					db.updateIcon(folder.mFolderId, position);
					db.close();
					updateWidgets(folder.mFolderId);
					mFolderAdapter.notifyDataSetChanged();
					mActivitySubIcon.setImageBitmap(getFolderIconCached(
							folder.mIconId, null));
					v.startAnimation(mClickAnim);
					v.postDelayed(new Runnable() {

						public void run() {
							qd.dismiss();
						}
					}, 500);

				}
			});
		} catch (OutOfMemoryError e) {
			MyToast.show(ApplicationFolderManager.this,
					"Not enough memory");
		}
		qd.show();

	}


	Animation inFromTopAnimation() {

		Animation inFromBottom = AnimationUtils.loadAnimation(
				ApplicationFolderManager.this, R.anim.show_page_in);
		return inFromBottom;
	}

	static Animation inFromRightAnimation() {

		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(ANIM_DURATION_FLIPPER);
		inFromRight.setInterpolator(mInterpolator);
		return inFromRight;
	}

	static Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(ANIM_DURATION_FLIPPER);
		outtoLeft.setInterpolator(mInterpolator);
		return outtoLeft;
	}

	static Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(ANIM_DURATION_FLIPPER);
		inFromLeft.setInterpolator(mInterpolator);
		return inFromLeft;
	}

	static Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(ANIM_DURATION_FLIPPER);
		outtoRight.setInterpolator(mInterpolator);
		return outtoRight;
	}

	static Bitmap getIcon(Context c, PackageManager ps, String mPackageName,
			String mActivityName) {
		Bitmap b = null;
		// The activity and package names form the file name for the icon cache in app-private
		// storage. The same key is used in checkIcon.
		String key = mActivityName + " in " + mPackageName;

		try {
			FileInputStream in = c.openFileInput(key);
			b = BitmapFactory.decodeStream(in);
		} catch (FileNotFoundException e) {
			try {
				b = ((BitmapDrawable)ps.getActivityIcon(new ComponentName(mPackageName,
						mActivityName))).getBitmap();
				// System icons larger than 84 pixels on either side are scaled to exactly 84×84
				// before caching. Aspect ratio is not kept.
				if (b.getWidth() > 84 || b.getHeight() > 84) {
					b = Bitmap.createScaledBitmap(b, 84, 84, true); // scale
				}
				ActivityItem.writeToFile(c, key, b);
			} catch (PackageManager.NameNotFoundException e1) {
			} catch (Exception e1) {
			}
		}
		if (b == null) {
			b = BitmapFactory.decodeResource(c.getResources(),
					R.drawable.default_face);
		}
		return b;

	}

	/**
	 * Returns 0 when a cached icon file already exists. Returns 1 after rebuilding the cache: when
	 * the file is missing, or after deleting it when closing it fails.
	 */
	static int checkIcon(Context c, PackageManager ps, String mPackageName,
			String mActivityName, int type) {
		String key = mActivityName + " in " + mPackageName;
		try {

			c.openFileInput(key).close();
			return 0;
		} catch (FileNotFoundException e) {
			getIcon(c, ps, mPackageName, mActivityName);

			return 1;
		} catch (IOException e) {
			c.deleteFile(key);
			getIcon(c, ps, mPackageName, mActivityName);

			return 1;
		}

	}

	int getStatusBarHeight() {
		int[] l = new int[2];
		getWindow().findViewById(android.R.id.content).getLocationOnScreen(l);
		// The saved top offset of the content view is what the static getStatusBarHeight(Context)
		// reads later. Until it is saved, that method falls back to 38.
		PreferenceManager.getDefaultSharedPreferences(ApplicationFolderManager.this).edit()
				.putInt("sbHeight", l[1]).commit();

		return l[1];
	}

	static int getStatusBarHeight(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("sbHeight", 38);
	}


	void doRestriction() {

		// Having a 10-character key, or at least two scroll links, enables all the options.
		// Otherwise radio8 and radio9 are disabled.
		if (Key(ApplicationFolderManager.this)
				|| getScrollViewCount(ApplicationFolderManager.this) >= 2) {

			findViewById(R.id.radio1).setEnabled(true);
			findViewById(R.id.radio2).setEnabled(true);
			findViewById(R.id.radio7).setEnabled(true);
			findViewById(R.id.radio8).setEnabled(true);
			findViewById(R.id.radio9).setEnabled(true);
			findViewById(R.id.radio10).setEnabled(true);
			findViewById(R.id.textRestriction).setVisibility(View.GONE);
		} else {

			findViewById(R.id.radio1).setEnabled(true);

			findViewById(R.id.radio2).setEnabled(true);

			findViewById(R.id.radio7).setEnabled(true);
			findViewById(R.id.radio8).setEnabled(false);
			findViewById(R.id.radio9).setEnabled(false);
			findViewById(R.id.radio10).setEnabled(true);
			// When neither radio0 nor radio10 is checked, the selection falls back to radio0, so a
			// disabled option cannot stay chosen.
			if (!((RadioButton) findViewById(R.id.radio0)).isChecked()
					&& !((RadioButton) findViewById(R.id.radio10)).isChecked()) {
				((RadioButton) findViewById(R.id.radio0)).setChecked(true);
			}

		}
	}

	static int getScrollViewCount(Context context) {

		int count = 0;
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(
				context);
		db.open();
		Cursor cursor = db.queryLink();
		if (cursor != null) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {

				// column 5 holds the scroll style of the link
				int open = cursor.getInt(5);
				// Only scroll styles 0 and 2 count toward the limit.
				if (open == 0 || open == 2) {
					++count;
				}
			}

			cursor.close();
		}
		db.close();
		return count;
	}

	static boolean Admob(Context context) {
		AppWidgetManager mAppWidgetManager = AppWidgetManager
				.getInstance(context);

		Locale locale = Locale.getDefault();
		int[] mAppWidgetIds = mAppWidgetManager
				.getAppWidgetIds(new ComponentName(context,
						ApplicationFolderWidget.class));
		int[] mAppWidgetIdsExt = mAppWidgetManager
				.getAppWidgetIds(new ComponentName(context,
						ApplicationFolderWidgetExt.class));
		// total is one less than the number of widgets placed across both providers, so a single
		// widget gives 0.
		int total = mAppWidgetIds.length + mAppWidgetIdsExt.length - 1;
		double number = Math.random();
		// The threshold drops by 0.2 per extra widget when the country code starts with "ko", and
		// by 0.12 otherwise. With three widgets and a non-"ko" country, threshold = 0.5 - 0.12*2 =
		// 0.26, so the result is true about 74% of the time. With no widgets, total is -1 and the
		// threshold rises above 0.5.
		float threshold = 0.5f
				- (locale.getCountry().startsWith("ko") ? 0.2f : 0.12f)
				* total;

		return number > threshold ? true : false;
	}

	static boolean Key(Context context) {
		String key = PreferenceManager.getDefaultSharedPreferences(context).getString("key", "");

		// Only the length of the stored key is checked, and it must be exactly 10. The default ""
		// never passes.
		return key.length() == 10 ? true : false;
	}


	void showLinking() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ApplicationFolderManager.this);
		boolean showLinkTip = pref.getBoolean("showLinkTip", true);
		
		if (showLinkTip) {
			try {
				View layout = mInflater.inflate(R.layout.link, null);
				((CheckBox)layout.findViewById(R.id.checkLinkTip)).setVisibility(showLinkTip ? 
						View.VISIBLE : View.GONE);
				AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.tip_menu_label)
				.setView(layout)
				.setPositiveButton(R.string.ok_title,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The tip is turned off only when the user ticks the box before
								// pressing OK. Dismissing the dialog any other way keeps it
								// showing next time.
								if(((CheckBox)layout.findViewById(R.id.checkLinkTip)).isChecked()) {
									SharedPreferences.Editor _editor = pref.edit();
									_editor.putBoolean("showLinkTip", false);
									_editor.commit();
								}
							}
						}).create();
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void showHelp() {

		View layout = mInflater.inflate(R.layout.help, null);
		((TextView)layout.findViewById(R.id.HowTo)).setText(Html.fromHtml(getString(R.string.howto_label)));
		((TextView)layout.findViewById(R.id.HowTo)).setMovementMethod(LinkMovementMethod.getInstance());
		AlertDialog dialog = new AlertDialog.Builder(ApplicationFolderManager.this)
				.setTitle(R.string.tip_menu_label).setView(layout)
				.setPositiveButton(R.string.ok_title,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
		dialog.show();
	}

}
