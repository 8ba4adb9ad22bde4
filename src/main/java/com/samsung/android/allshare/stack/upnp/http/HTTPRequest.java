/*
 * Represents an HTTP request on both sides of a connection. On the server side, read parses the
 * request line, headers and body from a socket and keeps that socket. The handler then answers
 * with post(HTTPResponse), which adds standard headers, applies a single byte range and streams
 * the body. On the client side, post(host, port) opens its own connection, writes the request and
 * reads the reply into a new HTTPResponse. Both directions send "Connection: close".
 */
package com.samsung.android.allshare.stack.upnp.http;

import com.samsung.android.allshare.stack.upnp.util.NetworkUtils;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A request: one received by HTTPServer, answered through post(HTTPResponse) on the connection it
 * came on, or one built here and sent with post(host, port).
 */
public class HTTPRequest extends HTTPPacket {
    private static final String TAG = "HTTPRequest";
    /**
     * Milliseconds to connect and to wait for data when this side sends a request.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 30000;

    private String mMethod = "";
    private String mURI = "";
    /**
     * The connection a received request came on, null for one built here.
     */
    private Socket mSocket = null;

    public HTTPRequest() {
    }

    /**
     * Takes over everything of a received request, its connection included, so a subclass made
     * from it can answer it.
     */
    public void set(HTTPRequest httpReq) {
        super.set(httpReq);
        mMethod = httpReq.mMethod;
        mURI = httpReq.mURI;
        // Sharing the socket lets the object built from a received request answer on the original
        // connection.
        mSocket = httpReq.mSocket;
    }

    /********** request line **********/

    public void setMethod(String method) {
        mMethod = method;
    }

    public String getMethod() {
        return mMethod;
    }

    public boolean isMethod(String method) {
        // Ignores case, so "get" counts as GET.
        return mMethod.equalsIgnoreCase(method);
    }

    public boolean isGetRequest() {
        return isMethod("GET");
    }

    public boolean isHeadRequest() {
        return isMethod("HEAD");
    }

    public boolean isPostRequest() {
        return isMethod("POST");
    }

    public boolean isNotifyRequest() {
        return isMethod("NOTIFY");
    }

    public boolean isSOAPAction() {
        // Only the presence of a SOAPACTION header counts, with any value and any method.
        return hasHeader("SOAPACTION");
    }

    public void setURI(String uri) {
        mURI = uri;
    }

    /**
     * The request target as it was sent, for example "/media/12?x=1" or "*".
     */
    public String getURI() {
        return mURI;
    }

    public String getFirstLineString() {
        // Built from the stored parts, not the received first line, so changes made by setMethod
        // or setURI show up here.
        return mMethod + " " + mURI + " HTTP/" + getVersion() + HTTP.CRLF;
    }

    /********** addresses **********/

    /**
     * Sets the HOST header; an IPv6 address is put in brackets.
     */
    public void setHost(String host, int port) {
        // For example, ("fe80::1", 8080) gives "[fe80::1]:8080", while "[fe80::1]" is not
        // bracketed again.
        String hostStr = (NetworkUtils.isIPv6Address(host) && !host.startsWith("[")) ? "[" + host + "]" : host;
        setHeader("HOST", hostStr + ":" + port);
    }

    /**
     * The peer that sent the request, or null for a request built here.
     */
    public InetAddress getRequestAddress() {
        return (mSocket != null) ? mSocket.getInetAddress() : null;
    }

    /**
     * The port of the HOST header: 80 when it names none, and the port the request came in on
     * when there is no HOST header.
     */
    public int getTargetHostPort() {
        String host = getHeaderValue("HOST").trim();
        if (host.length() == 0) {
            // A request built here has no socket, so with no HOST header it gives 0.
            return (mSocket != null) ? mSocket.getLocalPort() : 0;
        }
        int colon = host.lastIndexOf(':');
        // A colon inside the brackets of an IPv6 literal is not a port: "[fe80::1]" gives 80 and
        // "[fe80::1]:9000" gives 9000.
        if (colon < 0 || colon < host.lastIndexOf(']')) {
            return 80;
        }
        try {
            return Integer.parseInt(host.substring(colon + 1));
        } catch (NumberFormatException e) {
            return 80;
        }
    }

    /********** receiving (server side) **********/

    /**
     * Reads a request from a connection: request line, headers and body. False when the peer sent
     * nothing or no request line.
     */
    boolean read(Socket sock, InputStream in, List<Object> listeners) throws IOException {
        // Stored before any check, so the socket is kept even when reading fails and the caller
        // can still answer on it.
        mSocket = sock;
        if (!readHeader(in)) {
            return false;
        }
        // Split on single spaces, so exactly a method, a target and a version are required; a
        // target holding a space, or a doubled space, makes the line invalid.
        String[] parts = getFirstLine().split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
            return false;
        }
        mMethod = parts[0];
        mURI = parts[1];
        // Stores the version without its prefix: "HTTP/1.0" gives "1.0".
        setVersion(parts[2].substring(5));
        // RFC 7231 5.1.1: a client that sent "Expect: 100-continue" waits for this before the body.
        if (getHeaderValue("Expect").equalsIgnoreCase("100-continue")) {
            OutputStream out = sock.getOutputStream();
            out.write(("HTTP/1.1 100 Continue" + HTTP.CRLF + HTTP.CRLF).getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        // untilClose is false because a request body must be framed; a request with neither
        // Transfer-Encoding nor Content-Length has no body.
        readContent(in, false, listeners);
        return true;
    }

    /********** answering **********/

    /**
     * Writes the response on the request's connection: status line, headers, then the content
     * (none for HEAD). For a GET with a single byte Range (RFC 7233) answered 200 with content of
     * known length, only that range is sent, as 206, or 416 when it lies past the end. Date, Server
     * and "Connection: close" are added; the content stream is closed afterwards.
     */
    public boolean post(HTTPResponse httpRes) {
        if (mSocket == null || httpRes == null) {
            return false;
        }
        InputStream in = null;
        try {
            long length;
            if (httpRes.hasContentInputStream()) {
                in = httpRes.getContent();
                // A stream without Content-Length gets the length -1, meaning unknown: no range
                // handling, no Content-Length header, and a body that runs until the stream ends.
                length = httpRes.hasHeader("Content-Length") ? httpRes.getContentLength() : -1;
            } else {
                byte[] content = httpRes.getContentBytes();
                in = new ByteArrayInputStream(content);
                length = content.length;
            }

            long offset = 0;
            // Ranges apply only to 200 responses of known length; any other status is sent as the
            // handler built it.
            if (httpRes.getStatusCode() == 200 && length >= 0 && in != null) {
                // Sent on every 200 of known length, even when no range was asked for.
                httpRes.setHeader("Accept-Ranges", "bytes");
                // HEAD requests are not ranged; a missing Range header gives "", for which
                // parseRange returns null, so the full body goes out.
                long[] range = isGetRequest() ? parseRange(getHeaderValue("Range"), length) : null;
                if (range != null && range.length == 0) {
                    httpRes.setStatusCode(416);
                    httpRes.setHeader("Content-Range", "bytes */" + length);
                    // A length of 0 makes Content-Length 0 and stops the copy loop before any body
                    // byte is sent.
                    length = 0;
                } else if (range != null) {
                    httpRes.setStatusCode(206);
                    httpRes.setHeader("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + length);
                    offset = range[0];
                    // For example, with length 1000 and "bytes=900-" the range is {900, 999},
                    // Content-Range is "bytes 900-999/1000", the offset is 900 and 100 bytes are
                    // sent.
                    length = range[1] - range[0] + 1;
                }
            }
            if (length >= 0) {
                httpRes.setContentLength(length);
            }
            if (!httpRes.hasHeader("Date")) {
                // The RFC 7231 date format; Locale.US keeps the day and month names in English
                // whatever the default locale is.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                httpRes.setHeader("Date", format.format(new Date()));
            }
            if (!httpRes.hasHeader("Server")) {
                httpRes.setHeader("Server", HTTP.getUserAgentValue());
            }
            // Set every time, replacing any value the handler gave.
            httpRes.setHeader("Connection", "close");

            OutputStream out = new BufferedOutputStream(mSocket.getOutputStream(), 64 * 1024);
            // The status line and headers go out in one write before the body, encoded as UTF-8.
            out.write((httpRes.getStatusLineString() + httpRes.getHeaderString() + HTTP.CRLF)
                    .getBytes(StandardCharsets.UTF_8));
            // A HEAD response carries the same headers, Content-Length included, but no body.
            if (!isHeadRequest() && in != null) {
                while (offset > 0) {
                    // skip may skip fewer bytes than asked, or none. A single read then tells a
                    // stalled skip from the end of the stream, and the end of the stream ends the
                    // skipping.
                    long skipped = in.skip(offset);
                    if (skipped <= 0) {
                        if (in.read() < 0) {
                            break;
                        }
                        skipped = 1;
                    }
                    offset -= skipped;
                }
                byte[] buf = new byte[64 * 1024];
                long remain = (length >= 0) ? length : Long.MAX_VALUE;
                int len;
                // Stops after length bytes even if the stream holds more, or earlier if the stream
                // ends first.
                while (remain > 0 && (len = in.read(buf, 0, (int) Math.min(buf.length, remain))) > 0) {
                    out.write(buf, 0, len);
                    remain -= len;
                }
            }
            out.flush();
            return true;
        } catch (IOException e) {
            DLog.w(TAG, "post", "post IOException", e);
            return false;
        } finally {
            // The content stream is closed even for HEAD and on failure, so this method takes
            // ownership of a handler's stream.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DLog.w(TAG, "post", "close IOException", e);
                }
            }
        }
    }

    /**
     * A single "bytes=first-last", "bytes=first-" or "bytes=-suffix" range as {first, last}, an
     * empty array when it cannot be satisfied, null when there is none or it is to be ignored
     * (several ranges, other units, bad syntax).
     */
    static long[] parseRange(String value, long length) {
        value = value.trim();
        // Several ranges, or a unit other than bytes (in any case), give null, and the full 200 is
        // sent.
        if (!value.toLowerCase(Locale.ENGLISH).startsWith("bytes=") || value.indexOf(',') >= 0) {
            return null;
        }
        String spec = value.substring(6).trim();
        int dash = spec.indexOf('-');
        if (dash < 0) {
            return null;
        }
        try {
            String firstStr = spec.substring(0, dash).trim();
            String lastStr = spec.substring(dash + 1).trim();
            long first;
            long last;
            if (firstStr.length() == 0) {
                long suffix = Long.parseLong(lastStr);
                if (suffix <= 0) {
                    // A suffix of 0 cannot be satisfied and gives 416; a negative one, as in
                    // "bytes=--5", makes the header ignored.
                    return (suffix == 0) ? new long[0] : null;
                }
                // A suffix longer than the content starts at 0: "bytes=-2000" on 1000 bytes gives
                // {0, 999}.
                first = Math.max(0, length - suffix);
                last = length - 1;
            } else {
                // firstStr holds no '-', so first is never negative.
                first = Long.parseLong(firstStr);
                if (lastStr.length() == 0) {
                    last = length - 1;
                } else {
                    last = Long.parseLong(lastStr);
                    if (last < first) {
                        // A reversed range such as "bytes=5-2" is ignored rather than answered
                        // with 416.
                        return null;
                    }
                    // A last byte past the end is cut to length - 1: "bytes=0-99999" on 1000 bytes
                    // gives {0, 999}.
                    last = Math.min(last, length - 1);
                }
            }
            // A first byte at or past the end gives 416; with length 0 every range does, since
            // first is at least 0.
            return (first >= length) ? new long[0] : new long[] {first, last};
        } catch (NumberFormatException e) {
            // A number that is not numeric or that overflows makes the header ignored.
            return null;
        }
    }

    public boolean returnResponse(int statusCode) {
        HTTPResponse httpRes = new HTTPResponse();
        httpRes.setStatusCode(statusCode);
        // Sends the status only, with an empty body.
        httpRes.setContentLength(0);
        return post(httpRes);
    }

    public boolean returnOK() {
        return returnResponse(200);
    }

    public boolean returnBadRequest() {
        return returnResponse(400);
    }

    public boolean returnNotFoundRequest() {
        return returnResponse(404);
    }

    /********** sending (client side) **********/

    /**
     * Sends this request to host:port on a new connection and reads the answer. A failure gives a
     * response with status 0.
     */
    public HTTPResponse post(String host, int port) {
        HTTPResponse httpRes = new HTTPResponse();
        Socket sock = new Socket();
        try {
            // Connecting gives up after 3 seconds and each read after 30, so a silent peer holds
            // the caller no longer than that per step.
            sock.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            sock.setSoTimeout(READ_TIMEOUT);
            if (!hasHeader("HOST")) {
                // A HOST header that the caller set is kept.
                setHost(host, port);
            }
            byte[] content = getContentBytes();
            // Content-Length is reset to the array length when there is content or the caller set
            // one; a request without a body otherwise goes out without it.
            if (content.length > 0 || hasHeader("Content-Length")) {
                setContentLength(content.length);
            }
            setHeader("Connection", "close");
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            out.write((getFirstLineString() + getHeaderString() + HTTP.CRLF).getBytes(StandardCharsets.UTF_8));
            // Only the in-memory bytes are sent as the body.
            out.write(content);
            out.flush();
            // Whether this is a HEAD request is passed along with the stream; the whole response
            // is read before the socket is closed below.
            httpRes.read(new BufferedInputStream(sock.getInputStream()), isHeadRequest());
        } catch (IOException e) {
            DLog.w(TAG, "post", "post to " + host + ":" + port + " IOException", e);
        } finally {
            try {
                sock.close();
            } catch (IOException e) {
                DLog.w(TAG, "post", "close IOException", e);
            }
        }
        // Returned even after a failure, in whatever state the failure left it.
        return httpRes;
    }

    /**
     * Request line, headers, the empty line and the content when it is held in memory.
     */
    @Override
    public String toString() {
        // The content shows only when it is held in memory; a streamed or spooled body is left
        // out.
        return getFirstLineString() + getHeaderString() + HTTP.CRLF + getContentString();
    }
}
