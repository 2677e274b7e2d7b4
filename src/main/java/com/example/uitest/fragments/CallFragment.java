/*
 * Shows a contact's name, phone and optional photo beside a countdown, and when the countdown
 * reaches zero it either places a phone call or asks the host activity to record a message for
 * that number. onResume calls startTimer, whose Timer posts a message every second to
 * timerHandler; the handler decrements the number shown in the progress view, so the view text is
 * the countdown's only state. The cancel button, the change-number button and a speech recognizer
 * that matches a cancel phrase each stop the timer, remove the fragment and report to the host
 * through OnCallFragment, which the host must implement (checked in onAttach). On creation the
 * fragment speaks a prefix plus the contact name, and the stream volume is restored from
 * MainActivity's static fields when the countdown ends, on cancel and on pause.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.uitest.ImageHelper;
import com.example.uitest.MainActivity;
import com.example.uitest.MainActivity.State;
import com.example.uitest.SettingsUtil;
import com.flurry.android.FlurryAgent;

import jarvis.android.tools.jarvis_app.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment counting down before an action that requires a
 * contact and phone number (call , whatsApp
 * and text message)
 *
 */
public class CallFragment extends Fragment {
	/** The callback interface for activities that use this fragment */
	private OnCallFragment mCallBack;
	
	/**
	 * Countdown view found in onCreateView and seeded there; its text must be a whole number,
	 * because each tick parses it back.
	 */
	private TextView progress;
	
	/** Timer object for counting seconds */
	Timer timer = null;
	
	/** Set while the fragment is paused */
	boolean removed = false;

	/**
	 * Taken in onCreateView and used by record() and the recognition listener to turn soloing of
	 * the voice-call stream on and off.
	 */
	public AudioManager mAudioManager;

	   /** Handler for the countdown timer ticks */
	public Handler timerHandler = new Handler() {
		   // The countdown state is the text of the progress view. Every exception but a call that
		   // no app can make is swallowed, including a null getView() after removal, so a late tick
		   // does nothing.
		   @Override public void handleMessage(Message msg) {
		    try{
		    	// The view is looked up again on every tick and its text parsed, so a timer
		    	// setting that is not an integer makes parseInt throw and the countdown never
		    	// moves; e.g. with "5" and the first tick at delay 0, the display reads 4, 3, 2, 1
		    	// over about three seconds and the action runs on the fifth tick, about four
		    	// seconds after resume.
		    	TextView progress = (TextView) getView().findViewById(R.id.progress);
		    	int counter = Integer.parseInt(progress.getText().toString());
		    	counter--;
		    	if(counter == 0){
		    		//Stop the timer
		    		try{recognizer.cancel();}
		    		catch(Exception e){}
		    		// Cancelling here stops new ticks from being posted once the action is under
		    		// way.
		    		timer.cancel();;
		    		
		    		//Return volume to normal
		    		if(!MainActivity.nuance) {
		    			AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		    			audioManager.setStreamVolume(MainActivity.oldStreamType   , MainActivity.oldVolumeLevel , 0);
		    		}
	    			MainActivity.stopTTS(getActivity());
		    		// commit() only schedules the removal, so the view is still attached and the
		    		// phone text below can still be read in this same tick.
		    		getActivity().getSupportFragmentManager().beginTransaction().remove(CallFragment.this).commit();
		    		
		    		//Make a call
		    		if(MainActivity.State.values()[getArguments().getInt("state")] == MainActivity.State.STATE_CALL){
		    			// Sets MainActivity's static shouldTurnSpeakerOn flag only when the
		    			// setting asks for it; otherwise the flag is left as it was.
		    			if(SettingsUtil.should_turn_speaker_on(getActivity()))
		    				MainActivity.shouldTurnSpeakerOn = true;
			    		TextView phoneTextView = (TextView)getView().findViewById(R.id.contact_phone);
			    		// The shown number is trimmed before being put in the tel: URI, whereas
			    		// the record branch passes it untrimmed.
			    		String uri = "tel:"+phoneTextView.getText().toString().trim() ;
			            // ACTION_CALL starts the call at once with no dialer confirmation; when no
			            // activity can handle it, startActivity throws ActivityNotFoundException,
			            // caught below.
			            Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse(uri));
			            MainActivity.manulayCancelVoiceCommadActivation = true;
			            startActivity(intent);  
			            FlurryAgent.logEvent("call_made");
		    		}
			             
		    		else{
		    			//Record a message to contact
		    			TextView phoneTextView = (TextView)getView().findViewById(R.id.contact_phone);
			    		String number = phoneTextView.getText().toString();
			    		mCallBack.recordMessage(number);
			    		FlurryAgent.logEvent("message_recorded");
		    		}
			   }
		    	else{
		    		// Not yet zero: the decremented value is written back, and that text is what
		    		// the next tick reads.
		    		progress.setText(Integer.valueOf(counter).toString());
		    	}
		    } catch(ActivityNotFoundException e){
		    	// No app could make the call; this screen is already being removed.
		    	getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.call_not_started), null, true, false)).commit();
		    } catch(Exception e){
		    }		        
		   }
	};
	
	/**
	 * Each method is called after the fragment has stopped its timer and scheduled its own
	 * removal: recordMessage when a non-call countdown ends, onCancelCallPressed from the cancel
	 * button or a spoken cancel, and onChangeNumberPressed from its button.
	 */
	public interface OnCallFragment {
		public void onChangeNumberPressed();
		public void onCancelCallPressed();
		public void recordMessage(String number);
    }
	
	/**
	 * Arguments are kept in the Bundle so they survive re-creation; the state is stored as its
	 * ordinal and decoded with State.values(), so both sides rely on the same State order, and a
	 * null image skips the photo.
	 */
	public static CallFragment newInstance(String name, String phone , String image , MainActivity.State currentState ) {
		CallFragment f = new CallFragment();

        // Supply contact details and state as arguments.
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("phone", phone);
        args.putString("image", image);
        args.putInt("state", currentState.ordinal());
        f.setArguments(args);

        return f;
    }
	
	/**
	 * Starts speech recognition to make sure user wants
	 * to cancel the operation
	 */
	private void record(){
		// Stops any session in progress; on the first call recognizer is still null and the
		// resulting exception is swallowed.
		try{recognizer.cancel();}
		catch(Exception e){}
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Asks for free-form dictation with up to ten hypotheses, though onResults only looks at
        // the first.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
        intent.putExtra( RecognizerIntent.EXTRA_MAX_RESULTS , 10);
        intent.putExtra("calling_package", getActivity().getPackageName());
        recognizer = getSpeechRecognizer();
        // Soloing the voice-call stream mutes the other streams while listening starts;
        // onReadyForSpeech turns the solo off again.
        mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
        recognizer.startListening(intent); 
	}
	
	/** SpeechRecognizer object listening for a cancel command */
	public SpeechRecognizer recognizer;
	
	/** Get the recognizer , or create one if needed */
	private SpeechRecognizer getSpeechRecognizer() {
		// Created once per fragment and reused, with the listener attached only at creation.
		if (recognizer == null) {
			recognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
			recognizer.setRecognitionListener(new listener());
		}
		return recognizer;
	}
	
	/**
	 * Only readiness and final results are acted on; the other callbacks are empty.
	 */
	class listener implements RecognitionListener {
		public void onReadyForSpeech(Bundle params) {
			mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
		}

		public void onBeginningOfSpeech() {
		}

		public void onRmsChanged(float rmsdB) {
		}

		public void onBufferReceived(byte[] buffer) {

		}

		public void onEndOfSpeech() {
		}

		public void onError(int error) {

		}

		public void onResults(Bundle results) {
			// Only the top hypothesis is checked, and it must equal one of the cancel_command
			// strings exactly, because List.contains uses String.equals, so case and spacing must
			// match.
			ArrayList<String> dataRes = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			String messageText = dataRes.get(0) ;
			List<String> cancel_list = Arrays.asList(getResources().getStringArray(R.array.cancel_command));
			if (cancel_list.contains(messageText)) {
				// Stops the countdown, removes this screen and reports the cancel to the host.
				timer.cancel();
				getActivity().getSupportFragmentManager().beginTransaction().remove(CallFragment.this).commit();
				mCallBack.onCancelCallPressed();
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
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting here fails at attach time if the host lacks OnCallFragment, so the callbacks
        // used later have a target.
        try {
            mCallBack = (OnCallFragment) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAudioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		String name = getArguments().getString("name");
		String phone = getArguments().getString("phone");
		String imaString = getArguments().getString("image");
		// Same ordinal decoding as the tick handler.
		MainActivity.State currentState = MainActivity.State.values()[getArguments().getInt("state")];
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_call, container, false);
		// Both typefaces are loaded on every create; the bold one is applied only under the Hebrew
		// locale, while the regular one is also set on the change-number button.
		Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
		Typeface myTypefaceReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");
		
		TextView nameTextView = (TextView)rootView.findViewById(R.id.contact_name);
		nameTextView.setText(name);
		
		TextView phoneTextView = (TextView)rootView.findViewById(R.id.contact_phone);
		phoneTextView.setText(phone);
		
		TextView callingInTextView = (TextView) rootView.findViewById(R.id.calling_in);
		progress = (TextView)rootView.findViewById(R.id.progress);
		// Seeds the countdown with the configured number of seconds.
		progress.setText(SettingsUtil.getTimerValue(getActivity()));
		
		TextView secondsTv = (TextView) rootView.findViewById(R.id.seconds_tv);
		
		// Java reports Hebrew with the legacy language code "iw".
		if (Locale.getDefault().getLanguage().equals("iw")) {
			nameTextView.setTypeface(myTypefaceBold);
			phoneTextView.setTypeface(myTypefaceReg);
			callingInTextView.setTypeface(myTypefaceBold);
			progress.setTypeface(myTypefaceBold);
			secondsTv.setTypeface(myTypefaceBold);
		}
		
		// STATE_CALL keeps the layout's default caption and color; only message and WhatsApp
		// states replace them.
		if(currentState == State.STATE_MESSAGE) { 
			callingInTextView.setText(getString(R.string.dictate_message_in_seconds));
			progress.setTextColor(getActivity().getResources().getColor(R.color.message));
		}
		if(currentState == State.STATE_WHATSAPP) {
			callingInTextView.setText(getString(R.string.dictate_whatsapp_in_seconds));
			progress.setTextColor(getActivity().getResources().getColor(R.color.whatsapp));
		}
		
		// The photo is read from a content URI, passed through ImageHelper.getRoundedCornerBitmap
		// with 400, and shown; a read failure prints the trace and leaves the layout's default
		// image.
		if(imaString != null) {
			ImageView contactImageView = (ImageView)rootView.findViewById(R.id.conact_photo);
		    Uri imageUri = Uri.parse(imaString);
		    try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),imageUri);
				bitmap = ImageHelper.getRoundedCornerBitmap(bitmap , 400);
				contactImageView.setImageBitmap(bitmap);
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		
		ImageButton cancelCallButton = (ImageButton) rootView.findViewById(R.id.cancel_call_button);
		cancelCallButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// timer was created in onResume, which runs before the button can be clicked.
				timer.cancel();
				if(!MainActivity.nuance) {
					AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamVolume(MainActivity.oldStreamType   , MainActivity.oldVolumeLevel , 0);
				}
				MainActivity.stopTTS(getActivity());
				getActivity().getSupportFragmentManager().beginTransaction().remove(CallFragment.this).commit();
				mCallBack.onCancelCallPressed();

			}
		});
		
		Button changeNumberButton = ( Button ) rootView.findViewById(R.id.change_number_button);
		changeNumberButton.setTypeface(myTypefaceReg);
		// Volume and speech are not restored here; removing the resumed fragment runs onPause,
		// which does both.
		changeNumberButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				timer.cancel();
				getActivity().getSupportFragmentManager().beginTransaction().remove(CallFragment.this).commit();
				mCallBack.onChangeNumberPressed();
			}
		});
		
		String prefix ;
		// STATE_CALL and STATE_MESSAGE get their own prefixes; WhatsApp and any other state fall
		// to the default.
		switch (currentState) {
		case STATE_CALL:
			prefix = getString(R.string.calling_to_voice_prefix);
			break;
		case STATE_MESSAGE:
			prefix = getString(R.string.texting_to_voice_prefix);
			break;
		default:
			prefix = getString(R.string.whatsApp_to_voice_prefix);
			break;
		}
		
		// Add space if necessary
		prefix+= Locale.getDefault().getLanguage().equals("iw") ? "" : " ";
	
		
		// With nuance or googleTTS no completion listener is passed; otherwise the listener resets
		// and releases the MediaPlayer once the spoken prefix and name finish.
		if (MainActivity.nuance == true || MainActivity.googleTTS == true)
			MainActivity.textToSpeach(prefix  + name, 
					getActivity().getApplication().getApplicationContext(), null, null, null);
		else
			MainActivity.textToSpeach(prefix  + name, 
					getActivity().getApplicationContext(), new MediaPlayer.OnCompletionListener() {
	
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.reset();
							mp.release();
						}
					}, null, null);


		
		// Its click is consumed so that the recording control does not receive it.
		ImageView disableRecImageView = (ImageView)rootView.findViewById(R.id.imageView2);
		disableRecImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//just consume event so that the recording button will not get it
			}
		});
		
		return rootView;
	}
	
	@Override
    public void onResume() {
         // Each resume builds a new Timer whose first tick fires at once, and the count resumes
         // from whatever number the view still shows.
         startTimer();
         removed = false;
         // Incremented on every resume, so pausing and resuming counts again.
         MainActivity.numOfAdDisplayAcions++;
         super.onResume();
    }
	
	 @Override
	 public void onPause() {
         // Cancelling, purging and nulling drop the old schedule, so the next onResume starts
         // exactly one new Timer.
         if (timer!=null){
              timer.cancel();
              timer.purge() ;
              timer = null;
         }
         removed = true;
		 if(MainActivity.nuance == false ){
			AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(MainActivity.oldStreamType   , MainActivity.oldVolumeLevel , 0);
		 }
		 MainActivity.stopTTS(getActivity());
         super.onPause();
	 }
	 
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
	 }

	/**
	 * Timer tasks run on a background thread, so the task only posts message 1, and timerHandler
	 * handles it on the Looper of the thread that constructed the fragment, where view changes are
	 * made.
	 */
	private void startTimer() {
		        timer = new Timer();
		        timer.scheduleAtFixedRate(new TimerTask() {
		            @Override
		            public void run() {
		            	timerHandler .obtainMessage(1).sendToTarget();
		            }
		        },0, 1000);
		    }
	
}
