/*
 * Robolectric tests that say a phrase through a faked recognizer result. They check which fragment
 * MainActivity shows, what it starts and what it speaks for the navigation, search, music, news,
 * camera, video, translation and Hebrew alarm commands. A local WebApiServer answers the web
 * lookups; its address is written to preferences before the activity is built, and stopping it
 * mid-test exercises the no-answer branches. Shadows replace the geocoder, and in some tests the
 * camera and recorder, so failure paths can be forced. Countdowns run synchronously by cancelling
 * each fragment's Timer and calling its handler directly.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.uitest.fragments.DetailedSearchFragment;
import com.example.uitest.fragments.MessageFragment;
import com.example.uitest.fragments.MusicFragment;
import com.example.uitest.fragments.NavigationFragment;
import com.example.uitest.fragments.NewsFragment;
import com.example.uitest.fragments.SearchFragment;
import com.example.uitest.fragments.TakePictureFragment;
import com.example.uitest.fragments.TranslationFragment;
import com.example.uitest.fragments.VideoRecordFragment;

import jarvis.android.tools.jarvis_app.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import webapi.WebApiServer;

/**
 * MainActivity's commands other than call and message, each heard after the record button. The
 * platform Geocoder's blocking lookup only times out under Robolectric (15 s, then IOException), so
 * PlaceGeocoder answers it with the places a test sets.
 */
@Config(shadows = CommandsTest.PlaceGeocoder.class)
public class CommandsTest extends AppTest {

    private WebApiServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // A fresh list for each test, because the static field outlives the test instance and
        // would carry places over.
        PlaceGeocoder.places = new ArrayList<>();
        server = new WebApiServer();
        // Both preferences are written before the activity is built, so it reads them at setup;
        // timer_prefs is fixed so every countdown starts from the same setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("web_api_address", server.address()).putString("timer_prefs", "2").commit();
        // setup runs create, start and resume, and idle then drains what they posted.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void navigateCountsDownThenOpensWazeOrGoogleByPref() {
        say("navigate to Haifa");
        NavigationFragment navigation = shown(NavigationFragment.class);
        assertEquals("Haifa", text(navigation, R.id.nav_destination));
        // With no navigation preference set, the first URI form is launched; the GOOGLE value set
        // below switches to the second.
        countDown(navigation, navigation.timerHandler);
        assertEquals("waze://?q=Haifa&navigate=yes", nextActivity().getDataString());

        // Changing the preference between two commands shows it is read on each command, not only
        // once at startup.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("navigation_prefs", "GOOGLE").commit();
        say("navigate to Haifa");
        navigation = shown(NavigationFragment.class);
        countDown(navigation, navigation.timerHandler);
        assertEquals("google.navigation:q=Haifa", nextActivity().getDataString());
    }

    @Test
    public void searchShowsPlaceOrCountsDownToWebSearch() {
        Address place = new Address(Locale.US);
        place.setFeatureName("Pizza Hut");
        place.setAddressLine(0, "1 Herzl Street, Haifa");
        place.setLatitude(32.8);
        place.setLongitude(35.0);
        // One geocoder result makes the search show the detailed place screen with that name and
        // address.
        PlaceGeocoder.places.add(place);
        say("search pizza in Haifa");
        DetailedSearchFragment detailed = shown(DetailedSearchFragment.class);
        assertEquals("pizza in Haifa", text(detailed, R.id.search_result));
        assertEquals("Pizza Hut", text(detailed, R.id.search_result_place_name));
        assertEquals("1 Herzl Street, Haifa", text(detailed, R.id.search_result_place_address));

        // With no place found, the query goes to a countdown that ends in a web search.
        PlaceGeocoder.places.clear();
        say("search cheap flights & hotels");
        SearchFragment search = shown(SearchFragment.class);
        assertEquals("cheap flights & hotels", text(search, R.id.search_result));
        countDown(search, search.timerHandler);
        // Spaces become %20 and & becomes %26, so the whole phrase stays one query value.
        assertEquals("http://www.google.com/search?q=cheap%20flights%20%26%20hotels", nextActivity().getDataString());
    }

    @Test
    public void playFindsDeviceAudioAndStartsTheService() {
        deviceAudio();
        say("play Beatles");
        MusicFragment music = shown(MusicFragment.class);
        assertEquals("Playing Beatles", text(music, R.id.music_playing));
        assertEquals("Yesterday", text(music, R.id.music_song_title));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicPlayingService.class.getName(), service.getComponent().getClassName());
        // Tracks 1 and 3 match, and track 2 is left out because none of its fields contains
        // Beatles.
        assertEquals(Arrays.asList("content://media/external/audio/media/1", "content://media/external/audio/media/3"),
                service.getStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY));

        // The service stores one past the playing track: after the last, the same request starts again.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("track", 2).commit();
        say("play Beatles");
        assertEquals("Yesterday", text(shown(MusicFragment.class), R.id.music_song_title));
        // A stored 2 is past the last of the two matches, so the service is started with track 0
        // and the first song shows again.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("track", -1));
    }

    @Test
    public void playWithoutDeviceMatchOpensWebVideoElseSaysNoMusic() {
        deviceAudio();
        say("play Hey Jude");
        MusicFragment music = shown(MusicFragment.class);
        assertEquals("Hey Jude", text(music, R.id.music_playing));
        countDown(music, music.timerHandler);
        // The video link comes from the local server's answer for the phrase, opened once the
        // countdown ends.
        assertEquals("http://www.youtube.com/watch?v=HeyJude", nextActivity().getDataString());

        // Without the server, the web fallback finds nothing, which leaves only the message
        // screen.
        server.stop();
        server = null;
        say("play Hey Jude");
        assertEquals("No music found", text(shown(MessageFragment.class), R.id.message_text));
    }

    @Test
    public void newsCameraAndVideoCommandsOpenTheirScreens() {
        say("news");
        assertNotNull(shown(NewsFragment.class).getView());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicPlayingService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra(MusicPlayingService.START_PLAY, false));

        say("take a picture");
        // isShown is true only if the view and all its parents are visible and attached, so this
        // checks the screen is actually displayed.
        assertTrue(shown(TakePictureFragment.class).getView().findViewById(R.id.photo_in).isShown());
        say("record a video");
        assertTrue(shown(VideoRecordFragment.class).getView().findViewById(R.id.video_in).isShown());
    }

    @Test
    public void pictureIsNamedByItsTimeOrItsFailureIsShown() throws Exception {
        // The shutter sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + main.getPackageName() + "/" + R.raw.camera),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // A file where the pictures' folder belongs: the picture cannot be saved.
        File folder = new File(Environment.getExternalStorageDirectory(), "bipit_pictures");
        folder.createNewFile();
        takePicture();
        assertEquals(main.getString(R.string.picture_not_saved), ShadowToast.getTextOfLatestToast());

        folder.delete();
        // Rounded down to the whole second because the file name keeps only seconds; otherwise a
        // picture taken in that same second could parse as earlier than before.
        long before = System.currentTimeMillis() / 1000 * 1000;
        takePicture();
        String name = folder.list()[0];
        // The name must be Picture_ followed by a yyyyMMddHHmmss stamp and .png, or parse throws.
        long taken = new SimpleDateFormat("'Picture_'yyyyMMddHHmmss'.png'").parse(name).getTime();
        assertTrue(name, taken >= before && taken <= System.currentTimeMillis());
    }

    @Test
    @Config(shadows = {NoPreviewCamera.class, FileRecorder.class})
    public void videoThatCannotBeSetUpClosesAsCancelled() throws Exception {
        // A back camera with a high-quality profile, and a file where the videos' folder belongs.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Gives camera 0 a high-quality 640x480 profile, so setup gets past the profile lookup to
        // the failures under test.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 0, 30, 640, 480, 3, 0, 0, 1));
        new File(Environment.getExternalStorageDirectory(), "bipit_videos").createNewFile();
        // First the preview cannot be shown, then the recorder cannot open its file.
        for (boolean noPreview : new boolean[] {true, false}) {
            // On the second pass the preview works, so the failure moves to FileRecorder's prepare
            // under the blocked folder.
            NoPreviewCamera.fails = noPreview;
            say("record a video");
            VideoRecordFragment video = shown(VideoRecordFragment.class);
            surfaceCreated(video);
            idle();
            // Either failure must remove the fragment and show the cancelled toast.
            assertFalse(video.isAdded());
            assertEquals(main.getString(R.string.video_cancelled), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void translateShowsAndSpeaksTheTranslation() {
        // An engine with a fr-FR voice answers LANG_AVAILABLE for plain "fr", which the app wants.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        say("translate good morning to French");
        TranslationFragment translation = shown(TranslationFragment.class);
        assertEquals("good morning", text(translation, R.id.original_text));
        // The [fr] prefix is the local server's answer for a French translation of the text.
        assertEquals("[fr] good morning", text(translation, R.id.translated_text));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The last created engine is the translation screen's, and it is initialised here by hand
        // before speaking.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("[fr] good morning", engine.getLastSpokenText());

        // An unknown target language leads to the message screen instead of a translation.
        say("translate good morning to Klingon");
        assertEquals("I don't know that language", text(shown(MessageFragment.class), R.id.message_text));

        // No answer from the service: no translation, and the screen still shows.
        server.stop();
        server = null;
        say("translate good night to French");
        // No answer gives empty translated text, yet the translation screen is still added.
        assertEquals("", text(shown(TranslationFragment.class), R.id.translated_text));
    }

    @Test
    @Config(qualifiers = "iw")
    public void hebrewAlarmReminderTranslationAndNavigation() {
        // The first phrase becomes a set-alarm intent with 7 and 30 taken from its time and no
        // label.
        say("העיר אותי בשעה 7:30");
        Intent alarm = nextActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertFalse(alarm.hasExtra(AlarmClock.EXTRA_MESSAGE));

        // The reminder's hour alone gives minute 0, and the rest of the phrase becomes the alarm
        // message.
        say("הזכר לי ב-9 להתקשר לדנה");
        Intent reminder = nextActivity();
        assertEquals(9, reminder.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(0, reminder.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("ב-9 להתקשר לדנה", reminder.getStringExtra(AlarmClock.EXTRA_MESSAGE));

        // A phrase with no time shows no_time_found instead of launching anything.
        say("העיר אותי מחר");
        assertEquals(main.getString(R.string.no_time_found), text(shown(MessageFragment.class), R.id.message_text));

        say("תרגם בוקר טוב לצרפתית");
        TranslationFragment translation = shown(TranslationFragment.class);
        assertEquals("בוקר טוב", text(translation, R.id.original_text));
        assertEquals("[fr] בוקר טוב", text(translation, R.id.translated_text));

        say("נווט לחיפה");
        // The navigation reply goes through the shared engine, which must be reported ready before
        // anything is spoken.
        ttsReady();
        assertTrue(spoken().contains("מנווט לחיפה"));
    }

    /** Presses the record button and gives the recognizer the phrase as its top result. */
    private void say(String phrase) {
        main.findViewById(R.id.record_button).performClick();
        idle();
        // The click creates the latest recognizer; end of speech is signalled before the results,
        // as with a live recognizer.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        // A one-item list, so the phrase is the only and top candidate.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        recognizer.triggerOnResults(results);
        idle();
    }

    /** The device's songs; "Beatles" matches the first by artist and the third by album. */
    private static void deviceAudio() {
        // Each id becomes the last segment of its content URI, 1 and 3 in the play test.
        Robolectric.setupContentProvider(TableProvider.class, "media").audio(1, "Yesterday", "The Beatles", "Help!")
                .audio(2, "Imagine", "John Lennon", "Imagine").audio(3, "Something", "George Harrison", "Abbey Road by the Beatles");
    }

    /** The newest fragment of the type on the main screen. */
    private <T extends Fragment> T shown(Class<T> type) {
        T found = null;
        // Later entries overwrite earlier ones, so the last match in the manager's list wins;
        // unlike the ContactCommandsTest version, isAdded is not checked.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                found = type.cast(fragment);
            }
        }
        assertNotNull(type.getSimpleName() + " shown", found);
        return found;
    }

    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Stops the fragment's own Timer and ticks its handler until the countdown removes it. */
    private static void countDown(Fragment fragment, Handler handler) {
        // Cancelling the Timer keeps its thread from posting ticks at the same time, and clearing
        // the handler drops ticks already queued, so only the ticks sent below count.
        ReflectionHelpers.<Timer>getField(fragment, "timer").cancel();
        handler.removeCallbacksAndMessages(null);
        // At most 10 ticks, stopping once the fragment is removed; a longer countdown would leave
        // it added and fail the caller's check.
        for (int tick = 0; tick < 10 && fragment.isAdded(); tick++) {
            handler.handleMessage(Message.obtain());
            idle();
        }
    }

    /** Gives the camera screen its surface, as the host does once the screen shows. */
    private static SurfaceHolder surfaceCreated(Fragment screen) {
        SurfaceHolder holder = ((SurfaceView) screen.getView().findViewById(R.id.surfaceView)).getHolder();
        ((SurfaceHolder.Callback) screen).surfaceCreated(holder);
        return holder;
    }

    /** Says the command, lets the prompt be spoken and counts down until the screen closes. */
    private void takePicture() {
        say("take a picture");
        TakePictureFragment picture = shown(TakePictureFragment.class);
        picture.surfaceChanged(surfaceCreated(picture), 0, 480, 640);
        // One second on the main looper lets the delayed steps after surfaceChanged run before the
        // engine reports ready.
        waitMs(1000);
        ttsReady();
        countDown(picture, picture.timerHandler);
        assertFalse(picture.isAdded());
    }

    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        static List<Address> places;

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // A new list on each call, and maxResults is ignored, so every place the test set is
            // returned.
            return new ArrayList<>(places);
        }
    }

    /** A camera whose preview cannot be put on the surface while fails is set. */
    @Implements(Camera.class)
    public static class NoPreviewCamera extends ShadowCamera {
        static boolean fails;

        @Implementation(methodName = "setPreviewDisplay")
        protected void previewDisplay(SurfaceHolder holder) throws IOException {
            // Throws before reaching ShadowCamera, so the app's IOException branch runs.
            if (fails) {
                throw new IOException("no surface");
            }
            super.setPreviewDisplay(holder);
        }
    }

    /** A recorder that opens its output file in prepare, as the platform's does. */
    @Implements(MediaRecorder.class)
    public static class FileRecorder extends ShadowMediaRecorder {
        @Implementation(methodName = "prepare")
        protected void prepareFile() throws IOException {
            // Opening rw throws when the path's folder is a plain file, so prepare fails just as
            // the platform's would.
            new RandomAccessFile(getOutputPath(), "rw").close();
            super.prepare();
        }
    }
}
