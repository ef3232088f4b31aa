/*
 * Single-method listener told, without details, that a descriptor write has finished.
 */
package com.evribex.ble;

public interface DescriptorCallback {
    void onWriteDescriptor();
}
