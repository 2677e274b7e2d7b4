/*
 * Saves the ringer mode into a shared static field whenever the call state turns to ringing; other
 * call states leave it as it is, so it keeps the value from the last ringing call.
 */
package com.example.uitest;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Records the ringer mode from before an incoming call rang, so the announcement paths can put it
 * back after muting the ring.
 */
public class CustomPhoneStateListener extends PhoneStateListener {

	/**
	 * Starts as the normal mode, so a read before any call has rung gets normal.
	 */
	public static int previousRingerMode = AudioManager.RINGER_MODE_NORMAL;
	private Context context;

	public CustomPhoneStateListener(Context context) {
		this.context = context;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			previousRingerMode = am.getRingerMode();
		}
	}
}
