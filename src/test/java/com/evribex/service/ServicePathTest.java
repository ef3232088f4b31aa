/*
 * Checks both ways SdkRequestHandler can start. With no service in the package manager it runs in
 * legacy mode on EvribexModule's shared player. With StandInEvribexService installed, calls go
 * through the bound service, once the main looper has run the binding. The service path is checked
 * for registering and playing patterns and dots, the device list, turning everything off, keeping
 * each app name's keys apart, the neutral answers given before binding and unbinding on quit.
 */
package com.evribex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evribex.Poll;
import com.evribex.bhapticsmanger.EvribexModule;
import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.stubs.StandInEvribexService;
import com.evribex.stubs.StandInTactDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Both starts of SdkRequestHandler: in-process when the service is absent, through
 * EvribexServiceClient and the stand-in service when it is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicePathTest {
    /**
     * One Head dot at index 3 with intensity 0.5 from 0 to 5000 ms, which later reads back as 50
     * in the Head status.
     */
    private static final String TACT = "{\"project\":{\"tracks\":[{\"effects\":[{\"startTime\":0,\"offsetTime\":5000,"
            + "\"modes\":{\"Head\":{\"mode\":\"DOT_MODE\",\"dotMode\":{\"feedback\":[{\"startTime\":0,\"endTime\":5000,"
            + "\"pointList\":[{\"index\":3,\"intensity\":0.5}]}]}}}}]}]}}";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper lets the queued binding finish; without it the handler is still
     * unbound, as the last test shows.
     */
    private SdkRequestHandler bound(String appName) {
        SdkRequestHandler handler = new SdkRequestHandler(app, appName);
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    @Test
    public void withoutTheServiceItRunsInProcess() {
        List<Integer> states = new ArrayList<>();
        // With no service present, the client reports state 3 once, during construction.
        new EvribexServiceClient(app, (state, message) -> states.add(state));
        assertEquals(List.of(3), states);

        SdkRequestHandler handler = new SdkRequestHandler(app, "game");
        assertTrue(handler.isLegacyMode());
        handler.submitDot("hit", "Head", new int[]{2}, new int[]{30}, 5000);
        // In legacy mode the key is played under its bare name on the module's shared player.
        assertTrue(EvribexModule.getHapticPlayer().isPlaying("hit"));
    }

    @Test
    public void withTheServiceEveryCallGoesThroughIt() {
        StandInTactDevice arm = new StandInTactDevice(app, "TactForearmR", "AA:00:00:00:00:02", 70);
        arm.advertise();
        StandInEvribexService.install(app);
        SdkRequestHandler handler = bound("game");
        assertFalse(handler.isLegacyMode());

        handler.register("hit", TACT);
        assertTrue(handler.isRegistered("hit"));
        // Plays "hit" under the same alternate key, with intensity and duration 1 and no offset.
        handler.submitRegistered("hit", "hit", 1, 1, 0, 0);
        assertTrue(handler.isPlaying("hit"));
        // The registered 0.5 intensity shows up as 50 at Head index 3.
        Poll.until("the pattern", () -> handler.getPositionStatus("Head")[3] == 50);

        handler.submitDot("dot", "VestFront", new int[]{7}, new int[]{60}, 5000);
        Poll.until("the dot", () -> handler.getPositionStatus("VestFront")[7] == 60);

        // The one advertised forearm is listed as connected with its battery of 70, with no
        // connect call in this test.
        List<SimpleEvribexDevice> devices = handler.getDeviceList();
        assertEquals(1, devices.size());
        assertEquals("TactForearmR", devices.get(0).getName());
        assertTrue(devices.get(0).isConnected());
        assertEquals(70, devices.get(0).getBattery());

        handler.turnOffAll();
        assertFalse(handler.isAnythingPlaying());
        // Turning everything off stops all playback but keeps the handler on the service path.
        assertFalse(handler.isLegacyMode());
    }

    @Test
    public void appNamesKeepTheirKeysApart() {
        StandInEvribexService.install(app);
        SdkRequestHandler handler = bound("first");
        handler.register("hit", TACT);
        // Keys are scoped by app name, so "hit" is found again only after switching back to
        // "first".
        handler.updateAppName("second");
        assertFalse(handler.isRegistered("hit"));
        handler.updateAppName("first");
        assertTrue(handler.isRegistered("hit"));
    }

    @Test
    public void callsBeforeBindingReturnNeutralValuesAndQuitUnbinds() {
        StandInEvribexService.install(app);
        // Without idling the looper the handler is not yet bound. The register is lost, and the
        // reads give twenty zero bytes and an empty device list.
        SdkRequestHandler handler = new SdkRequestHandler(app, "game");
        handler.register("hit", TACT);
        assertFalse(handler.isRegistered("hit"));
        assertArrayEquals(new byte[20], handler.getPositionStatus("Head"));
        assertTrue(handler.getDeviceList().isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(handler.isLegacyMode());
        handler.quit();
        // Quitting after binding is expected to unbind exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
