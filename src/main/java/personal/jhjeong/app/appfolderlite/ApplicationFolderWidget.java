/*
 * Builds and refreshes the home-screen widget for each app group: each widget's view is rebuilt
 * from database records and given a click action. onUpdate first runs checkUpdate, which clears
 * cached files when the installed versionCode rises. It then calls updateWidget for each widget
 * id. updateWidget reads the link row for the widget id, then the meta and package rows for the
 * group id. From these it fills the layout with the folder icon, the small-icon grid, the title,
 * the count bubble and the margin spacers. It also attaches a PendingIntent whose target activity
 * depends on the stored open mode. onDeleted drops the link rows, and the static helpers here are
 * also called by ApplicationFolderWidgetExt.
 */
package personal.jhjeong.app.appfolderlite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

public class ApplicationFolderWidget extends AppWidgetProvider
{
	static final String TAG = "ApplicationFolderWidget";
	
	/**
	 * A groupIcon at or above this value selects the small-icon grid. In getFolderIcon, this
	 * value, +1 and +2 pick the built-in folder drawables, and any larger value loads a bitmap
	 * from the path held in the group description.
	 */
	static final int iPhone_Style = 999;
	/**
	 * When the group icon equals this value, imageUserMargin is set to GONE instead of INVISIBLE,
	 * so it no longer takes layout space.
	 */
	static final int iPhone_Style_User = 1099;
	/**
	 * Caps how many package icons are decoded; it matches the nine imageSmallIcon views filled
	 * below.
	 */
	static final int nIcons = 9;
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                        int[] appWidgetIds)
    {
    	super.onUpdate(context, appWidgetManager, appWidgetIds);
    	// The version check runs before any widget is drawn, so cached files are cleared before
    	// this refresh whenever the versionCode has gone up.
    	checkUpdate(context);
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }
    
    @Override
    public void onDeleted (Context context, int[] appWidgetIds)
    {
    	// Links are removed before the base class is notified, so no row points at a widget that
    	// no longer exists.
    	cleanUpDB(context, appWidgetIds);
    	super.onDeleted(context, appWidgetIds);
    }
    
    static void updateWidgets(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds)
    {
    	final int N = appWidgetIds.length;

        // Perform the operation for all created widgets.
        for (int i=0; i<N; i++)
        {
        	int appWidgetId = appWidgetIds[i];
        	// Each widget has its own try, so an exception in one widget does not stop the others
        	// from updating.
        	try{
        		updateWidget( context, appWidgetManager, appWidgetId );
        	}catch (Exception e){
        		e.printStackTrace();
        	}
        	
        }
    }
    
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        RemoteViews views ;
        ApplicationGroupSQLiteAdapter adapter = null;
        Cursor cursor = null;
        boolean listIsOK = false;
        // Stays -1 when no link row exists. That leaves the group queries skipped and makes the
        // click open ApplicationFolderManager.
        int id = -1;
        String groupTitle = context.getString(R.string.new_label);
        String groupDescription = "";
        int groupIcon = -1;
        int nPackages = 0;
        // Defaults to 1, so a widget without a link row shows the gray bubble.
        int nCount = 1;
        int nIntent = 0;
        int mTop;
        int mBottom;
        Bitmap[] mIcons = (Bitmap[])null;
        SharedPreferences prefs;
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mTop = prefs.getInt("marginTop", 0);
        mBottom = prefs.getInt("marginBottom", 0);
        boolean smallerIcons = prefs.getBoolean("smallerIcon", false);
        
        // Resources are set up before any ActivityItem is built below.
        ActivityItem.initResources(context.getResources());
        try{
        	adapter = new ApplicationGroupSQLiteAdapter(context);
	    	adapter.open();
			// Columns 2, 4 and 5 of the link row give the group id, the bubble count and the open
			// mode used to pick the click activity.
			cursor = adapter.queryLink( appWidgetId );
			if( cursor != null ){
				listIsOK = cursor.moveToFirst();
				if( listIsOK ) {
					id = cursor.getInt(2);
					nCount = cursor.getInt(4);
					nIntent = cursor.getInt(5);
				}
				cursor.close();
			}
			if( id != -1 ){
				cursor = adapter.queryMeta( id );		
				if( cursor != null){
					listIsOK = cursor.moveToFirst();
					if( listIsOK ) {
						groupTitle = cursor.getString(2);
						groupDescription = cursor.getString(3);
						groupIcon = cursor.getInt(4); 
					}
					cursor.close();
				}
				// nPackages is the full row count and is shown in TextCount, even though at most
				// nIcons icons are decoded.
				cursor = adapter.queryPackages( id );
				if( cursor != null ){
					nPackages = cursor.getCount();
					// Icons are decoded only for the grid style; otherwise mIcons stays null and
					// every small-icon slot is hidden.
					if( groupIcon >= iPhone_Style && nPackages > 0 ){
						PackageManager pm = context.getPackageManager();
						
						mIcons = new Bitmap[Math.min(nPackages, nIcons)];
		    	        listIsOK = cursor.moveToFirst();	
						
		    	        // Stops at min(nPackages, 9). For example, 12 packages decode 9 icons
		    	        // while the count text still shows 12.
		    	        for( int i = 0; i < nPackages && i < nIcons; i++) {
		    	        	ActivityItem item = new ActivityItem(cursor);
		    	        	mIcons[i] = item.getIcon(context, pm, 20);
		    	        	listIsOK = cursor.moveToNext();
		    	        }
					}
					cursor.close();
				}
			}
			adapter.close();
        }catch( SQLException e ){
        	e.printStackTrace();
        	groupTitle = "DB Fail!";
        	if( cursor != null ) cursor.close();
        	if( adapter != null ) adapter.close();
        }
        
        try{
        	if( groupIcon >= iPhone_Style ){
        		int[] imgId = {
        				R.id.imageSmallIcon0,
        				R.id.imageSmallIcon1,
        				R.id.imageSmallIcon2,
        				R.id.imageSmallIcon3,
        				R.id.imageSmallIcon4,
        				R.id.imageSmallIcon5,
        				R.id.imageSmallIcon6,
        				R.id.imageSmallIcon7,
        				R.id.imageSmallIcon8,
        		};
        		Bitmap cacheBitmap = getFolderIcon(context, groupIcon, groupDescription);
        		if( smallerIcons )
        			views = new RemoteViews(context.getPackageName(), R.layout.widget_s);
        		else
        			views = new RemoteViews(context.getPackageName(), R.layout.widget);
        		views.setViewVisibility(R.id.linearIconLayout, View.VISIBLE);
        		views.setViewVisibility(R.id.imageUserMargin, (groupIcon == iPhone_Style_User)? View.GONE : View.INVISIBLE);
        		if( cacheBitmap != null )
        			views.setImageViewBitmap(R.id.ImageIcon, cacheBitmap);
        		else 
        			views.setImageViewResource( R.id.ImageIcon, R.drawable.error);
        		// The i < nPackages test keeps the index inside mIcons, whose length is
        		// min(nPackages, 9). With 4 packages, slots 4–8 become INVISIBLE, which keeps
        		// their space in the layout.
        		for( int i = 0; i < imgId.length; i++ ){
        			if( i < nPackages && mIcons != null && mIcons[i] != null ){
        				views.setViewVisibility(imgId[i], View.VISIBLE);
        				views.setImageViewBitmap(imgId[i], mIcons[i]);
        			}else{
        				views.setViewVisibility(imgId[i], View.INVISIBLE );
        			}
        		}
        	}else{
        		Bitmap cacheBitmap = getFolderIcon(context, groupIcon, groupDescription);
        		if( smallerIcons )
        			views = new RemoteViews(context.getPackageName(), R.layout.widget_s);
        		else
        			views = new RemoteViews(context.getPackageName(), R.layout.widget);
            	views.setViewVisibility(R.id.linearIconLayout, View.GONE);
            	if( cacheBitmap != null )
            		views.setImageViewBitmap(R.id.ImageIcon, cacheBitmap);
            	else
            		views.setImageViewResource( R.id.ImageIcon, R.drawable.error);
            	
        	}
        }catch(RuntimeException e){
        	e.printStackTrace();
        	// After a runtime failure a bare layout is still built, so the steps below always have
        	// a views object to fill.
        	if( smallerIcons )
        		views = new RemoteViews(context.getPackageName(), R.layout.widget_s);
    		else
    			views = new RemoteViews(context.getPackageName(), R.layout.widget);
        	groupTitle = "Fix me";
        }
        
		views.setTextViewText(R.id.TextCount, String.valueOf(nPackages) );        
		// Both labels are hidden first, so at most one ends up visible. An empty title leaves both
		// hidden.
		views.setViewVisibility(R.id.TextLabel, View.GONE );
		views.setViewVisibility(R.id.TextLabel2, View.GONE );
		if( groupTitle.length() != 0 ){
            // The widgetBgColor preference (default true) decides which of the two label views
            // holds the title.
            if( prefs.getBoolean("widgetBgColor", true) ){
        		views.setTextViewText(R.id.TextLabel, groupTitle);
        		views.setViewVisibility(R.id.TextLabel, View.VISIBLE );
            }else{
        		views.setTextViewText(R.id.TextLabel2, groupTitle);
        		views.setViewVisibility(R.id.TextLabel2, View.VISIBLE );            	
            }
		}
        
        views.setImageViewResource( R.id.ImageCount, getBubbleIcon(nCount));
        // A count of 0 hides both the bubble image and the count text. getBubbleIcon would
        // otherwise give the ghost bubble.
        if( nCount == 0 ) {
        	views.setViewVisibility(R.id.TextCount, View.INVISIBLE );
        	views.setViewVisibility(R.id.ImageCount, View.INVISIBLE );
        }else{
        	views.setViewVisibility(R.id.TextCount, View.VISIBLE );
        	views.setViewVisibility(R.id.ImageCount, View.VISIBLE );
        }
        // A non-zero margin preference becomes a blank bitmap, 1 pixel wide and mTop pixels high,
        // whose height pads the top of the layout. A zero removes the spacer entirely.
        if( mTop != 0 ){
        	views.setImageViewBitmap( R.id.imageTopMargin, getMargin(mTop));
        	views.setViewVisibility( R.id.imageTopMargin, View.VISIBLE );
        }else{
        	views.setViewVisibility( R.id.imageTopMargin, View.GONE );
        }
        if( mBottom != 0 ){
        	views.setImageViewBitmap( R.id.imageBottomMargin, getMargin(mBottom));
        	views.setViewVisibility( R.id.imageBottomMargin, View.VISIBLE );
        }else{
        	views.setViewVisibility( R.id.imageBottomMargin, View.GONE );
        }
        
        // Pick the activity that opens this folder, based on the stored open mode
        Intent mainIntent;
        // Open modes come in pairs per activity; for example, 4 or 5 opens BubbleMenuActivity. Any
        // value not listed, such as 1, 3, 6 or 7, falls through to FolderActivity.
        if( id == -1 ){
        	mainIntent = new Intent( context, ApplicationFolderManager.class );		// Config
        }else if( nIntent == 0 || nIntent == 2 ){
        	mainIntent = new Intent( context, QuickMenuActivity.class );
        }else if( nIntent == 12 || nIntent == 13 ){
        	mainIntent = new Intent( context, QuickMenuActivity.class );
        }else if( nIntent == 4 || nIntent == 5 ){
        	mainIntent = new Intent( context, BubbleMenuActivity.class );
        }else if( nIntent == 8 || nIntent == 9 ){
        	mainIntent = new Intent( context, MacMenuActivity.class );
        }else if( nIntent == 10 || nIntent == 11 ){
        	mainIntent = new Intent( context, GridBubbleMenuActivity.class );
        }else if( nIntent == 14 || nIntent == 15 ){
        	mainIntent = new Intent( context, MetroActivity.class );
        }else{
        	mainIntent = new Intent( context, FolderActivity.class );				// Folder
        }
        // All widgets use request code 0, so the per-widget data URI is what keeps their
        // PendingIntents apart: intents that differ only in extras would be matched as the same
        // one. FLAG_UPDATE_CURRENT then refreshes the extras.
        mainIntent.setData( Uri.withAppendedPath( Uri.parse("ApplicationGroup://id/"), String.valueOf(appWidgetId)));
        
        mainIntent.putExtra("widgetId", appWidgetId );
    	// Type 0 marks this provider; ApplicationFolderWidgetExt sends 1.
    	mainIntent.putExtra("widgetType", 0 );
    	
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT ));
        // Tell the AppWidgetManager to perform an update on the current app widget
        
        appWidgetManager.updateAppWidget(appWidgetId, views );
    }
    
	/**
	 * Opens one adapter for the whole batch and removes the link row of each deleted widget id.
	 */
	static void cleanUpDB( Context context, int[] beingDeletedIds )
    {
		ApplicationGroupSQLiteAdapter adapter = new ApplicationGroupSQLiteAdapter(context);
		adapter.open();
		final int N = beingDeletedIds.length;
		for (int i=0; i<N; i++)
			adapter.removeLink( beingDeletedIds[i] );
		adapter.close();
    }
	
	/**
	 * Returns the default folder2 drawable when the named file does not exist. Otherwise it
	 * decodes the file, downsampling by powers of two when either side exceeds widgetIconSize.
	 */
	static Bitmap loadBitmap( Context context, String fullFileName, int widgetIconSize )
	{
		Bitmap bitmap = null;
		
		if( fullFileName != null && !(new File(fullFileName).exists()) )
			bitmap =  BitmapFactory.decodeResource( context.getResources(), R.drawable.folder2);
		else{
			int origWidth = getBitmapOfWidth(fullFileName);
			int origHeight = getBitmapOfHeight(fullFileName);
			if (origWidth > widgetIconSize || origHeight > widgetIconSize) {
				int scale = 1;
				int upperBound = Math.max(origWidth, origHeight);
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Halves until the larger side fits. For example, a 500×300 file with size 128
				// goes 500→250→125, so scale is 4 and decoding yields about 125×75.
				while( upperBound > widgetIconSize ){
					scale = scale * 2;
					upperBound /= 2;
				}
				opts.inSampleSize = scale;
				bitmap = BitmapFactory.decodeFile(fullFileName, opts);
			}else{
				bitmap = BitmapFactory.decodeFile(fullFileName);
			}
			// A file that exists but cannot be decoded also falls back to folder2.
			if (bitmap == null) {
				bitmap =  BitmapFactory.decodeResource( context.getResources(), R.drawable.folder2);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Picks the icon source from iconId. A negative id loads the file named in description. Ids
	 * below iPhone_Style index ApplicationFolderManager._mIcons, and out-of-range ids fall back to
	 * index 0. Ids 999–1001 give the folder drawables, and larger ids load the file. An
	 * OutOfMemoryError or a null result gives ActivityItem.mErrorIcon.
	 */
	static Bitmap getFolderIcon( Context context, int iconId, String description )
	{
		Bitmap bitmap;
		
		int WIDGET_ICON_SIZE = 128;			// maximum size of bitmap in widget
		
		try{
			if( iconId >= 0 ) {
				if( iconId >= iPhone_Style ){
					if( iconId == iPhone_Style ){
						bitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.folder );
					}else if( iconId == iPhone_Style + 1 ){
						bitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.folder2 );
					}else if( iconId == iPhone_Style + 2 ){
						bitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.folder3 );
					}else{
						bitmap = loadBitmap( context, description, 128 );
					}
					// This early return skips the 128-pixel rescale below for every style at or
					// above iPhone_Style.
					return bitmap;
				}else{
					if( iconId >= ApplicationFolderManager._mIcons.length )
						iconId = 0;
					bitmap =  BitmapFactory.decodeResource( context.getResources(), ApplicationFolderManager._mIcons[iconId]);
				}
			}else{
				bitmap = loadBitmap( context, description, 128 );
			}
			// Any result wider or taller than 128 is stretched to exactly 128×128, so its aspect
			// ratio is not kept.
			if (bitmap != null && (bitmap.getWidth() > WIDGET_ICON_SIZE || bitmap.getHeight() > WIDGET_ICON_SIZE)){
				bitmap = Bitmap.createScaledBitmap( bitmap, WIDGET_ICON_SIZE, WIDGET_ICON_SIZE, true);
			}
		}catch (OutOfMemoryError e){
			bitmap = null;
		}
		
		if( bitmap == null )
			bitmap = ActivityItem.mErrorIcon;
		
		return bitmap;
	}
	
	static int getBitmapOfWidth(String fileNameIcon) {
		int width = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decoding reads just the image header, so the size is learned without
			// allocating pixels. If an exception is thrown, 0 is returned.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileNameIcon, options);
			width = options.outWidth;
		} catch (Exception ex) {
		}
		return width;
	}

	static int getBitmapOfHeight(String fileNameIcon) {
		int height = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileNameIcon, options);
			height = options.outHeight;
		} catch (Exception ex) {
		}
		return height;
	}
	
	/**
	 * Counts 1–4 map to gray, red, blue and green; any other count, including 0 and 5, gets the
	 * ghost bubble.
	 */
	static int getBubbleIcon( int nCount )
	{
		return
		(nCount == 1 )
			? R.drawable.bubble_gray 
			: ( nCount == 2 )
			? R.drawable.bubble_red 
			: (nCount == 3 )
			? R.drawable.bubble_blue
			: (nCount == 4 )
			? R.drawable.bubble_green 
			: R.drawable.bubble_ghost;
	}
	
	static Bitmap getMargin( int imageSize )
	{
		Bitmap margin_bitmap;
		
		// Serves as an invisible spacer whose height sets the margin; imageSize has to be positive
		// for createBitmap.
		margin_bitmap = Bitmap.createBitmap(1, imageSize, Bitmap.Config.ARGB_8888 );
		return margin_bitmap;
	}

	/**
	 * Empties the naming table and deletes every app-private file except those whose name starts
	 * with "SHORTCUT.", then shows a toast.
	 */
	static void clearCache( Context context )
	{
		ApplicationGroupNamingSQLiteAdapter nameAdapter;
		String[] files;
		
		nameAdapter = new ApplicationGroupNamingSQLiteAdapter( context );
		files = context.fileList();
		
		nameAdapter.open();
		nameAdapter.deleteAll();
		nameAdapter.close();

		for( String file : files ){
			if( !file.startsWith("SHORTCUT.") )
				context.deleteFile( file );
		}
		// notify for cache cleared.
		MyToast.show(context,R.string.cache_cleared);        				
	}
	

	static void checkUpdate( Context context ){
		SharedPreferences   mSharedPreferences;
		PackageManager pm;
		PackageInfo packageInfo = null;
		int old_Ver;			
		int curr_Ver;					
		
		mSharedPreferences = context.getSharedPreferences("VER", 0);
		
	   	try {
   			pm = context.getPackageManager();
   			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
   			curr_Ver = packageInfo.versionCode;
	   		// On first run the stored value is 0, so any positive versionCode triggers one clear.
	   		// Exceptions are swallowed, so the widget refresh always goes on.
	   		old_Ver = mSharedPreferences.getInt("version", 0);
	   		if( old_Ver < curr_Ver ){
				clearCache( context );
	   			// The new version is stored only after clearCache returns, so a clear that throws
	   			// is tried again on the next update.
	   			mSharedPreferences.edit().putInt("version", curr_Ver).commit();
	   		}
		} catch (Exception e) {
		}	
	}
}
