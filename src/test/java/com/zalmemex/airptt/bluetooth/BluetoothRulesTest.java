/*
 * Tests PTTBluetoothManager and the two link classes without a server or the app on screen. The
 * first test pairs devices with shadow names and bond states, then reads back which ones the
 * manager offers as PTT buttons as LE support and the provisioned models change. The other tests
 * drive a PTTBluetoothSPP over a shadow socket and a PTTBluetoothBLE over a shadow GATT. They
 * collect the message codes each link posts to a Handler on the main looper, and for SPP also read
 * back what the link writes to the button.
 */
package com.zalmemex.airptt.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zalmemex.airptt.packet.StmChannelConfig;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the Bluetooth PTT buttons rest on: which paired devices count as buttons, and the SPP frames. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothRulesTest {
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The manager is a singleton used here without the app running, so it is given the
        // application context directly.
        PTTBluetoothManager.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        return d;
    }

    private List<String> pairedButtons() {
        List<String> names = new ArrayList<>();
        for (BluetoothDevice d : PTTBluetoothManager.getInstance().getPairedBluetoothDevices(RuntimeEnvironment.getApplication())) {
            names.add(d.getName());
        }
        // Sorting by name takes the HashSet's order out of the comparison.
        names.sort(null);
        return names;
    }

    @Test
    public void pairedButtonsAreKnownModelsByNamePartAndProvisionedModelsBleOnlyWithLe() {
        Set<BluetoothDevice> paired = new HashSet<>();
        paired.add(device("00:00:00:00:00:01", "My SCP860 button"));
        paired.add(device("00:00:00:00:00:02", "CODAWheel"));
        paired.add(device("00:00:00:00:00:03", "Headphones"));
        paired.add(device("00:00:00:00:00:04", "Acme-PTT"));
        BluetoothDevice unbonded = device("00:00:00:00:00:05", "SCP960");
        // Left unbonded, and absent from every expected list below.
        shadowOf(unbonded).setBondState(BluetoothDevice.BOND_NONE);
        paired.add(unbonded);
        shadowOf(adapter).setBondedDevices(paired);

        // without Bluetooth LE on the phone only the SPP model is a button
        assertEquals(List.of("My SCP860 button"), pairedButtons());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With LE reported, the CODA device joins the list; Headphones and Acme-PTT still do not.
        assertEquals(List.of("CODAWheel", "My SCP860 button"), pairedButtons());

        // models the server provisions join the built-in lists
        StmChannelConfig config = new StmChannelConfig();
        // The value has spaces around the name and an empty entry after the comma, yet Acme-PTT is
        // still matched below.
        config.provisionInfoPacket.bluetoothButtonSPPModels = " Acme-PTT ,";
        PTTBluetoothManager.getInstance().setBluetoothPTTModel(config);
        assertEquals(List.of("Acme-PTT", "CODAWheel", "My SCP860 button"), pairedButtons());
        // Passing null drops the provisioned models again, leaving only the built-in ones.
        PTTBluetoothManager.getInstance().setBluetoothPTTModel(null);
        assertEquals(List.of("CODAWheel", "My SCP860 button"), pairedButtons());

        // a device of no known model is not connected at all
        assertFalse(PTTBluetoothManager.getInstance().requestBluetoothOn(device("00:00:00:00:00:06", "Headphones")));
    }

    @Test
    public void sppFramesOfEachButtonKindArePressesAndReleasesAndTheDialogueFramesAreAnswered() throws Exception {
        List<Integer> events = new ArrayList<>();
        PTTBluetoothSPP spp = new PTTBluetoothSPP();
        // Messages land on the main looper and are handled only when that looper is idled below.
        spp.setBluetoothEventHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                events.add(msg.what);
            }
        });
        spp.connect(device("00:00:00:00:00:07", "SCP860"));
        // The link's private socket: its input feeder plays the button and its output sink
        // collects the app's answers.
        BluetoothSocket socket = ReflectionHelpers.getField(spp, "socket");
        OutputStream button = shadowOf(socket).getInputStreamFeeder();
        InputStream answers = shadowOf(socket).getOutputStreamSink();

        int[][] frames = {
                {0x3c, 0x00, 0x00, 0x01, 0x00, 0x00, 0x3e},        // hello: answered, no event
                {0x3c, 0x00, 0x00, 0x02, 0x00, 0x00, 0x3e},        // press: answered
                {0x3c, 0x02, 0x00, 0x07, 0x00, 0x00, 0x3e},        // release
                {0x3c, 0x00, 0x00, 0x06, 0x00, 0x00, 0x3e},        // status: answered, no event
                {0x02, 'B', '0', 0x03, 0x00}, {0x02, 'B', '1', 0x03, 0x00},
                {'+', 'P', 'T', 'T', '=', 'P'}, {'+', 'P', 'T', 'T', '=', 'R'},
                {0x01, 0xcd, 0xff, 0xcd, 0x01, 0x01, 0x00}, {0x01, 0xcd, 0xff, 0xcd, 0x01, 0x00, 0x00},
                {'+', 'P', 'T', 'T', '=', 'X'},                    // unknown: nothing
        };
        // Each frame is written and flushed on its own, with a pause so that the reading side
        // takes it before the next one arrives.
        for (int[] f : frames) {
            byte[] b = new byte[f.length];
            for (int i = 0; i < f.length; i++) b[i] = (byte) f[i];
            button.write(b);
            button.flush();
            Thread.sleep(100);
        }
        // Runs the queued handler messages so that events holds all of them.
        shadowOf(Looper.getMainLooper()).idle();
        // One 1, then four 10/11 pairs, one pair per button kind in frame order; the hello, status
        // and unknown frames add no event.
        assertEquals(List.of(1, 10, 11, 10, 11, 10, 11, 10, 11), events);
        // Three answered frames of seven bytes each, for hello, press and status.
        byte[] acks = new byte[21];
        new DataInputStream(answers).readFully(acks);
        // The answers arrive in the order in which their frames were sent.
        assertArrayEquals(new byte[] {0x3c, 0x01, 0x00, 0x01, 0x00, (byte) 0xc8, 0x3e, 0x3c, 0x01, 0x00, 0x02, 0x00, (byte) 0xc8, 0x3e,
                0x3c, 0x01, 0x00, 0x06, 0x01, (byte) 0x90, 0x3e}, acks);
        spp.disconnect();
    }

    @Test
    public void aCodaButtonWithoutTheLockServiceIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        List<Integer> events = new ArrayList<>();
        PTTBluetoothBLE ble = new PTTBluetoothBLE();
        ble.setBluetoothEventHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                events.add(msg.what);
            }
        });
        BluetoothDevice coda = device("00:00:00:00:00:08", "CODAClick");
        ble.connect(coda);
        // connect opened a GATT on the shadow device, and the test plays the remote side through
        // it.
        BluetoothGatt gatt = shadowOf(coda).getBluetoothGatts().get(0);
        BluetoothGattService mode = new BluetoothGattService(UUID.fromString("2320AE58-8394-4652-95F7-0A872AC0958F"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Only the mode service is registered, and its characteristic has no notify property; the
        // lock service is left out.
        mode.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("481DE929-8D4C-4D9E-A574-772A73E63977"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ));
        shadowOf(gatt).addDiscoverableService(mode);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // the mode is set and read back, then there is no lock service: disconnected (2), never connected (1)
        assertTrue(events.contains(2));
        assertFalse(events.contains(1));
        assertFalse(ble.isConnected());
    }
}
