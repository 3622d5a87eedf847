/*
 * On any broadcast it receives, redraws every placed instance of ApplicationFolderWidget and
 * ApplicationFolderWidgetExt through their static updateWidgets methods.
 */
package personal.jhjeong.app.appfolderlite;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ApplicationGroupMounted extends BroadcastReceiver {

	static final String TAG = "ApplicationGroupMounted";

	@Override
	public void onReceive(Context context, Intent intent) {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// Each provider's instances are looked up by its own component name.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ApplicationFolderWidget.class));
		int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(new ComponentName(context, ApplicationFolderWidgetExt.class));

		// An empty id array skips that provider's update call altogether.
		if (appWidgetIds.length > 0)
			ApplicationFolderWidget.updateWidgets(context, appWidgetManager, appWidgetIds);
		
		if (appWidgetIds2.length > 0)
			ApplicationFolderWidgetExt.updateWidgets(context, appWidgetManager, appWidgetIds2);
	}
}
