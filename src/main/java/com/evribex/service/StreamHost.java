/*
 * Parcels one streaming host's IP address and a connected flag between the service and this app.
 */
package com.evribex.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A streaming receiver found on the local network, by its IP address.
 */
public class StreamHost implements Parcelable {
    private final String ip;
    /**
     * Starts false and is the only field that can change after construction.
     */
    private boolean connected;

    public StreamHost(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        // Written as 1 or 0, after ip; createFromParcel reads in that same order and treats only 1
        // as connected.
        dest.writeInt(connected ? 1 : 0);
    }

    public static final Creator<StreamHost> CREATOR = new Creator<StreamHost>() {
        @Override
        public StreamHost createFromParcel(Parcel in) {
            StreamHost host = new StreamHost(in.readString());
            host.setConnected(in.readInt() == 1);
            return host;
        }

        @Override
        public StreamHost[] newArray(int size) {
            return new StreamHost[size];
        }
    };
}
