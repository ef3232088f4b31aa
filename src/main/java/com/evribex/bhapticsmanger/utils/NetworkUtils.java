/*
 * Network helpers: one finds the prefix of a local IPv4 address up to and including its last dot,
 * with a system property able to replace it, and the other probes a TCP port with a 500 ms connect
 * timeout.
 */
package com.evribex.bhapticsmanger.utils;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

public class NetworkUtils {
    public final static String TAG = LogUtils.makeLogTag(NetworkUtils.class);
    /**
     * A Java system property that replaces the local subnet, such as "127.0.0.".
     */
    public static final String SUBNET_PROPERTY = "evribex.subnet";
    private static final int TIMEOUT_MILLIS = 500;

    /**
     * The first three parts of this device's IPv4 address on its local network, with the dot
     * ("192.168.0."), or null when there is none.
     */
    public static String getMySubnet() {
        // When the property is set, it is returned as given and no interface is examined.
        String subnet = System.getProperty(SUBNET_PROPERTY);
        if (subnet != null) {
            return subnet;
        }
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Only site-local IPv4 addresses count, so loopback, public and IPv6 addresses
                    // are skipped. The first one found, in enumeration order, wins.
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        String ip = address.getHostAddress();
                        return ip.substring(0, ip.lastIndexOf('.') + 1);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getMySubnet: " + e.getMessage(), e);
        }
        return null;
    }

    public static boolean isReachableByTcp(String host, int port) {
        try (Socket socket = new Socket()) {
            // Returns true as soon as the connect succeeds within 500 ms. A refusal, a timeout or
            // an unknown host all give false, and try-with-resources closes the socket either way.
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
