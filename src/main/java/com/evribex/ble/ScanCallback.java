/*
 * Listener for scan events: scanning started, or a device found, each found device reported with
 * its signal strength and version.
 */
package com.evribex.ble;

import android.bluetooth.BluetoothDevice;

public interface ScanCallback {
    void onScanning();

    void onScan(BluetoothDevice device, int rssi, int version);

    void onScanDfuDevice(BluetoothDevice device, int rssi, int version);
}
