/*
 * Runs a UPnP media server that adds camera control and a remote viewfinder on top of the
 * media-store server. initailize registers sixteen camera SOAP action handlers on the content
 * directory and maps an image URL directory to a file directory, and getDMSItem uses that mapping
 * to serve images. start sets up streaming and a rotation thread that sends SSDP notifications,
 * repeating every second once setRotationInfo is called. acceptConnectionRequest starts a ping
 * thread that reports the session closed after repeated reachability failures, and both stop
 * methods tear these threads down. Call setCameraListener before initailize, because each handler
 * keeps the listener it was built with.
 */
package com.samsung.android.allshare.stack.smartcamera;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Pair;

import com.samsung.android.allshare.dms.DMSItem;
import com.samsung.android.allshare.dms.DmsStreaming;
import com.samsung.android.allshare.stack.mediaserver.mediastore.MediaStoreMediaServer;
import com.samsung.android.allshare.stack.mediaserver.upnp.IConnectionListener;
import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServerUris;
import com.samsung.android.allshare.stack.smartcamera.upnp.ActionCamera;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.AFActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.AFReleaseActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.GetIPActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.GetInfomationActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.GetZoomActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.MulltiAFActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.ReleaseSelfTimerActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.SetFlashActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.SetLedActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.SetResolutionActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.SetZoomActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.ShotActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.ShotWithGPSActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.ShutterUpActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.ZoomInActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.action.ZoomOutActionHandler;
import com.samsung.android.allshare.stack.upnp.http.HTTPRequest;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.ArgumentList;
import com.samsung.android.allshare.stack.upnp.upnp.control.ActionRequest;
import com.samsung.android.allshare.stack.upnp.upnp.control.ActionResponse;
import com.samsung.android.allshare.stack.upnp.upnp.control.IActionListener;
import com.samsung.android.allshare.stack.upnp.upnp.control.InvalidActionResponse;
import com.samsung.android.allshare.stack.upnp.upnp.device.InvalidDescriptionException;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.DiscoveryInfo;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.NotifySendSocket;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SSDPNotifyRequest;
import com.samsung.android.allshare.stack.upnp.util.NetworkUtils;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraMediaServer extends MediaStoreMediaServer implements DmsStreaming.IRvfSessionListener {

    private static final String TAG = "CameraMediaServer";

    /**
     * Given to every action handler in initailize, and told about streaming start and about RVF
     * sessions opening and closing.
     */
    private ICameraListener mCameraListener = null;

    public CameraMediaServer(Context context) {
        super(context);
    }

    /**
     * Action handlers keep the reference they got at initailize, so a listener set later reaches
     * only the start, ping and session callbacks.
     */
    public void setCameraListener(ICameraListener listener) {
        this.mCameraListener = listener;
    }

    public enum ROTATION_TYPE {
        ROTATION_LEFT, ROTATION_RIGHT, ROTATION_UP, ROTATION_DOWN
    }

    /**
     * Stays null until setRotationInfo is called; announceCameraInfo picks the NTS value of each
     * notification from it.
     */
    private ROTATION_TYPE mRotationType = null;
    private boolean mStarted = false;
    /**
     * Kept without a leading slash, while mFileDirectory always keeps one; setImageUrlDirectory
     * does this normalising.
     */
    private String mUrlDirectory = null;
    private String mFileDirectory = null;
    private String mCameraMimeType = "image/jpeg";
    /**
     * Reported as the protocol info of every item served from the image directory.
     */
    private String mCameraProtocolInfo = "protocol_info: http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0";

    /**
     * Volatile because start and stop write it on the caller's thread, while the rotation and ping
     * handler threads read it.
     */
    private volatile boolean mServerRunning = false;

    private HandlerThread mRotationThread = null;
    private Handler mRotationHandler = null;
    private static final int ROTATION_DELAY_TIME = 1000;
    private static final int SEND_ROTATION_INFO = 1001;
    private String ROTATION_THREAD_NAME = "Rotation Noti Thread";

    /**
     * When the server is running, any pending announcement is dropped and a new one is queued 1000
     * ms later, so several quick calls end in one burst that carries the latest type. Called
     * before start, it only stores the value, and no announcements run until it is called again
     * after start.
     */
    public void setRotationInfo(ROTATION_TYPE rotationType) {
        DLog.w(TAG, "setRotationInfo", "rotationInfo: " + rotationType);

        this.mRotationType = rotationType;

        if (this.mServerRunning && this.mRotationHandler != null) {
            this.mRotationHandler.removeMessages(SEND_ROTATION_INFO);
            this.mRotationHandler.sendEmptyMessageDelayed(SEND_ROTATION_INFO, ROTATION_DELAY_TIME);
        }
    }

    /**
     * Runs the base initialisation first, because the content directory must exist before handlers
     * can be put on it. Each key is the action name that handleSoapAction looks up for incoming
     * requests.
     */
    @Override
    public void initailize(int descRes, int cdsRes, int cmsRes, String friendlyName, String udn)
            throws InvalidDescriptionException {
        super.initailize(descRes, cdsRes, cmsRes, friendlyName, udn);

        getContentDirectory().putActionHandler("GetIP", new GetIPActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("GetInfomation", new GetInfomationActionHandler(this.mCameraListener));
        getContentDirectory()
                .putActionHandler("SetResolution", new SetResolutionActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("ZoomIN", new ZoomInActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("ZoomOUT", new ZoomOutActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("MULTIAF", new MulltiAFActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("AF", new AFActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("AFRELEASE", new AFReleaseActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("Shot", new ShotActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("ShotWithGPS", new ShotWithGPSActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("SetLED", new SetLedActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("SetFlash", new SetFlashActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("SetZoom", new SetZoomActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("GetZoom", new GetZoomActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("ReleaseSelfTimer",
                new ReleaseSelfTimerActionHandler(this.mCameraListener));
        getContentDirectory().putActionHandler("ShutterUp", new ShutterUpActionHandler(this.mCameraListener));

        // "/RVFIMG/" is stored as "RVFIMG/", so a request for ".../RVFIMG/a.jpg" maps to
        // "<external storage>/Android/data/a.jpg".
        setImageUrlDirectory("/RVFIMG/",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/");
    }

    /**
     * Runs on the rotation thread. The second mServerRunning check matters because one
     * announcement takes at least a few 200 ms sleeps, and stop may be called meanwhile; without
     * it the loop would re-arm itself after stop.
     */
    private void handleRotationMessage(Message msg) {
        if (this.mServerRunning) {
            switch (msg.what) {
                case SEND_ROTATION_INFO:
                    announceCameraInfo();

                    if (this.mServerRunning) {
                        this.mRotationHandler.sendEmptyMessageDelayed(SEND_ROTATION_INFO, ROTATION_DELAY_TIME);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean start() {
        // The base result is returned as is, even when the camera setup below is skipped.
        this.mStarted = super.start();

        // The guard keeps a failed start, or a second start after a successful one, from
        // registering the RVF listener or creating another rotation thread.
        if (this.mServerRunning == false && this.mStarted) {
            this.mServerRunning = this.mStarted;

            DmsStreaming.getInstance().startRvfSessionListener(this);
            if (this.mCameraListener != null) {
                // The listener gets the streaming port for the address that getIpAddress finds on
                // wlan0 or eth0.
                this.mCameraListener.onStreamingServerStarted(super.getStreamingPort(getIpAddress()));
            }

            // A new rotation thread is made on each successful start. Its handler stays idle until
            // setRotationInfo queues the first message.
            this.mRotationThread = new HandlerThread(this.ROTATION_THREAD_NAME);
            this.mRotationThread.start();
            this.mRotationHandler = new Handler(this.mRotationThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    handleRotationMessage(msg);
                }
            };
        }

        return this.mStarted;
    }

    /**
     * Runs on the ping thread. Each check waits up to PING_TIME_OUT for a reply and re-arms itself
     * CLIENT_CHECK_DELAY_TIME later. A reply resets the failure count, and the third failure in a
     * row reports the session closed. For example, the first check runs 1 s after accept, so a
     * client that never answers is reported after about 1+1+1+1+1+1 = 6 s.
     */
    private void handlePingMessage(Message msg) {
        if (this.mServerRunning == false) {
            DLog.w(TAG, "handlePingMessage", "mServerRunning is false");
        } else {
            switch (msg.what) {
                case CHECK_CLIENT_STATUS:
                    if (this.mClientInetAddr != null) {
                        try {
                            if (this.mClientInetAddr.isReachable(PING_TIME_OUT) == false) {
                                this.nPingFailedCount++;
                                DLog.w(TAG, "handlePingMessage", "isReachable failed - " + this.nPingFailedCount);

                                // Once the closure is reported, no further check is queued.
                                // Because mPingThread stays set, a later connection does not
                                // restart checking until stop clears it.
                                if (this.nPingFailedCount >= this.CLIENT_MAX_CHECK_COUNT) {
                                    if (this.mCameraListener != null) {
                                        this.mCameraListener.onRvfSessionClosed();
                                    }
                                } else {
                                    this.mPingHandler.sendEmptyMessageDelayed(CHECK_CLIENT_STATUS,
                                            CLIENT_CHECK_DELAY_TIME);
                                }
                            } else {
                                this.nPingFailedCount = 0;
                                this.mPingHandler.sendEmptyMessageDelayed(CHECK_CLIENT_STATUS, CLIENT_CHECK_DELAY_TIME);
                            }
                        } catch (IOException e) {
                            DLog.e(TAG, "handlePingMessage", "IOException is occurred");
                            if (this.mCameraListener != null) {
                                this.mCameraListener.onRvfSessionClosed();
                            }
                        }
                    } else {
                        // Without an address the chain ends here and is not re-armed.
                        DLog.w(TAG, "handlePingMessage", "mClientInetAddr is null");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private HandlerThread mPingThread = null;
    private Handler mPingHandler = null;
    private String PING_THREAD_NAME = "Ping Check Thread";
    private static final int CHECK_CLIENT_STATUS = 2001;
    private static final int PING_TIME_OUT = 1000;
    private static final int CLIENT_CHECK_DELAY_TIME = 1000;
    private InetAddress mClientInetAddr = null;
    /**
     * Number of consecutive unreachable results that ends the session.
     */
    private int CLIENT_MAX_CHECK_COUNT = 3;
    private int nPingFailedCount = 0;

    /**
     * Checking starts only for the first connection with a known address after start or the last
     * stop. While the ping thread exists, later requests leave mClientInetAddr unchanged, so only
     * that first client is watched.
     */
    @Override
    public void acceptConnectionRequest(IConnectionListener.ConnectionRequest connectReq) {
        super.acceptConnectionRequest(connectReq);

        if (connectReq.getTargetInetAddr() != null) {
            if (this.mPingThread == null) {
                DLog.d(TAG, "acceptConnectionRequest", "start ping check thread");
                this.mPingThread = new HandlerThread(this.PING_THREAD_NAME);
                this.mPingThread.start();
                this.mPingHandler = new Handler(this.mPingThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handlePingMessage(msg);
                    }
                };

                this.mClientInetAddr = connectReq.getTargetInetAddr();
                this.nPingFailedCount = 0;
                this.mPingHandler.sendEmptyMessageDelayed(CHECK_CLIENT_STATUS, CLIENT_CHECK_DELAY_TIME);
            }
        }
    }

    /**
     * Walks every discovery entry and every local address it covers ("*" means all interfaces),
     * leaving out loopback and link-local addresses that the entry does not allow. For each
     * multicast group it sends one NOTIFY on port 1900 from a socket bound to bindAddr. The
     * address pair only decides whether to send, so every qualifying pair repeats the same send.
     */
    private void announceCameraInfo(InetAddress bindAddr) {
        DiscoveryInfo[] dList = this.mSocketFactory.getDiscoveryInfo();
        if (dList == null) {
            DLog.w(TAG, "announceCameraInfo", "DiscoveryInfo is not set correctly");
        } else {
            for (DiscoveryInfo dInfo : dList) {
                String interfaceName = dInfo.getNetworkInterfaceName();

                Collection<Pair<InetAddress, NetworkInterface>> nList = null;
                if (interfaceName.equals("*")) {
                    nList = NetworkUtils.getAllAddressNetworkInterfacePair();
                } else {
                    NetworkInterface nif = null;
                    try {
                        nif = NetworkInterface.getByName(interfaceName);
                    } catch (SocketException e) {
                        continue;
                    }

                    nList = NetworkUtils.getAddressByNIC(nif);
                }

                for (Pair<InetAddress, NetworkInterface> nPair : nList) {
                    if ((nPair.first.isLoopbackAddress() && !dInfo.supportLoopback())
                            || (nPair.first.isLinkLocalAddress() && !dInfo.supportLinkLocal())) {
                        continue;
                    }

                    for (String group : dInfo.getMulticastAddressList()) {
                        getLocationURL(bindAddr);
                        NotifySendSocket ssdpSock = null;

                        // A null socket means it could not be created for this group and bind
                        // address, and the group is skipped.
                        ssdpSock = NotifySendSocket.createSSDPNotifySocket(group, 1900, bindAddr);
                        if (ssdpSock == null) {
                            continue;
                        }

                        SSDPNotifyRequest ssdpReq = new SSDPNotifyRequest(group, 1900, false);
                        ssdpReq.setNT("urn:schemas-upnp-org:service:ConnectionManager:1");

                        // The rotation goes in the NTS header as the suffix L, R, U or D; the
                        // notification type is the ConnectionManager service.
                        switch (this.mRotationType) {
                            case ROTATION_LEFT:
                                ssdpReq.setNTS("ssdp:rotationL");
                                break;
                            case ROTATION_RIGHT:
                                ssdpReq.setNTS("ssdp:rotationR");
                                break;
                            case ROTATION_UP:
                                ssdpReq.setNTS("ssdp:rotationU");
                                break;
                            case ROTATION_DOWN:
                                ssdpReq.setNTS("ssdp:rotationD");
                                break;
                            default:
                                return;
                        }

                        // The USN is the device UDN joined to the same service type with "::".
                        ssdpReq.setUSN(getUDN() + "::urn:schemas-upnp-org:service:ConnectionManager:1");
                        ssdpReq.setContentLength(0L);
                        ssdpSock.post(ssdpReq);
                        // A fresh socket is made and closed for each group, so no socket outlives
                        // one post.
                        ssdpSock.close();
                    }

                }
            }
        }
    }

    /**
     * Repeats getSSDPAnnounceCount rounds, and in each round announces from every non-loopback
     * local address, then sleeps 200 ms. For example, 3 rounds over two addresses make 6 calls
     * plus 600 ms of sleep, all on the rotation thread. The address list is read once, so
     * addresses that change during the rounds are not picked up.
     */
    private void announceCameraInfo() {
        notifyWait();

        Collection<InetAddress> addressList = NetworkUtils.getAllAddress();

        int ssdpCount = getSSDPAnnounceCount();

        for (int retry = 0; retry < ssdpCount; retry++) {
            Iterator<InetAddress> addresss = addressList.iterator();

            while (addresss.hasNext()) {
                InetAddress bindAddr = addresss.next();
                if ((bindAddr == null) || (bindAddr.isLoopbackAddress() == true)) {
                    continue;
                }

                announceCameraInfo(bindAddr);
            }

            // An interrupt is only logged, and the remaining rounds still run.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                DLog.w(TAG, "announceCameraInfo", "", e);
            }
        }
    }

    /**
     * Looks at wlan0 first and then eth0, and returns the first address on that interface that is
     * neither loopback nor carries a zone suffix. That can be IPv4 or IPv6, depending on the
     * interface's order. It returns null if neither interface exists, no address qualifies, or the
     * lookup throws.
     */
    public static String getIpAddress() {
        try {
            String ipAddress = null;
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            if (ni == null) {
                ni = NetworkInterface.getByName("eth0");
                if (ni == null) {
                    DLog.i(TAG, "getIpAddress", "NetworkInterface found");
                    return ipAddress;
                }
            }

            List<InterfaceAddress> addrs = ni.getInterfaceAddresses();
            for (InterfaceAddress addr : addrs) {
                InetAddress iAddr = addr.getAddress();
                if (iAddr == null) {
                    continue;
                }
                // Skip loopback addresses and those scoped to the interface, such as "fe80::...%wlan0"
                if (iAddr.isLoopbackAddress() == false && iAddr.getHostAddress().contains("%") == false) {
                    DLog.i(TAG, "getIpAddress", "getIpAddress: " + iAddr.getHostAddress());
                    ipAddress = iAddr.getHostAddress();
                    break;
                }
            }
            return ipAddress;
        } catch (Exception e) {
            DLog.i(TAG, "getIpAddress", "getIpAddress Exception : " + e.toString());
        }

        return null;
    }

    @Override
    public void httpRequestRecieved(HTTPRequest httpReq) {
        if (httpReq == null) {
            return;
        }

        Uri uri = null;
        String uriStr = null;
        try {
            uriStr = httpReq.getURI();
            // A URI that cannot be read or parsed drops the request without any HTTP response.
            uri = Uri.parse(uriStr);
        } catch (Exception e) {
            return;
        }
        DLog.w(TAG, "httpRequestRecieved", "httpRequestRecieved: " + uri.toString());

        switch (MediaServerUris.match(uri)) {
            case MediaServerUris.CODE_ICON:
                sendIcon(httpReq, uri);
                break;
            case MediaServerUris.CODE_CONTENT_URI:
                if (httpReq.isGetRequest() || httpReq.isHeadRequest()) {
                    sendContent(httpReq, uri);
                } else if (httpReq.isPostRequest()) {
                    receiveContent(httpReq, uri);
                }
                break;
            case MediaServerUris.CODE_CDS_ACTION_URI:
                // The service type is used only to build the invalid-action reply; the CDS one has
                // no version suffix, while the CMS one ends in ":1".
                handleSoapAction(httpReq, "urn:schemas-upnp-org:service:ContentDirectory", this.getContentDirectory());
                break;
            case MediaServerUris.CODE_CMS_ACTION_URI:
                handleSoapAction(httpReq, "urn:schemas-upnp-org:service:ConnectionManager:1",
                        this.getConnectionManager());
                break;
            // Only GET or HEAD requests for description.xml, and only when a connection listener
            // is set, go through approval. Every other request here goes straight to the base
            // handler.
            default:
                boolean isAllow = true;
                if ((httpReq.isGetRequest() || httpReq.isHeadRequest())
                        && (super.mConnectionListener != null)) {
                    if (uriStr.contains("description.xml")) {
                        String userAgent = httpReq.getHeaderValue("User-Agent");
                        InetAddress addr = httpReq.getRequestAddress();
                        if (addr == null) {
                            DLog.w(TAG, "httpRequestRecieved", "InetAddress is null!");
                            // With no requester address, the switch is left without sending a
                            // response.
                            break;
                        }

                        // InetAddress.toString gives the "hostname/address" form, and that string
                        // is what both the ARP lookup and the connection request receive.
                        String host = addr.toString();
                        int port = httpReq.getTargetHostPort();

                        String macAddress = NetworkUtils.getMacAddrFromArpTable(host);
                        if (macAddress == null) {
                            // When the ARP table has no entry, an empty string is passed on
                            // instead of null.
                            macAddress = "";
                        }

                        MediaServer.DefaultConnectionRequest connectReq = new MediaServer.DefaultConnectionRequest(
                                macAddress, userAgent, host, port, addr);
                        super.mConnectionListener.onConnectionRequest(connectReq);

                        // This blocks the HTTP worker thread for up to 30 s while a decision is
                        // made. mAllowed is read afterwards whether or not a decision arrived.
                        connectReq.waitEvent(30 * 1000);
                        isAllow = connectReq.mAllowed;
                    }
                }

                if (isAllow == false) {
                    // A refused requester gets 403, and the description is not served.
                    httpReq.returnResponse(403);
                } else {
                    super.httpRequestRecieved(httpReq);
                }
                break;
        }
    }

    /**
     * Requests that are not POST SOAP calls are dropped without a reply. A known action is wrapped
     * in ActionCamera and given the request's argument values, then performActionListener runs the
     * handler registered for it. An unknown name gets an invalid-action response for serviceType.
     */
    @Override
    protected void handleSoapAction(HTTPRequest httpReq, String serviceType, IActionListener listener) {
        if ((httpReq == null) || (httpReq.isPostRequest() == false) || (httpReq.isSOAPAction() == false)) {
            return;
        }

        ActionRequest actionReq = new ActionRequest(httpReq);

        Action originalAction = getAction(actionReq.getActionName());
        if (originalAction != null) {
            ActionCamera action = new ActionCamera(originalAction);

            ArgumentList orignalArgList = action.getArgumentList();
            ArgumentList reqArgList = actionReq.getArgumentList();
            // The request's values are copied onto the action's declared arguments, so the handler
            // reads them by the names in the service description.
            orignalArgList.setArgumentList(reqArgList);
            action.performActionListener(actionReq);
        } else {
            ActionResponse actionRes = new InvalidActionResponse(actionReq.getActionName(), serviceType);
            actionReq.post(actionRes);
        }
    }

    /**
     * Makes both paths fit plain string joining in getDMSItem. For example, ("/RVFIMG/",
     * "sdcard/img/") becomes "RVFIMG/" and "/sdcard/img/". Only one slash is removed or added, and
     * a trailing slash on the file directory is kept as given.
     */
    public void setImageUrlDirectory(String urlDirectory, String fileDirectory) {
        this.mUrlDirectory = urlDirectory;

        if (this.mUrlDirectory.startsWith("/")) {
            this.mUrlDirectory = this.mUrlDirectory.substring(1);
        }

        this.mFileDirectory = fileDirectory;

        if (this.mFileDirectory.startsWith("/") == false) {
            this.mFileDirectory = "/" + this.mFileDirectory;
        }
    }

    @Override
    protected DMSItem getDMSItem(String uri) {
        DMSItem item = null;

        if (uri == null) {
            return item;
        }

        String urlDirectory = this.mUrlDirectory;
        int uriIndex = uri.indexOf(this.mUrlDirectory);
        if (uri.contains(urlDirectory)) {
            int fileNameIndex = uriIndex + urlDirectory.length();
            String fileName = uri.substring(fileNameIndex);

            // A name with the "_SM" suffix maps to the same file as the name without it.
            if (fileName.endsWith("_SM")) {
                fileName = fileName.substring(0, fileName.length() - 3);
            }

            // A name such as "../x" resolves outside the file directory and gets null instead of
            // an item.
            if (isInsideDirectory(this.mFileDirectory, this.mFileDirectory + fileName) == false) {
                DLog.w(TAG, "getDMSItem", "file path is outside of image directory");
                return null;
            }

            item = new DMSItem();
            item.mime_type = this.mCameraMimeType;
            item.protocol_info = this.mCameraProtocolInfo;
            item.file_path = this.mFileDirectory + fileName;

            DLog.w(TAG, "getDMSItem", "mime: " + item.mime_type);
            DLog.w(TAG, "getDMSItem", "protocol_info: " + item.protocol_info);
            DLog.w(TAG, "getDMSItem", "file path: " + item.file_path);
            // Nothing here sets subtitle_path, so this logs the field's default.
            DLog.w(TAG, "getDMSItem", "subtitle path: " + item.subtitle_path);

        } else {
            // URIs outside the image directory are looked up by the media-store base class.
            item = super.getDMSItem(uri);
        }

        return item;
    }

    /**
     * Canonical paths resolve "." and ".." parts before the comparison. The separator added to the
     * base stops a sibling such as "/data2" from matching "/data", and it also means the directory
     * itself does not count as inside. If either path cannot be resolved, the result is false.
     */
    private boolean isInsideDirectory(String directory, String path) {
        try {
            String base = new File(directory).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only the first stop after a successful start does the teardown, because mServerRunning is
     * cleared at once. Queued messages are removed before each thread quits. The ping thread is
     * set to null so the next accepted connection starts checking again. The base stop runs in
     * every case.
     */
    @Override
    public boolean stop(boolean doByeBye) {
        if (this.mServerRunning == true) {
            this.mServerRunning = false;

            DmsStreaming.getInstance().stopRvfSessionListener();

            if (this.mRotationHandler != null) {
                this.mRotationHandler.removeMessages(SEND_ROTATION_INFO);
            }

            if (this.mRotationThread != null) {
                this.mRotationThread.quit();
            }

            if (this.mPingHandler != null) {
                this.mPingHandler.removeMessages(CHECK_CLIENT_STATUS);
            }

            if (this.mPingThread != null) {
                this.mPingThread.quit();
                this.mPingThread = null;
            }
        }

        return super.stop(doByeBye);
    }

    /**
     * Does the same camera teardown as the one-argument stop, then passes removeCache on to the
     * base class.
     */
    @Override
    public boolean stop(boolean doByeBye, boolean removeCache) {
        if (this.mServerRunning == true) {
            this.mServerRunning = false;

            DmsStreaming.getInstance().stopRvfSessionListener();

            if (this.mRotationHandler != null) {
                this.mRotationHandler.removeMessages(SEND_ROTATION_INFO);
            }

            if (this.mRotationThread != null) {
                this.mRotationThread.quit();
            }

            if (this.mPingHandler != null) {
                this.mPingHandler.removeMessages(CHECK_CLIENT_STATUS);
            }

            if (this.mPingThread != null) {
                this.mPingThread.quit();
                this.mPingThread = null;
            }
        }

        return super.stop(doByeBye, removeCache);
    }

    /**
     * Reports the streaming singleton's session state directly; this class keeps no copy of it.
     */
    public boolean doesRvfSessionExist() {
        return DmsStreaming.getInstance().doesRvfSessionExist();
    }

    /**
     * Called by the streaming layer through the listener registered in start, and passed on to the
     * camera listener if one is set.
     */
    @Override
    public void onRvfSessionCreated() {
        DLog.w(TAG, "onRvfSessionCreated", " onRvfSessionCreated");

        if (this.mCameraListener != null) {
            this.mCameraListener.onRvfSessionCreated();
        }
    }

    @Override
    public void onRvfSessionClosed() {
        DLog.w(TAG, "onRvfSessionClosed", " onRvfSessionClosed");

        if (this.mCameraListener != null) {
            this.mCameraListener.onRvfSessionClosed();
        }
    }

    /**
     * Recording start and stop are passed straight to the streaming singleton; this class keeps no
     * recording state.
     */
    public void onStartRecording() {
        DLog.w(TAG, "onStartRecording", " onStartRecording");
        DmsStreaming.getInstance().onStartRecording();
    }

    public void onStopRecording() {
        DLog.w(TAG, "onStopRecording", " onStopRecording");
        DmsStreaming.getInstance().onStopRecording();
    }

}
