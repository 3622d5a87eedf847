package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class ApplicationFolderManager extends Activity {
	// Animations
	static Interpolator mInterpolator;
	static int ANIM_DURATION_FLIPPER = 850;
	Animation mClickAnim;
	Animation mInFromRightAnimation;
	Animation mInFromLeftAnimation;
	Animation mOutToRightAnimation;
	Animation mOutToLeftAnimation;

	// Graphics
	Bitmap mLinkBitmap;
	Bitmap mLinkNoBitmap;
	Bitmap mIconBitmap;
	Bitmap mIconNoBitmap;
	Bitmap mLockBitmap;
	Bitmap mLockNoBitmap;
	Bitmap mSortNoBitmap;
	Bitmap mSortABitmap;
	Bitmap mSortDBitmap;

	FolderAdapter mFolderAdapter;
	ArrayList<FolderItem> mFolderList = new ArrayList<FolderItem>();
	ActivityAdapter mActivityAdapter;
	ArrayList<ActivityItem> mActivityList = new ArrayList<ActivityItem>();
	Comparator<ActivityItem> mComperatorA;
	Comparator<ActivityItem> mComperatorD;

	// Layouts
	LayoutInflater mInflater;
	ViewFlipper mFlipper;
	View mStartView;
	LinearLayout mLinearFolderView;
	LinearLayout mLinearActivityView;
	LinearLayout mLinearSettingView;

	// Lists
	ListView mListFolderView;
	DragDropSortListView mListActivityView;
	ImageView mActivitySubIcon;

	// Misc
	PackageManager mPM;

	int mAppWidgetId;
	int mAppWidgetType;

	String mPackageName;
	String mActivityName;
	String mActivityLabel;

	long mLastBackPressed = 0;

	// Opts: 0 = manager, 1 = add to folder, 2 = shortcut, 3 = widget settings
	int mMode;

	void doOptionActions(int item) {
		switch (item) {
		case R.id.Notice:
			showUpdate(true);
			break;

		case R.id.Tip:
			showHelp();
			break;

		case R.id.Cache:
			ApplicationFolderWidget.clearCache(this);
			finish();
			break;

		case R.id.Key:
			final View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.key, null);

			final EditText edit = (EditText) layout.findViewById(R.id.editKey);

			new AlertDialog.Builder(this)
					.setTitle(R.string.donation_label)
					.setView(layout)
					.setPositiveButton(R.string.ok_title,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									String Key = edit.getText().toString();
									Calendar cal = Calendar.getInstance();
									// one key per half month
									int month = cal.get(Calendar.MONTH) / 2
											+ (cal.get(Calendar.DAY_OF_MONTH) >= 16 ? 6
													: 0);

									String key[] = new String[] {
											"KEY-PLACEHOLDER-01", "KEY-PLACEHOLDER-02",
											"KEY-PLACEHOLDER-03", "KEY-PLACEHOLDER-04",
											"KEY-PLACEHOLDER-05", "KEY-PLACEHOLDER-06",
											"KEY-PLACEHOLDER-07", "KEY-PLACEHOLDER-08",
											"KEY-PLACEHOLDER-09", "KEY-PLACEHOLDER-10",
											"KEY-PLACEHOLDER-11", "KEY-PLACEHOLDER-12" };

									// A key is accepted only in the listed years and only when it
									// matches the entry for the current half month, ignoring case;
									// on success it is stored under "key".
									if (((cal.get(Calendar.YEAR) != 2011)
											&& (cal.get(Calendar.YEAR) != 2012) && (cal
											.get(Calendar.YEAR) != 2013))
											|| (key[month]
													.compareToIgnoreCase(Key) != 0))
										MyToast.show(
												ApplicationFolderManager.this,
												"Sorry, wrong...");
									else {
										MyToast.show(
												ApplicationFolderManager.this,
												"OK, thank you for donation!");
										PreferenceManager
												.getDefaultSharedPreferences(
														ApplicationFolderManager.this)
												.edit().putString("key", Key)
												.commit();
									}

								}
							}).create().show();
			break;

		case R.id.In:
			View v = mInflater.inflate(R.layout.backup, null);
			File externalDir = Environment.getExternalStorageDirectory();
			TextView tv = (TextView) v.findViewById(R.id.textBackup);
			tv.setText(getString(R.string.import_msg_label, ""
					+ (externalDir == null ? "null" : externalDir) + "/"
					+ "folder"));
			new AlertDialog.Builder(ApplicationFolderManager.this)
					.setTitle(R.string.import_label)
					.setView(v)
					.setCancelable(true)
					.setNegativeButton(R.string.cancel_title, null)
					.setPositiveButton(R.string.ok_title,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									boolean ok = ApplicationGroupSQLiteAdapter
											.importFrom(ApplicationFolderManager.this);
									MyToast.show(
											ApplicationFolderManager.this,
											(ok ? R.string.ok_title
													: R.string.cancel_title));
									// After a successful import all widget links are removed and
									// the activity closes, because the links held before the
									// import no longer match the imported folders.
									if (ok) {
										ApplicationGroupSQLiteAdapter a = new ApplicationGroupSQLiteAdapter(
												ApplicationFolderManager.this);
										a.open();
										a.removeAllLinks();
										a.close();
										finish();
									}
								}
							}).create().show();

			break;

		case R.id.Out:
			v = mInflater.inflate(R.layout.backup, null);
			externalDir = Environment.getExternalStorageDirectory();
			tv = (TextView) v.findViewById(R.id.textBackup);
			tv.setText(getString(R.string.export_msg_label, ""
					+ (externalDir == null ? "null" : externalDir) + "/"
					+ "folder"));
			new AlertDialog.Builder(ApplicationFolderManager.this)
					.setTitle(R.string.export_label)
					.setView(v)
					.setCancelable(true)
					.setNegativeButton(R.string.cancel_title, null)
					.setPositiveButton(R.string.ok_title,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									MyToast.show(
											ApplicationFolderManager.this,
											(ApplicationGroupSQLiteAdapter.exportTo(ApplicationFolderManager.this) ? R.string.ok_title
													: R.string.cancel_title));
								}
							}).create().show();

			break;

		case R.id.ShortcutGoGo:
			new AlertDialog.Builder(this)
					.setMessage(R.string.shortcut_ready_label)
					.setCancelable(false)
					.setPositiveButton(R.string.ok_title,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									startActivity(new Intent(
											ApplicationFolderManager.this,
											ApplicationShortcutManager.class));
									finish();
								}
							})
					.setNegativeButton(R.string.cancel_title,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).create().show();

			break;

		case R.id.Setting:
			showPreviousView();
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Resources res;

		super.onCreate(savedInstanceState);

		// turn off title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// load intent filters
		initMode(getIntent());

		// set content view
		if (mMode == 0)
			setContentView(R.layout.manager);

		else if (mMode == 1)
			setContentView(R.layout.add);
		else if (mMode == 2)
			setContentView(R.layout.shortcut_settings);
		else {
			setContentView(R.layout.widget_settings);
			turnOffSettings();
		}

		// An ad is loaded only when the layout has an ad view and no key has been accepted.
		if (findViewById(R.id.ad) != null
				&& Key(ApplicationFolderManager.this) == false) {
			((AdView) findViewById(R.id.ad)).loadAd(new AdRequest());
			((AdView) findViewById(R.id.ad))
					.setAdListener(new AdListener() {

						@Override
						public void onDismissScreen(Ad arg0) {
							ApplicationFolderStat
									.extendLongDue(ApplicationFolderManager.this);
						}

						@Override
						public void onFailedToReceiveAd(Ad arg0,
								AdRequest.ErrorCode arg1) {
						}

						@Override
						public void onLeaveApplication(Ad arg0) {
						}

						@Override
						public void onPresentScreen(Ad arg0) {
						}

						@Override
						public void onReceiveAd(Ad arg0) {
						}
					});
		}

		// initialize resources
		res = getResources();
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mPM = getPackageManager();

		mFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		// load animations
		mClickAnim = AnimationUtils.loadAnimation(this, R.anim.click_ani);

		// load drawables
		mLinkBitmap = BitmapFactory.decodeResource(res, R.drawable.link);
		mLinkNoBitmap = BitmapFactory.decodeResource(res, R.drawable.link_no);
		mSortNoBitmap = BitmapFactory.decodeResource(res, R.drawable.sort_no);
		mSortABitmap = BitmapFactory.decodeResource(res, R.drawable.sort_a);
		mSortDBitmap = BitmapFactory.decodeResource(res, R.drawable.sort_d);
		mIconBitmap = BitmapFactory.decodeResource(res, R.drawable.dynamic);
		mIconNoBitmap = BitmapFactory.decodeResource(res, R.drawable.dynamic_no);
		mLockBitmap = BitmapFactory.decodeResource(res, R.drawable.pin);
		mLockNoBitmap = BitmapFactory.decodeResource(res, R.drawable.pin_no);

		// ActivityItem
		ActivityItem.initResources(res);

		// load folder list
		loadFolderList(mFolderList);

		// Widget list view mode
		initListMode();

		// Add mode uses a layout with only the folder list, so edit and settings setup and the
		// start view are skipped and the list only gets its adapter.
		if (mMode != 1) {
			// init edit mode
			initEditMode();

			// init Setting mode
			initSettingMode();
		}

		if (mMode != 1) {
			// set start view
			if (mMode == 0) {
				mStartView = mLinearFolderView;
				mFlipper.setVisibility(View.INVISIBLE);
			} else if (mMode == 2) {
				mStartView = mLinearFolderView;
				mFlipper.setVisibility(View.INVISIBLE);
			} else if (mMode == 3) {
				mStartView = mLinearFolderView;
				mFlipper.setVisibility(View.INVISIBLE);
			} else if (mMode == 4) {
				mStartView = mLinearSettingView;
			}

			ApplicationFolderWidget.checkUpdate(this);

			initAllLists();
		} else {
			mListFolderView.setAdapter(mFolderAdapter);
		}

	}

	@Override
	public void onBackPressed() {
		long now = SystemClock.elapsedRealtime();
		// Back presses closer together than one flipper animation are ignored, so a second press
		// cannot start a new flip while one is still running.
		if (now - mLastBackPressed >= ANIM_DURATION_FLIPPER) {
			mLastBackPressed = SystemClock.elapsedRealtime();
			getStatusBarHeight();

			// Outside add mode, back first returns the flipper to the start view; from the
			// settings view it moves forward, elsewhere backward, and only on the start view does
			// it leave the activity.
			if ((mMode != 1)
					&& (mStartView.isShown() == false)) {

				if (mFlipper.getCurrentView() == mLinearSettingView)
					showNextView();
				else
					showPreviousView();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri selectedImage, contactData;
		int folderId;

		// Request codes 10 and 9 both return a picked gallery image; they differ only in the icon
		// id stored with it, -1 for 10 and 1099 for 9, and the same choice is repeated when the
		// item, the database and the sub icon are updated below.
		if ((requestCode == 10 && resultCode == RESULT_OK)
				|| (requestCode == 9 && resultCode == RESULT_OK)) {
			// from gallery
			try {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				selectedImage = data.getData();

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String path = cursor.getString(columnIndex);
					cursor.close();

					FolderItem item = (FolderItem) mLinearFolderView
							.getTag(R.string.tag_folder_item);

					// With no folder item tagged on the folder view, the target folder comes from
					// the "galleryId" preference; -1 means none was saved, so the result is passed
					// up and nothing is written.
					if (item == null) {

						SharedPreferences sharedPrefs = PreferenceManager
								.getDefaultSharedPreferences(this);

						folderId = sharedPrefs.getInt("galleryId", -1);
						if (folderId == -1) {
							super.onActivityResult(requestCode, resultCode,
									data);
							return;
						}

						ApplicationGroupSQLiteAdapter a = new ApplicationGroupSQLiteAdapter(
								this);
						a.open();
						a.updateIcon(folderId, (requestCode == 10 ? -1 : 1099));
						a.updateDesc(folderId, path);
						a.close();

						// The folder list is reloaded from the database here because no in-memory
						// item was changed; in the other branch the item is edited directly and
						// only the adapter needs notifying.
						loadFolderList(mFolderList);

						updateWidgets(folderId);

					} else {
						item.mIconId = (requestCode == 10 ? -1 : 1099);
						item.mIconPath = path;

						ApplicationGroupSQLiteAdapter a = new ApplicationGroupSQLiteAdapter(
								this);
						a.open();
						a.updateIcon(item.mFolderId, item.mIconId);
						a.updateDesc(item.mFolderId, item.mIconPath);
						a.close();
						updateWidgets(item.mFolderId);
					}

					mActivitySubIcon
							.setImageBitmap(getFolderIconCached((requestCode == 10 ? -1
									: 1099), path));
					mFolderAdapter.notifyDataSetChanged();

				} else {
					MyToast.show(
							ApplicationFolderManager.this,
							R.string.gallery_fail_label);
				}

			} catch (OutOfMemoryError e) {
				MyToast.show(this, R.string.oom_label);
			}

		} else if (requestCode == 11 && resultCode == RESULT_OK) {
			// pick contact
			contactData = data.getData();
			// The picked contact must give both a display name and a number; if either is null no
			// action dialog is shown.
			Cursor c = managedQuery(contactData, null, null, null, null);
			if (c.moveToFirst()) {
				try {
					final String name = c.getString(c
							.getColumnIndexOrThrow("display_name"));
					final String number = c.getString(c
							.getColumnIndexOrThrow("data1"));

					AlertDialog.Builder list2 = new AlertDialog.Builder(
							this);

					if (name != null && number != null) {
						list2.setTitle(name);
						list2.setCancelable(false);
						list2.setSingleChoiceItems(
								R.array.contactAction,
								-1,
								new DialogInterface.OnClickListener() {
									// The chosen row index of the contact action list is stored as
									// the item's text, so the order of entries in that array must
									// stay stable.
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// The folder being edited is taken from the activity
										// view's tag; without it the new item has nowhere to go,
										// so the screen is closed.
										FolderItem f = (FolderItem) mLinearActivityView
												.getTag();
										dialog.dismiss();

										if ((f != null) && (name != null)
												&& (number != null)) {
											setDirty();

											// The new contact item is inserted before the last
											// entry, so whatever sits at the end of the activity
											// list stays last until any sort below runs.
											mActivityList
													.add(mActivityList
															.size() - 1,
															new ActivityItem(
																	-1,
																	null,
																	name,
																	String.valueOf(which),
																	number,
																	2));

											// Sort type 0 keeps insertion order, 1 uses the
											// ascending comparator and any other value uses the
											// descending one.
											if (f.mSortType != 0) {
												Collections
														.sort(mActivityList,
																(f.mSortType == 1 ? mComperatorA
																		: mComperatorD));
											}

											mActivityAdapter
													.notifyDataSetChanged();
											mListActivityView
													.setSelection(mActivityList
															.size() - 1);
										} else {
											MyToast.show(
													ApplicationFolderManager.this,
													"Internal error, sorry");
											finish();
										}
									}
								});

						list2.create().show();
					} else {
						MyToast.show(this, R.string.contact_fail_label);
					}
				} catch (NullPointerException e) {
					/* NO-OP */
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Widget type 0 is the standard widget, 1 the extended one and -1 the tile; any other value
	 * updates nothing.
	 */
	void updateWidget(int appWidgetId) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(this);

		if (mAppWidgetType == 0)
			ApplicationFolderWidget.updateWidget(this, mgr, appWidgetId);
		else if (mAppWidgetType == 1)
			ApplicationFolderWidgetExt.updateWidget(this, mgr, appWidgetId);
		else if (mAppWidgetType == -1)
			ApplicationFolderWidgetTile.updateWidget(this, mgr, appWidgetId);
	}

	/**
	 * Every widget linked to the folder is refreshed; column 1 of each row holds the widget id and
	 * column 3 its type, using the same type values as updateWidget.
	 */
	void updateWidgets(int id) {
		Cursor cr;
		ApplicationGroupSQLiteAdapter a = new ApplicationGroupSQLiteAdapter(
				this);
		a.open();
		cr = a.queryLinkR(id);
		if (cr != null) {
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);

			for (cr.moveToFirst(); !cr.isAfterLast(); cr.moveToNext()) {
				// column 1: widget id, column 3: widget type
				int appWidgetId = cr.getInt(1);
				int type = cr.getInt(3);

				if (type == 0)
					ApplicationFolderWidget.updateWidget(this, mgr, appWidgetId);
				else if (type == 1)
					ApplicationFolderWidgetExt.updateWidget(this, mgr,
							appWidgetId);
				else if (type == -1)
					ApplicationFolderWidgetTile.updateWidget(this, mgr,
							appWidgetId);
			}
			cr.close();
		}

		a.close();
	}

	/**
	 * The count is the number of link rows for the folder, or 0 when the query returns no cursor.
	 */
	int countWidgets(int id) {
		int cnt = 0;
		ApplicationGroupSQLiteAdapter a = new ApplicationGroupSQLiteAdapter(
				this);
		a.open();
		Cursor cr = a.queryLinkR(id);
		if (cr != null) {
			cnt = cr.getCount();
            cr.close();
		}
		a.close();
		return cnt;
	}

	void initMode(Intent intent) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The bouncing effect preference picks both the interpolator and the flipper duration, 850
		// ms with overshoot or 600 ms without; the back-press debounce uses the same duration.
		mInterpolator = (sharedPrefs.getBoolean("bouncingEffect", false) ? new OvershootInterpolator()
				: new AccelerateDecelerateInterpolator());
		ANIM_DURATION_FLIPPER = (sharedPrefs.getBoolean("bouncingEffect",
				false) ? 850 : 600);

		mInFromRightAnimation = inFromRightAnimation();
		mInFromLeftAnimation = inFromLeftAnimation();
		mOutToRightAnimation = outToRightAnimation();
		mOutToLeftAnimation = outToLeftAnimation();

		mMode = 0;

		// see intent filter type
		if (intent != null) {
			if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction()))
				mMode = 2;
			else {
				mAppWidgetId = getIntent().getIntExtra("widgetId", 0);
				mAppWidgetType = getIntent().getIntExtra("widgetType", 0);
				if (mAppWidgetId != 0)
					mMode = 3;
				else {
					mPackageName = intent.getStringExtra("packageName");
					mActivityName = intent.getStringExtra("activityName");

					// add-to-folder mode
					if (mPackageName != null && mActivityName != null) {
						mActivityLabel = ApplicationGroupPackageReceiver
								.getActivityLabel(this, mPackageName,
										mActivityName);
						// A null label ends the activity, but finish only takes effect after
						// onCreate returns, so setup still runs in add mode.
						if (mActivityLabel == null)
							finish();

						mMode = 1;
					}
				}
			}
		}
	}

	/**
	 * Walks the whole view tree, so nested groups are enabled or disabled along with their
	 * children.
	 */
	private void disableEnableControls(boolean enable, ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			child.setEnabled(enable);
			if (child instanceof ViewGroup) {
				disableEnableControls(enable, (ViewGroup) child);
			}
		}
	}

	/**
	 * Tile widgets, with a negative type, get all setting controls disabled and are refreshed at
	 * once, since their settings are not edited on this screen.
	 */
	void turnOffSettings() {
		if (mAppWidgetType < 0) {
			disableEnableControls(false,
					(ViewGroup) findViewById(R.id.scrollView1));

			ApplicationFolderWidgetTile.updateWidget(this,
					AppWidgetManager.getInstance(this), mAppWidgetId);
		}
	}

}
