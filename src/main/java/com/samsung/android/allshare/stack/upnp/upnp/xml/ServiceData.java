/*
 * Keeps per-service state beside the service's XML node: a separate SCPD node, the subscriber
 * list, a SID and a timeout. The subscriber list is created eagerly, so getSubscriberList never
 * returns null. The SID defaults to an empty string and the timeout to zero. The setters store
 * values exactly as given.
 */
package com.samsung.android.allshare.stack.upnp.upnp.xml;

import com.samsung.android.allshare.stack.upnp.upnp.event.SubscriberList;
import com.samsung.android.allshare.stack.upnp.xml.Node;

public class ServiceData extends NodeData {
    private Node mScpdNode = null;
    private SubscriberList mSubscriberList = new SubscriberList();
    private String mSid = "";
    private long mTimeout = 0L;

    public ServiceData() {
    }

    public Node getSCPDNode() {
        return this.mScpdNode;
    }

    public void setSCPDNode(Node node) {
        this.mScpdNode = node;
    }

    public SubscriberList getSubscriberList() {
        return this.mSubscriberList;
    }

    public String getSID() {
        return this.mSid;
    }

    public void setSID(String id) {
        this.mSid = id;
    }

    public long getTimeout() {
        return this.mTimeout;
    }

    public void setTimeout(long value) {
        this.mTimeout = value;
    }
}
