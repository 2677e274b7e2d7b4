/*
 * Counts down on screen, then starts navigation to the destination passed in the arguments.
 * onCreateView shows the destination and the starting count, and speaks the destination through
 * MainActivity's text-to-speech. onResume starts a one-second Timer whose ticks go through
 * timerHandler, which decrements the number held in the progress view. At zero the handler
 * restores the saved volume, stops speech, calls navigate(String) and removes the fragment. The
 * cancel button, a recognised cancel phrase and onPause all stop the Timer, and the count lives
 * only in the view text, so a resumed fragment continues from where it stopped.
 */
package com.example.uitest.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.uitest.MainActivity;
import com.example.uitest.SettingsUtil;
import com.example.uitest.enums.NavigationPrefs;
import com.flurry.android.FlurryAgent;

import jarvis.android.tools.jarvis_app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NavigationFragment extends Fragment {

	/**
	 * Fetched in onCreateView; record() and onReadyForSpeech use it to solo and unsolo the
	 * voice-call stream, so neither may run before the view exists.
	 */
	private AudioManager mAudioManager;

	/**
	 * Created lazily by getSpeechRecognizer, which attaches the listener once; null until the
	 * first record().
	 */
	public SpeechRecognizer recognizer;
	/**
	 * Replaced by startTimer on every onResume, because a cancelled java.util.Timer cannot
	 * schedule new tasks.
	 */
	Timer timer;
	/**
	 * Built with the no-argument Handler, so it binds to the looper of the creating thread. Each
	 * Timer tick is therefore handled there rather than on the Timer thread. Any exception but a
	 * missing navigation app, such as a detached view after removal, is swallowed and that tick is
	 * dropped.
	 */
	public Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				TextView progress = (TextView) getView().findViewById(R.id.progress);
				// The count is parsed back from the view text on each tick. Example: starting at
				// 5, the ticks at 0, 1, 2 and 3 seconds show 4, 3, 2 and 1, and the tick at 4
				// seconds reaches 0 and navigates.
				int counter = Integer.parseInt(progress.getText().toString());
				counter--;
				if (counter == 0) {
					timer.cancel();
					if (!MainActivity.nuance) {
						AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
						audioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
					}
					MainActivity.stopTTS(getActivity());

					String address = ((TextView) getView().findViewById(R.id.nav_destination)).getText().toString();
					// An ActivityNotFoundException from a launch that navigate does not catch
					// itself skips the removal and analytics below and lands in the catch further
					// down.
					navigate(address);

					getActivity().getSupportFragmentManager().beginTransaction().remove(NavigationFragment.this)
							.commit();
					
					FlurryAgent.logEvent("navigation_made");

				} else {
					progress.setText(Integer.valueOf(counter).toString());
				}
			} catch (ActivityNotFoundException e) {
				// No app could take the navigation: the countdown closes with a message.
				getActivity().getSupportFragmentManager().beginTransaction().remove(NavigationFragment.this)
						.add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.navigation_not_started), null, true, false)).commit();
			} catch (Exception e) {
			}

		}
	};

	/**
	 * Cancels any recognition in progress, then asks for up to ten free-form results. The
	 * voice-call stream is soloed while listening starts, which mutes the other streams until
	 * onReadyForSpeech lifts it.
	 */
	private void record() {
		try {
			recognizer.cancel();
		} catch (Exception e) {
		}

		Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
		i.putExtra("calling_package", getActivity().getPackageName());

		SpeechRecognizer recognizer = getSpeechRecognizer();
		mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
		recognizer.startListening(i);
	}

	private SpeechRecognizer getSpeechRecognizer() {
		if (recognizer == null) {
			recognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
			recognizer.setRecognitionListener(new listener());
		}
		return recognizer;
	}

	public NavigationFragment() {
	}

	/**
	 * The preference is stored as its ordinal and read back by index in navigate(double, double),
	 * so reordering the NavigationPrefs constants changes what stored arguments mean.
	 */
	public static NavigationFragment newInstance(String destinationString, NavigationPrefs prefs) {
		NavigationFragment f = new NavigationFragment();
		Bundle args = new Bundle();
		args.putString("destination", destinationString);
		args.putInt("pref", prefs.ordinal());
		f.setArguments(args);
		return f;
	}

	/**
	 * Only onReadyForSpeech and onResults act; the other callbacks, errors included, do nothing.
	 */
	class listener implements RecognitionListener {

		@Override
		public void onReadyForSpeech(Bundle params) {
			mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
		}

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onRmsChanged(float rmsdB) {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onError(int error) {

		}

		@Override
		public void onResults(Bundle results) {
			ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			String messageText = list.get(0);
			// Only the top-ranked result is compared, and List.contains needs an exact,
			// case-sensitive match with one of the cancel_command strings. Removing the fragment
			// runs onPause, which restores the volume and stops speech.
			if (Arrays.asList(getResources().getStringArray(R.array.cancel_command)).contains(messageText)) {
				timer.cancel();
				getActivity().getSupportFragmentManager().beginTransaction().remove(NavigationFragment.this).commit();
			}

		}

		@Override
		public void onPartialResults(Bundle partialResults) {

		}

		@Override
		public void onEvent(int eventType, Bundle params) {

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_navigation, container, false);
		MainActivity.numOfAdDisplayAcions++;
		TextView navigateInTextView = ((TextView) rootView.findViewById(R.id.navigateIn));
		TextView progress = (TextView) rootView.findViewById(R.id.progress);
		
		// Whatever is shown here is what timerHandler later parses as an integer.
		progress.setText(SettingsUtil.getTimerValue(getActivity()));
		TextView destinationTextView = ((TextView) rootView.findViewById(R.id.nav_destination));
		destinationTextView.setText(getArguments().getString("destination"));
		TextView secondsTv = (TextView) rootView.findViewById(R.id.seconds_tv);

		// Locale reports Hebrew with the legacy code iw, so this branch switches the four labels
		// to the bundled fonts.
		if (Locale.getDefault().getLanguage().equals("iw")) {
			Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
			Typeface myTypefaceReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");
			navigateInTextView.setTypeface(myTypefaceBold);
			progress.setTypeface(myTypefaceBold);

			destinationTextView.setTypeface(myTypefaceReg);

			secondsTv.setTypeface(myTypefaceBold);
		}

		ImageButton cancelRecordingButton = (ImageButton) rootView.findViewById(R.id.cancel_recording_button);
		cancelRecordingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timer.cancel();
				if (!MainActivity.nuance) {
					AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
				}
				MainActivity.stopTTS(getActivity());
				getActivity().getSupportFragmentManager().beginTransaction().remove(NavigationFragment.this).commit();

			}
		});

		// Only this branch passes a completion listener, which resets and releases the MediaPlayer
		// once the phrase has played; the other branch omits the separating space when the
		// language is iw.
		if (!MainActivity.nuance && !MainActivity.googleTTS) {
			MainActivity.textToSpeach(getString(R.string.navigating_to_voice) + " "
					+ getArguments().getString("destination"), getActivity().getApplicationContext(),
					new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.reset();
							mp.release();
						}
					}, null, null);
		} else {
			MainActivity.textToSpeach(getString(R.string.navigating_to_voice)
					+ (Locale.getDefault().getLanguage().equals("iw") ? "" : " ")
					+ getArguments().getString("destination"), getActivity().getApplicationContext(), null, null, null);
		}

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
		startTimer();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		timer.cancel();
		// purge drops cancelled tasks from the Timer queue. The volume restore and speech stop
		// repeat the handler's cleanup, so leaving the screen undoes them as well.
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
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer thread, so it only posts a message and leaves all view work to
				// timerHandler; the message code is never inspected.
				timerHandler.obtainMessage(1).sendToTarget();
			}
		};
		// No initial delay and a 1000 ms fixed rate: one decrement per second, the first at once.
		timer.scheduleAtFixedRate(timerTask, 0, 1000);
	}

	/**
	 * Geocodes the text to at most one address and uses its coordinates only when that address's
	 * country code equals the upper-cased SIM country code. For example, a SIM code of il becomes
	 * IL, and an address reporting US falls back to a text query. The app choice comes from
	 * SettingsUtil here.
	 */
	private void navigate(String to) {
		Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
		try {
			TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			String countryCode = manager.getSimCountryIso().toUpperCase();
			List<Address> locations = geocoder.getFromLocationName(to, 1);
			if (locations.size() > 0 && countryCode.equals(locations.get(0).getCountryCode())) {
				navigate(locations.get(0).getLongitude(), locations.get(0).getLatitude());
			} else {
				if (SettingsUtil.getNavigationPrefs(getActivity()) == NavigationPrefs.NAV_WAZE) {
					try {
						to = Uri.encode(to).toString();
						String url = "waze://?q=" + to + "&navigate=yes";
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e1) {
                        // The exception is caught here, so after the message is added the handler
                        // still goes on to remove this fragment.
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.navigation_error_intall_waze), null, true, false)).commit();
					}
				} else {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="
							+ Uri.encode(to)));
					// NEW_TASK starts the navigation app in its own task. This launch catches
					// nothing, so a missing handler reaches timerHandler's catch.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		} catch (IOException e) {
			// Reached when geocoding throws IOException; repeats the text-query launches above
			// without the country check.
			if (SettingsUtil.getNavigationPrefs(getActivity()) == NavigationPrefs.NAV_WAZE) {

				try {
					to = Uri.encode(to).toString();
					String url = "waze://?q=" + to + "&navigate=yes";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException e1) {
					getActivity().getSupportFragmentManager().beginTransaction()
							.add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.navigation_error_intall_waze), null, true, false)).commit();
				}
			} else {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(to)));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}

	}

	/**
	 * Parameters arrive longitude first, but both URIs put latitude first. When the preferred app
	 * is absent, its store listing opens instead of navigating.
	 */
	private void navigate(double longitute, double latitude) {
		if (NavigationPrefs.values()[getArguments().getInt("pref")] == NavigationPrefs.NAV_WAZE) {
			try {
				String url = "waze://?ll=" + latitude + "," + longitute + "&navigate=yes";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude
					+ "," + longitute));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

}
