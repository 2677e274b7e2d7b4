package com.example.uitest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.example.uitest.SettingsUtil.AnswerPref;
import com.example.uitest.SettingsUtil.DrivingPref;
import com.example.uitest.SettingsUtil.ReadingPref;
import com.flurry.android.FlurryAgent;
import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.Vocalizer;

import jarvis.android.tools.jarvis_app.R;

import java.util.Locale;

/*
 * This is a BroadcastReceiver for intercepting incoming calls.
 */
public class IncomingCall extends BroadcastReceiver implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener  {

	/**
	 * Static because Android creates a new receiver instance for each broadcast. The previous
	 * player is released before a new one replaces it.
	 */
	public static MediaPlayer player=null;
	Context mContext = null;
	/**
	 * -1 until a speaking-start callback records the ring volume. The speaking-done paths restore
	 * the ring stream to this value.
	 */
	public static int lastRingVolume=-1;
	public static boolean isInitilCallState=true;
	/**
	 * Kept across broadcasts so a RINGING that follows OFFHOOK can be recognised.
	 */
	private static String lastPhoneStateString;

	/**
	 * Set in the delayed runnable of onReceive and read by the speech callbacks of this same
	 * instance, which is passed as the listener.
	 */
	private String lastPhoneNumberString;
	private String lastNameString;



	/**
	 * Mutes the ring while the announcement plays. On SDK 21+ the ring volume is set to 0 and
	 * later restored from lastRingVolume. Below that the ringer mode is set to silent, and the
	 * done paths restore CustomPhoneStateListener.previousRingerMode. mContext is assigned before
	 * any speech is started.
	 */
	OnGoogleTtsStart onGoogleTtsStart = new OnGoogleTtsStart() {

		@Override
		public void onStart() {
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			lastRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					am.setStreamVolume(AudioManager.STREAM_RING,0 ,0);
				} else {
					am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				}
		}
	};

	/**
	 * Acts only if the call is still ringing. It then either opens MainActivity to ask about
	 * answering, or brings the ringing back.
	 */
	OnGoogleTtsFinished onGoogleTtsFinished = new OnGoogleTtsFinished() {

		@Override
		public void onSpeakDone() {
			TelephonyManager telephony = (TelephonyManager)
					mContext.getSystemService(Context.TELEPHONY_SERVICE); 
			// check if phone is still ringing. If not... no point in continuing.
			if(telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING){
				IncomingCall.isInitilCallState=false;
				// if set to answer a call, come up with dialog
				// that asks if it's OK to answer the call.
				// answer pref CALL == call answer ON
				if((SettingsUtil.getAnswerPrefs(mContext) == AnswerPref.CALL) ||
						(SettingsUtil.getAnswerPrefs(mContext) == AnswerPref.SMS_CALL)){

					MainActivity.show_exit_ad=false;
					Intent myIntent = new Intent();
					myIntent.setClassName("jarvis.android.tools.jarvis_app",
							"com.example.uitest.MainActivity");
					Bundle extras = new Bundle();
					extras.putString("phone", lastPhoneNumberString);
					extras.putString("contact",lastNameString);
					myIntent.putExtra("isPhone", true);
					myIntent.putExtra("firstCall",true);

					myIntent.putExtras(extras);
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application
					// context rather than an activity.
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
					mContext.getApplicationContext().startActivity(myIntent);
				}

				else{
					AudioManager audio =  
							(AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					// Below 21 the ringer was switched to silent, so the default ringtone is
					// replayed through a MediaPlayer on the ring stream. From 21 on, restoring the
					// volume is enough.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

						// answering is off: play the ringtone again after saying the name
						if(player!=null)
							player.release();

						player = new MediaPlayer();
						player.setAudioStreamType(AudioManager.STREAM_RING);
						player.reset();

						try {
							player.setDataSource(mContext, 
									Settings.System.DEFAULT_RINGTONE_URI);
							player.prepare();
							player.start();
						} catch (Exception e) {
							// ignored; failing to replay the ringtone isn't fatal
						}

					} else {
						audio.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume ,0);
					}


				}
				AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				// Runs in both branches, so the ringer mode is restored whether or not answering
				// is offered.
				am.setRingerMode(CustomPhoneStateListener.previousRingerMode);


			}

		}
	};




	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		FlurryAgent.logEvent("call_recieved");
        LocalUtils.updateConfig(context);
		final Handler mHandler = new Handler();

        // onReceive runs on the main thread, so these Handlers post to the main looper. One second
        // after any broadcast, pending Bluetooth button callbacks are dropped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BlutoothPressService.activateBluetoothPress.removeCallbacksAndMessages(null);
            }
        }, BlutoothPressService.TIME_TO_CANCEL_BLUETOOTH);


		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The analytics event and the Bluetooth cancel above still happen while shut down.
		// Everything below is skipped.
		if (preferences.getBoolean("manual_shut_down", false)) {
			return;
		}
       if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
		String state = intent.getStringExtra("state");
		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)){

			Intent intent_play_phone=new Intent();
			intent_play_phone.setAction("jarvis.android.tools.jarvis_app.stopmusic");
			context.sendBroadcast(intent_play_phone);
			if(MainActivity.isReactingtoIncomingSMS){
				intent_play_phone.setAction("jarvis.android.tools.jarvis_app.kill");
				context.sendBroadcast(intent_play_phone);
			}
		
		}
		
	   

		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Turns on the speakerphone one second after the call goes off hook. Clearing the flag
		// limits this to the one call that requested it.
		if( state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) &&MainActivity.shouldTurnSpeakerOn ){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					audioManager.setSpeakerphoneOn(true);
					MainActivity.shouldTurnSpeakerOn=false;
				}
			
			}, 1000);
		}

		if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(false);
		}

		 
		Handler handler= new Handler();
		// Runs 500 ms after every phone-state broadcast. This lets voice activation restart once
		// the call ends, since RINGING and OFFHOOK stop the service below.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SettingsUtil.checkAndStartVoiceActivation(context);
			}
		}, 500);


		// a RINGING state right after OFFHOOK is only recorded, not handled
		if(lastPhoneStateString==null || !state.equals(TelephonyManager.EXTRA_STATE_RINGING) ||
				!lastPhoneStateString.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
			lastPhoneStateString=state;
		
			// Voice activation is stopped for RINGING and OFFHOOK and left alone on IDLE.
			if(!state.equals(TelephonyManager.EXTRA_STATE_IDLE)){

				Intent i = new Intent(context, VoiceActivateService.class);
				context.stopService(i);

			}

			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                // An SMS read-out in progress is stopped so the call announcement takes over.
                if(MainActivity.isReactingtoIncomingSMS) {
                    MainActivity.stopTTS(mContext);
                    ReadSmsService.finnishedResponse(context);
                    MainActivity.isReactingtoIncomingSMS=false;
                }
				// if the application is set to not read calls, then don't
				// do anything.
				if (SettingsUtil.getCallReadingPref(context) == ReadingPref.NEVER)
					return;

				// if set to only read calls while driving, check
				// conditions to see.
				else if (SettingsUtil.getCallReadingPref(context) == ReadingPref.DRIVING){

					// first check and see if driving mode is forced...
					SharedPreferences mPreferences = 
							PreferenceManager.getDefaultSharedPreferences(context);
					// if driving mode is not forced on, run checks to see if 
					// driving mode is active (bluetooth connector or speed limit)
					if (!mPreferences.getBoolean("driving_mode", false)) {
						// In Bluetooth mode, driving means ReceiverBlue has at least one connected
						// device.
						if((SettingsUtil.getDrivingPrefs(context) == DrivingPref.BLUETOOTH)){
							if (ReceiverBlue.connectedDevices.size() ==0){

								return;

							}
						}

						else if (SettingsUtil.getDrivingPrefs(context) == DrivingPref.NONE){
							return;
						}

						else {
							// GPS mode: d is the age of the last fix in seconds. A fix older than
							// 240 s, or a speed under 5 m/s (18 km/h), counts as not driving. For
							// example, a 300 s old fix or a speed of 3 m/s returns here.
							LocationManager mLocationManager = (LocationManager)context
									.getSystemService(Context.LOCATION_SERVICE);
							Location mLocation = 
									mLocationManager.getLastKnownLocation("gps");
							long d=0;

							if (mLocation!=null)
								d=(System.currentTimeMillis()-
										mLocation.getTime())/1000;

							if (mLocation!=null && (mLocation.getSpeed()<5f || d>240L)){
								return;
							}

							// Stale fixes already returned above, so this toast is shown only when
							// there is no GPS fix at all.
							if ((mLocation==null || (mLocation!=null && (System.currentTimeMillis()-
									mLocation.getTime())/1000>240))){
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(context,context.getString(R.string.call_while_driving),Toast.LENGTH_LONG).show();
									}
								});
								
								return;    
							}

						}
					}

					// close of: "if not driving mode forced" , which encloses several
					// inner tests.
				}

				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

				// In silent or vibrate mode nothing is spoken and a toast explains why. Toasts go
				// through mHandler onto the main looper.
				if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
						mHandler.post(new Runnable(){
							@Override
							public void run() {

								Toast.makeText(context,context.getString(R.string.call_while_quite_mode),Toast.LENGTH_LONG).show();
							}

						});

					return;
				}

				// make sure the media volume is high enough to
				// hear the contact name being read.
				if (am.getStreamVolume(AudioManager.STREAM_MUSIC) < 3) {

					
					mHandler.post(new Runnable(){
						@Override
						public void run() {



							Toast.makeText(context,context.getString(R.string.call_while_volume_low),Toast.LENGTH_LONG).show();
						}


					});
					return;
				
				}
				// make sure no music is playing now
				Intent intent_play_phone=new Intent();
				intent_play_phone.setAction("jarvis.android.tools.jarvis_app.stopmusic");
  			  context.sendBroadcast(intent_play_phone);
  			  

					// Runs 100 ms later on the main thread. The call state is checked again
					// inside, because the caller may have hung up by then.
					final Handler h = new Handler();
					final Runnable r = new Runnable() {
						public void run() {
							isInitilCallState=true;
							
							TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
							// The speech callbacks read mContext, so it must be set before any
							// speech starts.
							mContext=context;
							String phoneNumber = intent.getStringExtra("incoming_number");

							// With no matching contact, name stays null. The replace then throws
							// and is caught, and the spoken text falls back to the phone number.
							Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
									Uri.encode(phoneNumber));
							Cursor cur = context.getContentResolver().query(uri, 
									new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);
							String name = null;
							try{
								if (cur.moveToFirst() == true)
									name = cur.getString(0);
								name = name.replace("\n", " ");
								// Keeps only letters of any script plus whitespace, so Hebrew and
								// Arabic names survive. Example: "Dana (Work) 2" becomes "Dana
								// Work   ".
								name=name.replaceAll("[^\\p{L}\\s]", " ");
							} catch (Exception e) {
								// no contact found; the number is read instead
							} finally {
								cur.close();
							}

							lastPhoneNumberString=phoneNumber;
							lastNameString=name;
							if(telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING){
								MainActivity.isReactingtoIncomingSMS=false;
								MainActivity.messagesShouldRead=false;
							
								FlurryAgent.logEvent("call_read");

								// With answering on, the announcement ends with the answer/cancel
								// prompt. Google TTS runs in CallTextToSpeechService. Nuance
								// reports back through vocalizerListener. Otherwise this receiver
								// gets the MediaPlayer prepared and completion callbacks. For the
								// non-Google engines, no space follows the prefix when the
								// language is "iw".
								if(SettingsUtil.getAnswerPrefs(context) == AnswerPref.CALL || SettingsUtil.getAnswerPrefs(context) == AnswerPref.SMS_CALL){
									if(MainActivity.googleTTS){
										Intent i = new Intent(context, CallTextToSpeechService.class);
										String toSpeak = context.getString(R.string.call_from_voice_prefix)+" "+
												((name==null)?phoneNumber:name)+", "+context.getString(R.string.say_answer_cancel_message);
										// Read information I already have to the TTS engine.
										i.putExtra("text", toSpeak);
										i.putExtra("phone", lastPhoneNumberString);
										i.putExtra("name", lastNameString);
										context.startService(i);
									}
									else if(MainActivity.nuance)
										MainActivity.textToSpeach(context.getString(R.string.call_from_voice_prefix)+(Locale.getDefault().getLanguage().equals("iw")?"":" ")+
												((name==null)?phoneNumber:name)+", "+context.getString(R.string.say_answer_cancel_message),context,vocalizerListener,null,null);
									else
										MainActivity.textToSpeach(context.getString(R.string.call_from_voice_prefix)+(Locale.getDefault().getLanguage().equals("iw")?"":" ")+
												((name==null)?phoneNumber:name)+", "+context.getString(R.string.say_answer_cancel_message),context,IncomingCall.this,IncomingCall.this,null);
								}
								else{
									if(MainActivity.googleTTS){
										Intent i = new Intent(context, CallTextToSpeechService.class);
										String toSpeak = context.getString(R.string.call_from_voice_prefix)+" "+
												((name==null)?phoneNumber:name);
										// Read information I already have to the TTS engine.
										i.putExtra("text", toSpeak);
										i.putExtra("phone", lastPhoneNumberString);
										i.putExtra("name", lastNameString);
										context.startService(i);
									}
									else if(MainActivity.nuance)
										MainActivity.textToSpeach(context.getString(R.string.call_from_voice_prefix)+(Locale.getDefault().getLanguage().equals("iw")?"":" ")+
												((name==null)?phoneNumber:name),context,vocalizerListener,null,null);
									else
										MainActivity.textToSpeach(context.getString(R.string.call_from_voice_prefix)+(Locale.getDefault().getLanguage().equals("iw")?"":" ")+
												((name==null)?phoneNumber:name),context,IncomingCall.this,IncomingCall.this,null);

								}

							}}
					};
					h.postDelayed(r, 100);

			}

		} else {
			// Only reached for a RINGING right after OFFHOOK. The state is recorded, so a further
			// RINGING is handled normally.
			lastPhoneStateString=state;
		}
	}
	}



	/**
	 * Playback of the announcement has ended. The stream saved in MainActivity is restored and the
	 * player is always released. If the call still rings, the same steps as the other
	 * speaking-done paths follow; otherwise only the ring is restored.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
		TelephonyManager telephony = (TelephonyManager)
				mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephony.getCallState() != TelephonyManager.CALL_STATE_RINGING){
			mp.reset();
			mp.release();
			audioManager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, 0);
			audioManager.setRingerMode(CustomPhoneStateListener.previousRingerMode);
		}
		else{
		IncomingCall.isInitilCallState=false;
		mp.reset();
		mp.release();
	// if set to answer a call, come up with dialog
	// that asks if it's OK to answer the call.
	// answer pref CALL == call answer ON
	if((SettingsUtil.getAnswerPrefs(mContext) == AnswerPref.CALL) ||
			(SettingsUtil.getAnswerPrefs(mContext) == AnswerPref.SMS_CALL)){

		MainActivity.show_exit_ad=false;
		Intent myIntent = new Intent();
		myIntent.setClassName("jarvis.android.tools.jarvis_app",
				"com.example.uitest.MainActivity");
		Bundle extras = new Bundle();
		extras.putString("phone", lastPhoneNumberString);
		extras.putString("contact",lastNameString);
		myIntent.putExtra("isPhone", true);
		myIntent.putExtra("firstCall",true);

		myIntent.putExtras(extras);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.getApplicationContext().startActivity(myIntent);
	}

	else{
		AudioManager audio =  
				(AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

			// answering is off: play the ringtone again after saying the name
			if(player!=null)
				player.release();

			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_RING);
			// Here the ring volume is restored before the ringtone is replayed.
			audio.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, 0);
			player.reset();
			try {
				player.setDataSource(mContext, 
						Settings.System.DEFAULT_RINGTONE_URI);
				player.prepare();
				player.start();
			} catch (Exception e) {
				// ignored; failing to replay the ringtone isn't fatal
			}

		} else {
			audio.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume ,0);
		}


	}
	
	AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	am.setRingerMode(CustomPhoneStateListener.previousRingerMode);
	}
	
	}




	
	/**
	 * Nuance counterpart of the Google TTS callbacks. On error, the error detail is logged and the
	 * ring muted when speaking began is restored.
	 */
	Vocalizer.Listener vocalizerListener = new Vocalizer.Listener() {

		@Override
		public void onSpeakingBegin(Vocalizer vocalizer, String s,
				Object o) {
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			lastRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				am.setStreamVolume(AudioManager.STREAM_RING,0 ,0);
			} else {
				am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}

		}

		@Override
		public void onSpeakingDone(Vocalizer vocalizer, String s, SpeechError error,
				Object o) {
			if(error!=null)
			{
				Log.d("speech error", error.getErrorDetail());
				AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				if (lastRingVolume >= 0)
					am.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, 0);
				am.setRingerMode(CustomPhoneStateListener.previousRingerMode);
				return;
			}
			TelephonyManager telephony = (TelephonyManager)
					mContext.getSystemService(Context.TELEPHONY_SERVICE); 
			// check if phone is still ringing. If not... no point in continuing.
			if(telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING){
				IncomingCall.isInitilCallState=false;
				// if set to answer a call, come up with dialog
				// that asks if it's OK to answer the call.
				// answer pref CALL == call answer ON
				if((SettingsUtil.getAnswerPrefs(mContext) == AnswerPref.CALL) ||
						(SettingsUtil.getAnswerPrefs(mContext) == AnswerPref.SMS_CALL)){

					MainActivity.show_exit_ad=false;
					Intent myIntent = new Intent();
					myIntent.setClassName("jarvis.android.tools.jarvis_app",
							"com.example.uitest.MainActivity");
					Bundle extras = new Bundle();
					extras.putString("phone", lastPhoneNumberString);
					extras.putString("contact",lastNameString);
					myIntent.putExtra("isPhone", true);
					myIntent.putExtra("firstCall",true);

					myIntent.putExtras(extras);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
					mContext.getApplicationContext().startActivity(myIntent);
				}

				else{
					AudioManager audio =  
							(AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

						// answering is off: play the ringtone again after saying the name
						if(player!=null)
							player.release();

						player = new MediaPlayer();
						player.setAudioStreamType(AudioManager.STREAM_RING);
						player.reset();

						try {
							player.setDataSource(mContext, 
									Settings.System.DEFAULT_RINGTONE_URI);
							player.prepare();
							player.start();
						} catch (Exception e) {
							// ignored; failing to replay the ringtone isn't fatal
						}

					} else {
						audio.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume ,0);


					}


				}
				AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				am.setRingerMode(CustomPhoneStateListener.previousRingerMode);


			} else {
				AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				am.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, 0);
				am.setRingerMode(CustomPhoneStateListener.previousRingerMode);
			}

		}
	};

	/**
	 * Records the ring volume and mutes the ring before playback starts. onCompletion and the done
	 * paths restore it.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		lastRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
		Log.d("incomingcall-onprepare", ""+lastRingVolume);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			am.setStreamVolume(AudioManager.STREAM_RING,0 ,0);
		} else {
			am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
		mp.start();
	}




}
