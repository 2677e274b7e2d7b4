/*
 * Callback interface passed to the speech call, fired once speaking has ended.
 */
package com.example.uitest;

/**
 * Called by MainActivity.textToSpeach when the platform engine has finished speaking the text.
 */
public interface OnGoogleTtsFinished {
	void onSpeakDone();
}
