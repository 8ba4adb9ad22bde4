package com.samsung.android.nearby.mediaserver.host;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Stand-in (Robolectric shadow of the host's network state): Robolectric's ConnectivityManager
 * has no answer for the hidden getLinkProperties(int). This one gives the link properties of a
 * registered network of that type (what the host set with addNetwork and setLinkProperties).
 */
@Implements(ConnectivityManager.class)
public class ShadowTypedConnectivityManager extends ShadowConnectivityManager {

    @Implementation
    protected LinkProperties getLinkProperties(int networkType) {
        for (Network network : getAllNetworks()) {
            NetworkInfo info = getNetworkInfo(network);
            LinkProperties prop = getLinkProperties(network);
            if (info != null && info.getType() == networkType && prop != null) {
                return prop;
            }
        }
        return null;
    }
}
