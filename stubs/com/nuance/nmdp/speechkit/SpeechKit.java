/*
 * Stand-in for the cloud speech service's SpeechKit, which no registry serves. It keeps no
 * connection: its vocalizers report each spoken string as begun and done.
 */
package com.nuance.nmdp.speechkit;

import android.content.Context;
import android.os.Handler;

public class SpeechKit {

    public static SpeechKit initialize(Context context, String appId, String host, int port, boolean ssl, byte[] applicationKey) {
        return new SpeechKit();
    }

    public void connect() {
    }

    public Vocalizer createVocalizerWithLanguage(String language, Vocalizer.Listener listener, Handler handler) {
        return new Vocalizer(listener);
    }
}
