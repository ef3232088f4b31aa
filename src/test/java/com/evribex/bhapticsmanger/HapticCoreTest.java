/*
 * Checks pattern playback through SdkRequestHandler. It covers registering tact JSON and playing
 * it with intensity, duration, angle and vertical-offset options. It also covers mirrored
 * registration, start-time skipping, direct dots and paths, and stopping by key or all at once.
 * Results are read from getPositionStatus, where motors hold values on a 0 to 100 scale, and are
 * polled because playback runs on its own timing. dots and dot build one-track, one-effect JSON
 * for a single position in dot mode.
 */
package com.evribex.bhapticsmanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evribex.Poll;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The haptic core through SdkRequestHandler's in-process path (no service is installed).
 */
@RunWith(RobolectricTestRunner.class)
public class HapticCoreTest {
    private SdkRequestHandler handler;

    /**
     * offsetTime matches the last dot's end time in every use here; feedback is a comma-joined
     * list of dot entries.
     */
    static String dots(String position, int offsetTime, String feedback) {
        return "{\"project\":{\"tracks\":[{\"effects\":[{\"startTime\":0,\"offsetTime\":" + offsetTime
                + ",\"modes\":{\"" + position + "\":{\"mode\":\"DOT_MODE\",\"dotMode\":{\"feedback\":[" + feedback
                + "]}}}}]}]}}";
    }

    /**
     * One timed entry lighting a single motor index at an intensity from 0 to 1.
     */
    static String dot(int start, int end, int index, double intensity) {
        return "{\"startTime\":" + start + ",\"endTime\":" + end + ",\"pointList\":[{\"index\":" + index
                + ",\"intensity\":" + intensity + "}]}";
    }

    @Before
    public void setUp() {
        handler = new SdkRequestHandler(RuntimeEnvironment.getApplication(), "test");
    }

    private int motor(String position, int index) {
        return handler.getPositionStatus(position)[index];
    }

    private void awaitMotor(String position, int index, int value) {
        Poll.until(position + "[" + index + "] = " + value, () -> motor(position, index) == value);
    }

    @Test
    public void registeredPatternPlaysOnItsMotorsAndEnds() {
        AtomicInteger changes = new AtomicInteger();
        // The counter must reach 2: the callback is heard at least once as playback starts and
        // once as it ends.
        EvribexModule.getHapticPlayer().setStatusChangeCallback(changes::incrementAndGet);
        // Intensity 0.8 shows as 80 on motor 5, while motor 4 stays 0.
        handler.register("shot", dots("VestFront", 1000, dot(0, 1000, 5, 0.8)));
        assertTrue(handler.isRegistered("shot"));
        handler.submitRegistered("shot", "shot", 1, 1, 0, 0);
        assertTrue(handler.isPlaying("shot"));
        assertTrue(handler.isAnythingPlaying());
        awaitMotor("VestFront", 5, 80);
        assertEquals(0, motor("VestFront", 4));
        Poll.until("the end", () -> !handler.isAnythingPlaying());
        awaitMotor("VestFront", 5, 0);
        Poll.until("the start and the end heard", () -> changes.get() >= 2);
    }

    @Test
    public void reflectedPatternSwapsSides() {
        String tact = "{\"project\":{\"tracks\":[{\"effects\":[{\"startTime\":0,\"offsetTime\":5000,\"modes\":{"
                + "\"ForearmL\":{\"mode\":\"DOT_MODE\",\"dotMode\":{\"feedback\":[" + dot(0, 5000, 0, 1) + "]}},"
                + "\"VestBack\":{\"mode\":\"DOT_MODE\",\"dotMode\":{\"feedback\":[" + dot(0, 5000, 4, 1) + "]}}}}]}]}}";
        // Registered mirrored, ForearmL index 0 plays on ForearmR index 0 and VestBack index 4
        // plays on index 7, while the original motors stay 0.
        handler.registerReflected("mirror", tact);
        handler.submitRegistered("mirror", "mirror", 1, 1, 0, 0);
        awaitMotor("ForearmR", 0, 100);
        awaitMotor("VestBack", 7, 100);
        assertEquals(0, motor("ForearmL", 0));
        assertEquals(0, motor("VestBack", 4));
    }

    @Test
    public void optionsScaleStretchTurnAndShift() throws Exception {
        handler.register("front", dots("VestFront", 200, dot(0, 200, 0, 1)));
        // Plays under key "half" at intensity 0.5, so motor 0 reads 50; the 20-fold duration keeps
        // the 200 ms pattern playing past 500 ms.
        handler.submitRegistered("front", "half", 0.5f, 20, 0, 0);
        awaitMotor("VestFront", 0, 50);
        Thread.sleep(500);
        assertTrue(handler.isPlaying("half"));
        handler.turnOff("half");

        // An angle of 90 moves VestFront motor 0 to motor 2; -90 lands it on VestBack motor 1.
        handler.submitRegistered("front", "right", 1, 20, 90, 0);
        awaitMotor("VestFront", 2, 100);
        handler.submitRegistered("front", "left", 1, 20, -90, 0);
        awaitMotor("VestBack", 1, 100);
        // An offsetY of 0.2 moves the dot from motor 0 to motor 4; -0.2 moves it off VestFront
        // entirely, so the key plays while every motor stays 0.
        handler.submitRegistered("front", "down", 1, 20, 0, 0.2f);
        awaitMotor("VestFront", 4, 100);
        assertEquals(0, motor("VestFront", 0));
        handler.turnOffAll();
        awaitMotor("VestFront", 4, 0);
        handler.submitRegistered("front", "up", 1, 20, 0, -0.2f);
        Thread.sleep(200);
        assertTrue(handler.isPlaying("up"));
        assertArrayEquals(new byte[20], handler.getPositionStatus("VestFront"));
    }

    @Test
    public void startTimeSkipsTheBeginning() {
        handler.register("two", dots("Head", 2000, dot(0, 1000, 0, 1) + "," + dot(1000, 2000, 1, 1)));
        // Starting at 1000 ms skips the first dot (0 to 1000 ms on motor 0), so only motor 1
        // lights.
        handler.submitRegisteredWithTime("two", 1000);
        awaitMotor("Head", 1, 100);
        assertEquals(0, motor("Head", 0));
    }

    @Test
    public void dotsAndPathsDriveMotors() {
        handler.submitDot("dots", "VestBack", new int[]{0, 5}, new int[]{50, 70}, 5000);
        // Two keys hit VestBack motor 5, and the status reads 90, the later and larger value,
        // while motor 0 keeps the first key's 50.
        handler.submitDot("more", "VestBack", new int[]{5}, new int[]{90}, 5000);
        handler.submitDot("arm", "ForearmL", new int[]{1, 5}, new int[]{40, 40}, 5000);
        awaitMotor("VestBack", 5, 90);
        assertEquals(50, motor("VestBack", 0));
        awaitMotor("ForearmL", 1, 40);
        assertEquals(0, motor("ForearmL", 5));

        // The point (1, 1) at 60 lands on VestFront motor 19, and (0.4, 0) at 30 lands on motor 1.
        handler.submitPath("path", "VestFront", new float[]{1, 0.4f}, new float[]{1, 0}, new int[]{60, 30}, 5000);
        awaitMotor("VestFront", 19, 60);
        assertEquals(30, motor("VestFront", 1));

        // A PATH_MODE pattern moving from x 0 to x 1 at y 0.5 over 2000 ms lights both ForearmR
        // motor 0 and motor 2 as it moves.
        String moving = "{\"project\":{\"tracks\":[{\"effects\":[{\"startTime\":0,\"offsetTime\":2000,\"modes\":"
                + "{\"ForearmR\":{\"mode\":\"PATH_MODE\",\"pathMode\":{\"feedback\":[{\"pointList\":["
                + "{\"x\":0,\"y\":0.5,\"intensity\":1,\"time\":0},{\"x\":1,\"y\":0.5,\"intensity\":1,\"time\":2000}]}]}}}}]}]}}";
        handler.register("moving", moving);
        handler.submitRegistered("moving", "moving", 1, 1, 0, 0);
        awaitMotor("ForearmR", 0, 100);
        awaitMotor("ForearmR", 2, 100);
    }

    @Test
    public void turnOffStopsOneKeyAndTurnOffAllStopsEverything() {
        handler.submitDot("a", "Head", new int[]{0}, new int[]{100}, 5000);
        handler.submitDot("b", "Head", new int[]{1}, new int[]{100}, 5000);
        awaitMotor("Head", 1, 100);
        // Stopping key a clears only its motor 0; key b keeps playing until turnOffAll.
        handler.turnOff("a");
        assertFalse(handler.isPlaying("a"));
        assertTrue(handler.isPlaying("b"));
        awaitMotor("Head", 0, 0);
        handler.turnOffAll();
        assertFalse(handler.isAnythingPlaying());
        awaitMotor("Head", 1, 0);
    }

    @Test
    public void badTextAndUnknownKeysPlayNothing() {
        // Truncated JSON is not registered, and submitting that key or a never-registered one
        // starts nothing.
        handler.register("bad", "{\"project\":{\"tracks\":");
        assertFalse(handler.isRegistered("bad"));
        handler.submitRegistered("bad", "bad", 1, 1, 0, 0);
        handler.submitRegisteredWithTime("missing", 0);
        assertFalse(handler.isAnythingPlaying());
    }
}
