package com.evlavik.karaoke_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days. The
 * counters live in their own preferences file.
 */
public class AppRater {
	private static final String SHARED_PREFERENCES_FILE_NAME = "AppRater";
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	
	public static void app_launched(Activity activity) {
		SharedPreferences sp = activity.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (sp.getBoolean("dontshowagain", false)) return;
		
		SharedPreferences.Editor spe = sp.edit();
		long launchCount = sp.getLong("launch_count", 0) + 1;
		spe.putLong("launch_count", launchCount);
		long firstLaunch = sp.getLong("date_firstlaunch", 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			spe.putLong("date_firstlaunch", firstLaunch);
		}
		spe.commit();
		
		// Never on the first launch, so it never meets the first start presentation dialog.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(activity, sp);
		}
	}
	
	private static void showRateDialog(final Activity activity, final SharedPreferences sp) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.appRater_Title)
			.setMessage(R.string.appRater_Desc)
			.setPositiveButton(R.string.appRater_RateBtnLbl, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sp.edit().putBoolean("dontshowagain", true).commit();
					Utils.goToUri(activity, "market://details?id=" + activity.getPackageName());
				}
			})
			.setNeutralButton(R.string.appRater_LaterBtnLbl, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Counts the launches and the days again from now.
					sp.edit().remove("launch_count").remove("date_firstlaunch").commit();
				}
			})
			.setNegativeButton(R.string.appRater_NoThanksBtnLbl, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sp.edit().putBoolean("dontshowagain", true).commit();
				}
			})
			.show();
	}
}
