/*
 * Runs Bluetooth LE scanning and turns raw scan results into listener calls. The platform callback
 * built in the constructor passes each result's device, RSSI and raw scan-record bytes to
 * onDeviceScanned. That method sorts devices by advertised name, reads a two-byte version from the
 * record, and reports firmware-update devices and filtered devices through separate listener
 * methods. scannedDevices holds the last report time per address to throttle repeats. scan()
 * clears it, and BluetoothLeModule removes an address on disconnect.
 */
package com.evribex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;
import com.evribex.commons.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class BluetoothScanModule {
    private static final String TAG = LogUtils.makeLogTag(BluetoothScanModule.class);

    /**
     * Records whether scan() started a scan, so repeated scan() or stopScan() calls return early.
     */
    private boolean isScanning = false;
    private BluetoothAdapter mBluetoothAdapter;

    private List<ScanCallback> scanCallbacks;
    private Map<String, Long> scannedDevices;
    private String filterName;

    BluetoothScanModule(BluetoothAdapter adapter, String filterName) {
        this.scanCallbacks = new CopyOnWriteArrayList<>();
        mBluetoothAdapter = adapter;
        this.scannedDevices = new HashMap<>();
        this.filterName = filterName;

        this.scanCallback = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Match-lost results are only logged; every other callback type counts as a
                // sighting.
                if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                    Log.i(TAG, "CALLBACK_TYPE_MATCH_LOST");
                } else {
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();

                    ScanRecord scanRecord = result.getScanRecord();
                    // A result without a scan record becomes an empty array, which hasVersion
                    // rejects, so such a device never reaches onScan or onScanDfuDevice.
                    byte[] scanData = new byte[0];
                    if (scanRecord != null) {
                        scanData = scanRecord.getBytes();
                    }
                    onDeviceScanned(device, rssi, scanData);
                }
            }
        };
    }

    private android.bluetooth.le.ScanCallback scanCallback;

    void addScanCallback(ScanCallback cb) {
        this.scanCallbacks.add(cb);
    }

    void dispose() {
        Log.w(TAG, "dispose(): ");
        this.scanCallbacks.clear();
        this.scannedDevices.clear();
    }

    boolean isScanning() {
        return isScanning;
    }

    /**
     * Every result, whatever its name, first fires onScanning. The DFU prefix is tested before
     * filterName, and DFU devices are reported on every sighting without throttling.
     */
    void onDeviceScanned(BluetoothDevice device, int rssi, byte[] packetData) {
        for (ScanCallback cb : this.scanCallbacks) {
            cb.onScanning();
        }

        String deviceName = device.getName();
        if (deviceName != null && deviceName.startsWith("DFU_Tact")) {
            if (!hasVersion(packetData)) {
                Log.w(TAG, "onScanDfuDevice: scan record too short " + deviceName);
                return;
            }
            // Version is little-endian from bytes 2 and 3, masked to unsigned: bytes 0x05 and 0x01
            // give 5 + 1 * 256 = 261.
            int version = (packetData[2] & 0xFF) + (packetData[3] & 0xFF) * 256;
            Log.v(TAG, "onScanDfuDevice: " + deviceName +", "+ rssi+", "+version);
            for (ScanCallback cb : this.scanCallbacks) {
                cb.onScanDfuDevice(device, rssi, version);
            }

        } else if (deviceName != null && deviceName.startsWith(this.filterName)) {
            if (!hasVersion(packetData)) {
                Log.w(TAG, "onDeviceScanned: scan record too short " + deviceName);
                return;
            }
            long now = System.currentTimeMillis();
            int version = (packetData[2] & 0xFF) + (packetData[3] & 0xFF) * 256;
            Log.v(TAG, "onDeviceScanned: " + version +", bytes "+ StringUtils.bytesToHexString(packetData));
            // The first sighting since the last scan() or disconnect is reported at once and its
            // time is stored.
            if (!scannedDevices.containsKey(device.getAddress())) {
                Log.v(TAG, "onDeviceScanned: " + device.getName());
                scannedDevices.put(device.getAddress(), now);
                for (ScanCallback cb : this.scanCallbacks) {
                    cb.onScan(device, rssi, version);
                }
            } else if (scannedDevices.containsKey(device.getAddress())
                    && (now - scannedDevices.get(device.getAddress()) > 500)) {
                // Later sightings are reported only when more than 500 ms have passed since the
                // last report. With a stored time of 1000, a sighting at 1400 is dropped and one
                // at 1501 is reported and becomes the new stamp. Dropped sightings leave the stamp
                // unchanged.
                scannedDevices.put(device.getAddress(), now);
                for (ScanCallback cb : this.scanCallbacks) {
                    cb.onScan(device, rssi, version);
                }
            }
        }
    }

    /**
     * Needs at least four bytes so that indexes 2 and 3, read for the version, exist.
     */
    private static boolean hasVersion(byte[] packetData) {
        return packetData != null && packetData.length >= 4;
    }

    void removeScanned(String address) {
        if (scannedDevices.containsKey(address)) {
            scannedDevices.remove(address);
        }
    }

    /**
     * Does nothing when a scan is already running or the adapter is missing or off. Otherwise it
     * clears the throttling history so every device is reported afresh, and sets isScanning before
     * startScan.
     */
    void scan() {
        if (isScanning) {
            return;
        }
        Log.i(TAG, "scan()");
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "scan(): Bluetooth does not support bluetooth");
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Log.e(TAG, "scan(): Bluetooth disabled.");
            return;
        }

        scannedDevices.clear();

        this.isScanning = true;
        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        Log.e(TAG,"scan: ");
        bluetoothLeScanner.startScan(scanCallback);
    }

    /**
     * Returns early when not scanning. Otherwise it clears the flag, so scan() can start again
     * even after Bluetooth was turned off, and, when the adapter is present and on, stops the
     * scanner with the same callback instance that started it, which is how the platform matches
     * the scan to stop.
     */
    void stopScan() {
        if (!isScanning) {
            return;
        }
        this.isScanning = false;
        Log.w(TAG, "stopScan()");
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "scan: Bluetooth does not support bluetooth");
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Log.e(TAG, "scan: Bluetooth disabled.");
            return;
        }

        Log.e(TAG, "stopScan: " );
        this.mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }
}
