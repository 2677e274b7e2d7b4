package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import edu.cmu.pocketsphinx.Hypothesis;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VoiceActivateServiceTest extends AppTest {

    private static final String KILL = "jarvis.android.tools.jarvis_app.kill";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationNamesPhrase_detectionOpensMainActivityAfterItsDelay() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("quick_launch_keyword_new", "hello bip").commit();
        VoiceActivateService service = Robolectric.buildService(VoiceActivateService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Say hello bip", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        service.onPartialResult(new Hypothesis());
        waitMs(1999);
        assertNull(shadowOf(app).getNextStartedActivity());
        waitMs(1);
        assertQuickLaunch(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // Screen off with the activity visible: the kill broadcast goes first, the launch at 2500 ms.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        MyApplication.activityResumed();
        MyApplication.activityPaused();
        service.onPartialResult(new Hypothesis());
        assertEquals(KILL, shadowOf(app).getBroadcastIntents().get(0).getAction());
        waitMs(2499);
        assertNull(shadowOf(app).getNextStartedActivity());
        waitMs(1);
        assertQuickLaunch(shadowOf(app).getNextStartedActivity());
    }
}
