/*
 * Loads the file once, when the store is built, and afterwards answers every get from the
 * in-memory object. Each set changes that object and then rewrites the whole file, all under the
 * instance lock, so a reader never sees a half-applied change.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Settings kept as one JSON object in a file of the app's files folder. Every change is written at
 * once, so a value survives a restart.
 */
public class ConfigStore {
    public final static String TAG = LogUtils.makeLogTag(ConfigStore.class);

    private final File file;
    private JSONObject values = new JSONObject();

    public ConfigStore(Context context, String fileName) {
        this.file = new File(context.getFilesDir(), fileName);
        // A missing file leaves the object empty. Content that cannot be read or parsed is logged
        // and also leaves the object empty, so the next set replaces the file with only the new
        // key.
        if (file.exists()) {
            try {
                values = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.e(TAG, "ConfigStore: unreadable " + file, e);
            }
        }
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        // Returns defaultValue when the key is absent, so an empty or unreadable file behaves like
        // a fresh install.
        return values.optBoolean(key, defaultValue);
    }

    public synchronized void setBoolean(String key, boolean value) {
        put(key, value);
    }

    public synchronized String getString(String key, String defaultValue) {
        return values.optString(key, defaultValue);
    }

    public synchronized void setString(String key, String value) {
        put(key, value);
    }

    /**
     * Called only from the synchronized setters, so the change and the write happen under the same
     * lock. The file is rewritten even when the put failed; it then holds the unchanged values.
     */
    private void put(String key, Object value) {
        try {
            values.put(key, value);
        } catch (Exception e) {
            Log.e(TAG, "put: " + key, e);
        }
        save();
    }

    private void save() {
        // FileOutputStream truncates the file before writing. A failed write is only logged, so
        // the new value stays in memory but is lost on restart.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(values.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "save: " + file, e);
        }
    }
}
