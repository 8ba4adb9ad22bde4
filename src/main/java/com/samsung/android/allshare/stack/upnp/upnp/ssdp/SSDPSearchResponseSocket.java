/*
 * Receives replies to search requests on one UDP socket and passes each packet, together with this
 * socket's discovery settings, to a listener. start sets a receive timeout from the MX value and
 * launches a thread that runs the receive loop. stop clears the thread field so that loop exits.
 * The post overloads send search requests and responses through the inherited post.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import com.samsung.android.allshare.stack.upnp.upnp.device.ISSDPListener;
import com.samsung.android.allshare.stack.util.DLog;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class SSDPSearchResponseSocket extends HTTPUSocket implements Runnable
{
    private ISSDPListener mSearchResponseListener = null;
    /**
     * Volatile so the listener thread sees stop() clearing it; run keeps looping only while this
     * field names the running thread.
     */
    private volatile Thread mDeviceSearchResponseThread = null;
    private DiscoveryInfo mInfo = null;

    public SSDPSearchResponseSocket()
    {
        mSearchResponseListener = null;
    }

    public void setSearchResponseListener(ISSDPListener listener)
    {
        mSearchResponseListener = listener;
    }

    protected void notifySearchResponse(SSDPPacket ssdpPacket)
    {
        if (mSearchResponseListener != null) {
            mSearchResponseListener.onSSDPReceived(mInfo, ssdpPacket);
        }
    }

    @Override
    public void run()
    {
        Thread thisThread = Thread.currentThread();
        // The identity check also ends an older thread once start has replaced the field with a
        // new one.
        while ((mDeviceSearchResponseThread != null) && (thisThread != null) && mDeviceSearchResponseThread.equals(thisThread) == true)
        {
            Thread.yield();
   
            SSDPPacket packet = receive();
            // A null from receive ends the listener thread.
            if (packet == null)
                break;
			
            notifySearchResponse(packet);
        }
    }
	
    /**
     * The timeout is mx seconds converted to milliseconds, so mx 5 gives 5000, and mx 0 means no
     * timeout. No thread starts when the socket is missing or closed, or when setting the timeout
     * fails.
     */
    public void start(int mx)
    {
        DatagramSocket sock = getSocket();
        if (sock == null || sock.isClosed() == true) {
            return;
        }
        
        int timeoutMillis = mx*1000;
        try {
            sock.setSoTimeout(timeoutMillis);
            mDeviceSearchResponseThread = new Thread(this);
            mDeviceSearchResponseThread.setName("Search Response Listener");
            mDeviceSearchResponseThread.start();
        } catch (SocketException e) {
        	DLog.w("SSDPSearchResponseSocket", "start", "SocketException - ", e);
        }
    }
	
    /**
     * Takes effect only after the receive call in progress returns.
     */
    public void stop() {
        mDeviceSearchResponseThread = null;
    }

    public boolean post(InetAddress destAddr, int destPort, SSDPSearchResponse res)
    {   
        return post(destAddr, destPort, res.getHeader());
    }

    public boolean post(InetAddress destAddr, int destPort, SSDPSearchRequest req)
    {
        return post(destAddr, destPort, req.toString());
    }

    public void setDiscoveryInfo(DiscoveryInfo info) {
        mInfo = info;
    }

    public DiscoveryInfo getDiscoveryInfo() {
        return mInfo;
    }
}
