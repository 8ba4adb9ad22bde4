/*
 * Callback interface through which HTTPServer hands each received request to its owner, which must
 * answer before returning.
 */
package com.samsung.android.allshare.stack.upnp.http;

public interface IHTTPRequestListener {
    /**
     * Called on the connection's own thread once the request, body included, has been read. The
     * listener answers through the request's post or return methods.
     */
    void httpRequestRecieved(HTTPRequest httpReq);

    /**
     * Called again and again with the request line while a large body is being received, so a
     * listener can keep the upload it belongs to alive.
     */
    default void httptRecieved(String firstLine) {
    }
}
