/*
 * Single-method callback that receives each processed location fix.
 */
package com.example.uitest;

import android.location.Location;

/**
 * Told of each new fix that ReceiverPositioningAlarm processes.
 */
public interface OnNewLocationListener {
	void onNewLocationReceived(Location location);
}
