/*
 * Single-method listener for the result of one characteristic write.
 */
package com.evribex.ble;

import java.util.UUID;

public interface DataWriteCallback {
    void onWrite(String address, UUID uuid, int status);
}
