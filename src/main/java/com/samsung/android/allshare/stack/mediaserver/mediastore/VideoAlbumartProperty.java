/*
 * Exposes a file as an item's album-art resource, served at the album-art export URL built from
 * the parent item's ID, with format passed to the base class unchanged.
 */
package com.samsung.android.allshare.stack.mediaserver.mediastore;

import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServerUris;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.AbstractFileResourceProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;

import java.io.File;

public class VideoAlbumartProperty extends AbstractFileResourceProperty {
    public VideoAlbumartProperty(ItemObject parent, String format, File targetFile) {
        super(MediaServerUris.getContentAlbumArtExportURL(parent.getID()), format, targetFile);
    }

}
