/*
 * Carries one device's state from the service to this app as a Parcelable. All fields are fixed at
 * construction. writeToParcel and CREATOR must keep the same field order. Position travels as a
 * PositionType ordinal, which stringToPosition derives from a name.
 */
package com.evribex.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.evribex.commons.model.PositionType;

/**
 * A device as the service reports it; position is the ordinal of its PositionType.
 */
public class SimpleEvribexDevice implements Parcelable {
    private final String name;
    private final String address;
    /**
     * Ordinal of a PositionType, so its meaning depends on the enum's declaration order being the
     * same on both sides of the parcel.
     */
    private final int position;
    private final boolean paired;
    private final boolean connected;
    private final boolean enable;
    private final int battery;
    private final boolean audioJackIn;

    public SimpleEvribexDevice(String name, String address, int position, boolean paired, boolean connected,
                               boolean enable, int battery, boolean audioJackIn) {
        this.name = name;
        this.address = address;
        this.position = position;
        this.paired = paired;
        this.connected = connected;
        this.enable = enable;
        this.battery = battery;
        this.audioJackIn = audioJackIn;
    }

    /**
     * The ordinal of the PositionType of that name, -1 for any other text.
     */
    public static int stringToPosition(String position) {
        try {
            // Enum.valueOf throws IllegalArgumentException for an unknown name, which maps to -1;
            // a null name throws NullPointerException, which is not caught. Example: "Vest" gives
            // PositionType.Vest.ordinal().
            return PositionType.valueOf(position).ordinal();
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getPosition() {
        return position;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getBattery() {
        return battery;
    }

    public boolean isAudioJackIn() {
        return audioJackIn;
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(position);
        // The four flags travel as one array of length 4, and battery is written after it,
        // although the constructor takes battery before audioJackIn.
        dest.writeBooleanArray(new boolean[]{paired, connected, enable, audioJackIn});
        dest.writeInt(battery);
    }

    public static final Creator<SimpleEvribexDevice> CREATOR = new Creator<SimpleEvribexDevice>() {
        @Override
        public SimpleEvribexDevice createFromParcel(Parcel in) {
            String name = in.readString();
            String address = in.readString();
            int position = in.readInt();
            // Must have the written length of 4, since Parcel.readBooleanArray throws when the
            // lengths differ; flags[3] is audioJackIn, and the int read next is battery.
            boolean[] flags = new boolean[4];
            in.readBooleanArray(flags);
            return new SimpleEvribexDevice(name, address, position, flags[0], flags[1], flags[2], in.readInt(), flags[3]);
        }

        @Override
        public SimpleEvribexDevice[] newArray(int size) {
            return new SimpleEvribexDevice[size];
        }
    };
}
