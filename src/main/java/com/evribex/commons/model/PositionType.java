package com.evribex.commons.model;

/**
 * Vest is a vest device's position; its motors are reported as VestFront and VestBack.
 */
public enum PositionType {
    Vest, ForearmL, ForearmR, Head, VestFront, VestBack
}
