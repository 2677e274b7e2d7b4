/*
 * Checks that MainActivity, while shown, watches the system settings and toasts "volume up" or
 * "volume down" by comparing the music volume with the last value it saw. volumeSettingChanged
 * sends the change notification the platform would send after a volume change, and then runs the
 * looper so the observer reacts.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsContentObserverTest extends AppTest {

    @Test
    public void volumeChangeWhileMainScreenShows_toastsUpOrDown() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // A baseline count, so toasts shown during setup are not counted.
        int toasts = ShadowToast.shownToastCount();

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        volumeSettingChanged(activity);
        assertEquals("volume up", ShadowToast.getTextOfLatestToast());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        volumeSettingChanged(activity);
        assertEquals("volume down", ShadowToast.getTextOfLatestToast());
        // A third notification with the volume still at 2 adds no toast, so exactly two toasts
        // appear after the baseline.
        volumeSettingChanged(activity);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    private static void volumeSettingChanged(Context context) {
        context.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        idle();
    }
}
