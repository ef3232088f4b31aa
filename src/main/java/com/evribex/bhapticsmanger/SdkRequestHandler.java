/*
 * Sends each haptic and device request from the app to one of two backends: a bound service
 * client, which receives the app name with every event call, or the module-level manager, player
 * and streamer. The constructor creates the service client and registers a bind callback; when
 * that callback reports a failed bind, initializeLegacyMode fills the module fields and flips the
 * shared volatile flag. Every public method reads that flag on each call, so a running caller can
 * switch backends mid-session but never switches back. In legacy mode, the callback registered on
 * the manager streams the status of five body positions after each change response.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.EvribexServiceClient;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes each SDK call either to the bound evribex service or, after binding fails, to the
 * in-process EvribexModule. Until onBindChange reports state 3, every call goes to the service
 * client.
 */
public class SdkRequestHandler {
    /**
     * Log tag derived from the class, shared by every log call here.
     */
    public static final String TAG = LogUtils.makeLogTag(SdkRequestHandler.class);
    /**
     * Sent with every service call that registers, plays, queries or stops an event by key, so
     * service-side keys are grouped by this name; legacy player calls ignore it.
     */
    private String appName = "";
    /**
     * Written from the bind callback and read by every request method, possibly on different
     * threads; volatile makes the switch to legacy visible to them without locking.
     */
    private volatile boolean legacyMode = false;

    /**
     * Positions whose status is pushed to the streamer on each manager change response; other
     * position types are never streamed from here.
     */
    private PositionType[] TYPES = new PositionType[]{
            PositionType.ForearmL, PositionType.ForearmR,
            PositionType.Head, PositionType.VestFront, PositionType.VestBack};

    /**
     * These three fields stay null until initializeLegacyMode runs, so they may only be read after
     * legacyMode is true.
     */
    private HapticStreamer hapticStreamer;
    private HapticPlayer player;
    private EvribexManager evribexManager;
    /**
     * Used for every call while legacyMode is false; set to null by quit in service mode, after
     * which no other service-path method can be called.
     */
    private EvribexServiceClient evribexServiceClient;

    public SdkRequestHandler(final Context context, String appName) {
        Log.i(TAG, "SdkRequestHandler: " + appName);
        this.appName = appName;
        evribexServiceClient = new EvribexServiceClient(context, new EvribexServiceClient.Callback() {
            @Override
            public void onBindChange(int state, String message) {
                Log.i(TAG, "onBindChange: " + state + ", " + message);
                // Nothing to do on a successful bind, because legacyMode already defaults to false
                // and every call already goes to the service client.
                if (state == EvribexServiceClient.STATE_BOUND) {
                } else if (state == EvribexServiceClient.STATE_BIND_FAILED) {
                    // Service binding failed: fall back to the in-process implementation
                    initializeLegacyMode(context);
                    legacyMode = true;
                }
            }
        });
    }

    /**
     * Runs at most once per failed bind; each run registers another manager callback, so a second
     * call would stream every change twice.
     */
    private void initializeLegacyMode(Context context) {
        Log.w(TAG, "SdkRequestHandler: working as legacy mode.");
        EvribexModule.initialize(context);
        evribexManager = EvribexModule.getEvribexManager();
        player = EvribexModule.getHapticPlayer();
        hapticStreamer = EvribexModule.getHapticStreamer();
        // The flag is set after the module fields are assigned, so a call that arrives on another
        // thread never reaches a null evribexManager, player or hapticStreamer.
        this.legacyMode = true;

        // Candidate IPs are refreshed at startup only if auto-start is already on;
        // toggleStreamingEnable refreshes them on each later toggle.
        if (hapticStreamer.getAutoStart()) {
            hapticStreamer.refreshCandidateIps();
        }

        evribexManager.addEvribexManageCallback(new EvribexManagerCallback() {
            @Override
            public void onChangeResponse() {
                // When the streamer cannot stream, the whole loop is skipped, so no position
                // status is read.
                if(hapticStreamer.canStream()) {
                    for (PositionType type : TYPES) {
                        // The player is fetched from the module on each iteration rather than
                        // through the player field, but both come from the same EvribexModule
                        // accessor.
                        byte[] status = EvribexModule.getHapticPlayer().getPositionStatus(type);
                        // Stream data to other devices
                        hapticStreamer.stream(type, status);
                    }
                }
            }

            @Override
            public void onConnect(String s) {

            }
            @Override
            public void onDisconnect(String s) {

            }

            @Override
            public void onDeviceUpdate(List<EvribexDevice> list) {

            }

        });
    }

    public void enableDevice(String address, boolean enable) {
        Log.i(TAG, "enableDevice: " + address + ", " + enable);
        if (legacyMode) {
            evribexManager.enable(address, enable);
        } else {
            evribexServiceClient.enableDevice(address, enable);
        }
    }

    /**
     * Legacy mode builds a fresh list from the manager's devices; if the manager has no devices,
     * the result is an empty list.
     */
    public List<SimpleEvribexDevice> getDeviceList() {
        if (legacyMode) {
            List<SimpleEvribexDevice> list = new ArrayList<SimpleEvribexDevice>();
            for (EvribexDevice device :
                    evribexManager.getDeviceList()) {
                // The position is converted through its string form, and the connected flag is
                // true only when the status equals ConnectionStatus.Connected, so any other status
                // reports not connected.
                SimpleEvribexDevice newDevice = new SimpleEvribexDevice(device.getDeviceName(), device.getAddress(),
                        SimpleEvribexDevice.stringToPosition(device.getPosition().toString()), device.isPaired(),
                        device.getConnectionStatus() == ConnectionStatus.Connected, device.isEnable(), device.getBattery(),
                        device.isAudioJackIn());
                list.add(newDevice);
            }

            return list;
        } else {
            return evribexServiceClient.getDeviceList();
        }

    }

    public byte[] getPositionStatus(String position) {
        if (legacyMode) {
            // PositionType.valueOf needs an exact enum constant name: an unknown name throws
            // IllegalArgumentException and null throws NullPointerException.
            return player.getPositionStatus(PositionType.valueOf(position));
        } else {
            return evribexServiceClient.getStatus(position);
        }
    }

    public List<StreamHost> getStreamingHosts() {
        if (legacyMode) {
            // The hosts are copied into a new ArrayList, so a caller that changes the returned
            // list does not change the streamer's own collection.
            return new ArrayList<>(hapticStreamer.getHosts());
        } else {
            return evribexServiceClient.getStreamingHosts();
        }
    }

    public boolean isAnythingPlaying() {
        if (legacyMode) {
            return player.isAnythingPlaying();
        } else {
            return evribexServiceClient.isAnythingPlaying();
        }
    }

    public boolean isLegacyMode() {
        return legacyMode;
    }


    public boolean isPlaying(String key) {
        if (legacyMode) {
            return player.isPlaying(key);
        } else {
            return evribexServiceClient.isPlaying(appName, key);
        }
    }

    public boolean isRegistered(String key) {
        if (legacyMode) {
            return player.isRegistered(key);
        } else {
            return evribexServiceClient.isRegistered(appName, key);
        }
    }

    public boolean isStreamingEnable() {
        if (legacyMode) {
            return hapticStreamer.getAutoStart();
        } else {
            return evribexServiceClient.isStreamingEnable();
        }
    }

    public void ping(String address) {
        if (legacyMode) {
            evribexManager.ping(address);
        } else {
            evribexServiceClient.ping(address);
        }
    }

    /**
     * Legacy mode disposes the shared manager but leaves the player and streamer fields set.
     */
    public void quit() {
        if (legacyMode) {
            evribexManager.dispose();
        } else {
            evribexServiceClient.stopBinding();
            evribexServiceClient = null;
        }
    }

    public void refreshPairing() {
        if (legacyMode) {
            evribexManager.refreshPairingInfo();
        } else {
            evribexServiceClient.refreshPairing();
        }
    }

    public void register(String key, String tactFile) {
        if (legacyMode) {
            player.registerProject(key, tactFile);
        } else {
            evribexServiceClient.registerHapticEvent(appName, key, tactFile);
        }
    }

    public void registerReflected(String key, String tactFile) {
        if (legacyMode) {
            player.registerProjectReflected(key, tactFile);
        } else {
            evribexServiceClient.registerReflectHapticEvent(appName, key, tactFile);
        }
    }

    public void submitDot(String key, String posType, int[] index, int[] intensity, int durationMillis) {
        if (legacyMode) {
            player.submitDot(key, posType, index, intensity, durationMillis);
        } else {
            // The service takes a fixed 20-slot intensity array; each index[i] receives
            // intensity[i], and slots that are not listed stay 0. Example: index {0,5} with
            // intensity {100,40} gives byte 0 = 100, byte 5 = 40 and all other bytes 0.
            byte[] intensityBytes = new byte[20];

            for (int i = 0; i < index.length; i++) {
                // An index outside 0..19 throws ArrayIndexOutOfBoundsException, as does an
                // intensity array shorter than index. A repeated index keeps the last value, and a
                // value above 127 wraps when cast to byte, so 200 becomes -56.
                intensityBytes[index[i]] = (byte) intensity[i];
            }

            evribexServiceClient.hapticEventDot(appName, key, posType, intensityBytes, durationMillis);
        }
    }

    public void submitPath(String key, String posType, float[] x, float[] y, int[] intensity, int durationMillis) {
        if (legacyMode) {
            player.submitPath(key, posType, x, y, intensity, durationMillis);
        } else {
            // x.length is passed as the point count for x, y and intensity together.
            evribexServiceClient.hapticEventPath(appName, key, posType, x.length, x, y, intensity, durationMillis);
        }
    }

    public void submitRegistered(String key, String altKey, float intensity, float duration, float offsetX, float offsetY) {
        if (legacyMode) {
            player.submitRegistered(key, altKey, intensity, duration, offsetX, offsetY);
        } else {
            evribexServiceClient.hapticEventRegistered(appName, key, altKey, intensity, duration, offsetX, offsetY);
        }
    }

    public void submitRegisteredWithTime(String key, int startTime) {
        if (legacyMode) {
            player.submitRegisteredWithTime(key, startTime);
        } else {
            evribexServiceClient.hapticEventRegisteredByTime(appName, key, startTime);
        }
    }

    public void togglePosition(String address) {
        if (legacyMode) {
            Log.e(TAG, "togglePosition:[legacyMode]");
            evribexManager.togglePosition(address);
        } else {
            evribexServiceClient.togglePosition(address);
        }
    }

    public void toggleStreamingEnable() {
        if (legacyMode) {
            // The auto-start flag is inverted and candidate IPs are refreshed in both directions,
            // so turning streaming off also triggers a refresh.
            hapticStreamer.setAutoStart(!hapticStreamer.getAutoStart());
            hapticStreamer.refreshCandidateIps();
        } else {
            evribexServiceClient.toggleStreamingEnable();
        }
    }

    public void turnOff(String key) {
        if (legacyMode) {
            player.turnOff(key);
        } else {
            evribexServiceClient.hapticStopEvent(appName, key);
        }
    }

    public void turnOffAll() {
        if (legacyMode) {
            player.turnOffAll();
        } else {
            evribexServiceClient.hapticStopAllEvent();
        }
    }

    /**
     * Affects only service calls made after this point; events already registered under the old
     * name keep that name.
     */
    public void updateAppName(String appName) {
        this.appName = appName;
    }

}
