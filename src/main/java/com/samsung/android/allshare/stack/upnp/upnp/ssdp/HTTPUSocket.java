/*
 * Owns one unicast datagram socket bound to a given local address and port, used to post text to a
 * destination and to receive single datagrams as SSDP packets. open() closes any earlier socket
 * first, and post and receive use whatever socket open() left in place. The stored
 * NetworkInterface is only attached to received packets.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import com.samsung.android.allshare.stack.util.DLog;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;

public class HTTPUSocket {
    private final String mTag = this.getClass().getSimpleName();

    private DatagramSocket mSsdpUniSock = null;
    private NetworkInterface mNetworkInterface = null;

    protected DatagramSocket getSocket() {
        return mSsdpUniSock;
    }

    public InetAddress getLocalAddress() {
        return mSsdpUniSock == null ? null : mSsdpUniSock.getLocalAddress();
    }

    public NetworkInterface getNetworkInterface() {
        return mNetworkInterface;
    }

    public void setNetworkInterface(NetworkInterface ni) {
        mNetworkInterface = ni;
    }

    public boolean open(InetAddress bindAddr, int bindPort) {
        boolean result = true;

        close();
        try {
            // Port 0 takes an ephemeral port, and a null address binds the wildcard address.
            mSsdpUniSock = new DatagramSocket(bindPort, bindAddr);
            mSsdpUniSock.setReuseAddress(true);
        } catch (BindException e) {
            // A bind failure, such as a port already in use, returns false without logging.
            result = false;
        } catch (Exception e) {
            DLog.w(mTag, "open", "open Exception", e);
            result = false;
        }

        return result;
    }

    public boolean close() {
        boolean result = true;

        if (mSsdpUniSock != null) {
            try {
                mSsdpUniSock.close();
                mSsdpUniSock = null;
            } catch (Exception e) {
                DLog.w(mTag, "close", "close Exception", e);
                result = false;
            }
        }
        return result;
    }

    /**
     * The message is encoded with the platform default charset; any send error is logged and gives
     * false.
     */
    public boolean post(InetAddress dest, int port, String msg) {
        boolean result;
        try {
            byte[] packet = msg.getBytes();
            DatagramPacket dgmPacket = new DatagramPacket(packet, packet.length, dest, port);

            if (mSsdpUniSock != null) {
                mSsdpUniSock.send(dgmPacket);
            }
            result = true;
        } catch (Exception e) {
            DLog.w(mTag, "post", "post Exception", e);
            result = false;
        }

        return result;
    }

    /**
     * Blocks until a datagram arrives or the socket timeout expires. It returns null on timeout or
     * on any error, including when no socket is open, and cuts datagrams to 1024 bytes.
     */
    public SSDPPacket receive() {
        byte[] ssdvRecvBuf = new byte[1024];
        SSDPPacket recvPacket = new SSDPPacket(ssdvRecvBuf, ssdvRecvBuf.length);

        try {
            mSsdpUniSock.receive(recvPacket.getDatagramPacket());
            recvPacket.setTimeStamp(System.currentTimeMillis());
            recvPacket.setNetworkInterface(getNetworkInterface());
        } catch (SocketTimeoutException e) {
            recvPacket = null;
        } catch (Exception e) {
            DLog.w(mTag, "receive", "receive Exception", e);
            recvPacket = null;
        }

        return recvPacket;
    }
}
