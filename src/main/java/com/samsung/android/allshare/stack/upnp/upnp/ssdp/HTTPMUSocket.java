/*
 * Wraps a multicast socket that joins a group on the interface owning a bind address, receives
 * datagrams from that group and sends text to it. open() calls close() first, binds a reusable
 * socket to the wildcard address on the given port, then joins the group. The group address it
 * stores is also where send() delivers, so send and post rely on a prior open(). close() tries to
 * leave the group and closes the socket even when that fails. The NetworkInterface set through
 * setNetworkInterface is only kept for callers, and receive() tags packets with the socket's own
 * multicast interface instead.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import com.samsung.android.allshare.stack.upnp.http.HTTPRequest;
import com.samsung.android.allshare.stack.util.DLog;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

public class HTTPMUSocket {
    private final String mTag = this.getClass().getSimpleName();

    private InetSocketAddress mSsdpMultiGroup = null;
    private MulticastSocket mSsdpMultiSock = null;
    private NetworkInterface mSsdpMultiIf = null;
    protected InetAddress mBindAddress = null;
    private NetworkInterface mNetworkInterface = null;

    public NetworkInterface getNetworkInterface() {
        return mNetworkInterface;
    }

    public void setNetworkInterface(NetworkInterface ni) {
        mNetworkInterface = ni;
    }

    public InetAddress getMulticastInetAddress() {
        // Throws NullPointerException until open() has stored a group.
        return mSsdpMultiGroup.getAddress();
    }

    public boolean open(String joinAddress, int port, InetAddress bindAddr) {
        boolean result = true;
        // Any earlier socket is released first, so calling open again with new arguments leaves no
        // socket bound from before.
        close();
        try {
            mSsdpMultiSock = new MulticastSocket(null);
            // Reuse has to be set before bind so several sockets on the host can bind the same
            // port.
            mSsdpMultiSock.setReuseAddress(true);

            // InetSocketAddress(port) is the wildcard address, so group datagrams arriving on any
            // interface reach the socket; bindAddr only picks the interface used for the join.
            InetSocketAddress bindSockAddr = new InetSocketAddress(port);
            mSsdpMultiSock.bind(bindSockAddr);
            mSsdpMultiGroup = new InetSocketAddress(joinAddress, port);
            // A null bindAddr makes this lookup throw, which the generic catch turns into false.
            mSsdpMultiIf = NetworkInterface.getByInetAddress(bindAddr);
            mSsdpMultiSock.joinGroup(mSsdpMultiGroup, mSsdpMultiIf);
            // Stored only after a successful join; send() uses it to choose the outgoing
            // interface.
            mBindAddress = bindAddr;
        } catch (BindException e) {
            if (bindAddr != null) {
                DLog.v(mTag, "open", "fail to bind to: " + bindAddr);
            } else if (mBindAddress != null) {
                DLog.v(mTag, "open", "fail to bind to: " + mBindAddress.getHostAddress());
            } else {
                DLog.v(mTag, "open", "fail to bind invalid argument.");
            }
            result = false;
        } catch (Exception e) {
            DLog.w(mTag, "open", "open Exception ", e);
            result = false;
        }
        if (result == false && mSsdpMultiSock != null) {
            // A socket that could not bind or join is closed, so it holds no port.
            mSsdpMultiSock.close();
            mSsdpMultiSock = null;
        }
        return result;
    }

    public boolean close() {
        boolean result = true;
        if (mSsdpMultiSock != null) {
            try {
                // If leaveGroup throws, the socket is still closed and cleared, and false is
                // returned.
                mSsdpMultiSock.leaveGroup(mSsdpMultiGroup, mSsdpMultiIf);
                DLog.d(mTag, "close", "Call: Datagram.close()");
            } catch (Exception e) {
                DLog.w(mTag, "close", "close Exception ", e);
                result = false;
            } finally {
                mSsdpMultiSock.close();
                mSsdpMultiSock = null;
            }
        }
        return result;
    }

    /**
     * Sends from a new short-lived socket rather than the listening one. It binds to
     * bindAddr:bindPort when both are given, and otherwise uses an ephemeral port on the interface
     * of the last successful open. The socket is closed on every path, and false is returned on
     * any failure.
     */
    public boolean send(String msg, String bindAddr, int bindPort) {
        MulticastSocket msock = null;
        try {
            if (bindAddr != null && bindPort > 0) {
                msock = new MulticastSocket(null);
                msock.bind(new InetSocketAddress(bindAddr, bindPort));
            } else {
                msock = new MulticastSocket();
                if (mBindAddress != null)
                    msock.setInterface(mBindAddress);
            }
            // getBytes encodes with the platform default charset.
            byte[] data = msg.getBytes();
            DatagramPacket dgmPacket = new DatagramPacket(data, data.length, mSsdpMultiGroup);
            // A time-to-live of 4 limits how many router hops the multicast datagram may cross.
            msock.setTimeToLive(4);
            msock.send(dgmPacket);
            msock.close();
        } catch (BindException e) {
            if (msock != null) 
                msock.close();
            
            if (bindAddr != null) {
                DLog.v(mTag, "send", "fail to bind to: " + bindAddr);
            } else if (mBindAddress != null) {
                DLog.v(mTag, "send", "fail to bind to: " + mBindAddress.getHostAddress());
            } else {
                DLog.v(mTag, "send", "fail to bind invalid argument.");
            }
            return false;
        } catch (Exception e) {
            if (msock != null) 
                msock.close();
            
            DLog.w(mTag, "send", "send Exception ", e);
            return false;
        }
        
        return true;
    }

    public boolean post(HTTPRequest req) {
        // A null address and port -1 choose the ephemeral-socket branch of send.
        return send(req.toString(), null, -1);
    }

    /**
     * Never returns null. When there is no open socket, or the receive fails, the packet comes
     * back unfilled and without a timestamp.
     */
    public SSDPPacket receive() {
        // A datagram longer than 1024 bytes is cut to the buffer size.
        byte[] ssdvRecvBuf = new byte[1024];
        SSDPPacket recvPacket = new SSDPPacket(ssdvRecvBuf, ssdvRecvBuf.length);

        try {
            if (mSsdpMultiSock != null && mSsdpMultiSock.isClosed() == false) {
                mSsdpMultiSock.receive(recvPacket.getDatagramPacket());
                recvPacket.setTimeStamp(System.currentTimeMillis());
                recvPacket.setNetworkInterface(mSsdpMultiSock.getNetworkInterface());
            }
        } catch (Exception e) {
            DLog.w(mTag, "receive", "receive Exception", e);
        }

        return recvPacket;
    }
}
