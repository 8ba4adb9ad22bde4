/*
 * Holds one header field, either given as a name and value or parsed from a received line. A
 * parsed line that fails the checks keeps an empty name, and readers use that to drop it.
 */
package com.samsung.android.allshare.stack.upnp.http;

import com.samsung.android.allshare.stack.upnp.util.StringUtil;

/**
 * One header field. A line is split at its first colon; the name must be a token (RFC 7230 3.2),
 * so a request or status line, which holds spaces before any colon, has no name.
 */
public class HTTPHeader {
    private String mName = "";
    private String mValue = "";

    public HTTPHeader(String name, String value) {
        mName = name;
        mValue = value;
    }

    public HTTPHeader(String lineStr) {
        if (lineStr == null) {
            return;
        }
        int colon = lineStr.indexOf(':');
        // A line with no colon, or with a colon in first place, keeps the empty name.
        if (colon <= 0) {
            return;
        }
        String name = lineStr.substring(0, colon);
        for (int i = 0; i < name.length(); i++) {
            // Any space or control character rejects the line: "GET /a:b HTTP/1.1" yields the name
            // "GET /a", which holds a space.
            if (name.charAt(i) <= ' ') {
                return;
            }
        }
        mName = name;
        // Only the value is trimmed: "Host:  a:80 " gives the value "a:80", since the split is at
        // the first colon.
        mValue = lineStr.substring(colon + 1).trim();
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public boolean hasName() {
        return StringUtil.hasData(mName);
    }
}
