/*
 * Switches a driving mode on and off from Bluetooth broadcasts. An ACL connect from a device not
 * yet in the static set, under the BLUETOOTH driving preference, may speak an entry message,
 * resets the manual_shut_down flag, starts the voice-activation and Bluetooth-press services as
 * their preferences allow, and then records the device. An ACL disconnect, or the adapter turning
 * off while devices are recorded, goes through disconnectBluetooth. That method stops the
 * services, may speak an exit message with an optional custom text, and removes the device from
 * the set. Each broadcast first calls LocalUtils.updateConfig.
 */
package com.example.uitest;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.Vocalizer;

import jarvis.android.tools.jarvis_app.R;

import java.util.HashSet;
import java.util.Set;

public class ReceiverBlue extends BroadcastReceiver{
    /**
     * Static, so it outlives each receiver instance while the process lives. A device is added
     * only on a first connect under the BLUETOOTH driving preference. It is removed in
     * disconnectBluetooth under any preference, and the set is cleared when the adapter turns off.
     */
    public static Set<BluetoothDevice> connectedDevices = new HashSet<>();

    /**
     * The system instantiates a receiver declared in a manifest through a public no-argument
     * constructor. No per-instance state is kept, since the device set is static.
     */
    public ReceiverBlue(){
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        LocalUtils.updateConfig(ctx);

        // The constant is the receiver of equals, so a null action falls to the else branch. There
        // both equalsIgnoreCase checks also return false, and nothing happens.
        if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // -1 is the value for a missing extra. It never equals STATE_OFF, so such a broadcast
            // is ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // Only the iterator's first device is handled per power-off, so the exit is announced
            // once; the others are then dropped from the set as well.
            if(state == BluetoothAdapter.STATE_OFF && connectedDevices.size() > 0){
                // disconnectBluetooth applies the current preferences to that device. Under a
                // driving preference other than BLUETOOTH, nothing is spoken or stopped here; only
                // the delayed press cancel is posted.
                disconnectBluetooth(ctx, connectedDevices.iterator().next());
                connectedDevices.clear();
            }
        }
        else{
            //only handles action other than BluetoothAdapter.ACTION_STATE_CHANGED
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A device already in the set is ignored, so a repeated connect without a disconnect
            // in between does not speak or start services twice. equalsIgnoreCase also matches the
            // action in another letter case.
            if(BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)
                && !connectedDevices.contains(device)) {
                // Returning here leaves the device out of the set. A later connect is then treated
                // as a first connect again, for example after the driving preference is switched
                // to BLUETOOTH.
                if(SettingsUtil.getDrivingPrefs(ctx) != SettingsUtil.DrivingPref.BLUETOOTH)
                    return;
                // When driving_mode is true, the entry message is skipped, but the flag reset and
                // the service starts below still run.
                boolean manual_driving_mode = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("driving_mode", false);
                if (!manual_driving_mode) {
                    AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                    // Speech needs both a normal ringer mode and the automatic driving
                    // notification setting. Silent or vibrate mode suppresses it.
                    if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && SettingsUtil.getAutoDrivingNotif(ctx)){
                        // MainActivity.googleTTS picks the speech path: either
                        // DrivingNotifTtsService is started with the text, or
                        // MainActivity.textToSpeach is called with no callbacks.
                        if(MainActivity.googleTTS){
                            Intent ttsIntent = new Intent(ctx, DrivingNotifTtsService.class);
                            ttsIntent.putExtra("text", ctx.getString(R.string.bipit_in_driving_mode));
                            // completion is false and no extra text is attached. The exit path
                            // sets completion to true only when it attaches a custom text as
                            // extra.
                            ttsIntent.putExtra("completion", false);
                            ctx.startService(ttsIntent);
                        }
                        else
                            MainActivity.textToSpeach(ctx.getString(R.string.bipit_in_driving_mode), ctx.getApplicationContext(), null, null, null);
                    }
                }

                // commit writes synchronously, before any service starts, and its boolean result
                // is not checked. The flag is reset on every first connect, whether or not
                // anything was spoken.
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                prefsEditor.putBoolean("manual_shut_down", false);
                prefsEditor.commit();

                TelephonyManager telephonyManager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));

                // Voice activation starts only when all of these hold: its preference is DRIVING,
                // MyApplication.isActivityFront() is false, the phone is neither ringing nor in a
                // call, and MusicPlayingService is not running.
                if (SettingsUtil.getVoiceActivationPrefs(ctx) == SettingsUtil.ReadingPref.DRIVING && !MyApplication.isActivityFront() && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE && !MainActivity.isMyServiceRunning(ctx, MusicPlayingService.class)) {
                    Intent i = new Intent(ctx, VoiceActivateService.class);
                    ctx.startService(i);
                }
                // The Bluetooth press service depends only on its own preference, not on the call,
                // activity or music checks above.
                if (SettingsUtil.getBluetoothActivationPrefs(ctx) == SettingsUtil.ReadingPref.DRIVING) {
                    Intent i = new Intent(ctx, BlutoothPressService.class);
                    ctx.startService(i);
                }
                // The device is recorded after all other steps, even when no service was started,
                // so a second connect of the same device is skipped.
                connectedDevices.add(device);
            }
            // This is a separate if, not an else. A disconnect is handled whether or not the
            // device is in the set. For an unrecorded device the final removal does nothing, but
            // the services are still stopped and the exit message still spoken when the
            // preferences match.
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)){
                disconnectBluetooth(ctx, device);
            }
        }
    }

    /**
     * Ends Bluetooth-driven driving for one device. It is called on ACL disconnect, and with the
     * first recorded device when the adapter turns off.
     */
    private void disconnectBluetooth(final Context ctx, BluetoothDevice device) {
        // Posted on every call, under any preference. After
        // BlutoothPressService.TIME_TO_CANCEL_BLUETOOTH milliseconds it clears all pending
        // callbacks and messages of that service's static activateBluetoothPress handler. new
        // Handler() binds to the calling thread's Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BlutoothPressService.activateBluetoothPress.removeCallbacksAndMessages(null);
            }
        }, BlutoothPressService.TIME_TO_CANCEL_BLUETOOTH);

        // The device is removed from the set after this check, whatever the preference.
        if(SettingsUtil.getDrivingPrefs(ctx) == SettingsUtil.DrivingPref.BLUETOOTH) {
            // With driving_mode true, nothing below is stopped or spoken. Only the delayed cancel
            // and the set removal at the end take effect.
            boolean manual_driving_mode = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("driving_mode", false);
            if (!manual_driving_mode) {
                Intent i = new Intent(ctx, VoiceActivateService.class);
                ctx.stopService(i);
            }
            // The press service is stopped only when its preference is DRIVING, the same condition
            // under which the connect path started it.
            if (SettingsUtil.getBluetoothActivationPrefs(ctx) == SettingsUtil.ReadingPref.DRIVING && !manual_driving_mode) {
                Intent i = new Intent(ctx, BlutoothPressService.class);
                ctx.stopService(i);
            }

            if (!manual_driving_mode) {
                AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
                    // A null custom text means only the standard exit string is spoken. A non-null
                    // one is spoken after it, or alone when automatic notifications are off.
                    final String customNotif = SettingsUtil.getCustomDrivingNotif(ctx);
                    if(SettingsUtil.getAutoDrivingNotif(ctx)) {
                        // There are three speech paths, chosen by MainActivity.googleTTS first and
                        // then MainActivity.nuance. Each speaks the exit string and then the
                        // custom text, if there is one.
                        if(MainActivity.googleTTS){
                            Intent ttsIntent = new Intent(ctx, DrivingNotifTtsService.class);
                            ttsIntent.putExtra("text", ctx.getString(R.string.bipit_out_driving_mode));
                            // Setting completion to true and passing the custom text as extra
                            // hands the follow-up text to DrivingNotifTtsService instead of
                            // speaking it here.
                            if(customNotif != null){
                                ttsIntent.putExtra("completion", true);
                                ttsIntent.putExtra("extra", customNotif);
                            }
                            else {
                                ttsIntent.putExtra("completion", false);
                            }
                            ctx.startService(ttsIntent);
                        }
                        else if(MainActivity.nuance){
                            MainActivity.textToSpeach(ctx.getString(R.string.bipit_out_driving_mode), ctx.getApplicationContext(), new Vocalizer.Listener() {
                                @Override
                                public void onSpeakingBegin(Vocalizer vocalizer, String s, Object o) {
                                }

                                @Override
                                public void onSpeakingDone(Vocalizer vocalizer, String s, SpeechError speechError, Object o) {
                                    // On a speech error only the error detail is logged, and the
                                    // custom text is never spoken. The custom text is chained only
                                    // after the exit message succeeds.
                                    if (speechError != null) {
                                        Log.d("speech error", speechError.getErrorDetail());
                                    }
                                    else {
                                        if(customNotif != null) {
                                            MainActivity.textToSpeach(customNotif, ctx.getApplicationContext(), null, null, null);
                                        }
                                    }
                                }
                            }, null, null);
                        }
                        else {
                            MainActivity.textToSpeach(ctx.getString(R.string.bipit_out_driving_mode), ctx, new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // The player is reset and released once playback ends, before
                                    // the custom text starts a separate playback.
                                    mp.reset();
                                    mp.release();
                                    if(customNotif != null) {
                                        MainActivity.textToSpeach(customNotif, ctx, null, null, null);
                                    }
                                }
                            }, null, null);
                        }
                    }
                    else if(customNotif != null){
                        if(MainActivity.googleTTS){
                            Intent ttsIntent = new Intent(ctx, DrivingNotifTtsService.class);
                            ttsIntent.putExtra("text", customNotif);
                            ttsIntent.putExtra("completion", false);
                            ctx.startService(ttsIntent);
                        }
                        else
                            MainActivity.textToSpeach(customNotif, ctx.getApplicationContext(), null, null, null);
                    }

                }
            }
        }
        connectedDevices.remove(device);
    }

}
