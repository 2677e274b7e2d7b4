/*
 * Stand-in for pocketsphinx's keyword spotter on the microphone. There is no microphone here: it
 * keeps the keyphrase searches, the listeners and the search it listens for, and reports nothing
 * by itself.
 */
package edu.cmu.pocketsphinx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {

    private final List<RecognitionListener> listeners = new ArrayList<>();
    private final Map<String, String> keyphrases = new HashMap<>();
    private String searchName;

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void addKeyphraseSearch(String name, String phrase) {
        keyphrases.put(name, phrase);
    }

    public boolean startListening(String name) {
        searchName = name;
        return true;
    }

    public boolean stop() {
        searchName = null;
        return true;
    }
}
