/*
 * Shows a folder's entries as a bubble-style grid popup anchored where the folder was tapped,
 * optionally behind a four-wheel PIN dialog. onCreate reads preferences, sizes an invisible anchor
 * view to the source rectangle, and loads the folder's metadata and rows from the database into
 * parallel item arrays, adding an optional settings or editor entry. The first window focus
 * chooses between showPIN and showFolder; a correct PIN records the unlock time and then opens the
 * folder. Every click or dismissal ends in a delayed DISMISS message, which mHandler turns into a
 * launch and then finish().
 */
package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.Date;

import widget.wheel.NumericWheelAdapter;
import widget.wheel.OnWheelChangedListener;
import widget.wheel.OnWheelScrollListener;
import widget.wheel.WheelView;

public class GridBubbleMenuActivity extends Activity {

	static final String TAG="QuickMenuActivity";
	/**
	 * Parallel arrays: index i in mItems describes the entry whose button is mApplications[i], and
	 * that index travels as arg1 of the DISMISS message.
	 */
	ActivityItem[] mItems;
	ActionItem[] mApplications;

	ActionItem mSetting = null;
	BubbleDialog mQD = null;
	GridBubbleAction mQA = null;

	int mFolderId;
	String mLabel = "DB Fail!";
	String mDesc = "";
	int mIcon = 0;
	/**
	 * Packed value: the low 16 bits hold the PIN, the upper bits the last unlock time in
	 * milliseconds with its low 16 bits cleared; zero or below means no PIN prompt.
	 */
	long mPINCodes;
	int mCount = 0;
	boolean mIsFirst = true;
	boolean mShowLabel = true;
	Rect mSourceRect;
	int mWidgetType;
	int mWidgetId;
	final int DISMISS = 2;
	boolean mAnim;
	/**
	 * arg1 selects the action: 0 or more is an item index, -1 opens the manager, and -2 falls
	 * through both branches so the activity only finishes.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==DISMISS) {
				if (msg.arg1>=0) {
					ActivityItem item = mItems[msg.arg1];
					// The item is launched only when this check returns false.
					if (!ApplicationFolderStat.check(GridBubbleMenuActivity.this, item, mSourceRect)) {
						if (item.getType() == ActivityItem.TYPE_APPLICATION) {
							try {
								Intent launchApplication = new Intent(Intent.ACTION_MAIN, null);
								launchApplication.addCategory(Intent.CATEGORY_LAUNCHER);
								launchApplication.setComponent(new ComponentName(item.getPackageName(), item.getActivityName()));
								launchApplication.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(launchApplication);
							} catch (ActivityNotFoundException e) {
								MyToast.show(GridBubbleMenuActivity.this, getString(R.string.activity_missing_label, item.getLabel()));
							} catch (SecurityException e) {
								MyToast.show(GridBubbleMenuActivity.this, getString(R.string.security_warning, item.getLabel()));
							} catch (Exception e) {
								MyToast.show(GridBubbleMenuActivity.this, getString(R.string.launch_warning, item.getLabel()));
							}
						}
						else if (item.getType() == ActivityItem.TYPE_BOOKMARK) {
							try {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getBookmarkURL()));
								browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(browserIntent);
							} catch (android.content.ActivityNotFoundException e) {
								MyToast.show(GridBubbleMenuActivity.this, getString(R.string.browser_missing_label));
							}
						}
						else if (item.getType() == ActivityItem.TYPE_CONTACT) {
							int contactType = item.getContactType();
							// Contact type 1 dials, 2 opens SMS, and any other value opens
							// ContactMenuActivity positioned from the folder rectangle's top-left
							// corner and size.
							if (contactType == 1) {
								ContactMenuActivity.makeCall(GridBubbleMenuActivity.this, item.getContactNumber());
							}
							else if (contactType == 2) {
								ContactMenuActivity.openSMS(GridBubbleMenuActivity.this, item.getContactNumber());
							}
							else {
								Intent contactIntent = new Intent(GridBubbleMenuActivity.this, ContactMenuActivity.class);
								Rect rect = mSourceRect;

								contactIntent.putExtra("number", item.getContactNumber());
								contactIntent.putExtra("centerX", rect.left);
								contactIntent.putExtra("centerY", rect.top);
								contactIntent.putExtra("centerWidth", rect.width());
								contactIntent.putExtra("centerHeight", rect.height());
								contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(contactIntent);
							}
						}
						else if (item.getType() == ActivityItem.TYPE_SHORTCUT) {
							try {
								// The stored shortcut intent gets the folder bounds as extras
								// before launch.
								Intent launchApplication = item.getIntent();
								launchApplication.putExtra("folderLeft", mSourceRect.left);
								launchApplication.putExtra("folderTop", mSourceRect.top);
								launchApplication.putExtra("folderRight", mSourceRect.right);
								launchApplication.putExtra("folderBottom", mSourceRect.bottom);
								launchApplication.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(launchApplication);
							} catch (ActivityNotFoundException e) {
								MyToast.show(GridBubbleMenuActivity.this, getString(R.string.activity_missing_label, item.getLabel()));
							} catch (SecurityException e) {
								MyToast.show(GridBubbleMenuActivity.this, getString(R.string.security_warning, item.getLabel()));
							} catch (Exception e) {
								MyToast.show(GridBubbleMenuActivity.this, getString(R.string.launch_warning, item.getLabel()));
							}		        		
						}
					}
				} 
				else if (msg.arg1==-1) {
					Intent settingIntent = new Intent(GridBubbleMenuActivity.this, ApplicationFolderManager.class);
					// Widget and manager extras are passed only for widget types below 2, the same
					// types whose mWidgetId came from a widget link.
					if (mWidgetType<2) {
						settingIntent.putExtra("widgetId", mWidgetId);
						settingIntent.putExtra("widgetType", mWidgetType);
					}
					settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(settingIntent);
				}
				// Every DISMISS message ends the activity, whatever arg1 was.
				finish();
			}
			super.handleMessage(msg);
		}
	};
	WheelView[] mWheelView; 
	boolean mWheelScrolled = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Window flags are set before setContentView so fullscreen applies to the first layout.
		if (pref.getBoolean("hideStatusBar", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		if (pref.getBoolean("forcePortrait", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Counter bumped and committed synchronously on every creation.
		int bt = pref.getInt("bubbleType", 0) + 1;
		pref.edit().putInt("bubbleType", bt).commit();
		mAnim = pref.getBoolean("bubbleFolderAnimation", true);
		setContentView(R.layout.dummy);

		ActivityItem.initResources(getResources());

		Intent bundle = getIntent();

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.ImageViewDummy).getLayoutParams();
		// Launcher-supplied source bounds win; otherwise the extras are used, defaulting to a 1x1
		// rectangle at the origin.
		mSourceRect = bundle.getSourceBounds();
		if (mSourceRect==null) {
			mSourceRect = new Rect(bundle.getIntExtra("folderLeft",0),
					bundle.getIntExtra("folderTop",0),
					bundle.getIntExtra("folderRight",1),
					bundle.getIntExtra("folderBottom",1));
		}
		lp.leftMargin = mSourceRect.left;
		// Source bounds are screen coordinates, so the status bar height is subtracted to place
		// the anchor inside the window.
		lp.topMargin = mSourceRect.top - ApplicationFolderManager.getStatusBarHeight(this);
		lp.width = mSourceRect.width();

		// Height is 3/5 of the source height but at least 56 density-scaled pixels; at density 240
		// the floor is 56*240/160 = 84, so a 100-pixel source gives max(60, 84) = 84.
		lp.height = Math.max(mSourceRect.height()*3/5, 56*ActivityItem.mErrorIcon.getDensity()/160);
		findViewById(R.id.ImageViewDummy).setLayoutParams(lp);
		PackageManager pm = this.getPackageManager();

		mWidgetType = bundle.getIntExtra("widgetType", 0);
		mWidgetId = bundle.getIntExtra("widgetId", -1);
		// Widget types below 2 need a widget id; without one the activity finishes and no database
		// work runs.
		if (mWidgetType<2 && mWidgetId == -1) finish();
		else {

			ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(this);
			db.open();
			Cursor meta;
			if (mWidgetType<2) {
				// Link row: column 2 is the folder id and column 5 the open mode, where 10 means
				// labels are shown.
				meta = db.queryLink(mWidgetId);
				if (meta!=null) {
					if (meta.moveToFirst()) {
						mFolderId = meta.getInt(2);
						mShowLabel = meta.getInt(5)==10;
					}
					meta.close();
				}
				if (pref.getBoolean("linkToSetting", true)) {
					mSetting = new ActionItem();
					mSetting.setTitle(mShowLabel?getString(R.string.setting_label):null);
					mSetting.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.settings2));
					mSetting.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(final View v) {
							//Delay removing item so the animation of
							// the PopupWindow does not happen simultaneously
							v.postDelayed(new Runnable() {
								@Override
								public void run() {
									mQA.dismiss();
								}
							}, 300);
							// The DISMISS -1 is posted at the same 300 ms as the popup dismissal,
							// so the popup's own -2 message lands later and the manager launch
							// runs first.
							mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -1, 0), 300);		
						}
					});
				}
			}
			else {
				// For widget types 2 and above the passed id is the folder id itself and the label
				// mode comes from the folderOpen extra.
				mFolderId = mWidgetId;
				mShowLabel = bundle.getIntExtra("folderOpen", -1)==10;
				if (pref.getBoolean("linkToEditor", false)) {
					mSetting = new ActionItem();
					mSetting.setTitle(mShowLabel?getString(R.string.manager_name):null);
					mSetting.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_end10));
					mSetting.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(final View v) {
							//Delay removing item so the animation of
							// the PopupWindow does not happen simultaneously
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
			// Stays null when the folder id is -1 or the folder has no rows; showFolder then adds
			// only the settings entry, if any.
			mApplications = null;

			if (mFolderId!=-1) {
				meta = db.queryMeta(mFolderId);
				if (meta!=null) {
					if (meta.moveToFirst()) {
						mLabel = meta.getString(2);
						mDesc = meta.getString(3);
						mIcon = meta.getInt(4);
						// Column 10 holds the packed PIN and unlock time.
						mPINCodes = meta.getLong(10);
					}
					meta.close();
				}
				meta = db.queryPackages(mFolderId);
				if (meta!=null) {
					if (meta.moveToFirst()) {
						// The row count sizes both arrays; the loop reads the cursor's current row
						// into each ActivityItem and then advances, so order follows the query.
						mCount = meta.getCount();
						mItems = new ActivityItem[mCount];
						mApplications = new ActionItem[mCount];
						meta.moveToFirst();

						for (int i=0; i<mApplications.length; i++) {
							// Final copy of the index for the click listener below.
							final int id = i;
							mItems[i] = new ActivityItem(meta);
							mApplications[i] = new ActionItem();
							if (mItems[i].getType()==ActivityItem.TYPE_CONTACT) {
								int contactType = mItems[i].getContactType();
								// Contact type 0 uses the contact image as the icon; types 1 and 2
								// show a call or SMS frame with the contact image as background.
								if (contactType==0) {
									mApplications[i].setIcon(mItems[i].getIcon(this, pm));
								}
								else if (contactType==1) {
									mApplications[i].setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.call_frame));
									mApplications[i].setBG(mItems[i].getIcon(this, pm));
								}
								else if (contactType==2) {
									mApplications[i].setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.sms_frame));
									mApplications[i].setBG(mItems[i].getIcon(this, pm));
								}
							}
							else {
								mApplications[i].setIcon(mItems[i].getIcon(this, pm));
							}
							mApplications[i].setTitle(mShowLabel?mItems[i].getLabel():null);
							mApplications[i].setOnClickListener(new View.OnClickListener() {			
								@Override
								public void onClick(final View v) {
									//Delay removing item so the animation of
									// the PopupWindow does not happen simultaneously
									v.postDelayed(new Runnable() {
										@Override
										public void run() {
											mQA.dismiss();
										}
									}, 150);
									// Item DISMISS arrives at 300 ms; the popup dismissal at 150
									// ms posts its -2 for 450 ms, so the launch happens before the
									// finish-only message.
									mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, id, 0), 300);		
								}
							});
							meta.moveToNext();
						}
					}
					meta.close();
				}
			}
			db.close();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Dismissing here fires the dismiss listeners, which post DISMISS -2 (or check the PIN),
		// so leaving the activity closes it.
		if (mQA!=null) mQA.dismiss();
		if (mQD!=null) mQD.dismiss();
		super.onPause();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (mIsFirst) {
			// upper bits hold the last unlock time, the low 16 bits the PIN
			long lastUnlockTime = mPINCodes&0xFFFFFFFFFFFF0000L;
			mIsFirst = false;

			// Thirty minutes is 1,800,000 ms; with a PIN set, an unlock older than that shows the
			// PIN wheels again.
			if (mPINCodes>0 && (new Date()).getTime()-lastUnlockTime>1000*60*30) {
				showPIN();
			}
			else {
				showFolder();
			}
		}
		// While the PIN dialog is up and the window loses focus, each wheel gets a random scroll
		// of -25 to 24 items over 2.5 seconds, scrambling the entered digits.
		if (!hasFocus && mQD!=null && mQD.hasFocus) {
			mWheelView[0].scroll((int)(Math.random()*50)-25, 2500);
			mWheelView[1].scroll((int)(Math.random()*50)-25, 2500);
			mWheelView[2].scroll((int)(Math.random()*50)-25, 2500);
			mWheelView[3].scroll((int)(Math.random()*50)-25, 2500);
		}
		super.onWindowFocusChanged(hasFocus);
	}	

	/**
	 * Builds the PIN dialog from four cyclic 0-9 wheels, each starting at a random digit; the
	 * dialog closes itself as soon as the wheels read the stored PIN, and its dismiss listener
	 * either unlocks the folder or finishes the activity.
	 */
	void showPIN() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.passw_dlg_layout,
				null);	
		int[] ids = { R.id.passw_1, R.id.passw_2, R.id.passw_3, R.id.passw_4 };
		mQD = new BubbleDialog(findViewById(R.id.ImageViewDummy), layout);

		mWheelView = new WheelView[4];
		for (int i=0; i<ids.length; i++) {
			OnWheelChangedListener listener = new OnWheelChangedListener() {
				public void onChanged(WheelView wheel, int oldValue, int newValue) {		
					// Changes during a scroll are ignored; the PIN is checked once scrolling
					// finishes instead.
					if (mWheelScrolled==false && checkPIN() && mQD!=null) mQD.dismiss();
				}
			};
			OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
				public void onScrollingStarted(WheelView wheel) {
					mWheelScrolled = true;
				}
				public void onScrollingFinished(WheelView wheel) {
					mWheelScrolled = false;
					if (checkPIN() && mQD!=null) mQD.dismiss();
				}
			};


			mWheelView[i] = (WheelView) layout.findViewById(ids[i]);
			mWheelView[i].setViewAdapter(new NumericWheelAdapter(this, 0, 9));
			mWheelView[i].setCurrentItem((int)(Math.random()*10));
			mWheelView[i].addChangingListener(listener);
			mWheelView[i].addScrollingListener(scrolledListener);
			mWheelView[i].setCyclic(true);
			mWheelView[i].setInterpolator(new AnticipateOvershootInterpolator());
		}

		mQD.setOnDismissListener(new PopupWindow.OnDismissListener() {		
			@Override
			public void onDismiss() {
				// Cleared first so onPause and the focus handler no longer touch a dismissed
				// dialog.
				mQD = null;
				if (checkPIN()) {
					ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(GridBubbleMenuActivity.this);
					db.open();
					// Stores the current time with its low 16 bits cleared, OR'd with the
					// unchanged PIN; for PIN 1234 the low bits stay 0x04D2, so the next check
					// passes within 30 minutes.
					db.updatePIN(mFolderId, ((new Date()).getTime()&(0xFFFFFFFFFFFF0000L)) | (mPINCodes&0xFFFFL));
					db.close();
					showFolder();
				}
				else {
					// A wrong PIN, including a dismissal from onPause, only finishes the activity.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -2, 0), 300);
				}
			}
		});

		mQD.show();

		// After 300 ms every wheel is spun by a random -20 to 19 items so the starting digits
		// never show the PIN directly.
		findViewById(R.id.ImageViewDummy).postDelayed(new Runnable() {
			@Override
			public void run() {
				mWheelView[0].scroll((int)(Math.random()*40)-20, 2500);
				mWheelView[1].scroll((int)(Math.random()*40)-20, 2500);
				mWheelView[2].scroll((int)(Math.random()*40)-20, 2500);
				mWheelView[3].scroll((int)(Math.random()*40)-20, 2500);
			}
		}, 300);

	}
	/**
	 * Digits read as thousands to ones, so wheels 1,2,3,4 give 1234, compared with the low 16 bits
	 * of mPINCodes; needs mWheelView, which only showPIN creates.
	 */
	boolean checkPIN() {
		int selectedPIN = mWheelView[0].getCurrentItem()*1000+mWheelView[1].getCurrentItem()*100+
				mWheelView[2].getCurrentItem()*10+mWheelView[3].getCurrentItem();
		return selectedPIN==(mPINCodes&0xFFFFL);
	}
	void showFolder() {
		mQA = new GridBubbleAction(findViewById(R.id.ImageViewDummy));

		mQA.setOnDismissListener(new PopupWindow.OnDismissListener() {		
			@Override
			public void onDismiss() {
				// Any dismissal, by click, outside touch or onPause, ends the activity 300 ms
				// later.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -2, 0), 300);
			}
		});

		if (mApplications!=null) for (ActionItem ai:mApplications) mQA.addActionItem(ai);	
		if (mSetting!=null) mQA.addActionItem(mSetting);	
		// Style 3 is the default, replaced by style 0 when the folder animation preference is off.
		mQA.setAnimStyle(3);
		if (!mAnim) mQA.setAnimStyle(0);
		mQA.show();
		ApplicationFolderManager.showPromotionToast(this);
	}

}
