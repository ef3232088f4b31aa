package com.evribex.commons.utils;

public class LogUtils {
    private static final String PREFIX = "evribex_";
    private static final int MAX_TAG_LENGTH = 23;

    /**
     * A log tag for the class, cut to the 23 characters that android.util.Log accepts.
     */
    public static String makeLogTag(Class<?> cls) {
        String tag = PREFIX + cls.getSimpleName();
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }
}
