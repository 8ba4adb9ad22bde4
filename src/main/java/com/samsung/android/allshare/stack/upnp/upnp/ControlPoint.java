package com.samsung.android.allshare.stack.upnp.upnp;

import android.net.Proxy;
import android.os.Handler;
import android.os.HandlerThread;

import com.samsung.android.allshare.stack.upnp.http.HTTP;
import com.samsung.android.allshare.stack.upnp.http.HTTPRequest;
import com.samsung.android.allshare.stack.upnp.http.HTTPServerList;
import com.samsung.android.allshare.stack.upnp.http.IHTTPRequestListener;
import com.samsung.android.allshare.stack.upnp.upnp.control.RenewSubscriber;
import com.samsung.android.allshare.stack.upnp.upnp.device.Disposer;
import com.samsung.android.allshare.stack.upnp.upnp.device.IDeviceChangeListener;
import com.samsung.android.allshare.stack.upnp.upnp.device.ISSDPListener;
import com.samsung.android.allshare.stack.upnp.upnp.device.ISearchResponseListener;
import com.samsung.android.allshare.stack.upnp.upnp.device.USN;
import com.samsung.android.allshare.stack.upnp.upnp.event.IEventListener;
import com.samsung.android.allshare.stack.upnp.upnp.event.NotifyRequest;
import com.samsung.android.allshare.stack.upnp.upnp.event.Property;
import com.samsung.android.allshare.stack.upnp.upnp.event.PropertyList;
import com.samsung.android.allshare.stack.upnp.upnp.event.SubscriptionRequest;
import com.samsung.android.allshare.stack.upnp.upnp.event.SubscriptionResponse;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.DiscoveryInfo;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.NotifyListenSocketList;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SSDPPacket;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SSDPSearchRequest;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SSDPSearchResponseSocketList;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SocketFactory;
import com.samsung.android.allshare.stack.upnp.util.ListenerList;
import com.samsung.android.allshare.stack.upnp.util.NetworkUtils;
import com.samsung.android.allshare.stack.upnp.xml.Node;
import com.samsung.android.allshare.stack.upnp.xml.NodeList;
import com.samsung.android.allshare.stack.upnp.xml.Parser;
import com.samsung.android.allshare.stack.upnp.xml.ParserException;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ControlPoint implements IHTTPRequestListener, IControlPoint, ISSDPListener {

    private static final String TAG = "ControlPoint";

    /**
     * Used only as an offset in the no-argument constructor, which adds it to a value already at
     * or above DEFAULT_EVENTSUB_PORT.
     */
    private static final int DEFAULT_SSDP_PORT = 8008;
    /**
     * Lower bound of the random HTTP port picked by the no-argument constructor; the port actually
     * served can rise above the picked one when start() finds it taken.
     */
    private static final int DEFAULT_EVENTSUB_PORT = 8058;
    private static final String DEFAULT_EVENTSUB_URI = "/evetSub";
    /**
     * 60, stored by the constructor in mExpiredDeviceMonitoringInterval and reported through
     * getExpiredDeviceMonitoringInterval; its setter is private and only the constructor calls it.
     */
    private static final int DEFAULT_EXPIRED_DEVICE_MONITORING_INTERVAL = 60 * 1;

    /**
     * Used twice by refreshTarget: as the shortened expiry time given to each matching device and
     * as the delay before the first expired-device check runs.
     */
    private static final int DEFAULT_REFRESH_EXPIRED_TIME = 5000; // 5 sec
    /**
     * Timeout in milliseconds handed to InetAddress.isReachable by checkDeviceAvailable, so each
     * DeviceSniffer can block for up to five seconds on a silent device.
     */
    private static final int DEFAULT_CONNECTIVITY_REQUEST_TIME = 5000;

    /**
     * Created in start() and quit in stop(); its looper runs CheckDuplicatePacket, ManageDevice,
     * byebye removals and targeted SearchSender tasks one at a time, so those steps never overlap
     * each other.
     */
    private HandlerThread mDeviceManager = null;
    private Handler mDeviceHandler = null;
    /**
     * Cached thread pool assigned by a task posted to the handler thread in start(); it runs
     * DescriptionWorker, DeviceSniffer and untargeted SearchSender tasks.
     */
    private ExecutorService mExeutor = null;
    private SocketFactory mSocketFactory = null;

    /**
     * Held by addDevice and by DeviceSniffer while it removes a root node.
     */
    private Object mDeviceLock = new Object();
    /**
     * Held while a SUBSCRIBE is sent and its SID stored, and while a NOTIFY's SID is looked up.
     */
    private Object mSubscribeLock = new Object();
    /**
     * Guards every access to mSearchedUSNs, which the SSDP receive path writes and DeviceSniffer
     * tasks read from pool threads.
     */
    private Object mSearchedUSNsLock = new Object();

    private int mSsdpPort = 0;
    private int mHttpPort = 0;
    private NodeList mDevNodeList = new NodeList();
    /**
     * Used as a set: each received packet's USN is stored as both key and value. It is cleared at
     * the start and end of a refreshAll round, and checkRsponse4MSearch consults it to see whether
     * a device was heard since the last clear.
     */
    private HashMap<String, String> mSearchedUSNs = new HashMap<String, String>();
    /**
     * Number of DeviceSniffer tasks still running from the current refreshAll round; while it is
     * positive refreshAll returns at once, and the task that brings it to zero starts a new
     * search.
     */
    private Integer deviceSnifferThreadCount = 0;
    /**
     * Zero-length array used only as the monitor for decrementing deviceSnifferThreadCount.
     */
    private byte[] deviceSnifferThreadCountLock = new byte[0];
    /**
     * Ids, in Device.generateID form, of devices whose description fetch is in flight.
     * CheckDuplicatePacket adds an id before starting a DescriptionWorker and ManageDevice removes
     * it when the fetch ends, so repeated packets for the same device wait instead of starting a
     * second fetch.
     */
    private List<String> mActivityList = Collections.synchronizedList(new ArrayList<String>());

    private ListenerList mDeviceNotifyListenerList = new ListenerList();
    private ListenerList mDeviceSearchResponseListenerList = new ListenerList();
    private ListenerList mDeviceChangeListenerList = new ListenerList();
    /**
     * MX value in seconds placed in search requests; searchTarget also uses it as the delay before
     * repeating a search.
     */
    private int mSearchMx = 5; // 5 sec
    /**
     * Set by refreshTarget and cleared when the expired-device check chain ends; while true,
     * description probes in TaskCheckExpiredDevice use a 2000 ms connect timeout instead of 35000
     * ms.
     */
    private boolean mRefreshState = false;
    /**
     * Step counter for mRunnableCheckExipredDevice; its value sets the delay in seconds of the
     * next run.
     */
    private int mCnt = 0;
    /**
     * Handler() binds to the looper of the thread that constructs this object, so the
     * expired-device checks run on that thread and construction needs a thread that has a Looper.
     */
    private Handler mHandlerCheckExipredDevice = new Handler();

    /**
     * Each run posts the next run before counting, so the delays are 0, 1, 2, 3, 4 and 5 seconds;
     * when mCnt passes 5 the chain resets the counter, leaves refresh mode and cancels the run
     * just posted. Started 5 s after refreshTarget, the checks therefore run at about 5, 5, 6, 8,
     * 11 and 15 seconds, six in all.
     */
    private Runnable mRunnableCheckExipredDevice = new Runnable() {

        @Override
        public void run() {
            removeExpiredDevices();
            mHandlerCheckExipredDevice.postDelayed(mRunnableCheckExipredDevice, mCnt * 1000);
            mCnt++;
            if (mCnt > 5) {
                mCnt = 0;
                setRefreshMode(false);
                mHandlerCheckExipredDevice.removeCallbacks(mRunnableCheckExipredDevice);
            }
        }
    };

    private long mExpiredDeviceMonitoringInterval;
    /**
     * Created by start() and null before it and after stop(); ManageDevice hands it to each new
     * root device.
     */
    private Disposer mDeviceDisposer;

    /**
     * Created by start() and null before it and after stop().
     */
    private RenewSubscriber mRenewSubscriber;

    /**
     * HTTP servers on the HTTP port that receive event NOTIFY requests; opened in start() and
     * closed in stop().
     */
    private HTTPServerList mHttpServerList = new HTTPServerList();
    private ListenerList mEventListenerList = new ListenerList();
    /**
     * Path part of the callback URL sent in SUBSCRIBE requests.
     */
    private String mEventSubURI = DEFAULT_EVENTSUB_URI;

    /**
     * Constructor
     * 
     * @param ssdpPort
     * @param httpPort
     */
    public ControlPoint(int ssdpPort, int httpPort) {

        // The ports are only stored here; no socket opens until start(), which can move the HTTP
        // port upward if it is taken.
        setSSDPPort(ssdpPort);
        setHTTPPort(httpPort);

        // The Disposer and RenewSubscriber stay null until start() creates them.
        setDeviceDisposer(null);
        setExpiredDeviceMonitoringInterval(DEFAULT_EXPIRED_DEVICE_MONITORING_INTERVAL);

        setRenewSubscriber(null);

        // The SocketFactory creates and cleans up the SSDP socket lists and holds the
        // DiscoveryInfo entries.
        mSocketFactory = new SocketFactory();
    }

    /**
     * Constructor
     */
    public ControlPoint() {
        // The two Math.random calls are independent: the HTTP port falls in 8058 to 18057 and the
        // SSDP port is 8008 plus another such value, 16066 to 26065. For example, 0.5 for both
        // gives HTTP 13058 and SSDP 21066.
        this(DEFAULT_SSDP_PORT + (int) (Math.random() * 10000 + DEFAULT_EVENTSUB_PORT),
                (int) (Math.random() * 10000 + DEFAULT_EVENTSUB_PORT));
    }

    /************************************************
     * SSDP Port
     ************************************************/

    /**
     * getSSDPPort
     * 
     * @return Port
     */
    public int getSSDPPort() {
        return mSsdpPort;
    }

    /**
     * setSSDPPort
     * 
     * @param port
     */
    private void setSSDPPort(int port) {
        mSsdpPort = port;
    }

    /************************************************
     * setDiscoveryInfos
     ************************************************/

    /**
     * 
     * 
     * @param infos
     */
    public void setDiscoveryInfos(DiscoveryInfo[] infos) {
        mSocketFactory.setDiscoveryInfo(infos);
    }

    /**
     * 
     * 
     * @return discoveryInfos
     */
    public DiscoveryInfo[] getDiscoveryInfos() {
        return mSocketFactory.getDiscoveryInfo();
    }

    /************************************************
     * HTTP
     ************************************************/

    /**
     * getHTTPPort
     * 
     * @return Port
     */
    public int getHTTPPort() {
        return mHttpPort;
    }

    /**
     * setHTTPPort
     * 
     * @param port
     */
    private void setHTTPPort(int port) {
        mHttpPort = port;
    }

    /************************************************
     * Node / Device
     ************************************************/

    /**
     * getDevNodeList
     * 
     * @return NodeList
     */
    public NodeList getDevNodeList() {
        // Returns the list itself, so callers see and can change the nodes this class works on.
        return mDevNodeList;
    }

    /**
     * addDevice
     * 
     * @param rootNode
     */
    private void addDevice(Node rootNode) {
        // The contains check skips a root node already present, so a node added twice is stored
        // once.
        synchronized (mDeviceLock) {
            if (!mDevNodeList.contains(rootNode)) {
                mDevNodeList.add(rootNode);
            }
        }
    }

    /**
     * isActivityDevice
     * 
     * @param id
     */
    private boolean isActivityDevice(String id) {
        return mActivityList.contains(id);
    }

    /**
     * addActivityDevice
     * 
     * @param id
     */
    private void addActivityDevice(String id) {
        if (!mActivityList.contains(id))
            mActivityList.add(id);
    }

    /**
     * removeActivityDevice
     * 
     * @param id
     */
    private void removeActivityDevice(String id) {
        mActivityList.remove(id);
    }

    /**
     * removeActivityList
     * 
     */
    private void removeActivityList() {
        // Called at the start of every SearchSender run and at the end of refreshAll rounds; a
        // fetch still running loses its mark, so the next packet for that device can start another
        // fetch.
        mActivityList.clear();
    }

    /**
     * getDevice
     * 
     * @param rootNode
     * @return Device
     */
    private Device getDevice(Node rootNode) {
        // Builds a fresh Device from the root node and its "device" child on every call; returns
        // null when either is missing.
        if (rootNode == null)
            return null;
        Node devNode = rootNode.getNode("device");
        if (devNode == null)
            return null;
        return new Device(rootNode, devNode);
    }

    /**
     * getDeviceList
     * 
     * @return DeviceList
     */
    public DeviceList getDeviceList() {
        // Flattens the tree into root devices, each followed by what dev.getDeviceList() returns
        // for it; nodes without a device element are skipped.
        DeviceList devList = new DeviceList();
        int nRoots = mDevNodeList.size();
        for (int n = 0; n < nRoots; n++) {
            Node rootNode = mDevNodeList.getNode(n);
            Device dev = getDevice(rootNode);
            if (dev != null) {
                devList.add(dev);
                DeviceList emDeviceList = dev.getDeviceList();

                for (Device emDevice : emDeviceList) {
                    if (emDevice != null) {
                        devList.add(emDevice);
                    }
                }
            }
        }
        return devList;
    }

    /**
     * getDeviceList
     * 
     * @return DeviceList
     */
    public DeviceList getDeviceList(String interfaceName) {
        // Root and embedded devices are filtered separately, so an embedded device bound to
        // interfaceName is included even when its root is bound elsewhere.
        DeviceList devList = new DeviceList();
        int nRoots = mDevNodeList.size();
        for (int n = 0; n < nRoots; n++) {
            Node rootNode = mDevNodeList.getNode(n);
            Device dev = getDevice(rootNode);
            if (dev != null) {
                if (dev.getBoundInterfaceName().equals(interfaceName)) {
                    devList.add(dev);
                }
                DeviceList emDeviceList = dev.getDeviceList();

                for (Device emDevice : emDeviceList) {
                    if (emDevice != null && emDevice.getBoundInterfaceName().equals(interfaceName)) {
                        devList.add(emDevice);
                    }
                }
            }
        }
        return devList;
    }

    /**
     * removeDeviceList
     * 
     * @param target
     */
    public void removeDeviceList(String target) {
        if (target != null) {
            try {
                // Walks backwards so that removing index i does not shift entries still to be
                // visited; unlike removeDevice, it fires no remove listeners.
                for (int i = mDevNodeList.size() - 1; i >= 0; i--) {
                    Device dev = getDevice(mDevNodeList.get(i));
                    if (dev != null && dev.getDeviceType().equals(target)) {
                        mDevNodeList.remove(i);
                    }
                }
            } catch (Exception e) {
                DLog.w(TAG, "removeDeviceList", "removeDeviceList exception catched", e);
            }
        }
    }

    /**
     * getDevice
     * 
     * @param id
     * @return Device
     */
    public Device getDevice(String id) {
        // Returns the first root whose own id matches, else the first match found inside that
        // root's tree through Device.getDevice; null when nothing matches.
        Iterator<Node> it = mDevNodeList.iterator();
        if (it != null) {
            while (it.hasNext()) {
                Node rootNode = it.next();
                Device cdev = getDevice(rootNode);
                if (cdev != null) {
                    if (cdev.isDevice(id) == true) {
                        return cdev;
                    }
                    cdev = cdev.getDevice(id);
                    if (cdev != null) {
                        return cdev;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * getDeviceBySID
     * 
     * @param sid
     * @return Device
     */
    public Device getDeviceBySID(String sid) {
        // Looks only at root devices and returns the first root whose getServiceBySID finds the
        // SID; performEventListener drops events for which this returns null.
        int nRoots = mDevNodeList.size();
        for (int n = 0; n < nRoots; n++) {
            Node rootNode = mDevNodeList.getNode(n);
            Device device = getDevice(rootNode);
            if (device != null) {
                Service service = device.getServiceBySID(sid);
                if (service != null) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * removeDevice
     * 
     * @param rootNode
     */
    private void removeDevice(Node rootNode) {
        if (rootNode == null) {
            return;
        }
        Device dev = getDevice(rootNode);
        // Only a root device removes the node; listeners then hear about the root first and each
        // embedded device after it.
        if (dev != null && dev.isRootDevice() == true) {
            mDevNodeList.remove(rootNode);
            performRemoveDeviceListener(dev);
            DeviceList embDeviceList = dev.getDeviceList();
            for (Device embDevice : embDeviceList) {
                performRemoveDeviceListener(embDevice);
            }
        }
    }

    /**
     * removeDevice
     * 
     * @param dev
     */
    private void removeDevice(Device dev) {
        if (dev == null) {
            return;
        }
        // Removal goes through getRootNode(), and removeDevice(Node) acts only when that node
        // wraps a root device.
        removeDevice(dev.getRootNode());
    }

    /**
     * removeDevice
     * 
     * @param id
     */
    private void removeDevice(String id) {
        Device dev = getDevice(id);
        removeDevice(dev);
    }

    /**
     * removeDevice
     * 
     * @param packet
     */
    private void removeDevice(SSDPPacket packet) {
        // Only byebye packets remove anything; the id pairs the USN's uuid with the packet's
        // interface name, the same pairing CheckDuplicatePacket uses.
        if (packet.isByeBye() == true) {
            String usn = packet.getUSN();
            String uuid = USN.getUUID(usn);
            String id = Device.generateID(uuid, packet.getNetworkInterface().getName());
            removeDevice(id);
        }
    }

    /**
     * removeDeviceItem
     * 
     * @param id
     */
    public void removeDeviceItem(String id) {
        removeDevice(id);
    }

    /**
     * 
     * removeExpiredDevices
     */
    @Override
    public void removeExpiredDevices() {
        // Works on a flattened snapshot. An expired device gets a probe on a new thread that sets
        // its real-expired flag later, so removal happens on a following call after a probe has
        // failed.
        DeviceList devList = getDeviceList();
        int devCnt = devList.size();
        for (int n = 0; n < devCnt; n++) {
            Device device = devList.get(n);
            if (device.isExpired() == true) {
                device.setForceExpired(false);
                Thread t = new Thread(new TaskCheckExpiredDevice(device));
                t.start();
            }
            if (device.isRealExpired()) {
                removeDevice(device);
            }
        }
    }

    /**
     * setExpiredDeviceMonitoringInterval
     * 
     * @param interval
     */
    private void setExpiredDeviceMonitoringInterval(long interval) {
        mExpiredDeviceMonitoringInterval = interval;
    }

    /**
     * getExpiredDeviceMonitoringInterval
     * 
     * @return long
     */
    @Override
    public long getExpiredDeviceMonitoringInterval() {
        return mExpiredDeviceMonitoringInterval;
    }

    /**
     * setDeviceDisposer
     * 
     * @param disposer
     */
    private void setDeviceDisposer(Disposer disposer) {
        mDeviceDisposer = disposer;
    }

    /**
     * getDeviceDisposer
     * 
     * @return Disposer
     */
    public Disposer getDeviceDisposer() {
        return mDeviceDisposer;
    }

    /**
     * updateName
     * 
     * @param newName
     */
    public void updateName(String newName) {
        // Static call on HTTP; nothing held by this object changes.
        HTTP.setDeviceName(newName);
    }

    /************************************************
     * NOTIFY Listener
     ************************************************/

    /**
     * addNotifyListener
     * 
     * @param listener
     */
    public void addNotifyListener(ISSDPListener listener) {
        mDeviceNotifyListenerList.add(listener);
    }

    /**
     * Each listener call has its own try, and both Exception and Error are logged, so one failing
     * listener does not stop the rest from getting the packet.
     */
    protected void performNotifyListener(DiscoveryInfo info, SSDPPacket ssdpPacket) {
        int listenerSize = mDeviceNotifyListenerList.size();
        for (int n = 0; n < listenerSize; n++) {
            try {
                ISSDPListener listener = (ISSDPListener) mDeviceNotifyListenerList.get(n);
                listener.onSSDPReceived(info, ssdpPacket);
            } catch (Exception e) {
                DLog.w(TAG, "performNotifyListener", "performNotifyListener  : Exception", e);
            } catch (Error e) {
                DLog.w(TAG, "performNotifyListener", "performNotifyListener : Error", e);
            }
        }
    }

    /************************************************
     * SearchResponse Listener
     ************************************************/

    public void addSearchResponseListener(ISearchResponseListener listener) {
        mDeviceSearchResponseListenerList.add(listener);
    }

    public void removeSearchResponseListener(ISearchResponseListener listener) {
        mDeviceSearchResponseListenerList.remove(listener);
    }

    /**
     * Same per-listener isolation as performNotifyListener: each failure is logged and the loop
     * goes on.
     */
    public void performSearchResponseListener(SSDPPacket ssdpPacket) {
        int listenerSize = mDeviceSearchResponseListenerList.size();
        for (int n = 0; n < listenerSize; n++) {
            try {
                ISearchResponseListener listener = (ISearchResponseListener) mDeviceSearchResponseListenerList
                        .get(n);
                listener.deviceSearchResponseReceived(ssdpPacket);
            } catch (Exception e) {
                DLog.w(TAG, "performSearchResponseListener",
                        "performSearchResponseListener Exception ", e);
            } catch (Error e) {
                DLog.w(TAG, "performSearchResponseListener",
                        "performSearchResponseListener  Error", e);
            }
        }
    }

    /************************************************
     * DeviceChange Listener
     ************************************************/

    public boolean addDeviceChangeListener(IDeviceChangeListener listener) {
        // A null listener is refused with false; the list changes under this object's monitor, the
        // same one held by onSSDPReceived and both device-change notification methods.
        if (listener == null) {
            return false;
        }
        synchronized (this) {
            return mDeviceChangeListenerList.add(listener);
        }
    }

    public boolean removeDeviceChangeListener(IDeviceChangeListener listener) {
        synchronized (this) {
            return mDeviceChangeListenerList.remove(listener);
        }
    }

    /**
     * Add notifications go out only for device types that the DiscoveryInfo searches for; a null
     * info or device gives false, so nothing is reported.
     */
    private boolean isTargetDevice(DiscoveryInfo info, Device dev) {
        if (dev == null || info == null) {
            return false;
        }
        return info.isSearchTarget(dev.getDeviceType());
    }

    protected void performAddDeviceListener(DiscoveryInfo discoveryInfo, Device dev) {
        synchronized (this) {
            if (isTargetDevice(discoveryInfo, dev)) {
                int listenerSize = mDeviceChangeListenerList.size();
                for (int n = 0; n < listenerSize; n++) {
                    try {
                        Object listener = mDeviceChangeListenerList.get(n);
                        ((IDeviceChangeListener) listener).deviceAdded(dev);
                    } catch (Exception e) {
                        DLog.w(TAG, "performAddDeviceListener",
                                "performAddDeviceListener  Exception", e);
                    } catch (Error e) {
                        DLog.w(TAG, "performAddDeviceListener", "performAddDeviceListener Error", e);
                    }
                }
            }
        }
    }

    /**
     * Runs under this object's monitor; dev.cleanActionMap() sits inside the loop, so it runs once
     * per listener and not at all when no listener is registered.
     */
    public void performRemoveDeviceListener(Device dev) {
        synchronized (this) {
            int listenerSize = mDeviceChangeListenerList.size();
            for (int n = 0; n < listenerSize; n++) {
                try {
                    dev.cleanActionMap();
                    Object listener = mDeviceChangeListenerList.get(n);
                    ((IDeviceChangeListener) listener).deviceRemoved(dev);

                } catch (Exception e) {
                    DLog.w(TAG, "performRemoveDeviceListener",
                            "performRemoveDeviceListener Exception", e);
                } catch (Error e) {
                    DLog.w(TAG, "performRemoveDeviceListener", "performRemoveDeviceListener Error",
                            e);
                }
            }
        }
    }

    /**
     * NOTIFY packets are judged by NT without the root-device shortcut; with a null DiscoveryInfo
     * any non-null NT passes.
     */
    private boolean isValidNotifyPacket(DiscoveryInfo discoveryInfo, SSDPPacket packet) {
        return isTarget(discoveryInfo, packet.getNT(), false);
    }

    /**
     * Search responses are judged by ST, and M-SEARCH requests heard on the same sockets are
     * excluded; an ST of upnp:rootdevice always passes.
     */
    private boolean isValidResponsePacket(DiscoveryInfo discoveryInfo, SSDPPacket packet) {
        return !packet.isDiscover() && isTarget(discoveryInfo, packet.getST(), true);
    }

    @Override
    public synchronized void onSSDPReceived(DiscoveryInfo info, SSDPPacket packet) {
        // The whole method holds this object's monitor, so packets from all socket lists are
        // handled one at a time and also wait for listener-list changes.
        if (packet == null) {
            DLog.w(TAG, "onSSDPReceived", "packet is null");
            return;
        }

        // Recorded before any filtering, so checkRsponse4MSearch sees every USN heard, including
        // packets of types nobody searches for.
        saveSearchedDeviceUUID(packet);

        // A packet is tried as a NOTIFY first and as a search response only if it fails that test;
        // the notify listeners get it either way.
        if (isValidNotifyPacket(info, packet)) {
            handleNotifyPakcet(info, packet);
        } else if (isValidResponsePacket(info, packet)) {
            handleSearchResponsePacket(info, packet);
        }
        performNotifyListener(info, packet);
    }

    private void handleSearchResponsePacket(DiscoveryInfo info, SSDPPacket packet) {
        // Nothing is queued before start() creates the handler; packets from loopback or
        // link-local senders are dropped.
        if (mDeviceHandler != null) {
            InetAddress addr = packet.getDatagramPacket().getAddress();
            if (addr != null && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                mDeviceHandler.post(new CheckDuplicatePacket(info, packet));
            }
        }
    }

    /**
     * 
     * handles the UPnP NOTIFY packet.
     * 
     * @param info
     * @param packet
     */
    private void handleNotifyPakcet(DiscoveryInfo info, final SSDPPacket packet) {
        // Byebye removal is posted to the handler thread too, so it is ordered with any pending
        // CheckDuplicatePacket or ManageDevice for the same device.
        if (mDeviceHandler != null) {
            InetAddress addr = packet.getDatagramPacket().getAddress();
            if (addr.isLoopbackAddress() == false) {
                if (addr.isLinkLocalAddress() == false) {
                    if (packet.isAlive() == true) {
                        mDeviceHandler.post(new CheckDuplicatePacket(info, packet));
                    } else if (packet.isByeBye() == true) {
                        mDeviceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDevice(packet);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Handler-thread step that decides, for each alive or response packet, whether to refresh a
     * known device, start a description fetch, or wait for a fetch already in flight.
     */
    private class CheckDuplicatePacket implements Runnable {
        private SSDPPacket mPacket = null;
        private DiscoveryInfo mDiscoveryInfo = null;
        private int mLoopCount = 0;

        public CheckDuplicatePacket(DiscoveryInfo info, SSDPPacket packet) {
            mPacket = packet;
            mDiscoveryInfo = info;
        }

        public void run() {
            String usn = mPacket.getUSN();
            String uuid = USN.getUUID(usn);
            // Packets whose USN yields no uuid are ignored.
            if (uuid == null || uuid.isEmpty()) {
                return;
            }
            String id = Device.generateID(uuid, mPacket.getNetworkInterface().getName());
            Device dev = getDevice(id);
            // A known device only gets the newer packet and its forced-expiry flag cleared; no
            // description is fetched again.
            if (dev != null) {
                dev.setSSDPPacket(mPacket);
                dev.setForceExpired(false);
            } else {
                if (!isActivityDevice(id)) {
                    addActivityDevice(id);
                    mExeutor.execute(new DescriptionWorker(mPacket, mDiscoveryInfo));
                } else {
                    // Waits for the running fetch with a growing delay of mLoopCount * 50 + 100
                    // ms, that is 150, 200, 250 ms and so on. It stops once the device appears or
                    // its in-flight mark is gone.
                    mLoopCount++;
                    mDeviceHandler.postDelayed(this, mLoopCount * 50 + 100);
                }
            }
        }
    }

    /**
     * Pool task that downloads and parses the description at the packet's LOCATION URL, then hands
     * the result to ManageDevice on the handler thread.
     */
    private class DescriptionWorker implements Runnable {
        private SSDPPacket mSsdpPacket = null;
        private DiscoveryInfo mDiscoveryInfo = null;

        public DescriptionWorker(SSDPPacket ssdpPacket, DiscoveryInfo discoveryInfo) {
            mSsdpPacket = ssdpPacket;
            mDiscoveryInfo = discoveryInfo;
        }

        public void run() {

            Node rootNode = null;
            String location = mSsdpPacket.getLocation();
            String nicType = mDiscoveryInfo.getNetworkInterfaceType();

            try {
                URL locationUrl = new URL(location);
                Parser parser = UPnP.getXMLParser();

                // The second parse argument is true for the Wi-Fi interface type, and for the P2P
                // type when Proxy.getDefaultHost() is null; it is false for P2P with a system
                // proxy. Any other type leaves rootNode null.
                if (nicType.equals("DEFAULT_WIFI_INTERFACE")) {
                    DLog.d(TAG, "run", "nicType: WIFI_INTERFACE");
                    rootNode = parser.parse(locationUrl, true);
                } else if (nicType.equals("DEFAULT_P2P_INTERFACE")) {
                    String proxyHost = Proxy.getDefaultHost();
                    if (proxyHost == null) {
                        DLog.d(TAG, "run", "nicType: P2P_INTERFACE : no proxy");
                        rootNode = parser.parse(locationUrl, true);
                    } else {
                        DLog.d(TAG, "run", "nicType: P2P_INTERFACE : proxy");
                        rootNode = parser.parse(locationUrl, false);
                    }
                }

            } catch (ParserException pe) {
                DLog.w(TAG, "run", "run ParserException", pe);
            } catch (MalformedURLException me) {
                DLog.w(TAG, "run", "run MalformedURLException", me);
            } catch (SocketTimeoutException se) {
                DLog.w(TAG, "run", "run SocketTimeoutException", se);
            } catch (SocketException e) {
                DLog.w(TAG, "run", "run SocketException", e);
            } finally {
                // The finally block posts ManageDevice even when parsing failed or threw something
                // not caught above, so ManageDevice gets the chance to release the in-flight id
                // whenever the handler still exists.
                if (mDeviceHandler != null) {
                    mDeviceHandler.post(new ManageDevice(mSsdpPacket, rootNode, mDiscoveryInfo));
                }
            }
        }
    }

    /**
     * Handler-thread step that turns a fetched description into a registered device, or only
     * clears the in-flight mark when the fetch produced nothing.
     */
    private class ManageDevice implements Runnable {

        private SSDPPacket mSSDPPacket = null;
        private Node mRootNode = null;
        private DiscoveryInfo mDiscoveryInfo = null;

        public ManageDevice(SSDPPacket ssdpPacket, Node rootNode, DiscoveryInfo discoveryInfo) {
            mSSDPPacket = ssdpPacket;
            mRootNode = rootNode;
            mDiscoveryInfo = discoveryInfo;
        }

        public void run() {
            if (mSSDPPacket == null) {
                return;
            }

            String ssdpUSN = mSSDPPacket.getUSN();
            String ssdpUUID = USN.getUUID(ssdpUSN);

            // The interface name comes from the DiscoveryInfo, falling back to the packet's
            // interface when it is null or the wildcard "*".
            String interfaceName = mDiscoveryInfo.getNetworkInterfaceName();
            if (interfaceName == null || interfaceName.equals("*")) {
                NetworkInterface ni = mSSDPPacket.getNetworkInterface();
                interfaceName = ni.getName();
            }

            String requestId = Device.generateID(ssdpUUID, interfaceName);
            // A failed fetch only clears the in-flight id, so a later packet from the device can
            // start a new fetch.
            if (mRootNode == null) {
                removeActivityDevice(requestId);
                return;
            }

            removeActivityDevice(requestId);
            Device rootDev = getDevice(mRootNode);
            if (rootDev != null) {
                // The id uses the uuid of the description's UDN rather than the packet's USN, so a
                // packet announcing an embedded device still maps to its root.
                String rootUUID = USN.getUUID(rootDev.getUDN());
                String rootId = Device.generateID(rootUUID, interfaceName);
                rootDev.setSSDPPacket(mSSDPPacket);
                rootDev.setDeviceDisposer(mDeviceDisposer);
                Device devFromNode = getDevice(rootId);

                // For an already known root, the stored device gets the new packet only when the
                // freshly parsed device already reports rootId as its ID.
                if (devFromNode != null) {
                    if (rootDev.getID().equals(rootId)) {
                        devFromNode.setSSDPPacket(mSSDPPacket);
                    }
                } else if (devFromNode == null) {
                    // For a new root, the id and interface are set before the node is added and
                    // listeners run, so listeners see the final id; each embedded device gets its
                    // own id from its UDN before its add notification.
                    rootDev.setBoundInterfaceName(interfaceName);
                    rootDev.setID(rootId);
                    addDevice(mRootNode);
                    performAddDeviceListener(mDiscoveryInfo, rootDev);
                    DeviceList embDeviceList = rootDev.getDeviceList();

                    for (Device embDevice : embDeviceList) {
                        String udn = embDevice.getUDN();
                        String uuid = USN.getUUID(udn);
                        String embId = Device.generateID(uuid, interfaceName);
                        embDevice.setBoundInterfaceName(interfaceName);
                        embDevice.setID(embId);
                        performAddDeviceListener(mDiscoveryInfo, embDevice);
                    }
                }
            }
        }
    }

    /************************************************
     * Search
     ************************************************/

    /**
     * getSearchMx
     * 
     * @ return MX
     */
    public int getSearchMx() {
        return mSearchMx;
    }

    /**
     * Only targets starting with "upnp:" or "urn:" are searched; "ssdp:all", for example, is
     * rejected.
     */
    private boolean isValidTarget(String target) {
        return target.startsWith("upnp:") || target.startsWith("urn:");
    }

    /**
     * The checks run in order: a null candidate is false, then upnp:rootdevice passes when
     * includeRoot is set, then a null DiscoveryInfo accepts anything, and otherwise the info
     * decides.
     */
    public boolean isTarget(DiscoveryInfo discoveryInfo, String candinate, boolean includeRoot) {
        if (candinate == null) {
            return false;
        }
        if (includeRoot && candinate.equals("upnp:rootdevice")) {
            return true;
        }
        if (discoveryInfo == null) {
            return true;
        }

        return discoveryInfo.isSearchTarget(candinate);
    }

    public void search() {
        // Does nothing until start() has created both the handler and the pool; a rejected task is
        // only logged.
        if (mDeviceHandler == null || mExeutor == null) {
            return;
        }

        try {
            mExeutor.execute(new SearchSender());
        } catch (RejectedExecutionException re) {
            DLog.d(TAG, "search", "Search: RejectedExecutionException" + re);
        } catch (Exception ex) {
            DLog.d(TAG, "search", "Search: Exception" + ex);
        }
    }

    /**
     * searchTarget
     * 
     * @param target
     */
    public void searchTarget(String target) {

        // A null or invalid target is ignored; a valid one is searched at once and again
        // getSearchMx() seconds later (5 s by default), both on the handler thread.
        if (target == null || !isValidTarget(target)) {
            return;
        }

        if (mDeviceHandler != null) {
            mDeviceHandler.post(new SearchSender(target));
            mDeviceHandler.postDelayed(new SearchSender(target), getSearchMx() * 1000);
        }
    }

    public void refreshSsdpNotifyListenSocket() {
        // Starts notify listening on the SSDP multicast port 1900 with this object as listener,
        // the same steps start() takes.
        NotifyListenSocketList ssdpNotifySocketList = mSocketFactory
                .getNotifyListenSocketList(1900);
        ssdpNotifySocketList.setNotifiyListener(this);
        ssdpNotifySocketList.start();
    }

    private void setRefreshMode(boolean state) {
        mRefreshState = state;
    }

    private boolean getRefreshMode() {
        return mRefreshState;
    }

    private class SearchSender implements Runnable {
        private String mTarget = null;

        private SearchSender() {
        }

        private SearchSender(String target) {
            mTarget = target;
        }

        /**
         * Each run clears the in-flight ids and builds a new response socket list started with the
         * MX value. It then sends one request for mTarget, or calls postAllSearchTarget when no
         * target was given.
         */
        public void run() {
            removeActivityList();

            if (mTarget != null) {
                SSDPSearchResponseSocketList list = mSocketFactory.createSearchSendSocketList();
                list.setSearchResponseListener(ControlPoint.this);
                list.start(getSearchMx());
                SSDPSearchRequest msReq = new SSDPSearchRequest(mTarget, getSearchMx());
                list.setSearchResponseListener(ControlPoint.this);
                list.post(msReq);
            } else {
                SSDPSearchResponseSocketList list = mSocketFactory.createSearchSendSocketList();
                list.setSearchResponseListener(ControlPoint.this);
                list.start(getSearchMx());
                list.setSearchResponseListener(ControlPoint.this);
                list.postAllSearchTarget();
            }
        }
    }

    public void refreshAll() {
        // Returns while a previous round's sniffers are still running, so rounds do not overlap.
        if (deviceSnifferThreadCount > 0)
            return;

        deviceSnifferThreadCount = 0;
        // Clearing before the search lets checkRsponse4MSearch count only packets heard after this
        // round began.
        synchronized (mSearchedUSNsLock) {
            mSearchedUSNs.clear();
        }

        // search
        search();

        // DeviceSniffer
        if (mDevNodeList != null) {
            // Queues one DeviceSniffer per root device on the pool; the count is raised before
            // each task is queued.
            for (int n = 0; n < mDevNodeList.size(); n++) {
                Node rootNode = mDevNodeList.getNode(n);
                if (rootNode != null) {
                    Device dev = getDevice(rootNode);
                    if (dev != null) {
                        deviceSnifferThreadCount++;
                        mExeutor.execute(new DeviceSniffer(rootNode, dev));
                    }
                }
            }
        }

        // With no root devices, no sniffer will end the round, so the round's cleanup is done here
        // instead.
        if (deviceSnifferThreadCount <= 0) {
            synchronized (mSearchedUSNsLock) {
                mSearchedUSNs.clear();
            }

            if (mActivityList != null) {
                removeActivityList();
            }
        }
    }

    /************************************************
     * TaskCheckExpiredDevice
     ************************************************/

    /**
     * Checks whether an expired device still serves its device description.
     */
    class TaskCheckExpiredDevice implements Runnable {
        private Device mDevice = null;
        private boolean mResult = false;

        public TaskCheckExpiredDevice(Device device) {
            mDevice = device;
        }

        public void run() {
            if (mDevice != null) {
                try {
                    // A readable description renews the device: real-expired is cleared and its
                    // expiry is set to 1800 * 1000, thirty minutes if the unit is the millisecond
                    // used by DEFAULT_REFRESH_EXPIRED_TIME. A false result or any exception marks
                    // it real-expired for removeExpiredDevices.
                    mResult = getDeviceDescription(mDevice.getLocation());
                    if (mResult == true) {
                        mDevice.setRealExpired(false);
                        mDevice.setExpiredTime(1800 * 1000);
                    } else {
                        mDevice.setRealExpired(true);
                    }
                } catch (IOException e) {
                    DLog.w(TAG, "run", "TaskCheckExpiredDevice IOException", e);
                    mDevice.setRealExpired(true);
                } catch (Exception e1) {
                    DLog.w(TAG, "run", "TaskCheckExpiredDevice Exception", e1);
                    mDevice.setRealExpired(true);
                }
            }
        }

        private boolean getDeviceDescription(String location) throws IOException {
            InputStream is = null;
            URL url = null;
            int read = -1;

            try {
                url = new URL(location);

                // Bypasses any proxy; in refresh mode the connect timeout is 2 s, otherwise 35 s,
                // and no read timeout is set here.
                URLConnection urlConnection = url.openConnection(java.net.Proxy.NO_PROXY);
                if (getRefreshMode()) {
                    urlConnection.setConnectTimeout(2000);
                } else {
                    urlConnection.setConnectTimeout(35000);
                }
                urlConnection.connect();
                is = new BufferedInputStream(urlConnection.getInputStream());
                // Success needs just one byte of the description body; read returns -1 only at end
                // of stream, so an empty body counts as failure.
                read = is.read();
            } catch (MalformedURLException ex) {
                // A malformed LOCATION gives false; other IOExceptions reach run(), which treats
                // them as failure too.
                DLog.d(TAG, "getDeviceDescription", "getDeviceDescription MalformedURLException: "
                        + location);
                return false;
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            return read != -1;
        }
    }

    /************************************************
     * DeviceSniffer
     ************************************************/

    /**
     * checkDeviceAvailable
     * 
     * @param dev
     */
    private boolean checkDeviceAvailable(Device dev) {
        // Returns false on a missing packet, a missing remote address, a timeout or any exception,
        // so only a positive reachability test within DEFAULT_CONNECTIVITY_REQUEST_TIME counts.
        boolean result = false;
        SSDPPacket packet = dev.getSSDPPacket();
        if (packet == null) {
            DLog.w(TAG, "checkDeviceAvailable",
                    "checkDeviceAvailable: SSDPPacket of device is null!");
            return result;
        }

        InetAddress addr = packet.getRemoteAddress();
        if (addr == null) {
            DLog.w(TAG, "checkDeviceAvailable",
                    "checkDeviceAvailable: InetAddress of device is null!");
            return result;
        }

        try {
            if (addr.isReachable(DEFAULT_CONNECTIVITY_REQUEST_TIME)) {
                result = true;
            } else {
                DLog.w(TAG, "checkDeviceAvailable",
                        "checkDeviceAvailable: device is unreachable!( TIME-OUT: "
                                + DEFAULT_CONNECTIVITY_REQUEST_TIME + " )");
            }
        } catch (Exception e) {
            DLog.w(TAG, "checkDeviceAvailable", "check device reachable raising an exception: " + e);
        }

        return result;
    }

    /**
     * Pool task of a refreshAll round that removes a root device which neither passes a
     * reachability test nor sent a matching packet since the round began.
     */
    private class DeviceSniffer implements Runnable {
        private Node mRoot = null;
        private Device mDevice = null;

        public DeviceSniffer(Node root, Device device) {
            mRoot = root;
            mDevice = device;
        }

        public void run() {
            if (mRoot != null && mDevice != null) {
                // The reachability test runs first and the USN check runs only when it fails; both
                // must fail for removal.
                if (checkDeviceAvailable(mDevice) == false && checkRsponse4MSearch() == false) {
                    synchronized (mDeviceLock) {
                        if (mDevice.getSSDPPacket() != null) {
                            DLog.w(TAG, "run", "DeviceSniffer.RemoveDevice: "
                                    + mDevice.getSSDPPacket().getRemoteAddress().getHostAddress()
                                    + ", curDev.id = " + mDevice.getUDN());
                        }
                        // Removal under mDeviceLock cannot interleave with addDevice, and it fires
                        // remove listeners for the root and its embedded devices.
                        removeDevice(mRoot);
                    }
                }

                synchronized (deviceSnifferThreadCountLock) {
                    deviceSnifferThreadCount--;
                }
                // The task whose decrement reaches zero ends the round: it clears the heard USNs
                // and in-flight ids and searches again.
                if (deviceSnifferThreadCount <= 0) {
                    synchronized (mSearchedUSNsLock) {
                        mSearchedUSNs.clear();
                    }

                    if (mActivityList != null) {
                        removeActivityList();
                    }

                    search();
                }
            }
        }

        /**
         * checkRsponse4MSearch
         * 
         * @return boolean check
         **/

        private boolean checkRsponse4MSearch() {
            boolean result = false;
            synchronized (mSearchedUSNsLock) {
                // The key must equal the device's UDN exactly: a USN such as
                // "uuid:1234::upnp:rootdevice" does not match the UDN "uuid:1234", while a packet
                // whose USN is the bare UDN does.
                if (mSearchedUSNs.containsKey(mDevice.getUDN())
                        && mDevice.getSSDPPacket() != null) {
                    result = true;
                    DLog.w(TAG, "checkRsponse4MSearch", "checkRsponse4MSearch found the reponse, "
                            + "uuid = " + mDevice.getUDN()
                            + ", ip = "
                            + mDevice.getSSDPPacket().getRemoteAddress()
                                    .getHostAddress());
                }
                return result;
            }
        }
    }

    /************************************************
     * Action
     ************************************************/

    private void saveSearchedDeviceUUID(SSDPPacket packet) {
        // Stores the full USN string, not just its uuid; a null USN is stored as a null key, which
        // HashMap allows.
        String usn = packet.getUSN();
        synchronized (mSearchedUSNsLock) {
            mSearchedUSNs.put(usn, usn);
        }
    }

    /**
     * refreshTarget
     * 
     * @param target
     */
    public void refreshTarget(String target) {

        // Refresh mode shortens the connect timeout of description probes until the check chain
        // ends.
        setRefreshMode(true);

        if (mDevNodeList != null) {
            for (int n = 0; n < mDevNodeList.size(); n++) {
                Node rootNode = mDevNodeList.getNode(n);
                if (rootNode != null) {
                    Device dev = getDevice(rootNode);

                    // Device types are matched exactly, so a null target matches no device. Each
                    // match gets a 5000 expiry and posts the shared check runnable 5000 ms later,
                    // once per matching device.
                    if (dev != null && dev.getDeviceType().equals(target)) {
                        dev.setExpiredTime(DEFAULT_REFRESH_EXPIRED_TIME);
                        mHandlerCheckExipredDevice.postDelayed(mRunnableCheckExipredDevice,
                                DEFAULT_REFRESH_EXPIRED_TIME);
                    }

                }
            }
        }
        // The search follows only for a valid target; the expiry shortening above happens either
        // way.
        if (target == null || !isValidTarget(target)) {
            return;
        }
        searchTarget(target);
    }

    /************************************************
     * HTTP
     ************************************************/

    /**
     * getHTTPServerList
     * 
     * @return HTTPServerList
     */
    private HTTPServerList getHTTPServerList() {
        return mHttpServerList;
    }

    /**
     * httpRequestRecieved
     * 
     * @param httpReq
     */
    @Override
    public void httpRequestRecieved(HTTPRequest httpReq) {

        // Only NOTIFY requests with a valid NTS and an NT header are accepted; anything else gets
        // 400, and a null request gets no answer.
        if (httpReq != null && httpReq.isNotifyRequest()) {
            NotifyRequest notifyReq = new NotifyRequest(httpReq);
            if (notifyReq.isValidNTS() && notifyReq.hasNT()) {
                String sid = notifyReq.getSID();
                long seq = notifyReq.getSEQ();
                PropertyList props = notifyReq.getPropertyList();
                int propCnt = props.size();

                // Each property is delivered in document order through performEventListener, and
                // 200 OK is sent only after all of them, so slow listeners delay the reply to the
                // device.
                for (int n = 0; n < propCnt; n++) {
                    Property prop = props.getProperty(n);
                    String varName = prop.getName();
                    String varValue = prop.getValue();
                    performEventListener(sid, seq, varName, varValue);
                }

                httpReq.returnOK();

            } else {
                httpReq.returnBadRequest();
            }
        } else if (httpReq != null) {
            httpReq.returnBadRequest();
        }
    }

    public boolean addEventListener(IEventListener listener) {
        return mEventListenerList.add(listener);
    }

    public boolean removeEventListener(IEventListener listener) {
        return mEventListenerList.remove(listener);
    }

    public void performEventListener(String sid, long seq, String name, String value) {
        Device device;
        synchronized (mSubscribeLock) {
            device = getDeviceBySID(sid);
        }
    
        // Events whose SID matches no known root device's service are dropped.
        if (device == null) {
            return;
        }
        
        // A device exposing a service named MainTVAgent2 has its raw name and value passed through
        // unchanged; other devices get the LastChange handling below.
        Service service = device.getService("MainTVAgent2");
        if (service != null) {
            for (Object listener : mEventListenerList) {
                try {
                    ((IEventListener) listener).eventNotifyReceived(sid, seq, name, value);
                } catch (Exception e) {
                    DLog.w(TAG, "performEventListener",
                            "MainTVAgent2 performEventListener (eventNotifyReceived)- Exception", e);
                } catch (Error e) {
                    DLog.w(TAG, "performEventListener", "MainTVAgent2 performEventListener -ERROR", e);
                }
            }
        } else {
            // A name containing A_ARG_TYPE_LastChange is parsed as XML, and each child of its root
            // is sent with the child's text value. Because that name is not "LastChange", the raw
            // pair is also sent by the final else branch.
            if (name.contains("A_ARG_TYPE_LastChange")) {
                Parser parser = UPnP.getXMLParser();
                Node stateEvent;
                try {
                    stateEvent = parser.parse(value);
                    int nodeCount = stateEvent.getNNodes();
                    for (int i = 0; i < nodeCount; i++) {
                        try {
                            Node node = stateEvent.getNode(i);
                            String childName = node.getName();
                            String childValue = node.getValue();
                            for (Object listener : mEventListenerList) {
                                try {
                                    ((IEventListener) listener).eventNotifyReceived(sid, seq,
                                            childName, childValue);
                                } catch (Exception e) {
                                    DLog.w(TAG, "performEventListener",
                                            "performEventListener (eventNotifyReceived)- Exception", e);
                                } catch (Error e) {
                                    DLog.w(TAG, "performEventListener", "performEventListener -ERROR", e);
                                }

                            }
                        } catch (Exception e) {
                            DLog.w(TAG, "performEventListener", "performEventListener - node  Exception", e);
                        }
                    }
                } catch (ParserException e) {
                    DLog.w(TAG, "performEventListener", "performEventListener - node ParserException ", e);
                }
            }
    
            // For LastChange, listeners first get the InstanceID element and its val attribute,
            // then each child element and its val. For "<Event><InstanceID val='0'><TransportState
            // val='PLAYING'/></InstanceID></Event>" they get (InstanceID, 0) then (TransportState,
            // PLAYING); an unparsable value sends nothing.
            if ("LastChange".equalsIgnoreCase(name)) {
                Node lastChangeNode = parseLastChangEvent(value);
    
                if (lastChangeNode != null) {
                    // set variableName and variableValue using parsed lastChange information.
                    name = lastChangeNode.getName();
                    // get value only in case of value attribute
                    value = lastChangeNode.getAttributeValue("val");
                    Iterator<Object> listenerIterator = mEventListenerList.iterator();
                    while (listenerIterator.hasNext()) {
                        Object listener = listenerIterator.next();
    
                        ((IEventListener) listener).eventNotifyReceived(sid, seq, name, value);
                    }
                    int nodeCount = lastChangeNode.getNNodes();
                    int i;
                    // Each child has its own try, so a failing node or listener skips only that
                    // pair.
                    for (i = 0; i < nodeCount; i++) {
                        try {
                            Node node = lastChangeNode.getNode(i);
                            // set variableName and variableValue using parsed lastChange information.
                            name = node.getName();
                            // get value only in case of value attribute
                            value = node.getAttributeValue("val");
    
                            if ("TransportState".equals(name)) {
                                DLog.d(TAG, "performEventListener", "performEventListener - " + device.getFriendlyName() + " : " + value);
                            }
                            listenerIterator = mEventListenerList.iterator();
                            while (listenerIterator.hasNext()) {
                                Object listener = listenerIterator.next();
                                try {
                                    ((IEventListener) listener).eventNotifyReceived(sid, seq, name, value);
                                } catch (Exception e) {
                                    DLog.w(TAG, "performEventListener", "performEventListener mEventListenerList Exception", e);
                                } catch (Error e) {
                                    DLog.w(TAG, "performEventListener", "performEventListener  mEventListenerList Error", e);
                                }
                            }
                        } catch (Exception e) {
                            DLog.w(TAG, "performEventListener", "performEventListener Exception - LastChange Exception", e);
                        }
                    }
                }
            } else {
                // Any other variable is passed through as received.
                for (Object listener : mEventListenerList) {
                    ((IEventListener) listener).eventNotifyReceived(sid, seq, name, value);
                }
            }
        }
    }

    /**
     * Parses a LastChange XML document and returns its InstanceID node.
     * 
     * @param lastChangeEvent the LastChange XML document that is parsed.
     */
    private Node parseLastChangEvent(String lastChangeEvent) {
        // XML Document Parsing for Event Message
        Parser parser = UPnP.getXMLParser();
        // Returns the InstanceID child of the parsed root, or null when parsing fails or there is
        // no such child.
        try {
            Node rootNode = parser.parse(lastChangeEvent);

            if (rootNode == null) {
                return null;
            }

            // Find only InstanceID element node
            Node instanceID = rootNode.getNode("InstanceID");
            if (instanceID == null) {
                return null;
            }

            return instanceID;
        } catch (ParserException e) {
            DLog.w(TAG, "parseLastChangEvent", " parseLastChangEvent ParserException ", e);
            return null;
        }
    }

    /**
     * getEventSubURI
     */
    public String getEventSubURI() {
        return mEventSubURI;
    }

    /**
     * getEventSubCallbackURL
     * 
     * @param ifAddress
     */
    private String getEventSubCallbackURL(InetAddress ifAddress) {
        // A null interface address yields an empty callback URL; otherwise the URL combines that
        // address, the HTTP port in use after start() and mEventSubURI.
        if (ifAddress == null) {
            return "";
        }
        String ip = ifAddress.getHostAddress();
        int port = getHTTPPort();
        String uri = getEventSubURI();
        return UPnP.getHostURL(ip, port, uri);
    }

    /**
     * subscribe
     * 
     * @param service
     * @param requestedTimeoutSec
     */
    public boolean subscribe(Service service, long requestedTimeoutSec) {
        boolean result = false;

        if (service != null) {
            // A service that already has a subscription is renewed with its SID instead of being
            // subscribed again.
            if (service.isSubscribed()) {
                String sid = service.getSID();
                result = subscribe(service, sid, requestedTimeoutSec);
            } else {
                Device rootDev = service.getRootDevice();
                if (rootDev != null) {
                    SSDPPacket ssdpPacket = rootDev.getSSDPPacket();
                    if (ssdpPacket != null) {
                        // The callback uses the local address that
                        // NetworkUtils.getBoundInetAddress returns for the root device's remote
                        // address; with no root device or no SSDP packet, nothing is sent and
                        // false is returned.
                        InetAddress ifAddress = NetworkUtils.getBoundInetAddress(ssdpPacket
                                .getRemoteAddress());
                        SubscriptionRequest subReq = new SubscriptionRequest();
                        subReq.setSubscribeRequest(service, getEventSubCallbackURL(ifAddress),
                                requestedTimeoutSec);
                        SubscriptionResponse subRes;
                        // The device may send the initial NOTIFY as soon as it has answered, so
                        // its SID is stored before performEventListener can look it up.
                        synchronized (mSubscribeLock) {
                            subRes = subReq.post();
                            if (subRes.isSuccessful()) {
                                service.setSID(subRes.getSID());
                            }
                        }
                        // The timeout and retry count are set outside the lock, since only the SID
                        // has to be in place before NOTIFY lookups go on.
                        if (subRes.isSuccessful()) {
                            service.setTimeout(subRes.getTimeout());
                            service.resetRetryCount();
                            result = true;
                        } else {
                            // On failure the method unsubscribes, waits 100 ms and calls itself
                            // while the retry count is below 3. Counts 0, 1 and 2 retry, giving at
                            // most four SUBSCRIBE attempts, after which the count resets, the SID
                            // clears and false is returned.
                            int retryCount = service.getRetryCount();
                            if (retryCount < 3) {
                                service.increaseRetryCount();
                                unsubscribe(service);
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                result = subscribe(service, requestedTimeoutSec);
                            } else {
                                service.resetRetryCount();
                                service.clearSID();
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public boolean subscribe(Service service) {
        // Passes -1 as the requested timeout to SubscriptionRequest.
        return subscribe(service, -1);
    }

    /**
     * subscribe
     * 
     * @param service
     * @param sid
     * @param timeout
     */
    public boolean subscribe(Service service, String sid, long timeout) {
        // Renews an existing subscription by SID and prints both the request and the response.
        boolean result = true;
        SubscriptionRequest subReq = new SubscriptionRequest();
        subReq.setRenewRequest(service, sid, timeout);
        subReq.print();
        SubscriptionResponse subRes = subReq.post();
        subRes.print();

        // 410 Gone: the subscription no longer exists on the device
        if (subRes.getStatusCode() == 410) {
            // A 410 response forces the device expired and calls requestDisposer on it.
            if (service.getDevice() != null) {
                service.getDevice().setForceExpired(true);
                service.getDevice().requestDisposer();
            }
        }

        if (subRes.isSuccessful()) {
            service.setSID(subRes.getSID());
            service.setTimeout(subRes.getTimeout());
            service.resetRetryCount();
        } else {
            // Retries with the same SID after 100 ms while the count is below 3, at most four
            // renewals in all, then clears the SID and returns false.
            int retryCount = service.getRetryCount();
            if (retryCount < 3) {
                service.increaseRetryCount();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                result = subscribe(service, sid, timeout);
            } else {
                service.resetRetryCount();
                service.clearSID();
                result = false;
            }
        }

        return result;
    }

    /**
     * unsubscribe
     * 
     * @param service
     */
    public boolean unsubscribe(Service service) {
        // The SID clears only when the device accepts the UNSUBSCRIBE; a failed request leaves it
        // set and returns false.
        boolean result = true;
        SubscriptionRequest subReq = new SubscriptionRequest();
        subReq.setUnsubscribeRequest(service);
        SubscriptionResponse subRes = subReq.post();
        if (subRes.isSuccessful()) {
            service.clearSID();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * unsubscribe
     * 
     * @param device
     */
    public void unsubscribe(Device device) {

        // Recurses through embedded devices, sending UNSUBSCRIBE only for services that still hold
        // a SID.
        ServiceList serviceList = device.getServiceList();
        int n;
        int serviceCnt = serviceList.size();
        for (n = 0; n < serviceCnt; n++) {
            Service service = serviceList.getService(n);
            if (service.hasSID() == true) {
                unsubscribe(service);
            }
        }

        DeviceList childDevList = device.getDeviceList();
        int childDevCnt = childDevList.size();
        for (n = 0; n < childDevCnt; n++) {
            Device cdev = childDevList.getDevice(n);
            unsubscribe(cdev);
        }
    }

    /**
     * unsubscribe all devices
     */
    public void unsubscribe() {
        // The flattened list already holds embedded devices, and unsubscribe(Device) recurses into
        // them too; a service whose SID was cleared on the first visit is skipped on the second.
        DeviceList devList = getDeviceList();
        int devCnt = devList.size();
        for (int n = 0; n < devCnt; n++) {
            Device dev = devList.getDevice(n);
            unsubscribe(dev);
        }
    }

    /**
     * Remove the Node of Device List
     */
    public void removeDevNode() {
        // Fires remove listeners for each root node in the list; stop() clears the list
        // afterwards.
        NodeList nodeList = getDevNodeList();
        for (Node node : nodeList) {
            removeDevice(node);
        }
    }

    /**
     * renewSubscriberService
     * 
     * @param dev
     * @param timeout
     */
    public void renewSubscriberService(Device dev, long timeout) {
        // A renewal that fails even after its retries falls back to subscribe(service, timeout);
        // embedded devices are handled by the recursion below.
        ServiceList serviceList = dev.getServiceList();
        int n;
        int serviceCnt = serviceList.size();
        for (n = 0; n < serviceCnt; n++) {
            Service service = serviceList.getService(n);
            if (service.isSubscribed()) {
                String sid = service.getSID();
                boolean isRenewed = subscribe(service, sid, timeout);
                if (isRenewed == false) {
                    subscribe(service, timeout);
                }
            }
        }

        DeviceList cdevList = dev.getDeviceList();
        int cdevCnt = cdevList.size();
        for (n = 0; n < cdevCnt; n++) {
            Device cdev = cdevList.getDevice(n);
            renewSubscriberService(cdev, timeout);
        }
    }

    /**
     * renewSubscriberService
     * 
     * @param timeout
     */
    public void renewSubscriberService(long timeout) {
        DeviceList devList = getDeviceList();
        int devCnt = devList.size();
        for (int n = 0; n < devCnt; n++) {
            Device dev = devList.getDevice(n);
            renewSubscriberService(dev, timeout);
        }
    }

    @Override
    public void renewSubscriberService() {
        // Passes -1 as the timeout for every renewal.
        renewSubscriberService(-1);
    }

    /**
     * setRenewSubscriber
     * 
     * @param sub
     */

    private void setRenewSubscriber(RenewSubscriber sub) {
        mRenewSubscriber = sub;
    }

    /**
     * getRenewSubscriber
     * 
     * @return RenewSubscriber
     */

    public RenewSubscriber getRenewSubscriber() {
        return mRenewSubscriber;
    }

    /************************************************
     * start / stop
     ************************************************/

    /**
     * start
     */
    public boolean start() {

        boolean result = false;

        // stop() first returns the object to an empty state, so start() can also be called on an
        // instance that is already running.
        stop();

        // A new handler thread is made only when none is alive, and the pool is created on that
        // thread by the posted task.
        if (mDeviceManager == null || !mDeviceManager.isAlive()) {
            mDeviceManager = new HandlerThread("Device Manager");
            mDeviceManager.start();
            mDeviceHandler = new Handler(mDeviceManager.getLooper());
            mDeviceHandler.post(new Runnable() {
                public void run() {
                    mExeutor = Executors.newCachedThreadPool();
                }
            });
        }

        int retryCnt = 0;
        int bindPort = getHTTPPort();
        HTTPServerList httpServerList = getHTTPServerList();
        // Tries the current HTTP port and then each next one. After 101 failed opens, covering
        // ports p to p + 100, start() gives up and returns false; otherwise getHTTPPort() reports
        // the port that bound.
        while (httpServerList.open(bindPort) == false) {
            if (100 < ++retryCnt) {
                return result;
            }
            setHTTPPort(++bindPort);
        }

        // An open that reports success but leaves no server also makes start() fail.
        if (httpServerList.size() == 0) {
            return result;
        }

        httpServerList.addRequestListener(this);
        httpServerList.start();

        // Notify listening uses the SSDP multicast port 1900, not mSsdpPort.
        NotifyListenSocketList ssdpNotifySocketList = mSocketFactory
                .getNotifyListenSocketList(1900);
        ssdpNotifySocketList.setNotifiyListener(this);
        ssdpNotifySocketList.start();
        search();

        /* Start the Disposer */
        Disposer disposer = new Disposer(this);
        // The Disposer and RenewSubscriber are created only after discovery is running, and each
        // is given this object.
        disposer.setName("Device Disposer");
        setDeviceDisposer(disposer);
        disposer.start();

        /* Start the RenewSubscriber */
        RenewSubscriber renewSub = new RenewSubscriber(this);
        setRenewSubscriber(renewSub);
        renewSub.start();

        result = true;

        return result;
    }

    /**
     * stop
     */
    public boolean stop() {

        // unsubscribe() must run before removeDevNode(), because it finds services through the
        // device list that removeDevNode() empties.
        unsubscribe();
        removeDevNode();
        mSocketFactory.cleanup();

        // Stop HTTP Server
        HTTPServerList httpServerList = getHTTPServerList();
        httpServerList.stop();
        httpServerList.close();
        httpServerList.clear();

        mDevNodeList.clear();

        Disposer disposer = getDeviceDisposer();
        if (disposer != null) {
            disposer.stop();
            setDeviceDisposer(null);
        }

        /* Stop the RenewSubscriber */
        RenewSubscriber renewSub = getRenewSubscriber();
        if (renewSub != null) {
            renewSub.stop();
            setRenewSubscriber(null);
        }

        if (mDeviceManager != null) {
            // quit() drops queued handler tasks that have not started, and the loop below spins
            // until the thread has ended, so no handler task runs after this point.
            mDeviceManager.quit();

            // wait until the device manager thread has ended
            while (mDeviceManager.isAlive()) {
                Thread.yield();
            }

            mDeviceManager = null;
        }
        
        if (mExeutor != null) {
            // shutdown() lets tasks already queued on the pool finish but accepts no new ones;
            // start() later creates a fresh pool on its new handler thread.
            mExeutor.shutdown();
        }
        
        return true;
    }

    public void openSSDPListenSockets() {
        // Delegates opening the SSDP listen sockets to the SocketFactory, with this object as the
        // listener; closing is delegated the same way below.
        mSocketFactory.openSSDPListenSockets(this);
    }

    public void closeSSDPListenSockets() {
        mSocketFactory.closeSSDPListenSockets();
    }
}
