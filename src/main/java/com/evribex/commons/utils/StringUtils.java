/*
 * Turns bytes into lowercase hex with two digits per byte; for example, {1, -1} gives "01ff", and
 * null gives an empty string.
 */
package com.evribex.commons.utils;

public class StringUtils {
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
