/*
 * Listens in the background for the configured quick-launch phrase with a PocketSphinx keyword
 * search and opens MainActivity when it is heard. onCreate syncs the model assets, builds the
 * recognizer and starts listening if no call is active and no app activity is in front;
 * onStartCommand keeps the service in the foreground with a persistent notification. A detection
 * stops the recognizer and schedules the launch on the Handler, and onDestroy drops any launch
 * still pending.
 */
package com.example.uitest;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import jarvis.android.tools.jarvis_app.R;

import java.io.File;

public class VoiceActivateService extends Service implements RecognitionListener {
	private SpeechRecognizer recognizer;
	public static final String KWS_SEARCH = "wakeup";
	/**
	 * Built along with the service on the main thread, so posted launches run there.
	 */
	final Handler handler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			Assets assets = new Assets(this);
			File assetDir = assets.syncAssets();
			setupRecognizer(assetDir);
		} catch (Throwable e) {
			Log.d("", "");
			// Without a recognizer nothing listens, so no notification may say otherwise.
			stopSelf();
		}

		TelephonyManager TMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		int callState = TMgr .getCallState();
		// With a call active or an activity in front, no listening starts here.
		if (!MyApplication.isActivityFront() && callState == TelephonyManager.CALL_STATE_IDLE) {
			try {
				recognizer.startListening(KWS_SEARCH);
			} catch (Throwable e) {
				Log.i("hgh", "ghg");
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Below API 11 the service is not put in the foreground. START_STICKY asks the system to
		// recreate the service after killing it, which runs onCreate again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intentBack = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			Notification notif;
			Notification.Builder builder;

			builder = new Notification.Builder(this);

			String notifAlert = this.getString(R.string.voice_activation_by_saying);
			String notifQuickLaunch = SettingsUtil.getQuickLaunchPhrase(this);

            builder.setContentTitle(this.getString(R.string.voice_activation_notification_headline))
                    .setContentText(notifAlert + " " + notifQuickLaunch)
                    .setContentIntent(intentBack)
                    .setSmallIcon(R.drawable.ic_launcher);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notif = builder.build();
            } else {
                notif = builder.getNotification();
            }
            // make the notification not closable
            notif.flags |= Notification.FLAG_NO_CLEAR;

            // Using one fixed ID means repeated start commands update the same notification rather
            // than adding more.
            startForeground(1234, notif);
        }
		return START_STICKY;
	}

	/**
	 * The phrase is lowercased and trimmed, and every "bip" is replaced with "beep", including
	 * inside longer words; the default phrase passes through as "execute jarvis".
	 */
	private void setupRecognizer(File assetsDir) {
		File modelsDir = new File(assetsDir, "models");
		recognizer = SpeechRecognizerSetup.defaultSetup()
				.setAcousticModel(new File(modelsDir, "hmm/en-us-semi"))
				.setDictionary(new File(modelsDir, "dict/cmu07a.dic"))

                // Threshold to tune for keyphrase to balance between false alarms and misses
                .setKeywordThreshold(1e-30f)

				.getRecognizer();
		recognizer.addListener(this);

		String keyphrase = SettingsUtil.getQuickLaunchPhrase(this);
		keyphrase = keyphrase.toLowerCase();
		keyphrase = keyphrase.trim().replace("bip", "beep");
		/** For comparison search with an keyword */
		recognizer.addKeyphraseSearch(KWS_SEARCH, keyphrase);

	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onPartialResult(Hypothesis hypo) {
		// Any partial hypothesis counts as hearing the phrase; hypo itself is not read. During a
		// call nothing happens and listening continues.
		TelephonyManager TMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		int callState = TMgr.getCallState();
		if (callState == TelephonyManager.CALL_STATE_IDLE) {
			if (recognizer != null)
				recognizer.stop();
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();

			MainActivity.show_exit_ad = false;

			// With the screen off and an app activity visible, a kill broadcast goes out first and
			// the relaunch waits 2500 ms instead of 2000 ms.
			if (!isScreenOn && MyApplication.isActivityVisible()) {
				Intent localIntent = new Intent();
				localIntent.setAction("jarvis.android.tools.jarvis_app.kill");
				this.sendBroadcast(localIntent);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent myIntent = new Intent();
						myIntent.setClassName("jarvis.android.tools.jarvis_app", "com.example.uitest.MainActivity");
						myIntent.putExtra("quickLaunck", true);
						// FLAG_ACTIVITY_NEW_TASK is needed because a Service has no task of its
						// own to start an activity into.
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						VoiceActivateService.this.startActivity(myIntent);
						FlurryAgent.logEvent("voice_activation_performed");
					}
				}, 2500);
			} else {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent myIntent = new Intent();
						myIntent.setClassName("jarvis.android.tools.jarvis_app", "com.example.uitest.MainActivity");
						myIntent.putExtra("quickLaunck", true);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						VoiceActivateService.this.startActivity(myIntent);
						FlurryAgent.logEvent("voice_activation_performed");
					}
				}, 2000);
			}
		}
	}

	@Override
	public void onResult(Hypothesis hypo) {

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops a delayed relaunch from firing after the service is destroyed; recognizer may
		// still be null if setup threw.
		handler.removeCallbacksAndMessages(null);
		if (recognizer != null) {
			recognizer.stop();
		}
	}
}
