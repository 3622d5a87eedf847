/*
 * Runs a short-lived screen that opens a folder of items stored in the database, either for a home
 * widget or from a launch intent. onCreate loads the folder label, PIN data and items, and places
 * an invisible anchor view over the launching rectangle. On first window focus it shows either a
 * four-wheel PIN dialog or the MetroAction popup anchored on that view. Taps post delayed DISMISS
 * messages to mHandler: a non-negative index launches that item, -1 opens the folder manager, and
 * -2 only finishes. Every path ends by finishing the activity.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import widget.wheel.NumericWheelAdapter;
import widget.wheel.OnWheelChangedListener;
import widget.wheel.OnWheelScrollListener;
import widget.wheel.WheelView;

public class MetroActivity extends Activity {
	static final String TAG = "MetroActivity";
	/**
	 * Index-aligned with mApplications. The handler turns a tapped tile's index back into the item
	 * to launch.
	 */
	ActivityItem[] mItems;
	BubbleDialog mQD = null;
	MetroAction mQA = null;
	String mLabel = "DB Fail!";
	String mDesc = "";
	int mIcon = 0, mOpenOpt;
	int mCount = 0;
	int mFolderId, mWidgetId, mWidgetType;
	/**
	 * Packs two values: the low 16 bits hold the PIN as a decimal number, and the upper 48 bits
	 * hold the last unlock time in milliseconds with its low 16 bits cleared.
	 */
	long mPINCodes;
	/**
	 * Screen rectangle the folder was opened from. It places the anchor view and is passed on to
	 * launched shortcuts and the contact menu.
	 */
	Rect mSourceRect;
	boolean mAnim;
	List<ActionItem> mApplications;
	WheelView[] mWheelView;
	int mSettingIcon;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    	if(pref.getBoolean("hideStatusBar", false))
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);    	
    	if(pref.getBoolean("forcePortrait", false))
       		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	// Counts how many times this screen has been created, stored back right away.
    	pref.edit().putInt("metroType", pref.getInt("metroType", 0) + 1).commit();
    	mAnim = pref.getBoolean("metroFolderAnimation", true);

        setContentView(R.layout.dummy);
        ActivityItem.initResources(getResources());
        Intent i = getIntent();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.ImageViewDummy).getLayoutParams();
		// When the intent carries no source bounds, falls back to the folderLeft/Top/Right/Bottom
		// extras. Shortcuts launched from this screen set those same keys, and the fallback
		// defaults give a 1-by-1 rectangle at the origin.
		mSourceRect = i.getSourceBounds();
		if(mSourceRect == null) {
			mSourceRect = new Rect(i.getIntExtra("folderLeft", 0), i.getIntExtra("folderTop", 0), i.getIntExtra("folderRight", 1), i.getIntExtra("folderBottom", 1));
		}
        lp.leftMargin = mSourceRect.left;
        // Subtracts the status bar height to turn the screen-space top into a margin inside this
        // activity's layout.
        lp.topMargin = mSourceRect.top - ApplicationFolderManager.getStatusBarHeight(this);
        lp.width = mSourceRect.width();
        // Uses three fifths of the source height, but at least 56 units scaled by the error icon
        // bitmap's density. For example, a 100 px source at density 240 gives max(60, 84), which
        // is 84.
        lp.height = Math.max(mSourceRect.height() * 3 / 5, 56 * ActivityItem.mErrorIcon.getDensity() / 160);
        findViewById(R.id.ImageViewDummy).setLayoutParams(lp);

        final PackageManager pm = getPackageManager();
        ApplicationGroupSQLiteAdapter db;

        mWidgetType = i.getIntExtra("widgetType", 0);
        mWidgetId = i.getIntExtra("widgetId", -1);
        // Widget types below 2 are identified only by a widget id, so without one there is nothing
        // to open. This check finishes before the database is opened.
        if (mWidgetType < 2 && mWidgetId == -1) {
      	  finish();
      	  return;
        }

        db = new ApplicationGroupSQLiteAdapter(this);
        db.open();
        
        Cursor cmeta, clink;
        if (mWidgetType < 2) {
	        // The link row maps the widget to a folder, with column 2 holding the folder id and
	        // column 5 the open option. If no row is found, mFolderId keeps its default of 0.
	        clink = db.queryLink(mWidgetId);
	        if(clink != null) {
	        	if(clink.moveToFirst()) {
	        		mOpenOpt = clink.getInt(5);
	        		mFolderId = clink.getInt(2);
	        		mShowLabel = (mOpenOpt == 14);
	        	}
	        	clink.close();
	        }
			// The settings tile closes the popup after 300 ms and queues a -1 DISMISS at the same
			// delay, which opens the folder manager.
			mClick = new View.OnClickListener() {
				public void onClick(View v) {
					v.postDelayed(new Runnable() {
						public void run() {
							mQA.dismiss();
						}
					}, 300);
					mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -1, 0), 300);
				}
			};
        } else {
        	// For launches that are not widgets, the widget id is itself the folder id.
        	mOpenOpt = i.getIntExtra("folderOpen", -1);
        	mFolderId = mWidgetId;
        	mShowLabel = (mOpenOpt == 14);
			mClick = new View.OnClickListener() {
				public void onClick(View v) {
					v.postDelayed(new Runnable() {
						public void run() {
							mQA.dismiss();
						}
					}, 300);
					mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -1, 0), 300);
				}
			};
        }
		// Turns labels on for every item, replacing the value derived from the open option above.
		mShowLabel = true;
        mApplications = new ArrayList<ActionItem>();
        if (mFolderId != -1) {
            // Meta row columns: 2 is the label, 3 the description, 4 the icon and 10 the packed
            // PIN value.
            cmeta = db.queryMeta(mFolderId);
            if(cmeta != null) {
            	if(cmeta.moveToFirst()) {
            		mLabel = cmeta.getString(2);
            		mDesc = cmeta.getString(3);
            		mIcon = cmeta.getInt(4);
            		mPINCodes = cmeta.getLong(10);
            	}
            	cmeta.close();
            }
            cmeta = db.queryPackages(mFolderId);
            if (cmeta != null) {
            	if (cmeta.moveToFirst()) {
            		mCount = cmeta.getCount();
            		mItems = new ActivityItem[mCount];
            		cmeta.moveToFirst();
            		for (int idx = 0; idx < mCount; idx++) {
            			final int id = idx;
            			// Each ActivityItem reads the row at the cursor's current position, so the
            			// moveToNext at the end of the loop must follow this read.
            			mItems[idx] = new ActivityItem(cmeta);
            			ActionItem item = new ActionItem();
            			if(mItems[idx].getType() == ActivityItem.TYPE_CONTACT) {
            				int type = mItems[idx].getContactType();
            				// Contact type 0 uses the contact's picture directly. Types 1 and 2
            				// layer a call or SMS frame over the picture, which is set as the
            				// background.
            				if (type == 0) {
            					item.setIcon(mItems[idx].getIcon(MetroActivity.this, pm));
            				} else if (type == 1) {
            					item.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.call_frame));
            					item.setBG(mItems[idx].getIcon(MetroActivity.this, pm));
            				} else if (type == 2) {
            					item.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.sms_frame));
            					item.setBG(mItems[idx].getIcon(MetroActivity.this, pm));
            				}
            			} else {
        					item.setIcon(mItems[idx].getIcon(MetroActivity.this, pm));
            			}
						item.setTitle(mShowLabel ? mItems[idx].getLabel() : null);
						// A tile tap closes the popup at 150 ms and posts this item's index at 300
						// ms. The popup's own dismiss listener then queues a -2 at about 450 ms,
						// so the launch is handled first.
						item.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								v.postDelayed(new Runnable() {
									public void run() {
										mQA.dismiss();
									}
								}, 150);
								mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, id, 0), 300);
								
							}
						});
            			mApplications.add(item);
            			cmeta.moveToNext();
            		}
            	}
        		cmeta.close();
            }
        }
        db.close();
    }

    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    @Override
  	protected void onPause() {
      	// The dismiss listeners on these popups post messages that finish the activity. Leaving
      	// the screen therefore closes it rather than keeping it in the background.
      	if(mQA != null) mQA.dismiss();
      	if(mQD != null) mQD.dismiss();
      	super.onPause();
  	}

    /**
     * Makes the lock-or-open decision run once, when the window first gets focus and the dummy
     * anchor has been laid out.
     */
    boolean mIsFirst = true;
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	if (mIsFirst) {
    		// Clears the PIN bits to recover the last unlock time, which is accurate to 65,536 ms.
    		long prevLockTime = mPINCodes & 0xFFFFFFFFFFFF0000L;
    		mIsFirst = false;
    		// A zero value skips the lock. Otherwise the PIN is asked again only after 30 minutes
    		// (1,800,000 ms) have passed since the last unlock.
    		if (mPINCodes > 0L && (new Date().getTime() - prevLockTime) > 30 * 60 * 1000) {
    			showPIN();
    		} else {
    			showFolder();
    		}
    	}
    	// When the window loses focus while the PIN dialog is up, each wheel spins by a random -25
    	// to 24 positions over 2.5 s.
    	if (!hasFocus && mQD != null && mQD.hasFocus) {
			mWheelView[0].scroll((int)(Math.random() * 50) - 25, 2500);
			mWheelView[1].scroll((int)(Math.random() * 50) - 25, 2500);
			mWheelView[2].scroll((int)(Math.random() * 50) - 25, 2500);
			mWheelView[3].scroll((int)(Math.random() * 50) - 25, 2500);
    	}
        super.onWindowFocusChanged(hasFocus);
    }


	/**
	 * Message code for every delayed close. arg1 carries the item index, or -1 for the manager and
	 * -2 to just finish.
	 */
	final int DISMISS = 2;
	boolean mShowLabel = true;
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg. what == DISMISS) {
                if(msg.arg1 >= 0) {
	            	ActivityItem activityItem = mItems[msg.arg1];
	            	// When this check returns true, the activity finishes without launching the
	            	// item.
	            	if (ApplicationFolderStat.check(MetroActivity.this, activityItem, mSourceRect)) {
	            		MetroActivity.this.finish();
	            		return;
	            	}
	            	if(activityItem.getType() == ActivityItem.TYPE_APPLICATION) {
			            try {
			            	Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
			            	launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			            	launchIntent.setComponent(new ComponentName(activityItem.getPackageName(), activityItem.getActivityName()));
			            	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            	MetroActivity.this.startActivity(launchIntent);
			            } 
			            catch (ActivityNotFoundException e) { 
			            	MyToast.show(MetroActivity.this, MetroActivity.this.getString(R.string.activity_missing_label, activityItem.getLabel())); 
			            }
			            catch (SecurityException e) { 
			            	MyToast.show(MetroActivity.this, MetroActivity.this.getString(R.string.security_warning, activityItem.getLabel())); 
			            }
			            catch (Exception e) { 
			            	MyToast.show(MetroActivity.this, MetroActivity.this.getString(R.string.launch_warning, activityItem.getLabel())); 
			            }
	            	} else if(activityItem.getType() == ActivityItem.TYPE_BOOKMARK) {
	            		try {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activityItem.getBookmarkURL()));
			            	browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							MetroActivity.this.startActivity(browserIntent);
						} 
			            catch (ActivityNotFoundException e) { 
			            	MyToast.show(MetroActivity.this, MetroActivity.this.getString(R.string.browser_missing_label));
			            }
	            	} else if(activityItem.getType() == ActivityItem.TYPE_CONTACT) {
	            		int type = activityItem.getContactType();
	            		// Contact type 1 dials and type 2 opens messaging. Any other type opens
	            		// the contact menu centered on the folder rectangle.
	            		if (type == 1) {
	            			ContactMenuActivity.makeCall(MetroActivity.this, activityItem.getContactNumber());
	            		} else if (type == 2) {
	            			ContactMenuActivity.openSMS(MetroActivity.this, activityItem.getContactNumber());
	            		} else {
	            			Intent intent = new Intent(MetroActivity.this, ContactMenuActivity.class);
	            			Rect centerRect = mSourceRect;
	            			intent.putExtra("number", activityItem.getContactNumber());
	            			intent.putExtra("centerX", centerRect.left);
	            			intent.putExtra("centerY", centerRect.top);
	            			intent.putExtra("centerWidth", centerRect.width());
	            			intent.putExtra("centerHeight", centerRect.height());
	            			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    	MetroActivity.this.startActivity(intent);
	            		}
	            	} else if (activityItem.getType() == ActivityItem.TYPE_SHORTCUT) {
			            try {
			            	Intent launchIntent = activityItem.getIntent();
			            	// Passes the folder rectangle on, so a launched shortcut can read it
			            	// back through the extras fallback in onCreate.
			            	launchIntent.putExtra("folderLeft", mSourceRect.left);
			            	launchIntent.putExtra("folderTop", mSourceRect.top);
			            	launchIntent.putExtra("folderRight", mSourceRect.right);
			            	launchIntent.putExtra("folderBottom", mSourceRect.bottom);
			            	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            	MetroActivity.this.startActivity(launchIntent);
			            } 
			            catch (ActivityNotFoundException e) { 
			            	MyToast.show(MetroActivity.this, MetroActivity.this.getString(R.string.activity_missing_label, activityItem.getLabel())); 
			            }
			            catch (SecurityException e) { 
			            	MyToast.show(MetroActivity.this, MetroActivity.this.getString(R.string.security_warning, activityItem.getLabel())); 
			            }
			            catch (Exception e) { 
			            	MyToast.show(MetroActivity.this, MetroActivity.this.getString(R.string.launch_warning, activityItem.getLabel())); 
			            }
	            	}
                } else if(msg.arg1 == -1) {
                	Intent intent = new Intent(MetroActivity.this, ApplicationFolderManager.class);
                	if (mWidgetType < 2) {
	                	intent.putExtra("widgetId", mWidgetId);
	        			intent.putExtra("widgetType", mWidgetType);
                	}
                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	MetroActivity.this.startActivity(intent);
               }
               // Reached for every DISMISS message, including -2 and unlisted values, so each
               // close request finishes the activity.
               MetroActivity.this.finish();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Set while any wheel is scrolling, so that changes in mid-fling do not trigger a PIN check.
     * The check runs once the scroll finishes.
     */
    boolean mWheelScrolled = false;

    
    void showPIN() {
    	LayoutInflater inflater1 = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View root = inflater1.inflate(personal.jhjeong.app.appfolderlite.R.layout.passw_dlg_layout, null);
	    
	    int[] wheels = new int[]{R.id.passw_1, R.id.passw_2, R.id.passw_3, R.id.passw_4};
	    
	    // The PIN dialog anchors on the same dummy view as the folder popup.
	    mQD = new BubbleDialog(findViewById(R.id.ImageViewDummy), root);
	    mWheelView = new WheelView[4];
        for(int i = 0; i < wheels.length; i++) {
            OnWheelChangedListener listener = new OnWheelChangedListener() {
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                	if (!mWheelScrolled) {
	    				if (checkPIN()) {
	    					if(mQD != null) mQD.dismiss();
	    				}
                	}
                }
            };
            OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
                public void onScrollingStarted(WheelView wheel) {
                	mWheelScrolled = true;
                }
                public void onScrollingFinished(WheelView wheel) {
                	mWheelScrolled = false;
	    			if (checkPIN()) {
	    				if(mQD != null) mQD.dismiss();
	    			}
                }
            };
            mWheelView[i] = (WheelView)root.findViewById(wheels[i]);
        	mWheelView[i].setViewAdapter(new NumericWheelAdapter(this, 0, 9));
        	// Each cyclic 0 to 9 wheel starts at a random digit, so the correct code is never
        	// preset.
        	mWheelView[i].setCurrentItem((int)(Math.random() * 10));
        	mWheelView[i].addChangingListener(listener);
        	mWheelView[i].addScrollingListener(scrolledListener);
           	mWheelView[i].setCyclic(true);
            mWheelView[i].setInterpolator(new AnticipateOvershootInterpolator());
        }

    	// Dismissal decides the outcome. With the right PIN, the unlock time is saved and the
    	// folder opens. With a wrong PIN, including when the dialog closes through onPause, a -2
    	// message finishes the activity.
    	mQD.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				mQD = null;
	    		if(checkPIN()) {
	            	ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(MetroActivity.this);
	            	db.open();
	            	// Stores the current time with its low 16 bits cleared, ORed with the
	            	// unchanged PIN bits. The in-memory mPINCodes is not updated here.
	            	db.updatePIN(mFolderId, (new Date().getTime()) & 0xFFFFFFFFFFFF0000L | (mPINCodes & 0x000000000000FFFFL));
	            	db.close();
	            	showFolder();
	            } else {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -2, 0), 300);
				}
			}
    	});
    	mQD.show();
    	
    	// After 300 ms each wheel spins by a random -20 to 19 positions over 2.5 s, so the dialog
    	// opens already in motion.
    	findViewById(R.id.ImageViewDummy).postDelayed(new Runnable() {
			public void run() {
				mWheelView[0].scroll((int)(Math.random() * 40) - 20, 2500);
				mWheelView[1].scroll((int)(Math.random() * 40) - 20, 2500);
				mWheelView[2].scroll((int)(Math.random() * 40) - 20, 2500);
				mWheelView[3].scroll((int)(Math.random() * 40) - 20, 2500);
			}
    	}, 300);
    }
    
    boolean checkPIN() {
    	// Reads the wheels as a four-digit decimal number. For example, wheels showing 1, 2, 3, 4
    	// give 1234, which matches when the low 16 bits of mPINCodes equal 1234.
    	long pinInput = mWheelView[0].getCurrentItem() * 1000 +  mWheelView[1].getCurrentItem() * 100 + mWheelView[2].getCurrentItem() * 10 + mWheelView[3].getCurrentItem();
    	return pinInput == (mPINCodes & 0x000000000000FFFFL);
    }

    View.OnClickListener mClick = null;
    
    void showFolder() {
	    // Passing the item count lets MetroAction choose the layout that matches the items added
	    // below.
	    mQA = new MetroAction(findViewById(R.id.ImageViewDummy), true, mApplications.size());
	    mQA.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// Any close of the folder popup finishes the activity 300 ms later. Tile taps
				// queue their own messages before this one.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -2, 0), 300);
			}
		});
	    if (mApplications != null) {
		    for (ActionItem item : mApplications) {
	            mQA.addActionItem(item);
		    }
	    }
	    mQA.setLabel(mLabel);
	    mQA.setSettingListener(mClick);
	    // With animation turned off in preferences, the style is set to 0 before show.
	    if (!mAnim) mQA.setAnimStyle(0);
	    mQA.show();
	    ApplicationFolderManager.showPromotionToast(this);
    }
}
