/*
 * Runs the app logged in as alice, with Bob joined to ch1 as a second client, and pairs two shadow
 * Bluetooth devices: an SPP button and a BLE button. The test opens the Bluetooth settings screen,
 * chooses each device from its list and then acts as the button itself. For SPP it writes text
 * frames into the socket the manager opened; for BLE it registers the GATT services, fires the
 * connection callback and sends characteristic notifications. After each press and each release
 * Bob must receive a message naming alice, which shows the floor was taken and given back through
 * the server.
 */
package com.zalmemex.airptt.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.member.AppRun;
import com.zalmemex.airptt.member.ChannelPeer;
import com.zalmemex.airptt.popup.BluetoothSetting;
import com.zalmemex.stub.ptt.PttStandInServer;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.nesic.skytransceiver2.R;

/** PTT buttons over Bluetooth, with Robolectric's Bluetooth shadows as the devices; Bob sees the floor. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPttTest {
    private PttStandInServer server;
    private AppStart host;
    private ChannelPeer bob;
    private BluetoothDevice spp;
    private BluetoothDevice ble;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        // The adapter is on and the phone reports Bluetooth LE, so both paired devices count as
        // buttons and show up in the settings list.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        spp = device(adapter, "00:11:22:33:44:01", "SCP860");
        ble = device(adapter, "00:11:22:33:44:02", "CODAClick");
        Set<BluetoothDevice> paired = new HashSet<>();
        paired.add(spp);
        paired.add(ble);
        shadowOf(adapter).setBondedDevices(paired);
        host = AppRun.login("alice", "alice123");
        bob = new ChannelPeer(server.rtspPort(), "ch1").join("bob", "Bob");
        // Bob is given host::run as its pump, the same call the tests use to let the app run while
        // they wait.
        bob.pump = host::run;
    }

    private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        return d;
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        server.close();
    }

    /** Bob sees Alice take the floor, then give it back. */
    private void floorTakenAndGivenBack(Runnable press, Runnable release) throws Exception {
        press.run();
        // expect(18) here and expect(23) below are what Bob must receive after the press and after
        // the release; both must name alice.
        assertEquals("alice", ChannelPeer.str(bob.expect(18)));
        release.run();
        assertEquals("alice", ChannelPeer.str(bob.expect(23)));
    }

    private void choose(BluetoothDevice device) throws Exception {
        ListView list = host.current.findViewById(R.id.setting_bluetooth_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks only the row whose adapter item is the device itself; rows for the other
            // devices are skipped.
            if (device.equals(list.getAdapter().getItem(i))) list.performItemClick(list, i, 0);
        }
        // An SPP device shows up as the manager's connected device, while a BLE device at this
        // point only has a GATT opened for it; its connection finishes when the test fires the
        // callback.
        AppRun.await(host, () -> device.equals(PTTBluetoothManager.getInstance().getConnectedBluetoothDevice())
                || !shadowOf(device).getBluetoothGatts().isEmpty(), device.getName() + " connecting");
    }

    @Test
    public void sppButtonAndBleButtonLockAndUnlockTheFloor() throws Exception {
        NewWalkieTalkie.instance.findViewById(R.id.btn_bluetooth).performClick();
        AppRun.await(host, () -> host.current instanceof BluetoothSetting, "Bluetooth settings");
        host.show();

        choose(spp);
        // Reaches through the manager's private bluetooth field to the socket of the SPP link,
        // whose input feeder acts as the button side.
        BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(PTTBluetoothManager.getInstance(), "bluetooth"), "socket");
        OutputStream button = shadowOf(socket).getInputStreamFeeder();
        floorTakenAndGivenBack(() -> write(button, "AT-BPTTN\r\n"), () -> write(button, "AT-BPTTR\r\n"));

        choose(ble);
        BluetoothGatt gatt = shadowOf(ble).getBluetoothGatts().get(0);
        // The services are registered as discoverable before the connection callback below, so the
        // discovery that follows the connection can find them.
        BluetoothGattCharacteristic mode = service(gatt, "2320AE58-8394-4652-95F7-0A872AC0958F", "481DE929-8D4C-4D9E-A574-772A73E63977");
        BluetoothGattCharacteristic lock = service(gatt, "89A8591D-BB19-485B-9F59-58492BC33E24", "894C8042-E841-461C-A5C9-5A73D25DB08E");
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // After the callback, the app has written 9 as the first byte of the mode characteristic.
        assertEquals(9, mode.getValue()[0]);
        AppRun.await(host, () -> ble.equals(PTTBluetoothManager.getInstance().getConnectedBluetoothDevice()), "BLE button connected");
        floorTakenAndGivenBack(() -> notify(callback, gatt, lock, 1), () -> notify(callback, gatt, lock, 0));
    }

    private static BluetoothGattCharacteristic service(BluetoothGatt gatt, String service, String characteristic) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(characteristic),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, through which
        // notifications on a characteristic are switched on.
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        shadowOf(gatt).addDiscoverableService(s);
        return c;
    }

    private static void notify(BluetoothGattCallback callback, BluetoothGatt gatt, BluetoothGattCharacteristic lock, int pressed) {
        // A single byte: the test passes 1 for a press and 0 for a release.
        lock.setValue(new byte[] {(byte) pressed});
        callback.onCharacteristicChanged(gatt, lock);
    }

    private static void write(OutputStream out, String frame) {
        try {
            // SPP frames are plain ASCII lines ending in CR LF.
            out.write(frame.getBytes("US-ASCII"));
            out.flush();
        } catch (Exception e) {
            // Runnable cannot throw checked exceptions, so an IOException fails the test as an
            // AssertionError instead.
            throw new AssertionError(e);
        }
    }
}
