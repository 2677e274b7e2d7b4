/*
 * Registers a media button receiver for as long as the service lives, and that receiver opens
 * MainActivity of the jarvis_app package after a delay when a button is pressed. With the screen
 * off and MyApplication reporting a visible activity, the receiver first broadcasts a kill action
 * and waits 2500 ms before launching. Otherwise it launches after 2000 ms and aborts the
 * broadcast. onCreate registers the nested receiver and onDestroy unregisters it, so the receiver
 * is active only between those two calls.
 */
package com.example.uitest;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;

public class BluetoothPressService2 extends Service {

    private AudioManager mAudioManager;
    private ComponentName mAudioReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override public void onCreate() {
        super.onCreate();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The component names the nested static receiver class inside this package, so media
        // button events are delivered to MediaButtonIntentReceiver.
        mAudioReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mAudioReceiver);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // This unregisters the same component that onCreate registered; both fields are set only
        // in onCreate.
        mAudioManager.unregisterMediaButtonEventReceiver(mAudioReceiver);
    }

        public static class MediaButtonIntentReceiver extends BroadcastReceiver {

            /**
             * Each receiver instance gets its own Handler, bound to the looper of the thread that
             * constructs the receiver; the delayed launches below run on it.
             */
            final Handler handler = new Handler();

            @Override
            public void onReceive(final Context context, Intent intent) {
                // One press sends a key-down and a key-up; only the key-down launches.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // An intent with no key event is not filtered here, so it goes on to schedule a
                // launch just like a key-down.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
                    return;
                PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
                boolean isScreenOn = powerManager.isScreenOn();


                // In this branch the kill broadcast goes out at once and the launch follows 2500
                // ms later; the other branch launches after 2000 ms and sends no kill broadcast.
                if (!isScreenOn && MyApplication.isActivityVisible()) {
                    Intent i = new Intent();
                    i.setAction("jarvis.android.tools.jarvis_app.kill");
                    context.sendBroadcast(i);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                    Intent i = new Intent();
                    i.setClassName("jarvis.android.tools.jarvis_app", "com.example.uitest.MainActivity");
                    // The extra key "quickLaunck" must match the key the receiving activity reads,
                    // character for character.
                    i.putExtra("quickLaunck", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                    FlurryAgent.logEvent("voice_activation_performed");
                        }
                    }, 2500);

                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                    Intent i = new Intent();
                    i.setClassName("jarvis.android.tools.jarvis_app", "com.example.uitest.MainActivity");
                    i.putExtra("quickLaunck", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                    FlurryAgent.logEvent("voice_activation_performed");
                        }
                    }, 2000);
                    // Only this branch aborts the ordered broadcast, so lower-priority receivers
                    // do not get the press. The launch posted just above still runs afterwards.
                    abortBroadcast();
                }
            }

        }
    }
