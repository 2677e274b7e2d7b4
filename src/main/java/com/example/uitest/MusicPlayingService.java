/*
 * Plays a queue of media locations through one MediaPlayer at a time. onStartCommand loads the
 * list and the start index, play prepares the current entry asynchronously, onPrepared starts it
 * and stores the next index in the default preferences, and completion or error moves the index on
 * and calls play again. Passing the end of the list stops the service, and so does the stop
 * broadcast; onDestroy then releases the player.
 */
package com.example.uitest;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Plays a list of file paths, content URIs or http URLs one after another, from the "track" index
 * to the end. A track that fails to play is skipped. The stopmusic broadcast stops it.
 */
public class MusicPlayingService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final String START_PLAY = "start_play";
	public static final String MUSIC_TO_PLAY = "music_to_play";
	public static final String MUSIC_TITLE = "music_title";

	private MediaPlayer player;
	private ArrayList<String> music;
	/**
	 * Index into music; it only ever moves forward.
	 */
	private int track;

	private BroadcastReceiver stopMusicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopSelf();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(stopMusicReceiver, new IntentFilter("jarvis.android.tools.jarvis_app.stopmusic"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only an explicit start request loads a new list; any other start leaves the current
		// queue alone.
		if (intent != null && intent.getBooleanExtra(START_PLAY, false)) {
			music = intent.getStringArrayListExtra(MUSIC_TO_PLAY);
			track = intent.getIntExtra("track", 0);
			play();
		}
		// START_NOT_STICKY: if the process is killed, the platform does not recreate the service.
		return START_NOT_STICKY;
	}

	/**
	 * Prepares the current track, skipping those that cannot be opened; stops after the last.
	 */
	private void play() {
		// Releases any earlier player first, so only one plays at a time.
		release();
		while (music != null && track < music.size()) {
			try {
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnPreparedListener(this);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				player.setDataSource(this, Uri.parse(music.get(track)));
				player.prepareAsync();
				return;
			} catch (Exception e) {
				// An entry that cannot be opened, such as a bad path or URI, is skipped at once
				// and the loop tries the next.
				release();
				track++;
			}
		}
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		// MusicFragment's forward button plays the stored track, its back button the one before this.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("track", track + 1).commit();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		track++;
		play();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		track++;
		play();
		// Returning true marks the error as handled, so onCompletion is not called as well and no
		// second track is skipped.
		return true;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(stopMusicReceiver);
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
