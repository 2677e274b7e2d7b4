/*
 * Tests MusicPlayingService's playback through Robolectric's MediaPlayer shadow, which can only
 * play registered data sources. setUp registers three song URIs, each with a 1000 ms duration and
 * no preparation delay, so moving the clock on by 1000 ms finishes one track. start() builds the
 * service from an intent, passes it to onStartCommand and runs pending work. player() reads the
 * service's private player by reflection, and storedTrack() reads the track index the service
 * saves in default preferences. The tests cover playing the list, the music screen's forward and
 * back buttons, and the stop-music broadcast.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.example.uitest.fragments.MusicFragment;

import jarvis.android.tools.jarvis_app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MusicPlayingServiceTest extends AppTest {

    private static final ArrayList<String> SONGS = new ArrayList<>(Arrays.asList(
            "content://media/external/audio/media/1", "content://media/external/audio/media/2",
            "content://media/external/audio/media/3"));

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String song : SONGS) {
            ShadowMediaPlayer.addMediaInfo(source(song), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /**
     * Builds the same DataSource key the shadow records when the service sets this URI, so
     * registered media info and exceptions match it.
     */
    private DataSource source(String song) {
        return DataSource.toDataSource(app, Uri.parse(song));
    }

    private ServiceController<MusicPlayingService> start(Intent intent) {
        ServiceController<MusicPlayingService> service = Robolectric.buildService(MusicPlayingService.class, intent).create().startCommand(0, 1);
        idle();
        return service;
    }

    private MediaPlayer player(ServiceController<MusicPlayingService> service) {
        return ReflectionHelpers.getField(service.get(), "player");
    }

    private int storedTrack() {
        // -1 means the service has stored no track.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("track", -1);
    }

    @Test
    public void playsTheListInOrderSkippingATrackThatFails() {
        // Setting the second song's source throws, so the service has to move past it.
        ShadowMediaPlayer.addException(source(SONGS.get(1)), new IOException("unreadable"));
        ServiceController<MusicPlayingService> service = start(new Intent(app, MusicPlayingService.class).putExtra(MusicPlayingService.START_PLAY, true)
                .putStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY, SONGS));
        assertTrue(player(service).isPlaying());
        assertEquals(source(SONGS.get(0)), shadowOf(player(service)).getDataSource());
        // The stored value is one past the playing index: while song 0 plays it is 1, and later,
        // while song 2 plays, it is 3.
        assertEquals(1, storedTrack());

        // Song 0's 1000 ms run out; song 1 fails, so playback lands on song 2.
        waitMs(1000);
        assertTrue(player(service).isPlaying());
        assertEquals(source(SONGS.get(2)), shadowOf(player(service)).getDataSource());
        assertEquals(3, storedTrack());

        // Song 2 ends with no tracks left, so the service stops itself.
        waitMs(1000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void forwardAndBackButtonsRestartAtTheRightTrack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Adding the music fragment requests the service for track 0; the request is only queued,
        // so the test runs it with start().
        activity.getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MusicFragment.newInstance(SONGS,
                new ArrayList<>(Arrays.asList("One", "Two", "Three")), "Beatles", null, null, false, false)).commitNow();
        TextView song = activity.findViewById(R.id.music_song_title);
        Intent first = shadowOf(app).getNextStartedService();
        assertEquals(0, first.getIntExtra("track", -1));
        start(first);

        // Forward asks the service for index 1 and shows its title; back from track 1 asks for
        // index 0.
        activity.findViewById(R.id.music_forward_button).performClick();
        Intent forward = shadowOf(app).getNextStartedService();
        assertEquals(MusicPlayingService.class.getName(), forward.getComponent().getClassName());
        assertEquals(1, forward.getIntExtra("track", -1));
        assertEquals("Two", song.getText().toString());
        start(forward);

        activity.findViewById(R.id.music_back_button).performClick();
        Intent back = shadowOf(app).getNextStartedService();
        assertEquals(0, back.getIntExtra("track", -1));
        assertEquals("One", song.getText().toString());
    }

    @Test
    public void stopMusicBroadcastStopsAndReleasesThePlayer() {
        ServiceController<MusicPlayingService> service = start(new Intent(app, MusicPlayingService.class).putExtra(MusicPlayingService.START_PLAY, true)
                .putStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY, SONGS));
        MediaPlayer player = player(service);
        // The stop-music broadcast makes the service stop itself; destroying it then releases the
        // player, which leaves the shadow in END.
        app.sendBroadcast(new Intent("jarvis.android.tools.jarvis_app.stopmusic"));
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); // what Android does with a service that stopped itself
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
