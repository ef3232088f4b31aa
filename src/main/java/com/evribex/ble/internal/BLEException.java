/*
 * Unchecked exception for Bluetooth LE failures that carries only a message.
 */
package com.evribex.ble.internal;

public class BLEException extends RuntimeException {
    public BLEException(String message) {
        super(message);
    }
}
