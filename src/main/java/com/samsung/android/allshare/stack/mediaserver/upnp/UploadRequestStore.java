/*
 * Maps upload requests by the ID of their item, so items sharing an ID share one entry, and a
 * later put replaces and returns the earlier request.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;

import java.util.HashMap;

public class UploadRequestStore {
    private final HashMap<String, IUploadItemListener.UploadRequest> mStore = new HashMap<String, IUploadItemListener.UploadRequest>();

    public IUploadItemListener.UploadRequest put(ItemObject key, IUploadItemListener.UploadRequest value) {
        // A null key or value stores nothing and returns null.
        if (key == null || value == null)
            return null;
        return mStore.put(key.getID(), value);
    }

    public IUploadItemListener.UploadRequest remove(ItemObject key) {
        if (key == null)
            return null;
        return mStore.remove(key.getID());
    }
}
