/*
 * Drives the incoming-call announcement under Robolectric: a ringing PHONE_STATE broadcast reaches
 * the app's receiver, which may start CallTextToSpeechService, and the tests then play the speech
 * engine's part by hand. setUp prepares the state every test relies on: call reading on, music and
 * ring volumes at 5, the call state ringing, and a contacts provider holding one mobile contact
 * whose number matches the broadcast. ring() must run before ringVolumeWhileSpeaking(), because
 * the latter reads the engine that the started service leaves in MainActivity's static field. A
 * ring volume of 5 is the value each test expects back after speech.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.nuance.nmdp.speechkit.SpeechError;

import jarvis.android.tools.jarvis_app.R;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class IncomingCallTest extends AppTest {

    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Turns call reading on for every test; the answering preference stays off unless a test
        // sets it, which is why the plain announcement has no answer prompt.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("call_normal_reading_prefs", true).commit();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The silent-ringer test drops the music volume from this 5 to 2 to get the low-volume
        // toast, and 5 on the ring stream is the value the app must restore after muting it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // This number equals the incoming_number that ring() sends, so the announcement can speak
        // the contact's name instead of the number.
        Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts").contact(1, "Dana", "0501234567", Phone.TYPE_MOBILE);
    }

    /** The phone rings; starts CallTextToSpeechService if the app asked for it, and says whether it did. */
    private boolean ring() {
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra("state", TelephonyManager.EXTRA_STATE_RINGING).putExtra("incoming_number", "0501234567"));
        // Gives the receiver time to handle the broadcast before the started-service queue is
        // read.
        waitMs(100);
        // Drains the queue of started services: intents for other services are consumed and
        // dropped, and an empty queue ends the loop with false.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(CallTextToSpeechService.class.getName())) {
                // A started service is only recorded, so it is built here and onStartCommand is
                // run with flags 0 and start id 1, which begins the announcement.
                Robolectric.buildService(CallTextToSpeechService.class, started).create().startCommand(0, 1);
                return true;
            }
        }
        return false;
    }

    /** The speech engine comes up and starts speaking; returns the ring volume at that moment. */
    private int ringVolumeWhileSpeaking() {
        idle();
        TextToSpeech tts = ReflectionHelpers.getStaticField(MainActivity.class, "tts");
        // Reports a successful engine start to the listener the app registered, which releases the
        // queued utterance.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).runOneTask(); // the engine starts the utterance
        shadowOf(Looper.getMainLooper()).runOneTask(); // the app hears it started
        return audio.getStreamVolume(AudioManager.STREAM_RING);
    }

    @Test
    public void callFromContactIsAnnouncedWithTheRingMuted() {
        assertTrue(ring());
        // 0 shows the ring stream stays muted while the speech plays.
        assertEquals(0, ringVolumeWhileSpeaking());
        assertEquals(Collections.singletonList("Call from Dana"), spoken());
        idle();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        // With answering off, no activity is opened to listen for a reply.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withCallAnsweringMainActivityAsksToAnswer() {
        // Answering adds the spoken prompt and opens MainActivity with the caller's number and
        // contact name so it can listen for the reply.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("call_normal_answering_prefs", true).commit();
        assertTrue(ring());
        ttsReady();
        assertEquals(Collections.singletonList("Call from Dana, say answer or cancel"), spoken());
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(answer.getBooleanExtra("isPhone", false));
        assertEquals("0501234567", answer.getStringExtra("phone"));
        assertEquals("Dana", answer.getStringExtra("contact"));
    }

    @Test
    public void callerHangsUpDuringTheAnnouncement_ringComesBack() throws Exception {
        assertTrue(ring());
        assertEquals(0, ringVolumeWhileSpeaking());
        // The caller hangs up mid-speech; once the pending work runs, the ring volume must be back
        // at 5 without waiting for the announcement to end.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

        // The cloud engine and the media player report to the receiver itself; a failed announcement too.
        IncomingCall receiver = new IncomingCall();
        // The receiver is used without onReceive, so its context is set by hand before its
        // callbacks run.
        receiver.mContext = app;
        // The begin/done pair runs once with no error and once with a failure; the ring volume
        // must end at 5 both times.
        for (SpeechError error : new SpeechError[]{null, new SpeechError("no network")}) {
            receiver.vocalizerListener.onSpeakingBegin(null, null, null);
            receiver.vocalizerListener.onSpeakingDone(null, null, error, null);
            assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        }
        // Every data source gets a default media info, so setDataSource and prepare succeed on any
        // name.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("announcement");
        player.prepare();
        receiver.onPrepared(player);
        receiver.onCompletion(player);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void announcementIsNotRestartedWithoutItsText() {
        // START_NOT_STICKY means a killed service is not recreated with a null intent, which would
        // carry no text to speak.
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(CallTextToSpeechService.class).create().get()
                .onStartCommand(new Intent().putExtra("text", "Call from Dana"), 0, 1));
    }

    @Test
    public void silentRingerOrLowVolumeOnlyShowsAToast() {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(ring());
        assertEquals(app.getString(R.string.call_while_quite_mode), ShadowToast.getTextOfLatestToast());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Normal ringer mode but music volume lowered from 5 to 2: the low-volume toast appears
        // instead, and nothing is spoken in either case.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        assertFalse(ring());
        assertEquals(app.getString(R.string.call_while_volume_low), ShadowToast.getTextOfLatestToast());
        assertTrue(spoken().isEmpty());
    }
}
