/*
 * Posts an auto-cancelling status-bar notification whose tap opens ApplicationFolderManager with
 * the package and activity name as extras. The static counter ID gives each call its own
 * notification id and data URI, then advances.
 */
package personal.jhjeong.app.appfolderlite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ApplicationFolderNotification {

	static final String TAG = "ApplicationFolderNotification";
	
	static long ID;
	
	static void installNotification(Context context, String pkgName,
				String activityName, String appLabel) {
		Intent notificationIntent = new Intent(context, ApplicationFolderManager.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.withAppendedPath(Uri.parse("ApplicationFolder://id/"), String.valueOf(ID));
		notificationIntent.setData(uri);
		notificationIntent.putExtra("packageName", pkgName);
		notificationIntent.putExtra("activityName", activityName);
		PendingIntent contentIntent =
			PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Notification notification =
			new Notification(R.drawable.default_face, appLabel, System.currentTimeMillis());
		notification.setLatestEventInfo(context, appLabel, activityName, contentIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		NotificationManager notificationManager = 
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// ID is cast to int and then incremented, so earlier notifications stay posted instead of
		// being replaced.
		notificationManager.notify((int)ID, notification);
		ID++;
	}
	
}
