/*
 * Speaks the text passed in the starting intent through MainActivity.textToSpeach and coordinates
 * the ringer around that speech. When speech starts, the ring is muted, by volume 0 on API 21+ or
 * by silent mode below it, and the previous ring volume is saved. When speech ends and the call is
 * still ringing, one of two things happens depending on the answer preference. It either opens
 * MainActivity with the phone and contact extras, or brings back ringing. It then restores
 * CustomPhoneStateListener's saved ringer mode and stops itself. If the call is no longer ringing,
 * only the volume and ringer mode are restored.
 */
package com.example.uitest;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

public class CallTextToSpeechService extends Service{

    /**
     * Static, so at most one ringtone player is kept; an existing player is released before a new
     * one replaces it.
     */
    public static MediaPlayer player = null;
    /**
     * -1 means speech has not started yet. The non-ringing branch of onSpeakDone restores volume
     * only once this is 0 or more.
     */
    int lastRingVolume = -1;
    private String lastNameString;
    private String lastPhoneNumberString;

    OnGoogleTtsStart onGoogleTtsStart = new OnGoogleTtsStart() {

        @Override
        public void onStart() {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The ring volume is saved before muting so it can be restored on API 21+, here and by
            // MainActivity's answer prompt.
            lastRingVolume = IncomingCall.lastRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                am.setStreamVolume(AudioManager.STREAM_RING,0,0);
            }
            else{
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        }
    };

    OnGoogleTtsFinished onGoogleTtsFinished = new OnGoogleTtsFinished() {

        @Override
        public void onSpeakDone() {
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // If the call is no longer ringing, only the ring muted when speech began is restored and
            // the service is not stopped here.
            if (telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                // The answer preference is read up to twice. CALL and SMS_CALL hand the call to
                // MainActivity, and any other value brings the ringing back.
                if (SettingsUtil.getAnswerPrefs(CallTextToSpeechService.this) == SettingsUtil.AnswerPref.CALL || SettingsUtil.getAnswerPrefs(CallTextToSpeechService.this) == SettingsUtil.AnswerPref.SMS_CALL) {
                    // This clears MainActivity's static show_exit_ad flag before the activity is
                    // opened for the call.
                    MainActivity.show_exit_ad = false;
                    Intent i = new Intent();
                    i.setClassName("jarvis.android.tools.jarvis_app", "com.example.uitest.MainActivity");
                    Bundle bundle = new Bundle();
                    // The name and number were saved in onStartCommand, so they belong to the
                    // intent that started the most recent speech.
                    bundle.putString("phone", lastPhoneNumberString);
                    bundle.putString("contact", lastNameString);
                    i.putExtra("isPhone", true);
                    i.putExtra("firstCall", true);
                    i.putExtras(bundle);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                } else {
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Below API 21 the ring was silenced through ringer mode, so the default
                    // ringtone is played on the ring stream by this service's own player. Any
                    // failure while preparing or starting is ignored, and the ringtone is then not
                    // played.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (player != null){
                            player.release();
                        }
                        player = new MediaPlayer();
                        player.setAudioStreamType(AudioManager.STREAM_RING);
                        player.reset();
                        try {
                            player.setDataSource(CallTextToSpeechService.this, Settings.System.DEFAULT_RINGTONE_URI);
                            player.prepare();
                            player.start();
                        } catch (Exception ignored) {
                        }

                    }else {
                        // On API 21+ the ring was muted only by setting the volume to 0, so
                        // putting back the saved volume is enough to restore ringing.
                        audio.setStreamVolume(AudioManager.STREAM_RING,lastRingVolume,0);
                    }
                }
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Runs in every ringing case, after either branch above, and puts back the ringer
                // mode that CustomPhoneStateListener saved.
                am.setRingerMode(CustomPhoneStateListener.previousRingerMode);
                stopService(new Intent(CallTextToSpeechService.this, CallTextToSpeechService.class));
            } else if (lastRingVolume >= 0) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, 0);
                am.setRingerMode(CustomPhoneStateListener.previousRingerMode);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Destroying the service stops any speech still in progress, including when the service
        // stops itself after speaking.
        MainActivity.stopTTS(this);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent.getStringExtra("text");
        lastNameString = intent.getStringExtra("name");
        lastPhoneNumberString = intent.getStringExtra("phone");
        MainActivity.textToSpeach(text, this,onGoogleTtsFinished,onGoogleTtsStart,null);
        // Not restarted after its process is killed: the text comes only with the starting intent.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
