/*
 * Single-method listener for one characteristic read, with its bytes and status.
 */
package com.evribex.ble;

import java.util.UUID;

public interface ReadCallback {
    void onRead(String address, UUID uuid, byte[] data, int status);
}
