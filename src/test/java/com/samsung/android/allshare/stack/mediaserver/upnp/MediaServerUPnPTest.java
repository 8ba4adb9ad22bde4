/*
 * Starts a MediaServer built from the raw device description and the two service descriptions on
 * the namespace address, then checks its UPnP behaviour from outside through hand-written HTTP,
 * SOAP, event-subscription and SSDP exchanges. setUp joins the SSDP multicast group before calling
 * start(), so mSsdp already captures announcements sent at startup, and every test shares that
 * server and socket. The helpers http, soap, header and value form the client. soap wraps an
 * action in an envelope and posts it through http, which writes a raw request and reads until the
 * server closes the connection. header and value then pull single fields out of the raw response
 * text.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

import java.net.InterfaceAddress;
import com.samsung.android.nearby.mediaserver.host.MediaServerHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The media server's UPnP jobs on a MediaServer made from the project's raw description, cds and
 * cms and started inside the network namespace, driven by a small HTTP/SOAP/SSDP client.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerUPnPTest {
    /**
     * Relative to the working directory, so the tests expect to run from the module root, where
     * src/main/res/raw exists.
     */
    private static final String RAW = "src/main/res/raw/";
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String CMS = "urn:schemas-upnp-org:service:ConnectionManager:1";
    /**
     * Passed to initailize, then expected back verbatim in the served description and in every USN
     * the server announces or answers with.
     */
    private static final String UDN = "uuid:5f8a4a1e-0000-4000-8000-test0000upnp";

    private MediaServer mServer;
    private String mHost;
    private MulticastSocket mSsdp;

    @Before
    public void setUp() throws Exception {
        // A null result fails here at once rather than later in a bind or join, since every socket
        // below uses this address or eth0.
        InterfaceAddress ns = MediaServerHost.namespaceAddress();
        assertNotNull("must run inside the project's network namespace", ns);
        mHost = ns.getAddress().getHostAddress();
        NetworkInterface eth0 = NetworkInterface.getByName("eth0");

        // Bound to the SSDP port and joined on eth0 before the server starts, so alive
        // notifications sent during start() are queued for receive() instead of lost.
        mSsdp = new MulticastSocket(1900);
        mSsdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), eth0);
        // Without this, receive() would block forever when an expected NOTIFY never comes; with
        // it, the wait ends in a SocketTimeoutException after 10 s.
        mSsdp.setSoTimeout(10000);

        mServer = new MediaServer();
        mServer.initailize(new FileInputStream(RAW + "description.xml"),
                new FileInputStream(RAW + "cds.xml"), new FileInputStream(RAW + "cms.xml"),
                "UPnP Test Server", UDN);
        assertTrue(mServer.start());
    }

    @After
    public void tearDown() {
        // The SSDP test stops the server itself and clears mServer, so null here means there is
        // nothing left to stop.
        if (mServer != null)
            mServer.stop(false);
        if (mSsdp != null)
            mSsdp.close();
    }

    @Test
    public void descriptionAndScpdsAreServed() throws Exception {
        // Even with empty headers and body, http still writes a Content-Length: 0 line.
        String desc = http("GET", "/description.xml", "", "");
        assertTrue(desc, desc.startsWith("HTTP/1.1 200"));
        assertTrue(desc.contains("text/xml"));
        assertTrue(desc.contains("<friendlyName>UPnP Test Server</friendlyName>"));
        assertTrue(desc.contains("<UDN>" + UDN + "</UDN>"));
        // The service descriptions are served under /scpd/ and must be the files given to
        // initailize, so a known action name from each is looked for.
        assertTrue(http("GET", "/scpd/cds.xml", "", "").contains("<name>X_GetFeatureList</name>"));
        assertTrue(http("GET", "/scpd/cms.xml", "", "").contains("<name>GetProtocolInfo</name>"));
        assertTrue(http("GET", "/nothing.xml", "", "").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void soapActionsAreAnswered() throws Exception {
        assertTrue(value(soap(CDS, "GetSearchCapabilities", ""), "SearchCaps").contains("dc:title"));
        assertTrue(value(soap(CDS, "GetSortCapabilities", ""), "SortCaps").contains("dc:title"));
        assertEquals("0", value(soap(CDS, "GetSystemUpdateID", ""), "Id"));
        assertTrue(value(soap(CDS, "X_GetFeatureList", ""), "FeatureList").contains("<Features"));
        // BrowseMetadata on ObjectID 0 asks for the root object itself, so NumberReturned is 1 and
        // Result holds a single container with id 0.
        String root = soap(CDS, "Browse", "<ObjectID>0</ObjectID><BrowseFlag>BrowseMetadata</BrowseFlag>"
                + "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount>"
                + "<SortCriteria></SortCriteria>");
        // Result carries escaped DIDL-Lite that value unescapes; (?s) lets the whole-string match
        // span line breaks.
        assertTrue(root, value(root, "Result").matches("(?s).*<container [^>]*id=\"0\".*"));
        assertEquals("1", value(root, "NumberReturned"));
        String missing = soap(CDS, "Browse", "<ObjectID>nothing</ObjectID><BrowseFlag>BrowseMetadata"
                + "</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex>"
                + "<RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>");
        // An unknown object must answer with an HTTP 500 SOAP fault carrying UPnP errorCode 701,
        // not with an empty Result.
        assertTrue(missing, missing.startsWith("HTTP/1.1 500"));
        assertEquals("701", value(missing, "errorCode"));

        assertTrue(value(soap(CMS, "GetProtocolInfo", ""), "Source").contains("http-get:"));
        assertEquals("0", value(soap(CMS, "GetCurrentConnectionIDs", ""), "ConnectionIDs"));
        assertEquals("Output", value(soap(CMS, "GetCurrentConnectionInfo",
                "<ConnectionID>0</ConnectionID>"), "Direction"));
        // PrepareForConnection is expected to answer with ConnectionID -1 rather than allocate a
        // connection.
        assertEquals("-1", value(soap(CMS, "PrepareForConnection", "<RemoteProtocolInfo>x"
                + "</RemoteProtocolInfo><PeerConnectionManager></PeerConnectionManager>"
                + "<PeerConnectionID>-1</PeerConnectionID><Direction>Output</Direction>"),
                "ConnectionID"));
        assertTrue(soap(CMS, "ConnectionComplete", "<ConnectionID>0</ConnectionID>")
                .startsWith("HTTP/1.1 200"));
        // An action name the service does not declare must come back as a UPnP 401 fault.
        assertEquals("401", value(soap(CDS, "NoSuchAction", ""), "errorCode"));
    }

    @Test
    public void subscriptionGetsEvents() throws Exception {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port; the CALLBACK URL below reads the chosen one
        // back from getAddress().
        HttpServer callback = HttpServer.create(new InetSocketAddress(mHost, 0), 0);
        // Runs on the HttpServer's own thread, so each event goes through a thread-safe queue that
        // the test polls with a timeout.
        callback.createContext("/ev", ex -> {
            events.add(ex.getRequestMethod() + " SID=" + ex.getRequestHeaders().getFirst("SID")
                    + " SEQ=" + ex.getRequestHeaders().getFirst("SEQ") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // -1 sends a response with no body, which completes the NOTIFY exchange for the
            // server.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        callback.start();
        try {
            // Each extra header must end in CRLF, because http appends them directly before
            // Content-Length.
            String sub = http("SUBSCRIBE", "/event/cds", "CALLBACK: <http://" + mHost + ":"
                    + callback.getAddress().getPort() + "/ev>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n", "");
            assertTrue(sub, sub.startsWith("HTTP/1.1 200"));
            assertTrue(sub.contains("TIMEOUT: Second-300"));
            String sid = header(sub, "SID");
            // After a new subscription the server sends an initial event with SEQ 0 holding the
            // current SystemUpdateID, still 0 here.
            String first = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(first);
            assertTrue(first, first.startsWith("NOTIFY SID=" + sid + " SEQ=0 "));
            assertTrue(first.contains("<SystemUpdateID>0</SystemUpdateID>"));

            // The add and remove pair must change SystemUpdateID, and the next event is expected
            // with SEQ 1 and value 1.
            Directory dir = new RootDirectory("extra");
            mServer.addMediaDirectory(dir);
            mServer.removeMediaDirectory(dir);
            String change = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(change);
            assertTrue(change, change.startsWith("NOTIFY SID=" + sid + " SEQ=1 "));
            assertTrue(change.contains("<SystemUpdateID>1</SystemUpdateID>"));

            // A renewal carries only SID and TIMEOUT, with no CALLBACK or NT, and must keep the
            // same SID.
            String renew = http("SUBSCRIBE", "/event/cds", "SID: " + sid + "\r\nTIMEOUT: Second-600\r\n", "");
            assertTrue(renew, renew.startsWith("HTTP/1.1 200"));
            assertEquals(sid, header(renew, "SID"));
            // 412 Precondition Failed is expected for an SID the server never issued, and again
            // two lines down for one already unsubscribed.
            assertTrue(http("SUBSCRIBE", "/event/cds", "SID: uuid:unknown\r\n", "").startsWith("HTTP/1.1 412"));
            assertTrue(http("UNSUBSCRIBE", "/event/cds", "SID: " + sid + "\r\n", "").startsWith("HTTP/1.1 200"));
            assertTrue(http("UNSUBSCRIBE", "/event/cds", "SID: " + sid + "\r\n", "").startsWith("HTTP/1.1 412"));
        } finally {
            // Done in finally, so the callback port is released even when an assertion fails.
            callback.stop(0);
        }
    }

    @Test
    public void removingADirectoryWithoutAnEventedSystemUpdateId() throws Exception {
        // Renaming the state variable leaves a ContentDirectory description that has no
        // SystemUpdateID variable to event.
        String cds = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(RAW + "cds.xml")),
                StandardCharsets.UTF_8).replace("<name>SystemUpdateID</name>", "<name>X_Other</name>");
        // This server is only initialised, never started, so only the bookkeeping of add and
        // remove is exercised.
        MediaServer server = new MediaServer();
        server.initailize(new FileInputStream(RAW + "description.xml"),
                new java.io.ByteArrayInputStream(cds.getBytes(StandardCharsets.UTF_8)),
                new FileInputStream(RAW + "cms.xml"), "No Eventing", "uuid:no-eventing");
        Directory dir = new RootDirectory("extra");
        assertTrue(server.addMediaDirectory(dir));
        assertTrue(server.removeMediaDirectory(dir));
        // The counter still moves to 1, even though no evented variable exists to carry it.
        assertEquals(1, server.getSystemUpdateID());
    }

    @Test
    public void uploadDecisionJustBeforeTheWaitIsKept() throws Exception {
        // Handed to the request; while this thread holds it, the waiter shows up as BLOCKED below.
        Object lock = new Object();
        final DefaultUploadRequest request = DefaultUploadRequest.create("client", "1",
                new ItemObject("1", "photo", "object.item.imageItem"), lock);
        // 0 is passed to waitEvent as it stands. The thread is a daemon, so a waiter stuck for
        // good cannot keep the JVM alive.
        Thread waiter = new Thread(() -> request.waitEvent(0));
        waiter.setDaemon(true);
        synchronized (lock) {
            waiter.start();
            // BLOCKED means the waiter is stuck entering a monitor held elsewhere, here this lock.
            // So the decision below lands after waitEvent has begun but before it can wait.
            while (waiter.getState() != Thread.State.BLOCKED)
                Thread.sleep(10);
            // Made while still holding the lock. Once the lock is released, the waiter must find
            // the decision already recorded and return, rather than wait for a notify sent before
            // it waited.
            mServer.allowUploadRequest(request);
        }
        // A waiter still alive after 5 s has waited past the decision; the interrupt ends it
        // before the assertion reports this.
        waiter.join(5000);
        boolean missed = waiter.isAlive();
        waiter.interrupt();
        assertFalse("the waiter missed the decision", missed);
    }

    @Test
    public void containersAreFoundInLists() {
        // ArrayList.contains compares with equals, so the root object found by ID must at least
        // equal itself.
        ObjectProperty root = mServer.findObjectByID("0");
        assertTrue(new java.util.ArrayList<ObjectProperty>(java.util.Collections.singletonList(root))
                .contains(root));
    }

    @Test
    public void ssdpAnnouncesAndAnswersSearch() throws Exception {
        // The root-device USN, used to pick out the server's own alive message and, at the end,
        // its byebye.
        String usn = "USN: " + UDN + "::upnp:rootdevice";
        String alive = receive("ssdp:alive", usn);
        // LOCATION must name the HTTP port actually bound and the path the description is served
        // on.
        assertTrue(alive, alive.contains("LOCATION: http://198.51.100."));
        assertTrue(alive.contains(":" + mServer.getHTTPPort() + "/description.xml"));
        assertTrue(alive.contains("CACHE-CONTROL: max-age=1800"));

        // A second round of announcements, which also covers each service; the one whose NT is the
        // ContentDirectory type is awaited.
        mServer.announce();
        receive("ssdp:alive", "NT: " + CDS);

        // Bound to the namespace address, so the M-SEARCH leaves on that interface and the unicast
        // reply returns to this socket, not to mSsdp.
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getByName(mHost))) {
            client.setSoTimeout(10000);
            // MX 1 asks for an answer within one second; ST names the device type, so the reply
            // must echo it in ST and in the USN.
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: 1\r\nST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n").getBytes();
            client.send(new DatagramPacket(search, search.length,
                    InetAddress.getByName("239.255.255.250"), 1900));
            // A single receive: the first datagram to reach this port must already be the search
            // response.
            byte[] buf = new byte[2048];
            DatagramPacket res = new DatagramPacket(buf, buf.length);
            client.receive(res);
            String answer = new String(buf, 0, res.getLength());
            assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
            assertTrue(answer.contains("ST: urn:schemas-upnp-org:device:MediaServer:1"));
            assertTrue(answer.contains("USN: " + UDN + "::urn:schemas-upnp-org:device:MediaServer:1"));
            assertTrue(answer.contains("LOCATION: http://198.51.100."));
        }

        // stop(true) is expected to send byebye; mServer is cleared so tearDown does not stop the
        // server again.
        mServer.stop(true);
        receive("ssdp:byebye", usn);
        mServer = null;
    }

    /** The next multicast NOTIFY with that NTS and containing the text. */
    private String receive(String nts, String text) throws IOException {
        // One buffer is reused for every datagram; each is copied into a String before the next
        // receive, and anything over 2048 bytes is cut off.
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            mSsdp.receive(p);
            String msg = new String(buf, 0, p.getLength());
            // Everything else on the group, including this test's own M-SEARCH, is skipped; the
            // loop ends only on a match or on the 10 s timeout exception.
            if (msg.startsWith("NOTIFY") && msg.contains("NTS: " + nts) && msg.contains(text))
                return msg;
        }
    }

    /**
     * The service type picks the control path, /control/cds for ContentDirectory and /control/cms
     * for anything else, and also forms the quoted SOAPACTION value type#action.
     */
    private String soap(String type, String action, String args) throws IOException {
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                + " xmlns:u=\"" + type + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>";
        return http("POST", type.equals(CDS) ? "/control/cds" : "/control/cms",
                "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nSOAPACTION: \"" + type + "#" + action + "\"\r\n", body);
    }

    private String http(String method, String path, String headers, String body) throws IOException {
        // Each request gets a new connection. The server must close it after answering, because
        // readAllBytes reads to end of stream; on a kept-alive connection the 10 s timeout throws
        // instead.
        try (Socket s = new Socket(mHost, mServer.getHTTPPort())) {
            s.setSoTimeout(10000);
            // Content-Length is counted in UTF-8 bytes rather than characters, so it matches what
            // is written.
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHOST: " + mHost + ":" + mServer.getHTTPPort()
                    + "\r\n" + headers + "Content-Length: " + content.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String header(String response, String name) {
        // Case-insensitive and multi-line, so the header is found at the start of any line in any
        // case, and \r?$ leaves the CR out: SID: uuid:abc yields uuid:abc. The name goes into the
        // pattern unescaped.
        Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\r?$").matcher(response);
        assertTrue(name + " in " + response, m.find());
        return m.group(1).trim();
    }

    /** The unescaped text of the first element of that name. */
    private static String value(String xml, String name) {
        // Non-greedy with DOTALL: the shortest text up to the first closing tag, across line
        // breaks.
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        assertTrue(name + " in " + xml, m.find());
        // &amp; is replaced last, so entities are undone only once: &amp;lt; becomes &lt;, not <.
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
