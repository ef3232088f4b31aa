/*
 * Forwards haptic playback requests to a CoreWrapper that the constructor creates and starts.
 * Positions are passed as their enum string names, and dot or path point lists become the plain
 * arrays the core takes. If constructing the core throws, coreWrapper stays null and the methods
 * return early with false, nothing, or an all-zero array. Keys the core reports as registered are
 * remembered in registeredSet, so later checks for them skip the core.
 */
package com.evribex.bhapticsmanger;

import android.util.Log;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.core.CoreWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Thin layer over CoreWrapper; every method does nothing or returns a neutral value when the core
 * could not be created.
 */
public class HapticPlayerImpl implements HapticPlayer {
    public final static String TAG = LogUtils.makeLogTag(HapticPlayerImpl.class);

    /**
     * Stays null only when the CoreWrapper constructor throws; if start() throws afterwards, the
     * exception is logged and the created core stays in place.
     */
    private CoreWrapper coreWrapper;

    /**
     * Keys the core has once reported as registered; nothing here removes entries, so a key stays
     * cached for the life of this object.
     */
    private Set<String> registeredSet = new HashSet<>();


    public HapticPlayerImpl(){

        Log.v(TAG, "HapticPlayerImpl()");
        try {
            this.coreWrapper = new CoreWrapper();
            this.coreWrapper.start();
        } catch (Exception e) {
            Log.e(TAG, "HapticPlayerImpl: Failed to create coreWrapper " + e.getMessage(), e);
        }
    }


    /**
     *
     * @param pos position to query
     * @return status bytes; 20 zero bytes when the core is unavailable
     */
    @Override
    public byte[] getPositionStatus(PositionType pos) {
        if(this.coreWrapper == null){
            Log.v(TAG, "getPositionStatus() coreWrapper null");
            return new byte[20];
        }

        Log.v(TAG, "getPositionStatus: " + pos);
        return this.coreWrapper.getPositionStatus(pos.toString());
    }

    @Override
    public boolean isAnythingPlaying() {
        if(this.coreWrapper == null){
            Log.v(TAG, "isAnythingPlaying() coreWrapper null");
            return false;
        }
        Log.v(TAG, "isAnythingPlaying() ");
        return this.coreWrapper.isAnythingPlaying();
    }

    @Override
    public boolean isPlaying(String key) {
        if(this.coreWrapper == null){
            Log.v(TAG, "isPlaying() coreWrapper null");
            return false;
        }

        Log.v(TAG, "isPlaying() " + key);
        return this.coreWrapper.isPlaying(key);
    }


    @Override
    public boolean isRegistered(String key){
        if(this.coreWrapper == null){
            Log.v(TAG, "isRegistered() coreWrapper null");
            return false;
        }
        Log.v(TAG, "isRegistered() " + key);
        if(this.registeredSet.contains(key)) {
            Log.v(TAG, "isRegistered() hit cache" + key);
            return true;
        }
        // Only positive answers are cached, so a key that is not registered is asked of the core
        // again on every call until it reports true.
        boolean isRegistered = this.coreWrapper.isRegistered(key);
        if(isRegistered) {
            // a weak assumption. Register Set.
            this.registeredSet.add(key);
        }
        return isRegistered;
    }

    @Override
    public void registerProject(String key, String tactFileStr){
        if(this.coreWrapper == null){
            Log.v(TAG, "registerProject() coreWrapper null");
            return;
        }
        Log.v(TAG, "registerProject() " + key + ", " + tactFileStr);
        this.coreWrapper.registerProject(key, tactFileStr);
    }

    @Override
    public void registerProjectReflected(String key, String tactFileStr){
        if(this.coreWrapper == null){
            Log.v(TAG, "registerProjectReflected() coreWrapper null");
            return;
        }
        Log.v(TAG, "registerProjectReflected() " + key + ", " + tactFileStr);
        this.coreWrapper.registerProjectReflected(key, tactFileStr);
    }

    @Override
    public void setStatusChangeCallback(final HapticPlayerCallback hapticPlayerCallback){
        if(this.coreWrapper == null){
            Log.v(TAG, "setStatusChangeCallback() coreWrapper null");
            return;
        }

        // Wraps the caller's callback in the core's listener type; each core change is passed
        // through as a no-argument onChange.
        this.coreWrapper.addCallbackListener(new CoreWrapper.PlayerChangedCallback() {
            @Override
            public void onChange() {
                hapticPlayerCallback.onChange();
            }
        });
    }

    @Override
    public void submitDot(String key, PositionType pos, List<DotPoint> array, int durationMillis){
        if(this.coreWrapper == null){
            Log.v(TAG, "submitDot() coreWrapper null");
            return;
        }
        // Fixed 20-slot frame: slots not named in the list stay 0, a repeated index keeps its last
        // intensity, and an index outside 0 to 19 throws. For example, points (2, 40) and (5, 80)
        // send 40 in slot 2, 80 in slot 5, and zeros elsewhere.
        int[] dotArray = new int[20];

        for(DotPoint pt : array) {
            dotArray[pt.getIndex()] = pt.getIntensity();
        }

        this.coreWrapper.submitDotArray(key, pos.toString(),dotArray,  durationMillis);
    }

    @Override
    public void submitDot(String key, String pos, int[] indexArray, int[] intensityArray, int durationMillis) {
        if(this.coreWrapper == null){
            Log.v(TAG, "submitDot() coreWrapper null");
            return;
        }
        int[] dotArray = new int[20];

        // The two arrays are read in pairs up to indexArray's length, so intensityArray must be at
        // least that long; the same 20-slot rule applies.
        for(int i = 0; i<indexArray.length; i++) {
            Log.v(TAG, "submitDot: " + indexArray[i] + ", " + intensityArray[i]);
            dotArray[indexArray[i]] = intensityArray[i];
        }

        this.coreWrapper.submitDotArray(key, pos, dotArray, durationMillis);
    }
    @Override
    public void submitPath(String key, PositionType pos, List<PathPoint> array, int durationMillis){
        // Splits each PathPoint into three parallel arrays of equal length; the null check happens
        // in the overload this calls, so the arrays are built even when the core is absent.
        float[] xList = new float[array.size()];
        float[] yList = new float[array.size()];
        int[] intensityList = new int[array.size()];

        for(int i=0; i<array.size(); i++) {
            xList[i] = array.get(i).getX();
            yList[i] = array.get(i).getY();
            intensityList[i] = array.get(i).getIntensity();
        }

        this.submitPath(key, pos.toString(), xList, yList, intensityList, durationMillis);
    }

    @Override
    public void submitPath(String key, String pos, float[] xList, float[] yList,
                           int[] intensityList, int durationMillis) {
        if(this.coreWrapper == null){
            Log.v(TAG, "submitPath() coreWrapper null");
            return;
        }

        // This loop only logs, but it reads xList and yList at every index of intensityList, so
        // both must be at least as long.
        for(int i =0; i < intensityList.length; i++) {
            Log.v(TAG, "submitPath: " + xList[i] + ", " + yList[i] + ", " + intensityList[i]);
        }

        this.coreWrapper.submitPathArray(key, pos, xList, yList, intensityList, durationMillis);
    }

    @Override
    public void submitRegistered(String key){
        if(this.coreWrapper == null){
            Log.v(TAG, "submitRegistered() coreWrapper null");
            return;
        }
        Log.v(TAG, "submitRegistered: " + key);
        // The key doubles as altKey, with intensity and duration 1 and zero offsets, as neutral
        // options.
        this.submitRegistered(key, key, 1.f, 1.f, 0.f,0.f);
    }

    @Override
    public void submitRegistered(String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY){
        if(this.coreWrapper == null){
            Log.v(TAG, "submitRegistered() coreWrapper null");
            return;
        }
        Log.v(TAG, "submitRegistered: " + key + ", " + altKey + ", "
                + intensity + ", " + duration + ", " + offsetAngleX + ", " + offsetY);
        // All option values go to the core unchanged; the one-argument overload reaches here with
        // neutral values.
        this.coreWrapper.submitRegisteredWithOption(key, altKey, intensity, duration, offsetAngleX, offsetY);
    }

    @Override
    public void submitRegisteredWithTime(String key, int startTimeMillis){
        if(this.coreWrapper == null){
            Log.v(TAG, "submitRegisteredWithTime() coreWrapper null");
            return;
        }
        Log.v(TAG, "submitRegisteredWithTime: " + key + ", " + startTimeMillis);
        this.coreWrapper.submitRegisteredWithTime(key, startTimeMillis);
    }

    @Override
    public void turnOff(String key){
        if(this.coreWrapper == null){
            Log.v(TAG, "turnOff() coreWrapper null");
            return;
        }
        Log.v(TAG, "turnOff() " + key);
        this.coreWrapper.turnOff(key);
    }

    @Override
    public void turnOffAll(){
        if(this.coreWrapper == null){
            Log.v(TAG, "turnOffAll() coreWrapper null");
            return;
        }
        Log.v(TAG, "turnOffAll()");
        this.coreWrapper.turnOffAll();
    }
}
