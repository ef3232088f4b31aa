/*
 * Stand-in for the evribex service app, another app on the phone: a Service whose binder does each
 * call's work on the project's own in-process stack (EvribexModule), keeping each app's keys apart
 * by app name and streaming the positions on every change as the in-process path does.
 * install() registers it with Robolectric as a phone with the service app installed would have it.
 */
package com.evribex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evribex.bhapticsmanger.EvribexManager;
import com.evribex.bhapticsmanger.EvribexManagerCallback;
import com.evribex.bhapticsmanger.EvribexModule;
import com.evribex.bhapticsmanger.HapticPlayer;
import com.evribex.bhapticsmanger.HapticStreamer;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;
import com.evribex.service.EvribexServiceClient;
import com.evribex.service.IEvribexService;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class StandInEvribexService extends Service {
    private HapticPlayer player;
    private EvribexManager manager;
    private HapticStreamer streamer;

    public static void install(Application application) {
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(EvribexServiceClient.SERVICE);
        IBinder binder = Robolectric.setupService(StandInEvribexService.class).onBind(new Intent());
        shadowOf(application).setComponentNameAndServiceForBindService(EvribexServiceClient.SERVICE, binder);
    }

    private static String appKey(String appName, String key) {
        return appName + "/" + key;
    }

    @Override
    public void onCreate() {
        EvribexModule.initialize(this);
        player = EvribexModule.getHapticPlayer();
        manager = EvribexModule.getEvribexManager();
        streamer = EvribexModule.getHapticStreamer();
        manager.addEvribexManageCallback(new EvribexManagerCallback() {
            @Override
            public void onChangeResponse() {
                for (PositionType type : new PositionType[]{PositionType.ForearmL, PositionType.ForearmR,
                        PositionType.Head, PositionType.VestFront, PositionType.VestBack}) {
                    streamer.stream(type, player.getPositionStatus(type));
                }
            }

            @Override
            public void onConnect(String address) {
            }

            @Override
            public void onDisconnect(String address) {
            }

            @Override
            public void onDeviceUpdate(List<EvribexDevice> list) {
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IEvribexService.Stub() {
            @Override
            public void enableDevice(String address, boolean enable) {
                manager.enable(address, enable);
            }

            @Override
            public List<SimpleEvribexDevice> getDeviceList() {
                List<SimpleEvribexDevice> list = new ArrayList<>();
                for (EvribexDevice device : manager.getDeviceList()) {
                    list.add(new SimpleEvribexDevice(device.getDeviceName(), device.getAddress(),
                            SimpleEvribexDevice.stringToPosition(device.getPosition().toString()), device.isPaired(),
                            device.getConnectionStatus() == ConnectionStatus.Connected, device.isEnable(),
                            device.getBattery(), device.isAudioJackIn()));
                }
                return list;
            }

            @Override
            public byte[] getStatus(String position) {
                return player.getPositionStatus(PositionType.valueOf(position));
            }

            @Override
            public List<StreamHost> getStreamingHosts() {
                return new ArrayList<>(streamer.getHosts());
            }

            @Override
            public boolean isAnythingPlaying() {
                return player.isAnythingPlaying();
            }

            @Override
            public boolean isPlaying(String appName, String key) {
                return player.isPlaying(appKey(appName, key));
            }

            @Override
            public boolean isRegistered(String appName, String key) {
                return player.isRegistered(appKey(appName, key));
            }

            @Override
            public boolean isStreamingEnable() {
                return streamer.getAutoStart();
            }

            @Override
            public void ping(String address) {
                manager.ping(address);
            }

            @Override
            public void refreshPairing() {
                manager.refreshPairingInfo();
            }

            @Override
            public void registerHapticEvent(String appName, String key, String tactFile) {
                player.registerProject(appKey(appName, key), tactFile);
            }

            @Override
            public void registerReflectHapticEvent(String appName, String key, String tactFile) {
                player.registerProjectReflected(appKey(appName, key), tactFile);
            }

            @Override
            public void hapticEventDot(String appName, String key, String position, byte[] intensities, int durationMillis) {
                int[] indexes = new int[intensities.length];
                int[] values = new int[intensities.length];
                for (int i = 0; i < intensities.length; i++) {
                    indexes[i] = i;
                    values[i] = intensities[i] & 0xFF;
                }
                player.submitDot(appKey(appName, key), position, indexes, values, durationMillis);
            }

            @Override
            public void hapticEventPath(String appName, String key, String position, int count, float[] x, float[] y,
                                        int[] intensities, int durationMillis) {
                player.submitPath(appKey(appName, key), position, x, y, intensities, durationMillis);
            }

            @Override
            public void hapticEventRegistered(String appName, String key, String altKey, float intensity, float duration,
                                              float offsetAngleX, float offsetY) {
                player.submitRegistered(appKey(appName, key), appKey(appName, altKey), intensity, duration,
                        offsetAngleX, offsetY);
            }

            @Override
            public void hapticEventRegisteredByTime(String appName, String key, int startTimeMillis) {
                player.submitRegisteredWithTime(appKey(appName, key), startTimeMillis);
            }

            @Override
            public void togglePosition(String address) {
                manager.togglePosition(address);
            }

            @Override
            public void toggleStreamingEnable() {
                streamer.setAutoStart(!streamer.getAutoStart());
                streamer.refreshCandidateIps();
            }

            @Override
            public void hapticStopEvent(String appName, String key) {
                player.turnOff(appKey(appName, key));
            }

            @Override
            public void hapticStopAllEvent() {
                player.turnOffAll();
            }
        };
    }
}
