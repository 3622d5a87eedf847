/*
 * Shows a folder's items as a popup anchored at the tapped widget or shortcut, optionally behind a
 * four-digit PIN wheel dialog, and launches whichever item is picked. onCreate sizes an invisible
 * anchor view from the source bounds and loads the folder's settings and items from the database
 * into parallel ActivityItem and ActionItem arrays. On the first focus change it shows either the
 * PIN dialog or the folder popup. A correct PIN opens the folder, and any other dismissal closes
 * the activity. Taps and dismissals all post DISMISS messages to mHandler, which launches the
 * chosen item and then finishes.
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

public class MacMenuActivity extends Activity {
	static final String TAG="MacMenuActivity";
	int mWidgetId;
	int mFolderId;
	int mWidgetType;
	int mOpenOpt;
	boolean mAnim;
	Rect mSourceRect;
	ActionItem[] mApplications;
	ActionItem mSetting = null;
	ActivityItem[] mItems;
	BubbleDialog mQD = null;
	MacAction mQA = null;
	String mLabel = "DB Fail!";
	String mDesc = "";
	long  mPINCodes;
	int   mIcon = 0;
	int   mCount = 0;
	boolean mIsFirst = true;
	boolean mShowLabel = true;
	WheelView[] mWheelView;
	final int DISMISS = 2;
	/**
	 * Handles every DISMISS message by arg1: 0 or more indexes mItems and launches that item, -1
	 * opens the folder manager, and -2 (posted by the popup and dialog dismiss listeners) only
	 * finishes. Every DISMISS path ends in finish().
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DISMISS) {
				if (msg.arg1 >= 0) {
					ActivityItem item = mItems[msg.arg1];
					// When ApplicationFolderStat.check returns true for the item, the activity
					// finishes without launching anything.
					if (ApplicationFolderStat.check(MacMenuActivity.this, item, mSourceRect)) {
						finish();
						return;
					}
					if (item.getType() == ActivityItem.TYPE_APPLICATION) {
						try {
							final Intent intent = new Intent(Intent.ACTION_MAIN, null);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							intent.setComponent(new ComponentName(item.getPackageName(), item.getActivityName()));
							intent.setFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							MyToast.show(MacMenuActivity.this, getString(R.string.activity_missing_label, item.getLabel()));
						} catch (SecurityException e) {
							MyToast.show(MacMenuActivity.this, getString(R.string.security_warning, item.getLabel()));
						} catch (Exception e){
							MyToast.show(MacMenuActivity.this, getString(R.string.launch_warning, item.getLabel()));
						}
					} else if (item.getType() == ActivityItem.TYPE_BOOKMARK) {
						try {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getBookmarkURL()));
							browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(browserIntent);
						} catch (android.content.ActivityNotFoundException ex) {
							MyToast.show(MacMenuActivity.this, getString(R.string.browser_missing_label));
						}
					} else if (item.getType() == ActivityItem.TYPE_CONTACT) {
						int modes = item.getContactType();
						// Contact type 1 goes to makeCall, 2 goes to openSMS, and any other value
						// opens ContactMenuActivity placed at the folder's source rect.
						if (modes == 1) {
							ContactMenuActivity.makeCall(MacMenuActivity.this, item.getContactNumber());
						} else if (modes == 2) {
							ContactMenuActivity.openSMS(MacMenuActivity.this, 	item.getContactNumber());
						} else {
							Intent intent = new Intent(MacMenuActivity.this, ContactMenuActivity.class);
							Rect r = mSourceRect;
							intent.putExtra("number", item.getContactNumber());
							intent.putExtra("centerX", r.left);
							intent.putExtra("centerY", r.top);
							intent.putExtra("centerWidth", r.width());
							intent.putExtra("centerHeight", r.height());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					} else if (item.getType() == ActivityItem.TYPE_SHORTCUT) { // stored intent
						try {
							// Passes the folder rect as extras, so a shortcut that opens this
							// activity again can rebuild mSourceRect from them when it has no
							// source bounds.
							Intent intent = item.getIntent();
							intent.putExtra("folderLeft", mSourceRect.left);
							intent.putExtra("folderTop", mSourceRect.top);
							intent.putExtra("folderRight", mSourceRect.right);
							intent.putExtra("folderBottom", mSourceRect.bottom);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							MyToast.show(MacMenuActivity.this, getString(R.string.activity_missing_label, item.getLabel()));
						} catch (SecurityException e) {
							MyToast.show(MacMenuActivity.this, getString(R.string.security_warning, item.getLabel()));
						} catch (Exception e){
							MyToast.show(MacMenuActivity.this, getString(R.string.launch_warning, item.getLabel()));
						}
					}
				} else if (msg.arg1 == -1) {
					Intent intent = new Intent(MacMenuActivity.this, ApplicationFolderManager.class);
					// Only widget types below 2 have a separate widget id; for other types
					// mWidgetId already holds the folder id.
					if (mWidgetType < 2) {
						intent.putExtra("widgetId", mWidgetId);
						intent.putExtra("widgetType", mWidgetType);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				finish();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref.getBoolean("hideStatusBar", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (pref.getBoolean("forcePortrait", false)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Counts each opening of this popup in the "macType" preference.
		pref.edit().putInt("macType", pref.getInt("macType", 0)+1).commit();
		mAnim = pref.getBoolean("macFolderAnimation", true);
		setContentView(R.layout.dummy);
		ActivityItem.initResources(this.getResources());
		Intent intent = getIntent();
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)
			findViewById(R.id.ImageViewDummy).getLayoutParams();
		// Without source bounds, the rect comes from folder extras; the defaults of 0,0,1,1 keep
		// it at least 1x1 pixel.
		mSourceRect = intent.getSourceBounds();
		if (mSourceRect == null) {
			mSourceRect = new Rect(intent.getIntExtra("folderLeft", 0), intent.getIntExtra("folderTop", 0),
						intent.getIntExtra("folderRight", 1), intent.getIntExtra("folderBottom", 1));
		}
		param.leftMargin = mSourceRect.left;
		// Shifts the anchor up by the status bar height so the popup lines up with the icon on
		// screen.
		param.topMargin = mSourceRect.top - ApplicationFolderManager.getStatusBarHeight(this);
		param.width = mSourceRect.width();
		// Height is the larger of 3/5 of the source height and 56 scaled by density/160; for
		// example, a 100 px tall source at density 320 gives max(60, 112) = 112.
		param.height = Math.max(mSourceRect.height()*3/5,
								(ActivityItem.mErrorIcon.getDensity()*56/160));
		findViewById(R.id.ImageViewDummy).setLayoutParams(param);
		
		PackageManager pm = getPackageManager();
        mWidgetType = intent.getIntExtra("widgetType", 0);
        mWidgetId = intent.getIntExtra("widgetId", -1);
		// A widget type below 2 with no widget id has no folder to show, so the activity closes at
		// once.
		if (mWidgetType < 2
				&& mWidgetId == -1) {
			finish();
		} else {
			ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(this);
			db.open();
			if (mWidgetType < 2) {
				Cursor linkCursor = db.queryLink(mWidgetId);
				if (linkCursor != null) {
					if (linkCursor.moveToFirst()) {
						// Link row columns used here: 5 is the open option and 2 is the folder id;
						// labels are shown only when the option equals 8.
						mOpenOpt = linkCursor.getInt(5);
						mFolderId = linkCursor.getInt(2);
						mShowLabel = (mOpenOpt == 8);
					}
					linkCursor.close();
				}
		        if (pref.getBoolean("linkToSetting", true)) {
		        	mSetting = new ActionItem();
					mSetting.setTitle(mShowLabel? getString(R.string.setting_label):null);
					mSetting.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.settings));
					mSetting.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// The popup closes after 150 ms. The -1 message arrives at 300 ms,
							// ahead of the -2 that the popup's dismiss listener posts 300 ms after
							// closing.
							v.postDelayed(new Runnable() {
								@Override
								public void run() {
									mQA.dismiss();
								}
							},150);
							mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -1, 0), 300);
						}
					});	
		        }
			} else {
				// For other widget types the open option comes from the intent, and the widget id
				// is the folder id itself.
				mOpenOpt = intent.getIntExtra("folderOpen", -1);
				mFolderId = mWidgetId;
				mShowLabel = (mOpenOpt == 8);
		        if (pref.getBoolean("linkToEditor", false)) {
		        	mSetting = new ActionItem();
					mSetting.setTitle(mShowLabel? getString(R.string.manager_name):null);
					mSetting.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_end10));
					mSetting.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							v.postDelayed(new Runnable() {
								@Override
								public void run() {
									mQA.dismiss();
								}
							},150);
							mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -1, 0), 300);
						}
					});	
		        }
			}
			mApplications = null;
			// mFolderId stays 0 when no link row was found, so only -1 skips the query.
			if (mFolderId != -1) {
				Cursor metaCursor = db.queryMeta(mFolderId);
				if (metaCursor != null) {
					if (metaCursor.moveToFirst()) {
						mLabel = metaCursor.getString(2);
						mDesc  = metaCursor.getString(3);
						mIcon  = metaCursor.getInt(4);
						// Column 10 packs the last unlock time in its upper bits and the PIN in
						// its low 16 bits; onWindowFocusChanged and checkPIN read it.
						mPINCodes = metaCursor.getLong(10);
					}
					metaCursor.close();
				}
				Cursor appsCursor = db.queryPackages(mFolderId);
				if (appsCursor != null) {
					if (appsCursor.moveToFirst()) {
						// mItems and mApplications share indexes, so the index a listener captures
						// selects the same item in the handler.
						mCount = appsCursor.getCount();
						mItems = new ActivityItem[mCount];
						mApplications = new ActionItem[mCount];
						appsCursor.moveToFirst();
						for (int i=0; i<mApplications.length; i++) {
							// Copied into a final local so each click listener posts its own item
							// index.
							final int id = i;
							mItems[i] = new ActivityItem(appsCursor);
							mApplications[i] = new ActionItem();
							// Contacts in call or SMS mode show a call or SMS frame icon, with the
							// contact's own icon set as the background.
							if (mItems[i].getType() == ActivityItem.TYPE_CONTACT) {
								int modes = mItems[i].getContactType();
								if (modes == 0) {
									mApplications[i].setIcon(mItems[i].getIcon(this, pm));
								} else if (modes == 1) {
									mApplications[i].setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.call_frame));
									mApplications[i].setBG(mItems[i].getIcon(this, pm));
								} else if (modes == 2) {
									mApplications[i].setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.sms_frame));
									mApplications[i].setBG(mItems[i].getIcon(this, pm));
								}
							} else {
								mApplications[i].setIcon(mItems[i].getIcon(this, pm));
							}
							mApplications[i].setTitle(mShowLabel? mItems[i].getLabel():null);
							mApplications[i].setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(final View v) {
									v.postDelayed(new Runnable() {
										@Override
										public void run() {
											mQA.dismiss();
										}
									},150);
									mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, id, 0), 300);
								}
							});
							appsCursor.moveToNext();
						}
					}
					appsCursor.close();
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
		// Dismissing here fires the dismiss listeners, which post the finishing message, so
		// leaving the screen also closes the folder.
		if(mQA != null) {
			mQA.dismiss();
		}
		if(mQD != null) {
			mQD.dismiss();
		}
		super.onPause();
	} 

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The first focus change decides between PIN and folder, since by then the window exists
		// for the popups to anchor to.
		if (mIsFirst) {
		    long now = new Date().getTime();
		    // upper bits hold the last unlock time, lower 16 bits the PIN
		    long previous = mPINCodes & 0xFFFFFFFFFFFF0000L;  
			mIsFirst = false;
			// A PIN of 0 or less means no lock. Otherwise an unlock within the last 30 minutes
			// (1,800,000 ms, compared with low 16 bits masked off) skips the dialog.
			if (mPINCodes <= 0 || now - previous <= 30*60*1000) {
				showFolder();
			} else {
				showPIN();
			}
		} 
		// If the window loses focus while the PIN dialog reports focus, each wheel spins a random
		// -25 to 24 steps, scrambling what was entered.
		if (!hasFocus) {
	        if (mQD!=null && mQD.hasFocus) {
	        	mWheelView[0].scroll((int)(Math.random()*50)-25, 2500);
	        	mWheelView[1].scroll((int)(Math.random()*50)-25, 2500);
	        	mWheelView[2].scroll((int)(Math.random()*50)-25, 2500);
	        	mWheelView[3].scroll((int)(Math.random()*50)-25, 2500);
	        }
		}
		super.onWindowFocusChanged(hasFocus); 
	}
	
	/**
	 * Set while any wheel is scrolling, so onChanged skips PIN checks for the intermediate values
	 * and the check runs when scrolling finishes.
	 */
	boolean mWheelScrolled = false;
	
	void showPIN() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.passw_dlg_layout, null);
        int[] pictorials = {R.id.passw_1, R.id.passw_2, R.id.passw_3, R.id.passw_4};
        mQD = new BubbleDialog(findViewById(R.id.ImageViewDummy), view);
        mWheelView = new WheelView[pictorials.length];
		for (int pictorial = 0; pictorial < pictorials.length; pictorial++) {
			OnWheelChangedListener changedListener = new OnWheelChangedListener() {
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					if (!mWheelScrolled && checkPIN()) {
						if (mQD != null) {
							mQD.dismiss();
						}
					}
				}
			};
	        OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
				@Override
				public void onScrollingStarted(WheelView wheel) {
					mWheelScrolled = true;
				}
				@Override
				public void onScrollingFinished(WheelView wheel) {
					mWheelScrolled = false;
					if (checkPIN()) {
						if (mQD != null) {
							mQD.dismiss();
						}
					}
				}
	        };
	        mWheelView[pictorial] = (WheelView) view.findViewById(pictorials[pictorial]);
	        mWheelView[pictorial].setViewAdapter(new NumericWheelAdapter(this, 0, 9));
	        // Each wheel shows digits 0 to 9, cycles, and starts on a random digit, so no entry is
	        // prefilled.
	        mWheelView[pictorial].setCurrentItem((int)(Math.random()*10));
	        mWheelView[pictorial].addChangingListener(changedListener);
	        mWheelView[pictorial].addScrollingListener(scrolledListener);
	        mWheelView[pictorial].setCyclic(true);
	        mWheelView[pictorial].setInterpolator(new AnticipateOvershootInterpolator());
		}
		mQD.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Cleared first so onPause no longer dismisses this dialog.
				mQD = null;
				if (checkPIN()) {
					ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(MacMenuActivity.this);
					db.open();
					long now = new Date().getTime();
					// Records the unlock time, keeping the PIN in the low 16 bits, so opening
					// again within 30 minutes skips the PIN.
					now = (now & 0xFFFFFFFFFFFF0000L) | (mPINCodes & 0xFFFFL);  
					db.updatePIN(mFolderId, now);
					db.close();
					showFolder();
				} else {
					// A wrong PIN at dismissal closes the activity without showing the folder.
					MacMenuActivity.this.mHandler.sendMessageDelayed(
							mHandler.obtainMessage(DISMISS, -2, 0), 300);
				}
			}
		});
		mQD.show();
		// After 300 ms each wheel spins a random -20 to 19 steps, further moving the starting
		// digits.
		findViewById(R.id.ImageViewDummy).postDelayed(new Runnable() {
			@Override
			public void run() {
	        	mWheelView[0].scroll((int)(Math.random()*40)-20, 2500);
	        	mWheelView[1].scroll((int)(Math.random()*40)-20, 2500);
	        	mWheelView[2].scroll((int)(Math.random()*40)-20, 2500);
	        	mWheelView[3].scroll((int)(Math.random()*40)-20, 2500);
			}
		},300);
	}
	
	/**
	 * Reads the four wheels as decimal digits, so wheels 1,2,3,4 give 1234, and compares the
	 * result with the PIN in the low 16 bits. Any four-digit value fits, since 9999 is below
	 * 65536.
	 */
	boolean checkPIN() {
		int inputPIN = mWheelView[0].getCurrentItem()*1000
		+ mWheelView[1].getCurrentItem()*100
		+ mWheelView[2].getCurrentItem()*10
		+ mWheelView[3].getCurrentItem()*1;
		return (inputPIN == (mPINCodes & 0xFFFFL));  
	}
	
	void showFolder() {
		mQA = new MacAction(findViewById(R.id.ImageViewDummy));
		mQA.setOnDismissListener(new PopupWindow.OnDismissListener() { 
			@Override 
			public void onDismiss() { 
				// Closing the folder popup finishes the activity through a -2 message, unless an
				// item message has already done so.
				MacMenuActivity.this.mHandler.sendMessageDelayed(
						mHandler.obtainMessage(DISMISS, -2, 0), 300);
			} 
		});
		if (mApplications != null) {
			for (ActionItem ai : mApplications) {
				mQA.addActionItem(ai);
			}
		}
		if (mSetting != null) {
			mQA.addActionItem(mSetting);
		}
		// Style 3 is used unless the folder animation preference is off, in which case style 0 is
		// used.
		mQA.setAnimStyle(3);
		if (!mAnim) {
			mQA.setAnimStyle(0);
		}
		mQA.show();
		ApplicationFolderManager.showPromotionToast(this);
	}

}
