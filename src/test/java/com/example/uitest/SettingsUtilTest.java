/*
 * Checks SettingsUtil's decisions, which it takes from default SharedPreferences and
 * ReceiverBlue.connectedDevices: the answer options, WhatsApp reading, whether to turn the speaker
 * on, and whether to start voice activation. Each test changes one input at a time, so each
 * assertion shows which input decided it. As the tests use it, driving means one of three things:
 * a connected Bluetooth device with driving_pref left at its default, driving_mode set manually,
 * or GPSDrivingDetection set when driving_pref is "GPS". A device does not count in GPS mode.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.example.uitest.SettingsUtil.AnswerPref;
import com.example.uitest.SettingsUtil.ReadingPref;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class SettingsUtilTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private void carConnected() {
        // connectedDevices is static, so the device stays until a test clears it.
        ReceiverBlue.connectedDevices.add(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
    }

    private void assertAnswers(AnswerPref expected, boolean whatsApp) {
        assertEquals(expected, SettingsUtil.getAnswerPrefs(app));
        assertEquals(whatsApp, SettingsUtil.getWhatsAppAnswerPrefs(app));
    }

    @Test
    public void answerPrefs_useDrivingFlagsOnlyWhileDriving() {
        // WhatsApp answering is enabled only for driving and call answering only for normal mode,
        // so the result shows which mode is in effect.
        prefs.edit().putBoolean("whatsapp_driving_answering_prefs", true).putBoolean("call_normal_answering_prefs", true).commit();
        assertAnswers(AnswerPref.CALL, false);            // BLUETOOTH, no device: not driving
        carConnected();
        assertAnswers(AnswerPref.SMS, true);              // BLUETOOTH with a device
        ReceiverBlue.connectedDevices.clear();
        prefs.edit().putBoolean("driving_mode", true).commit();
        assertAnswers(AnswerPref.SMS, true);              // manual driving
        prefs.edit().putBoolean("driving_mode", false).putString("driving_pref", "GPS").commit();
        carConnected();
        assertAnswers(AnswerPref.CALL, false);            // GPS without its flag; a device does not count
        prefs.edit().putBoolean("GPSDrivingDetection", true).putBoolean("call_driving_answering_prefs", true).commit();
        // With the call driving flag also set, driving gives both SMS and CALL.
        assertAnswers(AnswerPref.SMS_CALL, true);         // GPS flag set
        prefs.edit().putBoolean("GPSDrivingDetection", false).putBoolean("whatsapp_normal_mode_answering_prefs", true)
                .putBoolean("sms_normal_answering_prefs", true).commit();
        assertAnswers(AnswerPref.SMS_CALL, true);         // normal mode answers anyway
    }

    @Test
    public void readingPref_normalWinsOverDriving() {
        // With no flags, reading is NEVER; the driving flag gives DRIVING, and adding the normal
        // flag gives ALWAYS.
        assertEquals(ReadingPref.NEVER, SettingsUtil.getWhatsAppReadingPrefs(app));
        prefs.edit().putBoolean("whatsapp_driving_reading_prefs", true).commit();
        assertEquals(ReadingPref.DRIVING, SettingsUtil.getWhatsAppReadingPrefs(app));
        prefs.edit().putBoolean("whatsapp_normal_mode_reading_prefs", true).commit();
        assertEquals(ReadingPref.ALWAYS, SettingsUtil.getWhatsAppReadingPrefs(app));
    }

    @Test
    public void speakerOn_inNormalModeWithoutBluetooth_orWhileDriving() {
        // The key is written exactly as the code reads it.
        prefs.edit().putBoolean("speaker_activation_noraml", true).commit();
        assertTrue(SettingsUtil.should_turn_speaker_on(app));
        carConnected();
        assertFalse(SettingsUtil.should_turn_speaker_on(app));   // a Bluetooth device takes the call
        prefs.edit().putBoolean("speaker_activation_noraml", false).putBoolean("speaker_activation_driving", true)
                .putBoolean("driving_mode", true).commit();
        assertFalse(SettingsUtil.should_turn_speaker_on(app));   // manual driving, but a device is there
        ReceiverBlue.connectedDevices.clear();
        assertTrue(SettingsUtil.should_turn_speaker_on(app));
        prefs.edit().putBoolean("driving_mode", false).putString("driving_pref", "GPS").commit();
        // GPS mode without its detection flag counts as not driving, so the speaker stays off.
        assertFalse(SettingsUtil.should_turn_speaker_on(app));
        prefs.edit().putBoolean("GPSDrivingDetection", true).commit();
        assertTrue(SettingsUtil.should_turn_speaker_on(app));
        prefs.edit().putBoolean("speaker_activation_driving", false).commit();
        assertFalse(SettingsUtil.should_turn_speaker_on(app));   // speaker option off
    }

    /** Runs checkAndStartVoiceActivation and tells whether it started VoiceActivateService. */
    private boolean startsVoiceActivation() {
        SettingsUtil.checkAndStartVoiceActivation(app);
        Intent started = shadowOf(app).getNextStartedService();
        // Each call consumes one started-service entry, so a check sees only the start its own
        // call made.
        return started != null && started.getComponent().getClassName().equals(VoiceActivateService.class.getName());
    }

    @Test
    public void voiceActivation_startsPerPrefUnlessBlocked() {
        assertFalse(startsVoiceActivation());                    // DRIVING by default, not driving
        carConnected();
        assertTrue(startsVoiceActivation());                     // DRIVING while driving
        prefs.edit().putBoolean("voice_activation_driving", false).commit();
        assertFalse(startsVoiceActivation());                    // NEVER
        prefs.edit().putBoolean("voice_activation_normal", true).commit();
        assertTrue(startsVoiceActivation());                     // ALWAYS

        // manual_shut_down blocks the start even when the preference is ALWAYS.
        prefs.edit().putBoolean("manual_shut_down", true).commit();
        assertFalse(startsVoiceActivation());
        prefs.edit().putBoolean("manual_shut_down", false).commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // An off-hook call also blocks the start.
        assertFalse(startsVoiceActivation());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        MyApplication.activityResumed();
        // Between activityResumed and activityPaused the start is blocked; after the pause it is
        // allowed again.
        assertFalse(startsVoiceActivation());
        MyApplication.activityPaused();
        assertTrue(startsVoiceActivation());
    }
}
