/*
 * Shows a folder's items as a popup bubble anchored where the launching widget or shortcut sits,
 * and launches the item the user picks. onCreate reads the folder's link and metadata rows through
 * ApplicationGroupSQLiteAdapter. It builds one ActivityItem and one matching ActionItem per stored
 * package, and sizes an invisible anchor view to the source bounds. On the first window focus
 * change the activity shows either a four-wheel PIN dialog or the bubble; a correct PIN leads on
 * to the bubble. Each click or dismissal posts a DISMISS message to mHandler, which performs the
 * chosen action and then finishes the activity.
 */
package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;

import java.util.Date;

import widget.wheel.NumericWheelAdapter;
import widget.wheel.OnWheelChangedListener;
import widget.wheel.OnWheelScrollListener;
import widget.wheel.WheelView;

public class BubbleMenuActivity extends Activity {
	static final String TAG = "QuickMenuActivity";
	/**
	 * Folder whose contents are listed; for widget types below 2 it comes from the link row,
	 * otherwise it equals mWidgetId.
	 */
	int mFolderId;
	int mWidgetId;
	/**
	 * Values below 2 mean the folder is reached through a widget link row and need a widgetId
	 * extra; other values use widgetId as the folder id itself.
	 */
	int mWidgetType;

	/**
	 * Parallel arrays: mItems[k] holds the stored entry and mApplications[k] the bubble button
	 * whose click sends index k to mHandler.
	 */
	ActivityItem[] mItems;
	ActionItem[] mApplications;
	/**
	 * Screen bounds of the launching view; they place the anchor view and are forwarded to
	 * launched intents.
	 */
	Rect mSourceRect;

	boolean mAnim;

	/**
	 * Extra settings or manager button appended after the folder items; stays null when its
	 * preference is off.
	 */
	ActionItem mSetting = null;
	BubbleDialog mQD = null;
	BubbleAction mQA = null;
	WheelView[] mWheelView;
	/**
	 * The low 16 bits hold the four-digit PIN, and the remaining bits hold the time in ms of the
	 * last unlock with its low 16 bits cleared; zero or negative means no PIN.
	 */
	long mPINCodes;

	/**
	 * Kept as the label only if the metadata query finds no row.
	 */
	String mLabel = "DB Fail!";
	String mDesc = "";
	int mIcon = 0;
	int mCount = 0;

	/**
	 * Makes the PIN-or-folder choice run only on the first focus change.
	 */
	boolean mIsFirst = true;
	boolean mShowLabel = true;

	final int DISMISS = 2;
	/**
	 * The arg1 of a DISMISS message selects the action: 0 or more indexes mItems, -1 opens
	 * ApplicationFolderManager, and any other value (-2 is used) just finishes.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DISMISS) {
				if (msg.arg1 >= 0) {
					ActivityItem item = mItems[msg.arg1];
					// When ApplicationFolderStat.check returns true the item is not launched here
					// and the activity ends at once.
					if (ApplicationFolderStat.check(BubbleMenuActivity.this, item, mSourceRect)) {
						finish();
						return;
					}

					if (item.getType() == ActivityItem.TYPE_APPLICATION) {
						// Launch activity
						try {
							Intent mainIntent = new Intent( Intent.ACTION_MAIN, null );
							mainIntent.addCategory( Intent.CATEGORY_LAUNCHER );
							mainIntent.setComponent(new ComponentName(
									item.getPackageName(),
									item.getActivityName())
							);
							mainIntent.setFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(mainIntent);
						}
						catch ( ActivityNotFoundException e ) {
							MyToast.show(BubbleMenuActivity.this,
									getString(R.string.activity_missing_label, item.getLabel()));
						} catch (SecurityException e) {
							MyToast.show(BubbleMenuActivity.this,
									getString(R.string.security_warning, item.getLabel()));
						} catch (Exception e) {
							MyToast.show(BubbleMenuActivity.this,
									getString(R.string.launch_warning, item.getLabel()));
						}
					}
					else if (item.getType() == ActivityItem.TYPE_BOOKMARK) {
						// open URL
						try {
							Intent browserIntent = new Intent( Intent.ACTION_VIEW,
									Uri.parse(item.getBookmarkURL()));
							browserIntent.setFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(browserIntent);
						} catch (ActivityNotFoundException e) {
							MyToast.show(BubbleMenuActivity.this,
									getString(R.string.browser_missing_label));
						}
					} else if (item.getType() == ActivityItem.TYPE_CONTACT) {
						// Contact type 1 calls the number, 2 opens SMS, and any other value opens
						// ContactMenuActivity positioned at the source rectangle.
						int contactType = item.getContactType();
						if (contactType == 1)
							ContactMenuActivity.makeCall(BubbleMenuActivity.this, item.getContactNumber());
						else if (contactType == 2)
							ContactMenuActivity.openSMS(BubbleMenuActivity.this, item.getContactNumber());
						else {
							Intent intent = new Intent(BubbleMenuActivity.this, ContactMenuActivity.class);
							Rect rect = mSourceRect;
							intent.putExtra("number", item.getContactNumber());
							intent.putExtra("centerX", rect.left);
							intent.putExtra("centerY", rect.top);
							intent.putExtra("centerWidth", rect.width());
							intent.putExtra("centerHeight", rect.height());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					} else if (item.getType() == ActivityItem.TYPE_SHORTCUT) {
						try {
							// The stored intent receives the folder bounds as extras before it is
							// started as a new task.
							Intent intentItem = item.getIntent();
							intentItem.putExtra("folderLeft", mSourceRect.left);
							intentItem.putExtra("folderTop", mSourceRect.top);
							intentItem.putExtra("folderRight", mSourceRect.right);
							intentItem.putExtra("folderBottom", mSourceRect.bottom);
							intentItem.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentItem);
						} catch (ActivityNotFoundException e) {
							MyToast.show(BubbleMenuActivity.this,
									getString(R.string.activity_missing_label, item.getLabel()));
						} catch (SecurityException e) {
							MyToast.show(BubbleMenuActivity.this,
									getString(R.string.security_warning, item.getLabel()));
						} catch (Exception e) {
							MyToast.show(BubbleMenuActivity.this,
									getString(R.string.launch_warning, item.getLabel()));
						}
					}
				} else if (msg.arg1 == -1) {
					Intent intent = new Intent(BubbleMenuActivity.this, ApplicationFolderManager.class);
					// Widget id and type are passed only for link-based folders, the same
					// condition onCreate checks.
					if (mWidgetType < 2) {
						intent.putExtra("widgetId", mWidgetId);
						intent.putExtra("widgetType", mWidgetType);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}

				// Every DISMISS message ends the activity, also after a failed launch has shown
				// its toast.
				finish();
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref.getBoolean("hideStatusBar", false))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (pref.getBoolean("forcePortrait", false))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Counts bubble openings in the bubbleType preference, starting from 0.
		pref.edit().putInt("bubbleType", pref.getInt("bubbleType", 0) + 1).commit();

		mAnim = pref.getBoolean("bubbleFolderAnimation", true);
		setContentView(R.layout.dummy);
		ActivityItem.initResources(getResources());

		Intent i = getIntent();
		RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams)findViewById(R.id.ImageViewDummy).getLayoutParams();

		// Intent.getSourceBounds is preferred; the folder* extras are the fallback, defaulting to
		// a 1x1 rectangle at the origin.
		mSourceRect = i.getSourceBounds();
		if (mSourceRect == null)
			mSourceRect = new Rect(
					i.getIntExtra("folderLeft", 0),
					i.getIntExtra("folderTop", 0),
					i.getIntExtra("folderRight", 1),
					i.getIntExtra("folderBottom", 1));
		params.leftMargin = mSourceRect.left;
		// The anchor lives in the content area, so the status bar height is subtracted from the
		// screen top.
		params.topMargin = mSourceRect.top - ApplicationFolderManager.getStatusBarHeight(this);
		params.width = mSourceRect.width();
		// Height is three fifths of the source height but no less than 56 scaled by
		// ActivityItem.mErrorIcon's density over 160; e.g. source height 100 and density 240 give
		// max(60, 84) = 84.
		params.height = Math.max(mSourceRect.height() * 3 / 5,
				56 * ActivityItem.mErrorIcon.getDensity() / 160);
		findViewById(R.id.ImageViewDummy).setLayoutParams(params);
		PackageManager pm = getPackageManager();
		mWidgetType = i.getIntExtra("widgetType", 0);
		mWidgetId = i.getIntExtra("widgetId", -1);
		// A link-based folder cannot be resolved without a widget id, so the activity ends.
		if (mWidgetType < 2 && mWidgetId == -1) {
			finish();
			return;
		}

		ApplicationGroupSQLiteAdapter applicationGroupSQLiteAdapter =
			new ApplicationGroupSQLiteAdapter(this);
		applicationGroupSQLiteAdapter.open();
		if (mWidgetType < 2) {
			Cursor cursor = applicationGroupSQLiteAdapter.queryLink(mWidgetId);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Column 2 of the link row is the folder id; column 5 equal to 4 turns on item
					// labels.
					mFolderId = cursor.getInt(2);
					mShowLabel = (cursor.getInt(5) == 4);
				}
				cursor.close();
			}
			if (pref.getBoolean("linkToSetting", true)) {
				mSetting = new ActionItem();
				mSetting.setTitle(mShowLabel ? getString(R.string.setting_label) : null);
				mSetting.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.settings2));
				mSetting.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The popup is dismissed after 300 ms, and the -1 message opens
						// ApplicationFolderManager 300 ms after the click.
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								mQA.dismiss();
							}
						}, 300);
						mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -1, 0), 300);
					}
				});
			}
		} else {
			// For other widget types the id already names the folder, and the folderOpen extra
			// decides labels the way column 5 does for links.
			mFolderId = mWidgetId;
			mShowLabel = i.getIntExtra("folderOpen", -1) == 4;
			if (pref.getBoolean("linkToEditor", false)) {
				mSetting = new ActionItem();
				mSetting.setTitle(mShowLabel ? getString(R.string.manager_name) : null);
				mSetting.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_end10));
				mSetting.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Here the popup closes after 150 ms, ahead of the 300 ms message.
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								mQA.dismiss();
							}
						}, 150);
						mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -1, 0), 300);
					}
				});
			}
		}

		mApplications = null;
		// Skipped when the folder id is -1; mApplications then stays null and the bubble shows
		// only the extra button, if any.
		if (mFolderId != -1) {
			// fetch folder meta and packages
			Cursor cursor = applicationGroupSQLiteAdapter.queryMeta(mFolderId);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Meta columns: 2 label, 3 description, 4 icon, 10 packed PIN and unlock time.
					mLabel = cursor.getString(2);
					mDesc = cursor.getString(3);
					mIcon = cursor.getInt(4);
					mPINCodes = cursor.getLong(10);
				}
				cursor.close();
			}
			cursor = applicationGroupSQLiteAdapter.queryPackages(mFolderId);
			if (cursor != null) {
				// An empty result leaves mItems and mApplications null.
				if (cursor.moveToFirst()) {
					mCount = cursor.getCount();
					mItems = new ActivityItem[mCount];
					mApplications = new ActionItem[mCount];
					cursor.moveToFirst();
					for (int i2 = 0; i2 < mApplications.length; i2++) {
						// Copy of the loop index captured so each listener sends its own item
						// index.
						final int id = i2;
						// ActivityItem reads the cursor's current row, so the cursor advances only
						// at the end of each iteration.
						mItems[i2] = new ActivityItem(cursor);
						mApplications[i2] = new ActionItem();
						if (mItems[i2].getType() == ActivityItem.TYPE_CONTACT) {
							int contactType = mItems[i2].getContactType();
							// Contact types 1 and 2 show a call or SMS frame with the contact icon
							// as background; contact types other than 0, 1 and 2 get no icon.
							if (contactType == 0)
								mApplications[i2].setIcon(mItems[i2].getIcon(this, pm));
							else if (contactType == 1) {
								mApplications[i2].setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.call_frame));
								mApplications[i2].setBG(mItems[i2].getIcon(this, pm));
							} else if (contactType == 2) {
								mApplications[i2].setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.sms_frame));
								mApplications[i2].setBG(mItems[i2].getIcon(this, pm));
							}
						} else
							mApplications[i2].setIcon(mItems[i2].getIcon(this, pm));
						// A null title leaves the button unlabeled when labels are off.
						mApplications[i2].setTitle(mShowLabel ? mItems[i2].getLabel() : null);
						mApplications[i2].setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								v.postDelayed(new Runnable() {
									@Override
									public void run() {
										mQA.dismiss();
									}
								}, 150);
								mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS,
										id, 0), 300);
							}
						});
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		}
		applicationGroupSQLiteAdapter.close();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mQA != null)
			mQA.dismiss();
		if (mQD != null)
			mQD.dismiss();
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (mIsFirst) {
			// Clearing the PIN bits gives the last unlock time in ms; 30 minutes is 1,800,000 ms
			// past it.
			final long unlockedTime = mPINCodes & ~0xffff;

			mIsFirst = false;
			// The PIN dialog appears only when a PIN is stored and more than 30 minutes have
			// passed since the stored unlock time.
			if (mPINCodes > 0
					&& new Date().getTime() - unlockedTime > 30 * 60 * 1000) {
				showPIN();
			} else {
				showFolder();
			}
		}
		// Losing focus while the PIN dialog has focus spins each wheel by a random -25 to 24 items
		// over 2500 ms, scrambling the entered digits.
		if (!hasFocus && mQD != null && mQD.hasFocus) {
			mWheelView[0].scroll((int) (Math.random() * 50) - 25, 2500);
			mWheelView[1].scroll((int) (Math.random() * 50) - 25, 2500);
			mWheelView[2].scroll((int) (Math.random() * 50) - 25, 2500);
			mWheelView[3].scroll((int) (Math.random() * 50) - 25, 2500);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	void showPIN() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.passw_dlg_layout, null);
		// Each of the four wheels shows one PIN digit, 0 to 9, cyclic, starting at a random digit.
		int[] wheelId = { R.id.passw_1, R.id.passw_2, R.id.passw_3, R.id.passw_4 };
		mQD = new BubbleDialog(findViewById(R.id.ImageViewDummy), view);
		mWheelView = new WheelView[wheelId.length];
		for (int i = 0; i < wheelId.length; ++i) {
			OnWheelChangedListener changedListener = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					// Checks are skipped while a wheel is scrolling; onScrollingFinished checks
					// instead, so a code passed through mid-spin does not count.
					if (!mWheelScrolled) {
						if (checkPIN() && mQD != null)
							mQD.dismiss();
					}
				}
			};
			OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
				public void onScrollingStarted(WheelView wheel) {
					mWheelScrolled = true;
				}
				public void onScrollingFinished(WheelView wheel) {
					mWheelScrolled = false;
					if (checkPIN() && mQD != null)
						mQD.dismiss();
				}
			};

			mWheelView[i] = (WheelView) view.findViewById(wheelId[i]);
			mWheelView[i].setViewAdapter(new NumericWheelAdapter(this, 0, 9));
			mWheelView[i].setCurrentItem((int)(Math.random() * 10));
			mWheelView[i].addChangingListener(changedListener);
			mWheelView[i].addScrollingListener(scrolledListener);
			mWheelView[i].setCyclic(true);
			mWheelView[i].setInterpolator(new AnticipateOvershootInterpolator());
		}

		// mQD is cleared first, so later focus changes skip the wheel scramble. A correct PIN
		// stores the current time in the upper bits and keeps the PIN bits, so the next 30 minutes
		// open without a PIN; any other dismissal finishes the activity.
		mQD.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				mQD = null;
				if (checkPIN()) {
					ApplicationGroupSQLiteAdapter applicationGroupSQLiteAdapter =
							new ApplicationGroupSQLiteAdapter(BubbleMenuActivity.this);
					applicationGroupSQLiteAdapter.open();
					applicationGroupSQLiteAdapter.updatePIN(mFolderId,
							(new Date().getTime() & ~0xffff) | (mPINCodes & 0xffff));
					applicationGroupSQLiteAdapter.close();

					showFolder();
				} else {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -2, 0), 300);
				}
			}
		});

		mQD.show();
		// After 300 ms each wheel spins by a random -20 to 19 items over 2500 ms, scrambling the
		// starting digits.
		findViewById(R.id.ImageViewDummy).postDelayed(new Runnable() {
			@Override
			public void run() {
				mWheelView[0].scroll((int) (Math.random() * 40) - 20, 2500);
				mWheelView[1].scroll((int) (Math.random() * 40) - 20, 2500);
				mWheelView[2].scroll((int) (Math.random() * 40) - 20, 2500);
				mWheelView[3].scroll((int) (Math.random() * 40) - 20, 2500);
			}
		}, 300);
	}

	/**
	 * True between onScrollingStarted and onScrollingFinished of any wheel.
	 */
	boolean mWheelScrolled = false;
	/**
	 * Digits 1, 2, 3, 4 give 1234, which is compared with the low 16 bits of mPINCodes.
	 */
	boolean checkPIN() {
		int code = mWheelView[0].getCurrentItem() * 1000
				+ mWheelView[1].getCurrentItem() * 100
				+ mWheelView[2].getCurrentItem() * 10
				+ mWheelView[3].getCurrentItem();
		return code == (mPINCodes & 0xffff);
	}

	void showFolder() {
		mQA = new BubbleAction(findViewById(R.id.ImageViewDummy));
		mQA.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Each dismissal of the bubble posts -2, which only finishes the activity; an item
				// click has already posted its own message.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -2, 0), 300);
			}
		});

		if (mApplications != null)
			for (ActionItem ai : mApplications)
				mQA.addActionItem(ai);

		if (mSetting != null) {
			mQA.addActionItem(mSetting);
		} else
			mQA.setBarVisibility(View.GONE);

		// Style 3 is replaced by 0 when the bubbleFolderAnimation preference is off.
		mQA.setAnimStyle(3);
		if (!mAnim)
			mQA.setAnimStyle(0);
		mQA.show();

		ApplicationFolderManager.showPromotionToast(this);

	}
}
