/*
 * Keeps two static activity-state flags and sets up app-wide state when the process starts.
 * onCreate works out the locale: a saved user language choice wins, otherwise a SIM country of
 * "il" switches to Hebrew. It then registers a call-state listener and starts GPS driving polling
 * when that mode is chosen. The lifecycle methods are called from outside to update the flags.
 */
package com.example.uitest;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class MyApplication extends Application {

	/**
	 * activityVisible is cleared only by activityDestroyed, so it stays true while the activity is
	 * paused; activityFront is cleared on pause.
	 */
	private static boolean activityVisible;
	private static boolean activityFront;

	public static boolean isActivityVisible() { return activityVisible; }
	public static boolean isActivityFront() { return activityFront; }


	public static void activityResumed() {
		activityVisible = true;
		activityFront = true;

	}


	public static void activityDestroyed() {
		activityVisible = false;

	}


	public static void activityPaused() {
		activityFront = false;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String countryCodeValue = tm.getSimCountryIso();
		// A null or empty SIM country, as with no SIM, falls back to the last stored value, or ""
		// if none was stored, so the "il" check below never sees null.
		if (countryCodeValue != null && !countryCodeValue.equals("")) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("iso", countryCodeValue).commit();
		}
		else
		{
			countryCodeValue = PreferenceManager.getDefaultSharedPreferences(this).getString("iso", "");
		}

		boolean languageChanged = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("language_changed", false);
		if(languageChanged) {
			SettingsUtil.AppLanguages language = SettingsUtil.getAppLanguage(getBaseContext());
			// The default case, and any other language value, leaves the locale unchanged.
			switch (language) {
				case HEBREW:
					LocalUtils.setLocale(new Locale("iw"));
					break;
				case ENGLISH:
					LocalUtils.setLocale(new Locale("en"));
					break;
				case ARABIC:
					LocalUtils.setLocale(new Locale("ar"));
					break;
				default: break;
			}
		} else {
			if(countryCodeValue.equalsIgnoreCase("il")) {
				if (!Locale.getDefault().getLanguage().equalsIgnoreCase("iw")) {
					LocalUtils.setLocale(new Locale("iw"));
				}
			}
		}
		LocalUtils
				.updateConfig(this, getBaseContext().getResources().getConfiguration());

		tm.listen(new CustomPhoneStateListener(this), PhoneStateListener.LISTEN_CALL_STATE);
		// GPS driving detection polls from an alarm that reschedules itself; this sends its first run.
		if (SettingsUtil.getDrivingPrefs(this) == SettingsUtil.DrivingPref.GPS) {
			sendBroadcast(new Intent(ReceiverPositioningAlarm.ACTION_REFRESH_SCHEDULE_ALARM).setClass(this, ReceiverPositioningAlarm.class));
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		LocalUtils.updateConfig(this, newConfig);
	}



}
