/*
 * Runs a UPnP media server device. It loads a device description and the ContentDirectory and
 * ConnectionManager service descriptions, then routes each incoming HTTP request by URI to SOAP
 * action handling, icon serving, content download or upload, or the base device handler, which a
 * connection listener can gate. An upload starts in onRequested, which stores the request against
 * its import item. receiveContent or the DmsStreaming file-receive callbacks later take it out of
 * that store and report onFinished or onFailed to the registered upload listener. initailize must
 * run before start, because start returns false while either service is missing; start and stop
 * bracket the services and the DmsStreaming server under mMutex.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

import android.net.Uri;

import com.samsung.android.allshare.dms.DMSItem;
import com.samsung.android.allshare.dms.DmsStreaming;
import com.samsung.android.allshare.dms.PortID;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ImportItemObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ImportResourceProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.Property;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ResourceProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ResourceProtocolParser;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.SubtitleProperty;
import com.samsung.android.allshare.stack.upnp.http.HTTP;
import com.samsung.android.allshare.stack.upnp.http.HTTPHeader;
import com.samsung.android.allshare.stack.upnp.http.HTTPRequest;
import com.samsung.android.allshare.stack.upnp.http.HTTPResponse;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.ArgumentList;
import com.samsung.android.allshare.stack.upnp.upnp.Device;
import com.samsung.android.allshare.stack.upnp.upnp.Service;
import com.samsung.android.allshare.stack.upnp.upnp.control.ActionRequest;
import com.samsung.android.allshare.stack.upnp.upnp.control.ActionResponse;
import com.samsung.android.allshare.stack.upnp.upnp.control.IActionListener;
import com.samsung.android.allshare.stack.upnp.upnp.control.InvalidActionResponse;
import com.samsung.android.allshare.stack.upnp.upnp.device.InvalidDescriptionException;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.DiscoveryInfo;
import com.samsung.android.allshare.stack.upnp.util.NetworkUtils;
import com.samsung.android.allshare.stack.upnp.xml.ParserException;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * @hide
 */
public class MediaServer extends Device implements IUploadItemListener, Directory.IDirectoryChangedListener,
        ImportItemDirectory.IItemDestroyListener, DmsStreaming.IRequestReceivedListener {

    /**
     * Log tag passed to every DLog call in this class.
     */
    private static final String TAG = "MediaServer";

    /**
     * UPnP device type URN for a version 1 MediaServer.
     */
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";

    /**
     * Set only by initailize, and only when the description declares a ContentDirectory service;
     * the wrapper methods return null, false or 0 while it is null.
     */
    private ContentDirectoryService mConDir;

    /**
     * Set only by initailize when the description declares the ConnectionManager:1 service; start
     * refuses to run while it is null.
     */
    private ConnectionManagerService mConMan;

    /**
     * Guards mIsStart and mServerInfoListener across start, both stop overloads, isServerStarted
     * and setOnServerStartedListener.
     */
    private Object mMutex = new Object();

    /**
     * Null until setUploadPath runs; after that it is either the given directory or mDefaultPath.
     * receiveContent and setDownloadUri write into it.
     */
    private File mUploadPath = null;

    /**
     * Relative path ".", which resolves against the process working directory; setUploadPath falls
     * back to it.
     */
    private File mDefaultPath = new File(".");

    /**
     * Pending upload requests keyed by import item. onRequested fills it; receiveContent,
     * onDestroy and the file-receive callbacks each remove an entry, so a request is reported at
     * most once.
     */
    private UploadRequestStore mUploadRequestStore = new UploadRequestStore();

    /**
     * Receives the upload callbacks after this class has logged them and filtered out null
     * requests.
     */
    private IUploadItemListener mUploadItemListener = null;

    /**
     * Built in the constructor and bound to this server; sendContent uses it to turn an item
     * resource into the HTTP response.
     */
    private ItemObjectResponseBuilder mObjectResponseBuilder = null;

    /**
     * When set, every GET or HEAD for description.xml blocks until the listener accepts or
     * rejects, or 30 seconds pass.
     */
    protected IConnectionListener mConnectionListener = null;

    /**
     * Told onServerStarted(true) by start and onServerStarted(false) by stop; read and written
     * only under mMutex.
     */
    private IServerInfoListener mServerInfoListener = null;

    /**
     * True after start has brought everything up; a repeated start skips the startup steps, and
     * stop clears it.
     */
    private boolean mIsStart = false;

    /**
     * icon : IconResource
     */
    private HashMap<String, IconResource> mIconResource = new HashMap<String, IconResource>();

    /**
     * MIME type and raw bytes for one icon, stored by setIcon and served by sendIcon.
     */
    private static class IconResource {
        private String mMimeType;

        private byte[] mByteArray = null;
    }

    /**
     * setIcon maps each value to a lookup key and MIME type, e.g. SMALLICON_PNG to "small.png"
     * with "image/png".
     */
    public enum ICON_TYPE {
        MACROICON_JPEG,
        MACROICON_PNG,
        SMALLICON_JPEG,
        SMALLICON_PNG
    }

    /**
     * One-shot handshake for a connection decision. The HTTP thread creates it, passes it to the
     * listener and calls waitEvent. accept or reject then records the answer, wakes the waiter and
     * nulls the wait object, so later waits return at once and a second accept or reject does
     * nothing.
     */
    public static class DefaultConnectionRequest extends IConnectionListener.ConnectionRequest {

        /**
         * Monitor that waitEvent waits on; it is nulled once a decision is made.
         */
        private Object mWaitObject = new Object();

        /**
         * Defaults to false, so a request left unanswered past the wait timeout is refused with
         * 403 by httpRequestRecieved.
         */
        public boolean mAllowed = false;

        private String mMacAddress = "";

        private String mUserAgent = "";

        private String mTargetHost = "";

        private int mTargetPort = -1;

        private InetAddress mTargetInetAddr = null;

        /**
         * Leaves mTargetInetAddr null; httpRequestRecieved uses this form.
         */
        public DefaultConnectionRequest(String mac, String userAgent, String host, int targetPort) {
            mMacAddress = mac;
            mUserAgent = userAgent;
            mTargetHost = host;
            mTargetPort = targetPort;
        }

        /**
         * Logs targetInetAddr.toString(), so passing a null address here throws
         * NullPointerException.
         */
        public DefaultConnectionRequest(String mac, String userAgent, String host, int targetPort,
                InetAddress targetInetAddr) {
            mMacAddress = mac;
            mUserAgent = userAgent;
            mTargetHost = host;
            mTargetPort = targetPort;
            mTargetInetAddr = targetInetAddr;

            DLog.w(TAG, "stop", "Host - " + mTargetInetAddr.toString());
        }

        /**
         * waitEvent (non-API)
         */
        public void waitEvent(long ms) {
            // After accept or reject has run, mWaitObject is null and this returns without
            // waiting. It is read once, as accept or reject may null it at any time. An interrupt
            // ends the wait early and leaves mAllowed unchanged.
            Object waitObject = mWaitObject;
            if (waitObject != null) {
                synchronized (waitObject) {
                    try {
                        // The caller passes the timeout in milliseconds; a value of 0 makes
                        // Object.wait block until a notify arrives.
                        waitObject.wait(ms);

                    } catch (InterruptedException e) {
                        DLog.w(TAG, "waitEvent",
                                "waitEvent -Interrupted success.", e);
                    }
                }
            }
        }

        /**
         * Sets mAllowed before notifying, so a woken waiter reads the decision. Nulling
         * mWaitObject afterwards makes only the first of accept or reject take effect.
         */
        private void reject() {
            if (mWaitObject != null) {
                mAllowed = false;
                synchronized (mWaitObject) {
                    mWaitObject.notifyAll();
                }
                mWaitObject = null;
            }
        }

        /**
         * Same sequence as reject with mAllowed true; after this, waitEvent returns immediately
         * without waiting.
         */
        private void accept() {
            if (mWaitObject != null) {
                mAllowed = true;
                synchronized (mWaitObject) {
                    mWaitObject.notifyAll();
                }
                mWaitObject = null;
            }
        }

        @Override
        public String getMacAddress() {
            return mMacAddress;
        }

        @Override
        public String getUserAgent() {
            return mUserAgent;
        }

        @Override
        public String getTargetHost() {
            return mTargetHost;
        }

        @Override
        public int getTargetPort() {
            return mTargetPort;
        }

        @Override
        public InetAddress getTargetInetAddr() {
            return mTargetInetAddr;
        }

    }

    /**
     * Instantiates a new MediaServer.
     *
     * @hide
     */
    public MediaServer() {
        // Services stay null until initailize loads the service descriptions.
        mObjectResponseBuilder = new ItemObjectResponseBuilder(this);
    }

    /**
     * initailize (non-API)
     */
    public void initailize(InputStream desc, InputStream cds, InputStream cms, String friendlyName, String udn)
            throws InvalidDescriptionException {

        // A bad device description throws InvalidDescriptionException to the caller before
        // anything else changes.
        loadDescription(desc);

        // A null friendlyName keeps the name from the description; needAnnounce false sends no
        // announcement, and the override also updates the HTTP device name.
        if (friendlyName != null) {
            setFriendlyName(friendlyName, false);
        }

        // A null udn keeps the UDN from the description.
        if (udn != null) {
            setUDN(udn);
        }

        // getService returns null when the description lacks the type, and the matching service
        // object is then never created.
        Service servConDir = getService("urn:schemas-upnp-org:service:ContentDirectory");
        Service servConMan = getService("urn:schemas-upnp-org:service:ConnectionManager:1");

        // A ParserException is logged and swallowed. Both loads share one try, so a failed
        // ContentDirectory parse also leaves mConMan unset and start will return false.
        try {
            if (servConDir != null) {
                servConDir.loadSCPD(cds);
                mConDir = new ContentDirectoryService(this);
                // Registering this as destroy listener makes onDestroy run for removed import
                // items, which fails their pending uploads.
                mConDir.setImportItemDestroyListener(this);
            }

            if (servConMan != null) {
                servConMan.loadSCPD(cms);
                mConMan = new ConnectionManagerService(this);
            }

        } catch (ParserException e) {
            DLog.w(TAG, "initailize",
                    "Fail to parse xml - ParserException", e);
        }

        // Hands the connection manager, which may be null here, to ResourceProtocolParser's static
        // state.
        ResourceProtocolParser.setConnectionManager(mConMan);

        setDiscoveryInfo();
    }

    /**
     * setDiscoveryInfo (non-API)
     */
    public void setDiscoveryInfo() {

        DiscoveryInfo.Builder discoverInfoBuilder = new DiscoveryInfo.Builder();

        discoverInfoBuilder.setNI("*");
        discoverInfoBuilder.addMulticastAddress("239.255.255.250");
        discoverInfoBuilder.setSupportLinkLocal(false);
        discoverInfoBuilder.setSupportLoopback(false);

        setDiscoveryInfos(new DiscoveryInfo[]{
                discoverInfoBuilder.build()
        });
    }

    /**
     * getConnectionManager (non-API)
     *
     * @return the connection manager
     */
    public ConnectionManagerService getConnectionManager() {
        return mConMan;
    }

    /**
     * getContentDirectory (non-API)
     *
     * @return the content directory
     */
    public ContentDirectoryService getContentDirectory() {
        return mConDir;
    }

    @Override
    public boolean setFriendlyName(String value, boolean needAnnounce) {

        boolean bRet = true;

        // The HTTP device name changes only when the base class accepts the new name; the return
        // value mirrors that result.
        if (super.setFriendlyName(value, needAnnounce)) {
            HTTP.setDeviceName(value);
        } else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * start (non-API)
     *
     * @return true, if successful
     */
    @Override
    public boolean start() {

        // With both services present, the first call starts them, then the base device, then
        // DmsStreaming. The startServer result is only logged, so mIsStart becomes true even when
        // the server reports an error. The listener hears onServerStarted(true) on every
        // successful call, including calls made while the server is already started.
        synchronized (mMutex) {

            ContentDirectoryService cds = getContentDirectory();
            ConnectionManagerService cms = getConnectionManager();
            boolean bRet = true;

            if (cds != null && cms != null) {
                if (!mIsStart) {
                    DLog.w(TAG, "start", "starting cds & cms");
                    cds.start();
                    cms.start();

                    super.start();

                    DLog.w(TAG, "start", "starting DmsStreaming");
                    DmsStreaming.getInstance().initialize();

                    int result = DmsStreaming.getInstance().startServer();
                    DLog.w(TAG, "start", "result: " + result);

                    // Lets DmsStreaming ask this server, through onRequestReceived and getDMSItem,
                    // which file backs a requested URI.
                    DmsStreaming.getInstance().setRequestReceivedListener(this);
                    mIsStart = true;

                }

                if (mServerInfoListener != null) {
                    mServerInfoListener.onServerStarted(true);
                }
            } else {
                // Reached when initailize did not create both services; nothing is started and no
                // listener is told.
                bRet = false;
            }

            return bRet;
        }
    }

    /**
     * stop (non-API).
     *
     * @param doByeBye the do bye bye
     * @return true, if successful
     */
    @Override
    public boolean stop(boolean doByeBye) {

        // Stops the services and the DmsStreaming server even when start never ran, so it can also
        // clean up after a partial start.
        synchronized (mMutex) {
            ContentDirectoryService cds = getContentDirectory();

            DLog.w(TAG, "stop", "stopping cds & cms");

            if (cds != null) {
                cds.stop();
            }

            ConnectionManagerService cms = getConnectionManager();

            if (cms != null) {
                cms.stop();
            }

            DLog.w(TAG, "stop", "stopping DmsStreaming");
            DmsStreaming.getInstance().stopServer();
            DmsStreaming.getInstance().terminate();

            // Only the base device's stop result is returned; the service stop calls report
            // nothing.
            boolean result = super.stop(doByeBye);

            // The mIsStart check keeps the listener from hearing onServerStarted(false) when the
            // server was not running.
            if (mServerInfoListener != null && mIsStart) {
                mIsStart = false;
                mServerInfoListener.onServerStarted(false);
            }

            // Also clears the flag when no listener is set, so the next start runs the full
            // startup again.
            mIsStart = false;
            return result;
        }
    }

    @Override
    public boolean stop(boolean doByeBye, boolean removeCache) {

        synchronized (mMutex) {
            ContentDirectoryService cds = getContentDirectory();

            DLog.w(TAG, "stop", "stopping cds & cms");

            if (cds != null) {
                cds.stop();
            }

            ConnectionManagerService cms = getConnectionManager();

            if (cms != null) {
                cms.stop();
            }

            if (removeCache) {
                DLog.w(TAG, "stop", "stopping DmsStreaming");
                DmsStreaming.getInstance().stopServer();
                DmsStreaming.getInstance().terminate();
            } else {
                DLog.w(TAG, "stop", "stop before starting");

            }

            boolean result = super.stop(doByeBye);

            if (mServerInfoListener != null && mIsStart) {
                mIsStart = false;
                mServerInfoListener.onServerStarted(false);
            }

            mIsStart = false;
            return result;
        }
    }

    /**
     * is DMS Started. (non-API)
     */

    public boolean isServerStarted() {
        // Reads the flag under mMutex, so a caller sees the outcome of a start or stop that has
        // finished.
        synchronized (mMutex) {
            return mIsStart;
        }
    }

    /**
     * addMediaDirectory (non-API)
     *
     * @param dir the dir
     * @return true, if successful
     */
    public boolean addMediaDirectory(Directory dir) {
        // Registers this as the directory's change listener before adding it, so each later change
        // raises SystemUpdateID through onChange. Returns false when dir or the ContentDirectory
        // is null.
        ContentDirectoryService cds = getContentDirectory();

        boolean bResult = false;
        if (dir != null && cds != null) {
            dir.setOnDirectoryChangedListener(this);
            bResult = cds.addDirectory(dir);
        }

        return bResult;
    }

    /**
     * removeMediaDirectory (non-API)
     *
     * @param dir the dir
     * @return true, if successful
     */
    public boolean removeMediaDirectory(Directory dir) {
        // Leaves this registered as the directory's change listener; returns false when dir or the
        // ContentDirectory is null.
        boolean bResult = false;

        ContentDirectoryService cds = getContentDirectory();

        if (dir != null && cds != null) {
            bResult = cds.removeDirectory(dir);
        }

        return bResult;
    }

    /**
     * getImportDirectory (non-API)
     *
     * @return the import directory
     */
    public Directory getImportDirectory() {
        // Null when no ContentDirectory exists.
        ContentDirectoryService cds = getContentDirectory();
        Directory dir = null;

        if (cds != null) {
            dir = cds.getImportDirectory();
        }

        return dir;
    }

    /**
     * findObjectByID (non-API)
     *
     * @param objID the obj id
     * @return the object
     */
    public ObjectProperty findObjectByID(String objID) {
        // Null when no ContentDirectory exists or the ID is unknown.
        ContentDirectoryService cds = getContentDirectory();
        ObjectProperty object = null;

        if (cds != null) {
            object = cds.findObjectByID(objID);
        }
        return object;
    }

    /**
     * findDirectoryByID (non-API)
     *
     * @param objID the obj id
     * @return the directory
     */
    public Directory findDirectoryByID(String objID) {
        // Null when no ContentDirectory exists or no directory has that ID.
        ContentDirectoryService cds = getContentDirectory();
        Directory dir = null;

        if (cds != null) {
            dir = cds.findDirectoryByID(objID);
        }
        return dir;

    }

    /**
     * rejectConnectionRequest (non-API)
     */
    public void rejectConnectionRequest(IConnectionListener.ConnectionRequest request) {

        // Only DefaultConnectionRequest can be rejected here; other ConnectionRequest types and
        // null are ignored, because instanceof is false for both.
        if (request != null && request instanceof DefaultConnectionRequest) {
            DefaultConnectionRequest conRequest = (DefaultConnectionRequest) request;
            conRequest.reject();
        }
    }

    /**
     * acceptConnectionRequest (non-API)
     */
    public void acceptConnectionRequest(IConnectionListener.ConnectionRequest request) {

        // Same filter as rejectConnectionRequest; accepting wakes the HTTP thread waiting in
        // waitEvent.
        if (request != null && request instanceof DefaultConnectionRequest) {
            DefaultConnectionRequest conRequest = (DefaultConnectionRequest) request;
            conRequest.accept();
        }
    }

    /**
     * httpRequestRecieved (non-API)
     */
    @Override
    public void httpRequestRecieved(HTTPRequest httpReq) {

        // Dispatches by URI code. A null request, or a URI that fails to parse, is dropped without
        // any response.
        if (httpReq == null) {
            return;
        }

        String uriStr;
        Uri uri;

        try {
            uriStr = httpReq.getURI();
            uri = Uri.parse(uriStr);
        } catch (Exception e) {
            return;
        }

        DLog.w(TAG, "httpRequestRecieved", "httpRequestRecieved: " + uri.toString());

        // The codes come from MediaServerUris.match; the case comments name each route.
        int op = MediaServerUris.match(uri);

        switch (op) {
            // content directory SOAP action
            case MediaServerUris.CODE_CDS_ACTION_URI:
                // ContentDirectory actions are resolved against the full device action set by
                // handleSoapAction.
                handleSoapAction(httpReq, "urn:schemas-upnp-org:service:ContentDirectory", getContentDirectory());
                break;

            // connection manager SOAP action
            case MediaServerUris.CODE_CMS_ACTION_URI:
                handleSoapAction(httpReq, "urn:schemas-upnp-org:service:ConnectionManager:1", getConnectionManager());
                break;

            // device icon
            case MediaServerUris.CODE_ICON:
                sendIcon(httpReq, uri);
                break;

            // content download / upload
            case MediaServerUris.CODE_CONTENT_URI:
                // GET and HEAD download, POST uploads; any other method on a content URI gets no
                // response from this branch.
                if (httpReq.isGetRequest() || httpReq.isHeadRequest()) {
                    sendContent(httpReq, uri);
                } else if (httpReq.isPostRequest()) {
                    receiveContent(httpReq, uri);
                }
                break;

            default:

                // Requests this class does not route itself go to the base device. A GET or HEAD
                // for description.xml first needs the connection listener's approval when one is
                // set.
                boolean isAllow = true;
                if ((httpReq.isGetRequest() || httpReq.isHeadRequest()) &&
                        (mConnectionListener != null) && uriStr.contains("description.xml")) {

                    String userAgent = httpReq.getHeaderValue("User-Agent");

                    InetAddress addr = httpReq.getRequestAddress();
                    String host = "";
                    if (addr != null) {
                        host = addr.toString();
                    }
                    int port = httpReq.getTargetHostPort();
                    String macAddress = NetworkUtils.getMacAddrFromArpTable(host);
                    // An unknown MAC address is passed on as an empty string.
                    if (macAddress == null) {
                        macAddress = "";
                    }
                    DefaultConnectionRequest conReq = new DefaultConnectionRequest(macAddress, userAgent, host, port);
                    mConnectionListener.onConnectionRequest(conReq);
                    // Blocks this HTTP thread for up to 30 seconds; without an answer mAllowed
                    // stays false and the request gets 403.
                    conReq.waitEvent(30000L);
                    isAllow = conReq.mAllowed;
                }

                if (isAllow) {
                    super.httpRequestRecieved(httpReq);
                } else {
                    httpReq.returnResponse(403);
                }

                break;
        }
    }

    @Override
    public void httptRecieved(String firstLine) {

        ContentDirectoryService cds = getContentDirectory();

        if (cds != null && firstLine != null) {

            if (firstLine.contains("media/") && firstLine.contains("POST")) {
                contentImportProgressRecieved(firstLine);
            }
        }
    }

    /**
     * setIcon to send it
     */
    public void setIcon(byte[] bitmap, ICON_TYPE type) {

        // Stores the bytes under the last path segment of the key URI, e.g. "icon//small.png"
        // gives "small.png", which sendIcon later matches against a request's last segment. A null
        // type stores nothing, and setting the same type again replaces the earlier icon.
        try {

            IconResource icon = new IconResource();
            Uri keyUri = null;

            ByteArrayOutputStream bos = new ByteArrayOutputStream(20000);

            if (type != null) {
                switch (type) {
                    case MACROICON_JPEG:
                        keyUri = Uri.parse("icon//micro.jpg");
                        icon.mMimeType = "image/jpeg";
                        break;
                    case SMALLICON_JPEG:
                        keyUri = Uri.parse("icon//small.jpg");
                        icon.mMimeType = "image/jpeg";
                        break;
                    case MACROICON_PNG:
                        keyUri = Uri.parse("icon//micro.png");
                        icon.mMimeType = "image/png";
                        break;
                    case SMALLICON_PNG:
                        keyUri = Uri.parse("icon//small.png");
                        icon.mMimeType = "image/png";
                        break;
                    default:
                        bos.close();
                        return;
                }

                // The array is stored as given, so later changes to it by the caller show up in
                // served icons.
                icon.mByteArray = bitmap;
                mIconResource.put(keyUri.getLastPathSegment(), icon);
            }

        } catch (IOException e) {
            // do nothing
        }
    }

    /**
     * set Upload Path
     */
    public final boolean setUploadPath(File path) {

        // Returns true only for an existing directory. A null path or a non-directory selects
        // mDefaultPath and returns false.
        boolean success = false;
        if (path != null && path.isDirectory()) {
            if (path.exists() && path.isDirectory()) {
                mUploadPath = path;
                success = true;
            } else {
                mUploadPath = mDefaultPath;
            }
        } else {
            mUploadPath = mDefaultPath;
        }

        return success;
    }

    public File getUploadPath() {
        return mUploadPath;
    }


    /**
     * getSystemUpdateID (non-API)
     */
    public int getSystemUpdateID() {

        // 0 when no ContentDirectory exists.
        int id = 0;

        ContentDirectoryService cds = getContentDirectory();

        if (cds != null) {
            id = cds.getSystemUpdateID();
        }

        return id;
    }

    /**
     * updateSystemUpdateID (non-API)
     */
    public void updateSystemUpdateID() {

        ContentDirectoryService cds = getContentDirectory();
        if (cds != null) {
            cds.updateSystemUpdateID();
        }
    }

    @Override
    public void onChange() {
        // Every change in a registered directory raises SystemUpdateID, which tells control points
        // that their cached content is stale.
        updateSystemUpdateID();
    }

    /**
     * update SoruceProtocolInfo
     */
    public void updateSoruceProtocolInfo() {
        // Does nothing without a ConnectionManager.
        ConnectionManagerService cms = getConnectionManager();

        if (cms != null) {
            cms.updateSoruceProtocolInfo();
        }
    }

    /**
     * setOnConnectionListener.
     *
     * @param listener the connection listener
     */
    public void setOnConnectionListener(IConnectionListener listener) {
        mConnectionListener = listener;
    }

    /**
     * setOnServerStartedListener.
     *
     * @param listener the ServerInfo listener
     */
    public void setOnServerStartedListener(IServerInfoListener listener) {
        synchronized (mMutex) {
            mServerInfoListener = listener;
        }
    }

    /**
     * setOnUploadItemListener.
     *
     * @param listener the upload item listener
     */
    public void setOnUploadItemListener(IUploadItemListener listener) {
        mUploadItemListener = listener;
    }

    /**
     * allowUploadRequest (non-API)
     *
     * @param request the request
     */
    public void allowUploadRequest(UploadRequest request) {

        // Only DefaultUploadRequest is handled. The state is set before notifyEvent runs, so the
        // state is already in place when notifyEvent runs.
        if (request instanceof DefaultUploadRequest) {
            DefaultUploadRequest dRequest = (DefaultUploadRequest) request;
            dRequest.setState(DefaultUploadRequest.UploadRequestSate.ALLOWED);
            dRequest.notifyEvent();
        }
    }

    /**
     * rejectUploadRequest (non-API)
     *
     * @param request the request
     */
    public void rejectUploadRequest(UploadRequest request) {

        // Mirrors allowUploadRequest with the REJECTED state.
        if (request instanceof DefaultUploadRequest) {
            DefaultUploadRequest dRequest = (DefaultUploadRequest) request;
            dRequest.setState(DefaultUploadRequest.UploadRequestSate.REJECTED);
            dRequest.notifyEvent();
        }
    }

    /**
     * onFinished (non-API)
     */
    @Override
    public void onFinished(UploadRequest request, ItemObject item, File file) {

        // Logs each non-null argument. The listener is called only when both it and the request
        // are non-null; item and file may still be null.
        if (request != null) {
            DLog.w(TAG, "onFinished", "onFinished-request: " + request.getTitle());
        }

        if (item != null) {
            DLog.w(TAG, "onFinished", "onFinished-item: " + item.getName());
        }

        if (file != null) {
            DLog.w(TAG, "onFinished", "onFinished-file: " + file.getAbsolutePath());
        }

        if (mUploadItemListener != null) {

            if (request != null) {
                mUploadItemListener.onFinished(request, item, file);
            }
        }
    }

    /**
     * onFailed (non-API)
     */
    @Override
    public void onFailed(UploadRequest request) {
        // A null request, such as a miss in mUploadRequestStore, is dropped, so callers can pass a
        // store lookup straight in.
        DLog.w(TAG, "onFailed", "MediaServer::onFailed");
        if (mUploadItemListener != null) {
            if (request != null) {
                mUploadItemListener.onFailed(request);
            }
        }

    }

    /**
     * onRequested (non-API)
     */
    @Override
    public void onRequested(UploadRequest request) {

        // The listener hears about the request first. Only a DefaultUploadRequest is then stored,
        // keyed by its import item, so the later POST or DmsStreaming callback can find it; other
        // request types are forwarded but never stored.
        if (mUploadItemListener != null) {
            mUploadItemListener.onRequested(request);
        }

        if (request != null) {
            if (request instanceof DefaultUploadRequest) {
                DefaultUploadRequest dr = (DefaultUploadRequest) request;
                mUploadRequestStore.put(dr.getImportItemObject(), request);
            }
        }

    }

    /**
     * Importing an item to Shared folder.
     *
     * @param firstLine the first line
     */
    private void contentImportProgressRecieved(String firstLine) {
        // The second space-separated token is the request target, e.g. "POST /media/42 HTTP/1.1"
        // gives "/media/42", whose last segment "42" is looked up in the import directory. A line
        // with fewer than two tokens is ignored.
        StringTokenizer st = new StringTokenizer(firstLine, " ");

        String uriString = "";

        for (int n = 0; n < 2; n++) {
            if (st.hasMoreTokens()) {
                uriString = st.nextToken();
            } else {
                return;
            }
        }

        if (uriString == null) {
            return;
        }

        Uri uri = Uri.parse(uriString);

        if (uri == null) {
            return;
        }

        Directory dir = getImportDirectory();

        if (dir == null) {
            return;
        }

        String id = uri.getLastPathSegment();

        // Casts on the assumption that the import directory holds only ImportItemObject entries;
        // an unknown ID yields null and nothing happens.
        ImportItemObject importItem = (ImportItemObject) dir.getItemByID(id);

        if (importItem == null) {
            return;
        }

        /**
         * when importing.notify call receive progress and live.
         */
        importItem.rebirth();

    }

    /**
     * isValidHTTPRequest (non-API)
     */
    private boolean isValidHTTPRequest(HTTPRequest httpReq) {
        // Passes when the upper-cased header text contains "HOST" anywhere, which covers a normal
        // Host header. Otherwise the request passes only if it carries a getCaptionInfo.sec
        // header.
        String header = httpReq.getHeader();

        if (header.toUpperCase().contains("HOST")) {
            return true;
        }

        // Without a Host header the request is only accepted if it carries getCaptionInfo.sec.
        HTTPHeader capHeader = httpReq.getHeader("getCaptionInfo.sec");

        if (capHeader == null) {
            return false;
        }

        return true;
    }

    /**
     * sendIcon
     *
     * @param uri the uri
     */
    protected void sendIcon(HTTPRequest request, Uri uri) {

        // A request for "/icon/small.png" looks up "small.png"; an unknown key sends no response
        // from this method.
        IconResource icon = mIconResource.get(uri.getLastPathSegment());

        if (icon != null) {

            HTTPResponse httpRes = HTTPResponse.buildHTTPResponse(request);

            if (httpRes == null) {
                DLog.w(TAG, "sendIcon", "HTTPResponse is null!");
                return;
            }

            // Sends the whole stored array with 200 and the stored MIME type.
            httpRes.setStatusCode(200);
            httpRes.setContentType(icon.mMimeType);
            httpRes.setContentLength(icon.mByteArray.length);
            httpRes.setContentInputStream(new ByteArrayInputStream(icon.mByteArray));

            request.post(httpRes);
        }
    }

    /**
     * send Content.
     *
     * @param uri the uri
     */
    protected void sendContent(HTTPRequest httpReq, Uri uri) {

        // Validation runs first, so an invalid request gets 400 even when the item exists.
        if (!isValidHTTPRequest(httpReq)) {
            httpReq.returnBadRequest();
            return;
        }

        if (uri == null) {
            return;
        }

        // The ID is the last path segment cut at its first '.', e.g. "17.mp4" and "17.en.smi" both
        // give "17".
        String id = uri.getLastPathSegment();

        DLog.w(TAG, "sendContent", uri.toString());

        if (id != null) {

            StringTokenizer st = new StringTokenizer(id, ".");

            if (st.hasMoreTokens()) {
                id = st.nextToken();
            }
        }

        // Only items can be downloaded; containers and unknown IDs get 404.
        ObjectProperty object = mConDir.findObjectByID(id);
        if (object != null && object instanceof ItemObject) {

            HTTPResponse httpRes;

            ItemObject item = (ItemObject) object;

            /**
             * Make sure to use the Resource of strUrl.
             */
            String uriString = uri.toString();

            /** Support Subtitle */
            if (uriString.endsWith(".smi") && (!uriString.contains("subtitle/"))) {
                // A subtitle request such as ".../media/17.smi" becomes
                // ".../media/subtitle/17.smi" so that it matches the path of the subtitle
                // resource.
                uriString = uriString.replace("media/", "media/subtitle/");
            }

            // An item can carry several resources; the full request URI selects one of them, and
            // none matching gives 404.
            ResourceProperty res = item.findResPropertyByPath(uriString);

            if (res == null) {
                httpReq.returnNotFoundRequest();
                return;
            }

            DLog.w(TAG, "sendContent", "sendContent()- uri: " + uri.toString());

            /**
             * The response is created using the response builder.
             */
            httpRes = mObjectResponseBuilder.buildResponse(httpReq, item, res);

            // Posts the builder's response; headers and body are decided by
            // ItemObjectResponseBuilder.
            httpReq.post(httpRes);

        } else {
            httpReq.returnNotFoundRequest();
        }
    }

    /**
     * Creates the resource for an uploaded file; receiveContent, setDownloadUri and
     * onFileReceiveCompleted use it, and setImportResourceFactory replaces it.
     */
    private ImportResourceProperty.IImportResourceFactory mImportResourceFactory =
            new ImportResourceProperty.DefaultImportResourcePropertyFactory();

    public void setImportResourceFactory(ImportResourceProperty.IImportResourceFactory resourceFactory) {

        mImportResourceFactory = resourceFactory;
    }

    /**
     * receiveContent.
     *
     * @param httpReq the HTTP Request
     * @param uri     the uri
     */
    protected void receiveContent(HTTPRequest httpReq, Uri uri) {

        // Without a URI or request, no response is sent and no pending request is reported.
        if (uri == null || httpReq == null) {
            return;
        }

        String id = uri.getLastPathSegment();

        DLog.w(TAG, "receiveContent", "receiveContent: id: " + id);
        DLog.w(TAG, "receiveContent", "receiveContent: httpReq: " + httpReq.toString());

        // The pending request is removed before any check, so each exit below reports it once
        // through onFailed or onFinished. An item with no stored request yields null, which
        // onFailed ignores.
        ImportItemObject importItem = (ImportItemObject) mConDir.getImportDirectory().getItemByID(id);

        UploadRequest req = mUploadRequestStore.remove(importItem);

        if (!isValidHTTPRequest(httpReq)) {

            httpReq.returnBadRequest();
            onFailed(req);

            return;
        }

        long conLen = httpReq.getContentLength();

        // Checks free space against the declared Content-Length; a shortfall gives 400 and
        // onFailed.
        boolean hasEnoughStorage = httpReq.hasEnoughStorage(conLen);

        if (!hasEnoughStorage) {
            httpReq.returnBadRequest();
            onFailed(req);
            return;
        }

        // incomplete upload
        if (conLen > 0 && conLen != httpReq.getCurrentReceviedContentLength()) {
            // A positive declared length that differs from the bytes received, e.g. 1000 against
            // 600, is handled like a missing item. A length of 0 or less skips this check.
            importItem = null;
        }

        if (importItem == null) {

            // Deletes a received temp file so that a failed upload leaves no partial file behind.
            if (httpReq.hasFileContent()) {
                File tempFile = httpReq.getFileContent();
                if (tempFile != null) {
                    try {
                        tempFile.delete();
                    } catch (Exception e) {
                        DLog.w(TAG, "receiveContent", "Fail to delete tempFile");
                    }
                }
            }

            onFailed(req);
            httpReq.returnBadRequest();
            return;
        }

        /**
         * get property (non-API)
         */
        Property prop = importItem.getProperty("res");

        // The new resource is published at the server's own content URL for this ID rather than at
        // any URI the client supplied.
        String contentUri = MediaServerUris.getContentURL(id);

        // mkdir creates only the last path level, and its result is not checked.
        if (mUploadPath != null && (!mUploadPath.exists() || !mUploadPath.isDirectory())) {
            mUploadPath.mkdir();
        }

        /**
         * create
         */
        ImportResourceProperty res;

        // Large bodies arrive as a temp file and small ones as an in-memory byte array; the
        // factory gets whichever form exists.
        if (httpReq.hasFileContent()) {
            res = mImportResourceFactory.create(mUploadPath, contentUri, importItem, prop, httpReq.getFileContent());
        } else {
            res = mImportResourceFactory.create(mUploadPath, contentUri, importItem, prop, httpReq.getContent());
        }

        if (res != null) {

            res.setUri(contentUri);

            // The client-supplied "res" property is replaced by the real resource, and the item is
            // marked non-removable now that it has content.
            importItem.removeProperty(prop);

            importItem.addResource(res);
            importItem.setRemovable(false);
            // 200 goes out before the listener hears onFinished.
            httpReq.returnOK();

            onFinished(req, importItem, res.getMediaFile());
        } else {
            httpReq.returnBadRequest();
            onFailed(req);
        }
    }

    /**
     * Handle a SOAP Action request such as GetSearchCapabilities,
     * GetSortCapabilities, Browse, Search, CreateObject, DestroyObject,
     * Transfer Control
     */
    protected void handleSoapAction(HTTPRequest httpReq, String serviceType, IActionListener listener) {

        // Only a POST carrying a SOAPAction is handled; other requests get no response here. The
        // action is looked up by name across the device's services, and an unknown name gets an
        // InvalidActionResponse for serviceType.
        if (httpReq != null && httpReq.isPostRequest() && httpReq.isSOAPAction()) {
            ActionRequest req = new ActionRequest(httpReq);
            Action action = getAction(req.getActionName());

            if (action != null) {
                ArgumentList originalArgList = action.getArgumentList();
                ArgumentList reqArgList = req.getArgumentList();
                // Copies the request's argument values into the action's own argument list before
                // running it, so the action listener reads this request's values.
                originalArgList.setArgumentList(reqArgList);
                action.performActionListener(req);
            } else {
                ActionResponse res = new InvalidActionResponse(req.getActionName(), serviceType);
                req.post(res);
            }
        }
    }

    /**
     * onDestroy (non-API)
     *
     * @param item the item
     */
    @Override
    public void onDestroy(ItemObject item) {

        // A destroyed import item fails its pending upload; with no stored request, onFailed
        // receives null and does nothing.
        DLog.w(TAG, "onDestroy", "MediaServer::onDestroy()");
        UploadRequest req = mUploadRequestStore.remove(item);
        onFailed(req);
    }

    @Override
    public void initSSDPSocket() {
        super.initSSDPSocket();
    }

    /**
     * DmsStreaming fills PortID as an out-parameter; a non-zero result code returns 0 instead of a
     * port.
     */
    public int getStreamingPort(String ipaddress) {
        PortID port_id = new PortID();
        int result_code = DmsStreaming.getInstance().getStreamingPort(ipaddress, port_id);

        if (result_code == 0) {
            DLog.w(TAG, "getStreamingPort", "getStreamingPort- ip: " + ipaddress + ", port: " + port_id.port_number);
            return port_id.port_number;
        } else {
            DLog.w(TAG, "getStreamingPort", "getStreamingPort failed");
            return 0;
        }
    }

    @Override
    public DMSItem onRequestReceived(String uri) {
        DLog.w(TAG, "onRequestReceived", "onRequestReceived: " + uri);
        // Called by DmsStreaming to resolve a streamed URI to file details; null means no such
        // item or resource.
        return getDMSItem(uri);
    }

    /**
     * Resolves the URI as sendContent does, e.g. ".../media/17.mkv" gives ID "17", with the same
     * .smi rewrite. Returns null for a null URI, an unknown ID, a non-item object or no matching
     * resource.
     */
    protected DMSItem getDMSItem(String uri) {

        DMSItem dmsItem;

        if (uri == null) {
            return null;
        }

        // Without a '/', lastIndexOf returns -1 and the whole string becomes the ID.
        String id = uri.substring(uri.lastIndexOf('/') + 1);

        DLog.w(TAG, "getDMSItem", "id: " + id);

        if (id != null) {

            StringTokenizer st = new StringTokenizer(id, ".");

            if (st.hasMoreTokens()) {
                id = st.nextToken();
            }
        }

        ObjectProperty object = mConDir.findObjectByID(id);
        if (object != null && object instanceof ItemObject) {

            ItemObject item = (ItemObject) object;

            String uriString = uri;
            /** Support Subtitle */
            if (uriString.endsWith(".smi") && (!uriString.contains("subtitle/"))) {
                uriString = uriString.replace("media/", "media/subtitle/");
            }

            ResourceProperty res = item.findResPropertyByPath(uriString);

            if (res == null) {
                return null;
            }

            dmsItem = new DMSItem();

            // Copies the MIME type, protocol info and file path of the matched resource into the
            // DMSItem.
            dmsItem.mime_type = res.getMimeType();
            dmsItem.protocol_info = res.getProtocol();
            dmsItem.file_path = res.getFilePath();

            // Only media resources get a subtitle path; if the item has several subtitle
            // resources, the last one in the list wins because each match overwrites the field.
            if (!(res instanceof SubtitleProperty)) {
                ArrayList<ResourceProperty> list = item.getResoureList();
                for (Property cp : list) {
                    if (cp instanceof SubtitleProperty) {
                        dmsItem.subtitle_path = ((SubtitleProperty) cp).getFilePath();
                    }
                }
            }

            DLog.w(TAG, "getDMSItem", "mime: " + dmsItem.mime_type);
            DLog.w(TAG, "getDMSItem", "protocol_info: " + dmsItem.protocol_info);
            DLog.w(TAG, "getDMSItem", "file path: " + dmsItem.file_path);
            DLog.w(TAG, "getDMSItem", "subtitle path: " + dmsItem.subtitle_path);

        } else {
            return null;
        }
        return dmsItem;
    }

    /**
     * Prepares a DmsStreaming download of an upload into the upload path. The file name comes from
     * the factory, and the expected size comes from the "res" property's "size" attribute.
     * importItem must not be null.
     */
    public void setDownloadUri(ImportItemObject importItem, String contentUri) {
        DLog.w(TAG, "setDownloadUri", "setDownloadUri()-uri: " + contentUri);

        /**
         * get property (non-API)
         */
        Property prop = importItem.getProperty("res");


        // Creates the upload directory if needed, as receiveContent does; the mkdir result is not
        // checked.
        if (mUploadPath != null && (!mUploadPath.exists() || !mUploadPath.isDirectory())) {
            mUploadPath.mkdir();
        }
        DLog.w(TAG, "setDownloadUri", "setDownloadUri()-mediauri: " + contentUri);

        String filename = mImportResourceFactory.createFileName(mUploadPath, importItem, prop);
        DLog.w(TAG, "setDownloadUri", "setDownloadUri()-filepath: " + mUploadPath + "/" + filename);

        String res_size = null;
        long resSize = 0;
        if (prop != null) {
            // A missing, empty or non-numeric "size" leaves 0.
            res_size = prop.getAttributeValue("size");
            if (res_size != null && res_size.length() != 0) {
                try {
                    resSize = Long.parseLong(res_size);
                } catch (NumberFormatException e) {
                    resSize = 0;
                }
            }
        }

        DLog.w(TAG, "setDownloadUri", "setDownloadUri()-size: " + resSize);
        // Registers the URI with its target path and size; DmsStreaming later reports through the
        // onFileReceive callbacks using the same URI.
        DmsStreaming.getInstance().setDownloadUri(contentUri, mUploadPath + "/" + filename, resSize);
    }

    @Override
    public void onFileReceiveCompleted(String uri, String filepath) {
        // Completes an upload that DmsStreaming received. Null arguments, an unknown item or a
        // missing stored request return without reporting anything. A missing file reports
        // onFailed.
        DLog.w(TAG, "onFileReceiveCompleted", "onFileDownloadFinished- uri: " + uri + ", filepath: " + filepath);
        if (uri == null || filepath == null) {
            return;
        }

        // Unlike getDMSItem, the ID keeps any extension after '.'.
        String id = getIdFromUri(uri);

        ImportItemObject importItem = (ImportItemObject) mConDir.getImportDirectory().getItemByID(id);

        if (importItem != null) {
            UploadRequest req = mUploadRequestStore.remove(importItem);
            if (req == null) {
                return;
            }

            File file = new File(filepath);
            if (!file.exists()) {
                DLog.w(TAG, "onFileReceiveCompleted", "file doesn't exit");
                onFailed(req);

                return;
            }

            // As in receiveContent, the resource is published at the server's content URL; this
            // factory overload wraps the existing file and takes no upload path.
            String contentUri = MediaServerUris.getContentURL(id);

            Property prop = importItem.getProperty("res");

            ImportResourceProperty res = mImportResourceFactory.create(contentUri, importItem, prop, new File(filepath));

            if (res != null) {

                res.setUri(contentUri);

                // Replaces the client-supplied "res" property and marks the item non-removable
                // before the listener hears onFinished.
                importItem.removeProperty(prop);

                importItem.addResource(res);
                importItem.setRemovable(false);
                DLog.w(TAG, "onFileReceiveCompleted", "finished");

                onFinished(req, importItem, res.getMediaFile());

            } else {
                DLog.w(TAG, "onFileReceiveCompleted", "failed");
                onFailed(req);
            }
        }
    }

    @Override
    public void onFileReceiveFailed(String uri, String filepath) {
        // Removes the pending request so that it is reported only once; nothing happens for null
        // arguments or an unknown item.
        DLog.w(TAG, "onFileReceiveFailed", "onFileReceiveFailed");
        if (uri == null || filepath == null) {
            return;
        }

        String id = getIdFromUri(uri);

        ImportItemObject importItem = (ImportItemObject) mConDir.getImportDirectory().getItemByID(id);

        if (importItem != null) {
            UploadRequest req = mUploadRequestStore.remove(importItem);

            if (req != null) {
                onFailed(req);
            }

        }
    }

    @Override
    public void onFileReceiveProgressUpdated(String uri, String filepath,
                                             long received_size, long total_size) {
        // Progress only renews the item through rebirth, the same step httptRecieved takes for raw
        // POST lines; the sizes are only logged.
        if (uri == null || filepath == null) {
            return;
        }

        String id = getIdFromUri(uri);

        DLog.w(TAG, "onFileReceiveProgressUpdated", "onFileReceiveProgressUpdated- id: " + id
                + ", received: " + received_size + ", total: " + total_size);

        ImportItemObject importItem = (ImportItemObject) mConDir.getImportDirectory().getItemByID(id);

        if (importItem != null) {
            importItem.rebirth();
        }
    }

    /**
     * Returns the text after the last '/', e.g. ".../media/42" gives "42"; a string with no '/' is
     * returned whole.
     */
    private String getIdFromUri(String uri) {

        if (uri == null) {
            return null;
        }

        String id = uri.substring(uri.lastIndexOf('/') + 1);
        return id;
    }

}
