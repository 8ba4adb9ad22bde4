/*
 * Keeps two in-memory maps of devices, accepted and rejected, each keyed by MAC followed directly
 * by name, and mirrors each map into its own SharedPreferences file. Every change rewrites that
 * file in full and then reloads both maps from storage. On disk a list is a count plus "device_N"
 * strings that join mac, ip, name and port with a separator; loadDeviceList splits these strings
 * back into DeviceInfo objects. Adding a device also broadcasts a refresh intent saying which list
 * changed. The getters return parallel arrays of display names and keys for building selection
 * lists.
 */
package com.samsung.android.nearby.mediaserver.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.samsung.android.allshare.stack.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AccessDeviceList {
    /**
     * Used both inside stored device records and between keys in removal strings, so a field value
     * containing it would be split at the wrong place.
     */
    private static final String KEY_SEPARATOR = "*--*";

    private static final String PREFERENCE_ACCEPT_LIST = "AllshareAcceptList";
    private static final String PREFERENCE_REJECT_LIST = "AllshareRejectList";
    private static final String PREFERENCE_PACKAGE = "com.samsung.android.nearby.mediaserver";
    private static final String KEY_DEVICE_LIST_NUM = "list_num";
    private static final String KEY_DEVICE_INFO = "device_";

    private static final String TAG = "AllShareDMS";
    private static final String TAGClass = "(Service)AccessDeviceList: ";

    private Context mContext = null;

    /**
     * Key is mac + name with nothing between them; for example, mac "ab" and name "TV" give
     * "abTV", the same key the check and remove methods expect.
     */
    private HashMap<String, DeviceInfo> mAcceptList = new HashMap<String, DeviceInfo>();
    private HashMap<String, DeviceInfo> mRejectList = new HashMap<String, DeviceInfo>();

    public AccessDeviceList(Context context) {
        mContext = context;
    }

    public void addAcceptedDevice(DeviceInfo device) {
        // A device with the same mac and name replaces the earlier entry, and adding it here does
        // not remove it from the reject list.
        String key = device.getMac() + device.getName();
        mAcceptList.put(key, device);
        // Saving writes this list and then reloads both maps from storage before the broadcast
        // goes out.
        saveDeviceList(mAcceptList, PREFERENCE_ACCEPT_LIST);
        broadcastRefreshToActivity(true);
    }

    public void addRejectedDevice(DeviceInfo device) {
        String key = device.getMac() + device.getName();
        mRejectList.put(key, device);
        saveDeviceList(mRejectList, PREFERENCE_REJECT_LIST);
        broadcastRefreshToActivity(false);
    }

    /**
     * Each key must be followed by the separator; "k1*--*k2*--*" removes k1 and k2, while in
     * "k1*--*k2" the loop stops after k1 and the trailing k2 is ignored.
     */
    public void removeAcceptList(String values) {
        ArrayList<String> deleteItemKey = new ArrayList<String>();
        while (values.contains(KEY_SEPARATOR)) {
            String temp = values.substring(0, values.indexOf(KEY_SEPARATOR));
            deleteItemKey.add(temp);
            // When the separator ends the string, the remainder is set to "", which ends the loop.
            if (!(values.length() == (values.indexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length()))) {
                values = values.substring(values.indexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length());
            } else {
                values = "";
            }
            DLog.d(TAGClass, "removeAcceptList", "Accept List delete:" + temp);
        }

        // Keys not present are only logged, so removing an unknown key is harmless.
        for (String str : deleteItemKey) {
            if (mAcceptList.containsKey(str)) {
                mAcceptList.remove(str);
            } else {
                DLog.w(TAGClass, "removeAcceptList", "removeAcceptList: No Matching Key");
            }
        }
        // The list is rewritten even when nothing matched, and unlike the add methods no refresh
        // broadcast is sent.
        saveDeviceList(mAcceptList, PREFERENCE_ACCEPT_LIST);
    }

    /**
     * Same parsing and rules as removeAcceptList, applied to the reject map.
     */
    public void removeRejectList(String values) {
        ArrayList<String> deleteItemKey = new ArrayList<String>();
        while (values.contains(KEY_SEPARATOR)) {
            String temp = values.substring(0, values.indexOf(KEY_SEPARATOR));
            deleteItemKey.add(temp);
            if (!(values.length() == (values.indexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length()))) {
                values = values.substring(values.indexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length());
            } else {
                values = "";
            }
            DLog.d(TAGClass, "removeRejectList", "Reject List delete:" + temp);
        }

        for (String str : deleteItemKey) {
            if (mRejectList.containsKey(str)) {
                mRejectList.remove(str);
            } else {
                DLog.w(TAGClass, "removeRejectList", "removeAcceptList: No Matching Key");
            }
        }
        saveDeviceList(mRejectList, PREFERENCE_REJECT_LIST);
    }

    private void broadcastRefreshToActivity(boolean list) {
        Intent intent = new Intent("com.samsung.android.nearby.mediaserver.REFRESH_DEVICE_LIST");
        // The extra is true for an accept-list change and false for a reject-list change.
        intent.putExtra("LIST", list);
        mContext.sendBroadcast(intent);
    }

    /**
     * The map is initialised at declaration and never reassigned, so the null branch cannot run;
     * the key must be in the mac + name form.
     */
    public boolean checkAcceptedList(String key) {
        if (mAcceptList != null) {
            if (mAcceptList.containsKey(key)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean checkRejectedList(String key) {

        if (mRejectList != null) {
            if (mRejectList.containsKey(key)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Each save also reloads both maps, so this call writes accept, reloads both, writes reject
     * and reloads both again.
     */
    public void savePreference() {
        saveDeviceList(mAcceptList, PREFERENCE_ACCEPT_LIST);
        saveDeviceList(mRejectList, PREFERENCE_REJECT_LIST);
    }

    /**
     * Replaces both maps' contents with what is stored, dropping any entries that were never
     * saved.
     */
    public void loadPreference() {
        loadDeviceList(mAcceptList, PREFERENCE_ACCEPT_LIST);
        loadDeviceList(mRejectList, PREFERENCE_REJECT_LIST);
    }

    private void saveDeviceList(HashMap<String, DeviceInfo> deviceList, String pref) {
        DLog.i(TAGClass, "saveDeviceList", "");

        // The whole file is cleared first so that device_N entries left from a longer earlier list
        // are removed; for three devices the file ends up with list_num=3 and device_0 to
        // device_2.
        @SuppressWarnings("deprecation")
        SharedPreferences preference = mContext.getSharedPreferences(pref, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = preference.edit();
        edit.clear();
        edit.putInt(KEY_DEVICE_LIST_NUM, deviceList.size());

        int count = 0;
        Set<Map.Entry<String, DeviceInfo>> set = deviceList.entrySet();
        Iterator<Map.Entry<String, DeviceInfo>> keys = set.iterator();
        // The entry order follows HashMap iteration, so a device's N index is not stable between
        // saves.
        while (keys.hasNext()) {

            DeviceInfo itor = keys.next().getValue();

            // Stored as mac, ip, name, port in that order; loadDeviceList expects exactly this
            // order.
            String deviceTemp = itor.getMac() + KEY_SEPARATOR + itor.getIp() + KEY_SEPARATOR + itor.getName() + KEY_SEPARATOR + itor.getPort();
            edit.putString(KEY_DEVICE_INFO + count, deviceTemp);
            count++;
        }
        // commit writes synchronously, so the reload that follows reads the new data.
        edit.commit();
        loadPreference();

    }

    private void loadDeviceList(HashMap<String, DeviceInfo> deviceList, String pref) {

        DLog.v(TAGClass, "loadDeviceList", pref);

        try {
            // Cleared before the package context is created, so if that lookup fails the map stays
            // empty.
            deviceList.clear();
            // Reads through the context of the named package rather than mContext directly.
            Context other = mContext.createPackageContext(PREFERENCE_PACKAGE, 0);
            @SuppressWarnings("deprecation")
            SharedPreferences pref_device = other.getSharedPreferences(pref, Context.MODE_MULTI_PROCESS);
            int count = pref_device.getInt(KEY_DEVICE_LIST_NUM, 0);

            if (count != 0) {
                for (int n = 0; n < count; n++) {
                    // Missing indexes default to "" and are skipped, so gaps do not create empty
                    // devices.
                    String deviceTemp = pref_device.getString(KEY_DEVICE_INFO + n, "");
                    if (deviceTemp != null && !deviceTemp.equals("")) {
                        /*
                         * Getting Mac
                         */
                        String MAC = "";
                        int index;
                        // Each block peels one field off the front; "m*--*i*--*n*--*p" yields MAC
                        // "m", then IP "i", then name "n", and leaves "p" as the port.
                        if (deviceTemp.contains(KEY_SEPARATOR)) {
                            index = deviceTemp.indexOf(KEY_SEPARATOR);
                            // An index of 0 means the field is empty: the separator is skipped and
                            // the field stays "".
                            if (index > 0) {
                                MAC = deviceTemp.substring(0, index);
                                deviceTemp = deviceTemp.substring(deviceTemp.indexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length());
                            } else {
                                DLog.w(TAGClass, "loadDeviceList", "no mac info:" + index);
                                deviceTemp = deviceTemp.substring(KEY_SEPARATOR.length());
                            }
                        }
                        /*
                         * Getting IP
                         */
                        String IP = "";
                        if (deviceTemp != null && deviceTemp.contains(KEY_SEPARATOR)) {
                            index = deviceTemp.indexOf(KEY_SEPARATOR);
                            if (index > 0) {
                                IP = deviceTemp.substring(0, index);
                                deviceTemp = deviceTemp.substring(deviceTemp.indexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length());
                            } else {
                                DLog.w(TAGClass, "loadDeviceList", "no name info:" + index);
                                deviceTemp = deviceTemp.substring(KEY_SEPARATOR.length());
                            }
                        }
                        /*
                         * Getting DeviceName
                         */
                        String deviceName = "";
                        if (deviceTemp != null && deviceTemp.contains(KEY_SEPARATOR)) {
                            index = deviceTemp.indexOf(KEY_SEPARATOR);
                            if (index > 0) {
                                deviceName = deviceTemp.substring(0, index);
                                deviceTemp = deviceTemp.substring(deviceTemp.indexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length());
                            } else {
                                DLog.i(TAGClass, "loadDeviceList", "no userAgent info:" + index);
                                deviceTemp = deviceTemp.substring(KEY_SEPARATOR.length());
                            }
                        }
                        /*
                         * Getting Port No
                         */
                        String portNO = deviceTemp;
                        DLog.d(TAGClass, "loadDeviceList", MAC + deviceName);
                        DeviceInfo deviceInfo = new DeviceInfo(MAC, IP, deviceName, portNO);

                        // Rebuilding the key as mac + name keeps it identical to the key the add
                        // methods use.
                        deviceList.put(deviceInfo.getMac() + deviceInfo.getName(), deviceInfo);
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            DLog.w(TAGClass, "loadDeviceList", "loadDeviceList :" + e);
            e.printStackTrace();
        }

    }

    /**
     * Names are returned in map iteration order; since the map is not modified in between, index i
     * here matches index i from getAcceptEntryValues.
     */
    public String[] getAcceptEntries() {
        Set<Map.Entry<String, DeviceInfo>> set = mAcceptList.entrySet();
        Iterator<Map.Entry<String, DeviceInfo>> keys = set.iterator();
        String[] entry = new String[mAcceptList.size()];
        int count = 0;
        while (keys.hasNext()) {
            Map.Entry<String, DeviceInfo> itor = keys.next();
            DeviceInfo info = itor.getValue();
            entry[count] = info.getName();
            count++;
        }
        return entry;
    }

    /**
     * Returns the mac + name keys, which are the values removeAcceptList and checkAcceptedList
     * accept.
     */
    public String[] getAcceptEntryValues() {
        Set<Map.Entry<String, DeviceInfo>> set = mAcceptList.entrySet();
        Iterator<Map.Entry<String, DeviceInfo>> keys = set.iterator();
        String[] entry = new String[mAcceptList.size()];
        int count = 0;
        while (keys.hasNext()) {
            DeviceInfo info = keys.next().getValue();
            entry[count] = info.getMac() + info.getName();
            count++;
        }
        return entry;
    }

    /**
     * Reject-list counterpart of getAcceptEntries, sharing its ordering with getRejectEntryValues.
     */
    public String[] getRejectEntries() {
        Set<Map.Entry<String, DeviceInfo>> set = mRejectList.entrySet();
        Iterator<Map.Entry<String, DeviceInfo>> keys = set.iterator();
        String[] entry = new String[mRejectList.size()];
        int count = 0;
        while (keys.hasNext()) {
            Map.Entry<String, DeviceInfo> itor = keys.next();
            DeviceInfo info = itor.getValue();
            entry[count] = info.getName();
            count++;
        }
        return entry;
    }

    /**
     * Keys here are the form removeRejectList expects, joined with the separator.
     */
    public String[] getRejectEntryValues() {
        Set<Map.Entry<String, DeviceInfo>> set = mRejectList.entrySet();
        Iterator<Map.Entry<String, DeviceInfo>> keys = set.iterator();
        String[] entry = new String[mRejectList.size()];
        int count = 0;
        while (keys.hasNext()) {
            DeviceInfo info = keys.next().getValue();
            entry[count] = info.getMac() + info.getName();
            count++;
        }
        return entry;
    }

    /**
     * Plain holder for one device. The field defaults of "" are overwritten by the constructor's
     * arguments, whose order is mac, ip, name, port.
     */
    public static class DeviceInfo {

        private String mMac = "";
        private String mName = "";
        private String mIp = "";
        private String mPort = "";

        public DeviceInfo(String mac, String ip, String name, String port) {
            setMac(mac);
            setName(name);
            setIp(ip);
            setPort(port);
        }

        public String getMac() {
            return mMac;
        }

        public void setMac(String mac) {
            this.mMac = mac;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public String getIp() {
            return mIp;
        }

        public void setIp(String ip) {
            this.mIp = ip;
        }

        public String getPort() {
            return mPort;
        }

        public void setPort(String port) {
            this.mPort = port;
        }
    }
}
