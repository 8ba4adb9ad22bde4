/*
 * Base class for "res" properties. The value is the content URI and the protocolInfo attribute
 * mirrors the protocol, while subclasses supply the length, stream, path and deletion. The MIME
 * type and the fourth protocolInfo field are parsed from the protocol only when first requested,
 * then cached.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import java.io.InputStream;

public abstract class ResourceProperty extends Property {
    static ResourceProtocolParser parser = ResourceProtocolParser.getParser();

    String mProtocol = "";

    String mMime = "";

    String mFeature = "";

    abstract public long getContentLength();

    abstract public InputStream getInputStream();

    abstract public void deleteContent();

    abstract public String getFilePath();

    public ResourceProperty(String uri, String protocol) {
        super("res", uri);
        mProtocol = protocol;
        // Property.setAttribute skips null or empty values, so an empty protocol leaves no
        // protocolInfo attribute while mProtocol holds "".
        setAttribute("protocolInfo", protocol);

    }

    public String getProtocol() {
        return mProtocol;
    }

    public void setUri(String uri) {
        setValue(uri);
    }

    public String getMimeType() {
        // Cached only once a non-empty value is found, so an empty parse result is tried again on
        // the next call.
        if (mMime == null || mMime.isEmpty()) {
            mMime = parser.getMimeType(getProtocol());
        }
        return mMime;
    }

    public String get4thfield() {
        // A cached "*" counts as unresolved, so that wildcard is parsed again on every call.
        if (mFeature == null || mFeature.isEmpty() || mFeature.equals("*")) {
            mFeature = parser.get4thField(getProtocol());
        }
        return mFeature;
    }
}
