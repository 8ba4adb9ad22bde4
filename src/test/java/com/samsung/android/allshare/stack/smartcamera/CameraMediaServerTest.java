/*
 * Runs a CameraMediaServer from the app's raw resources on the namespace address, with a dynamic
 * proxy standing in for the camera listener, and checks its camera-specific behaviour from the
 * network. The proxy appends each listener call to mCalls from whatever thread the server uses.
 * Tests read and clear that list through takeCalls to compare the exact calls each action caused.
 * The soap helper posts to the ContentDirectory control URL and returns status and body. rotation
 * listens for SSDP rotation notifies, and ip adds or removes addresses on the namespace link so a
 * client can appear and then vanish.
 */
package com.samsung.android.allshare.stack.smartcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.android.allshare.dms.DmsStreaming;
import com.samsung.android.allshare.stack.mediaserver.upnp.IConnectionListener;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.nearby.mediaserver.R;
import com.samsung.android.nearby.mediaserver.host.MediaServerHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The camera server over the network, inside the project's network namespace. */
@RunWith(RobolectricTestRunner.class)
public class CameraMediaServerTest {
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";

    /**
     * Guarded by its own monitor, since the proxy appends from server threads while takeCalls
     * drains the list on the test thread.
     */
    private final List<String> mCalls = new ArrayList<>();
    /**
     * The answer of every int-returning listener method; the failure test sets -1 so that ZoomIN
     * fails.
     */
    private int mIntResult = 7;
    private InetAddress mHost;
    private CameraMediaServer mServer;

    @Before
    public void setUp() throws Exception {
        InterfaceAddress eth0 = MediaServerHost.namespaceAddress();
        assertNotNull("must run inside the project's network namespace", eth0);
        mHost = eth0.getAddress();
        // The camera app: records each call; strings answer with the method's name, ints mIntResult.
        ICameraListener camera = (ICameraListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICameraListener.class}, (proxy, m, args) -> {
                    synchronized (mCalls) {
                        // Recorded as the name plus Arrays.toString of the arguments, e.g.
                        // onSetResolutionRequest[1024x768], or the name plus [] when there are
                        // none.
                        mCalls.add(m.getName() + (args == null ? "[]" : Arrays.toString(args)));
                    }
                    Class<?> t = m.getReturnType();
                    // Null suits void methods; a listener method returning any other primitive
                    // type would make the proxy call throw on unboxing.
                    return t == String.class ? m.getName() : t == int.class ? (Object) mIntResult
                            : t == boolean.class ? (Object) true : null;
                });
        mServer = new CameraMediaServer(RuntimeEnvironment.getApplication());
        mServer.setCameraListener(camera);
        mServer.initailize(R.raw.description, R.raw.cds, R.raw.cms, "Camera", "uuid:camera-test");
        // start() is where the listener first hears from the server, with
        // onStreamingServerStarted, which the port test reads back from mCalls.
        assertTrue(mServer.start());
    }

    @After
    public void tearDown() {
        mServer.stop(true);
    }

    private String[] soap(String action, String args) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + mHost.getHostAddress() + ":"
                + mServer.getHTTPPort() + "/control/cds").openConnection();
        // Enabling output on an HttpURLConnection turns the request into a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"" + CDS + "#" + action + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<s:Body><u:" + action + " xmlns:u=\"" + CDS + "\">" + args + "</u:" + action
                    + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request. For 4xx and 5xx, getInputStream throws, so the fault
        // body is read from the error stream.
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] {String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    private List<String> takeCalls() {
        synchronized (mCalls) {
            // Copying and clearing under one lock means a call arriving in between is neither lost
            // nor returned twice.
            List<String> calls = new ArrayList<>(mCalls);
            mCalls.clear();
            return calls;
        }
    }

    @Test
    public void cameraActionsReachTheListenerAndAnswerInTheCameraFormat() throws Exception {
        // Drops the calls made during start, so only those caused by each action are compared.
        takeCalls();
        // action, input arguments, the listener calls expected, the output arguments expected
        String[][] cases = {
            {"GetIP", "", "onGetIPRequest[]", "<GETIPRESULT>onGetIPRequest<"},
            {"GetInfomation", "", "onGetInformation_GetinformationResult_Request[], onGetInformation_GetIPResult_Request[]",
                "<GETINFORMATIONRESULT>onGetInformation_GetinformationResult_Request<",
                "<GETIPRESULT>onGetInformation_GetIPResult_Request<"},
            {"SetResolution", "<RESOLUTION>1024x768</RESOLUTION>", "onSetResolutionRequest[1024x768]"},
            {"ZoomIN", "", "onZoomInRequest[]", "<CURRENTZOOM>7<"},
            {"ZoomOUT", "", "onZoomOutRequest[]", "<CURRENTZOOM>7<"},
            {"MULTIAF", "", "onMultiAFRequest[]", "<AFSTATUS>onMultiAFRequest<"},
            {"AF", "", "onAFRequest[]", "<AFSTATUS>7<"},
            {"AFRELEASE", "", "onAFReleaseRequest[]", "<AFRELEASERESULT>7<"},
            {"Shot", "", "onShotRequest_GetAFShotResult_Request[], onShotRequest_GetAvailShots_Request[]",
                "<AFSHOTRESULT>onShotRequest_GetAFShotResult_Request<", "<AVAILSHOTS>7<"},
            {"ShotWithGPS", "<GPSINFO>37.5,127.0</GPSINFO>",
                "onShotWithGPSRequest_GetAFShotResult_Request[37.5,127.0], onShotWithGPSRequest_GetAvailShots_Request[37.5,127.0]",
                "<AFSHOTRESULT>onShotWithGPSRequest_GetAFShotResult_Request<", "<AVAILSHOTS>7<"},
            {"SetLED", "<LEDTIME>3</LEDTIME>", "onSetLEDRequest[3]"},
            {"SetFlash", "<FLASHMODE>auto</FLASHMODE>", "onSetFlashRequest[auto]"},
            {"SetZoom", "<ZOOMLEVEL>4</ZOOMLEVEL>", "onSetZoom[4]", "<CURRENTZOOM>7<"},
            {"GetZoom", "", "onGetZoom[]", "<CURRENTZOOM>7<"},
            {"ReleaseSelfTimer", "<RELEASETIMER>5</RELEASETIMER>", "onReleaseSelfTimer[5]"},
            {"ShutterUp", "", "onShutterUp[]"},
        };
        // c[2] is written the way List.toString prints, comma-space separated inside brackets.
        // String results echo method names and int results are 7, so for GetInfomation the body
        // must hold both result elements filled with the two method names.
        for (String[] c : cases) {
            String[] res = soap(c[0], c[1]);
            assertEquals(c[0], "200", res[0]);
            assertEquals(c[0], "[" + c[2] + "]", takeCalls().toString());
            // the camera format: the declaration, then the whole envelope on one line
            String[] lines = res[1].split("\n");
            // split drops trailing empty strings, so a final newline adds no line; two pieces
            // means one break between the declaration and the envelope.
            assertEquals(c[0] + ": " + res[1], 2, lines.length);
            assertTrue(res[1], lines[1].startsWith("<s:Envelope") && lines[1].contains("<u:" + c[0] + "Response"));
            // Output fragments start at index 3; cases with only three entries check no output
            // arguments.
            for (int i = 3; i < c.length; i++) {
                assertTrue(c[0] + ": " + res[1], res[1].contains(c[i]));
            }
        }
    }

    @Test
    public void failuresAnswerFaultsAndStandardActionsKeepTheStandardFormat() throws Exception {
        // Every int result becomes -1, which ZoomIN must turn into HTTP 500 with UPnP error 501
        // instead of reporting a CURRENTZOOM of -1.
        mIntResult = -1;
        String[] res = soap("ZoomIN", "");
        assertEquals("500", res[0]);
        assertTrue(res[1], res[1].contains("<errorCode>501</errorCode>"));

        takeCalls();
        // LEVEL is not SetZoom's argument name (ZOOMLEVEL is), so the request fails with 402
        // before any listener call.
        res = soap("SetZoom", "<LEVEL>4</LEVEL>");
        assertEquals("500", res[0]);
        assertTrue(res[1], res[1].contains("<errorCode>402</errorCode>"));
        assertEquals("[]", takeCalls().toString());

        res = soap("GetSystemUpdateID", "");
        assertEquals("200", res[0]);
        assertTrue(res[1], res[1].contains("<Id>"));
        // Standard actions keep the multi-line response form, unlike the two-line camera form.
        assertTrue(res[1], res[1].split("\n").length > 3);
    }

    /** The NTS of the first rotation NOTIFY for the ConnectionManager starting with nts within ms, or null. */
    private static String rotation(MulticastSocket sock, String nts, long ms) throws Exception {
        // A wall-clock deadline; the caller's 10 ms socket timeout makes each receive return often
        // enough to check it.
        long end = System.currentTimeMillis() + ms;
        byte[] buf = new byte[2048];
        while (System.currentTimeMillis() < end) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
            } catch (SocketTimeoutException e) {
                // Each idle 10 ms is followed by MediaServerHost.pump(50) before the next receive.
                MediaServerHost.pump(50);
                continue;
            }
            String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            // The NTS is matched as a prefix, so ssdp:rotation accepts any direction, while -
            // matches nothing.
            if (msg.startsWith("NOTIFY") && msg.contains("\r\nNTS: " + nts)
                    && msg.contains("\r\nNT: urn:schemas-upnp-org:service:ConnectionManager:1\r\n")) {
                // Returns only the NTS value with one trailing character, e.g. ssdp:rotationL from
                // the line NTS: ssdp:rotationL.
                return msg.replaceAll("(?s).*NTS: (ssdp:rotation.).*", "$1");
            }
        }
        return null;
    }

    @Test
    public void setRotationInfoSendsRotationNotifiesUntilStopped() throws Exception {
        try (MulticastSocket sock = new MulticastSocket(1900)) {
            sock.setSoTimeout(10);
            sock.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("eth0"));
            String[] nts = {"ssdp:rotationL", "ssdp:rotationR", "ssdp:rotationU", "ssdp:rotationD"};
            // nts is indexed by ordinal, so its order must follow the declaration order of
            // ROTATION_TYPE.
            for (CameraMediaServer.ROTATION_TYPE r : CameraMediaServer.ROTATION_TYPE.values()) {
                mServer.setRotationInfo(r);
                assertEquals(r.name(), nts[r.ordinal()], rotation(sock, nts[r.ordinal()], 3000));
            }
            mServer.stop(true);
            // No NTS starts with -, so this call only drains, for 1.5 s, whatever was sent before
            // stop.
            rotation(sock, "-", 1500); // what was on its way
            // Any rotation notify after the drain means sending went on past stop(true).
            assertNull(rotation(sock, "ssdp:rotation", 3000));
        }
    }

    @Test
    public void startReportsTheStreamingPortThatServesCameraImages() throws Exception {
        // The call recorded during setUp's start(), e.g. onStreamingServerStarted[port]. Stripping
        // non-digits leaves the port; without the call, none strips to an empty string and
        // parseInt throws.
        String started = takeCalls().stream().filter(s -> s.startsWith("onStreamingServerStarted"))
                .findFirst().orElse("none");
        int port = Integer.parseInt(started.replaceAll("\\D", ""));
        assertEquals(mServer.getStreamingPort(mHost.getHostAddress()), port);
        assertEquals(mHost.getHostAddress(), CameraMediaServer.getIpAddress()); // not eth0's scoped fe80::

        File images = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera");
        images.mkdirs();
        // A JPEG start marker plus two bytes; read back as signed bytes they print as -1, -40, 1,
        // 2.
        Files.write(new File(images, "shot1.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2});
        // Placed one level above the served directory, reachable only by climbing out with a ..
        // segment.
        Files.write(new File(images.getParentFile(), "secret.jpg").toPath(), new byte[] {9});
        // Requests under /RVFIMG/ are mapped onto the image directory, with a trailing slash kept
        // on both sides.
        mServer.setImageUrlDirectory("/RVFIMG/", images.getPath() + "/");

        String base = "http://" + mHost.getHostAddress() + ":" + port + "/RVFIMG/";
        HttpURLConnection c = (HttpURLConnection) new URL(base + "shot1.jpg").openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("image/jpeg", c.getContentType());
        assertEquals("[-1, -40, 1, 2]", Arrays.toString(c.getInputStream().readAllBytes()));
        // A path that climbs out of the mapped directory must not reach secret.jpg.
        c = (HttpURLConnection) new URL(base + "../secret.jpg").openConnection();
        assertEquals(404, c.getResponseCode());
    }

    private static void ip(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ip", "addr"));
        cmd.addAll(Arrays.asList(args));
        // The exit status is not checked; a failed ip command shows only in the inherited output.
        new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    @Test
    public void acceptedClientIsWatchedUntilItStopsAnswering() throws Exception {
        // Every connection request is accepted at once, which makes the server start watching that
        // client.
        mServer.setOnConnectionListener(req -> mServer.acceptConnectionRequest(req));
        // a client of its own address on the other end of the namespace's link
        String client = "198.51.100.9";
        // The address exists only for this block and is removed in finally, so afterwards the
        // client can no longer answer.
        ip("add", client + "/24", "dev", "eth1");
        try (Socket s = new Socket()) {
            // Binding to the added address makes the server see the request come from it.
            s.bind(new InetSocketAddress(client, 0));
            s.connect(new InetSocketAddress(mHost, mServer.getHTTPPort()), 5000);
            s.getOutputStream().write(("GET /description.xml HTTP/1.1\r\nHost: " + mHost.getHostAddress()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // Connection: close lets transferTo read to the end of stream.
            s.getInputStream().transferTo(got);
            assertTrue(got.toString(), got.toString().startsWith("HTTP/1.1 200"));

            takeCalls();
            MediaServerHost.pump(3500); // answering: the checks go on without a word to the camera
            assertFalse(takeCalls().contains("onRvfSessionClosed[]"));
        } finally {
            // Once the address is gone, the server's checks on this client go unanswered.
            ip("del", client + "/24", "dev", "eth1");
        }
        // From here, onRvfSessionClosed must arrive within 12 s, with pump called between each
        // look at the recorded calls.
        long end = System.currentTimeMillis() + 12000;
        while (!takeCalls().contains("onRvfSessionClosed[]")) {
            assertTrue("onRvfSessionClosed not reported", System.currentTimeMillis() < end);
            MediaServerHost.pump(200);
        }
    }

    @Test
    public void aMissingStreamingLibraryFailsInitializeInsteadOfThrowing() throws Exception {
        // DmsStreaming as the JVM itself runs it, without the instrumentation that makes
        // System.loadLibrary a no-op; there is no asf_mediaserver library here.
        String name = DmsStreaming.class.getName();
        // Defines only DmsStreaming itself from the parent's class bytes and delegates every other
        // name. This copy is a separate class outside the usual instrumentation, while its nested
        // ErrorCode stays the parent's class.
        ClassLoader plain = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.equals(name))
                    return super.loadClass(n, resolve);
                // A second defineClass for the same name in one loader would throw LinkageError,
                // so an already defined copy is returned instead.
                Class<?> loaded = findLoadedClass(n);
                if (loaded != null)
                    return loaded;
                // The bytes come from the parent's resource path for that class file, with dots
                // turned into slashes plus .class.
                try (InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(n, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        };
        Class<?> streaming = plain.loadClass(name);
        // Called through reflection because this class is not the DmsStreaming the test was
        // compiled against.
        Object instance = streaming.getMethod("getInstance").invoke(null);
        // The result can equal COMMON_FAIL because ErrorCode was loaded by the parent, not
        // redefined; if initialize throws instead, invoke rethrows it wrapped and the test fails.
        assertEquals(DmsStreaming.ErrorCode.COMMON_FAIL, streaming.getMethod("initialize").invoke(instance));
    }
}
