/*
 * Mutable state of one haptic device, keyed by its address, which never changes. The class has no
 * locking of its own; EvribexManager changes these fields both inside and outside its device-map
 * lock.
 */
package com.evribex.commons.model;

public class EvribexDevice {
    /**
     * Null for a device loaded from the saved pairing until a scan reports its name.
     */
    private String deviceName;
    private final String address;
    private PositionType position;
    private boolean paired;
    /**
     * Starts Disconnected, so the first scan result for the device triggers a connect.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
    /**
     * Enabled from the start; writeFrames skips a device that has been disabled.
     */
    private boolean enable = true;
    /**
     * 0 until the first battery read or notification arrives.
     */
    private int battery;
    /**
     * Set from the second byte of a notification, and true only when that byte is 1.
     */
    private boolean audioJackIn;

    public EvribexDevice(String deviceName, String address, PositionType position) {
        this.deviceName = deviceName;
        this.address = address;
        this.position = position;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAddress() {
        return address;
    }

    public PositionType getPosition() {
        return position;
    }

    public void setPosition(PositionType position) {
        this.position = position;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean isAudioJackIn() {
        return audioJackIn;
    }

    public void setAudioJackIn(boolean audioJackIn) {
        this.audioJackIn = audioJackIn;
    }
}
