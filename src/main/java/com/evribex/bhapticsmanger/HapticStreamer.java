/*
 * The contract for pushing motor values to streaming hosts on the network. An implementation finds
 * and connects hosts, reports discovery, connection and disconnection by host string, keeps an
 * auto-start setting and streams a position either as dot points or as raw bytes.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.service.StreamHost;

import java.util.Collection;
import java.util.List;

public interface HapticStreamer {
    interface HapticStreamerCallback {
        void onDiscover(String host);

        void onConnect(String host);

        void onDisconnect(String host);
    }

    boolean canStream();

    boolean connect(String host);

    boolean disconnect(String host);

    void dispose();

    boolean getAutoStart();

    Collection<StreamHost> getHosts();

    void refreshCandidateIps();

    void setAutoStart(boolean autoStart);

    void setCallback(HapticStreamerCallback callback);

    void stream(PositionType pos, List<DotPoint> array);

    void stream(PositionType pos, byte[] array);
}
