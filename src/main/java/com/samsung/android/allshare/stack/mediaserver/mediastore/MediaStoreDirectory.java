/*
 * Mirrors one MediaStore table as a directory of items. The constructor derives the directory's id
 * and MIME type from the table URI and picks the item class from that type. update() queries the
 * table and reconciles the held items with the returned rows. Items are keyed by kind and row id,
 * so a row already held keeps its existing item object and its loaded resources. Another thread
 * can stop a running update() through setDbUpdateThreadInterrupt, which the update checks before
 * handling each row.
 */
package com.samsung.android.allshare.stack.mediaserver.mediastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.samsung.android.allshare.stack.mediaserver.upnp.Directory;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.samsung.android.allshare.stack.util.DLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * A container of the rows of one MediaStore table (images, video or audio), with an optional
 * selection. Its id is the table's kind ("images", "video", "audio"); its items' ids are the kind,
 * "_" and the row id, so they are unique in the tree and hold no '.', '/' or '?'.
 */
public class MediaStoreDirectory extends Directory {
    private static final String TAG = "MediaStoreDirectory";

    /**
     * Column order matters: update() reads the columns by index, with 0 the id, 1 the title, 2 the
     * display name, 3 the date taken and 4 the date modified.
     */
    private static final String[] PROJECTION = new String[] {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_MODIFIED
    };

    private MediaStoreMediaServer mServer = null;
    private Uri mUri = null;
    private String mSelection = null;
    private String mItemClass = null;
    private ContentResourceInfoUpdater mResourceUpdater = null;
    /**
     * Volatile because it is set from another thread while update() loops over the cursor. It
     * stays set until cleared, so every later update() also stops at its first row.
     */
    private volatile boolean mDbUpdateThreadInterrupt = false;

    public MediaStoreDirectory(MediaStoreMediaServer server, String name, Uri uri) {
        this(server, name, uri, null);
    }

    public MediaStoreDirectory(MediaStoreMediaServer server, String name, Uri uri, String selection) {
        super(getKind(uri), name, getKindMimeType(getKind(uri)));
        mServer = server;
        mUri = uri;
        mSelection = selection;
        String mime = getMimeType();
        if (mime.startsWith("image"))
            mItemClass = "object.item.imageItem.photo";
        else if (mime.startsWith("video"))
            mItemClass = "object.item.videoItem";
        else
            mItemClass = "object.item.audioItem.musicTrack";
        mResourceUpdater = new ContentResourceInfoUpdater(server);
    }

    /**
     * content://media/external/images/media gives "images".
     */
    private static String getKind(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static String getKindMimeType(String kind) {
        if (kind.equals("images"))
            return "image/*";
        return kind + "/*";
    }

    public void setDbUpdateThreadInterrupt(boolean interrupt) {
        mDbUpdateThreadInterrupt = interrupt;
    }

    /**
     * Loads the rows now: adds items for new rows, drops those whose rows are gone and keeps the
     * others. Returns false when the store can't be read or the update was interrupted.
     */
    @Override
    public boolean update() {
        ContentResolver resolver = mServer.getContentResolver();
        if (resolver == null)
            return false;

        Cursor c = null;
        try {
            // Rows come back sorted by _ID. A RuntimeException thrown by the query is caught below
            // and makes update() return false.
            c = resolver.query(mUri, PROJECTION, mSelection, null, MediaStore.MediaColumns._ID);
            if (c == null)
                return false;

            HashSet<String> ids = new HashSet<String>();
            while (c.moveToNext()) {
                if (mDbUpdateThreadInterrupt) {
                    DLog.i(TAG, "update", "interrupted: " + getFriendlyName());
                    // Returning here leaves the items added so far and removes none, so the
                    // directory is only partly updated.
                    return false;
                }
                long rowId = c.getLong(0);
                String id = getID() + "_" + rowId;
                ids.add(id);
                // A row already held keeps its old item, so that item's date and loaded resources
                // are not refreshed.
                if (getItemMap().containsKey(id))
                    continue;

                String title = c.getString(1);
                if (title == null || title.isEmpty())
                    title = c.getString(2);
                MediaStoreItemObject item = new MediaStoreItemObject(id, title, mItemClass,
                        ContentUris.withAppendedId(mUri, rowId), mResourceUpdater);
                long time = c.getLong(3);
                if (time <= 0)
                    time = c.getLong(4) * 1000;
                // The date is formatted in the default time zone with no zone suffix.
                item.setDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(time)));
                addItemObject(item);
            }

            // Iterates over a copy, so removing items cannot disturb the iteration.
            for (ItemObject item : new ArrayList<ItemObject>(getItems())) {
                if (!ids.contains(item.getID()))
                    removeItemObject(item);
            }
            return true;
        } catch (RuntimeException e) {
            DLog.w(TAG, "update", "can't read " + mUri, e);
            return false;
        } finally {
            if (c != null)
                c.close();
        }
    }
}
