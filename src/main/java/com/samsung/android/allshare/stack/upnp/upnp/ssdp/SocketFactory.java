/*
 * Creates the SSDP sockets for each configured discovery setting: search sockets, notify send
 * sockets and notify listen sockets. Each creator takes local addresses from every interface when
 * the interface name is "*", or from the named interface otherwise. It drops loopback and
 * link-local addresses the setting does not allow. Listen sockets are also recorded through weak
 * references so cleanup can stop those still reachable. All public methods synchronize on the
 * factory, so settings cannot change during a creation loop.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import android.util.Pair;

import com.samsung.android.allshare.stack.upnp.upnp.device.ISSDPListener;
import com.samsung.android.allshare.stack.upnp.util.NetworkUtils;
import com.samsung.android.allshare.stack.util.DLog;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class SocketFactory {

    private static final String TAG = "SocketFactory";

    /**
     * An empty array by default, so creators return empty results. A null set through
     * setDiscoveryInfo makes them log a warning and return empty results as well.
     */
    private DiscoveryInfo[] mDiscoveryInfoList = new DiscoveryInfo[0];

    /**
     * Weak references let a listen socket that nothing else holds be collected; cleanup skips such
     * entries.
     */
    private ArrayList<WeakReference<NotifyListenSocket>> mSSDPListenSocketPool = 
            new ArrayList<WeakReference<NotifyListenSocket>>();

    public synchronized void setDiscoveryInfo(DiscoveryInfo[] discoveryInfoList) {
        mDiscoveryInfoList = discoveryInfoList;
    }

    public synchronized DiscoveryInfo[] getDiscoveryInfo() {
        return mDiscoveryInfoList;
    }

    /**
     * Builds one search socket per allowed local address, bound to an ephemeral port (0).
     * Addresses where open fails are skipped without logging.
     */
    public synchronized SSDPSearchResponseSocketList createSearchSendSocketList() {
        SSDPSearchResponseSocketList sockList =  new SSDPSearchResponseSocketList();
        if (mDiscoveryInfoList == null) {
            DLog.w(TAG, "SSDPSearchResponseSocketList", "DiscoveryInfo is not set correctly");
            return sockList;
        }
        for (DiscoveryInfo info : mDiscoveryInfoList) {
            Collection<Pair<InetAddress, NetworkInterface>> collection = null;
            String netDev = info.getNetworkInterfaceName();
            // "*" selects every address on every interface; any other value names a single
            // interface.
            if (netDev.equals("*")) {
                collection = NetworkUtils.getAllAddressNetworkInterfacePair();
            } else {
                NetworkInterface ni;
                try {
                    ni = NetworkInterface.getByName(netDev);
                } catch (SocketException e) {
                    // An interface lookup error skips this whole setting and moves on to the next
                    // one.
                    continue;
                }
                collection = NetworkUtils.getAddressByNIC(ni);
            }
            for (Pair<InetAddress, NetworkInterface> pair : collection) {
                InetAddress addr = pair.first;
                // A loopback address is kept only if supportLoopback is true, and a link-local one
                // only if supportLinkLocal is true.
                if ((addr.isLoopbackAddress() && !info.supportLoopback())
                        || (addr.isLinkLocalAddress() && !info.supportLinkLocal())) {
                    continue;
                }
                SSDPSearchResponseSocket sock = new SSDPSearchResponseSocket();
                if (sock.open(addr, 0)) {
                    sock.setNetworkInterface(pair.second);
                    // The list's post methods read the multicast addresses and search targets from
                    // this setting.
                    sock.setDiscoveryInfo(info);
                    sockList.add(sock);
                }
            }
        }
        return sockList;
    }

    /**
     * Returns an array. Two allowed addresses and two multicast groups give up to four sockets
     * before the interface-name filter.
     */
    public synchronized NotifySendSocket[] createNotifySendSocketList() {
        ArrayList<NotifySendSocket> sockList = new ArrayList<NotifySendSocket>();
        if (mDiscoveryInfoList == null) {
            DLog.w(TAG, "createNotifySendSocketList", "DiscoveryInfo is not set correctly");
            return sockList.toArray(new NotifySendSocket[0]);
        }
        for (DiscoveryInfo info : mDiscoveryInfoList) {
            Collection<Pair<InetAddress, NetworkInterface>> collection = null;
            String netDev = info.getNetworkInterfaceName();
            if (netDev.equals("*")) {
                collection = NetworkUtils.getAllAddressNetworkInterfacePair();
            } else {
                NetworkInterface ni;
                try {
                    ni = NetworkInterface.getByName(netDev);
                } catch (SocketException e) {
                    continue;
                }
                collection =  NetworkUtils.getAddressByNIC(ni);
            }
            for (Pair<InetAddress, NetworkInterface> pair : collection) {
                if ((pair.first.isLoopbackAddress() && !info.supportLoopback())
                        || (pair.first.isLinkLocalAddress() && !info.supportLinkLocal())) {
                    continue;
                }
                String[] multicastAddrList = info.getMulticastAddressList();
                for (String joinAddress : multicastAddrList) {
                    // One notify socket is created per local address and multicast group. It is
                    // kept only when the interface name contains "wlan", "p2p" or "eth", and
                    // closed otherwise.
                    NotifySendSocket sock = NotifySendSocket.createSSDPNotifySocket(
                        joinAddress, 1900, pair.first);
                    if (sock != null) {
                        String interfacename = pair.second.getName();
                        /*current WLAN, Direct and Eth classes are supported*/
                        if (interfacename.contains("wlan")
                                || interfacename.contains("p2p") 
                                || interfacename.contains("eth")) {
                            DLog.i(TAG, "createNotifySendSocketList", "success:" + interfacename);
                            sock.setDiscoveryInfo(info);
                            sock.setNetworkInterface(pair.second);
                            sockList.add(sock);
                        } else {
                            sock.close();
                        }
                    }
                }
            }
        }
        return sockList.toArray(new NotifySendSocket[0]);
    }

    public synchronized NotifyListenSocketList getNotifyListenSocketList(int port) {
        NotifyListenSocketList sockList =  new NotifyListenSocketList();
        if (mDiscoveryInfoList == null) {
            DLog.w(TAG, "getNotifyListenSocketList", "DiscoveryInfo is not set correctly");
            return sockList;
        }
        for (DiscoveryInfo info : mDiscoveryInfoList) {
            Collection<Pair<InetAddress, NetworkInterface>> collection = null;
            String netDev = info.getNetworkInterfaceName();
            if (netDev.equals("*")) {
                collection = NetworkUtils.getAllAddressNetworkInterfacePair();
            } else {
                NetworkInterface ni;
                try {
                    ni = NetworkInterface.getByName(netDev);
                } catch (SocketException e) {
                    continue;
                }
                collection = NetworkUtils.getAddressByNIC(ni);
            }
            for (Pair<InetAddress, NetworkInterface> pair : collection) {
                InetAddress addr = pair.first;
                if ((addr.isLoopbackAddress() && !info.supportLoopback())
                        || (addr.isLinkLocalAddress() && !info.supportLinkLocal())) {
                    continue;
                }
                String[] groupAddressList = info.getMulticastAddressList();
                for (String groupAddress : groupAddressList) {
                    InetAddress groupAddr;
                    try {
                        // Resolving the group string is the step that can throw; the failure is
                        // logged and only that group is skipped.
                        groupAddr = InetAddress.getByName(groupAddress);
                        if (groupAddr != null
                                && groupAddr.isMulticastAddress()
                                && ((addr instanceof Inet4Address
                                && groupAddr instanceof Inet4Address) 
                                    || (addr instanceof Inet6Address
                                    && groupAddr instanceof Inet6Address))) {
                            NotifyListenSocket sock = new NotifyListenSocket();
                            if (sock.open(groupAddr.getHostAddress(), port, addr)) {
                                sock.setDiscoveryInfo(info);
                                sock.setNetworkInterface(pair.second);
                                sockList.add(sock);
                                // track the socket so cleanup() can stop it
                                mSSDPListenSocketPool.add(
                                        new WeakReference<NotifyListenSocket>(sock));
                            }
                        }
                    } catch (UnknownHostException e) {
                        DLog.w(
                            TAG, "getNotifyListenSocketList", "UnknownHostException - ", e);
                    }
                }
            }
        }
        return sockList;
    }

    /**
     * Stops each pooled socket that is still reachable and removes every entry, including those
     * already collected, so a second call does nothing.
     */
    public synchronized void cleanup() {
        DLog.d(TAG, "cleanup", "Do cleanup()...");
        Iterator<WeakReference<NotifyListenSocket>> iter = mSSDPListenSocketPool.iterator();
        while (iter.hasNext()) {
            WeakReference<NotifyListenSocket> sockRef = iter.next();
            NotifyListenSocket sock = sockRef.get();
            if (sock != null) {
                DLog.d(TAG, "cleanup", "Call: NotifyListenSocket.stop()");
                sock.stop();
            }
            iter.remove();
        }
    }

    /**
     * Uses the standard SSDP port 1900 and sets the listener before starting the list and each
     * socket. Calling the synchronized getNotifyListenSocketList here works because Java monitors
     * are reentrant.
     */
    public synchronized void openSSDPListenSockets(ISSDPListener listener) {
        NotifyListenSocketList alivesock = getNotifyListenSocketList(1900);
        alivesock.setNotifiyListener(listener);
        alivesock.start();
        for (NotifyListenSocket ns : alivesock) {
            ns.start();
        }
    }

    /**
     * Stops only the listen sockets tracked in the pool; search and notify send sockets are not
     * touched here.
     */
    public synchronized void closeSSDPListenSockets() {
        DLog.d(TAG, "closeSSDPListenSockets", "Call: SocketFactory.cleanup()");
        cleanup();
    }
}
