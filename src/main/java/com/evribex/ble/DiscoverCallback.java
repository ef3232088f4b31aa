/*
 * Single-method listener told that service discovery has finished.
 */
package com.evribex.ble;

public interface DiscoverCallback {
    void onDiscovered();
}
