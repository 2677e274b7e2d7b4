/*
 * Stand-in for the platform's hidden telephony interface as older Android versions have it, with
 * endCall(), which CallInProgressFragment reaches by reflection to hang up; the SDK this builds
 * against no longer has that member.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
