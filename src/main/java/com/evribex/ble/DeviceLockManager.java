package com.evribex.ble;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A busy flag per device address: one request at a time may hold it.
 */
public class DeviceLockManager {
    private final Map<String, Boolean> busy = new ConcurrentHashMap<>();

    /**
     * True only when the address was free; it is busy afterwards.
     */
    public boolean lock(String address) {
        return busy.put(address, Boolean.TRUE) != Boolean.TRUE;
    }

    public void unlock(String address) {
        busy.put(address, Boolean.FALSE);
    }

    public void unTrack(String address) {
        busy.remove(address);
    }

    public void dispose() {
        busy.clear();
    }
}
