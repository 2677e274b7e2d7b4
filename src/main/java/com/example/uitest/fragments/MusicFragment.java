/*
 * Shows what is playing and drives playback in one of two modes chosen by the "web" argument. In
 * web mode it announces the title by speech, counts down the number in the progress view once a
 * second through a Timer and a Handler, and at zero opens the video's YouTube page and removes
 * itself. In device mode it stores the playlist in default shared preferences, starts
 * MusicPlayingService from onResume, and lets the forward and back buttons restart the service at
 * an index derived from the "track" preference. The current title and song are also written to the
 * activity's own private preferences.
 */
package com.example.uitest.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.uitest.MainActivity;
import com.example.uitest.MusicPlayingService;
import com.example.uitest.SettingsUtil;
import com.flurry.android.FlurryAgent;

import jarvis.android.tools.jarvis_app.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MusicFragment extends Fragment {

	/**
	 * Only title, web and playing are always put; a null optional value leaves its key out, so
	 * later getString or getStringArrayList reads for it return null.
	 */
	public static MusicFragment newInstance(ArrayList<String> musicToPlay, ArrayList<String> musicToPlayTitles, String musicTitle, String musicSongTitle, String videoId, boolean fromWeb, boolean currentPlaying) {
		MusicFragment f = new MusicFragment();
		Bundle args = new Bundle();
		args.putString("title", musicTitle);
		args.putBoolean("web", fromWeb);
		args.putBoolean("playing", currentPlaying);
		if(musicSongTitle != null) {
			args.putString("song_title", musicSongTitle);
		}
		if(musicToPlay != null) {
			args.putStringArrayList("list", musicToPlay);
		}
		if(musicToPlayTitles != null) {
			args.putStringArrayList("title_list", musicToPlayTitles);
		}
		if(videoId != null) {
			args.putString("videoId", videoId);
		}
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept final because the cancel listener below captures it.
		final boolean fromWeb = getArguments().getBoolean("web");
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_music, container, false);
		TextView playInTextView = (TextView) rootView.findViewById(R.id.playIn);
		TextView progress = (TextView) rootView.findViewById(R.id.progress);
		// Seeds the countdown; the handler later parses this text as an integer, so it must hold a
		// plain number for the countdown to advance.
		progress.setText(SettingsUtil.getTimerValue(getActivity()));
		TextView musicTitleTextView = (TextView) rootView.findViewById(R.id.music_playing);
		TextView secondsTv = (TextView) rootView.findViewById(R.id.seconds_tv);
		if(Locale.getDefault().getLanguage().equals("iw")) {
			Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
			Typeface myTypefaceReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");
			playInTextView.setTypeface(myTypefaceBold);
			musicTitleTextView.setTypeface(myTypefaceReg);
			progress.setTypeface(myTypefaceBold);
			secondsTv.setTypeface(myTypefaceBold);
		}
		
		final TextView musicSongTitleTextView = (TextView) rootView.findViewById(R.id.music_song_title);
		if(fromWeb) {
			musicTitleTextView.setText(getArguments().getString("title"));
		} else {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String lastPlayed = preferences.getString("last_played", null);
			
			// Reopening the same title resumes at the saved "track" index; a new title overwrites
			// last_played and the stored lists, and track_number keeps its initial 0.
			if(lastPlayed != null && lastPlayed.equals(getArguments().getString("title"))) {
				track_number = preferences.getInt("track", 0);
			} else {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("last_played", getArguments().getString("title"));
				editor.putString("music_list", MainActivity.setSongsToString(getArguments().getStringArrayList("list")));
				editor.putString("music_title_list", MainActivity.setSongsToString(getArguments().getStringArrayList("title_list")));
				editor.commit();
			}
			progress.setVisibility(View.GONE);
			secondsTv.setVisibility(View.GONE);
			playInTextView.setText(getString(R.string.enjoy_listenning));
			musicTitleTextView.setText(getString(R.string.playing) + " " + getArguments().getString("title"));
			// An explicit song_title wins; otherwise the entry at track_number in title_list is
			// shown, e.g. track 2 of [A, B, C] shows C.
			titleString = getArguments().getString("song_title") != null ? getArguments().getString("song_title") : getArguments().getStringArrayList("title_list").get(track_number);
			musicSongTitleTextView.setText(titleString);
			FlurryAgent.logEvent("music_device_playing");
			
			ImageButton forward = (ImageButton) rootView.findViewById(R.id.music_forward_button);
			forward.setVisibility(View.VISIBLE);
			forward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the saved index fresh on each tap and requests that index unchanged;
					// if it is past the end of the list, nothing restarts and the field is clamped
					// to the last index, e.g. size 4 gives 3.
					track_number = preferences.getInt("track", 0);
					ArrayList<String> arrayList = MainActivity.getSongs(preferences.getString("music_list", null));
					if(track_number < arrayList.size()) {
						Intent i1 = new Intent(getActivity(), MusicPlayingService.class);
						// Stops any running instance first, then starts it again with the full
						// stored list and the chosen index.
						getActivity().stopService(i1);
						
						final Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayingService.class);
						intent.putExtra(MusicPlayingService.START_PLAY, true);
						intent.putStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY, arrayList);
						intent.putExtra("track", track_number);
						intent.putExtra(MusicPlayingService.MUSIC_TITLE, getArguments().getString("title"));
						getActivity().startService(intent);
						ArrayList<String> arraySongList = MainActivity.getSongs(preferences.getString("music_title_list", null));
						musicSongTitleTextView.setText(arraySongList.get(track_number));
						// getPreferences is the activity-private store, separate from the default
						// preferences that hold the lists and the track index.
						SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor2 = prefs.edit();
						editor2.putString("currentSongPlayingMusic", arraySongList.get(track_number));
						editor2.commit();
					} else {
						track_number = arrayList.size() - 1;
					}
				}
			});
			
			ImageButton back = (ImageButton) rootView.findViewById(R.id.music_back_button);
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					track_number = preferences.getInt("track", 0);
					// Steps two below the saved index: a saved 5 requests track 3, while a saved 1
					// gives -1, which starts nothing and sets the field to 0.
					track_number = track_number - 2;
					ArrayList<String> arrayList = MainActivity.getSongs(preferences.getString("music_list", null));
				    if(track_number >= 0) {
				    	Intent i2 = new Intent(getActivity(), MusicPlayingService.class);
						getActivity().stopService(i2);
						
						final Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayingService.class);
						intent.putExtra(MusicPlayingService.START_PLAY, true);
						intent.putStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY, arrayList);
						intent.putExtra("track", track_number);
						intent.putExtra(MusicPlayingService.MUSIC_TITLE, getArguments().getString("title"));
						getActivity().startService(intent);
						ArrayList<String> arraySongList = MainActivity.getSongs(preferences.getString("music_title_list", null));
						musicSongTitleTextView.setText(arraySongList.get(track_number));
						SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor2 = prefs.edit();
						editor2.putString("currentPlayingMusic", getArguments().getString("title"));
						editor2.putString("currentSongPlayingMusic", arraySongList.get(track_number));
						editor2.commit();
				    } else {
				    	track_number = 0;
				    }
				}
			});
		}
		
		ImageButton cancelRecordingButton = (ImageButton) rootView.findViewById(R.id.cancel_recording_button);
		cancelRecordingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Web mode stops the countdown, restores the saved stream volume unless nuance is
				// set, and stops speech; device mode stops the playback service. In both modes the
				// fragment then removes itself.
				if (fromWeb) {
					timer.cancel();
					if(!MainActivity.nuance) {
						AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
						audioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
					}
					MainActivity.stopTTS(getActivity());
				} else {
					Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayingService.class);
					getActivity().stopService(intent);
				}
				getActivity().getSupportFragmentManager().beginTransaction().remove(MusicFragment.this).commit();
			}
		});
		ImageView disableRecImageView = (ImageView) rootView.findViewById(R.id.imageView2);
		// The empty listener still makes the image clickable, so it absorbs taps meant for views
		// underneath.
		disableRecImageView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {}
		});
		return rootView;
	}
	
	/**
	 * Index into both the playlist and the title list; set from preferences in onCreateView and by
	 * the buttons, and read by onResume when it starts the service.
	 */
	private  int track_number = 0;

	@Override
	public void onResume() {
		// Each resume in web mode starts a fresh timer that continues from whatever number the
		// progress view shows, since onPause cancelled the previous one.
		if(getArguments().getBoolean("web")) {
			startTimer();
			// With nuance or googleTTS no completion listener is passed; otherwise the listener
			// restores the saved volume and releases the MediaPlayer once the announcement ends.
			if(MainActivity.nuance || MainActivity.googleTTS) {
				MainActivity.textToSpeach(getString(R.string.playing_voice) + " " + getArguments().getString("title"), getActivity().getApplicationContext(), null,null,null);
			} else {
				MainActivity.textToSpeach(getString(R.string.playing_voice) + " " + getArguments().getString("title"), getActivity().getApplicationContext(), new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
						audioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
						mp.reset();
						mp.release();
					}
				},null,null);
			}
		} else {
			// When "playing" is true, playback is already running and the service is not started
			// again; otherwise it starts at track_number and the current title and song are
			// recorded.
			if(!getArguments().getBoolean("playing")) {
				Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayingService.class);
				intent.putExtra(MusicPlayingService.START_PLAY, true);
				intent.putStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY, getArguments().getStringArrayList("list"));
				intent.putExtra("track", track_number);
				intent.putExtra(MusicPlayingService.MUSIC_TITLE, getArguments().getString("title"));
				getActivity().startService(intent);
				SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("currentPlayingMusic", getArguments().getString("title"));
				editor.putString("currentSongPlayingMusic",getArguments().getStringArrayList("title_list").get(track_number));
				editor.commit();
			}
		}
		super.onResume();
	}

	/**
	 * Assigned only by startTimer, which runs only in web mode; each cancel of it sits behind a
	 * web-mode check as well.
	 */
	Timer timer;

	private String titleString;
	
	@Override
	public void onPause() {
		if(getArguments().getBoolean("web")) {
			// Cancelling and purging stops the ticks while paused; the value in the progress view
			// is left as is for the next resume.
			timer.cancel();
			timer.purge();
			if(!MainActivity.nuance) {
				AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
				audioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
			}
			MainActivity.stopTTS(getActivity());
		}
		super.onPause();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * ticks posted from the Timer thread are handled there, where the views can be updated.
	 */
	public Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				TextView timerTextView = (TextView) getView().findViewById(R.id.progress);
				// Starting from 3, with ticks at 0, 1 and 2 seconds, the view shows 2, then 1, and
				// the third tick reaches 0 and opens the page; any exception here, such as a null
				// view after removal or non-numeric text, is caught and dropped.
				int val = Integer.parseInt(timerTextView.getText().toString());
				val -= 1;
				if (val == 0) {
					timer.cancel();
					if(!MainActivity.nuance) {
						AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
						audioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
					}
					MainActivity.stopTTS(getActivity());
					
				// Uses the videoId argument, which newInstance leaves out when it is null.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + getArguments().getString("videoId"))));
					getActivity().getSupportFragmentManager().beginTransaction().remove(MusicFragment.this).commit();
					FlurryAgent.logEvent("music_web_palyed");
				} else {
					timerTextView.setText(Integer.valueOf(val).toString());
				}
			} catch (Exception e) {
			}
		}
	};
	
	private void startTimer() {
		// Counted once per timer start, so each resume in web mode adds one.
		MainActivity.numOfAdDisplayAcions++;
		timer = new Timer();
		// A zero delay makes the first decrement immediate, followed by one each second at a fixed
		// rate.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				timerHandler.obtainMessage(1).sendToTarget();
			}
		}, 0, 1000);
	}
}
