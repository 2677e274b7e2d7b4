/*
 * Stand-in for pocketsphinx's recognizer builder: it keeps the model files and threshold it is
 * given and builds a stand-in SpeechRecognizer.
 */
package edu.cmu.pocketsphinx;

import java.io.File;

public class SpeechRecognizerSetup {

    private File acousticModel;
    private File dictionary;
    private float keywordThreshold;

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        acousticModel = model;
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        this.dictionary = dictionary;
        return this;
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        keywordThreshold = threshold;
        return this;
    }

    public SpeechRecognizer getRecognizer() {
        return new SpeechRecognizer();
    }
}
