/*
 * Connects Bluetooth LE haptic devices and mirrors the player's motor values onto them. The
 * constructor registers this object for scan, connect and data events, hooks writeFrames to the
 * player's change callback, loads the saved pairing and starts a scan, in that order. Devices live
 * in an address-keyed map guarded by its own lock. onScan adds and connects devices, onConnect
 * marks them Connected and paired and saves the pairing, and onRead updates battery and audio
 * jack. Listeners hear about changes through EvribexManagerCallback until dispose sets the
 * disposed flag and clears them.
 */
package com.evribex.bhapticsmanger;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.evribex.ble.BluetoothLeConstants;
import com.evribex.ble.BluetoothLeModule;
import com.evribex.ble.ConnectCallback;
import com.evribex.ble.DataCallback;
import com.evribex.ble.ScanCallback;
import com.evribex.ble.internal.BLEException;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds, connects and lists the Bluetooth LE haptic devices, keeps their pairing in a ConfigStore
 * and writes the player's motor values to every connected, enabled device on each change.
 */
public class EvribexManager implements ScanCallback, ConnectCallback, DataCallback {
    public final static String TAG = LogUtils.makeLogTag(EvribexManager.class);
    /**
     * ConfigStore key whose value is JSON object text that maps each paired address to its
     * position name, such as {"AA:00:00:00:00:01":"Vest"}.
     */
    private static final String PAIRING = "pairing";
    private static final String NAME_PREFIX = "Tact";
    /**
     * The positions a device name can carry. VestFront and VestBack are left out because they are
     * the halves of a Vest device, not devices of their own.
     */
    private static final PositionType[] DEVICE_POSITIONS = {
            PositionType.Vest, PositionType.ForearmL, PositionType.ForearmR, PositionType.Head};

    private final BluetoothLeModule bluetoothLeModule;
    private final HapticPlayer hapticPlayer;
    private final ConfigStore configStore;
    /**
     * Insertion order is kept, so getDeviceList returns devices in the order they were first
     * loaded or scanned. Every read and write of the map synchronizes on the map itself.
     */
    private final Map<String, EvribexDevice> devices = new LinkedHashMap<>();
    /**
     * A copy-on-write list, so the loops over callbacks stay valid while another thread adds a
     * callback.
     */
    private final List<EvribexManagerCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Read without a lock by the BLE callbacks, deviceUpdated and writeFrames, so it is volatile;
     * once true, those methods ignore further events.
     */
    private volatile boolean disposed;

    public EvribexManager(BluetoothLeModule bluetoothLeModule, HapticPlayer hapticPlayer, ConfigStore configStore) {
        this.bluetoothLeModule = bluetoothLeModule;
        this.hapticPlayer = hapticPlayer;
        this.configStore = configStore;
        bluetoothLeModule.addScanCallback(this);
        bluetoothLeModule.addConnectCallback(this);
        bluetoothLeModule.addDataCallback(this);
        hapticPlayer.setStatusChangeCallback(this::writeFrames);
        // The pairing is loaded before the scan starts, so a saved device already has its saved
        // position when its first scan result arrives.
        loadPairing();
        bluetoothLeModule.scan();
    }

    public void addEvribexManageCallback(EvribexManagerCallback callback) {
        callbacks.add(callback);
    }

    public List<EvribexDevice> getDeviceList() {
        synchronized (devices) {
            // The list is a copy, so callers can iterate it without holding the lock, but the
            // EvribexDevice objects in it are the shared ones.
            return new ArrayList<>(devices.values());
        }
    }

    private EvribexDevice find(String address) {
        synchronized (devices) {
            return devices.get(address);
        }
    }

    /**
     * Saved devices enter the list as paired and Disconnected; a listed one takes its saved
     * position.
     */
    private void loadPairing() {
        try {
            // A missing key gives "{}", so nothing is loaded. A position name that PositionType
            // does not know makes valueOf throw; the entries read before it stay, and the rest are
            // skipped.
            JSONObject pairing = new JSONObject(configStore.getString(PAIRING, "{}"));
            for (Iterator<String> addresses = pairing.keys(); addresses.hasNext(); ) {
                String address = addresses.next();
                PositionType position = PositionType.valueOf(pairing.getString(address));
                synchronized (devices) {
                    EvribexDevice device = devices.get(address);
                    if (device == null) {
                        // The name stays null until a scan reports this address.
                        device = new EvribexDevice(null, address, position);
                        devices.put(address, device);
                    }
                    // The saved position also overwrites the position of a device that is already
                    // listed, which is what refreshPairingInfo relies on.
                    device.setPosition(position);
                    device.setPaired(true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loadPairing: " + e.getMessage(), e);
        }
    }

    private void savePairing() {
        try {
            // The saved object is rebuilt from the list each time, so a device that is no longer
            // paired drops out of the file.
            JSONObject pairing = new JSONObject();
            for (EvribexDevice device : getDeviceList()) {
                if (device.isPaired()) {
                    pairing.put(device.getAddress(), device.getPosition().toString());
                }
            }
            configStore.setString(PAIRING, pairing.toString());
        } catch (Exception e) {
            Log.e(TAG, "savePairing: " + e.getMessage(), e);
        }
    }

    private void deviceUpdated() {
        if (disposed) {
            return;
        }
        // Every callback receives the same fresh snapshot of the list.
        List<EvribexDevice> list = getDeviceList();
        for (EvribexManagerCallback callback : callbacks) {
            callback.onDeviceUpdate(list);
        }
    }

    @Override
    public void onScanning() {
    }

    /**
     * The position is the rest of the name after "Tact" when that is a device position; a saved
     * position wins. A device that is not connected is connected.
     */
    @Override
    public void onScan(BluetoothDevice bluetoothDevice, int rssi, int version) {
        String name = bluetoothDevice.getName();
        String address = bluetoothDevice.getAddress();
        PositionType position = null;
        // An exact match is needed: "TactVest" gives Vest and "TactForearmL" gives ForearmL, while
        // "TactVestFront" or "Tact" alone give no position.
        for (PositionType type : DEVICE_POSITIONS) {
            if (name.equals(NAME_PREFIX + type)) {
                position = type;
            }
        }
        boolean connect;
        synchronized (devices) {
            EvribexDevice device = devices.get(address);
            // An unknown address is ignored unless its name gives a position. An address known
            // from the saved pairing is kept whatever its name is.
            if (device == null && position == null) {
                Log.w(TAG, "onScan: no position in " + name);
                return;
            }
            // Only a new device takes the position from its name. A listed device keeps its saved
            // position, even if its name says another.
            if (device == null) {
                device = new EvribexDevice(name, address, position);
                devices.put(address, device);
            }
            device.setDeviceName(name);
            // The status changes to Connecting inside the lock, so a second scan result for the
            // same address, arriving before the connect completes, does not start another connect.
            connect = device.getConnectionStatus() == ConnectionStatus.Disconnected;
            if (connect) {
                device.setConnectionStatus(ConnectionStatus.Connecting);
            }
        }
        // connect runs outside the lock. If it reports false, the status goes back to
        // Disconnected, so the next scan result tries again.
        if (connect && !bluetoothLeModule.connect(address, null)) {
            find(address).setConnectionStatus(ConnectionStatus.Disconnected);
        }
        deviceUpdated();
    }

    @Override
    public void onScanDfuDevice(BluetoothDevice device, int rssi, int version) {
        Log.i(TAG, "onScanDfuDevice: " + device.getAddress() + " " + version);
    }

    /**
     * A connected device is paired and saved at once; then its services are discovered, its
     * battery read and its notifications enabled, one request after the other.
     */
    @Override
    public void onConnect(final String address) {
        EvribexDevice device = find(address);
        if (device == null || disposed) {
            return;
        }
        // The device is paired and saved before the listeners run, so a listener that reads the
        // device list already sees it as paired.
        device.setConnectionStatus(ConnectionStatus.Connected);
        device.setPaired(true);
        savePairing();
        for (EvribexManagerCallback callback : callbacks) {
            callback.onConnect(address);
        }
        deviceUpdated();
        try {
            // Each request starts from the callback of the one before it. The read's own callback
            // ignores the bytes and only turns on notifications. The catch covers only what
            // discoverAllServices throws while it is being called.
            bluetoothLeModule.discoverAllServices(address, () ->
                    bluetoothLeModule.read(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                            BluetoothLeConstants.CHAR_BATTERY_UUID, (a, uuid, data, status) ->
                                    bluetoothLeModule.setCharacteristicNotification(address,
                                            BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                                            BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID, true,
                                            () -> Log.i(TAG, "notification on: " + address))));
        } catch (BLEException e) {
            Log.e(TAG, "onConnect: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDisconnect(String address) {
        EvribexDevice device = find(address);
        if (device == null || disposed) {
            return;
        }
        // The device stays in the list and stays paired, so its next scan result finds it
        // Disconnected and connects it again.
        device.setConnectionStatus(ConnectionStatus.Disconnected);
        for (EvribexManagerCallback callback : callbacks) {
            callback.onDisconnect(address);
        }
        deviceUpdated();
    }

    /**
     * The battery characteristic gives the battery in percent; a notification gives
     * [battery percent, audio jack 1 plugged / 0 not].
     */
    @Override
    public void onRead(String address, UUID uuid, byte[] data, int status) {
        EvribexDevice device = find(address);
        if (device == null || data == null || data.length == 0) {
            return;
        }
        if (uuid.equals(BluetoothLeConstants.CHAR_BATTERY_UUID)) {
            // & 0xFF turns the signed byte into 0 to 255; for example, byte -1 becomes 255 instead
            // of -1.
            device.setBattery(data[0] & 0xFF);
        } else if (uuid.equals(BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID) && data.length >= 2) {
            device.setBattery(data[0] & 0xFF);
            device.setAudioJackIn(data[1] == 1);
        } else {
            return;
        }
        deviceUpdated();
    }

    @Override
    public void onWrite(String address, UUID uuid, int status) {
    }

    /**
     * A Vest device gets VestFront's 20 values then VestBack's 20, any other device its position's
     * 20.
     */
    private void writeFrames() {
        if (disposed) {
            return;
        }
        for (EvribexDevice device : getDeviceList()) {
            // A device that is connecting, disconnected or disabled gets no frame.
            if (device.getConnectionStatus() != ConnectionStatus.Connected || !device.isEnable()) {
                continue;
            }
            byte[] frame;
            if (device.getPosition() == PositionType.Vest) {
                // The frame holds front motors 0 to 19 at bytes 0 to 19 and back motors 0 to 19 at
                // bytes 20 to 39.
                frame = new byte[40];
                System.arraycopy(hapticPlayer.getPositionStatus(PositionType.VestFront), 0, frame, 0, 20);
                System.arraycopy(hapticPlayer.getPositionStatus(PositionType.VestBack), 0, frame, 20, 20);
            } else {
                // Here the array comes straight from the player, without a copy.
                frame = hapticPlayer.getPositionStatus(device.getPosition());
            }
            try {
                bluetoothLeModule.writeWithoutResponse(device.getAddress(), BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                        BluetoothLeConstants.CHAR_MOTOR_UUID, frame);
            } catch (BLEException e) {
                Log.w(TAG, "writeFrames: " + device.getAddress() + " " + e.getMessage());
            }
        }
        // Listeners are told after every pass, even when no device was written.
        for (EvribexManagerCallback callback : callbacks) {
            callback.onChangeResponse();
        }
    }

    /**
     * An unknown address is ignored. A disabled device stays connected but gets no frames until it
     * is enabled again.
     */
    public void enable(String address, boolean enable) {
        EvribexDevice device = find(address);
        if (device != null) {
            device.setEnable(enable);
            deviceUpdated();
        }
    }

    /**
     * Runs every motor of the device's position (both halves for a Vest) at 100 for 500 ms.
     */
    public void ping(String address) {
        EvribexDevice device = find(address);
        if (device == null) {
            return;
        }
        // Motor indexes 0 to 19 are all driven at 100, whatever the number of motors at the
        // position.
        int[] indexes = new int[20];
        int[] intensities = new int[20];
        for (int i = 0; i < 20; i++) {
            indexes[i] = i;
            intensities[i] = 100;
        }
        PositionType[] positions = device.getPosition() == PositionType.Vest
                ? new PositionType[]{PositionType.VestFront, PositionType.VestBack}
                : new PositionType[]{device.getPosition()};
        for (PositionType position : positions) {
            // The key holds the address and the half, so each device and each vest half plays
            // under its own key. The position goes as its enum name, such as "VestFront".
            hapticPlayer.submitDot("ping" + address + position, position.toString(), indexes, intensities, 500);
        }
    }

    /**
     * A ForearmL device becomes ForearmR and back; other positions stay.
     */
    public void togglePosition(String address) {
        EvribexDevice device = find(address);
        if (device == null) {
            return;
        }
        if (device.getPosition() == PositionType.ForearmL) {
            device.setPosition(PositionType.ForearmR);
        } else if (device.getPosition() == PositionType.ForearmR) {
            device.setPosition(PositionType.ForearmL);
        }
        // The pairing is saved and listeners are told even when the position stayed the same.
        savePairing();
        deviceUpdated();
    }

    /**
     * Saved positions are applied again to the listed devices, and the scan is stopped and started
     * anew.
     */
    public void refreshPairingInfo() {
        loadPairing();
        bluetoothLeModule.stopScan();
        bluetoothLeModule.scan();
        deviceUpdated();
    }

    public void dispose() {
        // The flag is set and the listeners are cleared before the disconnects, so events those
        // disconnects cause are dropped.
        disposed = true;
        callbacks.clear();
        bluetoothLeModule.stopScan();
        for (EvribexDevice device : getDeviceList()) {
            bluetoothLeModule.disconnect(device.getAddress());
        }
        bluetoothLeModule.dispose();
    }
}
