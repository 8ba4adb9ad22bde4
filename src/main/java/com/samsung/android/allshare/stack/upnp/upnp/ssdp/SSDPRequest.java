/*
 * Builds the HTTP-over-UDP requests of SSDP. The constructor fixes the HTTP version and by default
 * adds the USER-AGENT header. Subclasses then set the method and URI, and the setters here fill in
 * the notification, location, server and lease headers. Each setter writes a single header through
 * HTTPRequest.setHeader.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import com.samsung.android.allshare.stack.upnp.http.HTTP;
import com.samsung.android.allshare.stack.upnp.http.HTTPRequest;

/**
 * An SSDP request (NOTIFY or M-SEARCH) sent over UDP: HTTP/1.1 request text with SSDP headers.
 * By default it carries the stack's user agent in a USER-AGENT header.
 */
public class SSDPRequest extends HTTPRequest {

    public SSDPRequest() {
        this(true);
    }

    /**
     * Passing false leaves out the USER-AGENT header. The no-argument constructor always passes
     * true.
     */
    public SSDPRequest(boolean addUserAgent) {
        setVersion(HTTP.VERSION);
        if (addUserAgent) {
            setHeader("USER-AGENT", HTTP.getUserAgentValue());
        }
    }

    public void setNT(String value) {
        setHeader("NT", value);
    }

    public void setNTS(String value) {
        setHeader("NTS", value);
    }

    public void setUSN(String value) {
        setHeader("USN", value);
    }

    public void setLocation(String value) {
        setHeader("LOCATION", value);
    }

    public void setServer(String value) {
        setHeader("SERVER", value);
    }

    /**
     * For example, 1800 gives "CACHE-CONTROL: max-age=1800".
     */
    public void setLeaseTime(int len) {
        // The lease time is written in decimal exactly as given; SSDP.getLeaseTime reads the same
        // "max-age=" form back.
        setHeader("CACHE-CONTROL", "max-age=" + Integer.toString(len));
    }
}
