package com.samsung.android.allshare.stack.upnp.upnp;

import com.samsung.android.nearby.mediaserver.host.MediaServerHost;
import static org.junit.Assert.assertTrue;

import com.samsung.android.allshare.stack.upnp.upnp.device.IDeviceChangeListener;
import com.samsung.android.allshare.stack.upnp.upnp.event.IEventListener;
import com.samsung.android.allshare.stack.upnp.upnp.ssdp.DiscoveryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runner, not a test: a control point's user. It starts a ControlPoint with discovery on this
 * network namespace's interfaces, searches, prints every device added or removed (friendly name,
 * type, location, services), subscribes to each service of a device it finds and prints every
 * event it gets, for -Dseconds (default 20). Surefire runs it only when named:
 * DMS_NETNS=ns mvn test -Dtest=ControlPointExample -Dseconds=20 [-Dst=device type to search]
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPointExample {

    @Test
    public void run() throws Exception {
        assertTrue("run inside the project's network namespace (.ci/netns/bin/java)", inNamespace());
        long seconds = Long.getLong("seconds", 20);
        String target = System.getProperty("st", "urn:schemas-upnp-org:device:MediaServer:1");

        final ControlPoint cp = new ControlPoint();
        cp.setDiscoveryInfos(new DiscoveryInfo[] {
                new DiscoveryInfo.Builder().setNI("*").setNIType("DEFAULT_WIFI_INTERFACE")
                        .addMulticastAddress("239.255.255.250").addSearchTarget(target)
                        .setSupportLoopback(false).setSupportLinkLocal(false).build()
        });
        final ExecutorService subscriber = Executors.newSingleThreadExecutor();
        cp.addDeviceChangeListener(new IDeviceChangeListener() {
            @Override
            public void deviceAdded(final Device dev) {
                print("added", dev);
                subscriber.execute(() -> {
                    ServiceList services = dev.getServiceList();
                    for (int n = 0; n < services.size(); n++) {
                        Service service = services.getService(n);
                        boolean ok = cp.subscribe(service);
                        System.out.println("subscribe " + service.getServiceType() + ": "
                                + (ok ? service.getSID() : "failed"));
                    }
                });
            }

            @Override
            public void deviceRemoved(Device dev) {
                print("removed", dev);
            }
        });
        cp.addEventListener(new IEventListener() {
            @Override
            public void eventNotifyReceived(String sid, long seq, String name, String value) {
                System.out.println("event " + sid + " #" + seq + ": " + name + " = " + value);
            }
        });

        System.out.println("control point started: " + cp.start() + ", searching " + target
                + " for " + seconds + " s");
        // start() searches only once its worker pool exists; search again as a user would.
        for (long n = 0; n < seconds; n++) {
            if (n % 10 == 0) {
                cp.search();
            }
            Thread.sleep(1000);
        }
        subscriber.shutdownNow();
        cp.stop();
    }

    private static void print(String what, Device dev) {
        StringBuilder out = new StringBuilder();
        out.append("device ").append(what).append(": ").append(dev.getFriendlyName())
                .append("\n  type: ").append(dev.getDeviceType())
                .append("\n  location: ").append(dev.getLocation())
                .append("\n  interface: ").append(dev.getBoundInterfaceName());
        ServiceList services = dev.getServiceList();
        for (int n = 0; n < services.size(); n++) {
            out.append("\n  service: ").append(services.getService(n).getServiceType());
        }
        System.out.println(out);
    }

    private static boolean inNamespace() throws Exception {
        return MediaServerHost.namespaceAddress() != null;
    }
}
