/*
 * Tests BluetoothLeModule on Robolectric's Bluetooth shadows against a StandInTactDevice named
 * TactVest at ADDRESS with battery 80. setUp registers scan, connect and data listeners that
 * append one text line per event to events. Each test then compares that list, so both the content
 * and the order of the callbacks are checked. The connect helper connects, discovers services and
 * returns the shadow gatt, which later tests use to read values, inject answers and force
 * failures. The cases cover scan filtering and throttling, firmware-update devices, one operation
 * at a time per device, rejected requests, disconnection, reads and notifications.
 */
package com.evribex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import com.evribex.ble.internal.BLEException;
import com.evribex.stubs.StandInTactDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeModuleTest {
    /**
     * Must equal the address given to the vest, because the module connects to it by this value.
     */
    private static final String ADDRESS = "AA:00:00:00:00:01";
    private static final UUID SERVICE = BluetoothLeConstants.SERIVCE_MOTOR_UUID;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private StandInTactDevice vest;
    private BluetoothLeModule module;

    @Before
    public void setUp() {
        // The vest's constructor enables the shared adapter and installs the connection
        // interceptor that later answers connectGatt.
        vest = new StandInTactDevice(app, "TactVest", ADDRESS, 80);
        module = new BluetoothLeModule(app, "Tact");
        module.addScanCallback(new ScanCallback() {
            @Override
            public void onScanning() {
            }

            @Override
            public void onScan(BluetoothDevice device, int rssi, int version) {
                events.add("scan " + device.getName() + " " + version);
            }

            @Override
            public void onScanDfuDevice(BluetoothDevice device, int rssi, int version) {
                events.add("dfu " + device.getName() + " " + version);
            }
        });
        module.addConnectCallback(new ConnectCallback() {
            @Override
            public void onConnect(String address) {
                events.add("connect " + address);
            }

            @Override
            public void onDisconnect(String address) {
                events.add("disconnect " + address);
            }
        });
        module.addDataCallback(new DataCallback() {
            @Override
            public void onRead(String address, UUID uuid, byte[] data, int status) {
                // Only the first byte is recorded; for the vest's notification this is the battery
                // value.
                events.add("data " + uuid + " " + data[0]);
            }

            @Override
            public void onWrite(String address, UUID uuid, int status) {
            }
        });
    }

    /**
     * Feeds a raw record straight to every scan callback registered with the scanner shadow, for
     * devices other than the vest. Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
     */
    private void deliver(String name, String address, byte[] record) {
        BluetoothDevice device = module.getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanResult result = StandInTactDevice.scanResult(device, record);
        for (android.bluetooth.le.ScanCallback callback :
                shadowOf(module.getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
    }

    /**
     * The connect callback must already have run by the time connect returns. The gatt returned is
     * the first one the shadow device created, which the vest filled with its motor service.
     */
    private BluetoothGatt connect() {
        List<String> connected = new ArrayList<>();
        module.connect(ADDRESS, connected::add);
        assertEquals(List.of(ADDRESS), connected);
        module.discoverAllServices(ADDRESS, () -> events.add("discovered"));
        return shadowOf(module.getAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
    }

    @Test
    public void scanFiltersThrottlesAndReportsFirmwareUpdateDevices() throws Exception {
        // The two back-to-back advertisements give one event, and the one after the 600 ms pause
        // gives another. The expected versions fit byte 3 times 256 plus byte 2: the vest's
        // {2,1,1,0} gives 0×256+1 = 1, and {0,0,5,1} gives 1×256+5 = 261. TactHead, with a
        // three-byte record, and Other, whose name lacks the "Tact" given to the module, must add
        // no event.
        module.scan();
        vest.advertise();
        vest.advertise();
        assertEquals(List.of("scan TactVest 1"), events);
        Thread.sleep(600);
        vest.advertise();
        deliver("DFU_TactVest", "AA:00:00:00:00:02", new byte[]{0, 0, 5, 1});
        deliver("TactHead", "AA:00:00:00:00:03", new byte[]{2, 1, 1});
        deliver("Other", "AA:00:00:00:00:04", new byte[]{2, 1, 1, 0});
        assertEquals(List.of("scan TactVest 1", "scan TactVest 1", "dfu DFU_TactVest 261"), events);
    }

    @Test
    public void connectReachesListenersAndOneShotCallback() {
        connect();
        // The connect listener fires before the one-shot discovery callback.
        assertEquals(List.of("connect " + ADDRESS, "discovered"), events);
        assertEquals(1, module.getServices(ADDRESS).size());
    }

    @Test
    public void stopScanWithBluetoothOffClearsScanning() {
        module.scan();
        // Bluetooth is turned off while a scan runs, and stopScan must still clear the scanning
        // flag.
        shadowOf(module.getAdapter()).setEnabled(false);
        module.stopScan();
        assertFalse(module.isScanning());
    }

    @Test
    public void oneOperationAtATimePerDevice() {
        BluetoothGatt gatt = connect();
        BluetoothGattCharacteristic battery = gatt.getService(SERVICE).getCharacteristic(BluetoothLeConstants.CHAR_BATTERY_UUID);
        // With no value set, the read does not complete when it is issued, so the device is still
        // busy when the write arrives. With a value of 80, as in readAndNotificationDeliverValues,
        // the read completes before read returns.
        battery.setValue((byte[]) null);
        module.read(ADDRESS, SERVICE, BluetoothLeConstants.CHAR_BATTERY_UUID, (a, uuid, data, status) -> { });
        BLEException busy = assertThrows(BLEException.class, () ->
                module.writeWithoutResponse(ADDRESS, SERVICE, BluetoothLeConstants.CHAR_MOTOR_UUID, new byte[]{2}));
        assertEquals("Other operation is running", busy.getMessage());

        battery.setValue(new byte[]{80});
        // Delivering the read's answer ends that operation, so the following write goes through.
        shadowOf(gatt).readIncomingCharacteristic(battery);
        module.writeWithoutResponse(ADDRESS, SERVICE, BluetoothLeConstants.CHAR_MOTOR_UUID, new byte[]{3});
        assertArrayEquals(new byte[]{3}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void rejectedRequestsThrowAndLeaveTheDeviceFree() {
        BluetoothGatt gatt = connect();
        // A failed write result makes both write kinds throw.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertThrows(BLEException.class, () ->
                module.writeWithoutResponse(ADDRESS, SERVICE, BluetoothLeConstants.CHAR_MOTOR_UUID, new byte[]{1}));
        assertThrows(BLEException.class, () ->
                module.writeWithResponse(ADDRESS, SERVICE, BluetoothLeConstants.CHAR_MOTOR_UUID, new byte[]{1}, (a, uuid, status) -> { }));
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        // Writes succeed again here, yet reading the motor characteristic throws; the vest gives
        // that characteristic only write properties.
        assertThrows(BLEException.class, () ->
                module.read(ADDRESS, SERVICE, BluetoothLeConstants.CHAR_MOTOR_UUID, (a, uuid, data, status) -> { }));

        // None of the three rejected requests left the device marked busy.
        module.writeWithoutResponse(ADDRESS, SERVICE, BluetoothLeConstants.CHAR_MOTOR_UUID, new byte[]{3});
        assertArrayEquals(new byte[]{3}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void disconnectDropsAndClosesTheConnection() {
        BluetoothGatt gatt = connect();
        // A remote disconnect must close the gatt, and later operations on that address must
        // throw.
        vest.disconnect();
        assertTrue(shadowOf(gatt).isClosed());
        assertThrows(BLEException.class, () ->
                module.read(ADDRESS, SERVICE, BluetoothLeConstants.CHAR_BATTERY_UUID, (a, uuid, data, status) -> { }));
    }

    @Test
    public void readAndNotificationDeliverValues() {
        connect();
        List<Byte> read = new ArrayList<>();
        // The battery value of 80 arrives before read returns.
        module.read(ADDRESS, SERVICE, BluetoothLeConstants.CHAR_BATTERY_UUID, (a, uuid, data, status) -> read.add(data[0]));
        assertEquals(List.of((byte) 80), read);

        List<String> enabled = new ArrayList<>();
        module.setCharacteristicNotification(ADDRESS, SERVICE, BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID, true,
                () -> enabled.add("enabled"));
        assertEquals(List.of("enabled"), enabled);
        // Sends [55, 1], and the last event must be the data listener's line carrying 55.
        vest.sendNotification(55, true);
        assertEquals("data " + BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID + " 55", events.get(events.size() - 1));

        module.setCharacteristicNotification(ADDRESS, SERVICE, BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID, false, null);
        // Index 2 assumes getChars keeps the vest's order of motor, battery, notification.
        // Disabling with a null callback must still write DISABLE_NOTIFICATION_VALUE to the config
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, module.getChars(ADDRESS, SERVICE).get(2)
                .getDescriptor(StandInTactDevice.CONFIG_DESCRIPTOR).getValue());
    }
}
