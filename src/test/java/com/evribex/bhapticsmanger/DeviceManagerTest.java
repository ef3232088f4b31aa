/*
 * Exercises device listing, frame delivery, enabling, ping, position toggling and reconnection
 * through SdkRequestHandler. It uses StandInTactDevice objects that advertise themselves and
 * record each frame they receive. setUp advertises three devices but keeps handles only to the
 * vest and the left forearm. The helpers look a device up by address in a fresh list and take the
 * last recorded frame. Frame checks poll, since frames arrive asynchronously.
 */
package com.evribex.bhapticsmanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evribex.Poll;
import com.evribex.commons.model.PositionType;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.stubs.StandInTactDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The device manager through SdkRequestHandler's in-process path, with two stand-in devices.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private static final String VEST = "AA:00:00:00:00:01";
    private static final String ARM = "AA:00:00:00:00:02";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInTactDevice vest;
    private StandInTactDevice arm;
    private SdkRequestHandler handler;

    @Before
    public void setUp() {
        vest = new StandInTactDevice(app, "TactVest", VEST, 80);
        arm = new StandInTactDevice(app, "TactForearmL", ARM, 60);
        // Advertised but not kept; the first test still expects a list of two devices.
        new StandInTactDevice(app, "TactGlove", "AA:00:00:00:00:03", 50).advertise();
        vest.advertise();
        arm.advertise();
        handler = new SdkRequestHandler(app, "test");
    }

    private SimpleEvribexDevice device(String address) {
        for (SimpleEvribexDevice device : handler.getDeviceList()) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        // Null when no listed device has the address.
        return null;
    }

    private byte[] lastFrame(StandInTactDevice device) {
        List<byte[]> frames = device.frames();
        // An empty array before any frame arrives keeps the Poll conditions from failing on an
        // empty list.
        return frames.isEmpty() ? new byte[0] : frames.get(frames.size() - 1);
    }

    @Test
    public void devicesAreListedConnectedAndPairedWithBatteryAndAudioJack() {
        List<SimpleEvribexDevice> list = handler.getDeviceList();
        assertEquals(2, list.size());
        SimpleEvribexDevice v = device(VEST);
        assertEquals("TactVest", v.getName());
        assertEquals(PositionType.Vest.ordinal(), v.getPosition());
        assertTrue(v.isConnected() && v.isPaired() && v.isEnable());
        assertEquals(80, v.getBattery());
        assertEquals(PositionType.ForearmL.ordinal(), device(ARM).getPosition());
        assertEquals(60, device(ARM).getBattery());

        // The notification carries battery and audio-jack state, and the next list reflects both:
        // 42 and true here, then 41 and false.
        vest.sendNotification(42, true);
        assertEquals(42, device(VEST).getBattery());
        assertTrue(device(VEST).isAudioJackIn());
        vest.sendNotification(41, false);
        assertFalse(device(VEST).isAudioJackIn());
    }

    @Test
    public void framesGoToEnabledDevicesOnly() {
        // VestBack indices 0 and 3 appear in the vest's 40-byte frame at bytes 20 and 23, so
        // VestBack fills the second 20 bytes.
        handler.submitDot("back", "VestBack", new int[]{0, 3}, new int[]{50, 70}, 5000);
        Poll.until("the vest frame", () -> lastFrame(vest).length == 40 && lastFrame(vest)[23] == 70);
        byte[] expected = new byte[40];
        expected[20] = 50;
        expected[23] = 70;
        assertArrayEquals(expected, lastFrame(vest));
        Poll.until("the forearm frame", () -> arm.frames().size() > 0);
        // Nothing plays on the forearm, yet it still receives a frame, with all 20 bytes zero.
        assertArrayEquals(new byte[20], lastFrame(arm));

        handler.enableDevice(ARM, false);
        assertFalse(device(ARM).isEnable());
        int armFrames = arm.frames().size();
        handler.submitDot("arm", "ForearmL", new int[]{1}, new int[]{90}, 5000);
        // Waits until the ForearmL status holds 90 and the vest has sent again, then checks that
        // the disabled forearm got no new frame: its status still updates, but no frames go out.
        Poll.until("the next vest frame", () -> vest.frames().size() > 1 && handler.getPositionStatus("ForearmL")[1] == 90);
        assertEquals(armFrames, arm.frames().size());
    }

    @Test
    public void pingRunsEveryMotorOfTheDevice() {
        // Ping drives all 40 vest motors at 100, then returns to an all-zero frame.
        handler.ping(VEST);
        byte[] full = new byte[40];
        Arrays.fill(full, (byte) 100);
        Poll.until("the ping frame", () -> Arrays.equals(full, lastFrame(vest)));
        Poll.until("the end of the ping", () -> Arrays.equals(new byte[40], lastFrame(vest)));
    }

    @Test
    public void togglePositionIsKeptAcrossARestart() {
        handler.togglePosition(ARM);
        // One toggle turns ForearmL into ForearmR. Quitting and building a new handler keeps that,
        // a second toggle turns it back, and toggling the vest leaves it Vest.
        assertEquals(PositionType.ForearmR.ordinal(), device(ARM).getPosition());
        handler.quit();
        handler = new SdkRequestHandler(app, "test");
        assertEquals(PositionType.ForearmR.ordinal(), device(ARM).getPosition());
        assertTrue(device(ARM).isConnected());
        handler.togglePosition(ARM);
        handler.togglePosition(VEST);
        assertEquals(PositionType.ForearmL.ordinal(), device(ARM).getPosition());
        assertEquals(PositionType.Vest.ordinal(), device(VEST).getPosition());
    }

    @Test
    public void aDisconnectedDeviceReconnectsOnRefreshPairing() {
        // After a disconnect the device stays paired, and refreshPairing connects it again without
        // a new advertisement.
        vest.disconnect();
        assertFalse(device(VEST).isConnected());
        assertTrue(device(VEST).isPaired());
        handler.refreshPairing();
        assertTrue(device(VEST).isConnected());
    }
}
