/*
 * Speaks the text from the starting intent through MainActivity.textToSpeach and stops itself when
 * speech is done. When the "completion" extra is true, the "extra" text is spoken after the first
 * text ends, and the service stops only after that second utterance. Destroying the service stops
 * any speech in progress.
 */
package com.example.uitest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DrivingNotifTtsService extends Service {

    /**
     * Holds the second text from onStartCommand until the first utterance finishes. A later start
     * command overwrites it.
     */
    String extraText = null;
    OnGoogleTtsFinished onGoogleTtsFinishedReg = new OnGoogleTtsFinished() {
        @Override
        public void onSpeakDone() {
            stopService(new Intent(DrivingNotifTtsService.this, DrivingNotifTtsService.class));
        }
    };

    OnGoogleTtsFinished onGoogleTtsFinishedExtra = new OnGoogleTtsFinished() {
        @Override
        public void onSpeakDone() {
            // The second utterance is chained to onGoogleTtsFinishedReg, so the service stops only
            // once the extra text has been spoken.
            MainActivity.textToSpeach(extraText, DrivingNotifTtsService.this, onGoogleTtsFinishedReg, null, null);
        }
    };

    @Override
    public void onDestroy() {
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
        // Defaults to false when the extra is absent, in which case only "text" is spoken.
        boolean hasFinishedListner = intent.getBooleanExtra("completion",false);
        if(hasFinishedListner){
            extraText = intent.getStringExtra("extra");
            MainActivity.textToSpeach(text, DrivingNotifTtsService.this, onGoogleTtsFinishedExtra, null, null);
        }
        else {
            MainActivity.textToSpeach(text, this, onGoogleTtsFinishedReg, null, null);
        }
        // Not restarted after its process is killed: the text comes only with the starting intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
