/*
 * Stand-in for the cloud speech service's Vocalizer: speakString reports begin and done to its
 * listener, with no sound.
 */
package com.nuance.nmdp.speechkit;

public class Vocalizer {

    public interface Listener {
        void onSpeakingBegin(Vocalizer vocalizer, String text, Object context);

        void onSpeakingDone(Vocalizer vocalizer, String text, SpeechError error, Object context);
    }

    private final Listener listener;

    Vocalizer(Listener listener) {
        this.listener = listener;
    }

    public void speakString(String text, Object context) {
        listener.onSpeakingBegin(this, text, context);
        listener.onSpeakingDone(this, text, null, context);
    }

    public void cancel() {
    }
}
