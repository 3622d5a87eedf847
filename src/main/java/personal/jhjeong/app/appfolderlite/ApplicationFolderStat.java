/*
 * Shows a full-screen statistics card with CPU, memory and folder-usage pie charts, then hands off
 * to the item the user tapped once the user taps the item's icon. check() decides whether to show
 * the card: it serializes an ActivityItem and its source Rect into extras, and onCreate rebuilds
 * them into the static fields mItem and mSourceRect. A Handler loop refreshes CPU every 3 seconds
 * and memory every tenth tick; onResume starts it and onPause stops it. The static helpers keep a
 * "dueTime" preference that isExpired() compares against the clock, and
 * extendDue()/extendLongDue() push it forward.
 */
package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdView;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;

/**
 * Display activity stat information view activity...
 * This is a temporary activity
 */
public class ApplicationFolderStat extends Activity {
	/** Tag for logger */
	static final String TAG = "ApplicationFolderStat";
	
	/** Last Activity Item */
	static ActivityItem mItem;
	
	/** Last Source Rectangle */
	static Rect mSourceRect;
	
	/** CPU Usage Pie View */
	private static class PieView extends View{
		/**
		 * Both references are supplied by the activity, so this view only reads the CPUInfo that
		 * the timer updates and redraws with the shared drawer.
		 */
		CPUInfo mCPUInfo;
		PieDrawer mPieDrawer;
		
		/**
		 * Construct the pie view for CPU Usage
		 * @param context : Context for the activity
		 * @param pieDrawer : share pie drawer instance with others
		 * @param info : CPU Info instance
		 */
		public PieView(Context context, PieDrawer pieDrawer, CPUInfo info) {
			super(context);
			mCPUInfo = info;
			mPieDrawer = pieDrawer;
		}
		@Override
		protected void onDraw(Canvas canvas) {
			// Only index 0 of each scaled array is read; the drawer's return value is ignored
			// because drawing goes straight onto the view's canvas.
			mPieDrawer.draw(canvas, mCPUInfo.mScaledSystemPercent[0], mCPUInfo.mScaledUserPercent[0]);		
			super.onDraw(canvas);
		}
	}
	
	/**
	 * Memory Usage Pie View
	 */
	class PieViewMem extends View{
		PieDrawer mPieDrawer;
		/**
		 * Percentage in 0..100, drawn as the user share with a system share of zero.
		 */
		int mAmount;
		
		/**
		 * Construct the pie view for Memory Usage
		 * @param context : Context for the activity
		 * @param pieDrawer : share pie drawer instance with others
		 */
		public PieViewMem(Context context, PieDrawer pieDrawer) {
			super(context);
			mPieDrawer = pieDrawer;
			mAmount = 0;			
		}
		
		/**
		 * Set Amount of Memory %
		 * @param amount
		 */
		void setAmount(int amount){
			// Does not redraw by itself; the handler calls invalidate() after each update.
			mAmount = amount;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			mPieDrawer.draw(canvas, 0, mAmount);		
			super.onDraw(canvas);
		}		
	}
	
	/**
	 * Generic PIE view
	 */
	private static class GenericPieView extends View{
		Paint mOutline;
		Paint[] mPaints;
		/**
		 * Percentages matched index by index to mPaints, so setParts() must be given at least as
		 * many entries as there were colors before the first draw.
		 */
		int[] mParts;
		
		/**
		 * Construct generic pie view
		 * @param context : Context for the activity
		 * @param outline : outline color
		 * @param colors : donut colors
		 */
		public GenericPieView(Context context, int outline, int[] colors) {
			super(context);
			// One filled paint per color, in the order the wedges are drawn.
			mPaints = new Paint[colors.length];
			for(int i=0; i<colors.length; ++i){
				mPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
				mPaints[i].setStyle(Style.FILL_AND_STROKE);
				mPaints[i].setColor(colors[i]);			
			}
			mOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
			mOutline.setStyle(Style.STROKE);
			mOutline.setStrokeWidth(3.0F);
			mOutline.setColor(outline);
		}
		
		/** 
		 * Set Donut parts information
		 * @param parts
		 */
		public void setParts(int[] parts){
			mParts = parts;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			int size = Math.min(width, height);
			// Centers a square oval inset by 2 px, e.g. a 200x100 canvas gives size 100 and the
			// oval (52, 2, 148, 98).
			RectF oval = new RectF(2 + (width-size)/2, 2 + (height-size)/2, width - (2 + (width-size)/2),
					height - (2 + (height-size)/2));
			
			int lastAngle = 0;
			
			// Mode.CLEAR ignores the color and wipes the canvas to transparent before the wedges
			// are drawn.
			canvas.drawColor(0xffffff, Mode.CLEAR);
			for(int i=0; i<mPaints.length; ++i){
				// Wedges start at 12 o'clock (-90) and follow one another; integer math truncates,
				// e.g. 33% sweeps 11880/100 = 118 degrees.
				canvas.drawArc(oval, lastAngle-90, 360 * mParts[i]/100, true, mPaints[i]);
				lastAngle += 360 * mParts[i]/100;
			}
	        // Drawn last so the outline sits on top of every wedge edge.
	        canvas.drawOval(oval, mOutline);
		}
	}
	
	/**
	 * Draws the usage pie
	 */
	class PieDrawer{
		/**
		 * Set only by the constructors taking a bitmap or a size; the canvas constructor sets only
		 * mCanvas, and the no-arg one leaves both null.
		 */
		Bitmap mBitmap;
		Canvas mCanvas;
		Paint mIdlePaint;
		Paint mSystemPaint;
		Paint mUserPaint;
		
		/**
		 * Construct 
		 */
		PieDrawer(){
			mBitmap = null;
			mCanvas = null;
			initBrush();
			// Defaults only; onCreate replaces them through setColor() on the shared instance.
			setColor(0xCF7C6757, 0x507C6757, 0xCF7C6757);
		}
		
		/**
		 * Construct using already existing Bitmap
		 * @param bitmap : bitmap to draw on
		 */
		PieDrawer(Bitmap bitmap){
			mBitmap = bitmap;
			mCanvas = new Canvas(mBitmap);
			initBrush();
			setColor(0xCF7C6757, 0x507C6757, 0xCF7C6757);	
		}
		
		/**
		 * Construct void bitmap
		 * @param width : Width of bitmap
		 * @param height : Height of bitmap
		 */
		PieDrawer(int width, int height){
			mBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			initBrush();
			setColor(0xCF7C6757, 0x507C6757, 0xCF7C6757);
		}
		
		/**
		 * Construct using existing Canvas
		 * @param Canvas : Canvas to draw on 
		 */
		PieDrawer(Canvas canvas){
			mBitmap = null;
			mCanvas = canvas;
			initBrush();						
			setColor(0xCF7C6757, 0x507C6757, 0xCF7C6757);
		}
		
		/**
		 * Initialize 3 brushes: Idle, System and User
		 */
		void initBrush(){
			// Idle is an outline-only stroke while system and user are filled; this must run
			// before setColor(), which dereferences all three paints.
			mIdlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mIdlePaint.setStyle(Style.STROKE);
			mIdlePaint.setStrokeWidth(3.0F);
			mSystemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mSystemPaint.setStyle(Style.FILL_AND_STROKE);
			mUserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mUserPaint.setStyle(Style.FILL_AND_STROKE);
		}
		
		/**
		 * Set color of 3 brushes and save it
		 * @param idle color
		 * @param system color
		 * @param user color
		 */
		void setColor(int idle, int system, int user){
			mIdlePaint.setColor(idle);
			mSystemPaint.setColor(system);
			mUserPaint.setColor(user);			
		}
		
		/**
		 * Draw pie using default bitmap/canvas
		 * @param system amount
		 * @param user amount
		 * @return default bitmap
		 */
		Bitmap draw(int system, int user){
			// Uses mCanvas, so it depends on a constructor that supplied a canvas or bitmap.
			return draw(mCanvas, system, user);
		}
		
		/**
		 * Draw pie with input canvas
		 * @param canvas : canvas to draw on
		 * @param systemPercent : system amount (scale 1-100)
		 * @param userPercent : user amount (scale 1-100)
		 * @return default bitmap
		 */
		Bitmap draw(Canvas canvas, int systemPercent, int userPercent){
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			int size = Math.min(width, height);
			RectF oval = new RectF(2 + (width-size)/2, 2 + (height-size)/2, width - (2 + (width-size)/2),
					height - (2 + (height-size)/2));
			
			canvas.drawColor(0xffffff, Mode.CLEAR);
			
			// System and user are combined into one wedge from 12 o'clock, e.g. 12 + 30 gives
			// 42*360/100 = 151 degrees.
			canvas.drawArc(oval, -90, 360 * (systemPercent+userPercent)/100, true, mSystemPaint);
			canvas.drawOval(oval, mIdlePaint);			
				
			// This is the backing bitmap, which is null when the drawer was built with the no-arg
			// or canvas constructor.
			return mBitmap;
		}
	}
	
	/**
	 * Memory information
	 */
	MemInfo mMemInfo;
	
	/**
	 * CPU information
	 */
	CPUInfo mCPUInfo;
	
	/**
	 * CPU Usage Pie View
	 */
	PieView mPieView;
	
	/**
	 * Memory Usage Pie View
	 */
	PieViewMem mPieViewMem;
	
	/**
	 * Application Usage Pie View
	 */
	PieViewMem mAppView;
	
	/**
	 * Simple donut view using generic Pie View
	 */
	GenericPieView mFolderUsageView;
	
	/**
	 * PieDrawer for CPU View and Memory View
	 */
	PieDrawer mPieDrawer;

	/** timer message for update CPU/Memory Usage Status */
	final int MSG_TIMER = 1;
	
	/** message for update # of Application Stat */
	final int MSG_APP_COUNT = 2;
	
	/** message for update # of Folder Stat */
	final int MSG_FOLDER_COUNT = 3;
	
	/** message for update # of Application Folder Usage Stat */
	final int MSG_APP_FOLDERING = 4;
	
	/**
	 * Handler for activity operations...
	 * Several timer messages
	 */
	Handler mHandler = new Handler(){		
		@Override
		public void handleMessage(Message msg) {
			// The MSG_* fields are final ints with constant initializers, which is why they are
			// valid case labels here.
			switch(msg.what){
			case MSG_TIMER:
				// Must run before the scaled percentages are read, so the text and pie show the
				// new sample.
				mCPUInfo.update();
				((TextView)findViewById(R.id.textViewCPU)).setText(String.valueOf(mCPUInfo.mScaledSystemPercent[0]+mCPUInfo.mScaledUserPercent[0]));
				mPieView.invalidate();
				
				// arg1 counts ticks: onResume starts at 10, so the first tick refreshes memory and
				// resets to -1; the next ticks carry 0..8 and the one carrying 9 refreshes again,
				// i.e. every tenth 3-second tick (about 30 s).
				if (msg.arg1 > 8){
					((TextView)findViewById(R.id.textViewMem)).setText(String.valueOf(mMemInfo.getAvailableMemoryInKB()/1024));
					// Used share in percent, e.g. 1,000,000 KB total with 250,000 KB available
					// gives 75; the text above shows available memory in MB (250000/1024 = 244).
					mPieViewMem.setAmount((mMemInfo.mTotalMemory-mMemInfo.getAvailableMemoryInKB())*100/mMemInfo.mTotalMemory);
					mPieViewMem.invalidate();
					msg.arg1 = -1;
				}
				
				// Re-arms itself every 3 s with the incremented counter; only removeMessages() in
				// onPause ends the loop.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIMER, msg.arg1+1, 0), 3000);
				break;
				
			case MSG_APP_COUNT:
				((TextView)findViewById(R.id.textViewTotal)).setText(String.valueOf(msg.arg1));
				break;
			case MSG_FOLDER_COUNT:
				((TextView)findViewById(R.id.textViewFolders)).setText(String.valueOf(msg.arg1));
				break;
			case MSG_APP_FOLDERING:
				((TextView)findViewById(R.id.TextViewFoldering)).setText(String.valueOf(msg.arg1));
				// arg1 already holds a percentage capped at 100 by the sender.
				mAppView.setAmount(msg.arg1);
				mAppView.invalidate();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature has to be requested before setContentView() adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stat);
		
		Intent intent = getIntent();
		
		// Each early exit still pushes the due time forward by 18 hours before closing.
		if (intent == null){
			extendDue(this);
			finish();
			return;
		}
			
		// The flattened rect written by check(); if parsing yields null there is nothing to
		// position against, so the screen closes.
		mSourceRect = Rect.unflattenFromString(intent.getStringExtra("ActivityItem:mRect"));
		if (mSourceRect == null){
			extendDue(this);
			finish();
			return;
		}
			
		try {
			String text = intent.getStringExtra("ActivityItem:mIntent");
			// Rebuilds the item from the extras written by check(); a missing intent string
			// becomes a null intent instead of a parse.
			mItem = new ActivityItem(intent.getIntExtra("ActivityItem:_id", 0),
					text == null ? null : Intent.parseUri(text, 0),
					intent.getStringExtra("ActivityItem:mLabel"),
					intent.getStringExtra("ActivityItem:mActivityName"),
					intent.getStringExtra("ActivityItem:mPackageName"),
					intent.getIntExtra("ActivityItem:mType", 0));
		} catch (URISyntaxException e) {
			extendDue(this);
			finish();
			return;
		}
		
		// Resources have to be set up before mItem.getIcon() is called further down.
		ActivityItem.initResources(getResources());
		
		SharedPreferences settingsActivity = PreferenceManager.getDefaultSharedPreferences(this);
		
		int scroll = settingsActivity.getInt("scrollType", 0);
		int window = settingsActivity.getInt("windowType", 0);
		int bubble = settingsActivity.getInt("bubbleType", 0);
		int mac = settingsActivity.getInt("macType", 0);
		int metro = settingsActivity.getInt("metroType", 0);
		
		// Turns usage counts into whole percentages, e.g. counts 1,1,1,0,0 give 33,33,33,0,0 after
		// truncation.
		int total = scroll + window + bubble + mac + metro;
		if (total != 0){
			scroll = (int)(100f*scroll/total);
			window = (int)(100f*window/total);
			bubble = (int)(100f*bubble/total);
			mac = (int)(100f*mac/total);
			metro = (int)(100f*metro/total);
		
			// The last non-zero share absorbs the truncation loss so the parts add to 100; in the
			// example bubble becomes 100-33-33 = 34.
			if (metro != 0){
				metro = 100 - mac - scroll - window - bubble;
			}
			else if (mac != 0){
				mac = 100 - scroll - window - bubble;
			}
			else if ( bubble != 0){
				bubble = 100 - scroll - window;
			}
			else if ( window != 0 ){
				window = 100 - scroll;
			}
		}
		
		// With no recorded usage a single one-color part of 100% is drawn; otherwise five colors
		// match the five shares in order.
		mFolderUsageView = new GenericPieView(this, 0xffffffff, total == 0 ?  new int[] {0xff008000} : new int[] {0xff000000, 0xff606060, 0xffb0b0b0, 0xffe0e0e0, 0xffffffff});
		mFolderUsageView.setParts(total == 0 ?  new int[] { 100 } : new int[] { scroll, window, bubble, mac, metro });
		mFolderUsageView.setDrawingCacheEnabled(true);
		mFolderUsageView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		((LinearLayout)findViewById(R.id.linearLayoutFolderUsage)).addView(mFolderUsageView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// One drawer is shared by all three usage pies, and its colors replace the constructor
		// defaults for all of them.
		mPieDrawer = new PieDrawer();
		mPieDrawer.setColor(0xffffffff, 0xffffffff, 0xffffffff);
		
		// Both info objects exist before the views that read them are built and before onResume
		// starts the timer.
		mCPUInfo = new CPUInfo();
		mMemInfo = new MemInfo(this);
		mPieView = new PieView(this, mPieDrawer, mCPUInfo);
		mPieView.setDrawingCacheEnabled(true);
		mPieView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		((LinearLayout)findViewById(R.id.linearLayoutCPU)).addView(mPieView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		mPieViewMem = new PieViewMem(this, mPieDrawer);
		mPieViewMem.setDrawingCacheEnabled(true);
		mPieViewMem.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		((LinearLayout)findViewById(R.id.linearLayoutMEM)).addView(mPieViewMem, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// The application-usage pie reuses the memory view class, since it also shows a single
		// percentage.
		mAppView = new PieViewMem(this, mPieDrawer);
		mAppView.setDrawingCacheEnabled(true);
		mAppView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		((LinearLayout)findViewById(R.id.linearLayoutApp)).addView(mAppView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// The donate image is optional in the layout, so it is looked up before a listener is
		// attached.
		if (findViewById(R.id.imageDonate) != null)	{
			findViewById(R.id.imageDonate).setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					String packageName = "personal.jhjeong.app.appfolder";
					String url = "https://market.android.com/details?id=" + packageName;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		}
	
		((ImageView)findViewById(R.id.imageViewUser)).setImageBitmap(mItem.getIcon(this, getPackageManager()));
		// Dispatches on the item type to launch what the user tapped, then closes this screen.
		findViewById(R.id.imageViewUser).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// item types: 0 application, 1 bookmark, 2 contact, 4 folder
				if (mItem.getType() == ActivityItem.TYPE_APPLICATION){
					try {
						Intent intent = new Intent(Intent.ACTION_MAIN, null);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						// Launches the stored activity by explicit component as a launcher start,
						// in a new task since the stat screen finishes right after.
						intent.setComponent(new ComponentName(mItem.getPackageName(), mItem.getActivityName()));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						MyToast.show(ApplicationFolderStat.this, getString(R.string.activity_missing_label, mItem.getLabel()));
					} catch (SecurityException e) {
						MyToast.show(ApplicationFolderStat.this, getString(R.string.security_warning, mItem.getLabel()));
					} catch (Exception e) {
						MyToast.show(ApplicationFolderStat.this, getString(R.string.launch_warning, mItem.getLabel()));
					}
				} else if (mItem.getType() == ActivityItem.TYPE_BOOKMARK) {
					try {
						// Only a missing browser is caught here; other exceptions from parsing or
						// launching are not handled in this branch.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mItem.getBookmarkURL()));
						browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(browserIntent);
					} catch (ActivityNotFoundException e) {
						MyToast.show(ApplicationFolderStat.this, getString(R.string.browser_missing_label));						
					} 
				} else if (mItem.getType() == ActivityItem.TYPE_CONTACT){
					int contactType = mItem.getContactType();
					// Contact type 1 calls directly, 2 opens SMS, and any other value opens the
					// contact menu at the source rectangle's position and size.
					if (contactType == 1){
						ContactMenuActivity.makeCall(ApplicationFolderStat.this, mItem.getContactNumber());
					} else if (contactType == 2){
						ContactMenuActivity.openSMS(ApplicationFolderStat.this, mItem.getContactNumber());
					} else {
						Intent intent = new Intent(ApplicationFolderStat.this, ContactMenuActivity.class);
						intent.putExtra("number", mItem.getContactNumber());
						intent.putExtra("centerX", mSourceRect.left);
						intent.putExtra("centerY", mSourceRect.top);
						intent.putExtra("centerWidth", mSourceRect.width());
						intent.putExtra("centerHeight", mSourceRect.height());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				} else if (mItem.getType() == ActivityItem.TYPE_SHORTCUT){
					try {
						// The shortcut's own stored intent is reused, and the folder bounds are
						// added as extras before launching.
						Intent intent = mItem.getIntent();
				    	intent.putExtra("folderLeft", mSourceRect.left);
		                intent.putExtra("folderTop", mSourceRect.top);
		                intent.putExtra("folderRight", mSourceRect.right);
		                intent.putExtra("folderBottom", mSourceRect.bottom);
				    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    startActivity(intent);
					} catch (ActivityNotFoundException e) {
						MyToast.show(ApplicationFolderStat.this, getString(R.string.activity_missing_label, mItem.getLabel()));
					} catch (SecurityException e) {
						MyToast.show(ApplicationFolderStat.this, getString(R.string.security_warning, mItem.getLabel()));
					} catch (Exception e) {
						MyToast.show(ApplicationFolderStat.this, getString(R.string.launch_warning, mItem.getLabel()));
					}			    	
				}
				// Reached for every type, including unmatched ones and after a failed launch that
				// showed a toast.
				finish();
			}
		});
		
		// The user panel appears with its animation 3 seconds after creation.
		findViewById(R.id.linearLayoutUser).postDelayed(new Runnable(){
			@Override
			public void run() {
				findViewById(R.id.linearLayoutUser).setVisibility(View.VISIBLE);
				findViewById(R.id.linearLayoutUser).startAnimation(AnimationUtils.loadAnimation(ApplicationFolderStat.this, R.anim.show_ani3));
			}
		}, 3000);
		
		// Calling run() directly executes this synchronously on the UI thread inside onCreate; the
		// messages it sends are handled once onCreate returns.
		new Runnable(){
			@Override
			public void run() {
				PackageManager pm = getPackageManager();
				List<ResolveInfo> list = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0); 
				int count = 0;
				ApplicationGroupSQLiteAdapter applicationGroupDataBaseHelper = new ApplicationGroupSQLiteAdapter(ApplicationFolderStat.this);
				applicationGroupDataBaseHelper.open();
				
				Cursor cursor = applicationGroupDataBaseHelper.queryMeta();
				if (cursor != null){
					// Number of rows from queryMeta() is shown as the folder count.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_FOLDER_COUNT, cursor.getCount(), 0));
					cursor.close();
				}
				
				mHandler.sendMessage(mHandler.obtainMessage(MSG_APP_COUNT, list.size(), 0));
				cursor = applicationGroupDataBaseHelper.queryPackages(); 
				if (cursor != null){
					if (cursor.moveToFirst()){
						String lastpkg = "";
						while(!cursor.isAfterLast()){
							String name = cursor.getString(6);
							// Counts changes of name between consecutive rows, ignoring case, so
							// rows A, a, B count 2; this relies on the rows arriving grouped by
							// name.
							if (lastpkg.compareToIgnoreCase(name) != 0){
								lastpkg = name;
								count++;
							}
							cursor.moveToNext();
						}
					}
					cursor.close();
				}
				
				// Share of launcher apps placed in folders, e.g. 30 of 120 gives 25, capped at
				// 100.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_APP_FOLDERING, Math.min(100,count*100/list.size()), 0));
				applicationGroupDataBaseHelper.close();
			}}.run();
				
		WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();		
		// Ads load only when the display is taller than 480 px; otherwise the ad area is hidden.
		if (d.getHeight() > 480){
			if (findViewById(R.id.ad) != null)	{
				((AdView)findViewById(R.id.ad)).loadAd(new AdRequest());
				((AdView)findViewById(R.id.ad)).setAdListener(new AdListener(){
					@Override
					public void onDismissScreen(Ad arg0) {
						// Closing the ad screen grants the longer 36-hour extension.
						extendLongDue(ApplicationFolderStat.this);
					}
					@Override
					public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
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
		}else{
			if (findViewById(R.id.adsLayout) != null){
				findViewById(R.id.adsLayout).setVisibility(View.GONE);
			}
		}
		MyToast.show(this, R.string.promotion_label);
	}	
	
	@Override
	protected void onPause() {
		// Stops the refresh loop while the screen is hidden; onResume restarts it.
		mHandler.removeMessages(MSG_TIMER);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Starting arg1 at 10 makes the first tick, one second later, refresh memory as well as
		// CPU.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIMER, 10, 0), 1000);
		super.onResume();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Opens this stat screen only when Key() returns false and the due time has passed, first
	 * extending the due time by 18 hours, and returns true only in that case; the item and rect
	 * travel as extras that onCreate reads back.
	 */
	static boolean check(Context context, ActivityItem item, Rect rect){
		
		if ( !ApplicationFolderManager.Key(context) &&
				isExpired(context)){
			
			extendDue(context);
			
			Intent intent = new Intent(context, ApplicationFolderStat.class);
			intent.putExtra("ActivityItem:_id", item._id);
			if (item.mIntent != null){
				// The intent is stored as a URI string so onCreate can rebuild it with
				// Intent.parseUri().
				intent.putExtra("ActivityItem:mIntent", item.mIntent.toUri(0));
			}
			intent.putExtra("ActivityItem:mLabel", item.mLabel);
			intent.putExtra("ActivityItem:mActivityName", item.mActivityName);
			intent.putExtra("ActivityItem:mPackageName", item.mPackageName);
			intent.putExtra("ActivityItem:mType", item.mType);
			// Flattened so it fits in a string extra; onCreate turns it back into a Rect.
			intent.putExtra("ActivityItem:mRect", rect.flattenToString());			
			
			context.startActivity(intent);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * With no stored due time it stores now plus seven days and reports not expired; otherwise it
	 * is expired only once the clock is past the stored time.
	 */
	static boolean isExpired(Context context){
		long currentDate = new Date().getTime();
		
		long due = PreferenceManager.getDefaultSharedPreferences(context).getLong("dueTime", 0);

		if (due == 0){
			long dueDate = new Date().getTime();
			// Computed in int arithmetic; 1000*60*60*24*7 = 604,800,000 ms, which fits within int
			// range before being added to the long.
			dueDate += 1000 * 60 * 60 * 24 * 7;
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("dueTime", dueDate).commit();
		} else if (currentDate > due){
			return true;
		}
		
		return false;
	}
	
	static void extendDue(Context context){
		long dueDate = new Date().getTime();
		// 18 hours (64,800,000 ms) from now, which replaces any later due time already stored.
		dueDate += 1000 * 60 * 60 * 18;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("dueTime", dueDate).commit();
	}
	
	static void extendLongDue(Context context){
		long dueDate = new Date().getTime();
		
		// The thanks toast goes with the longer 36-hour extension (129,600,000 ms).
		MyToast.show(context, R.string.thanks_label);
		
		dueDate += 1000 * 60 * 60 * 36;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("dueTime", dueDate).commit();
	}
}
