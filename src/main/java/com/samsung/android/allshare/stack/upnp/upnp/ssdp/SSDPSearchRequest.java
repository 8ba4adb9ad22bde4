/*
 * Prepares an M-SEARCH discovery request. The constructor fills in everything except HOST: the
 * method, the "*" URI, the MAN discovery marker, MX and the search target.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import com.samsung.android.allshare.stack.upnp.upnp.device.MAN;

/**
 * M-SEARCH for a search target, answered within mx seconds. HOST is set by the socket list just
 * before sending.
 */
public class SSDPSearchRequest extends SSDPRequest {

    public SSDPSearchRequest(String target, int mx) {
        // M-SEARCH is not aimed at a resource, so the request URI is "*".
        setMethod("M-SEARCH");
        setURI("*");
        setHeader("MAN", MAN.DISCOVER);
        // MX goes out as a decimal string; for example, 3 gives "MX: 3".
        setHeader("MX", Integer.toString(mx));
        setHeader("ST", target);
    }
}
