/*
 * Builds and reads GENA SUBSCRIBE and UNSUBSCRIBE requests. On the device side, the copy
 * constructor wraps a received request, and the getters read SID, NT, CALLBACK and TIMEOUT from
 * its headers. On the control point side, each set...Request method fills the method, path, HOST
 * and headers through setService, which also records the target host and port that post sends to.
 * post needs one of those setters first; without one, or when the event URL cannot be resolved,
 * the target host stays null and post returns an empty response.
 */
package com.samsung.android.allshare.stack.upnp.upnp.event;

import com.samsung.android.allshare.stack.upnp.http.HTTPRequest;
import com.samsung.android.allshare.stack.upnp.upnp.Device;
import com.samsung.android.allshare.stack.upnp.upnp.Service;
import com.samsung.android.allshare.stack.util.DLog;

import java.net.URL;

/**
 * SUBSCRIBE (new or renewal) and UNSUBSCRIBE: received by the device, or built and sent by a
 * control point to a service's event URL.
 */
public class SubscriptionRequest extends HTTPRequest {
    private static final String TAG = "SubscriptionRequest";
    private static final String INFINITE = "infinite";

    /**
     * Null means there is no usable target, and post answers that without sending.
     */
    private String mTargetHost = null;
    private int mTargetPort = 0;

    public SubscriptionRequest() {
    }

    public SubscriptionRequest(HTTPRequest httpReq) {
        set(httpReq);
    }

    static String toTimeoutHeaderString(long value) {
        // 1800 gives "Second-1800" and -1 gives "Second-infinite".
        return "Second-" + ((value < 0) ? INFINITE : Long.toString(value));
    }

    /**
     * Seconds of a "Second-N" value, -1 for "Second-infinite", for none or for a bad value.
     */
    static long getTimeout(String value) {
        // Everything after the first dash is parsed, so "Second-1800" gives 1800;
        // "Second-infinite" fails to parse and gives -1, which also means infinite.
        String str = value == null ? "" : value.trim();
        int dash = str.indexOf('-');
        if (dash < 0) {
            return -1;
        }
        try {
            return Long.parseLong(str.substring(dash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /********** device side **********/

    public boolean isUnsubscribeRequest() {
        return isMethod("UNSUBSCRIBE");
    }

    public String getSID() {
        return getHeaderValue("SID").trim();
    }

    public boolean hasSID() {
        return getSID().length() > 0;
    }

    public String getNT() {
        return getHeaderValue("NT").trim();
    }

    public boolean hasNT() {
        return getNT().length() > 0;
    }

    /**
     * The first URL of the CALLBACK header "&lt;url1&gt;&lt;url2&gt;...", "" when there is none.
     */
    public String getCallback() {
        String value = getHeaderValue("CALLBACK");
        int start = value.indexOf('<');
        int end = value.indexOf('>', start + 1);
        return (start >= 0 && end > start) ? value.substring(start + 1, end).trim() : "";
    }

    public boolean hasCallback() {
        return getCallback().length() > 0;
    }

    public long getTimeout() {
        return getTimeout(getHeaderValue("TIMEOUT"));
    }

    /********** control point side **********/

    /**
     * Method, path and HOST for the service's eventSubURL, resolved against its root device's
     * location.
     */
    private void setService(String method, Service service) {
        setMethod(method);
        String eventSubURL = service.getEventSubURL();
        Device rootDev = service.getRootDevice();
        try {
            URL url = new URL(new URL(rootDev.getLocation()), eventSubURL);
            mTargetHost = url.getHost();
            // getPort gives -1 when the URL names no port, so HTTP's 80 is used.
            mTargetPort = url.getPort() > 0 ? url.getPort() : 80;
            setURI(url.getFile().length() > 0 ? url.getFile() : "/");
            setHost(mTargetHost, mTargetPort);
        } catch (Exception e) {
            DLog.w(TAG, "setService", "bad event URL " + eventSubURL, e);
            // On failure the target is cleared so that post sends nothing; the raw eventSubURL is
            // kept only as the URI.
            mTargetHost = null;
            setURI(eventSubURL);
        }
    }

    private void setTimeoutHeader(long timeout) {
        // With no positive timeout the device chooses one.
        if (timeout > 0) {
            setHeader("TIMEOUT", toTimeoutHeaderString(timeout));
        }
    }

    public void setSubscribeRequest(Service service, String callback, long timeout) {
        setService("SUBSCRIBE", service);
        // The callback is wrapped in angle brackets, as the CALLBACK header requires; getCallback
        // strips them on the receiving side.
        setHeader("CALLBACK", "<" + callback + ">");
        setHeader("NT", NotifyRequest.NT_EVENT);
        setTimeoutHeader(timeout);
    }

    public void setRenewRequest(Service service, String sid, long timeout) {
        setService("SUBSCRIBE", service);
        // A renewal carries the SID instead of CALLBACK and NT.
        setHeader("SID", sid);
        setTimeoutHeader(timeout);
    }

    public void setUnsubscribeRequest(Service service) {
        setService("UNSUBSCRIBE", service);
        // The SID is taken from the service itself, so the service must hold its subscription's
        // SID before this call.
        setHeader("SID", service.getSID());
    }

    /**
     * Sends the request; never null (status 0 when it could not be sent).
     */
    public SubscriptionResponse post() {
        if (mTargetHost == null) {
            // An empty response stands for a request that was never sent.
            return new SubscriptionResponse();
        }
        return new SubscriptionResponse(post(mTargetHost, mTargetPort));
    }
}
