/*
 * Listener for characteristic read and write results, each with a device address, UUID and status.
 */
package com.evribex.ble;

import java.util.UUID;

public interface DataCallback {
    void onRead(String address, UUID uuid, byte[] data, int status);

    void onWrite(String address, UUID uuid, int status);
}
