/*
 * Starts a reply to a search with the fixed parts that every answer shares. The status is 200, EXT
 * is empty, and SERVER holds the same identity string that requests send as USER-AGENT.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import com.samsung.android.allshare.stack.upnp.http.HTTP;

/**
 * The unicast 200 OK answer to an M-SEARCH, with the empty EXT header and the SERVER header the
 * UPnP architecture asks for. ST, USN, LOCATION and the lease time are set through SSDPResponse.
 */
public class SSDPSearchResponse extends SSDPResponse {

    public SSDPSearchResponse() {
        setStatusCode(200);
        // EXT is written with an empty value; the header's presence is what carries meaning.
        setHeader("EXT", "");
        setHeader("SERVER", HTTP.getUserAgentValue());
    }
}
