package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NotifySendSocket extends HTTPUSocket {
    private String mJoinAddressStr = "";
    private InetAddress mJoinAddr = null;
    private int mJoinPort = 0;
    private DiscoveryInfo mInfo = null;

    /**
     * Returns null, with the socket it opened closed, when joinAddr cannot be resolved, is not
     * multicast, or is in a different IP family from bindAddr.
     */
    static public NotifySendSocket createSSDPNotifySocket(String joinAddr, int port, InetAddress bindAddr) {
        NotifySendSocket created = new NotifySendSocket(joinAddr, port, bindAddr);
        NotifySendSocket socket = created;
        try {
            socket.mJoinAddr = InetAddress.getByName(joinAddr);
            // Only multicast join addresses of the same IP family as the bind address are accepted.
            if (socket.mJoinAddr.isMulticastAddress() == false) {
                socket = null;
            } else if (socket.mJoinAddr instanceof Inet4Address && bindAddr instanceof Inet4Address == false) {
                socket = null;
            } else if (socket.mJoinAddr instanceof Inet6Address && bindAddr instanceof Inet6Address == false) {
                socket = null;
            }
        } catch (UnknownHostException e) {
            socket = null;
        }

        if (socket == null) {
            created.close();
        }
        return socket;
    }

    private NotifySendSocket(String joinAddr, int port, InetAddress bindAddr) {
        mJoinAddressStr = joinAddr;
        mJoinPort = port;
        // Port 0 binds an ephemeral port. If open fails the socket stays null and later posts send
        // nothing.
        open(bindAddr, 0);
    }

    public boolean post(SSDPNotifyRequest req) {
        // The host is reset to the group on every post, replacing any value the caller set.
        req.setHost(mJoinAddressStr, mJoinPort);
        return post(mJoinAddr, mJoinPort, req.toString());
    }

    public void setDiscoveryInfo(DiscoveryInfo info) {
        mInfo = info;
    }

    public DiscoveryInfo getDiscoveryInfo() {
        return mInfo;
    }
}
