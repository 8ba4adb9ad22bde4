/*
 * Makes a file-backed res property whose URL is the item's content URL from MediaServerUris; the
 * second constructor appends exInfo verbatim.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServerUris;

import java.io.File;

public class DefaultFileResourceProperty extends AbstractFileResourceProperty {

    public DefaultFileResourceProperty(ItemObject item, String protocol, File file) {
        super(MediaServerUris.getContentURL(item.getID()), protocol, file);
    }

    public DefaultFileResourceProperty(ItemObject item, String exInfo, String protocol, File file) {
        super(MediaServerUris.getContentURL(item.getID()) + exInfo, protocol, file);
    }
}
