/*
 * Holds search sockets and applies listener setting, start and stop to each one. The post methods
 * send search requests from every socket to each multicast address in that socket's discovery
 * settings on port 1900. A pair whose address families differ is skipped, and only the outcome of
 * the last send is returned.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import com.samsung.android.allshare.stack.upnp.upnp.device.ISSDPListener;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class SSDPSearchResponseSocketList extends ArrayList<SSDPSearchResponseSocket>
{
    private static final long serialVersionUID = 1L;
    
    public void setSearchResponseListener(ISSDPListener listener)
    {
        for (SSDPSearchResponseSocket sock : this) {
            sock.setSearchResponseListener(listener);
        }
    }

    public void start(int mx)
    {
        for (SSDPSearchResponseSocket sock : this) {
            sock.start(mx);
        }
    }

    public void stop()
    {
        for (SSDPSearchResponseSocket sock : this) {
            sock.stop();
        }
    }

    /**
     * Returns false for a null request and true for an empty list; otherwise it returns the result
     * of the last attempt. One request object is reused, and its host header is rewritten before
     * each send.
     */
    public boolean post(SSDPSearchRequest req)
    {   
        boolean ret = true;
        if (req == null) {
            ret = false;
        } else {
            for (SSDPSearchResponseSocket sock : this) {
                if (sock != null) {
                    DiscoveryInfo info = sock.getDiscoveryInfo();
                    String[] multicastAddrs = info.getMulticastAddressList();
                    for (String addr : multicastAddrs) {
                        ret = post(sock, req, addr, 1900);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * For each socket and multicast address, sends a search for "upnp:rootdevice" and then one
     * search per configured target. Returns false when nothing is sent.
     */
    public boolean postAllSearchTarget()
    {
        boolean ret = false;
        for (SSDPSearchResponseSocket sock : this) {
            if (sock != null) {
                DiscoveryInfo info = sock.getDiscoveryInfo();
                String[] targetList = info.getSearchDeviceTargetList();
                String[] multicastAddrs = info.getMulticastAddressList();
                for (String addr : multicastAddrs) {
                    {
                        SSDPSearchRequest req = new SSDPSearchRequest("upnp:rootdevice", 5);
                        ret = post(sock, req, addr, 1900);
                    }
                    for (String target : targetList) {
                        SSDPSearchRequest req = new SSDPSearchRequest(target, 5);
                        ret = post(sock, req, addr, 1900);
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Sends only when the destination and the socket's local address are both IPv4 or both IPv6,
     * so an IPv6 group is never sent from an IPv4 socket. An unresolvable destination or a family
     * mismatch returns false.
     */
    private boolean post(SSDPSearchResponseSocket sock, SSDPSearchRequest req, String destAddr, int port)
    {
        boolean ret = false;

        if (null != req) {
            try {
                InetAddress dest = InetAddress.getByName(destAddr);
                InetAddress local = sock.getLocalAddress();
                if(dest instanceof Inet4Address && local instanceof Inet4Address) {
                    // The host header names the actual destination and port of this send.
                    req.setHost(destAddr, port);
                    ret = sock.post(dest, port, req);
                } else if(dest instanceof Inet6Address && local instanceof Inet6Address) {
                    req.setHost(destAddr, port);
                    ret = sock.post(dest, port, req);
                }
            } catch (UnknownHostException e) {
            }
        } 
        return ret;
    }
}
