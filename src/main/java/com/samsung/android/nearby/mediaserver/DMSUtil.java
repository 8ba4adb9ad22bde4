/*
 * Shared constants and static helpers for the media server package: intent action names,
 * device-type labels, per-media bit masks for shared content, and queries about the device.
 * getSalesCode falls through three sources until it finds a non-empty code, and isVZWFeature
 * builds on it. isNetworkConnected decides reachability from Wi-Fi, hotspot and Wi-Fi P2P, and can
 * take a state string from the caller for one interface instead of querying it. setIsServerStarted
 * reports the server state to the settings package by starting a service there with an intent.
 */
package com.samsung.android.nearby.mediaserver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;

import com.samsung.android.allshare.stack.util.DLog;
import com.samsung.android.nearby.mediaserver.util.CscParser;

public class DMSUtil {
    /**
     * Intent action names; each joined string must match exactly what the matching sender or
     * receiver uses, and several are split across concatenated literals, so search by the joined
     * value.
     */
    public static final String AUTO_DMS_INFO_CHANGED = "com.samsung.android.nearby.mediaserver"
                                                                            + ".AUTO_DMS_INFO_CHANGED";
    public static final String DELETE_ITEMS = "com.samsung.android.nearby.mediaserver.DELETE_ITEMS";
    public static final String UPLOAD_ASK_OK = "com.samsung.android.nearby"
                                                            + ".mediaserver.UPLOAD_ASK_OK";
    public static final String UPLOAD_ASK_CANCEL = "com.samsung.android.nearby"
                                                            + ".mediaserver.UPLOAD_ASK_CANCEL";
    public static final String UPLOAD_ASK_TIME_OVER = "com.samsung.android.nearby"
                                                            + ".mediaserver.UPLOAD_ASK_TIME_OVER";
    public static final String ACCESS_ASK_OK = "com.samsung.android.nearby"
                                                            + ".mediaserver.ACCESS_ASK_OK";
    public static final String ACCESS_ASK_AGAIN = "com.samsung.android.nearby"
                                                            + ".mediaserver.ACCESS_ASK_AGAIN";
    public static final String REMOVE_UPLOAD_ASK_POPUP = "com.samsung.android.nearby"
                                                            + ".mediaserver.REMOVE_UPLOAD_ASK_POPUP";

    public static final String ACCESS_ASK_CANCEL = "com.samsung.android.nearby"
                                                            + ".mediaserver.ACCESS_ASK_CANCEL";
    public static final String SERVER_STATE_CHANGED = "com.android.settings"
                                                            + ".allshare.SERVER_STATE_CHANGED";
    public static final String ACCESS_ALLOWED_ALL = "com.samsung.android"
                                                                            + ".nearby.mediaserver"
                                                                            + ".changeto."
                                                                            + "ACCESS_ALLOWED_ALL";
    public static final String UPLOAD_ALLOWED_ALL = "com.samsung.android"
                                                                        + ".nearby.mediaserver"
                                                                        + ".changeto."
                                                                        + "UPLOAD_ALLOWED_ALL";
    public static final String NEARBY_SERVER_STARTED = "com.samsung.android.nearby"
                                                                            + ".mediaserver"
                                                                            + ".NEARBY_SERVER_STARTED";

    public static final String PERSONAL_PAGE_ON = "com.samsung.android.intent.action"
                                                                    + ".PRIVATE_MODE_ON";
    public static final String PERSONAL_PAGE_OFF = "com.samsung.android.intent.action"
                                                                    + ".PRIVATE_MODE_OFF";


    public static final String START_NEARBY_SETTINGS = "com.samsung.android.nearby"
                                                              + ".mediaserver"
                                                              + ".START_NEARBY_SETTINGS";

    public static final String DEVICE_NAME_CHANGED = "com.android.settings"
                                                                    + ".DEVICE_NAME_CHANGED";

    private final static String TAGClass = "(Service)DMSUtil";

    /**
     * Values for the interfaceType argument of isNetworkConnected; they say which interface the
     * state argument describes.
     */
    public static final String FLAG_INTERFACE_WIFI = "FLAG_INTERFACE_WIFI";
    public static final String FLAG_INTERFACE_P2P = "FLAG_INTERFACE_P2P";

    /**
     * Labels meant to precede a device name; DMSAutoStartEnabler keeps its own copy of the phone
     * label with the same value.
     */
    public static final String TEXT_DEVICE_TYPE_TABLET = "[Tablet]";
    public static final String TEXT_DEVICE_TYPE_MOBILE = "[Phone]";
    public static final String TEXT_DEVICE_TYPE_CAMERA = "[Camera]";
    public static final String TEXT_DEVICE_TYPE_HOMESYNC = "[Homesync]";

    /**
     * Byte-wide masks that do not overlap (image bits 16 to 23, video bits 8 to 15, audio bits 0
     * to 7), so they can be ORed into one value and each tested on its own.
     */
    public static final int SHARE_IMAGE_FLAG = 0x00FF0000;
    public static final int SHARE_VIDEO_FLAG = 0x0000FF00;
    public static final int SHARE_AUDIO_FLAG = 0x000000FF;

    public static boolean isLightTheme() {
        return true;
    }

    public static boolean isTablet(Context context) {
        // Uses the smallest screen width in dp, which does not change with rotation: 600 counts as
        // a tablet, 599 does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isVZWFeature() {
        // The constant is on the left of equals, so a null sales code gives false instead of
        // throwing.
        return "VZW".equals(getSalesCode());
    }

    private static final String SALES_CODE_PATH = "/efs/imei/mps_code.dat";

    public static String getSalesCode() {
        // Each later source is tried only while the code so far is null or empty;
        // SystemProperties.get returns an empty string for unset keys, so the result is never null
        // but can be empty.
        String sales_code =  CscParser.getSalesCode();

        if (null == sales_code || "".equals(sales_code)) {
            sales_code = SystemProperties.get("persist.omc.sales_code");
        }
        if (null == sales_code || "".equals(sales_code)) {
            sales_code = SystemProperties.get("ro.csc.sales_code");
        }

        return sales_code;
     }

    public static boolean isNetworkConnected(Context context) {
        // With no interface and no state, every interface is judged from its live NetworkInfo.
        return isNetworkConnected(context, null, null);
    }

    public static boolean isNetworkConnected(Context context, String interfaceType, String state) {

        DLog.v(TAGClass, "isNetworkConnected", "flag-" + interfaceType + ", state-" + state);
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetConnected = false;
        // WIFI
        NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A caller-supplied Wi-Fi state replaces the query and counts as connected when it equals
        // the name of CONNECTED, VERIFYING_POOR_LINK or CAPTIVE_PORTAL_CHECK; FLAG_INTERFACE_WIFI
        // with "CONNECTED" yields true whatever the live Wi-Fi info says.
        if (FLAG_INTERFACE_WIFI.equals(interfaceType) && state != null) {
            isNetConnected = NetworkInfo.DetailedState.CONNECTED.toString().equals(state)
                    || NetworkInfo.DetailedState.VERIFYING_POOR_LINK.toString().equals(state)
                    || NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK.toString().equals(state);
            DLog.i(TAGClass, "isNetworkConnected", "WIFI(Recv): " + state + ", " + isNetConnected);
        } else {
            // A null NetworkInfo leaves Wi-Fi counted as disconnected.
            if(netInfo != null){
                DLog.i(TAGClass, "isNetworkConnected", "WIFI: " + netInfo.getDetailedState());
                isNetConnected = NetworkInfo.DetailedState.CONNECTED.equals(netInfo
                        .getDetailedState())
                        || NetworkInfo.DetailedState.VERIFYING_POOR_LINK
                                .equals(netInfo.getDetailedState())
                        || NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK
                                .equals(netInfo.getDetailedState());
            }
        }

        // Hotspot(WIFI_AP)
        boolean isHostpotConnected = false;
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if(wm != null){
            // Only the fully enabled hotspot state counts; the enabling, disabling and failed
            // states give false.
            isHostpotConnected = wm.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLED;
        }

        // P2P
        netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);
        boolean isP2PConnected = false;
        // Same rule as for Wi-Fi, used only when the caller's state belongs to P2P; in that case
        // Wi-Fi above was judged from its live info.
        if (FLAG_INTERFACE_P2P.equals(interfaceType) && state != null) {
            isP2PConnected = NetworkInfo.DetailedState.CONNECTED.toString().equals(state)
                    || NetworkInfo.DetailedState.VERIFYING_POOR_LINK.toString().equals(state)
                    || NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK.toString().equals(state);
            DLog.i(TAGClass, "isNetworkConnected(Recv)", "P2P: " + state + ", " + isP2PConnected);
        } else {
            if(netInfo != null){
                DLog.i(TAGClass, "isNetworkConnected", "P2P: " + netInfo.getDetailedState());
                isP2PConnected = NetworkInfo.DetailedState.CONNECTED.equals(netInfo.getDetailedState())
                        || NetworkInfo.DetailedState.VERIFYING_POOR_LINK.equals(netInfo.getDetailedState())
                        || NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK.equals(netInfo.getDetailedState());
            }
        }
        // Ethernet
        boolean isEthernetConnected = false;
        // Any one connected path is enough for a true result: Wi-Fi off but hotspot enabled still
        // returns true.
        DLog.i(TAGClass, "isNetworkConnected", "WIFI-" + isNetConnected + ", Hotspot-" + isHostpotConnected
                + ", P2P-" + isP2PConnected + ", Eth-" + isEthernetConnected);
        // for Softap or Ethernet
        return isNetConnected || isP2PConnected || isEthernetConnected || isHostpotConnected;
    }

    public static void setIsServerStarted(Context context, int state) {
        DLog.i(TAGClass, "setIsServerStarted", "set : " + state);
        // The state travels as an int extra whose key is the action string itself, and setPackage
        // limits delivery to the settings package.
        Intent serverOnIntent = new Intent(DMSUtil.NEARBY_SERVER_STARTED);
        serverOnIntent.putExtra(DMSUtil.NEARBY_SERVER_STARTED, state);
        serverOnIntent.setPackage("com.android.settings");
        context.startService(serverOnIntent);
    }
}
