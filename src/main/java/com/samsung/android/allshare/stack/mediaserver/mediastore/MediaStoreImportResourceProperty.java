/*
 * Adds MediaStore cleanup to the resources of uploaded files. The nested Factory hands every
 * creation to the default factory and rewraps its result as this subclass, which carries the media
 * server so that deleteContent can reach its ContentResolver. Deleting then removes the file
 * through the superclass and the matching row from the external Files table.
 */
package com.samsung.android.allshare.stack.mediaserver.mediastore;

import android.content.ContentResolver;
import android.provider.MediaStore;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ImportItemObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ImportResourceProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.Property;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.File;
import java.io.InputStream;

/**
 * The resource of an uploaded file. Deleting its content also drops the file's MediaStore row,
 * which the media scan of a finished upload made.
 */
public class MediaStoreImportResourceProperty extends ImportResourceProperty {
    private static final String TAG = "MediaStoreImportResourceProperty";

    /**
     * Source of the ContentResolver; when it gives a null resolver, the row deletion is skipped.
     */
    private MediaStoreMediaServer mServer = null;

    protected MediaStoreImportResourceProperty(String uri, String protocol, File mediaFile,
            MediaStoreMediaServer server) {
        super(uri, protocol, mediaFile);
        mServer = server;
    }

    @Override
    public void deleteContent() {
        // The path is read before the superclass deletes the content, so the row lookup uses the
        // path the file had.
        String path = getFilePath();
        super.deleteContent();

        ContentResolver resolver = mServer.getContentResolver();
        if (path != null && resolver != null) {
            try {
                // Matches the row by its DATA column, which holds the file path; a path with no
                // row deletes nothing.
                resolver.delete(MediaStore.Files.getContentUri("external"),
                        MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
            } catch (RuntimeException e) {
                // A failure is only logged, so the file deletion above still stands and the caller
                // sees no error.
                DLog.w(TAG, "deleteContent", "can't remove " + path, e);
            }
        }
    }

    /**
     * The default factory's files, as MediaStoreImportResourceProperty.
     */
    public static class Factory extends ImportResourceProperty.DefaultImportResourcePropertyFactory {
        private MediaStoreMediaServer mServer = null;

        public Factory(MediaStoreMediaServer server) {
            mServer = server;
        }

        private ImportResourceProperty wrap(ImportResourceProperty res) {
            // A null from the default factory passes through as null; otherwise its value,
            // protocol and media file are copied into a new instance of this subclass.
            return res == null ? null : new MediaStoreImportResourceProperty(res.getValue(),
                    res.getProtocol(), res.getMediaFile(), mServer);
        }

        @Override
        public ImportResourceProperty create(File saveDir, String id, ImportItemObject addItem,
                Property property, InputStream fis) {
            return wrap(super.create(saveDir, id, addItem, property, fis));
        }

        @Override
        public ImportResourceProperty create(File saveDir, String id, ImportItemObject addItem,
                Property property, File tempFile) {
            return wrap(super.create(saveDir, id, addItem, property, tempFile));
        }

        @Override
        public ImportResourceProperty create(String id, ImportItemObject addItem,
                Property property, File fileToImport) {
            return wrap(super.create(id, addItem, property, fileToImport));
        }
    }
}
