/*
 * Exercises MainActivity's screens through Robolectric. The helpers launch the activity, find the
 * fragment shown in a container, click a view and feed results to the speech recognizer, each then
 * running pending work so the next assertion sees the settled screen. Each test follows one path:
 * paging the example carousel, the recording-to-loading-to-result flow, quick launch by intent,
 * the kill broadcast, text-to-speech callbacks, voice activation on pause, and the overlay screens
 * opened from the carousel and the info button. Overlays go into root_layout, so a null fragment
 * there means no overlay is showing.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.view.View;

import com.example.uitest.fragments.ExampleFragment;
import com.example.uitest.fragments.InfoFragment;
import com.example.uitest.fragments.LoadingFragment;
import com.example.uitest.fragments.MessageFragment;
import com.example.uitest.fragments.MoreLanguagesFragment;
import com.example.uitest.fragments.MoreRemindersFragment;
import com.example.uitest.fragments.NavigationFragment;
import com.example.uitest.fragments.PrivacyFragment;
import com.example.uitest.fragments.RecordingFragment;

import jarvis.android.tools.jarvis_app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class MainActivityTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null intent gives the plain launch; setup() takes the activity through create, start and
     * resume before pending tasks run.
     */
    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns null when the container holds no fragment.
     */
    private static Fragment top(MainActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    /**
     * Delivers the phrases as the result list of the most recently created recognizer; with no
     * arguments the list is empty, which the app shows as no speech.
     */
    private static void hear(String... phrases) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle();
    }

    @Test
    public void exampleArrowsPageThroughAndWrap() {
        MainActivity activity = start(null);
        Fragment page = top(activity, R.id.example_container);
        // The carousel opens at page 0. Stepping left from 0 wraps to the last page, 7, and
        // stepping right from 7 wraps back to 0, so there are eight pages.
        assertEquals(0, page.getArguments().getInt("num"));
        click(page, R.id.example_left_arrow);
        page = top(activity, R.id.example_container);
        assertEquals(7, page.getArguments().getInt("num"));
        assertEquals(activity.getString(R.string.camera), text(page, R.id.example_headline));
        click(page, R.id.example_right_arrow);
        page = top(activity, R.id.example_container);
        assertEquals(0, page.getArguments().getInt("num"));
        assertEquals(activity.getString(R.string.call), text(page, R.id.example_headline));
    }

    @Test
    public void spokenPhraseGoesThroughRecordingAndLoadingToItsScreen() {
        MainActivity activity = start(null);
        // Record shows the recording screen; the recognizer's end of speech swaps it for the
        // loading screen, and its results choose the final screen.
        activity.findViewById(R.id.record_button).performClick();
        idle();
        assertTrue(top(activity, R.id.root_layout) instanceof RecordingFragment);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnEndOfSpeech();
        idle();
        assertTrue(top(activity, R.id.root_layout) instanceof LoadingFragment);
        hear("navigate to Haifa");
        Fragment shown = top(activity, R.id.root_layout);
        assertTrue(shown instanceof NavigationFragment);
        // The destination is the part of the phrase after "navigate to".
        assertEquals("Haifa", text(shown, R.id.nav_destination));
        click(shown, R.id.cancel_recording_button); // stops its countdown timer

        activity.findViewById(R.id.record_button).performClick();
        // An empty result list gives the no-speech message; a phrase matching no command gives the
        // unknown-command message with the heard phrase as its detail.
        hear();
        assertEquals(activity.getString(R.string.no_speech_result), text(top(activity, R.id.root_layout), R.id.message_text));
        activity.findViewById(R.id.record_button).performClick();
        hear("dance a tango");
        shown = top(activity, R.id.root_layout);
        assertEquals(activity.getString(R.string.unknown_command), text(shown, R.id.message_text));
        assertEquals("dance a tango", text(shown, R.id.detail_message_text));
    }

    @Test
    public void cancelRemovesRecordingScreen() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.record_button).performClick();
        idle();
        click(top(activity, R.id.root_layout), R.id.cancel_recording_button);
        assertNull(top(activity, R.id.root_layout));
    }

    @Test
    public void quickLaunchListensAtOnceOnStartAndOnNewIntent() {
        // With this extra set, the activity shows the recording screen at launch and starts a
        // recognizer with a speech-recognition intent.
        Intent quick = new Intent(app, MainActivity.class).putExtra("quickLaunck", true);
        MainActivity activity = start(quick);
        assertTrue(top(activity, R.id.root_layout) instanceof RecordingFragment);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getAction());

        // A plain launch shows no overlay; delivering the quick-launch intent to the running
        // activity through onNewIntent must also start recording.
        ActivityController<MainActivity> plain = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertNull(top(plain.get(), R.id.root_layout));
        plain.newIntent(quick);
        idle();
        assertTrue(top(plain.get(), R.id.root_layout) instanceof RecordingFragment);
    }

    @Test
    public void killBroadcastFinishes() {
        MainActivity activity = start(null);
        // This app-specific broadcast action makes the activity finish itself.
        app.sendBroadcast(new Intent("jarvis.android.tools.jarvis_app.kill"));
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textToSpeachSpeaksOnceReadyAndReportsStartAndEnd() {
        final ArrayList<String> told = new ArrayList<>();
        // The callbacks append to the list in the order they fire, so the last check proves start
        // comes before done.
        MainActivity.textToSpeach("hello", app, new OnGoogleTtsFinished() {
            @Override
            public void onSpeakDone() {
                told.add("done");
            }
        }, new OnGoogleTtsStart() {
            @Override
            public void onStart() {
                told.add("start");
            }
        }, null);
        // Nothing is spoken until the engine reports ready; ttsReady() lets the held utterance go
        // out.
        idle();
        assertTrue(spoken().isEmpty());
        ttsReady();
        assertEquals(Arrays.asList("hello"), spoken());
        assertEquals(Arrays.asList("start", "done"), told);
    }

    @Test
    public void pauseStartsVoiceActivationUnlessCancelledManually() {
        // With voice activation on, pausing the screen starts VoiceActivateService.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("voice_activation_normal", true).commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.pause();
        assertEquals(VoiceActivateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        screen.resume();
        // The flag is static, so it outlives the activity; the pause must skip starting the
        // service and reset the flag to false, or every later pause would be skipped too.
        MainActivity.manulayCancelVoiceCommadActivation = true;
        screen.pause();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(MainActivity.manulayCancelVoiceCommadActivation);
    }

    @Test
    public void examplePageOverlaysOpenAndClose() {
        Locale.setDefault(new Locale("iw")); // the reminder page, with its more-reminders button, is Hebrew only
        MainActivity activity = start(null);
        // Three steps right from page 0 reach page 3, the reminder page.
        for (int i = 0; i < 3; i++) {
            click(top(activity, R.id.example_container), R.id.example_right_arrow);
        }
        Fragment page = top(activity, R.id.example_container);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.example_text_more_reminders).getVisibility());
        click(page, R.id.example_text_more_reminders);
        Fragment reminders = top(activity, R.id.root_layout);
        assertTrue(reminders instanceof MoreRemindersFragment);
        click(reminders, R.id.close_more_reminders);
        assertNull(top(activity, R.id.root_layout));

        // One more step reaches page 4, whose second example opens the languages overlay; that
        // overlay reuses the more-reminders close button id.
        click(top(activity, R.id.example_container), R.id.example_right_arrow);
        click(top(activity, R.id.example_container), R.id.example_second_example);
        Fragment languages = top(activity, R.id.root_layout);
        assertTrue(languages instanceof MoreLanguagesFragment);
        click(languages, R.id.close_more_reminders);
        assertNull(top(activity, R.id.root_layout));
    }

    @Test
    public void infoScreenShowsVersionPrivacyAndShares() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.info_button).performClick();
        idle();
        Fragment info = top(activity, R.id.root_layout);
        assertTrue(info instanceof InfoFragment);
        assertEquals("Version 1.0", text(info, R.id.version_code));

        click(info, R.id.info_privacy);
        Fragment privacy = top(activity, R.id.root_layout);
        assertTrue(privacy instanceof PrivacyFragment);
        click(privacy, R.id.close_privacy);
        // Closing privacy shows the info screen again, so the earlier info reference is still the
        // shown fragment and can be clicked.
        assertTrue(top(activity, R.id.root_layout) instanceof InfoFragment);

        click(info, R.id.info_share_btn);
        // Share goes through a chooser that wraps an ACTION_SEND intent whose text ends with the
        // app's store details id.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=jarvis.android.tools.jarvis_app"));
    }
}
