/*
 * Detects driving from GPS speed and keeps polling through a self-rescheduling alarm. Each alarm
 * broadcast stores its context in static state, requests GPS updates, passes the last known fix to
 * gotLocation, and schedules the next broadcast 30 or 60 seconds ahead. gotLocation keeps a streak
 * count of fast fixes. Once a fix is moving and the streak passes one, it may start the
 * voice-activation service, speak an entry message and set the GPSDrivingDetection flag. A slow or
 * stale fix posts a 150-second timer; if the speed is still low when it fires, the timer stops the
 * services, clears the flag and speaks the exit. Each new fix goes to the registered listeners,
 * and GPS updates then stop until the next alarm.
 */
package com.example.uitest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.Vocalizer;

import jarvis.android.tools.jarvis_app.R;

import java.util.ArrayList;

public class ReceiverPositioningAlarm extends BroadcastReceiver {
	/**
	 * Intent Command
	 */
	public static final String COMMAND = "SENDER";
	/**
	 * setAlarm schedules a broadcast with this action, carrying SENDER_SRV_POSITIONING under the
	 * COMMAND key.
	 */
	public static final String ACTION_REFRESH_SCHEDULE_ALARM = "org.mabna.order.ACTION_REFRESH_SCHEDULE_ALARM";
	public static final int SENDER_ACT_DOCUMENT = 0;
	public static final int SENDER_SRV_POSITIONING = 1;

    /**
     * Minimum interval, in milliseconds, between the GPS updates requested in onReceive. It is
     * paired with a minimum distance of 5 metres.
     */
    public static final int MIN_TIME_REQUEST = 5000;

    /**
     * 150000 ms is 2.5 minutes: the delay after a slow or stale fix before the stop timer checks
     * the speed again.
     */
    private static final int NO_MOVEMENT_TIME = 150000;

    /**
     * Set on each onReceive and used later by gotLocation, setAlarm and the timers. They therefore
     * act on the context of the most recent broadcast.
     */
    private static Context _context;
    private static Intent _intent;

    private static LocationManager locationManager;
    /**
     * currentLocation is the latest fix passed to gotLocation and may be null. prevLocation is a
     * copy of the fix before it and serves only to detect a new timestamp.
     */
    private static Location currentLocation;
    private static Location prevLocation;

    /**
     * Speed threshold, in m/s, for treating a fix as moving. It starts at 5, drops to 3.5 once a
     * moving fix is handled, and returns to 5 when a stop timer finds the speed low.
     */
    private static float minSpeed = MinSpeed.NORMAL;
    /**
     * Count of consecutive new fixes above the stepped thresholds. Entering driving requires a
     * count above one, meaning at least two fast fixes in a row.
     */
    private static int lastAboveMinSpeedCount = 0;

    /**
     * Every no-movement timer is posted on this handler, so removeCallbacksAndMessages(null)
     * cancels all pending timers at once.
     */
    private static Handler cancelVoiceActivationHandler = new Handler();


    /**
     * Thresholds in metres per second, compared with Location.getSpeed. A streak starts above 5,
     * its second fix must exceed 4, and every later fix must exceed 3.5.
     */
    private static class MinSpeed{
        private static final float NORMAL = 5;
        private static final float WARMING_UP = 4;
        private static final float COOLING_DOWN = 3.5f;
    }

    private static LocationListener locationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
            try{
                switch (status) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        break;

                    default:
                        String.valueOf(status);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        // Exceptions from gotLocation are swallowed. A failure leaves the state wherever it
        // stopped, and if it happens before stopLocationListener, the updates stay registered.
        public void onLocationChanged(Location location) {
            try{
                gotLocation(location);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Static and shared. Because it is an ArrayList, the same listener can be added twice; it is
     * then called twice, and each clear call removes one occurrence.
     */
    static ArrayList <OnNewLocationListener> arrOnNewLocationListener = new ArrayList<OnNewLocationListener>();

    /**
     * Only GPS is used. With GPS disabled, onReceive does nothing, and no next alarm is set.
     */
    private String provider = LocationManager.GPS_PROVIDER;



	/**
	 * Runs on each alarm broadcast. Updates are requested before the last known fix is handled, so
	 * a later fix can still reach gotLocation through the listener.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        LocalUtils.updateConfig(context);
        _context = context;
        _intent = intent;

        /** Get Location Manager from context */
        locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

        /** If no GPS Provider do nothing else find current location */
        if(locationManager.isProviderEnabled(provider)){

            /** Fetch Current Position */
            locationManager.requestLocationUpdates(provider,MIN_TIME_REQUEST,5, locationListener);

            /** Fetch LastKnownLocation */
            Location gotLoc = locationManager.getLastKnownLocation(provider);

            /** Try to response with found location */
            gotLocation(gotLoc);

            /**
             * If driving has already begun use faster time interval
             */
            boolean isInDriving =  PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("GPSDrivingDetection", false);

            if(isInDriving){
                setAlarm(30);
            }
            else{
                setAlarm(60);
            }
        }
	}


    /**
     * Handles a fix from either onReceive or the listener. A null location still replaces
     * currentLocation, so the fix that follows is compared against nothing and counts as new.
     */
    private static void gotLocation(Location location){
        // A copy, so prevLocation keeps the old values and timestamp even if the Location object
        // held in currentLocation is changed later.
        prevLocation = (currentLocation == null)? null : new Location(currentLocation);
        currentLocation = location;

        /** check to be not null and is new */
        if(location != null && isLocationNew()){
            // Example: speeds of 6, 4.5, 3.8 and then 3.0 give counts of 1, 2, 3 and 0. A first
            // fix at 4.5 gives 0, since starting a streak needs more than 5.
            if(lastAboveMinSpeedCount == 0 && currentLocation.getSpeed() > MinSpeed.NORMAL){
                lastAboveMinSpeedCount++;
            }
            else if(lastAboveMinSpeedCount == 1 && currentLocation.getSpeed() > MinSpeed.WARMING_UP){
                lastAboveMinSpeedCount++;
            }
            else if(lastAboveMinSpeedCount > 1 && currentLocation.getSpeed() > MinSpeed.COOLING_DOWN){
                lastAboveMinSpeedCount++;
            }
            else{
                lastAboveMinSpeedCount = 0;
            }

            // Age of the fix in whole seconds, measured against wall-clock time. For example, a
            // fix 300 s old fails the 240 s test and takes the slow branch, even at high speed.
            long timeDiffSeconds = (System.currentTimeMillis() - currentLocation.getTime()) / 1000;
            // With minSpeed at 3.5 after driving began, a fix at 3.8 still counts as moving here,
            // although its streak may have just been reset to zero.
            if (currentLocation.getSpeed() > minSpeed && timeDiffSeconds < 240) /* four minutes */{
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
                boolean isInDriving =  preferences.getBoolean("GPSDrivingDetection", false);
                if(!isInDriving)
                    setAlarm(15); //schedule another update sooner

                TelephonyManager  telephonyManager = ((TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE));

                // This start is not limited to entering driving mode. It repeats on every moving
                // fix that meets the conditions, whatever the value of driving_mode.
                if(SettingsUtil.getVoiceActivationPrefs(_context) == SettingsUtil.ReadingPref.DRIVING
                        && !MyApplication.isActivityFront()
                        && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE
                        && !MainActivity.isMyServiceRunning(_context, MusicPlayingService.class)
                        && lastAboveMinSpeedCount > 1){
                    Intent i = new Intent(_context, VoiceActivateService.class);
                    _context.startService(i);
                }

                boolean manual_driving_mode = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("driving_mode", false);

                //if app not already in driving mode - now it is
                if(!isInDriving && !manual_driving_mode && lastAboveMinSpeedCount > 1) {
                    //do this only once when we enter driving mode
                    if(SettingsUtil.getAutoDrivingNotif(_context)) {
                        AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
                        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

                            if (MainActivity.googleTTS) {
                                Intent ttsIntent = new Intent(_context, DrivingNotifTtsService.class);
                                ttsIntent.putExtra("text", _context.getString(R.string.bipit_in_driving_mode));
                                ttsIntent.putExtra("completion", false);
                                _context.startService(ttsIntent);
                            }
                            else {
                                MainActivity.textToSpeach(_context.getString(R.string.bipit_in_driving_mode), _context.getApplicationContext(), null, null, null);
                            }
                        }
                    }
                    // Written whether or not anything was spoken. Because isInDriving is read from
                    // this flag, the entry message is spoken only on the fix that first sets it.
                    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
                    prefsEditor.putBoolean("GPSDrivingDetection", true);
                    prefsEditor.putBoolean("manual_shut_down", false);
                    prefsEditor.commit();
                }
                // A moving fix cancels every pending no-movement timer. The lower 3.5 threshold
                // then keeps the drive detected through slower stretches.
                cancelVoiceActivationHandler.removeCallbacksAndMessages(null);
                minSpeed = MinSpeed.COOLING_DOWN;
            }
            else {
                boolean manual_driving_mode = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("driving_mode", false);
                if (!manual_driving_mode) {
                    // Every slow or stale fix posts another timer. The speed is checked on
                    // currentLocation when the timer fires, not when it is scheduled; a
                    // location cleared by then counts as slow.
                    cancelVoiceActivationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (currentLocation == null || currentLocation.getSpeed() < MinSpeed.NORMAL) {
                                if (SettingsUtil.getVoiceActivationPrefs(_context) == SettingsUtil.ReadingPref.DRIVING) {
                                    Intent i = new Intent(_context, VoiceActivateService.class);
                                    _context.stopService(i);
                                }
                                if (SettingsUtil.getBluetoothActivationPrefs(_context) == SettingsUtil.ReadingPref.DRIVING) {
                                    Intent i = new Intent(_context, BlutoothPressService.class);
                                    _context.stopService(i);
                                }


                                // The flag reset and the exit message run only when GPS detection
                                // had set the flag. The services above are stopped either way.
                                if (PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("GPSDrivingDetection", false)) {
                                    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
                                    prefsEditor.putBoolean("GPSDrivingDetection", false);
                                    prefsEditor.commit();

                                    // Same order as the Bluetooth receiver's exit: the exit string
                                    // first, then the custom text if set, or the custom text alone
                                    // when automatic notifications are off. Nothing is spoken
                                    // unless the ringer mode is normal.
                                    final String customNotif = SettingsUtil.getCustomDrivingNotif(_context);
                                    AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
                                    if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
                                        if(SettingsUtil.getAutoDrivingNotif(_context)) {
                                            if (MainActivity.googleTTS) {
                                                Intent ttsIntent = new Intent(_context, DrivingNotifTtsService.class);
                                                ttsIntent.putExtra("text", _context.getString(R.string.bipit_out_driving_mode));
                                                if (customNotif != null) {
                                                    ttsIntent.putExtra("completion", true);
                                                    ttsIntent.putExtra("extra", customNotif);
                                                }
                                                else {
                                                    ttsIntent.putExtra("completion", false);
                                                }
                                                _context.startService(ttsIntent);
                                            }
                                            else if (MainActivity.nuance) {
                                                MainActivity.textToSpeach(_context.getString(R.string.bipit_out_driving_mode), _context.getApplicationContext(), new Vocalizer.Listener() {
                                                    @Override
                                                    public void onSpeakingBegin(Vocalizer vocalizer, String s, Object o) {
                                                    }

                                                    @Override
                                                    public void onSpeakingDone(Vocalizer vocalizer, String s, SpeechError speechError, Object o) {
                                                        // On a speech error the custom text is not spoken;
                                                        // it follows only a successful exit message.
                                                        if (speechError != null) {
                                                            Log.d("speech error", speechError.getErrorDetail());
                                                        } else {
                                                            if (customNotif != null) {
                                                                MainActivity.textToSpeach(customNotif, _context, null, null, null);
                                                            }
                                                        }
                                                    }
                                                }, null, null);
                                            }
                                            else {
                                                MainActivity.textToSpeach(_context.getString(R.string.bipit_out_driving_mode), _context, new MediaPlayer.OnCompletionListener() {
                                                    @Override
                                                    public void onCompletion(MediaPlayer mp) {
                                                        // The player is released after playback ends, and
                                                        // the custom text then starts its own playback.
                                                        mp.reset();
                                                        mp.release();
                                                        if (customNotif != null) {
                                                            MainActivity.textToSpeach(customNotif, _context, null, null, null);
                                                        }
                                                    }
                                                }, null, null);
                                            }
                                        }
                                        else if(customNotif != null){
                                            if(MainActivity.googleTTS){
                                                Intent ttsIntent = new Intent(_context, DrivingNotifTtsService.class);
                                                ttsIntent.putExtra("text", customNotif);
                                                ttsIntent.putExtra("completion", false);
                                                _context.startService(ttsIntent);
                                            }
                                            else
                                                MainActivity.textToSpeach(customNotif, _context.getApplicationContext(), null, null, null);
                                        }
                                    }
                                }
                                // Restores the entry threshold and cancels the timers posted by
                                // later slow fixes, so the stop actions run once per stop.
                                minSpeed = MinSpeed.NORMAL;
                                cancelVoiceActivationHandler.removeCallbacksAndMessages(null);
                            }
                        }
                    }, NO_MOVEMENT_TIME); //TODO consider testing if we still have movement every 2.5 minutes (and not a onetime 2.5 minutes)
                }
                else{
                    // With driving_mode true, the timer only clears the GPS flag and restores the
                    // threshold. No services are stopped and nothing is spoken.
                    cancelVoiceActivationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(currentLocation == null || currentLocation.getSpeed() < MinSpeed.NORMAL) {
                                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
                                prefsEditor.putBoolean("GPSDrivingDetection", false);
                                prefsEditor.commit();

                                minSpeed = MinSpeed.NORMAL;
                                cancelVoiceActivationHandler.removeCallbacksAndMessages(null);
                            }
                        }
                    }, NO_MOVEMENT_TIME); //TODO consider testing if we still have movement every 2.5 minutes (and not a onetime 2.5 minutes)

                }
            }

            /** Do In New Location was found */
            OnNewLocationReceived(location);

            /** Stop Loaction Listener/Update */
            stopLocationListener();

        }
    }

    /**
     * Compares fix timestamps only. A repeat of the same fix, such as the same last known location
     * handed over on the next alarm, is not new. A fix that follows a null one always is.
     */
    private static boolean isLocationNew(){
        if (currentLocation == null)
            return false;
        else if(prevLocation == null)
            return true;
        else
            return currentLocation.getTime() != prevLocation.getTime();
    }


    /**
     * For stop fetching location
     */
    public static void stopLocationListener()
    {
        // locationManager is null until the first onReceive. Updates are removed after each new
        // fix and requested again by the next alarm.
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
    }

    /**
     * For OnNewLocation Event
     * @param listener
     */
    public static void setOnNewLocationListener(OnNewLocationListener listener)
    {
        arrOnNewLocationListener.add(listener);
    }

    /**
     * Clear OnNewLocationListener
     */
    public static void clearOnNewLocationListener(OnNewLocationListener listener)
    {
        arrOnNewLocationListener.remove(listener);
    }
    private static void OnNewLocationReceived(Location location)
    {
        // Iterates from the last listener down, so a listener that removes itself during its
        // callback does not cause another listener to be skipped or called twice. Listeners hear
        // only new, non-null fixes.
        if(arrOnNewLocationListener != null)
            for(int i = arrOnNewLocationListener.size()-1; i >= 0; i--)
                arrOnNewLocationListener.get(i).onNewLocationReceived(location);
    }


    /**
     * New Alarm Will Set
     * @param inseconds
     */
    private static void setAlarm(int inseconds)
    {
        // Each call builds an equal intent with request code 0, so getBroadcast returns a matching
        // PendingIntent, and AlarmManager replaces any pending alarm instead of adding another.
        // Example: setAlarm(15) fires at elapsedRealtime plus 15000 ms, counting sleep time and
        // waking the device.
        AlarmManager alarmManagerPositioning = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);

        Intent intentToFire = new Intent(ACTION_REFRESH_SCHEDULE_ALARM);

        intentToFire.putExtra(COMMAND, SENDER_SRV_POSITIONING);
        PendingIntent pendingIntentPositioning = PendingIntent.getBroadcast(_context, 0, intentToFire, 0);

        // setExact exists from KitKat on, where plain set may defer the alarm. The exact variant
        // keeps the interval.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
            alarmManagerPositioning.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + inseconds * 1000, pendingIntentPositioning);
        } else {
            alarmManagerPositioning.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + inseconds * 1000, pendingIntentPositioning);
        }
    }
}
