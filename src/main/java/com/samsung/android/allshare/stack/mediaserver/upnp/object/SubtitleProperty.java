/*
 * Exposes an item's subtitle file as a hidden resource, served at the item's subtitle export URL
 * for the given extension, under a fixed wildcard text protocol string.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServerUris;

import java.io.File;

public class SubtitleProperty extends AbstractFileResourceProperty implements IHidden {
    private static final String PROTOCOL = "http-get" + ':' + '*' + ':' + "text/*" + ':' + '*';

    public SubtitleProperty(ItemObject item, File resourceFile, String extension) {
        super(MediaServerUris.getContentSubtitleExportURL(item.getID(), extension), PROTOCOL,
                resourceFile);
    }
}
