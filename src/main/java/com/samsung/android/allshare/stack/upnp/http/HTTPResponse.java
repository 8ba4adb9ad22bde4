/*
 * Holds an HTTP response on top of the header and content handling it inherits from HTTPPacket: a
 * status code, the status line built from it, and a reader that parses a response off a stream.
 * read skips interim 1xx responses by reading header blocks until a final status arrives, then
 * reads a body only when one can follow. toString joins the status line, headers, the empty line
 * and the content for sending.
 */
package com.samsung.android.allshare.stack.upnp.http;

import java.io.IOException;
import java.io.InputStream;

public class HTTPResponse extends HTTPPacket {
    /**
     * 0 until it is set or read; for 0, isSuccessful is false and the reason phrase is empty.
     */
    private int mStatusCode = 0;

    public HTTPResponse() {
    }

    public void set(HTTPResponse httpRes) {
        super.set(httpRes);
        // Copies the status along with whatever HTTPPacket.set copies, so the copy writes the same
        // status line.
        mStatusCode = httpRes.mStatusCode;
    }

    /**
     * A new response to the request, or null without a request.
     */
    public static HTTPResponse buildHTTPResponse(HTTPRequest httpReq) {
        return (httpReq != null) ? new HTTPResponse() : null;
    }

    public void setStatusCode(int code) {
        mStatusCode = code;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccessful() {
        return mStatusCode >= 200 && mStatusCode < 300;
    }

    public String getStatusLineString() {
        // For example, a version of 1.1 and code 404 give "HTTP/1.1 404 Not Found" plus CRLF; an
        // unlisted code leaves the phrase empty, so the line ends in a space before CRLF.
        return "HTTP/" + getVersion() + " " + mStatusCode + " " + getReasonPhrase(mStatusCode) + HTTP.CRLF;
    }

    static String getReasonPhrase(int code) {
        switch (code) {
            case 100: return "Continue";
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 406: return "Not Acceptable";
            case 412: return "Precondition Failed";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            default: return "";
        }
    }

    /**
     * Reads a response from the stream: the status line (after any 1xx interim response), the
     * headers and, unless the request was HEAD or the status has none, the body.
     */
    boolean read(InputStream in, boolean isHeadRequest) throws IOException {
        do {
            if (!readHeader(in)) {
                return false;
            }
            // Split into at most three pieces, so a reason phrase that contains spaces stays one
            // piece; only the protocol and the code are used.
            String[] parts = getFirstLine().split(" ", 3);
            if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
                return false;
            }
            // Drops the five characters of "HTTP/", keeping for example "1.1".
            setVersion(parts[0].substring(5));
            try {
                mStatusCode = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                return false;
            }
        } while (mStatusCode >= 100 && mStatusCode < 200);
        // HTTP gives no body to a HEAD answer, a 204 or a 304, so no content is read for them.
        if (!isHeadRequest && mStatusCode != 204 && mStatusCode != 304) {
            readContent(in, true, null);
        }
        return true;
    }

    /**
     * Status line, headers, the empty line and the content when it is held in memory.
     */
    @Override
    public String toString() {
        return getStatusLineString() + getHeaderString() + HTTP.CRLF + getContentString();
    }
}
