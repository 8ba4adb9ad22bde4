/*
 * Keeps a device's runtime state beside its XML node: where its description came from, its
 * advertised location and lease time, its HTTP server settings, SSDP and advertising helpers, two
 * expiry flags, the bound network interface and an ID. Most members are plain getters and setters
 * with no checks. The action map is the one structure built for shared use. registerAction,
 * getActionFromMap and cleanActionMap all lock mActionMapMutex, so registration, lookup and
 * clearing can run on different threads.
 */
package com.samsung.android.allshare.stack.upnp.upnp.xml;

import com.samsung.android.allshare.stack.upnp.http.HTTPServerList;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.device.Advertiser;
import com.samsung.android.allshare.stack.upnp.upnp.device.Disposer;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SSDPPacket;

import java.io.File;
import java.util.HashMap;

public class DeviceData extends NodeData {
    private String mDescriptionURI = null;
    private File mDescriptionFile = null;
    private String mLocation = "";
    /**
     * Default lease time of 1800. setLeaseTime replaces it without any range check.
     */
    private int mLeaseTime = 1800;
    /**
     * Created eagerly, so getHTTPServerList never returns null and every caller gets the same list
     * instance.
     */
    private HTTPServerList mHttpServerList = new HTTPServerList();
    /**
     * Default HTTP port of 4004, used until setHTTPPort overrides it.
     */
    private int mHttpPort = 4004;
    private SSDPPacket mSsdpPacket = null;
    private Advertiser mAdvertiser = null;
    private Disposer mDisposer = null;
    private boolean mIsForceExpired = false;
    private boolean mIsRealExpired = false;
    private String mBoundInterfaceAddress = "";
    private String mBoundInterfaceName = "";
    private String mID = "";
    /**
     * Guards every access to mActionMap. It is package-private, so other code in this package can
     * synchronize on the same object.
     */
    Object mActionMapMutex = new Object();
    /**
     * Created lazily by the first registerAction and set back to null by cleanActionMap.
     */
    private HashMap<String, Action> mActionMap = null;

    public DeviceData() {
    }

    public File getDescriptionFile() {
        return this.mDescriptionFile;
    }

    public String getDescriptionURI() {
        return this.mDescriptionURI;
    }

    public void setDescriptionFile(File descriptionFile) {
        this.mDescriptionFile = descriptionFile;
    }

    public void setDescriptionURI(String descriptionURI) {
        this.mDescriptionURI = descriptionURI;
    }

    public String getLocation() {
        return this.mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public int getLeaseTime() {
        return this.mLeaseTime;
    }

    public void setLeaseTime(int val) {
        this.mLeaseTime = val;
    }

    public HTTPServerList getHTTPServerList() {
        return this.mHttpServerList;
    }

    public int getHTTPPort() {
        return this.mHttpPort;
    }

    public void setHTTPPort(int port) {
        this.mHttpPort = port;
    }

    public SSDPPacket getSSDPPacket() {
        return this.mSsdpPacket;
    }

    public void setSSDPPacket(SSDPPacket packet) {
        this.mSsdpPacket = packet;
    }

    public void setAdvertiser(Advertiser adv) {
        this.mAdvertiser = adv;
    }

    public Advertiser getAdvertiser() {
        return this.mAdvertiser;
    }

    public void setDisposer(Disposer disposer) {
        this.mDisposer = disposer;
    }

    public Disposer getDisposer() {
        return this.mDisposer;
    }

    public void setIsForceExpired(boolean isForceExpired) {
        this.mIsForceExpired = isForceExpired;
    }

    public boolean getIsForceExpired() {
        return this.mIsForceExpired;
    }

    public void setIsRealExpired(boolean isRealExpired) {
        this.mIsRealExpired = isRealExpired;
    }

    public boolean getIsRealExpired() {
        return this.mIsRealExpired;
    }

    public void setBoundInterfaceAddress(String addr) {
        this.mBoundInterfaceAddress = addr;
    }

    public String getBoundInterfaceAddress() {
        return this.mBoundInterfaceAddress;
    }

    public void setBoundInterfaceName(String name) {
        this.mBoundInterfaceName = name;
    }

    public String getBoundInterfaceName() {
        return this.mBoundInterfaceName;
    }

    public void setID(String id) {
        this.mID = id;
    }

    public String getID() {
        return this.mID;
    }

    /**
     * Adds the action under its name, creating the map on first use. The first registration for a
     * name wins, and a later call with the same name is silently ignored. Replacing an action
     * therefore needs cleanActionMap first. A null name is accepted, because HashMap allows a null
     * key.
     */
    public void registerAction(String actionName, Action action) {
        synchronized(this.mActionMapMutex) {
            if (this.mActionMap == null) {
                this.mActionMap = new HashMap<>();
            }

            if (!this.mActionMap.containsKey(actionName)) {
                this.mActionMap.put(actionName, action);
            }

        }
    }

    /**
     * Returns null when no map exists yet (nothing registered, or cleanActionMap has run) or when
     * the name is unknown.
     */
    public Action getActionFromMap(String actionName) {
        Action action = null;
        synchronized(this.mActionMapMutex) {
            if (this.mActionMap != null && this.mActionMap.containsKey(actionName)) {
                action = this.mActionMap.get(actionName);
            }
            return action;
        }
    }

    /**
     * Empties the map and drops it, so the next registerAction starts with a fresh map.
     */
    public void cleanActionMap() {
        synchronized(this.mActionMapMutex) {
            if (this.mActionMap != null) {
                this.mActionMap.clear();
                this.mActionMap = null;
            }

        }
    }
}
