/*
 * Renders a home-screen widget as a grid of up to sixteen tiles showing the contents of a folder
 * stored through ApplicationGroupSQLiteAdapter. Each update finds the widget's linked folder, its
 * label and its package count, and picks one of four layouts by that count. It then fills one tile
 * per stored item with an icon, an optional caption and a launch intent built by getIntent. An
 * unlinked widget gets a single click target that opens ApplicationFolderManager for that widget
 * id. Errors are caught per widget, so one failing instance does not stop the rest.
 */
package personal.jhjeong.app.appfolderlite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

public class ApplicationFolderWidgetTile extends AppWidgetProvider {

	static final String TAG = "ApplicationFolderWidgetTile";

	/**
	 * Tile containers indexed by slot; the same slot index selects the icon view in mViews and,
	 * for the first four slots, the caption in mTexts.
	 */
	static int[] mLayouts = { 
				R.id.layoutFavor0, R.id.layoutFavor1, R.id.layoutFavor2, R.id.layoutFavor3, 
				R.id.layoutFavor4, R.id.layoutFavor5, R.id.layoutFavor6, R.id.layoutFavor7,
	 			R.id.layoutFavor8, R.id.layoutFavor9, R.id.layoutFavor10, R.id.layoutFavor11, 
	 			R.id.layoutFavor12, R.id.layoutFavor13, R.id.layoutFavor14, R.id.layoutFavor15 		
	};

	/**
	 * Icon views per slot; mViews.length (16) is both the cap on items shown and the multiplier
	 * for pending-intent request codes.
	 */
	static int[] mViews = { 
				R.id.imageFavor0, R.id.imageFavor1, R.id.imageFavor2, R.id.imageFavor3, 
				R.id.imageFavor4, R.id.imageFavor5, R.id.imageFavor6, R.id.imageFavor7,
				R.id.imageFavor8, R.id.imageFavor9, R.id.imageFavor10, R.id.imageFavor11, 
				R.id.imageFavor12, R.id.imageFavor13, R.id.imageFavor14, R.id.imageFavor15 		
	};

	/**
	 * Only the first four slots have captions; later slots show an icon alone.
	 */
	static int[] mTexts = {
		R.id.textFavor0, R.id.textFavor1, R.id.textFavor2, R.id.textFavor3
	};
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// ApplicationFolderWidget.checkUpdate runs before any widget is redrawn.
		ApplicationFolderWidget.checkUpdate(context);
		
		updateWidgets(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		
		// Database cleanup for the removed ids happens before the superclass handler runs.
		ApplicationFolderWidget.cleanUpDB(context, appWidgetIds);

		super.onDeleted(context, appWidgetIds);
	}

	static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		/*
		 * Update individual widgets
		 */
		for (int widgetId : appWidgetIds)
			try {
				// An exception for one widget is printed and the loop moves on, so the remaining
				// ids still get updated.
				updateWidget(context, appWidgetManager, widgetId);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}						
	}
	
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {

		// -1 marks that no folder is linked; it stays -1 when the link query finds no row or
		// throws, and it selects the unlinked branch below.
		int folderId = -1;
		String label = context.getString(R.string.new_label);
		int numPackages = 0;
		
		// Shared ActivityItem resources are initialised before any item is built or its icon
		// loaded.
		ActivityItem.initResources(context.getResources());

		try {
			ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(context);
			db.open();
			
			//(1) get folder ID
			Cursor cursor = db.queryLink(widgetId);
			if(null != cursor) {
				// Column 2 of the link row is read as the folder id.
				if(cursor.moveToFirst())
					folderId = cursor.getInt(2);
				cursor.close();
			}
			//(2) get folder label
			if(-1 != folderId) {
				cursor = db.queryMeta(folderId);
				if(null != cursor) {
					if(cursor.moveToFirst())
						label = cursor.getString(2);
					cursor.close();
				}
				//(3) count packages
				cursor = db.queryPackages(folderId);
				if(null != cursor) {
					// Only the row count is used here; it drives the layout choice and the hiding
					// of unused slots below.
					numPackages = cursor.getCount();
					cursor.close();
				}
			}
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
			// On a database error the label shows this text, while folderId keeps whatever was
			// read before the failure.
			label = "DB Fail!";
		}
		
		// Adjust RemoteViews according to number of packages
		RemoteViews updateViews;		
		// Layout thresholds: fewer than 6 items uses metro5, 6–7 uses metro7, 8–11 uses metro11,
		// and 12 or more uses metro; for example, 9 items gives metro11.
		if (numPackages < 6)
			updateViews = new RemoteViews(context.getPackageName(), R.layout.metro5);
		else if (numPackages < 8)
			updateViews = new RemoteViews(context.getPackageName(), R.layout.metro7);
		else if (numPackages < 12)
			updateViews = new RemoteViews(context.getPackageName(), R.layout.metro11);
		else
			updateViews = new RemoteViews(context.getPackageName(), R.layout.metro);
		// Set background colors for matching metro layout
		updateViews.setImageViewBitmap(R.id.imageFace, getSolidBitmap(192, 255));		
		// These edge fills are black at alpha 153, darker than the white face above at alpha 192.
		updateViews.setImageViewBitmap(R.id.imageRight, getSolidBitmap(153, 0));		
		updateViews.setImageViewBitmap(R.id.imageBottom, getSolidBitmap(153, 0));		

		if (-1 == folderId) {
			// NOT linked
			Intent intent = new Intent(context, ApplicationFolderManager.class);
			// The widget id in the data URI makes each widget's intent distinct, so request code 0
			// can be shared without one widget's PendingIntent replacing another's extras.
			intent.setData(Uri.withAppendedPath(Uri.parse("ApplicationGroup://id/"), String.valueOf(widgetId)));
			intent.putExtra("widgetId", widgetId);
			intent.putExtra("widgetType", -1);
			updateViews.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(
					context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			ApplicationGroupSQLiteAdapter db = null;
			Cursor cursor = null;
			try {
				Intent intent = new Intent(context, ApplicationFolderManager.class);
				intent.setData(Uri.withAppendedPath(Uri.parse("ApplicationGroup://id/"), String.valueOf(widgetId)));
				intent.putExtra("widgetId", widgetId);
				intent.putExtra("widgetType", -1);
				// When a folder is linked, only the imageMyself view opens the manager; the tiles
				// get their own click targets below.
				updateViews.setOnClickPendingIntent(R.id.imageMyself, PendingIntent.getActivity(
						context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				
				updateViews.setTextViewText(R.id.textFolderName, label);
				
				db = new ApplicationGroupSQLiteAdapter(context);
				db.open();
				cursor = db.queryPackages(folderId);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						
						int count = 0;
						PackageManager pm = context.getPackageManager();
						do {
							// Each cursor row becomes an ActivityItem; application items get an
							// icon drawn by getBitmap at a size set by slot, and other types
							// supply their own icon.
							ActivityItem item = new ActivityItem(cursor);
							
							updateViews.setViewVisibility(mLayouts[count], View.VISIBLE);
							if (item.mType == ActivityItem.TYPE_APPLICATION)
								updateViews.setImageViewBitmap(mViews[count], getBitmap(pm, item.mPackageName, item.mActivityName, count));
							else
								updateViews.setImageViewBitmap(mViews[count], item.getIcon(context, pm));
							if (count < mTexts.length)
								updateViews.setTextViewText(mTexts[count], item.getLabel());
							
							// Each widget's slot has its own request code, so intents that differ only in
							// their extras keep them under FLAG_UPDATE_CURRENT.
							intent = getIntent(context, item);
							// For example, widget 3 at slot 2 gives request code 3 * 16 + 2 = 50.
							updateViews.setOnClickPendingIntent(mLayouts[count], PendingIntent.getActivity(
										context, widgetId * mViews.length + count, intent, PendingIntent.FLAG_UPDATE_CURRENT));

							// Stops after the sixteenth slot even if the cursor has more rows,
							// since the id arrays have no further entries.
							if (++count >= mViews.length)
								break;
							
						} while (cursor.moveToNext());

						// Slots left over in the chosen layout are hidden; for example, 3 items in
						// metro5 hides slots 3 and 4. The choice uses numPackages from the earlier
						// query, not the rows iterated here.
						if (numPackages < 6)
							for ( ; count < 5; ++count)
								updateViews.setViewVisibility(mLayouts[count], View.INVISIBLE);
						else if (numPackages < 8)
							for ( ; count < 7; ++count)
								updateViews.setViewVisibility(mLayouts[count], View.INVISIBLE);
						else if (numPackages < 12)
							for ( ; count < 11; ++count)
								updateViews.setViewVisibility(mLayouts[count], View.INVISIBLE);							
						else
							for ( ; count < 16; ++count)
								updateViews.setViewVisibility(mLayouts[count], View.INVISIBLE);
					}
					cursor.close();
				}				
				db.close();
			} catch (RuntimeException e) {
				e.printStackTrace();
				if (cursor != null) cursor.close();
				if (db != null) db.close();
				// Any runtime failure discards the views built so far and pushes a bare metro11
				// layout instead.
				updateViews = new RemoteViews(context.getPackageName(), R.layout.metro11);
			}
		}
		// Push update for this widget to the home screen
		appWidgetManager.updateAppWidget(widgetId, updateViews);
	}
	
	// Item types: 0 application, 1 bookmark, 2 contact, 4 folder
	static Intent getIntent(Context context, ActivityItem item) {		
		// Returns null for any item type not matched below.
		Intent intent = null;
		if (item.getType() == ActivityItem.TYPE_APPLICATION) {
			intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName(item.getPackageName(), item.getActivityName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if (item.getType() == ActivityItem.TYPE_BOOKMARK) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getBookmarkURL()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if (item.getType() == ActivityItem.TYPE_CONTACT) {
			int ct = item.getContactType();
			// Contact type 1 places a call, 2 opens a message to the number, and any other value
			// opens ContactMenuActivity with the number.
			if (ct == 1) {
				intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + item.getContactNumber()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if (ct == 2) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + item.getContactNumber()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				// All four position extras are zero because the Rect is empty.
				Rect pos = new Rect(0, 0, 0, 0);
				intent = new Intent(context, ContactMenuActivity.class);
				intent.putExtra("number", item.getContactNumber());
				intent.putExtra("centerX", pos.left);
				intent.putExtra("centerY", pos.top);
				intent.putExtra("centerWidth", pos.width());
				intent.putExtra("centerHeight", pos.height());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		} else if (item.getType() == ActivityItem.TYPE_SHORTCUT) {
			Rect pos = new Rect(0, 0, 0, 0);
			// The item's stored intent is returned with zero folder-bound extras added.
			intent = item.getIntent();					
			intent.putExtra("folderLeft", pos.left);
			intent.putExtra("folderTop", pos.top);
			intent.putExtra("folderRight", pos.right);
			intent.putExtra("folderBottom", pos.bottom);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}		
		return intent;
	}
	
	static Bitmap getBitmap(PackageManager pm, String packageName, String activityName, int idx) {
		int size;
		Drawable image;
		Bitmap result;
		Canvas canvas;
		ActivityInfo info;
		
		try {
			info = pm.getActivityInfo(new ComponentName(packageName, activityName), PackageManager.GET_META_DATA);
			// Icon size shrinks with slot: slots 0–2 get 256 px, slots 3–6 get 128 px, and slot 7
			// and up get 64 px.
			if (idx < 3)
				size = 256;
			else if (idx < 7)
				size = 128;
			else
				size = 64;
		} 
		catch (PackageManager.NameNotFoundException e) {
			// A missing activity yields the shared error icon rather than a new bitmap.
			return ActivityItem.mErrorIcon;
		}
		
		result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(result);
			
		image = info.loadIcon(pm);
		// The icon is scaled to fill the square bitmap whatever its intrinsic size.
		image.setBounds(0, 0, size, size);
		image.draw(canvas);
		
		return result;
	}
	
	static Bitmap getSolidBitmap(int alpha, int rgb) {	
		Bitmap empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(empty);
		// The same value fills red, green and blue, so rgb gives a grey level from 0 (black) to
		// 255 (white) over a single pixel the view stretches.
		canvas.drawARGB(alpha, rgb, rgb, rgb);
		return empty;
	}
	
}
