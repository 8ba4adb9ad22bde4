/*
 * Exposes a file as an item's small-content resource, served at the export URL built from the
 * parent item's ID, with the tag passed to the base class unchanged.
 */
package com.samsung.android.allshare.stack.mediaserver.mediastore;

import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServerUris;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.AbstractFileResourceProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;

import java.io.File;

public class SmallImageProperty extends AbstractFileResourceProperty {
    public SmallImageProperty(ItemObject parent, String tag, File targetFile) {
        super(MediaServerUris.getContentSmallContentExportURL(parent.getID()), tag, targetFile);
    }
}
