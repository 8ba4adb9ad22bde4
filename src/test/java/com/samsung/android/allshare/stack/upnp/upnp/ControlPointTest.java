/*
 * Runs a real MediaServer, built from the app's raw description and service XML, against a
 * ControlPoint set up for eth0 and the MediaServer search target. Discovery, alive and byebye
 * announcements, lease expiry and eventing all go over the namespace network. The listener
 * callbacks become strings in two blocking queues, which the tests poll with timeouts instead of
 * sleeping. setUp only creates the control point; each test starts it and the server in an order
 * chosen for what it checks. One test instead points a hand-built Service at a bare HTTPServerList
 * that answers SUBSCRIBE with scripted failures.
 */
package com.samsung.android.allshare.stack.upnp.upnp;

import com.samsung.android.nearby.mediaserver.host.MediaServerHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.samsung.android.allshare.stack.upnp.http.HTTPResponse;
import com.samsung.android.allshare.stack.upnp.http.HTTPServerList;
import com.samsung.android.allshare.stack.upnp.upnp.device.IDeviceChangeListener;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.DiscoveryInfo;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SSDPPacket;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.SocketFactory;
import com.samsung.android.allshare.stack.upnp.xml.Node;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The control point's jobs: a ControlPoint finds, follows and subscribes to the project's own
 * MediaServer, both inside the network namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPointTest {
    private static final String RAW = "src/main/res/raw/";
    private static final String UDN = "uuid:5f8a4a1e-0000-4000-8000-test00000cp6";
    /**
     * The key under which the control point files the device, derived from the UDN and interface
     * name; change strings and getDevice lookups are compared against it.
     */
    private static final String ID = Device.generateID(UDN, "eth0");
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";

    /**
     * Device changes as "added <id> <friendlyName>" or "removed <id>", pushed from the control
     * point's threads.
     */
    private final LinkedBlockingQueue<String> mChanges = new LinkedBlockingQueue<>();
    /**
     * Events as "<sid> <name>=<value>"; the sequence number is dropped.
     */
    private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private MediaServer mServer;
    private ControlPoint mCp;

    @Before
    public void setUp() throws Exception {
        assertNotNull("must run inside the project's network namespace",
                MediaServerHost.namespaceAddress());

        mServer = new MediaServer();
        // The same description.xml is parsed again in the retry test to build a Device by hand.
        mServer.initailize(new FileInputStream(RAW + "description.xml"),
                new FileInputStream(RAW + "cds.xml"), new FileInputStream(RAW + "cms.xml"),
                "CP Test Server", UDN);

        mCp = new ControlPoint();
        mCp.setDiscoveryInfos(new DiscoveryInfo[] {new DiscoveryInfo.Builder().setNI("eth0")
                .setNIType("DEFAULT_WIFI_INTERFACE").addMulticastAddress("239.255.255.250")
                .addSearchTarget("urn:schemas-upnp-org:device:MediaServer:1").build()});
        mCp.addDeviceChangeListener(new IDeviceChangeListener() {
            public void deviceAdded(Device dev) {
                mChanges.add("added " + dev.getID() + " " + dev.getFriendlyName());
            }

            public void deviceRemoved(Device dev) {
                mChanges.add("removed " + dev.getID());
            }
        });
        mCp.addEventListener((sid, seq, name, value) -> mEvents.add(sid + " " + name + "=" + value));
    }

    @After
    public void tearDown() {
        mCp.stop();
        // stop(false) sends no byebye, unlike the stop(true) in the alive test; the expiry test
        // depends on that difference.
        mServer.stop(false);
    }

    private String nextChange() throws InterruptedException {
        // Returns null after 15 seconds without a change, which then fails the caller's
        // assertEquals instead of hanging.
        return mChanges.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void searchFindsServer() throws Exception {
        assertTrue(mServer.start());
        assertTrue(mCp.start());
        String change = null;
        // Up to four searches with 4-second waits, because a single search over UDP may go
        // unanswered.
        for (int n = 0; n < 4 && change == null; n++) {
            mCp.search();
            change = mChanges.poll(4, TimeUnit.SECONDS);
        }
        assertEquals("added " + ID + " CP Test Server", change);

        Device dev = mCp.getDevice(ID);
        assertNotNull(dev);
        assertEquals(UDN, dev.getUDN());
        assertTrue(dev.getLocation(), dev.getLocation().endsWith("description.xml"));
        assertEquals(1, mCp.getDeviceList().size());
        // The description lists two services; the ContentDirectory one is then looked up by its
        // service type.
        assertEquals(2, dev.getServiceList().size());
        assertNotNull(dev.getService(CDS));
    }

    @Test
    public void aliveAddsAndByeByeRemoves() throws Exception {
        // Started before the server, so the server's own alive announcement rather than a search
        // reply produces the added event.
        assertTrue(mCp.start());
        assertTrue(mServer.start());
        assertEquals("added " + ID + " CP Test Server", nextChange());
        mServer.stop(true);
        assertEquals("removed " + ID, nextChange());
        assertNull(mCp.getDevice(ID));
    }

    @Test
    public void subscriptionGetsEvents() throws Exception {
        assertTrue(mCp.start());
        assertTrue(mServer.start());
        assertNotNull(nextChange());
        Service cds = mCp.getDevice(ID).getService(CDS);

        assertTrue(mCp.subscribe(cds));
        String sid = cds.getSID();
        assertTrue(sid, sid.startsWith("uuid:"));
        // The first event after subscribing carries the current SystemUpdateID, 0 on a fresh
        // server; updateSystemUpdateID then sends 1.
        assertEquals(sid + " SystemUpdateID=0", mEvents.poll(10, TimeUnit.SECONDS));

        mServer.updateSystemUpdateID();
        assertEquals(sid + " SystemUpdateID=1", mEvents.poll(10, TimeUnit.SECONDS));

        mCp.renewSubscriberService();
        // Renewal keeps the SID, so a service fetched again from the device still reports it.
        assertEquals(sid, mCp.getDevice(ID).getService(CDS).getSID());

        assertTrue(mCp.unsubscribe(cds));
        // Unsubscribing clears the SID on the device's service.
        assertFalse(mCp.getDevice(ID).getService(CDS).hasSID());
    }

    /** A SUBSCRIBE or a renewal that fails once and then succeeds keeps the SID it got. */
    @Test
    public void retriedSubscriptionKeepsSid() throws Exception {
        AtomicInteger subscribes = new AtomicInteger();
        HTTPServerList device = new HTTPServerList();
        assertTrue(device.open(0));
        // Every other SUBSCRIBE is answered 500, as by a device too busy for it.
        device.addRequestListener(req -> {
            HTTPResponse res = new HTTPResponse();
            res.setStatusCode(500);
            // Counts only SUBSCRIBE requests: the 1st gets 500, the 2nd gets 200 with a SID, the
            // 3rd (the renewal) gets 500 and the 4th gets 200. Each subscribe call therefore
            // succeeds only by retrying once.
            if (req.isMethod("SUBSCRIBE") && subscribes.incrementAndGet() % 2 == 0) {
                res.setStatusCode(200);
                res.setHeader("SID", "uuid:retried");
                res.setHeader("TIMEOUT", "Second-1800");
            }
            req.post(res);
        });
        device.start();
        try {
            InetAddress addr = MediaServerHost.namespaceAddress().getAddress();
            // A minimal search reply whose LOCATION points at the stub, so the service's URLs
            // resolve against it.
            byte[] ssdp = ("HTTP/1.1 200 OK\r\nLOCATION: http://" + addr.getHostAddress() + ":"
                    + device.get(0).getPort() + "/description.xml\r\n\r\n").getBytes();
            SSDPPacket packet = new SSDPPacket(ssdp, ssdp.length);
            packet.getDatagramPacket().setAddress(addr);
            Node root = UPnP.getXMLParser().parse(new FileInputStream(RAW + "description.xml"));
            // Built straight from the parsed description, so the stub never has to serve
            // description.xml.
            Device dev = new Device(root, root.getNode("device"));
            dev.setSSDPPacket(packet);
            Service cds = dev.getService(CDS);

            assertTrue(mCp.subscribe(cds));
            assertEquals("uuid:retried", cds.getSID());
            // A renewal with the current SID and an 1800-second timeout; it meets the second
            // 500-then-200 pair.
            assertTrue(mCp.subscribe(cds, cds.getSID(), 1800));
            assertEquals("uuid:retried", cds.getSID());
        } finally {
            device.stop();
            device.close();
        }
    }

    @Test
    public void silentServerIsRemovedWhenExpired() throws Exception {
        // 2000 ms of expiry is advertised as a 2-second lease, as getLeaseTime shows below.
        mServer.setExpiredTime(2000);
        assertTrue(mCp.start());
        assertTrue(mServer.start());
        assertNotNull(nextChange());
        Device dev = mCp.getDevice(ID);
        assertEquals(2, dev.getLeaseTime());

        mServer.stop(false);
        // Sleeps past the 2-second lease, then calls requestDisposer up to 20 times, half a second
        // apart, until the removal shows up.
        Thread.sleep(2500);
        String change = null;
        for (int n = 0; n < 20 && change == null; n++) {
            dev.requestDisposer();
            change = mChanges.poll(500, TimeUnit.MILLISECONDS);
        }
        assertEquals("removed " + ID, change);
    }

    /** The SSDP sockets job: no notify socket stays open for an interface that sends no NOTIFY. */
    @Test
    public void notifySocketsOfOtherInterfacesAreClosed() throws Exception {
        SocketFactory factory = new SocketFactory();
        factory.setDiscoveryInfo(new DiscoveryInfo[] {new DiscoveryInfo.Builder().setNI("lo")
                .addMulticastAddress("239.255.255.250").build()});
        // A loopback-only configuration gets no notify sockets; the /proc check then shows that
        // none was left bound either.
        assertEquals(0, factory.createNotifySendSocketList().length);
        // The namespace's UDP sockets; one on 127.0.0.1 shows as 0100007F, or ::ffff:127.0.0.1.
        String udp = new String(Files.readAllBytes(Paths.get("/proc/net/udp")))
                + new String(Files.readAllBytes(Paths.get("/proc/net/udp6")));
        assertFalse(udp, udp.contains("0100007F:"));
    }
}
