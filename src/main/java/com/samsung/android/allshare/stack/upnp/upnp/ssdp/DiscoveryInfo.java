/*
 * Holds the discovery settings for one network interface: its name and type, the search targets,
 * the multicast addresses and the loopback and link-local flags. A Builder collects the values and
 * drops duplicate targets and addresses. build() then copies them into arrays on a new instance,
 * which serves them through getters and answers isSearchTarget by version-less prefix matching.
 * The Builder defaults both flags to true, while an instance made without it keeps empty values
 * and both flags false.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import java.util.ArrayList;

public class DiscoveryInfo {
    public static class Builder {
        private String mNI = "";
        private String mNIType = "";
        private ArrayList<String> mSList = new ArrayList<String>();
        private ArrayList<String> mMList = new ArrayList<String>();
        private boolean mLoopback = true;
        private boolean mLinkLocal = true;

        public Builder setNI(String ni) {
            mNI = ni;
            return this;
        }

        public Builder setNIType(String type) {
            mNIType = type;
            return this;
        }

        public Builder addSearchTarget(String target) {
            // contains compares with equals, so a repeated target is stored once and
            // first-insertion order is kept.
            if (mSList.contains(target) == false)
                mSList.add(target);
            return this;
        }

        public Builder addMulticastAddress(String target) {
            if (mMList.contains(target) == false)
                mMList.add(target);
            return this;
        }
        
        public Builder setSupportLoopback(boolean isSupport) {
            mLoopback = isSupport;
            return this;
        }
        
        public Builder setSupportLinkLocal(boolean isSupport) {
            mLinkLocal = isSupport;
            return this;
        }

        public DiscoveryInfo build() {
            DiscoveryInfo info = new DiscoveryInfo();
            info.mNetworkInterfaceType = mNIType;
            info.mNetworkInterfaceName = mNI;
            // toArray makes new arrays, so later calls on the same Builder do not change an
            // instance already built.
            info.mMulticastAddressList = mMList.toArray(new String[0]);
            info.mSearchDeviceList = mSList.toArray(new String[0]);
            info.mSupportLinkLocal = mLinkLocal;
            info.mSupportLoopback = mLoopback;
            
            return info;
        }
    }

    private String mNetworkInterfaceType = "";
    private String mNetworkInterfaceName = "";
    private String[] mSearchDeviceList = new String[0];
    private String[] mMulticastAddressList = new String[0];
    
    private boolean mSupportLoopback = false;
    private boolean mSupportLinkLocal = false;

    /**
     * Returns the name now in effect: a null argument leaves the stored name as it is and returns
     * that, otherwise the argument is stored and returned.
     */
    public String setNetworkInterfaceName(String networInterfaceName) {
        if (networInterfaceName == null)
            networInterfaceName = mNetworkInterfaceName;
        else
            mNetworkInterfaceName = networInterfaceName;
        return networInterfaceName;
    }

    public String getNetworkInterfaceName() {
        return mNetworkInterfaceName;
    }

    public String getNetworkInterfaceType() {
        return mNetworkInterfaceType;
    }

    /**
     * Returns the instance's own array, so a caller writing into it changes what isSearchTarget
     * compares against.
     */
    public String[] getSearchDeviceTargetList() {
        return mSearchDeviceList;
    }

    public String[] getMulticastAddressList() {
        return mMulticastAddressList;
    }
    
    public boolean supportLoopback() {
        return mSupportLoopback;
    }
    
    public boolean supportLinkLocal() {
        return mSupportLinkLocal;
    }

    /**
     * True when any search target, with its last ':' part removed, is a prefix of the candidate.
     * For example, target "urn:a:device:Foo:1" gives the prefix "urn:a:device:Foo", which matches
     * "urn:a:device:Foo:2" and also "urn:a:device:FooBar:1".
     */
    public boolean isSearchTarget(String candinate) {
        int size = mSearchDeviceList.length;
        for (int i = 0; i < size; i++) {
            String item = mSearchDeviceList[i];
            if (compareDeviceTypeToCandinate(item, candinate) == true) {
                return true;
            }
        }
        return false;
    }

    // Matches the candidate against the device type with its trailing ":version" part stripped.
    private boolean compareDeviceTypeToCandinate(String deviceType, String candinate) {
        if (deviceType == null)
            return false;
        if (candinate == null)
            return false;
        if (candinate.isEmpty())
            return false;

        // A target with no ':' never matches, and neither does a null or empty candidate.
        int verOffset = deviceType.lastIndexOf(":");
        if (verOffset < 0)
            return false;

        return candinate.startsWith(deviceType.substring(0, verOffset));
    }
}
