/*
 * Single-method callback for the moment that speech output begins.
 */
package com.example.uitest;

/**
 * Called by MainActivity.textToSpeach when the platform engine starts speaking the text.
 */
public interface OnGoogleTtsStart {
	void onStart();
}
