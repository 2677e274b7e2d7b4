/*
 * Reads the app's user settings from the default SharedPreferences and turns stored flags and
 * strings into the enums and values the rest of the app acts on. Each getter reads the preferences
 * again with its own default, so a changed setting applies on the next call. Several methods
 * repeat one driving test: the manual "driving_mode" flag, else a BLUETOOTH driving preference
 * with ReceiverBlue.connectedDevices non-empty, else a GPS preference with the
 * "GPSDrivingDetection" flag set. The checkAndStart methods combine that test with the activation
 * settings to decide whether to start a service.
 */
package com.example.uitest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.example.uitest.enums.NavigationPrefs;

import jarvis.android.tools.jarvis_app.R;

public class SettingsUtil {

	/**
	 * The "app_language" setting is parsed as an index into this order, so reordering the
	 * constants changes what a saved value means.
	 */
	public static enum AppLanguages {
		HEBREW, ENGLISH, ARABIC
	}
	
	/**
	 * Built from a normal-mode flag and a driving flag: ALWAYS when the normal flag is set,
	 * DRIVING when only the driving flag is, NEVER when neither is.
	 */
	public static enum ReadingPref {
		ALWAYS, DRIVING, NEVER
	}
	
	public static enum AnswerPref {
		SMS_CALL, SMS, CALL, NEVER
	}
	
	public static enum DrivingPref {
		BLUETOOTH, GPS, NONE
	}
	
	/**
	 * Some methods call PreferenceManager directly instead; both reach the same default file, so
	 * all keys share one namespace.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * With nothing saved, the default "1" gives values()[1], which is ENGLISH. A non-numeric
	 * string makes parseInt throw NumberFormatException, and a number outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static AppLanguages getAppLanguage(Context context) {
		int value = Integer.parseInt(getSharedPreferences(context).getString("app_language", "1"));
		return AppLanguages.values()[value];
	}
	
	/**
	 * Normal mode wins: both flags true gives ALWAYS, and only the driving flag gives DRIVING.
	 * Both default to false, so with nothing saved the result is NEVER; the group variant below
	 * works the same way on its own keys.
	 */
	public static ReadingPref getWhatsAppReadingPrefs(Context context) {
		Boolean isReadWhatsAppDrivingMode = getSharedPreferences(context).getBoolean("whatsapp_driving_reading_prefs", false);
    	Boolean isReadWhatsAppNormalMode = getSharedPreferences(context).getBoolean("whatsapp_normal_mode_reading_prefs", false);
    	return isReadWhatsAppNormalMode ? ReadingPref.ALWAYS : (isReadWhatsAppDrivingMode ? ReadingPref.DRIVING : ReadingPref.NEVER);
	}
	
	public static ReadingPref getWhatsAppGroupReadingPrefs(Context context) {
		Boolean isReadWhatsAppGroupDrivingMode = getSharedPreferences(context).getBoolean("whatsapp_driving_group_reading_prefs", false);
    	Boolean isReadWhatsAppGroupNormalMode = getSharedPreferences(context).getBoolean("whatsapp_normal_mode_group_reading_prefs", false);
    	return isReadWhatsAppGroupNormalMode ? ReadingPref.ALWAYS : (isReadWhatsAppGroupDrivingMode ? ReadingPref.DRIVING : ReadingPref.NEVER);
	}
	
	/**
	 * Here the driving flag defaults to true, so with nothing saved SMS and call reading are
	 * DRIVING; voice activation below shares these defaults.
	 */
	public static ReadingPref getSMSReadingPref(Context context) {
		boolean should_read_sms_driving_mode = getSharedPreferences(context).getBoolean("sms_driving_reading_prefs", true);
    	boolean should_read_sms_normal_mode = getSharedPreferences(context).getBoolean("sms_normal_mode_reading_prefs", false);
    	return should_read_sms_normal_mode ? ReadingPref.ALWAYS : (should_read_sms_driving_mode ? ReadingPref.DRIVING : ReadingPref.NEVER);
	}
	
	public static ReadingPref getCallReadingPref(Context context) {
		boolean should_read_call_driving_mode = getSharedPreferences(context).getBoolean("call_driving_reading_prefs", true);
    	boolean should_read_call_normal_mode = getSharedPreferences(context).getBoolean("call_normal_reading_prefs", false);
    	return should_read_call_normal_mode ? ReadingPref.ALWAYS : (should_read_call_driving_mode ? ReadingPref.DRIVING : ReadingPref.NEVER);
	}

    public static ReadingPref getVoiceActivationPrefs(Context context) {
        Boolean driving = getSharedPreferences(context).getBoolean("voice_activation_driving", true);
        Boolean normal_mode = getSharedPreferences(context).getBoolean("voice_activation_normal", false);
        return normal_mode ? ReadingPref.ALWAYS : (driving ? ReadingPref.DRIVING : ReadingPref.NEVER);
    }

    /**
     * Both flags default to false, so Bluetooth activation stays NEVER until one is enabled.
     */
    public static ReadingPref getBluetoothActivationPrefs(Context context) {
        Boolean driving = getSharedPreferences(context).getBoolean("bluetooth_activation_driving", false);
        Boolean normal_mode = getSharedPreferences(context).getBoolean("bluetooth_activation_normal", false);
        return normal_mode ? ReadingPref.ALWAYS : (driving ? ReadingPref.DRIVING : ReadingPref.NEVER);
    }
	
	/**
	 * Returns true at once when the normal flag is set, otherwise only when driving is detected
	 * and the driving flag is set. Example: normal false, driving flag true, GPS preference and
	 * GPSDrivingDetection true gives true; with detection false it gives false.
	 */
	public static boolean getWhatsAppAnswerPrefs(Context context) {
		boolean answer_whatsapp_driving = getSharedPreferences(context).getBoolean("whatsapp_driving_answering_prefs", false);
		boolean answer_whatsapp_mormal = getSharedPreferences(context).getBoolean("whatsapp_normal_mode_answering_prefs", false);
		boolean isDriving = false;
		// Driving is only checked when the normal flag has not already decided the answer.
		if (!answer_whatsapp_mormal) {
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			Boolean manual_driving_mode = sPrefs.getBoolean("driving_mode", false);
			if (manual_driving_mode) {
				isDriving = true;
			} else 	if (SettingsUtil.getDrivingPrefs(context) == SettingsUtil.DrivingPref.BLUETOOTH && ReceiverBlue.connectedDevices.size() > 0) {
    			isDriving = true;
    		} else if (SettingsUtil.getDrivingPrefs(context) == SettingsUtil.DrivingPref.GPS) {
    			Boolean isInDriving = sPrefs.getBoolean("GPSDrivingDetection", false);		
        		if (isInDriving) {
        			isDriving = true;
        		}
    		}	
		}
		return answer_whatsapp_mormal ? true : (isDriving ? answer_whatsapp_driving : false);
	}
	
	/**
	 * Detects driving like getWhatsAppAnswerPrefs, then maps only that mode's SMS and call flags:
	 * both set gives SMS_CALL, one gives SMS or CALL, and none gives NEVER. With nothing saved,
	 * driving gives SMS, since only the driving SMS flag defaults to true, and not driving gives
	 * NEVER.
	 */
	public static AnswerPref getAnswerPrefs(Context context) {
		boolean answer_sms_driving = getSharedPreferences(context).getBoolean("sms_driving_answering_prefs", true);
		boolean answer_call_driving = getSharedPreferences(context).getBoolean("call_driving_answering_prefs", false);
		boolean answer_sms_normal = getSharedPreferences(context).getBoolean("sms_normal_answering_prefs", false);
		boolean answer_call_normal = getSharedPreferences(context).getBoolean("call_normal_answering_prefs", false);
		boolean isDriving = false;
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean manual_driving_mode = sPrefs.getBoolean("driving_mode", false);
		// The manual flag wins over the configured detection method, whichever it is.
		if (manual_driving_mode) {
			isDriving = true;
		} else if (SettingsUtil.getDrivingPrefs(context) == SettingsUtil.DrivingPref.BLUETOOTH && ReceiverBlue.connectedDevices.size() > 0) {
			isDriving = true;
		} else if (SettingsUtil.getDrivingPrefs(context) == SettingsUtil.DrivingPref.GPS) {
			Boolean isInDriving = sPrefs.getBoolean("GPSDrivingDetection", false);		
    		if (isInDriving) {
    			isDriving = true;
    		}
		}	
		if (isDriving) {
			if (answer_sms_driving && answer_call_driving)
    			return AnswerPref.SMS_CALL;
    		else if (answer_sms_driving) {
    			return AnswerPref.SMS;
    		} else if (answer_call_driving) {
    			return AnswerPref.CALL;
    		} else {
    			return AnswerPref.NEVER;
    		}
		} else {
			if (answer_sms_normal && answer_call_normal)
    			return AnswerPref.SMS_CALL;
    		else if (answer_sms_normal) {
    			return AnswerPref.SMS;
    		} else if (answer_call_normal) {
    			return AnswerPref.CALL;
    		} else {
    			return AnswerPref.NEVER;
    		}
		}
	}
	
	public static boolean getAutoDrivingNotif(Context context) {
		return getSharedPreferences(context).getBoolean("driving_mode_auto_notification", true);
	}
	
	/**
	 * The default comes from a string resource, so it follows the current locale when nothing is
	 * saved.
	 */
	public static String getCustomDrivingNotif(Context context) {
		return getSharedPreferences(context).getString("driving_mode_custom_notification", context.getString(R.string.voice_custom_notification_default_value));
	}
	
	/**
	 * VoiceActivateService uses this both as notification text and as the recognizer's keyphrase,
	 * which is fixed when setupRecognizer runs in onCreate.
	 */
	public static String getQuickLaunchPhrase(Context context) {
		return getSharedPreferences(context).getString("quick_launch_keyword_new", "execute jarvis");
	}
	
	/**
	 * Matching is exact and case-sensitive: only "BLUETOOTH" and "GPS" map to their constants, any
	 * other string such as "bluetooth" gives NONE, and nothing saved gives BLUETOOTH.
	 */
	public static DrivingPref getDrivingPrefs(Context context) {
		String dp = getSharedPreferences(context).getString("driving_pref", "BLUETOOTH");
		return dp.equals("BLUETOOTH") ? DrivingPref.BLUETOOTH : (dp.equals("GPS") ? DrivingPref.GPS : DrivingPref.NONE);
	}
	
	/**
	 * Null when no home favourite is saved; the work getter below behaves the same way.
	 */
	public static String getHomeFavourite(Context context) {
		return getSharedPreferences(context).getString("navigation_favourites_home", null);
	}
	
	public static String getWorkFavourite(Context context) {
		return getSharedPreferences(context).getString("navigation_favourites_work", null);
	}
	
	public static boolean shouldConfirmRead(Context context) {
		return getSharedPreferences(context).getBoolean("message_read_confirmation", true);
	}
	
	public static boolean confirmSms(Context context) {
		return getSharedPreferences(context).getBoolean("sms_confimation_prefs", true);
	}
	
	public static boolean quickLaunch(Context context) {
		return getSharedPreferences(context).getBoolean("quick_launch_option", false);
	}
	
	public static boolean isPreferSco(Context context) {
		return getSharedPreferences(context).getBoolean(context.getString(R.string.prefsKey_preferSco), true);
	}

	/**
	 * Only the exact default string gives NAV_WAZE; any other saved value gives NAV_GOOGLE.
	 */
	public static NavigationPrefs getNavigationPrefs(Context context) {
        String nav = getSharedPreferences(context).getString("navigation_prefs", "WAZE");
        return nav.equals("WAZE") ? NavigationPrefs.NAV_WAZE : NavigationPrefs.NAV_GOOGLE;
    }

    /**
     * Returned as a string with default "7"; parsing is left to the caller.
     */
    public static String getTimerValue(Context context) {
        return getSharedPreferences(context).getString("timer_prefs", "7");
    }

    public static String getWebApiAddress(Context context) {
        // Translation and the video search call this address; a run can point it at another host.
        return getSharedPreferences(context).getString("web_api_address", "https://www.googleapis.com");
    }

    public static boolean englishContacts(Context context) {
        return getSharedPreferences(context).getBoolean("english_contacts", false);
    }

    /**
     * True in three cases: the normal flag is set and no Bluetooth device is connected; either
     * flag is set, manual driving mode is on and no device is connected; or either flag is set,
     * the preference is GPS and GPSDrivingDetection is true. A BLUETOOTH preference with a device
     * connected gives false.
     */
    public static boolean should_turn_speaker_on(Context context) {
        Boolean speaker_activation_driving = getSharedPreferences(context).getBoolean("speaker_activation_driving", false);
        boolean speaker_activation_noraml = getSharedPreferences(context).getBoolean("speaker_activation_noraml", false);
        if (speaker_activation_noraml && ReceiverBlue.connectedDevices.size() == 0) {
           return true;
        } else if (speaker_activation_driving || speaker_activation_noraml) {
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            Boolean manual_driving_mode = sPrefs.getBoolean("driving_mode", false);
            if (manual_driving_mode && ReceiverBlue.connectedDevices.size() == 0) {
                return true;
            }
            // The GPS branch ignores connected devices and answers from the stored detection flag
            // alone.
            if (SettingsUtil.getDrivingPrefs(context) == SettingsUtil.DrivingPref.GPS) {
                Boolean isInDriving = sPrefs.getBoolean("GPSDrivingDetection", false);
                if (isInDriving) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Gives up when the user shut the app down manually, a call is ringing or active, an app
     * activity is in front, or MusicPlayingService runs. Otherwise ALWAYS starts
     * VoiceActivateService outright, DRIVING starts it only when the driving test passes, and
     * NEVER starts nothing.
     */
    public static void checkAndStartVoiceActivation(Context context) {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean manual_driving_mode = sPrefs.getBoolean("driving_mode", false);
        boolean manual_shut_down = sPrefs.getBoolean("manual_shut_down", false);
        if (manual_shut_down) {
            return;
        }
        TelephonyManager TMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = TMgr .getCallState();
        if (callState != TelephonyManager.CALL_STATE_IDLE ||
                MyApplication.isActivityFront() || MainActivity.isMyServiceRunning(context, MusicPlayingService.class)) {
            return;
        }

        ReadingPref currentVoicePrefs = SettingsUtil.getVoiceActivationPrefs(context);
        if (currentVoicePrefs != SettingsUtil.ReadingPref.NEVER) {
            if (currentVoicePrefs == SettingsUtil.ReadingPref.DRIVING) {
                if (manual_driving_mode) {
                    context.startService(new Intent(context, VoiceActivateService.class));
                } else if (SettingsUtil.getDrivingPrefs(context) == SettingsUtil.DrivingPref.BLUETOOTH && ReceiverBlue.connectedDevices.size() > 0) {
                    context.startService(new Intent(context, VoiceActivateService.class));
                } else if (SettingsUtil.getDrivingPrefs(context) == SettingsUtil.DrivingPref.GPS) {
                    Boolean isInDriving = sPrefs.getBoolean("GPSDrivingDetection", false);
                    if (isInDriving) {
                        context.startService(new Intent(context, VoiceActivateService.class));
                    }
                }
            } else if (currentVoicePrefs == SettingsUtil.ReadingPref.ALWAYS) {
                context.startService(new Intent(context, VoiceActivateService.class));
            }
        }
    }

    /**
     * Has the same shape as the voice method but skips the call, foreground and music checks. Its
     * GPS branch judges driving from the last GPS fix rather than from the GPSDrivingDetection
     * flag.
     */
    public static void checkAndStartBluetoothActivation(Context context) {
        boolean manual_driving_mode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("driving_mode", false);
        boolean manual_shut_down = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manual_shut_down", false);
        if (manual_shut_down) {
            return;
        }
        ReadingPref currentBluetoothPrefs = SettingsUtil.getBluetoothActivationPrefs(context);
        if (currentBluetoothPrefs != ReadingPref.NEVER) {
            if (currentBluetoothPrefs == ReadingPref.DRIVING) {
                if (manual_driving_mode) {
                    context.startService(new Intent(context, BlutoothPressService.class));
                } else if (getDrivingPrefs(context) == SettingsUtil.DrivingPref.BLUETOOTH && ReceiverBlue.connectedDevices.size() > 0) {
                    context.startService(new Intent(context, BlutoothPressService.class));
                } else if (getDrivingPrefs(context) == SettingsUtil.DrivingPref.GPS) {
                    LocationManager service = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                    Location location = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // With no GPS fix recorded yet the location is null, and the service is not
                    // started.
                    if (location != null) {
                        // Age is in whole seconds; integer division truncates, so 239999 ms gives
                        // 239 and still passes. Example: a fix 100 s old at 6 m/s starts the
                        // service, while one at 3 m/s or one 300 s old does not.
                        long locationTime = (System.currentTimeMillis() - location.getTime()) / 1000L;
                        // moving faster than 5 m/s with a fix from the last four minutes
                        if (location.getSpeed() > 5.0F && locationTime < 240L) {
                            context.startService(new Intent(context, BlutoothPressService.class));
                        }
                    }
                }
            } else if (currentBluetoothPrefs == ReadingPref.ALWAYS) {
                context.startService(new Intent(context, BlutoothPressService.class));
            }
        }
    }
}
