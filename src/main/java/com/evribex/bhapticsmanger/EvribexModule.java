package com.evribex.bhapticsmanger;

import android.content.Context;

import com.evribex.ble.BluetoothLeModule;

/**
 * The in-process stack: creates the haptic player, the network streamer and the device manager on
 * a Bluetooth LE module that looks for "Tact" devices, and joins them.
 */
public class EvribexModule {
    private static EvribexManager evribexManager;
    private static HapticPlayer hapticPlayer;
    private static HapticStreamer hapticStreamer;

    public static synchronized void initialize(Context context) {
        BluetoothLeModule bluetoothLeModule = new BluetoothLeModule(context, "Tact");
        hapticPlayer = new HapticPlayerImpl();
        hapticStreamer = new DefaultHapticStreamer(context);
        evribexManager = new EvribexManager(bluetoothLeModule, hapticPlayer, new ConfigStore(context, "pairing.json"));
    }

    public static synchronized EvribexManager getEvribexManager() {
        return evribexManager;
    }

    public static synchronized HapticPlayer getHapticPlayer() {
        return hapticPlayer;
    }

    public static synchronized HapticStreamer getHapticStreamer() {
        return hapticStreamer;
    }
}
