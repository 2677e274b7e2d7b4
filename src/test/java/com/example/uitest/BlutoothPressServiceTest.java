/*
 * Drives BlutoothPressService through broadcasts and checks launch timing on the paused main
 * looper. A headset audio change must send the kill broadcast after exactly 1200 ms and start
 * MainActivity 800 ms later. Starting the service also starts BluetoothPressService2, whose
 * media-button handling relaunches MainActivity after 2000 ms. Each wait is split into n-1 and 1
 * ms, which pins every delay to the millisecond.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class BlutoothPressServiceTest extends AppTest {

    private static final String KILL = "jarvis.android.tools.jarvis_app.kill";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void headsetAudioChange_killsThenOpensMainActivity() {
        // SCO availability and a headset profile proxy are set before create, so they are in place
        // when the service sets itself up.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET,
                Shadow.newInstanceOf(BluetoothHeadset.class));
        Robolectric.buildService(BlutoothPressService.class).create();
        idle();

        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        idle();
        // 1199 ms pass with no kill broadcast, and the next single millisecond must produce it, so
        // the delay is exactly 1200 ms.
        waitMs(1199);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> KILL.equals(i.getAction())));
        waitMs(1);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> KILL.equals(i.getAction())));
        // 799 ms more with no activity, then 1 ms: the launch comes 800 ms after the kill, 2000 ms
        // after the broadcast.
        waitMs(799);
        assertNull(shadowOf(app).getNextStartedActivity());
        waitMs(1);
        assertQuickLaunch(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void headsetAudioEndOrButtonReleaseLaunchesNothingMore() {
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET,
                Shadow.newInstanceOf(BluetoothHeadset.class));
        Robolectric.buildService(BlutoothPressService.class).create();
        idle();

        // Here the audio state is disconnected, unlike the first test, which sends no state extra.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE,
                BluetoothHeadset.STATE_AUDIO_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        // Key down, then key up of the headset hook, each as an ordered broadcast drained at once.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)), null);
            idle();
        }
        // 2500 ms covers every delay seen in this class; exactly one launch must result, and the
        // second read returns null.
        waitMs(2500);
        assertQuickLaunch(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startsMediaButtonService_whoseButtonRelaunchesMainActivity() {
        Robolectric.buildService(BlutoothPressService.class).create();
        // create must already have started the second service, and the test builds it itself from
        // that recorded intent.
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothPressService2.class.getName(), second.getComponent().getClassName());
        Robolectric.buildService(BluetoothPressService2.class, second).create();

        // A media-button broadcast with no key event still triggers the relaunch.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
        idle();
        // Waiting 1999 ms, then 1 ms, pins the relaunch delay to 2000 ms.
        waitMs(1999);
        assertNull(shadowOf(app).getNextStartedActivity());
        waitMs(1);
        assertQuickLaunch(shadowOf(app).getNextStartedActivity());
    }
}
