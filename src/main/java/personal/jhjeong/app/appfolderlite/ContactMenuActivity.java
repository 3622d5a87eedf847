/*
 * Shows a contact's quick-contact popup at a given screen spot, and has static helpers that start
 * a call or open SMS for a phone number. onCreate sizes and places a QuickContactBadge from the
 * launching intent's extras and binds it to the "number" extra. onWindowFocusChanged then clicks
 * the badge once to open the popup, and finishes the activity when focus comes back. The helpers
 * start their intent in a new task and show a toast when no activity can handle it.
 */
package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;

public class ContactMenuActivity extends Activity {
	final static String TAG = "ContactMenuActivity";
	QuickContactBadge mContactBadge;
	Boolean mPopup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dummy3);

		mContactBadge = (QuickContactBadge) findViewById(R.id.quickContactBadge);
		Intent intent = getIntent();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mContactBadge.getLayoutParams();
		lp.leftMargin = intent.getIntExtra("centerX", 100);
		// centerY is taken as a screen position, so the status bar height from
		// ApplicationFolderManager is subtracted to place the badge within this window's content.
		lp.topMargin = intent.getIntExtra("centerY", 0) - ApplicationFolderManager.getStatusBarHeight(this);
		lp.width = intent.getIntExtra("centerWidth", 10);
		lp.height = intent.getIntExtra("centerHeight", 10);
		mContactBadge.setLayoutParams(lp);

		// Passing true makes the contact lookup lazy, so the number is resolved only when the
		// badge is clicked.
		mContactBadge.assignContactFromPhone(intent.getStringExtra("number"), true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// mPopup is set before the click. The next focus gain, after the popup has closed, then
		// goes to the finish branch instead of opening the popup again.
		if (hasFocus && !mPopup) {
			mPopup = true;
			mContactBadge.performClick();
		} else if (hasFocus && mPopup)
			finish();
		super.onWindowFocusChanged(hasFocus);
	}

	static void makeCall(Context context, String number) {
		try {
			// Reads this app's own requested permissions. ACTION_CALL places the call at once when
			// CALL_PHONE is declared; otherwise ACTION_DIAL only fills in the dialer.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			boolean have = false;
			String[] p = pi.requestedPermissions;
			for (String s : p) {
				if (s.compareToIgnoreCase("android.permission.CALL_PHONE") == 0) {
					have = true;
					break;
				}
			}

			Intent intent = new Intent(have ? Intent.ACTION_CALL : Intent.ACTION_DIAL);

			intent.setData(Uri.parse("tel:" + number));
			// A new task is needed because the context passed in need not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			MyToast.show(context, context.getString(R.string.activity_missing_label, "Call"));
		} catch (Exception e) {
		}
	}

	static void openSMS(Context context, String number) {
		// For device models whose name begins with "LU", a warning toast is shown, but the SMS
		// screen is still launched.
		if (Build.MODEL.startsWith("LU")) {
			MyToast.show(context, R.string.lg_warning);
		}

		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setType("vnd.android-dir/mms-sms");
			i.setData(Uri.parse("smsto:" + number));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			MyToast.show(context, context.getString(R.string.activity_missing_label, "SMS"));
		} catch (Exception e) {
		}
	}
}
