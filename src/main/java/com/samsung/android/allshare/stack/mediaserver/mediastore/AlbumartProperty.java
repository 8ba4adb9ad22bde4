/*
 * Ties an album-art file to an item: the export URL comes from MediaServerUris using the item's
 * ID, and file-backed content handling is inherited from AbstractFileResourceProperty. The class
 * also implements IHidden.
 */
package com.samsung.android.allshare.stack.mediaserver.mediastore;

import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServerUris;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.AbstractFileResourceProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.IHidden;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;

import java.io.File;

public class AlbumartProperty extends AbstractFileResourceProperty implements
	IHidden {

    public AlbumartProperty(ItemObject item_object, String protocol, File file) {
    super(MediaServerUris.getContentAlbumArtExportURL(item_object.getID()),
	    protocol, file);
    }
}
