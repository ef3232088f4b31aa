/*
 * Immutable point of a path, with x and y coordinates and an intensity, in the form that
 * HapticPlayer.submitPath's list form takes.
 */
package com.evribex.commons.model;

public class PathPoint {
    private final float x;
    private final float y;
    private final int intensity;

    public PathPoint(float x, float y, int intensity) {
        this.x = x;
        this.y = y;
        this.intensity = intensity;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getIntensity() {
        return intensity;
    }
}
