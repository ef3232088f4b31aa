/*
 * Single-method listener told the address of a device that has connected.
 */
package com.evribex.ble;

public interface ConnectedCallback {
    void onConnected(String address);
}
