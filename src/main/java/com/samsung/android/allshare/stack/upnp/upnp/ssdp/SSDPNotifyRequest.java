/*
 * SSDP request preset to method NOTIFY and URI "*". Its constructors can also set host and port,
 * and can pass the user-agent flag on to SSDPRequest.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

public class SSDPNotifyRequest extends SSDPRequest {
    public SSDPNotifyRequest() {
        setMethod("NOTIFY");
        setURI("*");
    }
    public SSDPNotifyRequest(boolean addUserAgent) {
        super(addUserAgent);
        setMethod("NOTIFY");
        setURI("*");
    }
    public SSDPNotifyRequest(String host, int port) {
        setMethod("NOTIFY");
        setURI("*");
        setHost(host, port);
    }  
    public SSDPNotifyRequest(String host, int port, boolean addUserAgent) {
        super(addUserAgent);
        setMethod("NOTIFY");
        setURI("*");
        setHost(host, port);
    }
}
