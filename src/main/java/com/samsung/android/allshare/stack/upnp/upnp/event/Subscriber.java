/*
 * Holds the state of one event subscription: its SID, delivery URL, timeout in seconds, the time
 * it started or was last renewed, and the SEQ counter. isExpired compares the clock against that
 * start time plus the timeout, renew restarts the clock, and incrementNotifyCount advances SEQ.
 */
package com.samsung.android.allshare.stack.upnp.upnp.event;

import java.net.URL;

/**
 * One GENA subscription to a service of this device: its SID, where events go, how long it lasts
 * and the SEQ of the next event.
 */
public class Subscriber {
    private String mSID = "";
    private String mDeliveryURL = "";
    /**
     * Seconds; -1 for infinite.
     */
    private long mTimeout = -1;
    /**
     * Set at construction, so a new subscriber counts its timeout from creation until renew is
     * called.
     */
    private long mSubscriptionTime = System.currentTimeMillis();
    private long mNotifyCount = 0;

    public String getSID() {
        return mSID;
    }

    public void setSID(String sid) {
        mSID = sid;
    }

    public String getDeliveryURL() {
        return mDeliveryURL;
    }

    public void setDeliveryURL(String url) {
        mDeliveryURL = url;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    /**
     * Starts the timeout again from now.
     */
    public void renew() {
        mSubscriptionTime = System.currentTimeMillis();
    }

    public boolean isExpired() {
        // A subscription expires only strictly after its deadline: timeout 1800 started at t
        // expires after t + 1800000 ms, and a negative timeout never expires.
        return mTimeout >= 0 && System.currentTimeMillis() > mSubscriptionTime + mTimeout * 1000L;
    }

    public long getNotifyCount() {
        return mNotifyCount;
    }

    /**
     * SEQ runs 0, 1, 2 ... and wraps from 4294967295 to 1.
     */
    public void incrementNotifyCount() {
        // The wrap skips 0, so SEQ 0 belongs only to the first event.
        mNotifyCount = (mNotifyCount == 0xFFFFFFFFL) ? 1 : mNotifyCount + 1;
    }

    /**
     * The delivery URL split for sending; null when it is no valid URL.
     */
    URL getDeliveryURLObject() {
        // The URL is parsed anew on each call. A malformed or empty string gives null, and
        // NotifyRequest then sends nothing.
        try {
            return new URL(mDeliveryURL);
        } catch (Exception e) {
            return null;
        }
    }
}
