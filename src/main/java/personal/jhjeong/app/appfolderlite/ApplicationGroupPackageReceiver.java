/*
 * Reacts to package install and removal broadcasts to keep the app's stored data in step with
 * installed apps. A fresh install of any package other than this app has its launcher activities
 * recorded as recents with a shared timestamp, and each can be announced in a notification. A
 * removal with data removed deletes the package's custom labels, recents and folder entries. When
 * folder entries were removed, it also tells the user, refreshes both widget providers and deletes
 * private files named after the package. The static helpers look up labels and launcher activities
 * through PackageManager.
 */
package personal.jhjeong.app.appfolderlite;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ApplicationGroupPackageReceiver extends BroadcastReceiver {
	static final String TAG = "ApplicationGroupPackageReceiver";
		
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent is ignored.
		if (null == intent)
			return;
		
		String packageName = null;

		Uri packageData = intent.getData();
		
		if (Intent.ACTION_PACKAGE_ADDED.compareTo(intent.getAction()) == 0) {
			//
            // Check to determine if this is a new install or 
            // if an application is replacing another package
            //
			Boolean packageReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);            
    				             
            // Updates of an existing package are skipped, so only first installs are recorded.
            if (packageReplacing || packageData == null)
            	return;
            
            // For a package: URI, the scheme-specific part is the package name.
            packageName = packageData.getSchemeSpecificPart();
            if (packageName == null) {
            	return;
            }
            
			// The app's own install is ignored, compared case-insensitively.
			if (packageName.compareToIgnoreCase("personal.jhjeong.app.appfolderlite") != 0) {
				//
				// Scan launchable activities within added package
				//
				PackageManager pm = context.getPackageManager();
				List<String> activityNames = new ArrayList<String>();
				List<String> activityLabels = new ArrayList<String>();
				
				getPackageActivities(pm, packageName, activityNames, activityLabels);

				// Packages with no launcher activity leave the database untouched.
				if (activityNames.size() > 0) {
					//
					// Check preferences for install notification option
					//
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					
					Boolean notifyInstall = sp.getBoolean("notifyInstall", false);
					//
					// Add package names to recents
					//
					Long now = new Date().getTime();
					ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(context);
					db.open();
					db.removeRecent();
					// ApplicationFolderNotification.ID is set from the clock once, before any
					// notification for this install is posted.
					ApplicationFolderNotification.ID = System.currentTimeMillis();					
					for (int i = 0; i < activityNames.size(); ++i) {
						// Every activity of the package gets the same timestamp; for example,
						// three launcher activities yield three recents sharing one time value.
						db.addRecent(activityLabels.get(i), packageName, activityNames.get(i), now);
						if (notifyInstall) {
							// Notifications are posted per activity only when the notifyInstall
							// preference is on, and it defaults to off.
							ApplicationFolderNotification.installNotification(context, packageName, activityNames.get(i), activityLabels.get(i));
						}
					}
					db.close();
					
				}
			}
        } else if (Intent.ACTION_PACKAGE_REMOVED.compareTo(intent.getAction()) == 0) {
        	
			Boolean packageComplete = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);            
			// The replacing extra defaults to true here, so the branch runs when data was removed
			// and that extra is either true or absent.
			Boolean packageReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, true);
			if (packageComplete && packageReplacing && packageData != null) {
				packageName = packageData.getSchemeSpecificPart();
				// A null or empty package name is skipped.
				if (packageName != null && packageName.length() > 0) {
					//
					// Delete from naming DB
					//
					ApplicationGroupNamingSQLiteAdapter name = new ApplicationGroupNamingSQLiteAdapter(context);
					name.open();
					name.deletePackage(packageName);
					name.close();
					//
					// Delete from packages DB
					//
					ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(context);
					db.open();
					db.removeRecent(packageName);
					// count is the number of folder entries removed; it gates the toast, the
					// widget refresh and the file cleanup below.
					int count = db.deletePackage(packageName);
					db.close();
					if (count > 0) {
						//
						// Refresh widgets
						//
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ApplicationFolderWidget.class));
						int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(new ComponentName(context, ApplicationFolderWidgetExt.class));
						String[] files = context.fileList();
						// The message is built from the package name and the removed count; for
						// example, count 2 for two removed entries.
						MyToast.show(context, context.getString(R.string.auto_deletion_label, packageName, count));
						if (appWidgetIds.length > 0)
							ApplicationFolderWidget.updateWidgets(context, appWidgetManager, appWidgetIds);
						if (appWidgetIds2.length > 0)
							ApplicationFolderWidgetExt.updateWidgets(context, appWidgetManager, appWidgetIds2);
						// Any private file whose name ends with the package name is deleted,
						// whatever comes before it in the name.
						if (files != null)
							for (String file: files)
								if (file.endsWith(packageName))
									context.deleteFile(file);
					}
				}
			}
        } 

	}
	
	/**
	 * The label comes from the application entry, looked up with no flags, not from any single
	 * activity.
	 */
	static String getPackageLabels(Context context, String packageName) {
		String labels = "";
		PackageManager pm = context.getPackageManager();
		ApplicationInfo info;
		try {
			info = pm.getApplicationInfo(packageName, 0);
			// A styled label is turned into plain text; an empty string is returned when the package
			// is not found.
			labels = pm.getApplicationLabel(info).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return labels;
	}
	
	/**
	 * Returns null when the component is not found or when loading its label throws a
	 * ClassCastException.
	 */
	static String getActivityLabel(Context context, String pkgName, String actName) {
		String label = null;
		PackageManager pm = context.getPackageManager();
		try {
			ActivityInfo activityInfo = pm.getActivityInfo(new ComponentName(pkgName, actName), 0);
			label = activityInfo.loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return label;
	}
	
	/**
	 * Scans every launcher activity on the device and keeps those whose package matches
	 * case-insensitively. Names and labels are appended at the same index to the caller's lists,
	 * which are not cleared first.
	 */
	static void getPackageActivities(PackageManager pm, String packageName, List<String> activityNames, List<String> activityLabels) {
		List<ResolveInfo> packageList = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER), 0);
		
		for (ResolveInfo info : packageList) {
			if (packageName.compareToIgnoreCase(info.activityInfo.applicationInfo.packageName) == 0) {
				activityNames.add(info.activityInfo.name);
				activityLabels.add(info.loadLabel(pm).toString());
			}
		}
	}
}
