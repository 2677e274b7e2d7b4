/*
 * Checks ReceiverBlue's reaction to Bluetooth broadcasts: a connecting device turns driving mode
 * on, with an announcement and the voice-activation and button-press services, and a disconnect or
 * the adapter turning off undoes it. send delivers each broadcast and runs the main looper.
 * runStartedServices empties the started-service queue and actually runs DrivingNotifTtsService so
 * its speech can be checked, and stoppedServices empties the stop queue.
 * ReceiverBlue.connectedDevices is static state the tests read after each step.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class ReceiverBlueTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One device object is used for both connect and disconnect, so the contains checks match it.
     */
    private final BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

    private void send(String action, Intent extras) {
        // The action is set on the intent that carries the extras, so both arrive in one
        // broadcast.
        app.sendBroadcast(extras.setAction(action));
        idle();
    }

    /** Names of the services started since the last call; each DrivingNotifTtsService start is run. */
    private List<String> runStartedServices() {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call removes an entry, so the loop stops at null and a later
        // call sees only newer starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
            if (i.getComponent().getClassName().equals(DrivingNotifTtsService.class.getName())) {
                // Only DrivingNotifTtsService is run, because its speech is asserted; the other
                // services are only recorded.
                Robolectric.buildService(DrivingNotifTtsService.class, i).create().startCommand(0, 1);
            }
        }
        return names;
    }

    private List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void carConnectsAndDisconnects_announcesAndRunsActivationServices() {
        // manual_shut_down starts as true so the test can see that connecting resets it to false.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("bluetooth_activation_driving", true).putBoolean("manual_shut_down", true).commit();

        send(BluetoothDevice.ACTION_ACL_CONNECTED, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        // The order is asserted: the announcement service first, then VoiceActivateService, then
        // BlutoothPressService.
        assertEquals(Arrays.asList(DrivingNotifTtsService.class.getName(), VoiceActivateService.class.getName(),
                BlutoothPressService.class.getName()), runStartedServices());
        ttsReady();
        assertEquals(Arrays.asList("Driving mode is on"), spoken());
        assertTrue(ReceiverBlue.connectedDevices.contains(car));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("manual_shut_down", true));

        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        // Only membership is checked here, not order or count.
        assertTrue(stoppedServices().containsAll(Arrays.asList(VoiceActivateService.class.getName(),
                BlutoothPressService.class.getName())));
        // Runs the leaving announcement; the two extra idles let its speech finish, so all three
        // phrases are spoken in order.
        runStartedServices();
        idle();
        idle();
        assertEquals(Arrays.asList("Driving mode is on", "Driving mode is off", "Drive safely"), spoken());
        // The disconnect removes the same device that the connect added.
        assertTrue(ReceiverBlue.connectedDevices.isEmpty());
    }

    @Test
    public void adapterTurnedOff_disconnectsTrackedDevice() {
        send(BluetoothDevice.ACTION_ACL_CONNECTED, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        runStartedServices();
        assertTrue(ReceiverBlue.connectedDevices.contains(car));

        // The adapter turning off is expected to disconnect the tracked device without a
        // per-device disconnect broadcast.
        send(BluetoothAdapter.ACTION_STATE_CHANGED, new Intent().putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(ReceiverBlue.connectedDevices.isEmpty());
        // Here exactly VoiceActivateService is stopped.
        assertEquals(Arrays.asList(VoiceActivateService.class.getName()), stoppedServices());
        Intent leaving = shadowOf(app).getNextStartedService();
        // The leaving announcement is one start that carries "Driving mode is off" as text and
        // "Drive safely" as extra.
        assertEquals("Driving mode is off", leaving.getStringExtra("text"));
        assertEquals("Drive safely", leaving.getStringExtra("extra"));
        // Nothing else was started after the announcement.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void adapterTurnedOff_forgetsEveryDevice_saysItOnce() {
        send(BluetoothDevice.ACTION_ACL_CONNECTED, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        // A second device with its own address, so two entries are tracked.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE,
                ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")));
        runStartedServices();
        send(BluetoothAdapter.ACTION_STATE_CHANGED, new Intent().putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(ReceiverBlue.connectedDevices.isEmpty());
        Intent leaving = shadowOf(app).getNextStartedService();
        // Two forgotten devices still give only one leaving announcement.
        assertNull(shadowOf(app).getNextStartedService());
        // Not restarted without its text if its process is killed.
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(DrivingNotifTtsService.class).create().get()
                .onStartCommand(leaving, 0, 1));
    }
}
