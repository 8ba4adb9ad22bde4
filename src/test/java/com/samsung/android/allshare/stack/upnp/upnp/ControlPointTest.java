package com.samsung.android.allshare.stack.upnp.upnp;

import com.samsung.android.nearby.mediaserver.host.MediaServerHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.samsung.android.allshare.stack.upnp.upnp.device.IDeviceChangeListener;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.DiscoveryInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Issue 6's jobs: a ControlPoint finds, follows and subscribes to the project's own MediaServer,
 * both inside the network namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPointTest {
    private static final String RAW = "src/main/res/raw/";
    private static final String UDN = "uuid:5f8a4a1e-0000-4000-8000-test00000cp6";
    private static final String ID = Device.generateID(UDN, "eth0");
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";

    private final LinkedBlockingQueue<String> mChanges = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private MediaServer mServer;
    private ControlPoint mCp;

    @Before
    public void setUp() throws Exception {
        assertNotNull("must run inside the project's network namespace",
                MediaServerHost.namespaceAddress());

        mServer = new MediaServer();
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
        mServer.stop(false);
    }

    private String nextChange() throws InterruptedException {
        return mChanges.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void searchFindsServer() throws Exception {
        assertTrue(mServer.start());
        assertTrue(mCp.start());
        String change = null;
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
        assertEquals(2, dev.getServiceList().size());
        assertNotNull(dev.getService(CDS));
    }

    @Test
    public void aliveAddsAndByeByeRemoves() throws Exception {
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
        assertEquals(sid + " SystemUpdateID=0", mEvents.poll(10, TimeUnit.SECONDS));

        mServer.updateSystemUpdateID();
        assertEquals(sid + " SystemUpdateID=1", mEvents.poll(10, TimeUnit.SECONDS));

        mCp.renewSubscriberService();
        assertEquals(sid, mCp.getDevice(ID).getService(CDS).getSID());

        assertTrue(mCp.unsubscribe(cds));
        assertFalse(mCp.getDevice(ID).getService(CDS).hasSID());
    }

    @Test
    public void silentServerIsRemovedWhenExpired() throws Exception {
        mServer.setExpiredTime(2000);
        assertTrue(mCp.start());
        assertTrue(mServer.start());
        assertNotNull(nextChange());
        Device dev = mCp.getDevice(ID);
        assertEquals(2, dev.getLeaseTime());

        mServer.stop(false);
        Thread.sleep(2500);
        String change = null;
        for (int n = 0; n < 20 && change == null; n++) {
            dev.requestDisposer();
            change = mChanges.poll(500, TimeUnit.MILLISECONDS);
        }
        assertEquals("removed " + ID, change);
    }
}
