/*
 * Shows a popup folder of launchable items over the home-screen icon that opened it, optionally
 * guarded by a four-wheel PIN dialog. onCreate positions a dummy view over the icon's bounds and
 * loads the folder's label, PIN word and items from the SQLite adapter into parallel ActivityItem
 * and ActionItem arrays. The first window-focus callback chooses between showPIN and showFolder,
 * and a correct PIN stores the unlock time before the folder is shown. Item clicks, the settings
 * click and popup dismissals post delayed DISMISS messages to mHandler, which launches the chosen
 * item or opens the manager and then finishes the activity.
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

public class FolderActivity extends Activity {
	static final String TAG = "QuickMenuActivity";

	/**
	 * PIN bubble while it is showing; its dismiss listener sets it back to null, which also stops
	 * the focus handler from spinning the wheels.
	 */
	BubbleDialog mQD = null;
	FolderAction mQA = null;
	/**
	 * Screen bounds of the tapped icon; used to place the dummy view and passed on to contact
	 * menus and shortcuts so they can anchor to the same spot.
	 */
	Rect mSourceRect;

	/**
	 * Kept as the folder label when the meta query returns no row.
	 */
	String mLabel = "DB Fail!";
	String mDesc = "";
	int mWidgetType;
	int mWidgetId;
	/**
	 * Open option read from the link row or the intent; 1 and 6 turn item labels on, and values
	 * below 5 set the FolderAction flag.
	 */
	int mOpenOpt;
	int mFolderId;

	int mIcon = 0;
	int mCount = 0;
	/**
	 * Low 16 bits hold the PIN, the upper bits the last unlock time in milliseconds; a value of
	 * zero or less means no PIN is asked.
	 */
	long mPINCodes;
	/**
	 * Makes the PIN-or-folder decision run only on the first focus callback.
	 */
	boolean mIsFirst = true;
	boolean mAnim;
	boolean mShowLabel = true;

	View.OnClickListener mClick = null;
	/**
	 * Parallel to mItems: index i in both arrays describes the same folder entry, and that index
	 * travels in DISMISS arg1.
	 */
	ActionItem[] mApplications;
	ActivityItem[] mItems;
	int mSettingIcon;
	
	WheelView[] mWheelView;

	/**
	 * arg1 of a DISMISS message is an item index when it is zero or more, -1 for the settings or
	 * editor button, and -2 to just close.
	 */
	final int DISMISS = 2;
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DISMISS) {
				if (msg.arg1 >= 0) {
					ActivityItem inf = mItems[msg.arg1];
					// When ApplicationFolderStat.check returns true, the activity finishes here
					// and this handler does not launch the item.
					if(ApplicationFolderStat.check(FolderActivity.this, inf, mSourceRect)) {
						finish();
						return;
					}
					else {
						if (inf.getType() == ActivityItem.TYPE_APPLICATION) {
							try{		        				
								Intent intent = new Intent(Intent.ACTION_MAIN, null);
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								intent.setComponent( new ComponentName(inf.getPackageName(), inf.getActivityName()) );
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								MyToast.show(FolderActivity.this, getString(R.string.activity_missing_label, inf.getLabel()));
							} catch (java.lang.SecurityException e) {
				    			MyToast.show(FolderActivity.this, getString(R.string.security_warning, inf.getLabel()));
							} catch (Exception e) {
								MyToast.show(FolderActivity.this, getString(R.string.launch_warning, inf.getLabel()));
							}
						} else if (inf.getType() == ActivityItem.TYPE_BOOKMARK) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inf.getBookmarkURL()));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
				    			MyToast.show(FolderActivity.this, getString(R.string.browser_missing_label));
			                }
						} else if (inf.getType() == ActivityItem.TYPE_CONTACT) {
							// Contact type 1 dials, type 2 opens SMS, and any other type opens
							// ContactMenuActivity centred on the folder bounds.
							int type = inf.getContactType();			
							if (type == 1) {
								ContactMenuActivity.makeCall(FolderActivity.this, inf.getContactNumber());
							} else if (type == 2) {
								ContactMenuActivity.openSMS(FolderActivity.this, inf.getContactNumber());
							} else {
								Intent intent = new Intent(FolderActivity.this, ContactMenuActivity.class);
					            /** pass the folder bounds as center */
					            Rect centerBounds = mSourceRect;
			        		    intent.putExtra("number", inf.getContactNumber());
			        		    intent.putExtra("centerX", centerBounds.left);
				        			intent.putExtra("centerY", centerBounds.top);
				        			intent.putExtra("centerWidth", centerBounds.width());
				        			intent.putExtra("centerHeight", centerBounds.height());				
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
			        		}
						} else if (inf.getType() == ActivityItem.TYPE_SHORTCUT) {					    	
							try{	
								// The extras use the same folderLeft/Top/Right/Bottom names that
								// onCreate reads when the intent has no source bounds, so a
								// shortcut that reopens a folder keeps its anchor.
								Intent intent = inf.getIntent();
								intent.putExtra("folderLeft", mSourceRect.left);
				        intent.putExtra("folderTop", mSourceRect.top);
				        intent.putExtra("folderRight", mSourceRect.right);
				        intent.putExtra("folderBottom", mSourceRect.bottom);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity( intent );	        				
							} catch (ActivityNotFoundException e) {
								MyToast.show(FolderActivity.this, getString(R.string.activity_missing_label, inf.getLabel()));
							} catch (java.lang.SecurityException e) {
				    			MyToast.show(FolderActivity.this, getString(R.string.security_warning, inf.getLabel()));
							} catch (Exception e) {
								MyToast.show(FolderActivity.this, getString(R.string.launch_warning, inf.getLabel()));
							}
			        	}
					}
				} else if (msg.arg1 == -1) {
					Intent intent = new Intent(FolderActivity.this, ApplicationFolderManager.class);
			    	// Widget types below 2 are tied to a widget id, so the manager is told which
			    	// widget to edit; other types open it without extras.
			    	if(mWidgetType < 2) {
				    	intent.putExtra("widgetId", mWidgetId);
				    	intent.putExtra("widgetType", mWidgetType);
			    	}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				// Reached for every DISMISS message except the early return above, including -2,
				// so closing the popup always ends the activity.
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
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// force portrait mode
		if (pref.getBoolean("forcePortrait", false))
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		SharedPreferences.Editor editor = pref.edit();
		// Counts openings under the windowType key, committed synchronously before the UI is
		// built.
		int openCount = pref.getInt("windowType", 0) + 1;
		editor.putInt("windowType", openCount); 
		editor.commit();											
		mAnim = pref.getBoolean("windowFolderAnimation", true);

		// this dummy view provide bubble dialog hovering point
		setContentView(R.layout.dummy);		
		ActivityItem.initResources(getResources());
	
		Intent intent = getIntent();
				
    /** place the dummy view over the folder icon */
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.ImageViewDummy).getLayoutParams();		
    // Source bounds may be absent; the fallback reads the folder extras and defaults to the
    // rectangle (0,0,1,1).
    mSourceRect = intent.getSourceBounds();
    if (mSourceRect == null) {
    	mSourceRect = new Rect(intent.getIntExtra("folderLeft", 0), intent.getIntExtra("folderTop", 0), intent.getIntExtra("folderRight", 1), intent.getIntExtra("folderBottom", 1));
    }
    lp.leftMargin = mSourceRect.left;
  	// Source bounds are in screen coordinates, so the status bar height is subtracted to turn the
  	// top into a margin inside this window.
  	lp.topMargin = mSourceRect.top - ApplicationFolderManager.getStatusBarHeight(this);
    lp.width = mSourceRect.width();
    /** height depends on the actual dpi */
    lp.height = Math.max(mSourceRect.height() * 3 / 5, 56 * ActivityItem.mErrorIcon.getDensity() / 160);
    findViewById(R.id.ImageViewDummy).setLayoutParams(lp);
    
		PackageManager pm = getPackageManager();

		mWidgetType = intent.getIntExtra("widgetType", 0);
    mWidgetId = intent.getIntExtra("widgetId", -1);
    // Widget types below 2 need a widget id; without one the activity finishes before touching the
    // database.
    if (mWidgetType < 2 && mWidgetId == -1) {
    	finish();
    } else {									
			ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(this);
			db.open();

			if(mWidgetType < 2) {
				Cursor linkCursor = db.queryLink(mWidgetId);
				if(linkCursor != null) {
					if(linkCursor.moveToFirst())
					{
						// Link row columns: 5 is the open option and 2 is the folder id.
						mOpenOpt = linkCursor.getInt(5);
						mFolderId = linkCursor.getInt(2);
						mShowLabel = (mOpenOpt == 1 || mOpenOpt == 6);
						
					}
					linkCursor.close();
				}

				// The settings button defaults to on for widgets; its click closes the popup and
				// posts DISMISS -1 after the same 300 ms delay.
				if (pref.getBoolean("linkToSetting", true)) {
					mClick = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.postDelayed( new Runnable()
							{
								@Override
								public void run() {
									mQA.dismiss();
								}
							}, 300);
							mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -1, 0), 300);
						}
					};
					mSettingIcon = R.drawable.settings2;
				}
			} else {
				// For widget types 2 and up the widget id is the folder id itself, and the open
				// option comes from the intent.
				mOpenOpt = intent.getIntExtra("folderOpen", -1);
				mFolderId = mWidgetId;
				mShowLabel = (mOpenOpt == 1 || mOpenOpt == 6);
				
				// The editor button defaults to off here, unlike the settings button above.
				if (pref.getBoolean("linkToEditor", false)) {
					mClick = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.postDelayed( new Runnable()
							{
								@Override
								public void run() {
									mQA.dismiss();
								}
							}, 300);
							mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -1, 0), 300);
						}
					};
					mSettingIcon = R.drawable.icon_end10;
				}
			}
			mApplications = null;
			// -1 marks no folder, leaving mApplications null so showFolder adds no items.
			if (mFolderId != -1) {
				Cursor metaCursor = db.queryMeta(mFolderId);
				if(metaCursor != null) {
					if(metaCursor.moveToFirst())
					{
						mLabel = metaCursor.getString(2);
						mDesc = metaCursor.getString(3);
						mIcon = metaCursor.getInt(4);
						// Column 10 holds the packed PIN and unlock-time word.
						mPINCodes = metaCursor.getLong(10);
					}
					metaCursor.close();
				}		
				Cursor cursor = db.queryPackages(mFolderId);
				if(cursor != null){
					if(cursor.moveToFirst())
					{
						// Both arrays are sized to the row count and filled by walking the cursor
						// one row per index, so items keep query order.
						mCount = cursor.getCount();
						mItems = new ActivityItem[mCount];
						mApplications = new ActionItem[mCount];
						cursor.moveToFirst();
	
						for (int i = 0; i < mApplications.length; i++) {
							// Copied into a final local so each click listener captures its own
							// index.
							final int id = i;
							mItems[i] = new ActivityItem(cursor);
							mApplications[i] = new ActionItem();

							// Contact type 0 uses the contact icon directly; types 1 and 2 show a
							// call or SMS frame as the icon with the contact image as background.
							if( mItems[i].getType() == ActivityItem.TYPE_CONTACT ) {
								int type = mItems[i].getContactType();
								if(type == 0)
									mApplications[i].setIcon(mItems[i].getIcon(this, pm));
								else if(type == 1) {
									mApplications[i].setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.call_frame));
									mApplications[i].setBG(mItems[i].getIcon(this, pm));									
								} else if(type == 2) {
									mApplications[i].setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.sms_frame)); 
									mApplications[i].setBG(mItems[i].getIcon(this, pm));
								}
							} else
								mApplications[i].setIcon(mItems[i].getIcon(this, pm));
							// A null title hides the label when the open option does not enable
							// labels.
							mApplications[i].setTitle( (mShowLabel)?(mItems[i].getLabel()):(null));
							mApplications[i].setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The popup closes at 150 ms, and its dismiss listener queues
									// DISMISS -2 for about 450 ms; the item message due at 300 ms
									// is therefore handled first, so the item launches before any
									// close-only message.
									v.postDelayed( new Runnable()
									{
										@Override
										public void run() {
											mQA.dismiss();
										}
									}, 150);
									mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, id, 0), 300);
								}
							});
							cursor.moveToNext();
						}
					}
					cursor.close();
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
        // Dismissing either popup fires its dismiss listener, which ends in a DISMISS -2 and
        // finish, so leaving the screen closes the folder.
        if (mQA != null)
        	mQA.dismiss();
        if (mQD != null)
        	mQD.dismiss();
        super.onPause();
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (mIsFirst)
		{
			// upper bits hold the last unlock time, the low 16 bits the PIN
			long lastUnlocked = mPINCodes & 0xffffffffffff0000L;
			mIsFirst = false;
			// 1000 * 60 * 30 is 1,800,000 ms: a PIN is asked only when one is set and more than 30
			// minutes have passed since the last unlock.
			if(mPINCodes > 0 && ((new Date()).getTime() - lastUnlocked > (1000 * 60 * 30))) {
				showPIN();
			}
			else
				showFolder();
		}
		
		// While the PIN bubble has focus, losing window focus spins each wheel by -25 to 24 steps
		// over 2.5 s, scrambling the digits shown.
		if(!hasFocus && mQD != null && mQD.hasFocus) {		    // scroll wheel
	        mWheelView[0].scroll((int)(Math.random() * 50) - 25, 2500);
	        mWheelView[1].scroll((int)(Math.random() * 50) - 25, 2500);
	        mWheelView[2].scroll((int)(Math.random() * 50) - 25, 2500);	        
	        mWheelView[3].scroll((int)(Math.random() * 50) - 25, 2500);
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	void showPIN() {
		// first, load the layout
        LayoutInflater insert = (LayoutInflater) this
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tv = insert.inflate(R.layout.passw_dlg_layout, null);
		final int passw_dlg_ids[] = { R.id.passw_1, R.id.passw_2, R.id.passw_3, R.id.passw_4 };

        // Anchored to the dummy view, which sits over the folder icon.
        mQD = new BubbleDialog (findViewById(R.id.ImageViewDummy), tv);
	    mWheelView = new WheelView[4];
	
	    for (int i = 0; i < passw_dlg_ids.length; i++) {
	        OnWheelChangedListener changedListener = new OnWheelChangedListener() {
	            public void onChanged(WheelView wheel, int oldValue, int newValue) {
	    			// Changes are ignored during a scroll; the shared mWheelScrolled flag defers
	    			// the check to onScrollingFinished.
	    			if (!mWheelScrolled) {
		    			if (checkPIN() && mQD != null) {
		    				mQD.dismiss();
		    			}
	    			}
	            }
	        };
	     
	        // scrolling listener
	        final
	        OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
	            public void onScrollingStarted(WheelView wheel) {
	    			mWheelScrolled = true;
	    		}
	            public void onScrollingFinished(WheelView wheel) {
	            		mWheelScrolled = false;
		    			
	        		// Closing the bubble on a match triggers the dismiss listener below, which
	        		// opens the folder.
	        		if (checkPIN() && mQD != null) {
		    	       	mQD.dismiss();
		    		}
	    		}
	        };
	            
	    	mWheelView[i] = (WheelView) tv.findViewById(passw_dlg_ids[i]); // wheel
	            mWheelView[i].setViewAdapter(new NumericWheelAdapter(this, 0, 9));
	            // Each wheel starts on a random digit from 0 to 9, and cyclic scrolling wraps 9
	            // back to 0.
	            mWheelView[i].setCurrentItem((int)(10 * Math.random()));
	            mWheelView[i].addChangingListener(changedListener);
	            mWheelView[i].addScrollingListener(scrolledListener);
	            mWheelView[i].setCyclic(true);
	            mWheelView[i].setInterpolator(new AnticipateOvershootInterpolator());				
	    }

        mQD.setOnDismissListener( new PopupWindow.OnDismissListener() {
			@Override	
			public void onDismiss() {
				// Cleared first so later focus changes no longer touch the wheels.
				mQD = null;

				// open the folder when the PIN is correct
				if(checkPIN())
				{
					// update pin
					ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(FolderActivity.this);
					db.open();
					// Keeps the stored PIN in the low 16 bits and writes the current time in the
					// upper bits; with PIN 1234, only the time part changes.
					db.updatePIN(mFolderId, (((new Date()).getTime()) & 0xffffffffffff0000L) | (mPINCodes & 0x000000000000ffffL));
					db.close();
					showFolder();
				} else {
					// A wrong PIN closes the activity through a DISMISS -2 after 300 ms.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -2, 0), 300);	
				}
			}
        } );
        mQD.show();
        		        
        // spin the wheels once the dialog is shown
		findViewById(R.id.ImageViewDummy).postDelayed( new Runnable()
	        {
	            @Override
	            public void run()
	            {
			        // After the bubble appears, each wheel spins by -20 to 19 steps over 2.5 s, so
			        // the starting digits are random.
			        mWheelView[0].scroll((int)(Math.random() * 40) - 20, 2500);
			        mWheelView[1].scroll((int)(Math.random() * 40) - 20, 2500);
			        mWheelView[2].scroll((int)(Math.random() * 40) - 20, 2500);	        
			        mWheelView[3].scroll((int)(Math.random() * 40) - 20, 2500);					
		        }
	        },
			300);
	}
	
	/**
	 * Builds the number from the four wheels, weighted 1000, 100, 10 and 1; wheels 1, 2, 3, 4 give
	 * 1234, which is compared with the low 16 bits of mPINCodes.
	 */
	boolean checkPIN() {
        int PIN = mWheelView[0].getCurrentItem() * 1000;
        PIN += mWheelView[1].getCurrentItem() * 100;
        PIN += mWheelView[2].getCurrentItem() * 10;
        PIN += mWheelView[3].getCurrentItem();
        return ( PIN == (mPINCodes & 0x000000000000ffffL) );				
	}
	
	void showFolder() {			
			// Anchored to the dummy view; the second argument is true for open options below 5.
			mQA = new FolderAction(findViewById(R.id.ImageViewDummy), mOpenOpt<5);
			mQA.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Any dismissal of the folder popup ends the activity 300 ms later.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -2, 0), 300);					
				}
			});
			if(mApplications != null) {
				for(ActionItem ai : mApplications)
					mQA.addActionItem(ai);
			}
			mQA.setLabel(mLabel);
			mQA.setSettings(mClick, mSettingIcon);
			// Style 3 is the default; style 0 replaces it when windowFolderAnimation is off.
			mQA.setAnimStyle(3);
			if(!mAnim)
				mQA.setAnimStyle(0);
			mQA.show();
			
			// cross promotion
	   		ApplicationFolderManager.showPromotionToast(this);
	}
	
	// scroll wheel
	boolean mWheelScrolled = false;
}
