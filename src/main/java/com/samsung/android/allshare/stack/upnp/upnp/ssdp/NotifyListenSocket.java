/*
 * Runs a background thread that takes datagrams from the multicast group the parent class opened.
 * Each packet whose host is set gets this socket's interface and a fresh timestamp, and is passed
 * to the listener together with the stored discovery info. Call open() and then start(); stop()
 * clears the thread field and closes the socket, which ends the loop. Setting the listener and
 * delivering to it are both synchronized on this object, so a new listener waits for any delivery
 * in progress.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import com.samsung.android.allshare.stack.upnp.upnp.device.ISSDPListener;
import com.samsung.android.allshare.stack.util.DLog;

import java.net.InetAddress;

public class NotifyListenSocket extends HTTPMUSocket implements Runnable {

    private static final String TAG = "NotifyListenSocket";
    private String mSSDPJoinAddress = "";
    private ISSDPListener mNotifyListener = null;
    private volatile Thread mDeviceNotifyThread = null;
    private DiscoveryInfo mInfo = null;

    synchronized public void setNotifiyListener(ISSDPListener listener) {
        mNotifyListener = listener;
    }

    protected synchronized void notifyEvent(DiscoveryInfo info, SSDPPacket packet) {
        if (mNotifyListener != null)
            mNotifyListener.onSSDPReceived(info, packet);
    }

    @Override
    public boolean open(String joinAddress, int port, InetAddress bindAddr) {
        // Kept only for the thread name built in start(), so open() should come before start().
        mSSDPJoinAddress = joinAddress;
        DLog.d(TAG, "open", "Open Discovery Listen: ");
        return super.open(joinAddress, port, bindAddr);
    }

    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();
        Thread.yield();
        // The loop runs only while mDeviceNotifyThread refers to this thread. When stop() clears
        // it or a new start() replaces it, the old thread exits after its current receive returns;
        // volatile makes that change visible here.
        while (mDeviceNotifyThread != null && thisThread != null) {
            if (mDeviceNotifyThread.equals(thisThread) == false)
                break;

            SSDPPacket packet = receive();
            if (packet != null) {
                if (packet.getHost() != null) {
                    // Replaces the interface receive() took from the socket with the one set on
                    // this object.
                    packet.setNetworkInterface(getNetworkInterface());
                    packet.setTimeStamp(System.currentTimeMillis());
                    notifyEvent(mInfo, packet);
                } else {
                    DLog.d(TAG, "run", "Invalid SSDP HOST: " + packet.getHost());
                }
            }
        }
    }

    public void start() {
        mDeviceNotifyThread = new Thread(this);
        DLog.d(TAG, "start", "Start Discovery Listen: ");
        mDeviceNotifyThread.setName("Discovery Listen" + mBindAddress + "#" + mSSDPJoinAddress);
        mDeviceNotifyThread.start();
    }

    public void stop() {
        // The field is cleared before close(), so once closing makes the blocked receive return,
        // the next loop check ends the thread.
        mDeviceNotifyThread = null;
        DLog.d(TAG, "stop", "Call: HTTPMUSocket.close()");
        close();
    }

    public void setDiscoveryInfo(DiscoveryInfo info) {
        mInfo = info;
    }

    public DiscoveryInfo getDiscoveryInfo() {
        return mInfo;
    }
}
