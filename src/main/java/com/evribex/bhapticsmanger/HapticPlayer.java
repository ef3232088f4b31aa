/*
 * The player contract that EvribexManager drives. An implementation registers tact files under
 * keys and plays registered patterns, dots and paths under keys. It reports each status change
 * through the callback and returns the current motor values of a position as bytes, which
 * writeFrames sends to the devices.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;

import java.util.List;

public interface HapticPlayer {
    /**
     * EvribexManager sets writeFrames as this callback, so each onChange leads to a write to every
     * connected, enabled device.
     */
    interface HapticPlayerCallback {
        void onChange();
    }

    byte[] getPositionStatus(PositionType pos);

    boolean isAnythingPlaying();

    boolean isPlaying(String key);

    boolean isRegistered(String key);

    void registerProject(String key, String tactFileStr);

    void registerProjectReflected(String key, String tactFileStr);

    void setStatusChangeCallback(HapticPlayerCallback hapticPlayerCallback);

    void submitDot(String key, PositionType pos, List<DotPoint> array, int durationMillis);

    void submitDot(String key, String pos, int[] indexArray, int[] intensityArray, int durationMillis);

    void submitPath(String key, PositionType pos, List<PathPoint> array, int durationMillis);

    void submitPath(String key, String pos, float[] xList, float[] yList, int[] intensityList, int durationMillis);

    void submitRegistered(String key);

    /**
     * The parameters have the same order and names as CoreWrapper.submitRegisteredWithOption,
     * where intensity scales the values, duration stretches time and the two offsets turn and
     * shift the pattern.
     */
    void submitRegistered(String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY);

    void submitRegisteredWithTime(String key, int startTimeMillis);

    void turnOff(String key);

    void turnOffAll();
}
