/*
 * Holds the speech service application keys as two fixed 64-byte arrays, one live and one sandbox.
 */
package com.example.uitest;

/**
 * Keys for the cloud speech service. No key exists for this build, so these are placeholders, like
 * the ad unit ids.
 */
public class Constants {
	public static final byte[] SpeechKitApplicationKey = new byte[64];
	public static final byte[] SpeechKitApplicationKey_sandbox = new byte[64];
}
