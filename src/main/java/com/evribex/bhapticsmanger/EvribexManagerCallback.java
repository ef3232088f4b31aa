/*
 * Listener for EvribexManager: onChangeResponse after each frame-writing pass, onConnect and
 * onDisconnect with a device address, and onDeviceUpdate with a fresh copy of the device list.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

public interface EvribexManagerCallback {
    void onChangeResponse();

    void onConnect(String address);

    void onDisconnect(String address);

    void onDeviceUpdate(List<EvribexDevice> list);
}
