/*
 * Answers the UPnP ContentDirectory service by routing actions by name to handler objects, and
 * holds the directory tree those actions browse: a RootDirectory with the import directory always
 * attached, plus any directories added through addDirectory(). Content changes go through
 * updateSystemUpdateID(), which bumps a counter. A "CDS Eventing" thread compares that counter
 * with the last evented value and writes the SystemUpdateID state variable at most once per
 * interval, 2000 ms by default. The counter is guarded by this object's lock, while the
 * last-evented values are touched only by the event thread and start().
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.BrowseActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.CreateObjectActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.DestroyObjectActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.FeatureListActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.SearchActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.SearchCapabilitiesActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.SortCapabilitiesActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.SystemUpdateIdActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Service;
import com.samsung.android.allshare.stack.upnp.upnp.StateVariable;
import com.samsung.android.allshare.stack.upnp.upnp.control.IActionListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public final class ContentDirectoryService implements IActionListener {

    /**
     * Posted by updateSystemUpdateID() and re-posted by the handler itself, so checks repeat each
     * interval until stop() removes them.
     */
    private static final int CHECK_SYSTEM_ID = 1001;

    private static final int CHECK_CONTENTS = 1002;
    
    private static final int DEFAULT_SYSTEMUPDATEID_INTERVAL = 2000;

    public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:ContentDirectory";

    private MediaServer mMediaServer = null;

    private HashMap<String, IActionHandler> mSoapActionHandlers = new HashMap<String, IActionHandler>();

    private Service mUPnPService = null;

    private RootDirectory mRootContainer = null;
    private ImportItemDirectory mImportItemContainer = null;

    /**
     * Holds only directories added through addDirectory(). The import directory is attached to the
     * root but not listed here, so updateDirectories(), removeDirectory() and
     * isContainedDirectory() never act on it.
     */
    private ArrayList<Directory> mDirList = new ArrayList<Directory>();

    private HandlerThread mCdsEventThread = null;
    private Handler mCdsEventHandler = null;

    /**
     * Value and time of the last evented change. mLastSystemUpdateTime starts at 0, so the first
     * check is never delayed, and start() does not reset it.
     */
    private int mLastSystemUpdateID = 0;
    private long mLastSystemUpdateTime = 0;
    
    private StateVariable mVarSystemUpdateID = null;

    private int mSystemUpdateID;
    private long mSystemUpdateIDInterval;

    public ContentDirectoryService(MediaServer mediaServer) {
        // With a null server every other field keeps its default, so there is no root directory,
        // no import directory and no action handler.
        if (mediaServer == null) {
            return;
        }

        setMediaServer(mediaServer);
        // The listener is registered here, so actions are dispatched from construction onward,
        // before start().
        setUPnPService(mMediaServer.getService(SERVICE_TYPE));
        mSystemUpdateID = 0;
        mSystemUpdateIDInterval = DEFAULT_SYSTEMUPDATEID_INTERVAL;
            
        initRootDirectory();
        initActionHandlers();
    }

    private void initActionHandlers() {
        mSoapActionHandlers.put("Browse", new BrowseActionHandler(getMediaServer()));
        mSoapActionHandlers.put("Search", new SearchActionHandler(getMediaServer()));
        mSoapActionHandlers.put("GetSearchCapabilities",
                new SearchCapabilitiesActionHandler());
        mSoapActionHandlers.put("GetSortCapabilities",
                new SortCapabilitiesActionHandler());
        mSoapActionHandlers.put("GetSystemUpdateID", new SystemUpdateIdActionHandler(this));
        mSoapActionHandlers.put("CreateObject", new CreateObjectActionHandler(getMediaServer()));
        mSoapActionHandlers.put("DestroyObject", new DestroyObjectActionHandler(this));
        mSoapActionHandlers.put("X_GetFeatureList", new FeatureListActionHandler(this));
    }

    /**
     * Replaces any handler already mapped to the name, including the defaults from
     * initActionHandlers().
     */
    public void putActionHandler(String actionName, IActionHandler ah) {
        mSoapActionHandlers.put(actionName, ah);
    }

    public IActionHandler getActionHandler(String actionName) {
        return mSoapActionHandlers.get(actionName);
    }

    private void setMediaServer(MediaServer mserver) {
        mMediaServer = mserver;
    }

    public MediaServer getMediaServer() {
        return mMediaServer;
    }

    private void setUPnPService(Service service) {
        mUPnPService = service;
        if (mUPnPService != null) {
            mUPnPService.setActionListener(this);
        }
    }

    /**
     * Needs a service built with a non-null server, since only then is the import container
     * created.
     */
    public void setImportItemDestroyListener(ImportItemDirectory.IItemDestroyListener listener) {
        mImportItemContainer.setImportItemDestroyListener(listener);
    }

    /**
     * Bumps the counter and wakes the checker, starting eventing lazily if needed. Removing
     * pending messages first collapses rapid updates into a single check. Without a
     * SystemUpdateID state variable nothing is evented and only the counter moves.
     */
    public synchronized void updateSystemUpdateID() {
        ++mSystemUpdateID;

        // If start() finds no SystemUpdateID variable the handler stays null, so the next update
        // calls start() again.
        if (mCdsEventHandler == null) {
            start();
        }

        if (mCdsEventHandler != null) {
            mCdsEventHandler.removeMessages(CHECK_SYSTEM_ID);
            mCdsEventHandler.sendEmptyMessage(CHECK_SYSTEM_ID);
        }
    }

    public synchronized int getSystemUpdateID() {
        return mSystemUpdateID;
    }

    private void initRootDirectory() {
        mRootContainer = new RootDirectory("Root");

        mImportItemContainer = new ImportItemDirectory(this);
        mRootContainer.addDirectory(mImportItemContainer);
    }

    public RootDirectory getRootDirectory() {
        return mRootContainer;
    }

    /**
     * Duplicates are detected with contains(); a directory already present returns false and is
     * not updated again. Unlike removeDirectory(), adding does not call updateSystemUpdateID()
     * itself.
     */
    public boolean addDirectory(Directory dir) {
        if (dir == null) {
            return false;
        }

        if (mDirList.contains(dir)) {
            return false;
        }

        mDirList.add(dir);
        mRootContainer.addDirectory(dir);
        dir.update();

        return true;
    }

    public boolean removeDirectory(Directory dir) {
        if (dir == null) {
            return false;
        }

        if (!mDirList.contains(dir)) {
            return false;
        }

        mDirList.remove(dir);
        mRootContainer.removeDirectory(dir);

        updateSystemUpdateID();

        return true;
    }

    public boolean isContainedDirectory(Directory dir) {
        if (dir == null) {
            return false;
        }

        return mDirList.contains(dir);
    }

    /**
     * Items are searched before directories, and a matching directory is returned as the node
     * built by toContentNode(). A null or empty ID gives null.
     */
    public ObjectProperty findObjectByID(String id) {
        if (id == null || id.length() == 0) {
            return null;
        }

        ObjectProperty node = getRootDirectory().getItemByID(id);
        if (node == null) {
            Directory dir = getRootDirectory().getDirectoryByID(id);
            if (dir != null) {
                node = dir.toContentNode();
            }
        }

        return node;
    }

    public Directory getImportDirectory() {
        return mImportItemContainer;
    }

    /**
     * id must be non-null, unlike in findObjectByID(). The import container is matched by its ID
     * when the root lookup misses.
     */
    public Directory findDirectoryByID(String id) {
        Directory dir = getRootDirectory().getDirectoryByID(id);

        if (dir == null && id.equals(mImportItemContainer.getID())) {
            dir = mImportItemContainer;
        }

        return dir;
    }

    public Directory findDirectoryByMimeType(String mimetype) {
        return getRootDirectory() != null
                ? getRootDirectory().getDirectoryByMimeType(mimetype) : null;
    }

    /**
     * A null action, or a name with no handler, returns false; otherwise the handler's result is
     * returned.
     */
    @Override
    public boolean actionControlReceived(Action action, InetAddress controlHost) {
        if (action != null) {
            String actionName = action.getName();

            IActionHandler ah = mSoapActionHandlers.get(actionName);
            if (ah != null) {
                return ah.handleAction(action, controlHost);
            }
        }

        return false;
    }

    @Override
    public boolean actionControlHandled(Action action, InetAddress controlHost) {
        return false;
    }

    public long getSystemUpdateIDInterval() {
        return mSystemUpdateIDInterval;
    }

    /**
     * Builds a new HandlerThread on each call, but starts it and creates the handler only when the
     * service has a SystemUpdateID variable. The variable is reset to 0 while the counter is not,
     * so a counter above 0 is evented by the first check.
     */
    public void start() {
        mCdsEventThread = new HandlerThread("CDS Eventing");

        if(mUPnPService != null) {
            mVarSystemUpdateID = mUPnPService.getStateVariable("SystemUpdateID");
            if(mVarSystemUpdateID != null) {
                mVarSystemUpdateID.setValue(0);
                mLastSystemUpdateID = 0;
                mCdsEventThread.start();
                mCdsEventHandler = new Handler(mCdsEventThread.getLooper()) {
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case CHECK_SYSTEM_ID:
                                int currSystemUpdateID = getSystemUpdateID();
                                long currSystemUpdateTime = System.currentTimeMillis();

                                // Example with the 2000 ms interval: the last event was at 10000
                                // and a check runs at 10500. The else branch reposts after 2000 -
                                // 500 = 1500 ms, so the next check runs at 12000, where 2000 >=
                                // 2000 lets a changed counter be evented.
                                if(currSystemUpdateTime - mLastSystemUpdateTime >= getSystemUpdateIDInterval()) {
                                    if (mLastSystemUpdateID != currSystemUpdateID) {
                                        mVarSystemUpdateID.setValue(currSystemUpdateID);
                                        mLastSystemUpdateID = currSystemUpdateID;
                                        // The time is stamped only when a value is written, so
                                        // checks that find no change do not push the next event
                                        // back.
                                        mLastSystemUpdateTime = System.currentTimeMillis();
                                    }

                                    // Posted even when nothing changed, so the checker keeps
                                    // polling for as long as eventing runs.
                                    sendEmptyMessageDelayed(CHECK_SYSTEM_ID, getSystemUpdateIDInterval());
                                } else {
                                    long refresh_interval = getSystemUpdateIDInterval() - (currSystemUpdateTime - mLastSystemUpdateTime);
                                    sendEmptyMessageDelayed(CHECK_SYSTEM_ID, refresh_interval);
                                }
                            break;

                            default:
                        }
                    }
                };
                mCdsEventHandler.sendEmptyMessage(CHECK_SYSTEM_ID);
            }
        }  
    }

    /**
     * The handler is nulled so that the next updateSystemUpdateID() restarts eventing. Synchronized
     * with updateSystemUpdateID(), so the handler is not nulled while it is being used.
     */
    public synchronized void stop() {
        if (mCdsEventHandler != null) {
            mCdsEventHandler.removeMessages(CHECK_SYSTEM_ID);
            mCdsEventHandler.removeMessages(CHECK_CONTENTS);
            mCdsEventHandler = null;
        }

        if (mCdsEventThread != null && mCdsEventThread.isAlive()) {
            // Quitting ends the thread's looper; start() builds a fresh thread, so eventing can be
            // started again.
            mCdsEventThread.quit();
        }
        
        if (mUPnPService != null) {
            mUPnPService.clearSubscriber();
        }
    }

    /**
     * Runs update() on each added directory, in the order the directories were added.
     */
    public void updateDirectories() {
        for (Directory dir : mDirList) {
            dir.update();
        }
    }
}
