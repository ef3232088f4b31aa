/*
 * Wraps a binding to a service in another package behind plain methods. The constructor checks
 * that the service resolves and then binds it. The ServiceConnection stores or clears the remote
 * interface in the volatile field and reports each change through Callback.onBindChange. Every
 * public method goes through call, which reads that field once and runs the remote method. It
 * hands back a neutral value (null, false, an empty list or a zeroed byte array) when nothing is
 * bound or a RemoteException is thrown. After stopBinding, calls return neutral values.
 */
package com.evribex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the evribex service, a service of another app, and forwards each call to it. Before the
 * service is bound, or when a call fails, a call logs and returns the neutral value.
 */
public class EvribexServiceClient {
    public static final String TAG = LogUtils.makeLogTag(EvribexServiceClient.class);
    public static final ComponentName SERVICE =
            new ComponentName("com.evribex.service", "com.evribex.service.EvribexService");
    /**
     * State codes passed to Callback.onBindChange, each with a message naming the component.
     */
    public static final int STATE_BOUND = 0;
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_BIND_FAILED = 3;

    /**
     * Failures found in the constructor are reported before it returns, while bound and
     * disconnected arrive later, from the system's connection callbacks.
     */
    public interface Callback {
        void onBindChange(int state, String message);
    }

    /**
     * Lets call wrap any remote method as one lambda, so the null check, the RemoteException
     * handling and the logging live in one place.
     */
    private interface ServiceCall<T> {
        T run(IEvribexService service) throws RemoteException;
    }

    private final Context context;
    private final Callback callback;
    /**
     * Volatile because the connection callbacks write it while callers, possibly on other threads,
     * read it; null means not bound.
     */
    private volatile IEvribexService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A null binder means the service gave none; it is reported as a bind failure and the
            // field keeps its previous value.
            if (binder == null) {
                onNullBinding(name);
                return;
            }
            service = IEvribexService.Stub.asInterface(binder);
            callback.onBindChange(STATE_BOUND, "bound " + name);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so calls return their neutral values until the system connects again and
            // onServiceConnected stores a new interface.
            service = null;
            callback.onBindChange(STATE_DISCONNECTED, "service gone " + name);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            callback.onBindChange(STATE_BIND_FAILED, "no binder from " + name);
        }
    };

    public EvribexServiceClient(Context context, Callback callback) {
        // Both fields are set before bindService, because the connection uses callback once the
        // system connects.
        this.context = context;
        this.callback = callback;
        Intent intent = new Intent().setComponent(SERVICE);
        // Checking resolveService first tells an absent app apart from a bind the system refused,
        // so the callback gets two distinct messages.
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            callback.onBindChange(STATE_BIND_FAILED, "service not installed: " + SERVICE);
        } else if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            callback.onBindChange(STATE_BIND_FAILED, "bindService refused: " + SERVICE);
        }
    }

    private <T> T call(String name, T neutral, ServiceCall<T> call) {
        // The field is read once into a local, so a disconnect between the null check and the
        // remote call cannot cause a NullPointerException.
        IEvribexService bound = service;
        if (bound == null) {
            Log.w(TAG, name + ": service not bound");
            return neutral;
        }
        try {
            return call.run(bound);
        } catch (RemoteException e) {
            Log.e(TAG, name + ": " + e.getMessage(), e);
            return neutral;
        }
    }

    public void stopBinding() {
        // Cleared before unbinding so calls running alongside fall back to neutral values instead
        // of using a connection being torn down.
        service = null;
        context.unbindService(connection);
    }

    public void enableDevice(String address, boolean enable) {
        // Methods with no result pass null as the neutral value and return null from the lambda,
        // so they fit ServiceCall.
        call("enableDevice", null, s -> {
            s.enableDevice(address, enable);
            return null;
        });
    }

    public List<SimpleEvribexDevice> getDeviceList() {
        // On failure a new empty list is made per call, so a caller adding to it changes nothing
        // shared.
        return call("getDeviceList", new ArrayList<>(), IEvribexService::getDeviceList);
    }

    public byte[] getStatus(String position) {
        // On failure a fresh array of 20 zeros, so callers can index it without a null check.
        return call("getStatus", new byte[20], s -> s.getStatus(position));
    }

    public List<StreamHost> getStreamingHosts() {
        return call("getStreamingHosts", new ArrayList<>(), IEvribexService::getStreamingHosts);
    }

    public boolean isAnythingPlaying() {
        // False covers both nothing playing and no service reachable; the result alone can't tell
        // them apart.
        return call("isAnythingPlaying", false, IEvribexService::isAnythingPlaying);
    }

    public boolean isPlaying(String appName, String key) {
        return call("isPlaying", false, s -> s.isPlaying(appName, key));
    }

    public boolean isRegistered(String appName, String key) {
        return call("isRegistered", false, s -> s.isRegistered(appName, key));
    }

    public boolean isStreamingEnable() {
        return call("isStreamingEnable", false, IEvribexService::isStreamingEnable);
    }

    public void ping(String address) {
        call("ping", null, s -> {
            s.ping(address);
            return null;
        });
    }

    public void refreshPairing() {
        call("refreshPairing", null, s -> {
            s.refreshPairing();
            return null;
        });
    }

    public void registerHapticEvent(String appName, String key, String tactFile) {
        call("registerHapticEvent", null, s -> {
            s.registerHapticEvent(appName, key, tactFile);
            return null;
        });
    }

    public void registerReflectHapticEvent(String appName, String key, String tactFile) {
        call("registerReflectHapticEvent", null, s -> {
            s.registerReflectHapticEvent(appName, key, tactFile);
            return null;
        });
    }

    public void hapticEventDot(String appName, String key, String position, byte[] intensities, int durationMillis) {
        call("hapticEventDot", null, s -> {
            s.hapticEventDot(appName, key, position, intensities, durationMillis);
            return null;
        });
    }

    public void hapticEventPath(String appName, String key, String position, int count, float[] x, float[] y,
                                int[] intensities, int durationMillis) {
        call("hapticEventPath", null, s -> {
            s.hapticEventPath(appName, key, position, count, x, y, intensities, durationMillis);
            return null;
        });
    }

    public void hapticEventRegistered(String appName, String key, String altKey, float intensity, float duration,
                                      float offsetAngleX, float offsetY) {
        call("hapticEventRegistered", null, s -> {
            s.hapticEventRegistered(appName, key, altKey, intensity, duration, offsetAngleX, offsetY);
            return null;
        });
    }

    public void hapticEventRegisteredByTime(String appName, String key, int startTimeMillis) {
        call("hapticEventRegisteredByTime", null, s -> {
            s.hapticEventRegisteredByTime(appName, key, startTimeMillis);
            return null;
        });
    }

    public void togglePosition(String address) {
        call("togglePosition", null, s -> {
            s.togglePosition(address);
            return null;
        });
    }

    public void toggleStreamingEnable() {
        call("toggleStreamingEnable", null, s -> {
            s.toggleStreamingEnable();
            return null;
        });
    }

    public void hapticStopEvent(String appName, String key) {
        call("hapticStopEvent", null, s -> {
            s.hapticStopEvent(appName, key);
            return null;
        });
    }

    public void hapticStopAllEvent() {
        call("hapticStopAllEvent", null, s -> {
            s.hapticStopAllEvent();
            return null;
        });
    }
}
