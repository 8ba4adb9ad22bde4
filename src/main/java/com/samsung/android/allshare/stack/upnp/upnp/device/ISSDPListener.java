/*
 * Callback for a received SSDP packet, delivered together with its DiscoveryInfo.
 */
package com.samsung.android.allshare.stack.upnp.upnp.device;

import com.samsung.android.allshare.stack.upnp.upnp.ssdp.DiscoveryInfo;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SSDPPacket;

public interface ISSDPListener {
    void onSSDPReceived(DiscoveryInfo info, SSDPPacket packet);
}
