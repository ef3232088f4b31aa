/*
 * Stand-in for a streaming receiver on the network: a websocket server on one loopback address,
 * port 15881, that accepts the /v2/feedbacks connection and keeps and prints each text message it
 * receives.
 */
package com.evribex.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StandInStreamReceiver extends WebSocketServer {
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private StandInStreamReceiver(String ip) {
        super(new InetSocketAddress(ip, 15881));
        setReuseAddr(true);
    }

    public static StandInStreamReceiver listen(String ip) throws InterruptedException {
        StandInStreamReceiver receiver = new StandInStreamReceiver(ip);
        receiver.start();
        receiver.started.await(5, TimeUnit.SECONDS);
        return receiver;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/v2/feedbacks")) {
            connection.close();
        }
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        messages.add(message);
        System.out.println(getAddress().getHostString() + " received " + message);
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        System.out.println(getAddress().getHostString() + " error " + e);
    }

    public List<String> messages() {
        return messages;
    }
}
