/*
 * Shows a popup folder anchored over the screen rectangle of the widget, icon or folder that
 * launched this activity. onCreate reads the folder's items and settings from the SQLite adapter
 * and builds one popup entry per item. On the first focus change it either asks for a four-digit
 * PIN on wheels or opens the QuickAction popup directly. Every click or dismissal posts a DISMISS
 * message to mHandler: arg1 is an item index, -1 for the manager screen, or -2 for nothing. The
 * handler launches the chosen target and then finishes the activity.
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

public class QuickMenuActivity extends Activity {

	/**
	 * Database rows of the folder. mApplications holds the popup entry built from each row at the
	 * same index, so a DISMISS message's arg1 selects both. Both stay null when the folder has no
	 * rows.
	 */
	ActivityItem[] mItems;
	ActionItem mSetting = null;
	/**
	 * PIN bubble and folder popup; each stays null until showPIN or showFolder creates it, which
	 * is why onPause checks before dismissing.
	 */
	BubbleDialog mQD = null;
	QuickAction mQA = null;
	String mLabel = "DB Fail!";
	String mDesc = "";
	int mIcon = 0;
	int mCount = 0;
	/**
	 * Makes onWindowFocusChanged choose between the PIN and the folder only once per activity
	 * instance.
	 */
	boolean mIsFirst = true;
	/**
	 * True only for open options 0 and 12; when false, every popup entry gets a null title.
	 */
	boolean mShowLabel = true;
	int mOpenOpt;
	Rect mSourceRect;
	static final String TAG = "QuickMenuActivity";
	/**
	 * arg1 of a DISMISS message: 0 or more launches mItems[arg1], -1 opens
	 * ApplicationFolderManager, and any other negative value only finishes.
	 */
	final int DISMISS = 2;
	
	ActionItem[] mApplications;

	boolean mAnim;
	int mWidgetId;
	int mWidgetType; // 0: ground widget 1: icon 2: app folder
	int mFolderId;
	static final int HIRES = 84;
	
	// Upper bits: time of the last unlock, lower 16 bits: the PIN
	long mPINCodes;
	/**
	 * One wheel per PIN digit, thousands digit first, as checkPIN reads them.
	 */
	WheelView mWheelView[];
	/**
	 * True while any wheel is scrolling, so onChanged skips PIN checks mid-scroll;
	 * onScrollingFinished does the check instead.
	 */
	boolean mWheelScrolled = false;
	
	/**
	 * Every DISMISS message ends in finish(), except the case where ApplicationFolderStat.check
	 * returns true, which finishes and returns early.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if( msg.what == DISMISS ) {
				if( msg.arg1 >= 0 ) {
					ActivityItem item = mItems[msg.arg1];
					if( ApplicationFolderStat.check(QuickMenuActivity.this, item, mSourceRect) ) {
						finish();
						return;
					}
					if( item.getType() == ActivityItem.TYPE_APPLICATION ) {
						try {
							Intent i = new Intent(Intent.ACTION_MAIN, null);
							i.addCategory(Intent.CATEGORY_LAUNCHER);
							i.setComponent(new ComponentName(item.getPackageName(), item.getActivityName()));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						} catch (ActivityNotFoundException e) {
							MyToast.show(QuickMenuActivity.this, getString(R.string.activity_missing_label, item.getLabel()));
						} catch ( SecurityException e ) {
							MyToast.show(QuickMenuActivity.this, getString(R.string.security_warning, item.getLabel()));
						} catch (Exception e ) {
							MyToast.show(QuickMenuActivity.this, getString(R.string.launch_warning, item.getLabel()));
						}
					} else if (item.getType() == ActivityItem.TYPE_BOOKMARK ) {
						try {
							Intent intent = new Intent( android.content.Intent.ACTION_VIEW, Uri.parse(item.getBookmarkURL()));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (android.content.ActivityNotFoundException ex) {
							MyToast.show(QuickMenuActivity.this, getString(R.string.browser_missing_label));
				        }
					} else if ( item.getType() == ActivityItem.TYPE_CONTACT ) {
						// Contact type 1 places a call and 2 opens SMS; any other value opens
						// ContactMenuActivity positioned over the source rectangle.
						int direct = item.getContactType();
						if( direct == 1 ) {
							ContactMenuActivity.makeCall(QuickMenuActivity.this, item.getContactNumber());
						} else if( direct == 2 ) {
							ContactMenuActivity.openSMS(QuickMenuActivity.this, item.getContactNumber());
						} else {
							Intent intent = new Intent(QuickMenuActivity.this, ContactMenuActivity.class);
							Rect rect = QuickMenuActivity.this.getIntent().getSourceBounds();
							// mSourceRect is always set in onCreate, so rect is non-null here.
							if( rect == null ) rect = mSourceRect;
							intent.putExtra("number", item.getContactNumber());
							intent.putExtra("centerX", rect.left);
							intent.putExtra("centerY", rect.top);
							intent.putExtra("centerWidth", rect.width());
							intent.putExtra("centerHeight", rect.height());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);  
						}
						
					} else if ( item.getType() == ActivityItem.TYPE_SHORTCUT ) {
						try {
							// The folder rectangle is sent as the same extras onCreate reads when
							// a launch carries no source bounds.
							Intent i = item.getIntent();
							i.putExtra("folderLeft", mSourceRect.left);
							i.putExtra("folderTop", mSourceRect.top);
							i.putExtra("folderRight", mSourceRect.right);
							i.putExtra("folderBottom", mSourceRect.bottom);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						} catch (ActivityNotFoundException e) {
							MyToast.show(QuickMenuActivity.this,getString(R.string.activity_missing_label, item.getLabel()));
						} catch ( SecurityException e ) {
							MyToast.show(QuickMenuActivity.this,getString(R.string.security_warning, item.getLabel()));
						} catch (Exception e ) {
							MyToast.show(QuickMenuActivity.this,getString(R.string.launch_warning, item.getLabel()));
						}
					}
				} else if ( msg.arg1 == -1 ) {
					Intent intent = new Intent(QuickMenuActivity.this, ApplicationFolderManager.class);
					// The widget id and type are passed only for widgets and icons (types 0 and
					// 1), not for app folders.
					if( mWidgetType < 2 ) {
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
        
        // Check status bar
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if ( prefs.getBoolean("hideStatusBar", false) ) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if ( prefs.getBoolean("forcePortrait", false) ) {	
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		int count = prefs.getInt("scrollType", 0);
		// count+=1 stores the incremented value, so a stored 4 becomes 5 on each creation.
		prefs.edit().putInt("scrollType", count+=1).commit();
        mAnim = prefs.getBoolean("scrollFolderAnimation", true);	
        
        setContentView(R.layout.dummy);
        
        ActivityItem.initResources(getResources());
        
      	Intent intent = getIntent();        
        // The dummy image view is the anchor for both popups and is moved over the source
        // rectangle below.
        RelativeLayout.LayoutParams l =	(RelativeLayout.LayoutParams) findViewById(R.id.ImageViewDummy).getLayoutParams();
        
        mSourceRect = intent.getSourceBounds();
        if( mSourceRect == null ) {
        	// Without source bounds the rectangle comes from extras, defaulting to (0, 0, 1, 1).
        	mSourceRect = new Rect(intent.getIntExtra("folderLeft", 0), 
        			intent.getIntExtra("folderTop", 0), 
        			intent.getIntExtra("folderRight", 1), 
        			intent.getIntExtra("folderBottom", 1)); 
        }
        l.leftMargin =  mSourceRect.left;
        // The status bar height from ApplicationFolderManager is subtracted from the screen-based
        // top.
        l.topMargin = mSourceRect.top - ApplicationFolderManager.getStatusBarHeight(this);
        l.width = mSourceRect.width();		
    	// Height is 3/5 of the source height but at least density*56/160 pixels. Example: height
    	// 100 gives 60, density 240 gives 84, so 84 is used.
    	l.height = Math.max(mSourceRect.height() * 3 / 5, ActivityItem.mErrorIcon.getDensity() * 56 / 160);  
        findViewById(R.id.ImageViewDummy).setLayoutParams(l);

        PackageManager pm = getPackageManager();
        
        mWidgetType = intent.getIntExtra("widgetType", 0);
        mWidgetId = intent.getIntExtra("widgetId", -1);
        
    	// Widgets and icons need a widget id; without one the activity finishes and nothing is
    	// loaded.
    	if( mWidgetType < 2 && mWidgetId == -1 ) {
    		finish();
    	} else {
    		ApplicationGroupSQLiteAdapter adapter = new ApplicationGroupSQLiteAdapter(this);
    		adapter.open();       		
    		Cursor cursor;
	        // Widgets and icons look up their link row, taking the open option from column 5 and
	        // the folder id from column 2. App folders read both from the intent, using the widget
	        // id as the folder id.
	        if( mWidgetType < 2 ) {
	        	cursor = adapter.queryLink(mWidgetId);
	    		if (cursor != null ) {
	    			if (cursor.moveToFirst()) {
	    				mOpenOpt = cursor.getInt(5);
	    				mFolderId = cursor.getInt(2);
	    				mShowLabel = mOpenOpt == 0 || mOpenOpt == 12;
	    			}
	    			cursor.close();  		
	    		}
	    		if ( prefs.getBoolean("linkToSetting", true) )	{     	 		
	     	 		mSetting = new ActionItem();     
	     	 		mSetting.setTitle( mShowLabel ? getString(R.string.setting_label) : null );
	     	 		mSetting.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.settings));
	     	 		mSetting.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(final View v) { 
	    					// The popup is dismissed at 150 ms, which queues a -2 for about 450
	    					// ms. The -1 message at 300 ms is handled first, so the manager still
	    					// opens before finish.
	    					v.postDelayed(new Runnable() {
	    						public void run() {
	        						mQA.dismiss();
	        					}
	        				}, 150L); 
	    					mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -1, 0), 300L);	
	    				}
	    			});
	     	    }
	        } else {
	        	mOpenOpt = intent.getIntExtra("folderOpen", -1);
				mFolderId = mWidgetId;
				mShowLabel = mOpenOpt == 0 || mOpenOpt == 12;
				
				if ( prefs.getBoolean("linkToEditor", false) ) {
	     	 		mSetting = new ActionItem();     
	     	 		mSetting.setTitle( mShowLabel ? getString(R.string.manager_name) : null );
	     	 		mSetting.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_end10));
	     	 		mSetting.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(final View v) { 
	    					v.postDelayed(new Runnable() {
	    						public void run() {
	        						mQA.dismiss();
	        					}
	        				}, 150L); 
	    					mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -1, 0), 300L);	
	    				}
	    			});
				}
	        }
    		
	        mApplications = null;
    		// Meta and item rows load only when mFolderId is not -1.
    		if( mFolderId != -1 ) {
    			cursor = adapter.queryMeta(mFolderId);
        		if (cursor != null ) {
        			if (cursor.moveToFirst()) {
        				mLabel = cursor.getString(2);
        		        mDesc = cursor.getString(3);
        		        mIcon = cursor.getInt(4);
        		        // Column 10 packs the last unlock time and the PIN together, as described
        		        // at the field.
        		        mPINCodes = cursor.getLong(10);
        			}
        			cursor.close();  		
        		}
        		   
        		cursor = adapter.queryPackages(mFolderId);
        		if( cursor != null ){ 
        			
        	        if (cursor.moveToFirst()) {
        	        	
        	        	// Both arrays are sized to the row count. moveToNext at the end of each
        	        	// pass makes row i become item i.
        	        	mCount = cursor.getCount();
    			        mItems = new ActivityItem[mCount];
    			        mApplications = new ActionItem[mCount];
    			        cursor.moveToFirst();
    					for ( int i = 0; i < mApplications.length; i++ ) {
    						// A final copy of the index, so each listener posts its own item's
    						// position.
    						final int id = i;
    			        	mItems[i] = new ActivityItem(cursor);
    			        	mApplications[i] = new ActionItem();
    			        	if( mItems[i].getType() == ActivityItem.TYPE_CONTACT ) {
    			        		// Call and SMS contacts show a frame icon with the contact's icon
    			        		// as background; type 0 shows the contact icon itself.
    			        		int direct = mItems[i].getContactType();
    			        		if( direct == 0 )
    			        				mApplications[i].setIcon(mItems[i].getIcon(this, pm));
    			        		else if( direct == 1 ){
    			        			mApplications[i].setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.call_frame));
    			        			mApplications[i].setBG(mItems[i].getIcon(this, pm));
    			        		}
    			        		else if( direct == 2 ) {
    			        			mApplications[i].setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.sms_frame));
    			        			mApplications[i].setBG(mItems[i].getIcon(this, pm));   				        			
    			        		}
    			        	} else {
    			        		mApplications[i].setIcon(mItems[i].getIcon(this, pm));
    			        	}
    			        	mApplications[i].setTitle( mShowLabel ? mItems[i].getLabel() : null );
    			        	mApplications[i].setOnClickListener(new View.OnClickListener() {
    		  					@Override
    		  					public void onClick(final View v) { 
    		  						// Dismissing at 300 ms queues a -2 for about 600 ms, after
    		  						// this item's message at 300 ms has already launched it.
    		  						v.postDelayed(new Runnable() {
    		  				    		public void run() {   		  				    			
    		  				        		mQA.dismiss();		  				    			
    		  				    		}
    		  				    	}, 300L); 
    		  						mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, id, 0), 300L);
    		  					}
    		  				});
    			        	cursor.moveToNext();		
    		        	}	
        	        }
        	        // Closed whether or not any row was found.
        	        cursor.close();
        		} 
    		}
        	adapter.close();
    	}
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}   
    
    @Override
	protected void onPause() {
    	// Dismissing fires each popup's dismiss listener; for the folder popup that posts -2 and
    	// so finishes the activity.
    	if (mQA != null) mQA.dismiss();
    	if (mQD != null) mQD.dismiss();
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		  // Runs on the first focus change whether focus was gained or lost.
		  if(mIsFirst) {
			  // Clearing the low 16 bits leaves the unlock time, which is up to 65,535 ms early. A
			  // non-positive mPINCodes means no PIN is asked, and 1,800,000 ms is 30 minutes.
			  long oldDate = mPINCodes & 0xFFFFFFFFFFFF0000L;
			  mIsFirst = false;
			  // Ask for the PIN again once 30 minutes have passed since the last unlock
			  if( mPINCodes > 0 && ( new Date().getTime() - oldDate > 1800000L ) ) {
		    	  showPIN();
		      } else
		    	  showFolder();
		  } 
		  super.onWindowFocusChanged(hasFocus);
	}

	void showPIN() {  
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogLayout = inflater.inflate(R.layout.passw_dlg_layout, null);
		
		// Resource ids of the four digit wheels, in the order checkPIN weights them.
		int wheels[] = { R.id.passw_1, R.id.passw_2, R.id.passw_3, R.id.passw_4 };
		mQD = new BubbleDialog(findViewById(R.id.ImageViewDummy), dialogLayout);
		mWheelView = new WheelView[4];
		for( int i = 0; i < wheels.length; i++ ) {
	        final OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
				public void onChanged(final WheelView wheel, int oldValue, int newValue) {
					// A change that already matches the PIN dismisses the bubble; its dismiss
					// listener then saves the unlock and opens the folder.
					if( !mWheelScrolled && checkPIN() ) {
						if( mQD != null ) mQD.dismiss();
					} 
				}
			};			
	        final OnWheelScrollListener wheelScrolledListener = new OnWheelScrollListener() {
				public void onScrollingStarted(WheelView wheel) {
					mWheelScrolled = true;
				}
				public void onScrollingFinished(WheelView wheel) {
					mWheelScrolled = false;
					if( checkPIN() ) {
						if( mQD != null ) mQD.dismiss();
					}
				}
			}; 	
			mWheelView[i] = (WheelView) dialogLayout.findViewById(wheels[i]);
	        mWheelView[i].setViewAdapter(new NumericWheelAdapter(this, 0, 9));
	        // Each wheel starts on a random digit from 0 to 9 and wraps around, since it is
	        // cyclic.
	        mWheelView[i].setCurrentItem( (int)(Math.random() * 10));	        
	        mWheelView[i].addChangingListener(wheelChangedListener); 
	        mWheelView[i].addScrollingListener(wheelScrolledListener); 
	        mWheelView[i].setCyclic(true);
	        mWheelView[i].setInterpolator(new AnticipateOvershootInterpolator());
		}
        mQD.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// Cleared first so the wheel listeners stop dismissing. On a match, the current
				// time with its low 16 bits cleared is ORed with the stored PIN and saved as the
				// new unlock time. A mismatch posts -2, which finishes without opening the folder.
				mQD = null;
				if(checkPIN()) {
					ApplicationGroupSQLiteAdapter adapter = new ApplicationGroupSQLiteAdapter(QuickMenuActivity.this);
					adapter.open();
					adapter.updatePIN(mFolderId, (new Date().getTime() & 0xFFFFFFFFFFFF0000L) | (mPINCodes & 0x0000FFFFL));
					adapter.close();
					showFolder();
				} else
					mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -2, 0), 300L);
			}
		});
	    mQD.show();
        findViewById(R.id.ImageViewDummy).postDelayed(new Runnable() {
        	@Override
			public void run() {
        		// 300 ms after showing, each wheel spins a random -20 to 19 steps over 2500 ms;
        		// (int)(random*40) gives 0 to 39 before subtracting 20.
        		mWheelView[0].scroll( (int)(Math.random() * 40) - 20, 2500);
        		mWheelView[1].scroll( (int)(Math.random() * 40) - 20, 2500);
        		mWheelView[2].scroll( (int)(Math.random() * 40) - 20, 2500);
        		mWheelView[3].scroll( (int)(Math.random() * 40) - 20, 2500);
        	}
        }, 300L);
	    
	}
	
	/**
	 * Builds a decimal number from the wheels, so 1, 2, 3, 4 gives 1234, and compares it with the
	 * PIN in the low 16 bits. Values stay within 0 to 9999.
	 */
	boolean checkPIN() {
		int key = mWheelView[0].getCurrentItem() * 1000;
		key += mWheelView[1].getCurrentItem() * 100;
		key += mWheelView[2].getCurrentItem() * 10;
		key += mWheelView[3].getCurrentItem();
		return (key == (mPINCodes & 0x0000FFFFL) );
	}
	
	/**
	 * QuickAction gets layout 0 for fewer than 4 items, else 1, and true when mOpenOpt is below
	 * 12. Items are added in database order with the setting entry last. Closing the popup without
	 * a choice posts -2, which finishes the activity.
	 */
	void showFolder() {
    	// Create PopUp
        mQA = new QuickAction(findViewById(R.id.ImageViewDummy), null, "", "", 
        		mCount < 4 ? 0 : 1, mOpenOpt < 12);      
        mQA.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {  
				mHandler.sendMessageDelayed(mHandler.obtainMessage(DISMISS, -2, 0), 300L);
			} } );
        if ( mApplications != null ) {
        	for ( ActionItem ai : mApplications ) 
        		mQA.addActionItem(ai);
        }
        if ( mSetting != null ) mQA.addActionItem(mSetting);
        // Animation style 3 is replaced by 0 when the scrollFolderAnimation preference is off.
        mQA.setAnimStyle(3);
        if ( mAnim == false ) mQA.setAnimStyle(0); 
        mQA.show();
        ApplicationFolderManager.showPromotionToast(this);
	}	

}
