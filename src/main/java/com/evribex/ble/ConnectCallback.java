/*
 * Listener told the address of a Bluetooth LE device when it connects or disconnects.
 */
package com.evribex.ble;

public interface ConnectCallback {
    void onConnect(String address);

    void onDisconnect(String address);
}
