/*
 * Speaks a search query aloud, counts down on screen, and then opens a web search for the query
 * unless the user cancels. The countdown state lives only in the progress TextView's text: a
 * background Timer posts one message per second, and timerHandler decrements that text on the main
 * thread. onResume starts the timer and onPause stops it, so a resumed screen continues from the
 * number shown. Each way out stops speech, and unless MainActivity.nuance is set it also restores
 * the stream volume held in MainActivity's static fields.
 */
package com.example.uitest.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.uitest.MainActivity;
import com.example.uitest.SettingsUtil;
import com.flurry.android.FlurryAgent;

import jarvis.android.tools.jarvis_app.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SearchFragment extends Fragment {
	/**
	 * Created anew by startTimer on each resume; the cancel click, onPause and the zero tick all
	 * stop it.
	 */
	Timer timer;
	
	public static SearchFragment newInstance(String searhcQuery) {
		SearchFragment f = new SearchFragment();
	    Bundle args = new Bundle();
	    args.putString("query", searhcQuery);
	    f.setArguments(args);
	    return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_search, container, false);
		TextView searchInTextView = (TextView) rootView.findViewById(R.id.searchIn);
		TextView progress = (TextView) rootView.findViewById(R.id.progress);
		// The starting count comes from the saved setting, and timerHandler parses this text as an
		// int on every tick.
		progress.setText(SettingsUtil.getTimerValue(getActivity()));
		TextView secondsTv = (TextView) rootView.findViewById(R.id.seconds_tv);
		TextView searchQuryTextView = (TextView) rootView.findViewById(R.id.search_result);
		
		searchQuryTextView.setText(getArguments().getString("query"));
		
		if(Locale.getDefault().getLanguage().equals("iw") ){
			Typeface myTypefaceBold=Typeface.createFromAsset(getActivity().getAssets(),"fonts/alef_bold.ttf");
			searchInTextView.setTypeface(myTypefaceBold);
			progress.setTypeface(myTypefaceBold);
			searchQuryTextView.setTypeface(myTypefaceBold);
			secondsTv.setTypeface(myTypefaceBold);
		}
		
		ImageButton cancelRecordingButton = (ImageButton) rootView.findViewById(R.id.cancel_recording_button);
		
		cancelRecordingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The ticks stop first so that the countdown does not keep running while the
				// fragment is being removed.
				timer.cancel();
				if (!MainActivity.nuance) {
					AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
				}
				MainActivity.stopTTS(getActivity());
				getActivity().getSupportFragmentManager().beginTransaction().remove(SearchFragment.this).commit();
			}
		});
		
		// When googleTTS or nuance is set, the prompt is spoken with no completion callback.
		// Otherwise a MediaPlayer plays it, and its listener restores the saved volume and
		// releases the player when playback ends.
		if (MainActivity.googleTTS || MainActivity.nuance) {
			MainActivity.textToSpeach(getString(R.string.search_voice_prefix)+" "+getArguments().getString("query"),getActivity().getApplicationContext(),null,null,null);
		}
		else {
			MainActivity.textToSpeach(getString(R.string.search_voice_prefix)+" "+getArguments().getString("query"),getActivity().getApplicationContext(), new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
					mp.reset();
					mp.release();
				}
			},null,null);
		}
		ImageView disableRecImageView = (ImageView) rootView.findViewById(R.id.imageView2);
		// The empty listener still makes the view clickable, so taps on it are consumed and do
		// nothing.
		disableRecImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		return rootView;
	}
	
	// Counts down once per tick; at zero opens a web search for the query.
	public Handler timerHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// The view is looked up on each tick because the Handler keeps no reference to it.
			TextView progress = (TextView) getView().findViewById(R.id.progress);
			int counter = Integer.parseInt(progress.getText().toString());
			// Worked example: a starting text of 3 becomes 2 on the immediate first tick and 1 a
			// second later. It reaches 0 a second after that, which opens the search about two
			// seconds after resume.
			counter--;
			if (counter == 0) {
				timer.cancel();
				if (!MainActivity.nuance) {
					AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
				}
				MainActivity.stopTTS(getActivity());
				// The query is URI-encoded so that spaces and symbols survive as the q parameter
				// of the search URL.
				String searchString = Uri.encode(getArguments().getString("query"));
				String searchQuery = "http://www.google.com/search?q=" + searchString;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchQuery));
                startActivity(intent);
                getActivity().getSupportFragmentManager().beginTransaction().remove(SearchFragment.this).commit();
                FlurryAgent.logEvent("search_web_made");
                MainActivity.numOfAdDisplayAcions++;
			}
			else
				progress.setText(Integer.valueOf(counter).toString());
		}
	}; 
	
	@Override
	public void onResume() {
		// The timer starts before super.onResume, and its first tick fires at once because the
		// delay is 0.
		startTimer();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		timer.cancel();
		timer.purge();
		if (!MainActivity.nuance) {
			AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
		}
		MainActivity.stopTTS(getActivity());
		super.onPause();
	}
	
	private void startTimer() {
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// The TimerTask runs on the Timer's own thread, so it only posts a message. The
				// Handler, built on the thread that creates the fragment, does the view work.
				timerHandler.obtainMessage(1).sendToTarget();
			}
		}, 0, 1000);
	}
}
