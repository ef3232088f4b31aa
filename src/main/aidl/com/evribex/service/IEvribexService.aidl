package com.evribex.service;

import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

interface IEvribexService {
    void enableDevice(String address, boolean enable);
    List<SimpleEvribexDevice> getDeviceList();
    byte[] getStatus(String position);
    List<StreamHost> getStreamingHosts();
    boolean isAnythingPlaying();
    boolean isPlaying(String appName, String key);
    boolean isRegistered(String appName, String key);
    boolean isStreamingEnable();
    void ping(String address);
    void refreshPairing();
    void registerHapticEvent(String appName, String key, String tactFile);
    void registerReflectHapticEvent(String appName, String key, String tactFile);
    void hapticEventDot(String appName, String key, String position, in byte[] intensities, int durationMillis);
    void hapticEventPath(String appName, String key, String position, int count, in float[] x, in float[] y, in int[] intensities, int durationMillis);
    void hapticEventRegistered(String appName, String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY);
    void hapticEventRegisteredByTime(String appName, String key, int startTimeMillis);
    void togglePosition(String address);
    void toggleStreamingEnable();
    void hapticStopEvent(String appName, String key);
    void hapticStopAllEvent();
}
