/*
 * Exercises HTTPServerList over real sockets. setUp opens a server on a free port, registers one
 * request listener and starts it, and each test then talks to it through HttpURLConnection at the
 * namespace address. The listener holds all the server-side logic: it reads POST bodies whole into
 * mUploaded and records in mSpooled whether each one was filed, it answers everything else with
 * the 16-byte CONTENT, and the progress callback collects first lines in mProgress. The two
 * latches let a test park one handler on /block and release it later. These fields are shared
 * between the listener threads and the test thread, which is why they are volatile, latches or a
 * concurrent list.
 */
package com.samsung.android.allshare.stack.upnp.http;

import java.net.InterfaceAddress;
import com.samsung.android.nearby.mediaserver.host.MediaServerHost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The server job: listeners get GET, HEAD and POST requests and their responses go back. */
@RunWith(RobolectricTestRunner.class)
public class HTTPServerTest {
    /**
     * Sixteen bytes, so a full GET reports length 16 and the range bytes=2-5 yields the text 2345.
     */
    private static final byte[] CONTENT = "0123456789abcdef".getBytes();
    private final HTTPServerList mServers = new HTTPServerList();
    /**
     * Copy-on-write because server threads append while the test thread reads.
     */
    private final List<String> mProgress = new CopyOnWriteArrayList<>();
    /**
     * Written by a server handler thread and read by the test after getResponseCode returns;
     * volatile so the test sees the handler's writes.
     */
    private volatile byte[] mUploaded;
    private volatile boolean mSpooled;
    /**
     * Counted down once a handler has entered /block, so the test knows the server is holding that
     * connection.
     */
    private final CountDownLatch mBlocked = new CountDownLatch(1);
    /**
     * Counted down by the test to let the blocked handler go; the handler also stops waiting after
     * 10 seconds, so a failed assertion cannot leave it parked.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private String mBase;

    /** The namespace's eth0 address (198.51.100.x); fails at once outside the namespace. */
    static InetAddress namespaceAddress() throws Exception {
        InterfaceAddress eth0 = MediaServerHost.namespaceAddress();
        assertNotNull("not inside the project's network namespace", eth0);
        return eth0.getAddress();
    }

    @Before
    public void setUp() throws Exception {
        InetAddress addr = namespaceAddress();
        // Port 0 lets the system pick a free port; the real one is read back from the first server
        // after start.
        assertTrue(mServers.open(0));
        mServers.addRequestListener(new IHTTPRequestListener() {
            @Override
            public void httpRequestRecieved(HTTPRequest req) {
                // Only /block pauses, and after release it falls through to the GET handling
                // below, so that client still gets 200 and CONTENT.
                if (req.getURI().equals("/block")) {
                    mBlocked.countDown();
                    try {
                        mRelease.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag instead of losing it; the handler then
                        // carries on and answers normally.
                        Thread.currentThread().interrupt();
                    }
                }
                // POST is handled before the response building below and returns early, so uploads
                // get an empty OK rather than CONTENT.
                if (req.isPostRequest()) {
                    // The tests expect true for the upload of three times SPOOL_THRESHOLD and
                    // false for the short chunked one.
                    mSpooled = req.hasFileContent();
                    try (InputStream in = req.getContent()) {
                        mUploaded = in.readAllBytes();
                    } catch (Exception e) {
                        // Rethrown unchecked because the listener method declares no checked
                        // exceptions.
                        throw new RuntimeException(e);
                    }
                    req.returnOK();
                    return;
                }
                // Built from the request, and this listener never looks at HEAD or Range itself,
                // yet the tests expect a bodiless HEAD, 206 for a range and 416 past the end.
                HTTPResponse res = HTTPResponse.buildHTTPResponse(req);
                res.setStatusCode(200);
                res.setContentType("text/plain");
                // The full length is set even for range requests; the 206 and 416 answers report
                // this total 16 after the slash in Content-Range.
                res.setContentLength(CONTENT.length);
                res.setContentInputStream(new ByteArrayInputStream(CONTENT));
                req.post(res);
            }

            @Override
            public void httptRecieved(String firstLine) {
                mProgress.add(firstLine);
            }
        });
        mServers.start();
        // Uses the namespace address rather than loopback, so requests go through eth0.
        mBase = "http://" + addr.getHostAddress() + ":" + mServers.get(0).getPort();
    }

    @After
    public void tearDown() {
        // Undoes setUp in reverse order: stop, close, then clear, which leaves the list empty.
        mServers.stop();
        mServers.close();
        mServers.clear();
    }

    /**
     * Opens a connection but sends nothing; the request goes out when the test first asks for
     * output or for the response code.
     */
    private HttpURLConnection open(String method, String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(mBase + path).openConnection();
        con.setRequestMethod(method);
        return con;
    }

    @Test
    public void getHeadRangeAndSpooledPost() throws Exception {
        HttpURLConnection get = open("GET", "/content/1");
        assertEquals(200, get.getResponseCode());
        assertEquals("text/plain", get.getContentType());
        assertEquals(CONTENT.length, get.getContentLengthLong());
        assertArrayEquals(CONTENT, get.getInputStream().readAllBytes());

        HttpURLConnection head = open("HEAD", "/content/1");
        assertEquals(200, head.getResponseCode());
        assertEquals(CONTENT.length, head.getContentLengthLong());
        // HEAD reports the same Content-Length as GET but returns no body bytes.
        assertEquals(0, head.getInputStream().readAllBytes().length);

        HttpURLConnection range = open("GET", "/content/1");
        // Bounds are inclusive: 2-5 covers four bytes, positions 2 to 5 of 0123456789abcdef, hence
        // 2345 out of a total of 16.
        range.setRequestProperty("Range", "bytes=2-5");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 2-5/16", range.getHeaderField("Content-Range"));
        assertEquals("2345", new String(range.getInputStream().readAllBytes()));

        // Three times the spool threshold so the server must spool the body; the i*7 pattern makes
        // a misplaced byte show in the comparison.
        byte[] body = new byte[HTTPPacket.SPOOL_THRESHOLD * 3];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 7);
        }
        HttpURLConnection post = open("POST", "/media/12");
        post.setDoOutput(true);
        // Fixed-length mode sends a Content-Length header instead of chunking.
        post.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = post.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, post.getResponseCode());
        assertTrue(mSpooled);
        assertArrayEquals(body, mUploaded);
        assertFalse(mProgress.isEmpty());
        // Index 0 holding the POST line shows that the earlier GET and HEAD requests added nothing
        // to mProgress.
        assertEquals("POST /media/12 HTTP/1.1", mProgress.get(0));
    }

    /** Rules the job rests on: a blocked handler holds only its own connection; 416; chunked body. */
    @Test
    public void blockedHandlerUnsatisfiableRangeAndChunkedBody() throws Exception {
        HttpURLConnection blocked = open("GET", "/block");
        // getResponseCode blocks until the /block handler returns, so it runs on its own thread
        // while the test checks that another request is still served.
        Thread client = new Thread(() -> {
            try {
                blocked.getResponseCode();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        client.start();
        // Waits until the handler is really parked; otherwise a 200 on the second GET would prove
        // nothing about concurrent connections.
        assertTrue(mBlocked.await(10, TimeUnit.SECONDS));
        HttpURLConnection get = open("GET", "/content/1");
        assertEquals(200, get.getResponseCode());
        mRelease.countDown();
        // Bounded join; once the thread has finished, the getResponseCode below returns the code
        // that connection already received.
        client.join(10000);
        assertEquals(200, blocked.getResponseCode());

        HttpURLConnection range = open("GET", "/content/1");
        // Offset 16 is one past the last byte of the 16-byte content, so no byte of the range can
        // be served.
        range.setRequestProperty("Range", "bytes=16-");
        assertEquals(416, range.getResponseCode());
        assertEquals("bytes */16", range.getHeaderField("Content-Range"));

        HttpURLConnection post = open("POST", "/media/13");
        post.setDoOutput(true);
        // With 5-byte chunks, the 12-byte body goes as chunks of 5, 5 and 2, and Expect:
        // 100-continue asks the server to accept the headers before the body is sent.
        post.setChunkedStreamingMode(5);
        post.setRequestProperty("Expect", "100-continue");
        try (OutputStream out = post.getOutputStream()) {
            out.write("chunked body".getBytes());
        }
        assertEquals(200, post.getResponseCode());
        // The short body is not spooled, so mSpooled, which the earlier POST left true, is now
        // false.
        assertFalse(mSpooled);
        assertEquals("chunked body", new String(mUploaded));
    }
}
