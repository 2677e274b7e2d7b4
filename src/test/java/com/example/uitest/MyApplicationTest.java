/*
 * Checks what MyApplication.onCreate sets up at start: the app language, taken from a stored
 * choice or else from the SIM country; the positioning alarm broadcast when driving detection uses
 * GPS; and the phone-state listener that has incoming calls announced by name. Each test writes
 * default SharedPreferences and system-service state first and then calls start, which sets the
 * SIM country and runs onCreate again, because onCreate reads all of these. The call test follows
 * the chain from ringing to CallTextToSpeechService, to the speech engine, to the ring volume and
 * ringer mode being put back.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class MyApplicationTest extends AppTest {

    /**
     * The application Robolectric created for the test; start runs onCreate on it again, so
     * anything onCreate reads must be in place before start is called.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    /**
     * The SIM country is set before onCreate because onCreate reads it when it picks a language.
     */
    private void start(String sim) {
        shadowOf(telephony).setSimCountryIso(sim);
        app.onCreate();
    }

    /**
     * Reads the first locale of the resources' configuration, so the tests see the language the
     * resources use as well as the default Locale.
     */
    private String resourcesLanguage() {
        return app.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void chosenLanguageWinsOverIsraeliSim() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("language_changed", true).putString("app_language", "2").commit();
        start("il");
        assertEquals("ar", Locale.getDefault().getLanguage());
        assertEquals("ar", resourcesLanguage());
    }

    @Test
    public void israeliSimWithoutChoiceGivesHebrew() {
        start("il");
        assertEquals("iw", Locale.getDefault().getLanguage());
        assertEquals("iw", resourcesLanguage());
    }

    @Test
    public void gpsDrivingStartsThePositioningAlarm() {
        // With driving_pref "GPS", the first broadcast onCreate sends is expected to be an
        // explicit intent to ReceiverPositioningAlarm with its refresh action.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("driving_pref", "GPS").commit();
        start("");
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(ReceiverPositioningAlarm.ACTION_REFRESH_SCHEDULE_ALARM, sent.getAction());
        assertEquals(ReceiverPositioningAlarm.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void announcedCallMutesRingThenRestoresRingerMode() {
        // One mobile contact in the contacts provider, so the announcement can use a name and the
        // final check can find it in the spoken text.
        Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts").contact(1, "Dana", "0541234567", Phone.TYPE_MOBILE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("call_normal_reading_prefs", true).commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // Ring volume 5 is the value the last assertions expect back once the announcement is
        // over.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The last assertion expects RINGER_MODE_NORMAL, so this stale silent value must not be
        // the one put back.
        CustomPhoneStateListener.previousRingerMode = AudioManager.RINGER_MODE_SILENT; // left from an earlier call

        // The listener MyApplication registered at start sees the ring; then the PHONE_STATE broadcast.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0541234567");
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra("state", TelephonyManager.EXTRA_STATE_RINGING).putExtra("incoming_number", "0541234567"));
        idle();
        // Only after the looper has run and the short wait has passed is CallTextToSpeechService
        // expected as the next started service.
        waitMs(100);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CallTextToSpeechService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(CallTextToSpeechService.class, service).create().startCommand(0, 1);

        idle();
        // The engine is read from MainActivity's static tts field; reporting SUCCESS to its init
        // listener is how the test makes it ready to speak.
        TextToSpeech tts = ReflectionHelpers.getStaticField(MainActivity.class, "tts");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Runs main-looper tasks one at a time, at most five, until the ring stream is muted, so
        // the mute can be seen before the ringer mode changes.
        for (int i = 0; i < 5 && audio.getStreamVolume(AudioManager.STREAM_RING) != 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE); // as the platform does at ring volume 0
        idle();
        assertTrue(spoken().get(0).contains("Dana"));
        // After speaking, the ring volume must be back at 5 and the mode NORMAL, not the stale
        // silent value.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
