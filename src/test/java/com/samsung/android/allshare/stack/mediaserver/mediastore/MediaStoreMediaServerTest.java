/*
 * Runs a MediaStoreMediaServer end to end over real HTTP and SOAP on the host's address. setUp
 * writes a photo, album art, a WAV file, a video and a subtitle under the app's files directory.
 * It indexes them into MediaStoreProvider, starts the server, and adds the Photos, Videos and
 * Music directories. Each test then sends ContentDirectory actions through soap() and helpers
 * built on it, and checks the DIDL-Lite results with regular expressions. Media is fetched with
 * plain HttpURLConnection calls. tearDown stops the server after every test, so each test starts
 * with fresh files, a fresh index and a fresh server.
 */
package com.samsung.android.allshare.stack.mediaserver.mediastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.samsung.android.allshare.stack.mediaserver.upnp.Directory;
import com.samsung.android.allshare.stack.mediaserver.upnp.IUploadItemListener;
import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.samsung.android.allshare.stack.upnp.upnp.StateVariable;
import com.samsung.android.allshare.standin.MediaStoreProvider;
import com.samsung.android.nearby.mediaserver.R;
import com.samsung.android.nearby.mediaserver.host.MediaServerHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jobs of a MediaStoreMediaServer with Photos, Videos and Music over the MediaStore
 * stand-in, inside the network namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreMediaServerTest {
    /**
     * A one-cue SRT file. The routes test expects the subtitle URL to return exactly these bytes.
     */
    private static final String SRT = "1\n00:00:00,000 --> 00:00:01,000\nhello\n";

    private MediaStoreMediaServer mServer;
    private File mMedia;
    private String mHost;
    /**
     * Read by the upload listener on every request. Setting it to false in a test makes the
     * listener reject later CreateObject uploads.
     */
    private boolean mAllowUploads = true;

    @Before
    public void setUp() throws Exception {
        // The server's URLs are built from this address, so the test fails early if the address is
        // not available.
        InterfaceAddress eth0 = MediaServerHost.namespaceAddress();
        assertNotNull("must run inside the project's network namespace", eth0);
        mHost = eth0.getAddress().getHostAddress();

        Context context = RuntimeEnvironment.getApplication();
        mMedia = new File(context.getFilesDir(), "media");
        File album = new File(mMedia, "Album");
        album.mkdirs();
        // beach.jpg is 800x600, so the thumbnail and small-image checks in routes can test that
        // the aspect ratio is kept. Folder.jpg in Album is the art that routes expects for
        // song.wav.
        writeImage(new File(mMedia, "beach.jpg"), 800, 600);
        writeImage(new File(album, "Folder.jpg"), 100, 100);
        writeWav(new File(album, "song.wav"));
        Files.write(new File(mMedia, "clip.mp4").toPath(), new byte[1000]);
        Files.write(new File(mMedia, "clip.srt").toPath(), SRT.getBytes());
        // The files must be indexed before the directories below query MediaStore.
        MediaStoreProvider.index(context, mMedia);

        mServer = new MediaStoreMediaServer(context);
        mServer.initailize(R.raw.description, R.raw.cds, R.raw.cms, "Media test", "uuid:media-test");
        // Answers every upload request at once with allow or reject, according to mAllowUploads.
        mServer.setOnUploadItemListener(new IUploadItemListener() {
            public void onRequested(UploadRequest request) {
                if (mAllowUploads)
                    mServer.allowUploadRequest(request);
                else
                    mServer.rejectUploadRequest(request);
            }
            public void onFinished(UploadRequest request, ItemObject item, File file) {
            }
            public void onFailed(UploadRequest request) {
            }
        });
        // The directories are added after start, so the server must accept containers added while
        // running.
        assertTrue(mServer.start());
        mServer.addMediaDirectory(new MediaStoreDirectory(mServer, "Photos",
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        mServer.addMediaDirectory(new MediaStoreDirectory(mServer, "Videos",
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        mServer.addMediaDirectory(new MediaStoreDirectory(mServer, "Music",
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "is_music = 1"));
    }

    @After
    public void tearDown() {
        if (mServer != null)
            mServer.stop(false);
    }

    @Test
    public void browse() throws Exception {
        // Sorting with +dc:title gives Music, Photos, Videos. The descending page with start 1 and
        // count 1 is Videos, Photos, Music, so it returns only Photos. TotalMatches still reports
        // all 3 children, not the page size.
        String root = browse("0", "BrowseDirectChildren", "*", "+dc:title", 0, 0);
        assertEquals(list("Music", "Photos", "Videos"), values(root, "dc:title"));
        String page = browse("0", "BrowseDirectChildren", "*", "-dc:title", 1, 1);
        assertEquals(list("Photos"), values(page, "dc:title"));
        assertEquals("3", value(page, "TotalMatches"));
        // The Photos container's metadata must report one child.
        assertTrue(browse("images", "BrowseMetadata", "*", "", 0, 0).contains("childCount=\"1\""));

        String photos = browse("images", "BrowseDirectChildren", "*", "", 0, 1);
        assertEquals(list("beach"), values(photos, "dc:title"));
        // dc:date must begin with a yyyy-mm-dd date.
        assertTrue(photos.matches("(?s).*<dc:date>\\d{4}-\\d\\d-\\d\\d.*"));
        assertTrue(photos.contains("protocolInfo=\"http-get:*:image/jpeg:"));
        assertTrue(photos.contains("resolution=\"800x600\""));
        // The photo's thumbnail link must contain its own item id.
        assertTrue(photos.contains("/media/thumb/" + itemId(photos)));
        // The res size must equal the byte length of beach.jpg on disk.
        assertTrue(photos.contains("size=\"" + new File(mMedia, "beach.jpg").length() + "\""));
        // A filter of only dc:title must remove res elements from the result.
        String music = browse("audio", "BrowseDirectChildren", "dc:title", "", 0, 0);
        assertEquals(list("song"), values(music, "dc:title"));
        assertFalse(music.contains("<res"));
    }

    @Test
    public void search() throws Exception {
        // "*" matches every container and item, sorted by title. Capitals sort before lower case,
        // so the three containers come first.
        assertEquals(list("Music", "Photos", "Videos", "beach", "clip", "song"),
                values(search("*"), "dc:title"));
        String song = itemId(browse("audio", "BrowseDirectChildren", "*", "", 0, 0));
        assertEquals(list("song"), values(search("@id = \"" + song + "\""), "dc:title"));
        // Both tests ignore case: "Song" equals "song" and "EAC" is contained in "beach", so the
        // or-expression returns both items.
        assertEquals(list("beach", "song"), values(search(
                "dc:title = \"Song\" or dc:title contains \"EAC\""), "dc:title"));
        assertEquals(list("song"), values(search(
                "upnp:class derivedfrom \"object.item.audioItem\""), "dc:title"));
        // Grouped and chained conditions: items other than beach and song leave only clip.
        assertEquals(list("clip"), values(search(
                "(upnp:class derivedfrom \"object.item\" and dc:title != \"beach\") and @id != \"" + song + "\""),
                "dc:title"));
        // A criteria that ends after "=" must return a fault, not results.
        assertEquals("708", fault(soap("Search", "ContainerID", "0", "SearchCriteria",
                "dc:title = ", "Filter", "*", "StartingIndex", "0", "RequestedCount", "0",
                "SortCriteria", "")));
    }

    @Test
    public void nestedOrSpacedCriteria() throws Exception {
        // Redundant parentheses and a trailing space must not change how the criteria is parsed.
        assertEquals(list("song"), values(search("((dc:title = \"song\"))"), "dc:title"));
        assertEquals(list("song"), values(search("dc:title = \"song\" "), "dc:title"));
    }

    @Test
    public void firstSortCriterionLeads() throws Exception {
        // With both keys ascending, the order is the same as the first key alone, so the title
        // must decide the order before the class does.
        String found = unescape(soap("Search", "ContainerID", "0", "SearchCriteria", "*",
                "Filter", "*", "StartingIndex", "0", "RequestedCount", "0",
                "SortCriteria", "+dc:title,+upnp:class"));
        assertEquals(list("Music", "Photos", "Videos", "beach", "clip", "song"),
                values(found, "dc:title"));
    }

    @Test
    public void streaming() throws Exception {
        // The GET, HEAD and Range checks all use the image's own res URL.
        String url = resUrl(browse("images", "BrowseDirectChildren", "*", "", 0, 0), "image/jpeg");
        byte[] file = Files.readAllBytes(new File(mMedia, "beach.jpg").toPath());
        HttpURLConnection get = http("GET", url, null, null);
        assertEquals(200, get.getResponseCode());
        assertEquals("image/jpeg", get.getContentType());
        assertArrayEquals(file, read(get));
        HttpURLConnection head = http("HEAD", url, null, null);
        assertEquals(200, head.getResponseCode());
        assertEquals(file.length, head.getContentLengthLong());
        // Ranges are inclusive: "bytes=10-19" is ten bytes, matching copyOfRange(file, 10, 20).
        // The reply must be 206 with the total length after the slash.
        HttpURLConnection range = http("GET", url, "bytes=10-19", null);
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 10-19/" + file.length, range.getHeaderField("Content-Range"));
        assertArrayEquals(java.util.Arrays.copyOfRange(file, 10, 20), read(range));
        // Adding a digit to the URL turns it into an id that does not exist, which must give 404.
        assertEquals(404, http("GET", url + "0", null, null).getResponseCode());
    }

    @Test
    public void routes() throws Exception {
        String base = "http://" + mHost + ":" + mServer.getHTTPPort() + "/media/";
        String photo = itemId(browse("images", "BrowseDirectChildren", "*", "", 0, 0));
        // The 800x600 photo becomes a 160x120 thumbnail with the same 4:3 ratio. The small version
        // is 512 wide.
        Bitmap thumb = bitmap(http("GET", base + "thumb/" + photo, null, null));
        assertEquals(160, thumb.getWidth());
        assertEquals(120, thumb.getHeight());
        Bitmap small = bitmap(http("GET", base + "small/" + photo, null, null));
        assertEquals(512, small.getWidth());
        String song = itemId(browse("audio", "BrowseDirectChildren", "*", "", 0, 0));
        // The song's art is Album/Folder.jpg, unscaled at 100 pixels wide.
        Bitmap art = bitmap(http("GET", base + "albumart/" + song, null, null));
        assertEquals(100, art.getWidth());
        String video = browse("video", "BrowseDirectChildren", "*", "", 0, 0);
        String subtitle = value(video, "sec:CaptionInfo");
        assertTrue(subtitle.endsWith("/media/subtitle/" + itemId(video) + ".srt"));
        assertEquals(SRT, new String(read(http("GET", subtitle, null, null))));
        // The request header is added after http() returns. This works because a HEAD request
        // without a body does not connect until getHeaderField.
        HttpURLConnection caption = http("HEAD", base + itemId(video), null, null);
        caption.setRequestProperty("getCaptionInfo.sec", "1");
        assertEquals(subtitle, caption.getHeaderField("CaptionInfo.sec"));
    }

    @Test
    public void upload() throws Exception {
        byte[] photo = Files.readAllBytes(new File(mMedia, "beach.jpg").toPath());
        File uploads = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Registers the file system statistics the server sees for the upload directory, so its
        // free-space check has known values.
        ShadowStatFs.registerStats(uploads, 1000, 1000, 1000);
        int before = Integer.parseInt(value(soap("GetSystemUpdateID"), "Id"));
        // createObject returns the new ObjectID and importUri. One copy is uploaded to the
        // importUri, and the other is posted to /media/<ObjectID>.
        String[] streamed = createObject("streamed", photo.length);
        assertEquals(200, http("POST", streamed[1], null, photo).getResponseCode());
        String[] posted = createObject("posted", photo.length);
        String httpUrl = "http://" + mHost + ":" + mServer.getHTTPPort() + "/media/" + posted[0];
        assertEquals(200, http("POST", httpUrl, null, photo).getResponseCode());
        for (String[] item : new String[][] { streamed, posted }) {
            String url = resUrl(browse(item[0], "BrowseMetadata", "*", "", 0, 0), "image/jpeg");
            assertArrayEquals(photo, read(http("GET", url, null, null)));
        }
        // The upload made through the importUri is stored under the item's title with a .jpg
        // extension.
        assertArrayEquals(photo, Files.readAllBytes(new File(uploads, "streamed.jpg").toPath()));

        assertEquals("", fault(soap("DestroyObject", "ObjectID", streamed[0])));
        // After DestroyObject, browsing the id must fault, and the stored file must be gone.
        assertEquals("701", fault(soap("Browse", "ObjectID", streamed[0], "BrowseFlag",
                "BrowseMetadata", "Filter", "*", "StartingIndex", "0", "RequestedCount", "0",
                "SortCriteria", "")));
        assertFalse(new File(uploads, "streamed.jpg").exists());
        int after = Integer.parseInt(value(soap("GetSystemUpdateID"), "Id"));
        // The test expects exactly three SystemUpdateID increments for the two creations, their
        // uploads and the destroy between the two reads.
        assertEquals(before + 3, after);
        StateVariable evented = mServer.getService("urn:schemas-upnp-org:service:ContentDirectory:1")
                .getStateVariable("SystemUpdateID");
        // The evented variable may update later. Each round sleeps real time and advances the
        // Robolectric clock, so delayed work on either clock can run. The loop stops after 50
        // rounds, about five seconds.
        for (int i = 0; i < 50 && !evented.getValue().equals("" + after); i++) {
            Thread.sleep(100);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        assertEquals("" + after, evented.getValue());

        mAllowUploads = false;
        // Once the listener rejects uploads, CreateObject must return a fault.
        assertEquals("402", fault(soap("CreateObject", "ContainerID", "DLNA.ORG_AnyContainer",
                "Elements", didl("refused", 10))));
        // Creating in container "0" must also return a fault when uploads are rejected.
        assertEquals("713", fault(soap("CreateObject", "ContainerID", "0",
                "Elements", didl("elsewhere", 10))));
    }

    @Test
    public void uploadKeepsItsDate() throws Exception {
        ShadowStatFs.registerStats(mServer.getUploadPath(), 1000, 1000, 1000);
        // Adds a dc:date after the title, and the Result must return it unchanged.
        String result = value(soap("CreateObject", "ContainerID", "DLNA.ORG_AnyContainer",
                "Elements", didl("dated", 10).replace("</dc:title>",
                        "</dc:title><dc:date>2024-05-01</dc:date>")), "Result");
        assertTrue(result, result.contains("<dc:date>2024-05-01</dc:date>"));
    }

    @Test
    public void uploadThatCannotBeStoredFails() throws Exception {
        File uploads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "uploads");
        uploads.mkdirs();
        assertTrue(mServer.setUploadPath(uploads));
        ShadowStatFs.registerStats(uploads, 1000, 1000, 1000);
        // Registers a 10-byte item and then opens a raw socket. HttpURLConnection cannot send a
        // Content-Length of 2^50 that does not match its body.
        String huge = createObject("huge", 10)[0];
        try (Socket s = new Socket(mHost, mServer.getHTTPPort())) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(("POST /media/" + huge + " HTTP/1.1\r\nHOST: " + mHost
                    + "\r\nContent-Length: " + (1L << 50) + "\r\n\r\nstart").getBytes("UTF-8"));
            // Closing the output side lets the server see the end of the short body. readAllBytes
            // then returns once the server closes the connection.
            s.shutdownOutput();
            String answer = new String(s.getInputStream().readAllBytes(), "UTF-8");
            assertTrue(answer, answer.startsWith("HTTP/1.1 400"));
        }

        String lost = createObject("lost", 300000)[0];
        // The upload directory is replaced by a plain file of the same name, so the 300000-byte
        // upload has no place to be stored and must give 400.
        assertTrue(uploads.delete() && uploads.createNewFile());
        String url = "http://" + mHost + ":" + mServer.getHTTPPort() + "/media/" + lost;
        assertEquals(400, http("POST", url, null, new byte[300000]).getResponseCode());
    }

    @Test
    public void directoryFollowsTheStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Directory photos = mServer.findDirectoryByID("images");
        // The same object is kept so that update() can be shown to reuse it rather than rebuild
        // it.
        ItemObject beach = photos.getItems().iterator().next();
        writeImage(new File(mMedia, "dune.jpg"), 10, 10);
        MediaStoreProvider.index(context, mMedia);
        assertTrue(photos.update());
        assertEquals(2, photos.getItems().size());
        // After the update adds dune, beach must be the identical instance.
        assertSame(beach, photos.getItemByID(beach.getID()));
        // Deleting the beach row must remove it from the directory on the next update.
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "title = ?", new String[] { "beach" });
        assertTrue(photos.update());
        assertEquals(list("dune"), values(browse("images", "BrowseDirectChildren", "*", "", 0, 0),
                "dc:title"));
    }

    /**
     * Sends CreateObject into DLNA.ORG_AnyContainer. The importUri is read from the still-escaped
     * Result, because value() unescapes only the matched text.
     */
    private String[] createObject(String title, int size) throws IOException {
        String response = soap("CreateObject", "ContainerID", "DLNA.ORG_AnyContainer",
                "Elements", didl(title, size));
        String result = value(response, "Result");
        Matcher m = Pattern.compile("importUri=\"([^\"]+)\"").matcher(result);
        assertTrue(result, m.find());
        return new String[] { value(response, "ObjectID"), m.group(1) };
    }

    /**
     * Builds a photo item with an empty id. The size becomes the res size attribute, and the tests
     * set it to the number of bytes they plan to upload.
     */
    private static String didl(String title, int size) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"\" parentID=\"DLNA.ORG_AnyContainer\" restricted=\"0\">"
                + "<dc:title>" + title + "</dc:title><upnp:class>object.item.imageItem.photo"
                + "</upnp:class><res protocolInfo=\"http-get:*:image/jpeg:*\" size=\"" + size
                + "\"/></item></DIDL-Lite>";
    }

    /**
     * Fails the test on any SOAP fault. It returns the whole response unescaped, so the DIDL
     * inside Result can be matched as plain XML.
     */
    private String browse(String id, String flag, String filter, String sort, int start,
            int count) throws IOException {
        String response = soap("Browse", "ObjectID", id, "BrowseFlag", flag, "Filter", filter,
                "StartingIndex", "" + start, "RequestedCount", "" + count, "SortCriteria", sort);
        assertEquals(response, "", fault(response));
        return unescape(response);
    }

    private String search(String criteria) throws IOException {
        String response = soap("Search", "ContainerID", "0", "SearchCriteria", criteria,
                "Filter", "*", "StartingIndex", "0", "RequestedCount", "0",
                "SortCriteria", "+dc:title");
        assertEquals(response, "", fault(response));
        return unescape(response);
    }

    private static String unescape(String xml) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<". Exactly one level of
        // escaping is removed.
        return xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&");
    }

    /**
     * args alternates argument names and values; for example, "ObjectID", "0" gives
     * <ObjectID>0</ObjectID>. An odd number of args throws ArrayIndexOutOfBoundsException.
     */
    private String soap(String action, String... args) throws IOException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope"
                + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">");
        for (int i = 0; i < args.length; i += 2)
            body.append('<').append(args[i]).append('>').append(escape(args[i + 1]))
                    .append("</").append(args[i]).append('>');
        body.append("</u:" + action + "></s:Body></s:Envelope>");
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + mHost + ":"
                + mServer.getHTTPPort() + "/control/cds").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION",
                "\"urn:schemas-upnp-org:service:ContentDirectory:1#" + action + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // A SOAP fault comes with a status of 400 or higher. getInputStream would throw for it, so
        // the error stream is read instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), "UTF-8");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String fault(String response) {
        Matcher m = Pattern.compile("<errorCode>(\\d+)</errorCode>").matcher(response);
        return m.find() ? m.group(1) : "";
    }

    private static String value(String xml, String tag) {
        // DOTALL lets the value span lines, as a Result with DIDL can. The match is unescaped once
        // before it is returned.
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        assertTrue(tag + " in " + xml, m.find());
        return unescape(m.group(1));
    }

    private static List<String> values(String xml, String tag) {
        List<String> found = new ArrayList<String>();
        // Without DOTALL, only values on a single line are collected, in document order.
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
        while (m.find())
            found.add(m.group(1));
        return found;
    }

    private static String itemId(String didl) {
        // Takes the id of the first item element. The search is case-sensitive, so the parentID
        // attribute is not matched.
        Matcher m = Pattern.compile("<item [^>]*id=\"([^\"]+)\"").matcher(didl);
        assertTrue(didl, m.find());
        return m.group(1);
    }

    private static List<String> list(String... values) {
        return java.util.Arrays.asList(values);
    }

    /** The URL of the first res whose protocolInfo's type starts with type. */
    private static String resUrl(String didl, String type) {
        // Only http-get res elements of this MIME type match; for example, "image/jpeg" matches a
        // protocolInfo that starts with "http-get:*:image/jpeg".
        Matcher m = Pattern.compile("<res [^>]*protocolInfo=\"http-get:\\*:" + Pattern.quote(type)
                + "[^>]*>([^<]+)</res>").matcher(didl);
        assertTrue(didl, m.find());
        return m.group(1);
    }

    private static HttpURLConnection http(String method, String url, String range, byte[] body)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (range != null)
            c.setRequestProperty("Range", range);
        if (body != null) {
            c.setDoOutput(true);
            // The exact length is fixed before writing, so the body is sent with a Content-Length
            // header instead of being buffered or chunked.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // Without a body, the connection is not yet made here. Headers can still be set until a
        // response is read.
        return c;
    }

    private static byte[] read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static Bitmap bitmap(HttpURLConnection c) throws IOException {
        assertEquals(200, c.getResponseCode());
        byte[] bytes = read(c);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static void writeImage(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills the whole bitmap with one color before it is compressed to JPEG at quality 90.
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** One second of 8 kHz, 8-bit mono silence. */
    private static void writeWav(File file) throws IOException {
        int samples = 8000;
        // A 44-byte RIFF/WAVE header followed by 8000 one-byte samples.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data length. The fmt chunk is 16 bytes: PCM format 1, 1
        // channel, 8000 Hz, 8000 bytes per second, block align 1 and 8 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++)
            b.put((byte) 128);
        Files.write(file.toPath(), b.array());
    }

    @Test
    public void setIconAfterTheContextIsCollectedDoesNotThrow() throws Exception {
        MediaStoreMediaServer server = new MediaStoreMediaServer(
                new ContextWrapper(RuntimeEnvironment.getApplication()));
        // Runs GC until getContentResolver returns null, up to 50 rounds, and then asserts that it
        // did.
        for (int i = 0; i < 50 && server.getContentResolver() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(server.getContentResolver());
        // The test passes if setIcon returns without throwing once the resolver is gone.
        server.setIcon(R.raw.ic_hhp_micro, MediaServer.ICON_TYPE.MACROICON_PNG);
    }
}
