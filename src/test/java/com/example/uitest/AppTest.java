/*
 * Abstract Robolectric base class. Before each test it resets app classes' static fields by
 * reflection, because those survive from test to test in one JVM. It offers helpers that advance
 * the paused main looper, fire the speech engine's init callback by hand, read view text and list
 * spoken text. Subclasses call idle or waitMs after each action, because posted main-thread work
 * only runs when the looper is advanced.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests: clears what the app keeps in static fields between tests, and runs the main
 * thread and the speech engine as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetSharedState() {
        // Clearing the engine means ttsReady and spoken only see an engine created during the
        // current test.
        ReflectionHelpers.setStaticField(MainActivity.class, "tts", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "ttsReady", false);
        // Queued utterances and their listeners from an earlier test would otherwise be spoken or
        // called back here.
        ReflectionHelpers.<ArrayList<?>>getStaticField(MainActivity.class, "pendingSpeech").clear();
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(MainActivity.class, "utteranceListeners").clear();
        ReflectionHelpers.<LinkedList<?>>getStaticField(ReadSmsService.class, "messages").clear();
        ReflectionHelpers.setStaticField(ReadSmsService.class, "reading", false);
        MainActivity.isReactingtoIncomingSMS = false;
        MainActivity.manulayCancelVoiceCommadActivation = false;
        MainActivity.shouldTurnSpeakerOn = false;
        // Called in this order to put the app's lifecycle tracking back to paused, then destroyed.
        MyApplication.activityPaused();
        MyApplication.activityDestroyed();
        BlutoothPressService.smsSent = false;
        ReceiverBlue.connectedDevices.clear();
        IncomingCall.lastRingVolume = -1;
        ReflectionHelpers.setStaticField(IncomingCall.class, "lastPhoneStateString", null);
        ReflectionHelpers.setStaticField(LocalUtils.class, "sLocale", null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets that much time pass on the main thread. */
    protected static void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void assertQuickLaunch(Intent launch) {
        // The launch must target MainActivity and carry quickLaunck as true; a missing extra fails
        // through the false default.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("quickLaunck", false));
    }

    /** Reports the shared speech engine ready, as the platform does, then runs what is due. */
    protected static void ttsReady() {
        // The first idle runs queued work that may create the engine, and the second runs whatever
        // the init callback releases.
        idle();
        TextToSpeech tts = ReflectionHelpers.getStaticField(MainActivity.class, "tts");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    /** The text of a view on the fragment's screen. */
    protected static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** What the shared speech engine has said. */
    protected static List<String> spoken() {
        TextToSpeech tts = ReflectionHelpers.getStaticField(MainActivity.class, "tts");
        // Returns an empty list when no engine was created, so assertions need no null check.
        return tts == null ? new ArrayList<String>() : shadowOf(tts).getSpokenTextList();
    }
}
