/*
 * Replaces the native streaming calls with JDK code. StartStreamingServer creates one HttpServer
 * with daemon threads on a port the OS picks, kept in sServer until StopStreamingServer, and
 * GetStreamingPort fails until it exists. Every request goes through handle, which passes GET and
 * HEAD to send and POST to receive. SetDownloadUri must come before its POST, which consumes the
 * entry once, and TerminateCore drops pending ones. A suffix range such as bytes=-500 on a
 * 1000-byte file is served as bytes 500-999.
 */
package com.samsung.android.allshare.standin;

import com.samsung.android.allshare.dms.DMSItem;
import com.samsung.android.allshare.dms.DMSStreamingNativeAPI;
import com.samsung.android.allshare.dms.DmsStreaming;
import com.samsung.android.allshare.dms.PortID;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the native streaming library (libasf_mediaserver), which does not exist here: a
 * Robolectric shadow of DMSStreamingNativeAPI, listed in robolectric.properties. It really serves:
 * an HTTP server on a free port (the JDK's own); GET and HEAD of a path ask
 * DmsStreaming.onRequestReceived(path) and send file_path as mime_type, honouring one byte range
 * (206, or 416 when it lies outside the file); a POST to a path registered by SetDownloadUri is
 * written to its file, reported through onFileReceiveProgressUpdated, then onFileReceiveCompleted
 * or onFileReceiveFailed. The remote-viewfinder calls are a plain stand-in: no session exists.
 */
@Implements(DMSStreamingNativeAPI.class)
public class ShadowDMSStreamingNativeAPI {
    private static final int SUCCESS = 0;
    private static final int COMMON_FAIL = 1;

    private static HttpServer sServer = null;
    /** Path registered by SetDownloadUri -> {file path, expected size}. */
    private static final Map<String, Object[]> sDownloads = new ConcurrentHashMap<>();

    @Implementation
    protected static int InitializeCore() {
        return SUCCESS;
    }

    @Implementation
    protected static int TerminateCore() {
        sDownloads.clear();
        return SUCCESS;
    }

    @Implementation
    protected static synchronized int StartStreamingServer() {
        if (sServer != null)
            return SUCCESS;
        try {
            sServer = HttpServer.create(new InetSocketAddress(0), 16);
        } catch (IOException e) {
            return COMMON_FAIL;
        }
        sServer.createContext("/", ShadowDMSStreamingNativeAPI::handle);
        sServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "streaming stand-in");
            t.setDaemon(true);
            return t;
        }));
        sServer.start();
        return SUCCESS;
    }

    @Implementation
    protected static synchronized int StopStreamingServer() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
        return SUCCESS;
    }

    @Implementation
    protected static synchronized int GetStreamingPort(String ipaddress, PortID port_number) {
        if (sServer == null)
            return COMMON_FAIL;
        port_number.port_number = sServer.getAddress().getPort();
        return SUCCESS;
    }

    @Implementation
    protected static int SetDownloadUri(String uri_value, String filepath_value, long filesize) {
        sDownloads.put(uri_value, new Object[] { filepath_value, filesize });
        return SUCCESS;
    }

    @Implementation
    protected static void StartRvfSessionListener() {
    }

    @Implementation
    protected static void StopRvfSessionListener() {
    }

    @Implementation
    protected static boolean DoesRvfSessionExist() {
        return false;
    }

    @Implementation
    protected static void OnStartRecording() {
    }

    @Implementation
    protected static void OnStopRecording() {
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            if ("POST".equals(method)) {
                receive(ex, path);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                send(ex, path, "HEAD".equals(method));
            } else {
                ex.sendResponseHeaders(405, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String path, boolean head) throws IOException {
        DMSItem item = DmsStreaming.onRequestReceived(path);
        File file = item == null || item.file_path == null ? null : new File(item.file_path);
        if (file == null || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long total = file.length();
        long first = 0;
        long last = total - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring(6).trim().split("-", 2);
            try {
                if (ends[0].isEmpty()) {
                    first = Math.max(0, total - Long.parseLong(ends[1].trim()));
                } else {
                    first = Long.parseLong(ends[0].trim());
                    if (ends.length > 1 && !ends[1].trim().isEmpty())
                        last = Math.min(last, Long.parseLong(ends[1].trim()));
                }
            } catch (NumberFormatException e) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            if (first > last) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + total);
        }
        long length = last - first + 1;
        ex.getResponseHeaders().set("Content-Type", item.mime_type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            OutputStream out = ex.getResponseBody();
            in.seek(first);
            byte[] buf = new byte[64 * 1024];
            while (length > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0)
                    break;
                out.write(buf, 0, n);
                length -= n;
            }
        }
    }

    private static void receive(HttpExchange ex, String path) throws IOException {
        Object[] target = sDownloads.remove(path);
        if (target == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String filePath = (String) target[0];
        long size = (Long) target[1];
        String lengthHeader = ex.getRequestHeaders().getFirst("Content-Length");
        long total = lengthHeader != null ? Long.parseLong(lengthHeader) : size;
        long received = 0;
        boolean ok;
        try (InputStream in = ex.getRequestBody();
                FileOutputStream out = new FileOutputStream(filePath)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                received += n;
                DmsStreaming.onFileReceiveProgressUpdated(path, filePath, received, total);
            }
            ok = total <= 0 || received == total;
        } catch (IOException e) {
            ok = false;
        }
        if (ok) {
            DmsStreaming.onFileReceiveCompleted(path, filePath);
            ex.sendResponseHeaders(200, -1);
        } else {
            new File(filePath).delete();
            DmsStreaming.onFileReceiveFailed(path, filePath);
            ex.sendResponseHeaders(500, -1);
        }
    }
}
