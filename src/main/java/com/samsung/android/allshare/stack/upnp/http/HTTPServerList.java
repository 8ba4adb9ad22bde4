/*
 * Groups HTTP servers so a device can open, start, stop and close them together. The copy-on-write
 * list lets these loops run while another thread adds a server. Listeners must be added after
 * open, because addRequestListener reaches only the servers already in the list.
 */
package com.samsung.android.allshare.stack.upnp.http;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The HTTP servers of a device or control point. open(port) binds one server on the wildcard
 * address, which takes requests on every local address.
 */
public class HTTPServerList extends CopyOnWriteArrayList<HTTPServer> {
    private static final long serialVersionUID = 1L;

    public HTTPServerList() {
    }

    public void addRequestListener(IHTTPRequestListener listener) {
        for (HTTPServer server : this) {
            server.addRequestListener(listener);
        }
    }

    /**
     * False when the port is taken; callers then try the next one.
     */
    public boolean open(int port) {
        HTTPServer server = new HTTPServer();
        if (!server.open(null, port)) {
            return false;
        }
        // Only a server that bound its port is added here.
        add(server);
        return true;
    }

    public void close() {
        for (HTTPServer server : this) {
            server.close();
        }
    }

    public void start() {
        for (HTTPServer server : this) {
            server.start();
        }
    }

    public void stop() {
        for (HTTPServer server : this) {
            server.stop();
        }
    }
}
