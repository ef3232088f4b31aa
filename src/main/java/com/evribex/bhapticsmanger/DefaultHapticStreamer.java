/*
 * Finds hosts on the device's subnet that accept TCP on the streaming port and records them in
 * hosts. It opens one WebSocket per host in connectionList, either on request or automatically
 * when the saved auto-start flag is set. stream turns a frame of dot points into one JSON submit
 * message and sends it to every open socket; the byte-array overload first keeps only the positive
 * entries as dot points. Socket listeners keep each StreamHost's connected flag and the callback
 * in step with connection state. Both maps are concurrent because scan threads, socket listener
 * threads and callers all touch them.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import com.evribex.bhapticsmanger.utils.NetworkUtils;
import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.StreamHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stream(real-time) haptic events
 */
public class DefaultHapticStreamer implements HapticStreamer {
    public final static String TAG = LogUtils.makeLogTag(DefaultHapticStreamer.class);

    /**
     * Shared by every connect call, so each socket gets the 5-second connection timeout set in the
     * constructor.
     */
    private WebSocketFactory factory;

    private ConfigStore configStore;

    // true when user wants to auto connect and paired before.
    private boolean isAutoStart;

    /**
     * Null until setCallback is called; every use checks for null, so events before then are only
     * logged.
     */
    private HapticStreamer.HapticStreamerCallback callback;

    // { 192.168.0.9 : StreamHost, ... }
    private Map<String, StreamHost> hosts;

    // { 192.168.0.9 : web socket, ... }
    private Map<String, WebSocket> connectionList;

    /**
     * Ten threads run the 254 reachability probes of refreshCandidateIps, so at most ten probes
     * are in flight at once.
     */
    private ExecutorService executor;

    public DefaultHapticStreamer(Context context) {
        WebSocketFactory factory = new WebSocketFactory();
        // connection timeout in milliseconds
        factory.setConnectionTimeout(5000);
        this.factory = factory;
        this.executor = Executors.newFixedThreadPool(10);
        this.callback = null;

        this.hosts = new ConcurrentHashMap<>();
        this.connectionList = new ConcurrentHashMap<>();
        this.configStore = new ConfigStore(context, "config.json");
        // Read back under the same key that setAutoStart writes, so the choice survives a new
        // instance.
        this.isAutoStart = this.configStore.getBoolean("isAutoStart", false);
    }


    @Override
    public boolean canStream() {
        // Only open sockets count; hosts that were discovered but are not connected do not enable
        // streaming.
        return this.connectionList.size() > 0;
    }

    @Override
    public boolean connect(final String host) {
        // check connection
        WebSocket existSocket =  connectionList.get(host);
        // A host already in connectionList is refused so one host never gets a second socket from
        // this object.
        if (existSocket != null) {
            Log.w(TAG, "connect: failed. " + host + " has connection already.");
            return false;
        }

        try {
            Log.d(TAG, "connect to: " + host);
            // The path and query identify this app to the receiving host; the port is the same one
            // probed in refreshCandidateIps.
            WebSocket webSocket =
                    factory.createSocket("ws://" + host + ":15881/v2/feedbacks?app_id=com.evribex.android-streamer&app_name=android-streaming");

            webSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);
                    Log.d(TAG, "onConnected: " + host);
                    // hosts has no entry when connect is called for an address the scan never
                    // found, hence the null check.
                    StreamHost streamHost = hosts.get(host);
                    if(streamHost != null) {
                        streamHost.setConnected(true);
                    }
                    if(callback != null) {
                        callback.onConnect(host);
                    }
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                    // Removing the entry makes canStream and stream stop using the closed socket,
                    // and the cleared connected flag lets the next refreshCandidateIps drop the
                    // host.
                    connectionList.remove(host);
                    StreamHost streamHost = hosts.get(host);
                    if(streamHost != null) {
                        streamHost.setConnected(false);
                    }
                    Log.d(TAG, "onDisconnected: " + host);
                    if(callback != null) {
                        callback.onDisconnect(host);
                    }
                }
            });
            // connect asynchronously and wait for the result; the attempt's thread ends with it
            ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
            // future.get() blocks the caller until the handshake succeeds or fails; a failure
            // surfaces as an exception, is logged, and the method returns false without adding the
            // host.
            Future<WebSocket> future = webSocket.connect(connectExecutor);
            connectExecutor.shutdown();
            connectionList.put(host, future.get());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "connect: " + e.getMessage(), e);
        }
        return false;
    }

    @Override
    public boolean disconnect(String host) {
        if(this.connectionList.containsKey(host)) {
            // The socket leaves the map before it is closed, so stream stops using it at once;
            // onDisconnected later removes the same key again, which has no effect.
            WebSocket ws = this.connectionList.remove(host);
            try {
                ws.disconnect();
                return true;
            } catch (Exception e) {
                Log.w(TAG, "disconnect: " + e.getMessage(), e);
            }
        }
        return false;
    }

    @Override
    public void dispose() {
        // Each socket is closed on its own so one failure does not stop the rest; the map is
        // cleared afterwards either way, and the scan pool's threads end.
        for (WebSocket socket : connectionList.values()) {
            Log.d(TAG, "dispose() ");
            try {
                socket.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "dispose: ", e);
            }
        }
        connectionList.clear();
        executor.shutdownNow();
    }

    @Override
    public boolean getAutoStart() {
        return isAutoStart;
    }

    @Override
    public Collection<StreamHost> getHosts() {
        // The result is a live view of the concurrent map, so it reflects hosts that later scans
        // add or remove.
        return hosts.values();
    }

    @Override
    public void refreshCandidateIps() {
        String mySubnet = NetworkUtils.getMySubnet();

        List<String> hostsToRemove = new ArrayList<String>();
        // Connected hosts are kept so an open stream keeps its StreamHost; the others are
        // forgotten and must be found again by the scan.
        for (StreamHost aHost : hosts.values()) {
            // drop hosts without a connection
            if(!aHost.isConnected()) {
                hostsToRemove.add(aHost.getIp());
            }
        }
        for (String ip : hostsToRemove) {
            hosts.remove(ip);
        }

        // Pruning has already happened at this point, so with no subnet the stale hosts are still
        // dropped and no probes are sent.
        if(mySubnet == null) {
            return;
        }

        for (int i = 1; i < 255; i++) {
            final String host = mySubnet + i;
            try {
                // The Future is discarded; results reach callers only through the hosts map and
                // the callback.
                this.executor.submit(new Callable<String>() {
                    @Override
                    public String call() {
                        Log.v(TAG, "refreshCandidateIps() checking : " + host);

                        // Already known -> next
                        if (hosts.containsKey(host)) {
                            return null;
                        }

                        // Hosts kept by the pruning step were skipped above, so onDiscover and
                        // auto-connect fire only for hosts that are new to this scan.
                        if (NetworkUtils.isReachableByTcp(host, 15881)) { // check tcp reachable
                            if (!hosts.containsKey(host)) {
                                hosts.put(host, new StreamHost(host));
                            }

                            // just discovered
                            if (callback != null) {
                                callback.onDiscover(host);
                            }
                            Log.i(TAG, "refreshCandidateIps() found : " + host);

                            // autoConnect
                            if(isAutoStart) {
                                Log.i(TAG, "try connect(): " + host);
                                // connect blocks this pool thread during the handshake, holding
                                // one of the ten probe slots until it returns.
                                connect(host);
                            }

                        }
                        return null;
                    }
                });

            } catch (Exception ex) {
                // submit can be rejected once dispose has shut the pool down; that address is then
                // skipped and only logged.
                Log.i(TAG, "checkHosts: ", ex);
            }

        }
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        this.isAutoStart = autoStart;
        // Saved at once so the next constructor call starts with this value.
        this.configStore.setBoolean("isAutoStart", this.isAutoStart);

        // Turning auto-start off closes every open socket, while turning it on connects nothing
        // until a later scan finds hosts.
        if(!isAutoStart) {
            for(String host : connectionList.keySet()) {
                disconnect(host);
            }
        }
    }

    @Override
    public void setCallback(HapticStreamerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stream(PositionType pos, List<DotPoint> array) {
        // a json structure is...
        //submit: [{ // a submit list.
        //        key: 'arm.left',
        //        type: 'frame',
        //        frame: { // a frame object. equals type, pathPoints, dotPoints.
        //            durationMillis: 100,
        //            position: 'Left', // or LeftFoot(LeftLeg), LeftHand(LeftArm), RightLeg(LeftFoot) ...
        //            pathPoints: [PathPoint],
        //            dotPoints: [DotPoint]
        //        }
        //    }],
        //    register: []
        //}
        if(!canStream()) {
            Log.v(TAG, "stream: ignore no connected evriBex Player." + pos);
            return;
        }

        try {
            // Builds the structure shown above for a single position, with duration fixed at 100
            // ms and an empty pathPoints list.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", pos.toString());
            jsonObject.put("type", "frame");
            JSONObject subFrame = new JSONObject();
            subFrame.put("durationMillis", 100);
            subFrame.put("position", pos.toString());

            subFrame.put("pathPoints", EMPTY_JSON_ARRAY);

            JSONArray dotPoints = new JSONArray();
            for (DotPoint dotPoint : array) {
                JSONObject dotPointJSON = new JSONObject();
                dotPointJSON.put("index", dotPoint.getIndex());
                dotPointJSON.put("intensity", dotPoint.getIntensity());
                dotPoints.put(dotPointJSON);
            }
            subFrame.put("dotPoints", dotPoints);
            jsonObject.put("frame", subFrame);
            JSONObject root = new JSONObject();
            JSONArray submitArray = new JSONArray(Arrays.asList(jsonObject));
            root.put("submit", submitArray);
            root.put("register", EMPTY_JSON_ARRAY);

            // The message is serialized once, and the same text goes to every socket.
            String messageToSend = root.toString();
            for (WebSocket socket : connectionList.values()) {
                // A failed send is logged per socket, so the other hosts still receive the frame.
                try {
                    socket.sendText(messageToSend);
                } catch (Exception e) {
                    Log.w(TAG, "stream: failed to send " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "stream: error, " + e.getMessage(), e);
        }
    }

    @Override
    public void stream(PositionType pos, byte[] array) {
        if(!canStream()) {
            Log.v(TAG, "stream: ignore no connected evriBex Player." + pos);
            return;
        }

        List<DotPoint> dotPoints = new ArrayList<>();
        Log.v(TAG, "stream: " + pos);
        // byte is signed, so zero and any entry with the high bit set are skipped; the array index
        // becomes the dot index. For example, [0, 50, 0, 100] yields the dot points (1, 50) and
        // (3, 100).
        for(int i =0; i <array.length; i++) {
            if(array[i] > 0 ) {
                dotPoints.add(new DotPoint(i, array[i]));
            }
        }
        stream(pos, dotPoints);
    }

    /**
     * Used only as a value for pathPoints and register and never added to, so every stream call
     * can share it.
     */
    private static JSONArray EMPTY_JSON_ARRAY = new JSONArray();

}
