/*
 * Turns Bluetooth headset audio events into a launch of MainActivity of the jarvis_app package.
 * onCreate starts BluetoothPressService2 and, when an adapter exists and SCO is available off
 * call, asks for a headset profile proxy. When the proxy connects, an audio-state receiver is
 * registered. Each qualifying audio event starts voice recognition on the headset. It then uses
 * the shared static handler to post a kill broadcast at 1200 ms and a launch at 2500 ms (screen
 * off with a visible activity) or 2000 ms otherwise. The static smsSent flag swallows one event,
 * and MainActivity.isReactingtoIncomingSMS suppresses handling entirely.
 */
package com.example.uitest;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;

import java.util.Date;

public class BlutoothPressService extends Service {

    /**
     * Base delay in milliseconds. The kill broadcast fires at 1000 + 200 = 1200 ms, and the launch
     * at 1000 + 1000 = 2000 ms or 1000 + 1500 = 2500 ms.
     */
    public static final int TIME_TO_CANCEL_BLUETOOTH = 1000;
    /**
     * Static, so every instance of the service shares one handler and one queue of pending
     * runnables. It is bound to the looper of the thread that loads this class.
     */
    public static final Handler activateBluetoothPress = new Handler();
    /**
     * Public and static. While it is true, the next headset audio event is consumed without action
     * and the flag is reset to false, so exactly one event is skipped per set.
     */
    public static boolean smsSent = false;
    protected AudioManager mAudioManager;
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothHeadset mBluetoothHeadset;
    protected BluetoothDevice mConnectedHeadset;
    private Date lastCall = null;

    protected BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceDisconnected(int profile) {
            // All three steps share one try, so an exception in any step skips the ones after it
            // and is discarded silently.
            try {
                mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                unregisterReceiver(mHeadsetBroadcastReceiver);
                mBluetoothHeadset = null;
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The proxy is kept in mBluetoothHeadset, and the receiver is registered only from
            // here. A non-null proxy therefore means the receiver is registered, which onDestroy
            // relies on.
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            IntentFilter f = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            // The highest possible priority places this receiver as early as possible among
            // ordered receivers of the headset audio-state broadcast.
            f.setPriority(Integer.MAX_VALUE);
            registerReceiver(mHeadsetBroadcastReceiver, f);
        }
    };

    protected BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (!MainActivity.isReactingtoIncomingSMS) {
                if (smsSent) {
                    smsSent = false;
                } else {
                    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Only acts when no call is ringing or active, and not when the headset audio
                    // has just been disconnected.
                    if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE
                            && intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) != BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                        // The device comes from the broadcast itself and is saved so that
                        // onServiceDisconnected can stop voice recognition on the same headset.
                        mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);

                        // Clearing every pending runnable means a second event within the delay
                        // window cancels the first event's kill and launch, so only the newest
                        // schedule remains.
                        activateBluetoothPress.removeCallbacksAndMessages(null);
                        activateBluetoothPress.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent();
                                i.setAction("jarvis.android.tools.jarvis_app.kill");
                                sendBroadcast(i);
                            }
                        }, TIME_TO_CANCEL_BLUETOOTH + 200);

                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        boolean isScreenOn = powerManager.isScreenOn();


                        // Example: with the screen off and an activity visible, the kill fires at
                        // 1200 ms and the launch at 2500 ms. Otherwise the launch is at 2000 ms,
                        // only 800 ms after the kill.
                        if (!isScreenOn && MyApplication.isActivityVisible()) {

                            activateBluetoothPress.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    Intent i = new Intent();
                                    i.setClassName("jarvis.android.tools.jarvis_app", "com.example.uitest.MainActivity");
                                    i.putExtra("quickLaunck", true);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    FlurryAgent.logEvent("bluetooth_activation_performed");
                                }
                            }, TIME_TO_CANCEL_BLUETOOTH + 1500);

                        } else {

                            activateBluetoothPress.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent();
                                    i.setClassName("jarvis.android.tools.jarvis_app", "com.example.uitest.MainActivity");
                                    i.putExtra("quickLaunck", true);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    FlurryAgent.logEvent("bluetooth_activation_performed");
                                }
                            }, TIME_TO_CANCEL_BLUETOOTH + 1000);
                        }
                    }
                }

            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The media button receiver of BluetoothPressService2 lives as long as this service.
        startService(new Intent(this, BluetoothPressService2.class));
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, no proxy is requested, mBluetoothHeadset stays null and onDestroy skips
        // unregistering.
        if (mBluetoothAdapter != null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Both conditions must hold: SCO audio available off call, and API level HONEYCOMB or
            // later.
            if (mAudioManager.isBluetoothScoAvailableOffCall() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mBluetoothAdapter.getProfileProxy(this, mHeadsetProfileListener, BluetoothProfile.HEADSET);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopService(new Intent(this, BluetoothPressService2.class));
        // The null check keeps unregisterReceiver from running when onServiceConnected never
        // registered the receiver.
        if (mBluetoothHeadset != null) {
            unregisterReceiver(mHeadsetBroadcastReceiver);
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
    }


}
