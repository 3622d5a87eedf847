/*
 * Drives a second, larger widget variant that shows the group plus labelled entries for its first
 * three apps. It follows the same flow as ApplicationFolderWidget: onUpdate runs the shared
 * version check, then rebuilds each widget from the link, meta and package rows. It reuses that
 * class's static constants and helpers for the folder icon, count bubble, margins and link
 * cleanup. It uses the widget2 layouts instead and sends widgetType 1 in the click intent.
 */
package personal.jhjeong.app.appfolderlite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

public class ApplicationFolderWidgetExt extends AppWidgetProvider
{
	static final String TAG = "ApplicationFolderWidgetExt";
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                        int[] appWidgetIds)
    {
    	super.onUpdate(context, appWidgetManager, appWidgetIds);
    	// Shares the version check with the plain widget, so either provider's update can trigger
    	// the cache clear.
    	ApplicationFolderWidget.checkUpdate(context);
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }
    
    @Override
    public void onDeleted (Context context, int[] appWidgetIds)
    {
        // Links for both widget kinds are kept in the same table through
        // ApplicationGroupSQLiteAdapter, so the plain widget's cleanup serves here too.
        ApplicationFolderWidget.cleanUpDB(context, appWidgetIds);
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
        	// Each widget is updated inside its own try, so one failure does not stop the rest.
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
        ApplicationGroupSQLiteAdapter adapter;
        Cursor cursor;
        boolean listIsOK = false;
        // Stays -1 when no link row exists, which skips the group queries and routes the click to
        // ApplicationFolderManager.
        int id = -1;
        String groupTitle = context.getString(R.string.new_label);
        String groupDescription = "";
        int groupIcon = -1;
        int nPackages = 0;
        int nCount = 1;
        int nIntent = 0;
        int mTop;
        int mBottom;
        Bitmap[] mIcons = (Bitmap[])null;
        // Parallel to mIcons: slot i holds the label of the app whose icon is in mIcons[i].
        String[] mLabels = (String[])null;
        SharedPreferences prefs;
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mTop = prefs.getInt("marginTop", 0);
        mBottom = prefs.getInt("marginBottom", 0);
        boolean smallerIcons = prefs.getBoolean("smallerIcon", false);
        
        ActivityItem.initResources(context.getResources());
        try{
        	adapter = new ApplicationGroupSQLiteAdapter(context);
	    	adapter.open();
			cursor = adapter.queryLink( appWidgetId );
			if( cursor != null ){
				listIsOK = cursor.moveToFirst();
				if( listIsOK ) {
					// Link row columns 2, 4 and 5 give the group id, bubble count and open mode,
					// as in the plain widget.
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
				cursor = adapter.queryPackages( id );
				if( cursor != null ){
					nPackages = cursor.getCount();
					// Unlike the plain widget, icons and labels are loaded for every icon style,
					// because the three labelled entries need them even without the grid.
					if( nPackages > 0 ){
						PackageManager pm = context.getPackageManager();
						
						mIcons = new Bitmap[Math.min(nPackages, ApplicationFolderWidget.nIcons)];
						mLabels = new String[Math.min(nPackages, ApplicationFolderWidget.nIcons)];
		    	        listIsOK = cursor.moveToFirst();	
						
		    	        // Fills at most ApplicationFolderWidget.nIcons (9) slots; for example, 5
		    	        // packages fill slots 0–4.
		    	        for( int i = 0; i < nPackages && i < ApplicationFolderWidget.nIcons; i++) {
		    	        	ActivityItem item = new ActivityItem(cursor);
		    	        	mIcons[i] = item.getIcon(context, pm, 20);
		    	        	mLabels[i] = item.getLabel();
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
        }
        
        try{
        	if( groupIcon >= ApplicationFolderWidget.iPhone_Style ){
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
        		Bitmap cacheBitmap = ApplicationFolderWidget.getFolderIcon(context, groupIcon, groupDescription);
        		if( smallerIcons )
        			views = new RemoteViews(context.getPackageName(), R.layout.widget2_s);
        		else
        			views = new RemoteViews(context.getPackageName(), R.layout.widget2);

        		views.setViewVisibility(R.id.linearIconLayout, View.VISIBLE);
        		views.setViewVisibility(R.id.imageUserMargin, (groupIcon == ApplicationFolderWidget.iPhone_Style_User)? View.GONE : View.INVISIBLE);
        		if( cacheBitmap != null )
        			views.setImageViewBitmap(R.id.ImageIcon, cacheBitmap);
        		else 
        			views.setImageViewResource( R.id.ImageIcon, R.drawable.error);
        		for( int i = 0; i < imgId.length; i++ ){
        			// Guarding with i < nPackages keeps the index within mIcons, whose length is
        			// min(nPackages, 9).
        			if( i < nPackages && mIcons != null && mIcons[i] != null ){
        				views.setViewVisibility(imgId[i], View.VISIBLE);
        				views.setImageViewBitmap(imgId[i], mIcons[i]);
        			}else{
        				views.setViewVisibility(imgId[i], View.INVISIBLE );
        			}
        		}
        	}else{
        		Bitmap cacheBitmap = ApplicationFolderWidget.getFolderIcon(context, groupIcon, groupDescription);
        		if( smallerIcons )
        			views = new RemoteViews(context.getPackageName(), R.layout.widget2_s);
        		else
        			views = new RemoteViews(context.getPackageName(), R.layout.widget2);
        		
            	views.setViewVisibility(R.id.linearIconLayout, View.GONE);
            	if( cacheBitmap != null )
            		views.setImageViewBitmap(R.id.ImageIcon, cacheBitmap);
            	else
            		views.setImageViewResource( R.id.ImageIcon, R.drawable.error);
            	
        	}
    		// nPackages > k means the arrays were allocated with more than k slots, so index k is
    		// in range. With 2 packages, entries 0 and 1 are shown and entry 2 is made INVISIBLE.
    		if( nPackages > 0 ){
    			views.setViewVisibility( R.id.LinearLayoutIcon0, View.VISIBLE );
    			views.setImageViewBitmap( R.id.ImageIcon0, mIcons[0]);
    			views.setTextViewText( R.id.TextApp0, mLabels[0]);
    		}else{
    			views.setViewVisibility( R.id.LinearLayoutIcon0, View.INVISIBLE );
    		}
    		if( nPackages > 1 ){
    			views.setViewVisibility( R.id.LinearLayoutIcon1, View.VISIBLE );
    			views.setImageViewBitmap( R.id.ImageIcon1, mIcons[1]);
    			views.setTextViewText( R.id.TextApp1, mLabels[1]);
    		}else{
    			views.setViewVisibility( R.id.LinearLayoutIcon1, View.INVISIBLE );
    		}
    		if( nPackages > 2 ){
    			views.setViewVisibility( R.id.LinearLayoutIcon2, View.VISIBLE );
    			views.setImageViewBitmap( R.id.ImageIcon2, mIcons[2]);
    			views.setTextViewText( R.id.TextApp2, mLabels[2]);
    		}else{
    			views.setViewVisibility( R.id.LinearLayoutIcon2, View.INVISIBLE );
    		}
        }catch(RuntimeException e){
        	e.printStackTrace();
        	// After a runtime failure a bare widget2 layout is built, so the title, count and
        	// click steps below still have views to fill.
        	groupTitle = "Fix me!";
        	if( smallerIcons )
        		views = new RemoteViews(context.getPackageName(), R.layout.widget2_s);
    		else
    			views = new RemoteViews(context.getPackageName(), R.layout.widget2);
        }
        
        // Pick the activity that opens this folder, based on the stored open mode
        Intent mainIntent;
        // Same open-mode mapping as the plain widget: values come in pairs per activity, and
        // unlisted values open FolderActivity.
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
        // The per-widget data URI keeps PendingIntents with request code 0 apart across widgets.
        mainIntent.setData( Uri.withAppendedPath( Uri.parse("ApplicationGroup://id/"), String.valueOf(appWidgetId)));
        
        mainIntent.putExtra("widgetId", appWidgetId );
    	// Type 1 marks the extended widget; the plain provider sends 0.
    	mainIntent.putExtra("widgetType", 1 );
    	
		views.setTextViewText(R.id.TextCount, String.valueOf(nPackages) );        
		// Both label views are hidden first, and the widgetBgColor preference (default true) picks
		// which one shows a non-empty title.
		views.setViewVisibility(R.id.TextLabel, View.GONE );
		views.setViewVisibility(R.id.TextLabel2, View.GONE );
		if( groupTitle.length() != 0 ){
            if( prefs.getBoolean("widgetBgColor", true) ){
        		views.setTextViewText(R.id.TextLabel, groupTitle);
        		views.setViewVisibility(R.id.TextLabel, View.VISIBLE );
            }else{
        		views.setTextViewText(R.id.TextLabel2, groupTitle);
        		views.setViewVisibility(R.id.TextLabel2, View.VISIBLE );            	
            }
		}
        
        views.setImageViewResource( R.id.ImageCount, ApplicationFolderWidget.getBubbleIcon(nCount));
        // A count of 0 hides both the bubble image and the count text.
        if( nCount == 0 ) {
        	views.setViewVisibility(R.id.TextCount, View.INVISIBLE );
        	views.setViewVisibility(R.id.ImageCount, View.INVISIBLE );
        }else{
        	views.setViewVisibility(R.id.TextCount, View.VISIBLE );
        	views.setViewVisibility(R.id.ImageCount, View.VISIBLE );
        }
        // Non-zero margin preferences become blank spacers, 1 pixel wide and of the stored height;
        // zero removes them.
        if( mTop != 0 ){
        	views.setImageViewBitmap( R.id.imageTopMargin, ApplicationFolderWidget.getMargin(mTop));
        	views.setViewVisibility( R.id.imageTopMargin, View.VISIBLE );
        }else{
        	views.setViewVisibility( R.id.imageTopMargin, View.GONE );
        }
        if( mBottom != 0 ){
        	views.setImageViewBitmap( R.id.imageBottomMargin, ApplicationFolderWidget.getMargin(mBottom));
        	views.setViewVisibility( R.id.imageBottomMargin, View.VISIBLE );
        }else{
        	views.setViewVisibility( R.id.imageBottomMargin, View.GONE );
        }
                
        // The click target is bound last, just before the finished views are pushed to this widget
        // id.
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT ));
        // Tell the AppWidgetManager to perform an update on the current app widget
        
        appWidgetManager.updateAppWidget(appWidgetId, views );
    }
    
}
