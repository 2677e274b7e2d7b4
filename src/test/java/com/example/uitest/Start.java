/*
 * Drives the app from the command line. It starts a WebApiServer and stores its address in
 * preferences before any activity exists, and it makes a speech voice available for every country
 * locale. It then builds SplashScreen, waits up to 10 s for the activity it opens, and builds
 * MainActivity from that intent. The local idle runs the main looper and also completes
 * speech-engine initialization once per engine, which initialized records. print writes out the
 * visible texts and anything just spoken. The server is stopped at the end.
 */
package com.example.uitest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jarvis.android.tools.jarvis_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import webapi.WebApiServer;

/**
 * Starts the app in its host, Robolectric: the launcher SplashScreen, then MainActivity, printing
 * the screen. Each phrase of -Dsay="a;b" is heard by MainActivity's recognizer after the record
 * button is pressed. Run with: mvn -q test -Dtest=Start -Dsay="navigate to Haifa"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Engines already reported ready, so each one gets onInit exactly once.
     */
    private final List<TextToSpeech> initialized = new ArrayList<>();

    @Test
    public void start() throws Exception {
        WebApiServer webApi = new WebApiServer();
        // The address is written before SplashScreen is built, so every activity can read it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("web_api_address", webApi.address()).commit();

        // The host's speech engine has a voice for each country locale.
        for (Locale locale : Locale.getAvailableLocales()) {
            // Only locales that have a country and no variant are offered.
            if (!locale.getCountry().isEmpty() && locale.getVariant().isEmpty()) {
                ShadowTextToSpeech.addLanguageAvailability(locale);
            }
        }
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        print("SplashScreen", splash);
        Intent next = null;
        for (int waited = 0; next == null && waited < 10000; waited += 100) {
            Thread.sleep(100);
            idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        print("MainActivity", main);

        String say = System.getProperty("say", "");
        // Phrases are split on ";", blank ones are skipped and each is trimmed before use.
        for (String phrase : say.split(";")) {
            if (phrase.trim().isEmpty()) {
                continue;
            }
            main.findViewById(R.id.record_button).performClick();
            idle();
            ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
            // End of speech is reported before the results, the order a recognizer uses.
            recognizer.triggerOnEndOfSpeech();
            Bundle results = new Bundle();
            ArrayList<String> heard = new ArrayList<>();
            heard.add(phrase.trim());
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
            recognizer.triggerOnResults(results);
            idle();
            print("heard \"" + phrase.trim() + "\"", main);
            // What the command handed to another app, such as the alarm clock.
            for (Intent opened; (opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("(opened: " + opened.toUri(0) + ")");
            }
        }
        webApi.stop();
    }

    /** Runs what is due on the main thread, reporting a new speech engine ready as the host would. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only the newest engine is checked, so an engine is reported ready once it is the last
        // one created.
        if (tts != null && !initialized.contains(tts)) {
            initialized.add(tts);
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            // Runs the looper again so work posted by onInit also runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void print(String title, Activity activity) {
        System.out.println("== " + title);
        print(activity.getWindow().getDecorView());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The last spoken text is printed and then cleared, so a later print shows only new
        // speech.
        if (tts != null && shadowOf(tts).getLastSpokenText() != null) {
            System.out.println("(said: " + shadowOf(tts).getLastSpokenText() + ")");
            shadowOf(tts).clearLastSpokenText();
        }
    }

    private void print(View view) {
        // A view that is not shown is skipped along with its children.
        if (!view.isShown()) {
            return;
        }
        // Non-empty text wins over the content description; a view with neither prints nothing,
        // but its children are still visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
