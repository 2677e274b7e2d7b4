/*
 * Checks ReceiverPositioningAlarm's GPS driving detection. On each alarm the receiver reads the
 * last known GPS fix; its speed decides whether "GPSDrivingDetection" is set, when the next alarm
 * is due and when a delayed stop ends driving. The receiver's static fields are reset by
 * reflection before each test because they outlive a test, and the choreographer is paused so only
 * the test's idleFor calls move the clock. fix advances the clock 1 s and stores a fresh fix,
 * fireScheduledAlarm fires the next alarm, and runSpeechService runs the announcement.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

public class ReceiverPositioningAlarmTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager gps;
    private ShadowAlarmManager alarms;

    @Before
    public void resetReceiverState() {
        // A frame that anything asks for would move the clock the alarms are timed by (15 ms a frame).
        ShadowChoreographer.setPaused(true);
        ReflectionHelpers.setStaticField(ReceiverPositioningAlarm.class, "currentLocation", null);
        ReflectionHelpers.setStaticField(ReceiverPositioningAlarm.class, "prevLocation", null);
        // minSpeed 5 and a zero counter are the starting values the speeds used below (6, 4.5, 1)
        // are chosen against.
        ReflectionHelpers.setStaticField(ReceiverPositioningAlarm.class, "minSpeed", 5f);
        ReflectionHelpers.setStaticField(ReceiverPositioningAlarm.class, "lastAboveMinSpeedCount", 0);
        // A handler on the main looper, so the delayed stop runs when the test idles or advances
        // the main looper.
        ReflectionHelpers.setStaticField(ReceiverPositioningAlarm.class, "cancelVoiceActivationHandler",
                new Handler(Looper.getMainLooper()));
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** A fresh fix at the given speed becomes the last known location; then the alarm goes off. */
    private void fix(float speed) {
        // The clock moves 1 s before each fix; that is the second subtracted in the 60000 - 1000
        // check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private long fireScheduledAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        idle();
        // Gives how far the fired alarm's trigger time was ahead of the clock: scheduled 60000 ms
        // ahead, then 1 s spent in fix, gives 59000.
        return alarm.triggerAtTime - SystemClock.elapsedRealtime();
    }

    private void runSpeechService() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(DrivingNotifTtsService.class.getName())) {
                Robolectric.buildService(DrivingNotifTtsService.class, i).create().startCommand(0, 1);
            }
        }
        idle();
        idle();
    }

    @Test
    public void fastFixesStartDriving_slowFixEndsItAfter150s() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        fix(6);
        // An explicit refresh broadcast to the receiver, which reads the fix at speed 6 and
        // schedules the first alarm.
        app.sendBroadcast(new Intent(ReceiverPositioningAlarm.ACTION_REFRESH_SCHEDULE_ALARM).setClass(app, ReceiverPositioningAlarm.class));
        idle();
        // One fast fix is not yet enough to set the driving flag.
        assertFalse(prefs.getBoolean("GPSDrivingDetection", false));
        fix(4.5f);
        assertEquals(60000 - 1000, fireScheduledAlarm());   // not yet driving: the 60 s alarm, 1 s gone
        assertTrue(prefs.getBoolean("GPSDrivingDetection", false));
        // Once driving, the next alarm is expected 30 s ahead instead of 60 s.
        assertEquals(30000, alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime());
        runSpeechService();
        ttsReady();
        assertEquals(Arrays.asList("Driving mode is on"), spoken());

        // A fix at speed 1 is below minSpeed; firing on it starts the stop timer.
        fix(1);
        fireScheduledAlarm();
        // 149 s after that alarm driving is still on, and at 150 s the flag is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(149));
        assertTrue(prefs.getBoolean("GPSDrivingDetection", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(prefs.getBoolean("GPSDrivingDetection", false));
        runSpeechService();
        assertEquals(Arrays.asList("Driving mode is on", "Driving mode is off", "Drive safely"), spoken());
    }

    @Test
    public void noLastFixWhenTheStopTimerRuns_drivingStillEnds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The stop is expected to clear the GPS flag whether or not manual driving_mode is set.
        for (boolean manual : new boolean[]{false, true}) {
            prefs.edit().putBoolean("driving_mode", manual).putBoolean("GPSDrivingDetection", true).commit();
            fix(1);
            app.sendBroadcast(new Intent(ReceiverPositioningAlarm.ACTION_REFRESH_SCHEDULE_ALARM).setClass(app, ReceiverPositioningAlarm.class));
            idle();
            // The fix is removed after scheduling, so the alarm and the stop timer find no last
            // known location.
            gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
            fireScheduledAlarm();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
            // Default true, so a missing key also fails the check.
            assertFalse(prefs.getBoolean("GPSDrivingDetection", true));
        }
    }
}
