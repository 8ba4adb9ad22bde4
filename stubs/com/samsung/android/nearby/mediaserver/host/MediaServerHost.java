/*
 * Runs the server once under Robolectric. setUpHost sets the device state through shadows and
 * MediaStoreProvider.index fills the media database; only then is DMSAutoStartEnabler created, so
 * the server starts with both in place. bindAsSettings idles the main looper so that the binding
 * completes before it returns. pump alternates real sleeps with 20 ms of looper time, which lets
 * both posted work and the server's own threads advance. search sends an SSDP M-SEARCH from eth0
 * to check that the device answers with a description URL.
 */
package com.samsung.android.nearby.mediaserver.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.android.settings.nearby.IMediaServer;
import com.samsung.android.allshare.standin.MediaStoreProvider;
import com.samsung.android.nearby.mediaserver.DMSAutoStartEnabler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

/**
 * Runner (not a test; surefire runs it only when named): the program's start on the Robolectric
 * host. It does the device's part (permissions granted, Wi-Fi connected with this namespace's eth0
 * address and subnet, a running task), indexes the folder -Dmedia into the MediaStore stand-in,
 * starts DMSAutoStartEnabler as the system would, then acts as Settings over IMediaServer and
 * serves for -Dseconds. Optional: -Dname, -Dshare (shared types mask), -Dupload (upload path),
 * -DuploadMode (0 accept, 1 ask, 2 reject) and -DaccessMode (0 accept, 1 ask). It answers no dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceLauncher.class, ShadowTypedConnectivityManager.class})
public class MediaServerHost {
    public static final String ACTION_START = "com.samsung.android.nearby.MediaServer.START";

    @Test
    public void serve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setUpHost(app);
        String media = System.getProperty("media");
        MediaStoreProvider.index(app, new File(media));

        Robolectric.buildService(DMSAutoStartEnabler.class).create();
        pump(1000);
        IMediaServer server = bindAsSettings(app);

        if (System.getProperty("share") != null) {
            server.setSharedMediaType(Integer.decode(System.getProperty("share")));
        }
        if (System.getProperty("upload") != null) {
            server.setUploadPath(System.getProperty("upload"));
        }
        server.setContentUploadAllowed(System.getProperty("uploadMode", "0"));
        server.setContentAccessAllowed(System.getProperty("accessMode", "0"));
        if (System.getProperty("name") != null) {
            server.setMediaServerName(System.getProperty("name"));
        }
        pump(3000);
        System.out.println("MediaServerHost: " + server.getMediaServerName() + " started="
                + server.isServerStarted() + " shared=0x" + Integer.toHexString(server.getSharedMediaType())
                + " upload=" + server.getUploadPath());
        System.out.println("MediaServerHost: description URL " + search(5000));

        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "60"));
        while (System.currentTimeMillis() < end) {
            pump(200);
        }
        server.stopMediaServer();
        pump(500);
        System.out.println("MediaServerHost: stopped");
    }

    /**
     * The device's part: permissions granted, Wi-Fi connected with eth0's IPv4 address and prefix,
     * storage as large and free as the real file system, the Settings screen as the running task.
     */
    public static void setUpHost(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);

        InterfaceAddress eth0 = namespaceAddress();
        if (eth0 == null) {
            throw new IllegalStateException("no eth0 with the namespace's IPv4 address: run inside the network namespace");
        }
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI + 100);
        LinkProperties prop = new LinkProperties();
        prop.setInterfaceName("eth0");
        prop.addLinkAddress(new LinkAddress(eth0.getAddress(), eth0.getNetworkPrefixLength()));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowTypedConnectivityManager scm = (ShadowTypedConnectivityManager) shadowOf(cm);
        scm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        scm.setActiveNetworkInfo(wifi);
        scm.addNetwork(network, wifi);
        scm.setLinkProperties(network, prop);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(eth0.getAddress());
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);

        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        ShadowStatFs.registerStats("/", blocks(storage.getTotalSpace()), blocks(storage.getFreeSpace()),
                blocks(storage.getUsableSpace()));

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.android.settings", "com.android.settings.nearby.NearbySettings");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** Settings' part: binds to the running media server and returns its interface. */
    public static IMediaServer bindAsSettings(Context context) {
        final IMediaServer[] bound = new IMediaServer[1];
        Intent intent = new Intent(ACTION_START);
        intent.setPackage(context.getPackageName());
        context.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = IMediaServer.Stub.asInterface(service);
            }

            public void onServiceDisconnected(ComponentName name) {
                bound[0] = null;
            }
        }, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    /** eth0's IPv4 address in the project's network namespace (198.51.100.x), or null outside it. */
    public static InterfaceAddress namespaceAddress() throws IOException {
        InterfaceAddress eth0 = ipv4("eth0");
        return eth0 != null && eth0.getAddress().getHostAddress().startsWith("198.51.100.") ? eth0 : null;
    }

    /** The IPv4 address of the namespace interface with that name, or null. */
    public static InterfaceAddress ipv4(String name) throws IOException {
        NetworkInterface ni = NetworkInterface.getByName(name);
        if (ni != null) {
            for (InterfaceAddress a : ni.getInterfaceAddresses()) {
                if (a.getAddress() instanceof Inet4Address) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * A client's part: an SSDP M-SEARCH for a MediaServer sent from eth0, repeated until an answer
     * comes or ms pass; the answer's LOCATION (the description URL), or null.
     */
    public static String search(long ms) throws IOException {
        byte[] req = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                + "MX: 1\r\nST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        InetSocketAddress group = new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900);
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ipv4("eth0").getAddress(), 0))) {
            socket.setSoTimeout(1500);
            byte[] buf = new byte[2048];
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
                socket.send(new DatagramPacket(req, req.length, group));
                try {
                    DatagramPacket answer = new DatagramPacket(buf, buf.length);
                    socket.receive(answer);
                    for (String line : new String(buf, 0, answer.getLength(), StandardCharsets.US_ASCII).split("\r\n")) {
                        if (line.toUpperCase().startsWith("LOCATION:")) {
                            return line.substring(9).trim();
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // no answer yet: ask again
                }
            }
        }
        return null;
    }

    /** Lets ms of real time pass, running the main looper's tasks as they come due. */
    public static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
