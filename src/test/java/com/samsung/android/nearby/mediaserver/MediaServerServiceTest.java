/*
 * Boots the whole app in Robolectric as the host does. setUp indexes a JPEG and an MP3 through
 * MediaStoreProvider and sets a device name. It then creates DMSAutoStartEnabler, binds to the
 * service as Settings would and waits for an SSDP search to find the server's description URL.
 * Tests drive the server through the IMediaServer binder, real HTTP and SOAP on eth0, broadcasts
 * and the dialogs it starts. The service's work depends on MediaServerHost.pump being called, so
 * every wait is a bounded pump loop (soon, answer, response, showDialog). Calls that block on a
 * dialog run on mClient, which leaves the test thread free to click it.
 */
package com.samsung.android.nearby.mediaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.android.settings.nearby.IMediaServer;
import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.samsung.android.allshare.standin.MediaStoreProvider;
import com.samsung.android.nearby.mediaserver.host.MediaServerHost;
import com.samsung.android.nearby.mediaserver.host.ShadowServiceLauncher;
import com.samsung.android.nearby.mediaserver.host.ShadowTypedConnectivityManager;
import com.samsung.android.nearby.mediaserver.ui.MediaServerAccessDialog;
import com.samsung.android.nearby.mediaserver.ui.MediaServerUploadDialog;
import com.samsung.android.nearby.mediaserver.ui.PermissionsRequestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app as MediaServerHost starts it (DMSAutoStartEnabler starting and binding
 * MediaServerService) and Settings, dialogs, clients and broadcasts acting on it, inside the
 * network namespace.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceLauncher.class, ShadowTypedConnectivityManager.class})
public class MediaServerServiceTest {
    private Application mApp;
    private ServiceController<DMSAutoStartEnabler> mEnabler;
    private IMediaServer mServer;
    private MediaServerService mService;
    private String mLocation;
    // Runs client calls that wait on a dialog or on the server, so the test thread can keep
    // pumping and answer them.
    private final ExecutorService mClient = Executors.newCachedThreadPool();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        MediaServerHost.setUpHost(mApp);
        File media = new File(mApp.getFilesDir(), "media");
        media.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(media, "photo.jpg"))) {
            // A real 64x48 JPEG; the MP3 below is just 2000 zero bytes.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Files.write(new File(media, "song.mp3").toPath(), new byte[2000]);
        MediaStoreProvider.index(mApp, media);
        // The slash in this name is gone from the server name the first test expects,
        // [Phone]TestPhone.
        Settings.System.putString(mApp.getContentResolver(), "dms_device_name", "Test/Phone");

        mEnabler = Robolectric.buildService(DMSAutoStartEnabler.class).create();
        // Lets the enabler's start of MediaServerService run before the test binds to it.
        MediaServerHost.pump(2000);
        mServer = MediaServerHost.bindAsSettings(mApp);
        mService = ShadowServiceLauncher.getService(MediaServerService.class);
        // The server's description URL, found by an SSDP search within 5 seconds; the HTTP and
        // SOAP helpers resolve against it.
        mLocation = MediaServerHost.search(5000);
        assertNotNull(mLocation);
    }

    @After
    public void tearDown() throws Exception {
        // shutdownNow interrupts client threads still waiting, then destroyAll ends the services.
        mClient.shutdownNow();
        ShadowServiceLauncher.destroyAll();
    }

    @Test
    public void autoStartPushesDefaultsThenChecksValues() throws Exception {
        assertTrue(mServer.isServerStarted());
        assertEquals("[Phone]TestPhone", mServer.getMediaServerName());
        // Every bit of 0xFFFFFF set: the shared-media default pushed on the first start.
        assertEquals(0xFFFFFF, mServer.getSharedMediaType());
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/Download", mServer.getUploadPath());
        // The enabler stops itself once it has pushed the defaults.
        assertTrue(shadowOf(mEnabler.get()).isStoppedBySelf());
        assertTrue(get(mLocation).contains("<friendlyName>[Phone]TestPhone</friendlyName>"));

        Settings.System.putString(mApp.getContentResolver(), "dms_device_name", "Den");
        Settings.System.putInt(mApp.getContentResolver(), "dms_shared_contents", DMSUtil.SHARE_IMAGE_FLAG);
        // A second enabler start with changed settings makes the running server send byebye and
        // then alive with the new name and share flags.
        String seen = notifies(() -> Robolectric.buildService(DMSAutoStartEnabler.class).create(), 2500);
        assertTrue(seen.contains("ssdp:byebye") && seen.contains("ssdp:alive"));
        assertEquals("[Phone]Den", mServer.getMediaServerName());
        assertEquals(DMSUtil.SHARE_IMAGE_FLAG, mServer.getSharedMediaType());
        // With images-only sharing, only the photos container remains at the root.
        assertEquals("[Photos]", rootTitles("[Photos]"));
    }

    @Test
    public void settingsInterface() throws Exception {
        mServer.setMediaServerName("Den");
        assertEquals("Den", mServer.getMediaServerName());
        assertTrue(get(mLocation).contains("<friendlyName>Den</friendlyName>"));
        // A name set through the binder also reaches the config content provider.
        assertEquals("Den", config("friendlyName"));

        mServer.setSharedMediaType(DMSUtil.SHARE_AUDIO_FLAG | DMSUtil.SHARE_IMAGE_FLAG);
        assertEquals("[Music, Photos]", rootTitles("[Music, Photos]"));

        File upload = new File(mApp.getFilesDir(), "uploads");
        // setUploadPath returns the path it accepted and creates the directory.
        assertEquals(upload.getPath(), mServer.setUploadPath(upload.getPath()));
        assertTrue(upload.isDirectory());
        assertEquals(upload.getAbsolutePath(), mServer.getUploadPath());
        // "1" makes each upload ask through MediaServerUploadDialog and "2" refuses uploads with
        // error 402, as uploadAcceptAskAndReject shows.
        mServer.setContentUploadAllowed("2");
        assertFalse(mServer.isContentUploadAllowed());
        mServer.setContentUploadAllowed("1");
        assertTrue(mServer.isContentUploadAllowed());

        assertTrue(notifies(() -> mServer.announceServer(), 1500).contains("ssdp:alive"));
        String seen = notifies(() -> mServer.reannounceServer(), 1500);
        assertTrue(seen.contains("ssdp:byebye") && seen.contains("ssdp:alive"));
        assertTrue(notifies(() -> mServer.stopMediaServer(), 1500).contains("ssdp:byebye"));
        assertFalse(mServer.isServerStarted());

        // A pause followed by a resume keeps the service running; a pause with no resume lets it
        // stop itself within 1.5 seconds of pumping.
        mServer.pause();
        mServer.resume("TYPE_NEARBY");
        MediaServerHost.pump(1500);
        assertFalse(shadowOf(mService).isStoppedBySelf());
        mServer.pause();
        MediaServerHost.pump(1500);
        assertTrue(shadowOf(mService).isStoppedBySelf());

        // Without storage permission, startMediaServer does not start the server and launches
        // PermissionsRequestActivity instead.
        shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mServer.startMediaServer();
        assertFalse(mServer.isServerStarted());
        assertEquals(PermissionsRequestActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mServer.startMediaServer();
        assertTrue(mServer.isServerStarted());
    }

    @Test
    public void accessAskAllowListedAndAllowAll() throws Exception {
        // "1" makes each unknown client ask through MediaServerAccessDialog; "0", set further
        // down, allows everyone and also answers a request that is already waiting.
        mServer.setContentAccessAllowed("1");
        Future<Boolean> ok = ask("02:00:00:00:00:01", "Alpha/1.0");
        Activity dialog = showDialog(MediaServerAccessDialog.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(answer(ok));
        assertTrue(dialog.isFinishing());
        // An allowed client is listed by its user agent.
        assertEquals("[Alpha/1.0]", Arrays.toString(mServer.getAcceptEntry()));

        Future<Boolean> refused = ask("02:00:00:00:00:02", "Beta/1.0");
        showDialog(MediaServerAccessDialog.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(answer(refused));
        assertEquals("[Beta/1.0]", Arrays.toString(mServer.getRejectList()));

        // The same MAC and agent are answered from the lists, with no dialog clicked this time.
        assertTrue(answer(ask("02:00:00:00:00:01", "Alpha/1.0")));
        assertFalse(answer(ask("02:00:00:00:00:02", "Beta/1.0")));

        Future<Boolean> waiting = ask("02:00:00:00:00:03", "Gamma/1.0");
        dialog = showDialog(MediaServerAccessDialog.class);
        mServer.setContentAccessAllowed("0");
        MediaServerHost.pump(200);
        assertTrue(answer(waiting));
        assertTrue(dialog.isFinishing());

        // Removal takes the stored value with *--* appended; after it both lists are empty.
        mServer.removeAcceptList(mServer.getAcceptEntryValue()[0] + "*--*");
        mServer.removeRejectList(mServer.getRejectListValue()[0] + "*--*");
        assertEquals(0, mServer.getAcceptEntry().length + mServer.getRejectList().length);
    }

    @Test
    public void deviceWithoutMacIsNotTakenForThisPhone() throws Exception {
        mServer.setContentAccessAllowed("1");
        // Appends the digit 2 to the text of eth0's address, so an address ending .1 would become
        // one ending .12.
        String next = "/" + MediaServerHost.ipv4("eth0").getAddress().getHostAddress() + "2";
        // With an empty MAC the request is not allowed, even after 6 seconds of pumping.
        Future<Boolean> unknown = ask("", "Delta/1.0", next);
        MediaServerHost.pump(6000);
        assertFalse(answer(unknown));
    }

    @Test
    public void uploadAcceptAskAndReject() throws Exception {
        byte[] photo = Files.readAllBytes(new File(mApp.getFilesDir(), "media/photo.jpg").toPath());
        // With the default upload setting, CreateObject is accepted without a dialog, and while
        // the transfer is pending the foreground text reports that files are being received.
        String[] sent = created(mClient.submit(() -> createObject("sent", photo.length)));
        assertTrue(foregroundText().startsWith("Receiving files from"));
        // The photo goes to the importUri returned in the CreateObject answer.
        assertEquals(200, post(sent[1], photo));
        assertTrue(soon(() -> notificationTexts().contains("Files received from")));
        assertTrue(new File(mServer.getUploadPath(), "sent.jpg").isFile());
        // After the transfer, the foreground text returns to the standing subtitle.
        assertEquals(mApp.getString(R.string.noti_subtitle), foregroundText());

        mServer.setContentUploadAllowed("1");
        Future<String> asked = mClient.submit(() -> createObject("cancel", photo.length));
        showDialog(MediaServerUploadDialog.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A refusal in the dialog comes back as SOAP error 402.
        assertEquals("402", fault(asked));
        asked = mClient.submit(() -> createObject("ok", photo.length));
        showDialog(MediaServerUploadDialog.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(200, post(created(asked)[1], photo));
        assertTrue(soon(() -> new File(mServer.getUploadPath(), "ok.jpg").isFile()));

        mServer.setContentUploadAllowed("2");
        assertEquals("402", fault(mClient.submit(() -> createObject("refused", photo.length))));
    }

    @Test
    public void broadcasts() throws Exception {
        // A Wi-Fi CONNECTED broadcast makes the server announce itself.
        assertTrue(notifies(() -> wifi(NetworkInfo.DetailedState.CONNECTED), 1500).contains("ssdp:alive"));

        // A new device_name setting plus the name-change broadcast renames the server to
        // [Phone]Kitchen.
        Settings.System.putString(mApp.getContentResolver(), "device_name", "Kitchen");
        mApp.sendBroadcast(new Intent(DMSUtil.DEVICE_NAME_CHANGED));
        assertTrue(soon(() -> "[Phone]Kitchen".equals(mServer.getMediaServerName())));

        Notification before = shadowOf(mService).getLastForegroundNotification();
        mApp.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        MediaServerHost.pump(200);
        // A locale change rebuilds the foreground notification.
        assertNotSame(before, shadowOf(mService).getLastForegroundNotification());
        assertEquals(mApp.getString(R.string.noti_subtitle), foregroundText());

        wifi(NetworkInfo.DetailedState.DISCONNECTED);
        assertFalse(mServer.isServerStarted());
        // Losing Wi-Fi stops the server and removes the foreground notification.
        assertNull(shadowOf(mService).getLastForegroundNotification());
    }

    // ---- helpers

    private interface Action {
        void run() throws Exception;
    }

    /** The SSDP NOTIFY messages that reach eth0 while action runs and ms pass. */
    private static String notifies(Action action, long ms) throws Exception {
        StringBuilder seen = new StringBuilder();
        // Binds the SSDP port and joins the group on eth0 before running the action, so
        // announcements sent at once are not missed.
        try (MulticastSocket socket = new MulticastSocket(1900)) {
            socket.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900),
                    NetworkInterface.getByName("eth0"));
            // Each 50 ms receive timeout is followed by 20 ms of pumping, so work the action
            // queued can run while the socket listens.
            socket.setSoTimeout(50);
            action.run();
            byte[] buf = new byte[2048];
            // Collects for the whole window rather than stopping at the first packet, so both a
            // byebye and the alive after it are captured.
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
                try {
                    java.net.DatagramPacket p = new java.net.DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    seen.append(new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII));
                } catch (SocketTimeoutException e) {
                    MediaServerHost.pump(20);
                }
            }
        }
        return seen.toString();
    }

    private void wifi(NetworkInfo.DetailedState state) throws Exception {
        // Builds a Wi-Fi NetworkInfo; the coarse state follows the detailed one, CONNECTED or
        // otherwise DISCONNECTED.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED
                        : NetworkInfo.State.DISCONNECTED);
        mApp.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE")
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        MediaServerHost.pump(300);
    }

    /** A device (eth1's address, as the server's HTTP thread reports it) asks for the description. */
    private Future<Boolean> ask(String mac, String userAgent) throws Exception {
        // The leading slash copies InetAddress.toString for an address with no host name.
        return ask(mac, userAgent, "/" + MediaServerHost.ipv4("eth1").getAddress().getHostAddress());
    }

    private Future<Boolean> ask(String mac, String userAgent, String host) throws Exception {
        MediaServer.DefaultConnectionRequest request = new MediaServer.DefaultConnectionRequest(mac,
                userAgent, host, 50000);
        // onConnectionRequest may block on the dialog, so it runs on mClient; waitEvent bounds the
        // wait at 30 seconds before mAllowed is read.
        return mClient.submit(() -> {
            mService.onConnectionRequest(request);
            request.waitEvent(30000L);
            return request.mAllowed;
        });
    }

    private static boolean soon(Callable<Boolean> condition) throws Exception {
        // Up to 50 checks with 100 ms of pumping between them, then a final check whose result is
        // returned.
        for (int i = 0; i < 50 && !condition.call(); i++) {
            MediaServerHost.pump(100);
        }
        return condition.call();
    }

    private static boolean answer(Future<Boolean> answer) throws Exception {
        // Pumps for up to 5 seconds in 50 ms steps; get then fails with a timeout if there is
        // still no answer.
        for (int i = 0; i < 100 && !answer.isDone(); i++) {
            MediaServerHost.pump(50);
        }
        return answer.get(1, TimeUnit.SECONDS);
    }

    /** Starts, as the system would, the last activity of that class the service asked for. */
    private <T extends Activity> T showDialog(Class<T> cls) throws Exception {
        Intent shown = null;
        // Drains every started activity on each pass and keeps the last one of the class, skipping
        // intents for other activities.
        for (int i = 0; i < 100 && shown == null; i++) {
            MediaServerHost.pump(50);
            for (Intent it; (it = shadowOf(mApp).getNextStartedActivity()) != null;) {
                if (it.getComponent() != null && cls.getName().equals(it.getComponent().getClassName())) {
                    shown = it;
                }
            }
        }
        assertNotNull(cls.getSimpleName() + " not started", shown);
        // setup takes the activity through create, start and resume, so its dialog is shown.
        return Robolectric.buildActivity(cls, shown).setup().get();
    }

    private String foregroundText() {
        Notification n = shadowOf(mService).getLastForegroundNotification();
        // EXTRA_TEXT of the last foreground notification, or null when there is none.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String notificationTexts() {
        StringBuilder texts = new StringBuilder();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return texts.toString();
    }

    private String config(String attribute) {
        try (Cursor c = mApp.getContentResolver().query(
                Uri.parse("content://com.samsung.android.nearby.mediaserver.config/config"),
                new String[] {"value"}, "attribute=?", new String[] {attribute}, null)) {
            // Null when the provider has no row for the attribute.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private int post(String url, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return c.getResponseCode();
    }

    private String soap(String action, String... args) throws IOException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope"
                + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
                + " xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">");
        for (int i = 0; i < args.length; i += 2) {
            // Escapes argument text with & first, so the entities added afterwards are not escaped
            // twice.
            body.append('<').append(args[i]).append('>').append(args[i + 1].replace("&", "&amp;")
                    .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"))
                    .append("</").append(args[i]).append('>');
        }
        body.append("</u:" + action + "></s:Body></s:Envelope>");
        URL control = new URL(new URL(mLocation), "/control/cds");
        HttpURLConnection c = (HttpURLConnection) control.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#" + action + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Error statuses such as SOAP faults are read from the error stream.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            // Unescapes the whole reply, with &amp; last, so nested DIDL can be matched by plain
            // regexes.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        }
    }

    private String browse(String id) throws IOException {
        // Under the ContentDirectory standard, RequestedCount 0 asks for all children, here sorted
        // by title in ascending order.
        return soap("Browse", "ObjectID", id, "BrowseFlag", "BrowseDirectChildren", "Filter", "*",
                "StartingIndex", "0", "RequestedCount", "0", "SortCriteria", "+dc:title");
    }

    /** The root's titles once they are the expected ones (the media update runs on its own). */
    private String rootTitles(String expected) throws Exception {
        String titles = null;
        // Browses the root up to 40 times, pumping 250 ms before each attempt, until the titles
        // match.
        for (int i = 0; i < 40 && !expected.equals(titles); i++) {
            MediaServerHost.pump(250);
            List<String> found = new ArrayList<>();
            // Non-greedy, so each title is captured on its own.
            for (Matcher m = Pattern.compile("<dc:title>(.*?)</dc:title>").matcher(browse("0")); m.find();) {
                found.add(m.group(1));
            }
            titles = found.toString();
        }
        return titles;
    }

    private String createObject(String title, int size) throws IOException {
        // An empty item id under the AnyContainer parent leaves the choice of container to the
        // server; size is the photo's real length.
        return soap("CreateObject", "ContainerID", "DLNA.ORG_AnyContainer", "Elements",
                "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"\" parentID=\"DLNA.ORG_AnyContainer\" restricted=\"0\"><dc:title>" + title
                + "</dc:title><upnp:class>object.item.imageItem.photo</upnp:class>"
                + "<res protocolInfo=\"http-get:*:image/jpeg:*\" size=\"" + size + "\"/></item></DIDL-Lite>");
    }

    /** The ObjectID and importUri of a CreateObject answer, once it has come. */
    private static String[] created(Future<String> response) throws Exception {
        String xml = response(response);
        Matcher id = Pattern.compile("<ObjectID>(.*?)</ObjectID>").matcher(xml);
        Matcher uri = Pattern.compile("importUri=\"([^\"]+)\"").matcher(xml);
        // The raw XML is the failure message, so a fault shows what came back.
        assertTrue(xml, id.find() && uri.find());
        return new String[] {id.group(1), uri.group(1)};
    }

    private static String fault(Future<String> response) throws Exception {
        Matcher m = Pattern.compile("<errorCode>(\\d+)</errorCode>").matcher(response(response));
        // An empty string when the answer holds no errorCode.
        return m.find() ? m.group(1) : "";
    }

    private static String response(Future<String> response) throws Exception {
        // Up to 10 seconds of pumping in 50 ms steps.
        for (int i = 0; i < 200 && !response.isDone(); i++) {
            MediaServerHost.pump(50);
        }
        return response.get(1, TimeUnit.SECONDS);
    }
}
