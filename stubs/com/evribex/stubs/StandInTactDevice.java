/*
 * Stand-in for a haptic device, a Bluetooth LE "Tact" device, on Robolectric's Bluetooth shadows.
 * It advertises its name with a version in bytes 2 and 3 of its scan record, answers connectGatt
 * with a connection, offers the motor service with its motor, battery and notification
 * characteristics, keeps every motor frame written to it and can send a [battery, audio jack]
 * notification.
 */
package com.evribex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.evribex.ble.BluetoothLeConstants;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInTactDevice {
    public static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic notification;
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private volatile BluetoothGatt gatt;

    public StandInTactDevice(Context context, String name, String address, int battery) {
        this.address = address;
        this.adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        this.device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);

        BluetoothGattService service = new BluetoothGattService(BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeConstants.CHAR_MOTOR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // A frame is recorded whenever a value is set on this characteristic, even if no
                // write follows, whereas a real device only receives values actually written.
                frames.add(value.clone());
                return super.setValue(value);
            }
        });
        BluetoothGattCharacteristic batteryCharacteristic = new BluetoothGattCharacteristic(
                BluetoothLeConstants.CHAR_BATTERY_UUID, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        batteryCharacteristic.setValue(new byte[]{(byte) battery});
        service.addCharacteristic(batteryCharacteristic);
        notification = new BluetoothGattCharacteristic(BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notification.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notification);

        shadowOf(device).setGattConnectionInterceptor(connection -> {
            gatt = connection;
            shadowOf(connection).addDiscoverableService(service);
            shadowOf(connection).allowCharacteristicNotification(notification);
            shadowOf(connection).notifyConnection(address);
        });
    }

    public static ScanResult scanResult(BluetoothDevice device, byte[] record) {
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L);
    }

    /**
     * Advertises to every scan running now and to every later one; the record carries version 1.
     */
    public void advertise() {
        ScanResult result = scanResult(device, new byte[]{2, 1, 1, 0});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (android.bluetooth.le.ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Each registered callback gets the result at once, ignoring any scan filters, unlike
            // a real scanner, which applies them.
            callback.onScanResult(1, result);
        }
    }

    public void sendNotification(int battery, boolean audioJackIn) {
        byte[] value = {(byte) battery, (byte) (audioJackIn ? 1 : 0)};
        notification.setValue(value);
        // Sent even if the client never enabled notifications through the configuration
        // descriptor, which a real device requires before notifying.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notification, value);
    }

    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public List<byte[]> frames() {
        return frames;
    }
}
