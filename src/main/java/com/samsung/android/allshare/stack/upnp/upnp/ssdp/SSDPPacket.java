/*
 * Wraps one received SSDP datagram and reads its HTTP-style header fields on demand. getDataString
 * decodes the payload bytes once and caches the string. Each header getter first looks in a
 * name-to-value map. On a miss it parses that string with getValue, which stores every header it
 * passes into the same map for later lookups. isAlive, isByeBye, isDiscover and isPMRDevice hand
 * raw header values to the NT, NTS, MAN and ST helpers, and isValid checks the request line and
 * MX.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import com.samsung.android.allshare.stack.upnp.http.HTTPHeader;
import com.samsung.android.allshare.stack.upnp.upnp.device.MAN;
import com.samsung.android.allshare.stack.upnp.upnp.device.NT;
import com.samsung.android.allshare.stack.upnp.upnp.device.NTS;
import com.samsung.android.allshare.stack.upnp.upnp.device.ST;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.Locale;

public class SSDPPacket {

    /**
     * Holds the received bytes; the protected constructor leaves it null, and getDataString then
     * returns null.
     */
    private DatagramPacket mDgmPacket = null;

    /**
     * Decoded payload, cached by the first successful getDataString call.
     */
    private String mPacketString;

    /**
     * Filled by getValue with each header it parses, keyed by the name exactly as it appears in
     * the packet. The getters look up fixed spellings, so a header sent in another letter case is
     * not found in the map and the payload is parsed again.
     */
    private HashMap<String, String> mHeaderDataMap;

    protected long mTimeStamp;

    protected NetworkInterface mLocalBoundInterface;

    private static final String TAG = "SSDPPacket";

    public SSDPPacket(byte[] buf, int length) {
        mDgmPacket = new DatagramPacket(buf, length);
        mHeaderDataMap = new HashMap<>();
    }

    protected SSDPPacket() {
        mDgmPacket = null;
    }

    public DatagramPacket getDatagramPacket() {
        return mDgmPacket;
    }

    public void setTimeStamp(long value) {
        mTimeStamp = value;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public NetworkInterface getNetworkInterface() {
        return mLocalBoundInterface;
    }

    public void setNetworkInterface(NetworkInterface ni) {
        mLocalBoundInterface = ni;
    }

    public InetAddress getRemoteAddress() {
        return this.getDatagramPacket().getAddress();
    }

    public int getRemotePort() {
        return this.getDatagramPacket().getPort();
    }

    /**
     * Decodes the first getLength() bytes of the buffer with the platform default charset and
     * caches the result. A NullPointerException yields "" and caches nothing, so the next call
     * tries again.
     */
    public String getDataString() {
        if (mPacketString != null) {
            return mPacketString;
        }

        DatagramPacket dgmPacket = this.getDatagramPacket();
        if (null == dgmPacket) {
            return null;
        }

        try {
            int packetLen = dgmPacket.getLength();
            mPacketString = new String(dgmPacket.getData(), 0, packetLen);
        } catch (NullPointerException e) {
            DLog.w(TAG, "getDataString", "getDataString - Nullpointer", e);
            return "";
        }

        return mPacketString;
    }

    /**
     * Scans the headers of data with a line reader and returns the value for name. The result is
     * "" when the header is absent or when closing the reader fails.
     */
    public String getValue(String data, String name) {
        String retValue = "";
        StringReader strReader = new StringReader(data);
        LineNumberReader lineReader = new LineNumberReader(strReader, 1024);
        retValue = getValue(lineReader, name);
        try {
        	lineReader.close();
        } catch (IOException e) {
            DLog.w(TAG, "getValue", "getValue  : IOException ", e);
        	return "";
        }
        return retValue;
    }

    /**
     * Returns -1 when the header is missing (its value is then "") or is not a decimal integer;
     * "MX: 3" gives 3 and "MX: abc" gives -1.
     */
    public int getIntegerValue(String data, String name) {
        int intValue = -1;
        String strValue = getValue(data, name);

        try {
            intValue = Integer.parseInt(strValue);
        } catch (Exception e) {
        }

        return intValue;
    }

    /**
     * Name matching ignores case. Reading stops at end of input or at the first empty line, which
     * is the blank line that ends an HTTP header block, so body text is never parsed. If a name
     * appears twice the later value wins, because the loop keeps scanning after a match.
     */
    public String getValue(LineNumberReader reader, String name) {
        String upperName = name.toUpperCase(Locale.ENGLISH);
        String retValue = "";

        try {
            String lineStr = reader.readLine();
            while (lineStr != null && 0 < lineStr.length()) {
                HTTPHeader header = new HTTPHeader(lineStr);
                // A line without a header name is skipped rather than ending the scan.
                if (!header.hasName()) {
                    lineStr = reader.readLine();
                    continue;
                }

                String hName = header.getName();
                String hValue = header.getValue();

                // Every header seen is cached, not only the one requested, so one parse fills the
                // map for the other getters.
                mHeaderDataMap.put(hName, hValue);
                String upperLineName = hName.toUpperCase(Locale.ENGLISH);
                if (upperLineName.equals(upperName)) {
                    retValue = hValue;
                }
                lineStr = reader.readLine();
            }
        } catch (IOException ioe) {
            DLog.w(TAG, "getValue", "gatValue - IOException", ioe);
            return "";
        }
        return retValue;
    }

    /**
     * Each getter below follows this pattern: it tries the map first, then parses the whole
     * payload, which also fills the map.
     */
    public String getHost() {
        String value = mHeaderDataMap.get("HOST");
        if (value != null) {
            return value;
        }

        return getValue(getDataString(), "HOST");
    }

    public String getCacheControl() {
        String value = mHeaderDataMap.get("Cache-Control");
        if (value != null) {
            return value;
        }

        return getValue(getDataString(), "Cache-Control");
    }

    public String getLocation() {
        String value = mHeaderDataMap.get("LOCATION");
        if (value != null) {
            return value;
        }

        return getValue(getDataString(), "LOCATION");
    }

    public String getMAN() {
        String value = mHeaderDataMap.get("MAN");
        if (value != null) {
            return value;
        }

        return getValue(getDataString(), "MAN");
    }

    public String getST() {
        String value = mHeaderDataMap.get("ST");
        if (value != null) {
            return value;
        }

        return getValue(getDataString(), "ST");
    }

    public String getNT() {
        String value = mHeaderDataMap.get("NT");
        if (value != null) {
            return value;
        }

        return getValue(getDataString(), "NT");
    }

    public String getNTS() {
        String value = mHeaderDataMap.get("NTS");
        if (value != null) {
            return value;
        }

        return getValue(getDataString(), "NTS");
    }

    public String getUSN() {
        String value = mHeaderDataMap.get("USN");
        if (value != null) {
            return value;
        }

        return getValue(getDataString(), "USN");
    }

    /**
     * A cached value that is not a number gives -1, the same as getIntegerValue returns on the
     * uncached path.
     */
    public int getMX() {
        String value = mHeaderDataMap.get("MX");
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return -1;
            }
        }

        return getIntegerValue(getDataString(), "MX");
    }

    /**
     * Returns the first line of the payload, such as "M-SEARCH * HTTP/1.1". It is null for an
     * empty payload and stays "" if reading fails.
     */
    public String getMSearch() {
        String retStr = "";
        StringReader strReader = new StringReader(getDataString());
        LineNumberReader lineReader = new LineNumberReader(strReader, 1024);

        try {
            retStr = lineReader.readLine();
        } catch (IOException e) {
            DLog.w(TAG, "getMSearch", " getMSearch - IOException(1)", e);
        } finally {
            try {
                if (strReader != null) {
                    strReader.close();
                }
                
                if (lineReader != null) {
                    lineReader.close();
                }
            } catch (IOException e) {
                DLog.w(TAG, "getMSearch", " getMSearch - IOException(2)", e);
            }
        }

        return retStr;
    }

    public InetAddress getHostInetAddress() {
        String host = getHost();
        String addrStr = "127.0.0.1";
        int colonIndex = host.lastIndexOf(":");
        if (0 <= colonIndex) {
            addrStr = host.substring(0, colonIndex);
            if (addrStr.charAt(0) == '[') {
                addrStr = addrStr.substring(1, addrStr.length());
            }

            if (addrStr.charAt(addrStr.length() - 1) == ']') {
                addrStr = addrStr.substring(0, addrStr.length() - 1);
            }
            
        }

        // The socket address resolves the text, so a host name causes a lookup; if resolution
        // fails, getAddress returns null.
        InetSocketAddress isockaddr = new InetSocketAddress(addrStr, 0);
        return isockaddr.getAddress();
    }

    public boolean isPMRDevice() {
        return (NT.isPMRDevice(getNT()) || ST.isPMRDevice(getST()));
    }

    public boolean isDiscover() {
        return MAN.isDiscover(getMAN());
    }

    public boolean isAlive() {
        return NTS.isAlive(getNTS());
    }

    public boolean isByeBye() {
        return NTS.isByeBye(getNTS());
    }

    /**
     * Reads the Cache-Control header, written by SSDPResponse as "max-age=1800", and hands it to
     * SSDP.getLeaseTime.
     */
    public int getLeaseTime() {
        return SSDP.getLeaseTime(getCacheControl());
    }

    /**
     * Valid only when the first line contains "*" and "1.1" and MX parses to zero or more.
     * "M-SEARCH * HTTP/1.1" with "MX: 3" passes; a missing MX gives -1 and fails.
     */
    public boolean isValid() {
        String firstLine = getMSearch();
        if (firstLine == null) {
            return false;
        }

        if (!firstLine.contains("*")
                || !firstLine.contains("1.1")
                || getMX() < 0) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return getDataString();
    }
}
