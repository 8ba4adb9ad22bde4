/*
 * Callback that receives each SSDP response packet to a device search.
 */
package com.samsung.android.allshare.stack.upnp.upnp.device;

import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SSDPPacket;

public interface ISearchResponseListener {
    void deviceSearchResponseReceived(SSDPPacket ssdpPacket);
}
