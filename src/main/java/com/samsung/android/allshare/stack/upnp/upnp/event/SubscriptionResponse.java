/*
 * Holds the headers of a reply to an event subscription request. setResponse fixes the status and
 * an empty body. The SID and TIMEOUT headers are written and read as plain header values. The
 * timeout is converted both ways by the same SubscriptionRequest helpers used for requests, so a
 * timeout written here parses back to the same number.
 */
package com.samsung.android.allshare.stack.upnp.upnp.event;

import com.samsung.android.allshare.stack.upnp.http.HTTPResponse;

/**
 * The answer to SUBSCRIBE or UNSUBSCRIBE: built by the device, or read by a control point.
 */
public class SubscriptionResponse extends HTTPResponse {

    public SubscriptionResponse() {
    }

    /**
     * Copies an already received HTTP response, so its SID and TIMEOUT headers can be read through
     * this class.
     */
    public SubscriptionResponse(HTTPResponse httpRes) {
        set(httpRes);
    }

    /**
     * The reply never carries a body, so Content-Length is always set to 0 along with the status
     * code.
     */
    public void setResponse(int code) {
        setStatusCode(code);
        setContentLength(0);
    }

    public void setSID(String sid) {
        setHeader("SID", sid);
    }

    public String getSID() {
        // Surrounding whitespace is removed, so a value received as " uuid:x " compares equal to
        // "uuid:x".
        return getHeaderValue("SID").trim();
    }

    /**
     * "Second-N", or "Second-infinite" for a negative timeout.
     */
    public void setTimeout(long value) {
        setHeader("TIMEOUT", SubscriptionRequest.toTimeoutHeaderString(value));
    }

    public long getTimeout() {
        // The same parser reads request and response TIMEOUT headers, so the two sides agree on
        // finite and infinite values.
        return SubscriptionRequest.getTimeout(getHeaderValue("TIMEOUT"));
    }
}
