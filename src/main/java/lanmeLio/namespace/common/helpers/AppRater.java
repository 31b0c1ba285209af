/*
 * Counts app launches in the apprater shared preferences and stores the time of the first launch.
 * Once the launch count reaches 5 and 5 days have passed, it shows a dialog asking the user to
 * rate the app. The same preferences editor goes into the dialog, so app_launched applies the
 * counter updates while the decline button later writes dontshowagain with it. Until that flag is
 * set, the dialog comes back on every later launch, since choosing later only dismisses it.
 */
package lanmeLio.namespace.common.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.karumi.dexter.R;

public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 5;
	private final static int LAUNCHES_UNTIL_PROMPT = 5;
	/**
	 * Both values are overwritten by app_launched and read when the dialog is built and clicked,
	 * so app_launched must run first.
	 */
	private static String APP_PNAME = "YOUR-PACKAGE-NAME";//Pname of your app
	private static String APP_TITLE = "YOUR-APP-NAME";//App Name

	public static void app_launched(Context mContext) {
		APP_TITLE = mContext.getString(R.string.app_name);
		APP_PNAME = "daltatra.lanmeLio.namespace";
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		// Once the user declines, nothing is counted or shown again.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// 5 days in milliseconds is 5*24*60*60*1000 = 432,000,000, which still fits in an int
			// before it is added to the long timestamp.
			if (System.currentTimeMillis() >= date_firstLaunch +
					(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(mContext, editor,
						daltatra.lanmeLio.namespace.R.string.rate_this_app_title,
						daltatra.lanmeLio.namespace.R.string.rate_this_app_text,
						daltatra.lanmeLio.namespace.R.string.rate_this_app_later);
			}
		}

		// Saves the new count and, on the first launch, the start time; show does not block, so
		// this runs right after the dialog appears.
		editor.apply();
	}

	private static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor, int title, int message, int cancel) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(mContext.getString(daltatra.lanmeLio.namespace.R.string.rate_this_app_title, APP_TITLE));

		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(mContext);
		tv.setText(mContext.getString(daltatra.lanmeLio.namespace.R.string.rate_this_app_text, APP_TITLE));
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);

		Button b1 = new Button(mContext);
		b1.setText(mContext.getString(daltatra.lanmeLio.namespace.R.string.rate_this_app_title, APP_TITLE));
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the store listing through a market details URI built from APP_PNAME.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME))); 
				dialog.dismiss();
			}
		});        
		ll.addView(b1);

		Button b2 = new Button(mContext);
		b2.setText(mContext.getString(daltatra.lanmeLio.namespace.R.string.rate_this_app_later));
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		Button b3 = new Button(mContext);
		b3.setText(mContext.getString(daltatra.lanmeLio.namespace.R.string.rate_this_app_no));
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);        
		dialog.show();        
	}
}
