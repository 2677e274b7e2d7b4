/*
 * Checks how ReadSmsService reads queued incoming messages aloud. Before each test the setup turns
 * on reading in normal mode, adds two contacts and posts two notifications through
 * WhatsAppListener, and each notification asks for ReadSmsService. startReading then runs the
 * first start intent twice and makes speech ready. The tests compare the spoken text,
 * MainActivity.isReactingtoIncomingSMS and the started activities and services. Without answering,
 * both messages are read one after the other; with answering, each message waits for its dictated
 * reply.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class ReadSmsServiceTest extends AppTest {

    /**
     * Expected spoken text: the sender's contact name and the message text, as the two posts below
     * produce it.
     */
    private static final String DAN = "WhatsApp message from Dan: hello";
    private static final String RUTH = "WhatsApp message from Ruth: see you";

    private Application app;

    @Before
    public void twoMessagesArrive() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("whatsapp_normal_mode_reading_prefs", true).commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The contacts let each sender be read by name, which the DAN and RUTH strings expect.
        Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts")
                .contact(1, "Dan", "0501111111", Phone.TYPE_MOBILE).contact(2, "Ruth", "0502222222", Phone.TYPE_MOBILE);
        WhatsAppListener listener = Robolectric.buildService(WhatsAppListener.class).create().get();
        WhatsAppListenerTest.post(listener, "Dan", "hello");
        WhatsAppListenerTest.post(listener, "Ruth", "see you");
    }

    /** Android delivers both startService calls the messages made to one ReadSmsService. */
    private void startReading() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ReadSmsService.class.getName(), start.getComponent().getClassName());
        // Only the first queued start intent is taken; the second start request stays in the queue
        // and one test checks it later.
        ServiceController<ReadSmsService> service = Robolectric.buildService(ReadSmsService.class, start).create();
        // Start ids 1 and 2 make the two calls count as two separate starts of the same instance.
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        // Speech is made ready only after both commands, so both messages are queued before
        // anything is spoken.
        ttsReady();
    }

    @Test
    public void queuedMessagesAreReadInOrderThenTheWakePhraseIsBack() {
        // With voice activation in normal mode, VoiceActivateService is expected to start once
        // reading is over.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("voice_activation_normal", true).commit();
        startReading();
        assertEquals(Arrays.asList(DAN, RUTH), spoken());
        // The flag is cleared and no reply screen opens, because answering is off.
        assertFalse(MainActivity.isReactingtoIncomingSMS);
        assertNull(shadowOf(app).getNextStartedActivity());
        // This consumes the second ReadSmsService start left from the setup, and
        // VoiceActivateService comes after it, so wake-phrase listening resumes only after
        // reading.
        assertEquals(ReadSmsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(VoiceActivateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withAnsweringEachMessageWaitsForItsReply() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("whatsapp_normal_mode_answering_prefs", true).commit();
        startReading();
        // With answering on, only the first message is read, and the flag stays set while the
        // reply is awaited.
        assertEquals(Collections.singletonList(DAN), spoken());
        assertTrue(MainActivity.isReactingtoIncomingSMS);
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reply.getComponent().getClassName());
        // The reply screen is MainActivity, opened with isReply and isWhatsApp set.
        assertTrue(reply.getBooleanExtra("isReply", false));
        assertTrue(reply.getBooleanExtra("isWhatsApp", false));

        // The reply is dictated in MainActivity; it goes to the first sender, then the second is read.
        Robolectric.buildActivity(MainActivity.class, reply).setup();
        idle();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("on my way")));
        // The recognizer result delivers the dictated text "on my way" to MainActivity as the
        // reply.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle();
        assertEquals(Arrays.asList(DAN, RUTH), spoken());
        assertTrue(MainActivity.isReactingtoIncomingSMS);
        // Most recent first: the second message's reply screen, after the first reply was sent.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("isReply", false));
        // The send intent targets the first sender's number and carries the reply URL-encoded,
        // with the space as %20.
        assertEquals("https://api.whatsapp.com/send?phone=0501111111&text=on%20my%20way",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
