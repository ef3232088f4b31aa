package com.evribex.bhapticsmanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evribex.Poll;
import com.evribex.service.StreamHost;
import com.evribex.stubs.StandInStreamReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The in-process start and network streaming through SdkRequestHandler, with a stand-in receiver
 * on 127.0.0.1 (the pom sets evribex.subnet to 127.0.0.).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInStreamReceiver receiver;
    private SdkRequestHandler handler;

    @Before
    public void setUp() throws Exception {
        receiver = StandInStreamReceiver.listen("127.0.0.1");
        handler = new SdkRequestHandler(app, "test");
    }

    @After
    public void tearDown() throws Exception {
        // WebSocketServer.stop takes a timeout in milliseconds, so this waits up to one second for
        // open connections to close before the next test binds the same port.
        receiver.stop(1000);
    }

    /**
     * True only when exactly one host is listed, it has this IP and it reports connected; a second
     * discovered host makes this false.
     */
    private boolean connected(String ip) {
        List<StreamHost> hosts = handler.getStreamingHosts();
        return hosts.size() == 1 && hosts.get(0).getIp().equals(ip) && hosts.get(0).isConnected();
    }

    /**
     * Matches by substring on each kept message, so the JSON must use this exact field order and
     * spacing. For example, ("VestFront", 2, 60) needs "key":"VestFront" and
     * "dotPoints":[{"index":2,"intensity":60}], which is a single dot in the array.
     */
    private boolean received(String position, int index, int intensity) {
        for (String message : receiver.messages()) {
            if (message.contains("\"key\":\"" + position + "\"")
                    && message.contains("\"dotPoints\":[{\"index\":" + index + ",\"intensity\":" + intensity + "}]")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void streamingFindsConnectsSendsAndStops() throws Exception {
        // A fresh handler starts with streaming off, and the first toggle turns it on.
        assertFalse(handler.isStreamingEnable());
        handler.toggleStreamingEnable();
        assertTrue(handler.isStreamingEnable());
        Poll.until("the connected host", () -> connected("127.0.0.1"));

        // One dot at index 2 with intensity 60 for 5000 ms; the key "k" is not part of the match
        // in received.
        handler.submitDot("k", "VestFront", new int[]{2}, new int[]{60}, 5000);
        Poll.until("the streamed frame", () -> received("VestFront", 2, 60));

        // The second toggle turns streaming off, and the receiver is expected to lose every
        // connection.
        handler.toggleStreamingEnable();
        assertFalse(handler.isStreamingEnable());
        Poll.until("the disconnect", () -> receiver.getConnections().isEmpty());
        assertFalse(new DefaultHapticStreamer(app).getAutoStart());
        handler.toggleStreamingEnable();
        assertTrue(new DefaultHapticStreamer(app).getAutoStart());
    }

    @Test
    public void autoStartOffDropsEveryConnection() {
        DefaultHapticStreamer streamer = new DefaultHapticStreamer(app);
        assertTrue(streamer.connect("127.0.0.1"));
        streamer.setAutoStart(false);
        Poll.until("the disconnect", () -> receiver.getConnections().isEmpty());
        assertFalse(streamer.canStream());
    }
}
