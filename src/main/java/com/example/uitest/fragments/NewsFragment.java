/*
 * Starts background playback of one fixed news audio stream through MusicPlayingService as soon as
 * the view is created, and records a label for it in the activity's preferences. The close button
 * stops that service and removes the fragment, and a second button opens the news website in a
 * browser. Both playback and the preference write happen in onCreateView, so each recreation of
 * the view restarts them.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.example.uitest.MusicPlayingService;
import com.flurry.android.FlurryAgent;

import jarvis.android.tools.jarvis_app.R;

import java.util.ArrayList;

public class NewsFragment extends Fragment {

	public NewsFragment() {
	}

	public static NewsFragment newInstance() {
		return new NewsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Logs a Flurry event each time the view is created.
		FlurryAgent.logEvent("IsaelToday News heard");
		// A one-entry list; the track extra of 0 selects that sole entry.
		ArrayList<String> news = new ArrayList<String>();
		news.add("http://kolfix.israelhayom.co.il/webreader.audio/israelhayom-news_n_sivan.mp3");
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_news, container, false);
		Intent i = new Intent(getActivity().getApplicationContext(), MusicPlayingService.class);
		i.putExtra(MusicPlayingService.START_PLAY, true);
		i.putStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY, news);
		i.putExtra("track", 0);
		i.putExtra(MusicPlayingService.MUSIC_TITLE, "מבזקי חדשות ישראל היום");
		getActivity().startService(i);

		// getPreferences uses the activity's own private file, not the default shared preferences,
		// so readers must go through the same activity; commit writes synchronously.
		SharedPreferences prefs = getActivity().getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("currentPlayingMusic", "מבזקים");
		editor.commit();

		ImageButton cancelRecordingButton = (ImageButton) rootView.findViewById(R.id.cancel_recording_button);
		cancelRecordingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An intent naming only the service class is enough to stop it, whatever extras
				// started it.
				Intent i = new Intent(getActivity().getApplicationContext(), MusicPlayingService.class);
				getActivity().stopService(i);
				getActivity().getSupportFragmentManager().beginTransaction().remove(NewsFragment.this).commit();
			}
		});

		ImageButton linkToWebsiteButton = (ImageButton) rootView.findViewById(R.id.link_to_news_website);
		linkToWebsiteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("IsaelToday Site link");
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.israelhayom.co.il"));
				startActivity(intent);
			}
		});

		ImageView disableRecImageView = (ImageView) rootView.findViewById(R.id.imageView2);
		disableRecImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Consumes the click so it does not reach the views underneath

			}
		});

		return rootView;

	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
