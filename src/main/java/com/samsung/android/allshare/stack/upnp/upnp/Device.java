/*
 * Models one device of a UPnP description tree and, when it is the local device, runs it. A Device
 * is a thin view over two nodes, the description root and this device's element. State lives in
 * DeviceData attached to the nodes, and the root device element's data holds what the tree shares,
 * so any wrapper of any device in the tree reaches the same HTTP servers, port, lease, advertiser
 * and action map. start binds HTTP, opens SSDP listening, announces and starts the Advertiser;
 * HTTP requests then get the description, SCPDs and GENA subscriptions, and M-SEARCH packets are
 * answered from a delayed thread. stop undoes these steps.
 */
package com.samsung.android.allshare.stack.upnp.upnp;

import com.samsung.android.allshare.stack.upnp.http.HTTP;
import com.samsung.android.allshare.stack.upnp.http.HTTPRequest;
import com.samsung.android.allshare.stack.upnp.http.HTTPResponse;
import com.samsung.android.allshare.stack.upnp.http.HTTPServerList;
import com.samsung.android.allshare.stack.upnp.http.IHTTPRequestListener;
import com.samsung.android.allshare.stack.upnp.upnp.control.ControlRequest;
import com.samsung.android.allshare.stack.upnp.upnp.device.Advertiser;
import com.samsung.android.allshare.stack.upnp.upnp.device.Disposer;
import com.samsung.android.allshare.stack.upnp.upnp.device.ISSDPListener;
import com.samsung.android.allshare.stack.upnp.upnp.device.InvalidDescriptionException;
import com.samsung.android.allshare.stack.upnp.upnp.device.NTS;
import com.samsung.android.allshare.stack.upnp.upnp.event.NotifyRequest;
import com.samsung.android.allshare.stack.upnp.upnp.event.Subscriber;
import com.samsung.android.allshare.stack.upnp.upnp.event.SubscriptionRequest;
import com.samsung.android.allshare.stack.upnp.upnp.event.SubscriptionResponse;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.DiscoveryInfo;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.NotifySendSocket;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SSDPNotifyRequest;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SSDPPacket;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SSDPSearchResponse;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SSDPSearchResponseSocket;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SocketFactory;
import com.samsung.android.allshare.stack.upnp.upnp.xml.DeviceData;
import com.samsung.android.allshare.stack.upnp.util.NetworkUtils;
import com.samsung.android.allshare.stack.upnp.util.TimerUtil;
import com.samsung.android.allshare.stack.upnp.xml.Node;
import com.samsung.android.allshare.stack.upnp.xml.ParserException;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A UPnP device around its description nodes. As this side's device it serves its description,
 * SCPDs and GENA eventing over HTTP and announces itself over SSDP; as a device a
 * control point found, a new wrapper is made on every lookup, so everything that must last is
 * kept on the nodes (DeviceData; the root device's for what the whole tree shares).
 */
public class Device implements IHTTPRequestListener, ISSDPListener {
    private static final String TAG = "Device";
    public static final String ELEM_NAME = "device";
    public static final String UPNP_ROOTDEVICE = "upnp:rootdevice";
    public static final String DEFAULT_DESCRIPTION_URI = "/description.xml";
    /**
     * Rounds of alive or byebye messages sent per announce or byebye call.
     */
    private static final int SSDP_ANNOUNCE_COUNT = 3;
    /**
     * Passed to TimerUtil.waitRandom before each round and between SSDP rounds.
     */
    private static final int NOTIFY_WAIT_MILLIS = 100;
    /**
     * start tries this many ports after the first before giving up, so at most 101 ports are
     * tried.
     */
    private static final int HTTP_PORT_RETRY_COUNT = 100;
    /**
     * Seconds granted to a subscription that asks for no positive timeout.
     */
    private static final long DEFAULT_SUBSCRIPTION_TIMEOUT = 1800;

    /**
     * mRootNode is the description's root element and mDeviceNode is this device's element inside
     * it; both stay null after the no-argument constructor until loadDescription.
     */
    private Node mRootNode = null;
    private Node mDeviceNode = null;

    /**
     * Kept per wrapper rather than on the nodes, so the listen sockets that start or
     * initSSDPSocket open are closed only through the same Device object.
     */
    protected SocketFactory mSocketFactory = new SocketFactory();

    public Device() {
    }

    public Device(Node root, Node device) {
        mRootNode = root;
        mDeviceNode = device;
    }

    /********** nodes and data **********/

    public Node getRootNode() {
        return mRootNode;
    }

    private static DeviceData getDeviceData(Node node) {
        DeviceData data = (DeviceData) node.getUserData();
        if (data == null) {
            data = new DeviceData();
            node.setUserData(data);
            data.setNode(node);
        }
        return data;
    }

    /**
     * This device's own data: its ID and bound interface.
     */
    private DeviceData getDeviceData() {
        return getDeviceData(mDeviceNode);
    }

    /**
     * The data the whole device tree shares: HTTP server, lease, SSDP packet, expiry, actions.
     */
    private DeviceData getRootDeviceData() {
        // Falls back to this device's own node when there is no root, so a lone device node still
        // has somewhere to keep the shared data.
        Node rootDevNode = mRootNode != null ? mRootNode.getNode(ELEM_NAME) : null;
        return getDeviceData(rootDevNode != null ? rootDevNode : mDeviceNode);
    }

    /**
     * Parses the description; its root must hold a device element.
     */
    public void loadDescription(InputStream input) throws InvalidDescriptionException {
        Node rootNode;
        try {
            rootNode = UPnP.getXMLParser().parse(input);
        } catch (ParserException e) {
            throw new InvalidDescriptionException(e);
        }
        Node devNode = rootNode != null ? rootNode.getNode(ELEM_NAME) : null;
        if (devNode == null) {
            throw new InvalidDescriptionException("no device element in the description");
        }
        mRootNode = rootNode;
        mDeviceNode = devNode;
        // Stored on the root device's data, where httpRequestRecieved matches GET requests against
        // it.
        getRootDeviceData().setDescriptionURI(DEFAULT_DESCRIPTION_URI);
    }

    /********** description **********/

    public boolean isRootDevice() {
        // Compares by identity: true only when this wrapper's node is the first device element of
        // the root.
        return mRootNode != null && mRootNode.getNode(ELEM_NAME) == mDeviceNode;
    }

    public Device getRootDevice() {
        Node devNode = mRootNode != null ? mRootNode.getNode(ELEM_NAME) : null;
        return devNode != null ? new Device(mRootNode, devNode) : null;
    }

    public String getDeviceType() {
        return mDeviceNode.getNodeValue("deviceType");
    }

    public String getFriendlyName() {
        return mDeviceNode.getNodeValue("friendlyName");
    }

    /**
     * False for a null or empty name. With needAnnounce the device says byebye and announces
     * again, so control points read the description anew.
     */
    public boolean setFriendlyName(String value, boolean needAnnounce) {
        if (value == null || value.length() == 0) {
            return false;
        }
        setDescriptionValue("friendlyName", value);
        if (needAnnounce) {
            // Byebye goes first, so control points drop the old entry before the new alive
            // messages make them read the description again.
            byebye();
            announce();
        }
        return true;
    }

    public String getUDN() {
        return mDeviceNode.getNodeValue("UDN");
    }

    public void setUDN(String udn) {
        setDescriptionValue("UDN", udn);
    }

    private void setDescriptionValue(String name, String value) {
        Node node = mDeviceNode.getNode(name);
        // Adds the element when it is missing, so setUDN also works on a description without a
        // UDN.
        if (node == null) {
            node = new Node(name);
            mDeviceNode.addNode(node);
        }
        node.setValue(value);
    }

    /**
     * The embedded devices of this device (not of theirs).
     */
    public DeviceList getDeviceList() {
        DeviceList devList = new DeviceList();
        Node devListNode = mDeviceNode.getNode("deviceList");
        if (devListNode != null) {
            int nNodes = devListNode.getNNodes();
            for (int n = 0; n < nNodes; n++) {
                Node node = devListNode.getNode(n);
                if (ELEM_NAME.equals(node.getName())) {
                    devList.add(new Device(mRootNode, node));
                }
            }
        }
        return devList;
    }

    /**
     * True when the name is this device's ID or UDN.
     */
    public boolean isDevice(String name) {
        return name != null && (name.equals(getID()) || name.equals(getUDN()));
    }

    /**
     * The embedded device, at any depth, for which isDevice(name) holds; null if none.
     */
    public Device getDevice(String name) {
        // Depth-first: each child is tested before its own children, and an earlier sibling's
        // whole subtree before a later sibling.
        for (Device dev : getDeviceList()) {
            if (dev.isDevice(name)) {
                return dev;
            }
            Device cdev = dev.getDevice(name);
            if (cdev != null) {
                return cdev;
            }
        }
        return null;
    }

    /**
     * The services of this device (not of its embedded devices).
     */
    public ServiceList getServiceList() {
        ServiceList serviceList = new ServiceList();
        Node serviceListNode = mDeviceNode.getNode(ServiceList.ELEM_NAME);
        if (serviceListNode != null) {
            int nNodes = serviceListNode.getNNodes();
            for (int n = 0; n < nNodes; n++) {
                Node node = serviceListNode.getNode(n);
                if (Service.ELEM_NAME.equals(node.getName())) {
                    serviceList.add(new Service(node));
                }
            }
        }
        return serviceList;
    }

    /**
     * This device's services, then those of its embedded devices at any depth.
     */
    private ArrayList<Service> getAllServices() {
        ArrayList<Service> services = new ArrayList<>();
        for (Object service : getServiceList()) {
            services.add((Service) service);
        }
        for (Device dev : getDeviceList()) {
            services.addAll(dev.getAllServices());
        }
        return services;
    }

    /**
     * By service type (also without its ":version") or service ID, here or in an embedded device.
     */
    public Service getService(String name) {
        for (Service service : getAllServices()) {
            if (service.isService(name)) {
                return service;
            }
        }
        return null;
    }

    public Service getServiceBySID(String sid) {
        if (sid == null) {
            return null;
        }
        for (Service service : getAllServices()) {
            if (sid.equals(service.getSID())) {
                return service;
            }
        }
        return null;
    }

    /**
     * The action of that name in any service. The first lookup registers it with the device, so
     * later lookups give the same Action.
     */
    public Action getAction(String name) {
        if (name == null) {
            return null;
        }
        // The map lives in the root device's data, so every wrapper in the tree hits the same
        // cache; cleanActionMap empties it.
        DeviceData data = getRootDeviceData();
        Action action = data.getActionFromMap(name);
        if (action != null) {
            return action;
        }
        for (Service service : getAllServices()) {
            action = service.getAction(name);
            if (action != null) {
                data.registerAction(name, action);
                return data.getActionFromMap(name);
            }
        }
        return null;
    }

    public void cleanActionMap() {
        getRootDeviceData().cleanActionMap();
    }

    /********** found by a control point **********/

    /**
     * The ID of a device found on an interface: its UUID and the interface name.
     */
    public static String generateID(String uuid, String interfaceName) {
        // For example, uuid "abc" on interface "wlan0" gives "abc@wlan0", so one device seen on
        // two interfaces gets two IDs.
        return uuid + "@" + interfaceName;
    }

    public String getID() {
        return getDeviceData().getID();
    }

    public void setID(String id) {
        getDeviceData().setID(id);
    }

    public String getBoundInterfaceName() {
        return getDeviceData().getBoundInterfaceName();
    }

    public void setBoundInterfaceName(String name) {
        getDeviceData().setBoundInterfaceName(name);
    }

    public SSDPPacket getSSDPPacket() {
        return getRootDeviceData().getSSDPPacket();
    }

    /**
     * Keeps the packet and takes the lease (max-age) it announces.
     */
    public void setSSDPPacket(SSDPPacket packet) {
        DeviceData data = getRootDeviceData();
        data.setSSDPPacket(packet);
        // A packet without a positive max-age keeps the lease set before.
        if (packet != null && packet.getLeaseTime() > 0) {
            data.setLeaseTime(packet.getLeaseTime());
        }
    }

    /**
     * The description URL: the LOCATION of the last SSDP packet, else the stored location.
     */
    public String getLocation() {
        SSDPPacket packet = getSSDPPacket();
        if (packet != null) {
            return packet.getLocation();
        }
        return getRootDeviceData().getLocation();
    }

    /**
     * Seconds the announcement lasts (CACHE-CONTROL max-age).
     */
    public int getLeaseTime() {
        return getRootDeviceData().getLeaseTime();
    }

    /**
     * How long after its last SSDP packet the device counts as expired, in milliseconds.
     */
    public void setExpiredTime(long millis) {
        // Kept as the lease in whole seconds: 90500 ms becomes 90, and isExpired and getLeaseTime
        // both see that value.
        getRootDeviceData().setLeaseTime((int) (millis / 1000));
    }

    /**
     * Forced, or the lease of its last SSDP packet has run out.
     */
    public boolean isExpired() {
        DeviceData data = getRootDeviceData();
        if (data.getIsForceExpired()) {
            return true;
        }
        SSDPPacket packet = data.getSSDPPacket();
        if (packet == null) {
            // Without an SSDP packet, only a forced expiry counts.
            return false;
        }
        // For example, a packet stamped at T with a 1800-second lease expires once the clock
        // passes T + 1,800,000 ms; 1000L keeps the product in long arithmetic.
        return System.currentTimeMillis() > packet.getTimeStamp() + data.getLeaseTime() * 1000L;
    }

    public void setForceExpired(boolean isForceExpired) {
        getRootDeviceData().setIsForceExpired(isForceExpired);
    }

    public boolean isRealExpired() {
        return getRootDeviceData().getIsRealExpired();
    }

    public void setRealExpired(boolean isRealExpired) {
        getRootDeviceData().setIsRealExpired(isRealExpired);
    }

    public void setDeviceDisposer(Disposer disposer) {
        getRootDeviceData().setDisposer(disposer);
    }

    /**
     * Asks the control point's disposer for an expiry pass now.
     */
    public void requestDisposer() {
        Disposer disposer = getRootDeviceData().getDisposer();
        if (disposer != null) {
            disposer.requestDispose();
        }
    }

    /********** this side's device: HTTP **********/

    private HTTPServerList getHTTPServerList() {
        return getRootDeviceData().getHTTPServerList();
    }

    /**
     * The port the HTTP server is bound to (the first free one from 4004 on).
     */
    public int getHTTPPort() {
        return getRootDeviceData().getHTTPPort();
    }

    public String getDescriptionURI() {
        return getRootDeviceData().getDescriptionURI();
    }

    /**
     * The description URL as seen from the given local address.
     */
    public String getLocationURL(InetAddress addr) {
        // Built per local address, so the URL given on each interface is reachable from that
        // interface's network.
        return UPnP.getHostURL(addr.getHostAddress(), getHTTPPort(), getDescriptionURI());
    }

    /**
     * Whether the request's path (without a query) is the URL given in the description.
     */
    private static boolean isURL(String reqUri, String descUrl) {
        if (reqUri == null || descUrl == null || descUrl.length() == 0) {
            // An empty URL in the description never matches, so a service without an SCPD or event
            // URL is passed over.
            return false;
        }
        String path = reqUri;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String url = descUrl;
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            int slash = url.indexOf('/', scheme + 3);
            url = slash >= 0 ? url.substring(slash) : "/";
        }
        if (!url.startsWith("/")) {
            url = "/" + url;
        }
        return path.equals(url);
    }

    /**
     * The description, the SCPDs, and SUBSCRIBE/UNSUBSCRIBE; 404 for anything else. SOAP control
     * is the subclass's (MediaServer.handleSoapAction).
     */
    @Override
    public void httpRequestRecieved(HTTPRequest httpReq) {
        String uri = httpReq.getURI();
        if (httpReq.isGetRequest() || httpReq.isHeadRequest()) {
            if (isURL(uri, getDescriptionURI())) {
                postXML(httpReq, mRootNode);
                return;
            }
            // Searches from the root device, so the SCPDs of embedded devices are served no matter
            // which wrapper was registered as listener.
            for (Service service : getRootDevice().getAllServices()) {
                // A service whose SCPD node is not loaded falls through to not found.
                if (isURL(uri, service.getSCPDURL()) && service.getSCPDNode() != null) {
                    postXML(httpReq, service.getSCPDNode());
                    return;
                }
            }
        } else if (httpReq.isMethod("SUBSCRIBE") || httpReq.isMethod("UNSUBSCRIBE")) {
            for (Service service : getRootDevice().getAllServices()) {
                if (isURL(uri, service.getEventSubURL())) {
                    subscriptionRequestRecieved(new SubscriptionRequest(httpReq), service);
                    return;
                }
            }
        }
        // Every request not answered above, any POST included, gets a not-found answer here.
        httpReq.returnNotFoundRequest();
    }

    private static void postXML(HTTPRequest httpReq, Node node) {
        HTTPResponse httpRes = new HTTPResponse();
        httpRes.setStatusCode(200);
        httpRes.setContentType("text/xml; charset=\"utf-8\"");
        // The XML declaration and a newline come before the node's text.
        httpRes.setContent(UPnP.XML_DECLARATION + "\n" + node.toString());
        httpReq.post(httpRes);
    }

    /**
     * GENA: a new subscription gets a SID, a timeout and then the initial event; a renewal needs a
     * known SID; UNSUBSCRIBE ends one. An unknown SID, or a SUBSCRIBE without NT upnp:event or
     * CALLBACK, gets 412; SID together with NT or CALLBACK gets 400.
     */
    private void subscriptionRequestRecieved(SubscriptionRequest subReq, Service service) {
        SubscriptionResponse subRes = new SubscriptionResponse();
        Subscriber sub = null;
        // Checked first, whatever the method, because GENA forbids a SID together with NT or
        // CALLBACK.
        if (subReq.hasSID() && (subReq.hasNT() || subReq.hasCallback())) {
            subRes.setResponse(400);
        } else if (subReq.isUnsubscribeRequest() || subReq.hasSID()) {
            // Both renewal and unsubscribe need an existing subscriber found by its SID.
            sub = service.getSubscriber(subReq.getSID());
            if (sub == null) {
                subRes.setResponse(UPnPErrorCode.PRECONDITIONFAILED);
            } else if (subReq.isUnsubscribeRequest()) {
                service.removeSubscriber(sub);
                subRes.setResponse(200);
            } else {
                sub.setTimeout(getSubscriptionTimeout(subReq));
                sub.renew();
                subRes.setResponse(200);
                subRes.setSID(sub.getSID());
                subRes.setTimeout(sub.getTimeout());
            }
            // Cleared so renewals and unsubscriptions send no initial event; only a new
            // subscription keeps sub.
            sub = null;
        } else if (!NotifyRequest.NT_EVENT.equals(subReq.getNT()) || !subReq.hasCallback()) {
            subRes.setResponse(UPnPErrorCode.PRECONDITIONFAILED);
        } else {
            sub = new Subscriber();
            // A random UUID keeps SIDs from repeating across subscriptions and restarts.
            sub.setSID("uuid:" + UUID.randomUUID().toString());
            sub.setDeliveryURL(subReq.getCallback());
            sub.setTimeout(getSubscriptionTimeout(subReq));
            service.addSubscriber(sub);
            subRes.setResponse(200);
            subRes.setSID(sub.getSID());
            subRes.setTimeout(sub.getTimeout());
        }
        // The response goes out before the initial event, as GENA requires, so the subscriber
        // already knows the SID the event carries.
        subReq.post(subRes);

        if (sub != null) {
            service.notifyAllStateVariables(sub);
        }
    }

    /**
     * The requested seconds, or 1800 when none or infinite was asked for.
     */
    private static long getSubscriptionTimeout(SubscriptionRequest subReq) {
        long timeout = subReq.getTimeout();
        return timeout > 0 ? timeout : DEFAULT_SUBSCRIPTION_TIMEOUT;
    }

    /********** this side's device: SSDP **********/

    public void setDiscoveryInfos(DiscoveryInfo[] infos) {
        mSocketFactory.setDiscoveryInfo(infos);
    }

    /**
     * Opens the SSDP listen sockets anew, for the interfaces there are now.
     */
    public void initSSDPSocket() {
        // Closed before reopening, so only sockets for the current interfaces stay open.
        mSocketFactory.closeSSDPListenSockets();
        mSocketFactory.openSSDPListenSockets(this);
    }

    public int getSSDPAnnounceCount() {
        return SSDP_ANNOUNCE_COUNT;
    }

    /**
     * A short random pause between SSDP rounds.
     */
    public void notifyWait() {
        TimerUtil.waitRandom(NOTIFY_WAIT_MILLIS);
    }

    /**
     * NT and USN pairs of the whole tree: upnp:rootdevice, then for each device its UDN, its type
     * and its service types.
     */
    private ArrayList<String[]> getNotifyTargets() {
        ArrayList<String[]> targets = new ArrayList<>();
        Device rootDev = getRootDevice();
        // For example, a root with UDN uuid:1 gives first (upnp:rootdevice,
        // uuid:1::upnp:rootdevice), then (uuid:1, uuid:1), (its device type, uuid:1::type) and one
        // pair per service type.
        targets.add(new String[] {UPNP_ROOTDEVICE, rootDev.getUDN() + "::" + UPNP_ROOTDEVICE});
        rootDev.addNotifyTargets(targets);
        return targets;
    }

    private void addNotifyTargets(ArrayList<String[]> targets) {
        String udn = getUDN();
        targets.add(new String[] {udn, udn});
        targets.add(new String[] {getDeviceType(), udn + "::" + getDeviceType()});
        for (Object obj : getServiceList()) {
            String type = ((Service) obj).getServiceType();
            String[] target = {type, udn + "::" + type};
            boolean found = false;
            for (String[] t : targets) {
                // A service type listed twice in one device yields one target, because its USN
                // from UDN and type is compared with every target so far.
                found |= t[1].equals(target[1]);
            }
            if (!found) {
                targets.add(target);
            }
        }
        for (Device dev : getDeviceList()) {
            dev.addNotifyTargets(targets);
        }
    }

    private void sendNotify(String nts) {
        NotifySendSocket[] socks = mSocketFactory.createNotifySendSocketList();
        ArrayList<String[]> targets = getNotifyTargets();
        for (NotifySendSocket sock : socks) {
            InetAddress bindAddr = sock.getLocalAddress();
            // A socket without a local address cannot give a LOCATION for its interface, so it is
            // skipped.
            if (bindAddr == null) {
                continue;
            }
            for (String[] target : targets) {
                SSDPNotifyRequest req = new SSDPNotifyRequest(false);
                req.setServer(HTTP.getUserAgentValue());
                req.setNT(target[0]);
                req.setNTS(nts);
                req.setUSN(target[1]);
                // Only alive messages carry a lease and a LOCATION; byebye carries neither.
                if (NTS.ALIVE.equals(nts)) {
                    req.setLeaseTime(getLeaseTime());
                    req.setLocation(getLocationURL(bindAddr));
                }
                sock.post(req);
            }
            // Each round gets a fresh set of send sockets, and each is closed after all targets
            // are posted on it.
            sock.close();
        }
    }

    /**
     * ssdp:alive for every target on every interface, getSSDPAnnounceCount() rounds.
     */
    public void announce() {
        for (int n = 0; n < getSSDPAnnounceCount(); n++) {
            notifyWait();
            sendNotify(NTS.ALIVE);
        }
    }

    public void byebye() {
        for (int n = 0; n < getSSDPAnnounceCount(); n++) {
            notifyWait();
            sendNotify(NTS.BYEBYE);
        }
    }

    /**
     * Answers an M-SEARCH for ssdp:all, upnp:rootdevice, the UDN or a type of the tree.
     */
    @Override
    public void onSSDPReceived(DiscoveryInfo info, SSDPPacket packet) {
        String firstLine = packet.getMSearch();
        // Any SSDP packet other than an M-SEARCH discovery request is ignored.
        if (firstLine == null || !firstLine.startsWith("M-SEARCH") || !packet.isDiscover()) {
            return;
        }
        final String st = packet.getST().trim();
        final ArrayList<String[]> answers = new ArrayList<>();
        for (String[] target : getNotifyTargets()) {
            // For ssdp:all each target answers with its own NT; otherwise the ST is echoed, so a
            // search for an older version of a type is answered with the version that was searched
            // for.
            if ("ssdp:all".equals(st) || st.equals(target[0]) || isOlderVersion(st, target[0])) {
                answers.add(new String[] {"ssdp:all".equals(st) ? target[0] : st, target[1]});
            }
        }
        if (answers.isEmpty()) {
            return;
        }
        final InetAddress remoteAddr = packet.getRemoteAddress();
        final int remotePort = packet.getRemotePort();
        // Clamps MX to 1 through 5: MX 0 becomes 1 and MX 120 becomes 5; mx * 1000 ms then bounds
        // the random wait.
        final int mx = Math.max(1, Math.min(packet.getMX(), 5));
        // Runs on its own thread, so the thread that delivered the packet is not held during the
        // random delay.
        Thread responder = new Thread(new Runnable() {
            @Override
            public void run() {
                TimerUtil.waitRandom(mx * 1000);
                postSearchResponses(remoteAddr, remotePort, answers);
            }
        }, "SSDP Search Response");
        responder.start();
    }

    /**
     * A search for version N of a type is answered by a device or service of a higher version.
     */
    private static boolean isOlderVersion(String st, String type) {
        // For example, ST "urn:x:device:Foo:1" against type "urn:x:device:Foo:2" has the same
        // prefix and 1 <= 2, so it matches; an ST of version 3 would not.
        int stColon = st.lastIndexOf(':');
        int typeColon = type.lastIndexOf(':');
        // A check of <= 0 also rejects a colon in first position, which leaves no prefix to
        // compare.
        if (stColon <= 0 || typeColon <= 0
                || !st.substring(0, stColon).equals(type.substring(0, typeColon))) {
            return false;
        }
        try {
            return Integer.parseInt(st.substring(stColon + 1))
                    <= Integer.parseInt(type.substring(typeColon + 1));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void postSearchResponses(InetAddress remoteAddr, int remotePort, ArrayList<String[]> answers) {
        // The local address on the searcher's network both sends the answers and is the host of
        // the LOCATION in them.
        InetAddress localAddr = NetworkUtils.getBoundInetAddress(remoteAddr);
        if (localAddr == null) {
            DLog.w(TAG, "postSearchResponses", "no local address for " + remoteAddr);
            return;
        }
        SSDPSearchResponseSocket sock = new SSDPSearchResponseSocket();
        // Port 0 lets the system pick a free source port.
        if (!sock.open(localAddr, 0)) {
            return;
        }
        for (String[] answer : answers) {
            SSDPSearchResponse res = new SSDPSearchResponse();
            res.setLeaseTime(getLeaseTime());
            res.setLocation(getLocationURL(localAddr));
            res.setST(answer[0]);
            res.setUSN(answer[1]);
            sock.post(remoteAddr, remotePort, res);
        }
        sock.close();
    }

    /********** this side's device: start and stop **********/

    /**
     * HTTP server on the first free port from getHTTPPort(), SSDP listeners, an alive burst and the
     * Advertiser that renews it.
     */
    public boolean start() {
        HTTPServerList httpServerList = getHTTPServerList();
        int bindPort = getHTTPPort();
        int retryCnt = 0;
        // For example, if the first two ports are taken, the third is bound and becomes the HTTP
        // port.
        while (!httpServerList.open(bindPort)) {
            if (HTTP_PORT_RETRY_COUNT < ++retryCnt) {
                return false;
            }
            bindPort++;
        }
        // Stored on the root device's data, so LOCATION URLs use the port that was actually bound.
        getRootDeviceData().setHTTPPort(bindPort);
        // Added after open, so the listener reaches the server that was just bound.
        httpServerList.addRequestListener(this);
        httpServerList.start();

        // Listening starts before the announcement, so M-SEARCHes that the alive messages prompt
        // get answered.
        mSocketFactory.openSSDPListenSockets(this);

        announce();

        // Kept on the root device's data, so a stop through any wrapper of the tree can end it.
        Advertiser adv = new Advertiser(this);
        getRootDeviceData().setAdvertiser(adv);
        adv.start();
        return true;
    }

    /**
     * Says byebye when asked, then stops the Advertiser, the SSDP listeners and the HTTP server.
     */
    public boolean stop(boolean doByeBye) {
        return stopDevice(doByeBye);
    }

    /**
     * The same as stop(doByeBye); removeCache concerns only subclasses.
     */
    public boolean stop(boolean doByeBye, boolean removeCache) {
        return stopDevice(doByeBye);
    }

    private boolean stopDevice(boolean doByeBye) {
        DeviceData data = getRootDeviceData();
        Advertiser adv = data.getAdvertiser();
        if (adv != null) {
            // The Advertiser stops first, so it cannot send an alive after the byebye.
            adv.stop();
            data.setAdvertiser(null);
        }
        if (doByeBye) {
            byebye();
        }
        mSocketFactory.closeSSDPListenSockets();

        HTTPServerList httpServerList = getHTTPServerList();
        httpServerList.stop();
        httpServerList.close();
        // Emptied so the next start binds a new server instead of starting the closed ones again.
        httpServerList.clear();
        return true;
    }
}
