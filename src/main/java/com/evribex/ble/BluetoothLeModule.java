/*
 * Manages Bluetooth LE GATT connections to several devices at once, acting as the single GATT
 * callback for every connection, so all platform events arrive here and are routed by device
 * address. A caller connects, waits for the connected callback, discovers services, then reads,
 * writes or enables notifications. Each step looks up the live BluetoothGatt in connections, which
 * is filled only when the connected state is reported. Reads and writes take a per-address lock
 * that the platform completion callback releases. One-shot callbacks sit in maps and are removed
 * after firing, while listener lists receive every event.
 */
package com.evribex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.evribex.ble.internal.BLEException;
import com.evribex.commons.utils.LogUtils;
import com.evribex.commons.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passed to connectGatt as the callback, so the platform invokes the overridden methods below,
 * possibly on a thread other than the caller's.
 */
public class BluetoothLeModule extends BluetoothGattCallback {
    private static final String TAG = LogUtils.makeLogTag(BluetoothLeModule.class);
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;

    /**
     * Concurrent maps, since both caller methods and GATT callbacks read and write them.
     */
    private Map<String, BluetoothDevice> cachedBleDevices;
    /**
     * The live GATT handle per address is added only in onConnectionStateChange on
     * STATE_CONNECTED and removed on STATE_DISCONNECTED. Read, write, discovery and notification
     * calls throw BLEException, or return early, when the address is absent.
     */
    private Map<String, BluetoothGatt> connections;

    private List<DataCallback> dataCallbacks;
    private List<ConnectCallback> connectCallbacks;

    private BluetoothScanModule bluetoothScanModule;
    /**
     * Holds a per-address busy state: read and write acquire it, and it is released by the read or
     * write completion, by disconnect, and by a disconnect event.
     */
    private DeviceLockManager deviceLockManager;

    private Context context;

    /**
     * Takes the adapter from the system BluetoothManager and gives it to the scan module, which
     * filters advertised names by deviceFilterName.
     */
    public BluetoothLeModule(Context context, String deviceFilterName) {
        this.bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager.getAdapter();
        this.cachedBleDevices = new ConcurrentHashMap<>();
        this.connections = new ConcurrentHashMap<>();
        this.dataCallbacks = new CopyOnWriteArrayList<>();
        this.connectCallbacks = new CopyOnWriteArrayList<>();
        this.bluetoothScanModule = new BluetoothScanModule(this.adapter, deviceFilterName);
        this.deviceLockManager = new DeviceLockManager();

        readCallbacks = Collections.synchronizedMap(new HashMap<>());
        discoverCallbackMap = Collections.synchronizedMap(new HashMap<>());
        connectedCallbackMap = Collections.synchronizedMap(new HashMap<>());
        descriptorCallbackMap = Collections.synchronizedMap(new HashMap<>());
        dataWriteCallbackMap = Collections.synchronizedMap(new HashMap<>());

        this.context = context;
    }

    /**
     * One-shot callbacks. readCallbacks and dataWriteCallbackMap are keyed by address plus the
     * characteristic UUID string, the others by address alone, so a second request of the same
     * kind before completion replaces the first callback.
     */
    private Map<String, ReadCallback> readCallbacks;
    private Map<String, DiscoverCallback> discoverCallbackMap;
    private Map<String, ConnectedCallback> connectedCallbackMap;
    private Map<String, DescriptorCallback> descriptorCallbackMap;
    private Map<String, DataWriteCallback> dataWriteCallbackMap;

    /**
     * Returns a cached device first. Otherwise it asks the adapter and accepts the device only
     * when its name is known and begins with "Tact". Only accepted devices are cached, so a
     * rejected address is looked up again on the next call.
     */
    private BluetoothDevice getDevice(String address) {
        if (this.cachedBleDevices.containsKey(address)) {
            Log.i(TAG, "getDevice: cached! " + address);
            return this.cachedBleDevices.get(address);
        }

        BluetoothDevice device = this.adapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG, "getDevice: remote Device null!" + address);
            return null;
        }

        if (device.getName() == null || !device.getName().startsWith("Tact")) {
            Log.e(TAG, "getDevice: remote Device null!" + address + device.getName());
            return null;
        }
        Log.i(TAG, "getDevice name: " + device.getName() + ", " + device .getAddress());
        cachedBleDevices.put(address, device);
        return device;
    }

    private BluetoothGatt getGatt(String address) {
        if (this.connections.containsKey(address)) {
            return this.connections.get(address);
        }
        return null;
    }

    /**
     * Notifies every listener, then fires and removes the one-shot callback stored by connect, so
     * a later reconnect of the same address reaches only the listeners unless connect is called
     * again.
     */
    private void onConnect(String address) {
        for(ConnectCallback cb : this.connectCallbacks) {
            cb.onConnect(address);
        }

        if (connectedCallbackMap.get(address) != null) {
            connectedCallbackMap.get(address).onConnected(address);
            connectedCallbackMap.remove(address);
        }
    }

    /**
     * Drops the dead GATT handle and the lock tracking for the device so an unfinished request
     * cannot keep it busy, then informs listeners. It also forgets the scan timestamp, so the
     * device's next advertisement is reported at once.
     */
    private void onDisconnect(String address) {
        this.connections.remove(address);
        this.deviceLockManager.unTrack(address);

        for(ConnectCallback cb : this.connectCallbacks) {
            cb.onDisconnect(address);
        }

        this.bluetoothScanModule.removeScanned(address);
    }

    /**
     * The key matches the one read builds, address plus the UUID's string form. A pending one-shot
     * callback runs before the listeners. Notifications also pass through here, so a notification
     * on the same characteristic consumes a pending read callback.
     */
    private void onRead(String address, UUID uuid, byte[] data, int status) {
        String key = address + uuid;
        if (this.readCallbacks.containsKey(key)) {
            this.readCallbacks.get(key).onRead(address, uuid, data, status);
            this.readCallbacks.remove(key);
        }

        for(DataCallback cb : this.dataCallbacks) {
            cb.onRead(address, uuid, data, status);
        }
    }

    /**
     * Listeners are told first and the one-shot callback from writeWithResponse last, the reverse
     * of onRead's order.
     */
    private void onWrite(String address, UUID uuid, int status) {
        for(DataCallback cb : this.dataCallbacks) {
            cb.onWrite(address, uuid, status);
        }

        String key = address + uuid;
        if (this.dataWriteCallbackMap.containsKey(key)) {
            this.dataWriteCallbackMap.get(key).onWrite(address, uuid, status);
            this.dataWriteCallbackMap.remove(key);
        }
    }

    public void addConnectCallback(ConnectCallback cb) {
        this.connectCallbacks.add(cb);
    }

    public void addDataCallback(DataCallback cb) {
        this.dataCallbacks.add(cb);
    }

    public void addScanCallback(ScanCallback cb) {
        this.bluetoothScanModule.addScanCallback(cb);
    }

    public boolean connect(String address, ConnectedCallback cb) {
        return connect(address, true, cb);
    }

    /**
     * Returns false for an empty address or a device that getDevice rejects. A true result only
     * means connectGatt was issued; the outcome arrives later in onConnectionStateChange. With
     * autoConnect true, the two-argument default, the platform waits for the device to come in
     * range instead of failing quickly.
     */
    public boolean connect(String address, boolean autoConnect, ConnectedCallback cb) {
        if (address == null || address.isEmpty()) {
            return false;
        }

        BluetoothDevice device = getDevice(address);
        if (device == null) {
            Log.e(TAG, "connect: device null " + address);
            return false;
        }

        // Stored before connectGatt so it is in place when the connected event arrives. A null
        // callback leaves any earlier one for this address untouched.
        if (cb != null) {
            this.connectedCallbackMap.put(address, cb);
        }
        Log.w(TAG, "connect: " + address);
        device.connectGatt(this.context, autoConnect, this);
        return true;
    }

    /**
     * Throws on a missing address but only logs when no GATT is held. Releasing the lock here lets
     * new requests proceed even if a pending read or write never completes.
     */
    public void disconnect(String address) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            Log.w(TAG, "Maybe connection is broken.");
            return;
        }
        gatt.disconnect();
        deviceLockManager.unlock(address);
    }

    /**
     * Needs an existing connection. The callback carries no status and fires from
     * onServicesDiscovered whatever status the platform reports; getServices then gives what was
     * found.
     */
    public void discoverAllServices(String address, DiscoverCallback cb) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            throw new BLEException("Maybe connection is broken." + address);
        }

        if (cb != null) {
            this.discoverCallbackMap.put(address, cb);
        }
        gatt.discoverServices();
    }

    /**
     * Disconnects each handle from a snapshot array, logging and skipping any handle that throws.
     * It then empties the caches, the listener lists and most pending one-shot maps, and disposes
     * the scan and lock helpers.
     */
    public void dispose() {
        for (BluetoothGatt gatt : this.connections.values().toArray(new BluetoothGatt[0])) {
            try {
                gatt.disconnect();
            }catch (Exception ex) {
                Log.e(TAG, "dispose: ", ex);
            }
        }

        this.connections.clear();
        this.cachedBleDevices.clear();

        this.dataCallbacks.clear();
        this.connectCallbacks.clear();

        this.readCallbacks.clear();
        this.discoverCallbackMap.clear();
        this.descriptorCallbackMap.clear();
        this.dataWriteCallbackMap.clear();

        this.bluetoothScanModule.dispose();

        this.deviceLockManager.dispose();
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Gives results only after discovery has populated the service. Throws BLEException when there
     * is no connection or the service is absent.
     */
    public List<BluetoothGattCharacteristic> getChars(String address, UUID serviceUUid) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            throw new BLEException("Attempt to reading broken connection"+address);
        }

        BluetoothGattService service = gatt.getService(serviceUUid);
        if (service == null) {
            throw new BLEException("Attempt to writing non-existing service: " + serviceUUid);
        }

        return service.getCharacteristics();
    }

    public List<BluetoothGattService> getServices(String address) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            throw new BLEException("Maybe connection is broken." + address);
        }
        return gatt.getServices();
    }

    public boolean isScanning() {
        return this.bluetoothScanModule.isScanning();
    }

    /**
     * Notifications are reported as reads with status 0 and leave the lock alone, since no request
     * acquired it for them.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onRead(gatt.getDevice().getAddress(), characteristic.getUuid(), characteristic.getValue(), 0);
        Log.i(TAG, "onCharacteristicChanged: " + StringUtils.bytesToHexString(characteristic.getValue()));
    }

    /**
     * Unlocks before dispatch so a callback can start the next read or write on this device
     * without getting "Other operation is running".
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.deviceLockManager.unlock(gatt.getDevice().getAddress());
        onRead(gatt.getDevice().getAddress(), characteristic.getUuid(), characteristic.getValue(), status);
    }

    /**
     * Same order as reads: the lock is freed before callbacks run, so they may chain another
     * request.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.deviceLockManager.unlock(gatt.getDevice().getAddress());
        onWrite(gatt.getDevice().getAddress(), characteristic.getUuid(), status);
    }

    /**
     * Only newState decides. Status is logged, not checked, so a connected state reported with an
     * error status still registers the handle. A disconnected handle is closed, since connect
     * makes a new one. Connecting and disconnecting states are only logged.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();

        switch(newState) {
            case BluetoothGatt.STATE_CONNECTED:
                Log.i(TAG, "onConnectionStateChange: " + address +" connected. " + status);
                this.connections.put(address, gatt);
                onConnect(address);
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                Log.e(TAG, "onConnectionStateChange: " + address + " disconnected " + status);
                gatt.close();
                onDisconnect(address);
                break;
            default:
                Log.d(TAG, "New state not processed: " + newState);
                break;
        }
    }

    /**
     * The one-shot callback from setCharacteristicNotification fires on any descriptor write for
     * the address, whatever the descriptor or status.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        String address = gatt.getDevice().getAddress();
        DescriptorCallback cb = this.descriptorCallbackMap.get(address);
        if (cb != null) {
            cb.onWriteDescriptor();
            this.descriptorCallbackMap.remove(address);
        }

        Log.d(TAG, "onDescriptorWrite(): " + gatt.getDevice().getAddress() +" "+status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "onServicesDiscovered() "+ status);
        String address = gatt.getDevice().getAddress();
        DiscoverCallback cb = this.discoverCallbackMap.get(address);

        if (cb != null) {
            cb.onDiscovered();
            this.discoverCallbackMap.remove(address);
        }
    }

    /**
     * Takes the lock before any lookup and releases it on each failure path before throwing, so a
     * failed call leaves the device free. When lock itself fails, another request owns it, so the
     * method throws without unlocking. On success the lock stays held until onCharacteristicRead;
     * when the platform rejects the read, the callback is dropped and the lock released before
     * throwing.
     */
    public void read(String address, UUID serviceUUid, UUID charUUid, ReadCallback cb) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }
        if (!deviceLockManager.lock(address)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = this.connections.get(address);
        Log.w(TAG, "readCharacteristic: found gatt"+gatt );
        if (gatt == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceUUid);
        if (service == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading non-existing service: " + serviceUUid);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUid);
        if (characteristic == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading non-existing characteristic");
        }

        // Registered before readCharacteristic so the callback is already in the map when the
        // completion arrives on the callback thread.
        String key = address + charUUid;
        this.readCallbacks.put(key, cb);
        if (!gatt.readCharacteristic(characteristic)) {
            this.readCallbacks.remove(key);
            deviceLockManager.unlock(address);
            throw new BLEException("Read rejected: " + charUUid);
        }
    }

    public void scan() {
        this.bluetoothScanModule.scan();
    }

    /**
     * Unlike read and write, this takes no lock. It turns local notification routing on or off,
     * then writes the matching configuration descriptor value; completion arrives in
     * onDescriptorWrite.
     */
    public void setCharacteristicNotification(String address, UUID serviceUuid, UUID uuid, boolean enabled, DescriptorCallback callback) {
        Log.d(TAG, "setCharacteristicNotification: " + enabled);
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        BluetoothGatt gatt = this.connections.get(address);
        if (gatt == null) {
            Log.e(TAG,"Attempt to reading broken connection");
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            throw new BLEException("Attempt to writing non-existing service: " + serviceUuid);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic == null) {
            throw new BLEException("Attempt to writing non-existing characteristic: " + uuid);
        }

        gatt.setCharacteristicNotification(characteristic, enabled);
        // Client Characteristic Configuration descriptor
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        this.descriptorCallbackMap.put(address, callback);
        gatt.writeDescriptor(descriptor);

        Log.d(TAG, "setCharacteristicNotification:");
    }

    public void stopScan() {
        this.bluetoothScanModule.stopScan();
    }

    /**
     * Uses the same lock and lookup sequence as read. response picks WRITE_TYPE_DEFAULT, which
     * waits for the device's acknowledgement, or WRITE_TYPE_NO_RESPONSE. No one-shot callback is
     * stored, so only listeners learn of completion, and the lock is released in
     * onCharacteristicWrite, or at once when the platform rejects the write, which then throws.
     */
    public void write(String address, UUID serviceUuid, UUID uuid, byte[] data, boolean response) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        if (!deviceLockManager.lock(address)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = this.connections.get(address);
        if (gatt == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing service: " + serviceUuid);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing characteristic: " + uuid);
        }

        characteristic.setWriteType(response ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        // The value is set on the shared characteristic object just before writing. The per-device
        // lock makes a second write to this device throw until the first completes, so the value
        // is not replaced mid-write.
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            deviceLockManager.unlock(address);
            throw new BLEException("Write rejected: " + uuid);
        }
    }

    public void writeWithResponse(String address, UUID serviceUuid, UUID uuid, byte[] data) {
        write(address, serviceUuid, uuid, data, true);
    }

    /**
     * Repeats write's lock and lookup steps with the write type fixed to default. It also stores
     * the callback under address plus uuid before the write is issued; onWrite fires it once and
     * removes it. A rejected write drops it and frees the lock, as write does.
     */
    public void writeWithResponse(String address, UUID serviceUuid, UUID uuid, byte[] data, DataWriteCallback callback) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        if (!deviceLockManager.lock(address)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = this.connections.get(address);
        if (gatt == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing service: " + serviceUuid);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing characteristic: " + uuid);
        }

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        String key = address + uuid;
        this.dataWriteCallbackMap.put(key, callback);
        Log.d(TAG, "writeWithResponse: " + this.dataWriteCallbackMap.size());
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            this.dataWriteCallbackMap.remove(key);
            deviceLockManager.unlock(address);
            throw new BLEException("Write rejected: " + uuid);
        }
    }

    public void writeWithoutResponse(String address, UUID serviceUuid, UUID uuid, byte[] data) {
        write(address, serviceUuid, uuid, data, false);
    }
}
