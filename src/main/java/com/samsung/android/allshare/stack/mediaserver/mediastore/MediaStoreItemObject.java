/*
 * Wraps a MediaStore row as an item whose resources are filled in lazily. Each instance keeps its
 * row URI and a shared updater, and update() hands the item to that updater only once.
 */
package com.samsung.android.allshare.stack.mediaserver.mediastore;

import android.net.Uri;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;

/**
 * An item made from a MediaStore row. Its resources are read from the store by
 * ContentResourceInfoUpdater on the first update(), and kept after that.
 */
public class MediaStoreItemObject extends ItemObject {
    private Uri mUri = null;
    private ContentResourceInfoUpdater mUpdater = null;
    private boolean mResourceLoaded = false;

    MediaStoreItemObject(String id, String title, String upnpClass, Uri uri,
            ContentResourceInfoUpdater updater) {
        super(id, title, upnpClass);
        mUri = uri;
        mUpdater = updater;
    }

    /**
     * The row's URI, for example content://media/external/audio/media/7.
     */
    public Uri getUri() {
        return mUri;
    }

    @Override
    public synchronized void update() {
        if (!mResourceLoaded) {
            // The flag is set before the call, so an updater that fails, or that calls update()
            // again on this thread, does not start another load.
            mResourceLoaded = true;
            mUpdater.update(this);
        }
    }
}
