/*
 * Stores and parses the parts that HTTP requests and responses share. Headers live in an ordered
 * list that is searched by name without regard to case. Content sits in one of three places: an
 * in-memory byte array, a caller's stream for sending, or a spooled temporary file. getContent
 * picks the file first, then the stream, then the bytes. readHeader must run before readContent,
 * since the body framing depends on the Transfer-Encoding and Content-Length headers that
 * readHeader fills in.
 */
package com.samsung.android.allshare.stack.upnp.http;

import com.samsung.android.allshare.stack.util.DLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What requests and responses share: version, header fields and content. Content is held as bytes,
 * as a stream to send, or, for a large received body, as a file in the temporary directory.
 */
public class HTTPPacket {
    private static final String TAG = "HTTPPacket";

    /**
     * Received bodies longer than this go to a temporary file instead of memory.
     */
    static final int SPOOL_THRESHOLD = 256 * 1024;
    /**
     * While a body is spooled, listeners hear of it at most this often (ms).
     */
    private static final long PROGRESS_INTERVAL = 1000;

    private String mVersion = HTTP.VERSION;
    /**
     * Stays empty until readHeader stores the first received line.
     */
    private String mFirstLine = "";
    private List<HTTPHeader> mHeaderList = new ArrayList<HTTPHeader>();
    private byte[] mContent = new byte[0];
    private InputStream mContentInput = null;
    private File mFileContent = null;
    /**
     * The count of body bytes read by the last readContent, reset to 0 when it starts.
     */
    private long mReceivedLength = 0;

    public HTTPPacket() {
    }

    protected void set(HTTPPacket packet) {
        mVersion = packet.mVersion;
        mFirstLine = packet.mFirstLine;
        // The list is new but the HTTPHeader objects in it are the same, so setHeader on an
        // existing name changes both packets; the content array, stream and file are shared too.
        mHeaderList = new ArrayList<HTTPHeader>(packet.mHeaderList);
        mContent = packet.mContent;
        mContentInput = packet.mContentInput;
        mFileContent = packet.mFileContent;
        mReceivedLength = packet.mReceivedLength;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * The first line as it was received, without its CRLF.
     */
    public String getFirstLine() {
        return mFirstLine;
    }

    /********** headers **********/

    public int getNHeaders() {
        return mHeaderList.size();
    }

    public HTTPHeader getHeader(int n) {
        // An index out of range, negative ones included, gives null rather than an exception.
        return (n >= 0 && n < mHeaderList.size()) ? mHeaderList.get(n) : null;
    }

    /**
     * The first header of that name, ignoring case, or null.
     */
    public HTTPHeader getHeader(String name) {
        for (HTTPHeader header : mHeaderList) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }

    public boolean hasHeader(String name) {
        return getHeader(name) != null;
    }

    /**
     * "" when there is no header of that name.
     */
    public String getHeaderValue(String name) {
        HTTPHeader header = getHeader(name);
        return (header != null) ? header.getValue() : "";
    }

    /**
     * Replaces the value of a header of that name (ignoring case), or adds one at the end.
     */
    public void setHeader(String name, String value) {
        HTTPHeader header = getHeader(name);
        if (header != null) {
            // Only the first header of that name changes; later duplicates keep their values.
            header.setValue(value);
        } else {
            mHeaderList.add(new HTTPHeader(name, value));
        }
    }

    /**
     * Every header as "Name: value" CRLF, in order.
     */
    public String getHeaderString() {
        StringBuilder str = new StringBuilder();
        for (HTTPHeader header : mHeaderList) {
            str.append(header.getName()).append(": ").append(header.getValue()).append(HTTP.CRLF);
        }
        return str.toString();
    }

    /**
     * The header block as text.
     */
    public String getHeader() {
        return getHeaderString();
    }

    /********** content **********/

    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    public String getContentType() {
        return getHeaderValue("Content-Type");
    }

    public void setContentLength(long len) {
        setHeader("Content-Length", Long.toString(len));
    }

    /**
     * The Content-Length header's value, 0 when it is missing or not a number.
     */
    public long getContentLength() {
        try {
            // Surrounding spaces are trimmed, so " 12 " gives 12, while "12 bytes" gives 0.
            return Long.parseLong(getHeaderValue("Content-Length").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setContent(byte[] data) {
        mContent = data;
        mContentInput = null;
        mFileContent = null;
        // Clearing the stream and the file makes getContent return these bytes, and the
        // Content-Length header is kept equal to their length.
        setContentLength(data.length);
    }

    public void setContent(String data) {
        // Encoded as UTF-8, so Content-Length counts bytes, not characters: "é" gives 2.
        setContent(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A stream to send as content; the Content-Length header, if set, tells how much of it.
     */
    public void setContentInputStream(InputStream in) {
        // Unlike setContent, this leaves the bytes and Content-Length as they are, and a spooled
        // file still takes precedence in getContent.
        mContentInput = in;
    }

    protected boolean hasContentInputStream() {
        return mContentInput != null;
    }

    protected byte[] getContentBytes() {
        return mContent;
    }

    /**
     * The content as a stream: a new one on the spooled file or the bytes, or the stream given to
     * setContentInputStream.
     */
    public InputStream getContent() {
        if (mFileContent != null) {
            try {
                // Each call opens a new stream on the file, which the caller must close; the
                // stream set by setContentInputStream is returned as is on every call.
                return new FileInputStream(mFileContent);
            } catch (IOException e) {
                DLog.w(TAG, "getContent", "getContent IOException", e);
                return null;
            }
        }
        if (mContentInput != null) {
            return mContentInput;
        }
        return new ByteArrayInputStream(mContent);
    }

    public boolean hasFileContent() {
        return mFileContent != null;
    }

    public File getFileContent() {
        return mFileContent;
    }

    /**
     * How many body bytes really arrived, which is less than the Content-Length when the peer
     * stopped early.
     */
    public long getCurrentReceviedContentLength() {
        return mReceivedLength;
    }

    /**
     * Whether the directory that received bodies are spooled to has this much usable space.
     */
    public boolean hasEnoughStorage(long size) {
        // Checks the same directory that readContent spools to, so it can tell whether a body of
        // the given size would fit there.
        return getSpoolDirectory().getUsableSpace() >= size;
    }

    private static File getSpoolDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /********** reading **********/

    /**
     * Reads a CRLF (or LF) ended line; null at the end of the stream before any byte.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int c;
        // Reads byte by byte, so no byte past the LF is consumed and the body that follows stays
        // in the stream.
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            line.write(c);
        }
        // Bytes followed by the end of the stream still form a line; only an immediate end gives
        // null.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String str = new String(line.toByteArray(), StandardCharsets.UTF_8);
        // The whole line is decoded as UTF-8 after the LF is found, so multibyte characters are
        // not split; a CR that is not last stays in the line.
        return str.endsWith("\r") ? str.substring(0, str.length() - 1) : str;
    }

    /**
     * Reads the first line and the header fields up to the empty line. False at the end of the
     * stream.
     */
    protected boolean readHeader(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null) {
            return false;
        }
        mFirstLine = line;
        // Headers from an earlier read are dropped, so a packet read twice keeps only the second
        // set.
        mHeaderList.clear();
        while ((line = readLine(in)) != null && line.length() > 0) {
            HTTPHeader header = new HTTPHeader(line);
            // Lines that HTTPHeader cannot split into a valid name are skipped, such as a
            // continuation line that starts with a space.
            if (header.hasName()) {
                mHeaderList.add(header);
            }
        }
        return true;
    }

    /**
     * Reads the body framed as RFC 7230 3.3.3 says: chunked, Content-Length, or (untilClose) up to
     * the end of the stream. A body that breaks off keeps what arrived. Once the body is spooled to
     * a file, listeners' httptRecieved is called with the first line at least once a second.
     */
    protected void readContent(InputStream in, boolean untilClose, List<Object> listeners) {
        ByteArrayOutputStream memory = new ByteArrayOutputStream();
        OutputStream fileOut = null;
        File file = null;
        long lastProgress = 0;
        boolean inChunk = false;
        mReceivedLength = 0;
        byte[] buf = new byte[64 * 1024];
        // Chunked framing wins over Content-Length when both are present.
        boolean chunked = getHeaderValue("Transfer-Encoding").toLowerCase(Locale.ENGLISH)
                .contains("chunked");
        // remain counts the bytes still to read. A value of 0 for chunked makes the loop start by
        // reading a size line, and a packet with neither header and untilClose false reads no
        // body.
        long remain = chunked ? 0 : (hasHeader("Content-Length") ? getContentLength()
                : (untilClose ? Long.MAX_VALUE : 0));

        try {
            while (true) {
                if (chunked && remain == 0) {
                    if (inChunk) {
                        readLine(in); // the CRLF after the previous chunk's data
                    }
                    String sizeLine = readLine(in);
                    if (sizeLine == null) {
                        break;
                    }
                    int ext = sizeLine.indexOf(';');
                    // The size is hex and any chunk extension after ';' is ignored: "1a;name=x"
                    // gives 26. A size that is not hex throws NumberFormatException, which ends
                    // the body.
                    remain = Long.parseLong((ext >= 0 ? sizeLine.substring(0, ext) : sizeLine).trim(), 16);
                    inChunk = true;
                    if (remain == 0) {
                        String trailer;
                        // Trailer fields after the last chunk are read up to the empty line and
                        // discarded.
                        while ((trailer = readLine(in)) != null && trailer.length() > 0) {
                        }
                        break;
                    }
                }
                if (remain <= 0) {
                    break;
                }
                // Never asks for more than the current chunk or Content-Length allows, so this
                // read takes no bytes of a following message on the same connection.
                int len = in.read(buf, 0, (int) Math.min(buf.length, remain));
                if (len < 0) {
                    break;
                }
                remain -= len;
                mReceivedLength += len;
                // The first read that would take memory past 256 KiB moves the body to a file:
                // with 200 KiB held and a 64 KiB read, 264 KiB is over the threshold, so the 200
                // KiB are copied to the file before the new bytes.
                if (file == null && memory.size() + len > SPOOL_THRESHOLD) {
                    file = File.createTempFile("http", ".tmp", getSpoolDirectory());
                    fileOut = new FileOutputStream(file);
                    memory.writeTo(fileOut);
                    // memory becomes null here, so the end of the method can tell that the body
                    // was spooled and leave mContent empty.
                    memory = null;
                }
                if (fileOut != null) {
                    fileOut.write(buf, 0, len);
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first write to the file notifies at once;
                    // each listener must be an IHTTPRequestListener.
                    if (listeners != null && now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        for (Object listener : listeners) {
                            ((IHTTPRequestListener) listener).httptRecieved(mFirstLine);
                        }
                    }
                } else {
                    memory.write(buf, 0, len);
                }
            }
        } catch (IOException | NumberFormatException e) {
            // Caught so the packet still gets whatever was read; comparing mReceivedLength with
            // the Content-Length shows the shortfall.
            DLog.w(TAG, "readContent", "body broke off after " + mReceivedLength + " bytes: " + e);
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    DLog.w(TAG, "readContent", "close IOException", e);
                }
            }
        }
        // Runs after a failure too, so a spooled file replaces any earlier content, and mContent
        // is empty whenever the body lives in the file.
        mContentInput = null;
        mFileContent = file;
        mContent = (memory != null) ? memory.toByteArray() : new byte[0];
    }

    /**
     * Deletes the spooled body, if any.
     */
    void deleteFileContent() {
        if (mFileContent != null) {
            mFileContent.delete();
        }
    }

    /**
     * The content as text when it is held in memory, "" otherwise.
     */
    protected String getContentString() {
        // A streamed or spooled body gives "", so turning a packet into text never reads or loads
        // a large body.
        return (mContentInput == null && mFileContent == null)
                ? new String(mContent, StandardCharsets.UTF_8) : "";
    }

    public void print() {
        // Logs toString(), which HTTPRequest overrides to show the whole request.
        DLog.d(TAG, "print", toString());
    }
}
