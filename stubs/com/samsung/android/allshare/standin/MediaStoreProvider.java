/*
 * Serves the media URIs from an in-memory SQLite database (the helper has no file name) with four
 * tables. target() turns each URI into a table plus a media_type and _id selection, which query,
 * update and delete join with AND to the caller's own selection. index() must run first: it puts
 * this provider in place of Robolectric's and inserts one _data row per file, recursing into
 * folders in sorted order, and insert() derives every other column from the file. An image
 * thumbnail is made only when openTypedAssetFile is asked with a size; it is written under the
 * cache dir and recorded in thumbnails.
 */
package com.samsung.android.allshare.standin;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the platform's MediaStore provider (authority "media"), on SQLite: it answers the
 * URIs, columns and selections the server queries (external images, video and audio media and
 * their rows, audio genres below an audio row, audio albums, image thumbnails; "file" for
 * deletes), opens media files, and makes an image's mini thumbnail (file and thumbnails row) on
 * demand as MediaStore.Images.Thumbnails.getThumbnail asks. index(context, folder) registers it
 * and indexes a folder as the media scanner would: from what the files themselves give (name,
 * type by extension, size, dates, image size where BitmapFactory decodes; an audio file's album is
 * its folder, with Folder.jpg or AlbumArt.jpg there as album art).
 */
public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    private static final int FILES = 1, FILE_ID = 2, IMAGES = 3, IMAGE_ID = 4, VIDEO = 5,
            VIDEO_ID = 6, AUDIO = 7, AUDIO_ID = 8, AUDIO_GENRES = 9, ALBUM_ID = 10, THUMBS = 11;
    private static final int TYPE_IMAGE = 1, TYPE_AUDIO = 2, TYPE_VIDEO = 3;
    private static final int MINI_WIDTH = 512, MINI_HEIGHT = 384;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final Map<String, String> MIME_BY_EXT = new HashMap<>();

    static {
        MATCHER.addURI(AUTHORITY, "external/file", FILES);
        MATCHER.addURI(AUTHORITY, "external/file/#", FILE_ID);
        MATCHER.addURI(AUTHORITY, "external/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "external/images/media/#", IMAGE_ID);
        MATCHER.addURI(AUTHORITY, "external/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "external/video/media/#", VIDEO_ID);
        MATCHER.addURI(AUTHORITY, "external/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "external/audio/media/#/genres", AUDIO_GENRES);
        MATCHER.addURI(AUTHORITY, "external/audio/albums/#", ALBUM_ID);
        MATCHER.addURI(AUTHORITY, "external/images/thumbnails", THUMBS);

        String[] types = { "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
                "gif", "image/gif", "bmp", "image/x-ms-bmp", "webp", "image/webp",
                "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp",
                "mkv", "video/x-matroska", "avi", "video/avi", "wmv", "video/x-ms-wmv",
                "webm", "video/webm", "mp3", "audio/mpeg", "m4a", "audio/mp4",
                "aac", "audio/aac", "wav", "audio/x-wav", "ogg", "audio/ogg",
                "flac", "audio/flac", "wma", "audio/x-ms-wma", "amr", "audio/amr" };
        for (int i = 0; i < types.length; i += 2)
            MIME_BY_EXT.put(types[i], types[i + 1]);
    }

    private SQLiteOpenHelper mHelper;

    /** Registers the stand-in for authority "media" (once) and indexes every file below folder. */
    public static void index(Context context, File folder) {
        ContentResolver resolver = context.getContentResolver();
        // Robolectric registers a provider of its own for "media"; this one takes its place.
        ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY);
        boolean registered = client != null
                && client.getLocalContentProvider() instanceof MediaStoreProvider;
        if (client != null)
            client.close();
        if (!registered)
            Robolectric.setupContentProvider(MediaStoreProvider.class, AUTHORITY);
        File[] files = folder.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                index(context, file);
            } else {
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                resolver.insert(Uri.parse("content://media/external/file"), values);
            }
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT UNIQUE, _display_name TEXT, title TEXT, mime_type TEXT,"
                        + " media_type INTEGER, _size INTEGER, date_added INTEGER,"
                        + " date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER,"
                        + " orientation INTEGER DEFAULT 0, duration INTEGER DEFAULT 0,"
                        + " resolution TEXT, artist TEXT, album TEXT, album_id INTEGER,"
                        + " year INTEGER, is_music INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " album TEXT, album_key TEXT UNIQUE, album_art TEXT)");
                // Nothing ever fills this table, so a genres query below an audio row is always
                // empty, unlike the platform, which takes genres from the file's tags.
                db.execSQL("CREATE TABLE audio_genres (audio_id INTEGER, name TEXT)");
                db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, image_id INTEGER UNIQUE, kind INTEGER, width INTEGER,"
                        + " height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Table and the selection and arguments a URI adds (its media type, its row id). */
    private static class Target {
        String table = "files";
        String where;
        String[] args = new String[0];
    }

    private static Target target(Uri uri) {
        Target t = new Target();
        int match = MATCHER.match(uri);
        int type = 0;
        switch (match) {
            case IMAGES: case IMAGE_ID: type = TYPE_IMAGE; break;
            case VIDEO: case VIDEO_ID: type = TYPE_VIDEO; break;
            case AUDIO: case AUDIO_ID: type = TYPE_AUDIO; break;
            case AUDIO_GENRES:
                t.table = "audio_genres";
                t.where = "audio_id = ?";
                t.args = new String[] { uri.getPathSegments().get(3) };
                return t;
            case ALBUM_ID: t.table = "albums"; break;
            case THUMBS: t.table = "thumbnails"; break;
            case FILES: case FILE_ID: break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (type != 0) {
            t.where = "media_type = ?";
            t.args = new String[] { String.valueOf(type) };
        }
        if (match == FILE_ID || match == IMAGE_ID || match == VIDEO_ID || match == AUDIO_ID
                || match == ALBUM_ID) {
            t.where = (t.where == null ? "" : t.where + " AND ") + "_id = ?";
            t.args = Arrays.copyOf(t.args, t.args.length + 1);
            t.args[t.args.length - 1] = uri.getLastPathSegment();
        }
        return t;
    }

    private static String where(Target t, String selection) {
        if (selection == null || selection.isEmpty())
            return t.where;
        return t.where == null ? selection : t.where + " AND (" + selection + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        if (selectionArgs == null)
            return t.args;
        String[] all = Arrays.copyOf(t.args, t.args.length + selectionArgs.length);
        System.arraycopy(selectionArgs, 0, all, t.args.length, selectionArgs.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = target(uri);
        return mHelper.getReadableDatabase().query(t.table, projection, where(t, selection),
                args(t, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // For a directory URI this gives the mime_type of the first matching row, or null when
        // there is none, where the platform provider answers with a directory type such as
        // vnd.android.cursor.dir/image.
        try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Takes "_data" and fills the rest from the file, as the media scanner would. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString("_data"));
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? null : MIME_BY_EXT.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (mime == null || !file.isFile() || name.equalsIgnoreCase("Folder.jpg")
                || name.equalsIgnoreCase("AlbumArt.jpg"))
            return null;
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", name);
        row.put("title", name.substring(0, dot));
        row.put("mime_type", mime);
        row.put("_size", file.length());
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("date_modified", file.lastModified() / 1000);
        row.put("datetaken", file.lastModified());
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String kind;
        if (mime.startsWith("image/")) {
            kind = "images";
            row.put("media_type", TYPE_IMAGE);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), opts);
            if (opts.outWidth > 0) {
                row.put("width", opts.outWidth);
                row.put("height", opts.outHeight);
            }
        } else if (mime.startsWith("video/")) {
            // Video and audio rows keep duration 0 and no artist, because nothing reads the file's
            // metadata, where the platform scanner fills these from the file's tags.
            kind = "video";
            row.put("media_type", TYPE_VIDEO);
        } else {
            kind = "audio";
            row.put("media_type", TYPE_AUDIO);
            row.put("is_music", 1);
            row.put("album_id", albumId(db, file.getParentFile()));
            row.put("album", file.getParentFile().getName());
        }
        long id;
        try (Cursor c = db.query("files", new String[] { "_id" }, "_data = ?",
                new String[] { file.getAbsolutePath() }, null, null, null)) {
            id = c.moveToFirst() ? c.getLong(0) : -1;
        }
        if (id < 0)
            id = db.insert("files", null, row);
        else
            db.update("files", row, "_id = ?", new String[] { String.valueOf(id) });
        Uri result = ContentUris.withAppendedId(
                Uri.parse("content://media/external/" + kind + "/media"), id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    /** The album of a folder, with Folder.jpg or AlbumArt.jpg found there as its art. */
    private static long albumId(SQLiteDatabase db, File folder) {
        try (Cursor c = db.query("albums", new String[] { "_id" }, "album_key = ?",
                new String[] { folder.getAbsolutePath() }, null, null, null)) {
            if (c.moveToFirst())
                return c.getLong(0);
        }
        ContentValues album = new ContentValues();
        album.put("album", folder.getName());
        album.put("album_key", folder.getAbsolutePath());
        for (String art : new String[] { "Folder.jpg", "AlbumArt.jpg" }) {
            File[] found = folder.listFiles((dir, n) -> n.equalsIgnoreCase(art));
            if (found != null && found.length > 0) {
                album.put("album_art", found[0].getAbsolutePath());
                break;
            }
        }
        return db.insert("albums", null, album);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        // Only rows are removed and the files stay on disk, where the platform provider deletes a
        // media row's file with it.
        int count = mHelper.getWritableDatabase().delete(t.table, where(t, selection),
                args(t, selectionArgs));
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        // No change is notified on update here, unlike the platform provider, which notifies
        // observers of the URI.
        return mHelper.getWritableDatabase().update(t.table, values, where(t, selection),
                args(t, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
            if (!c.moveToFirst())
                throw new FileNotFoundException(uri.toString());
            // The file is always opened read-only, whatever mode asks, where the platform provider
            // also opens media for writing.
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** With a size asked (a thumbnail), an image's mini thumbnail is made, recorded and opened. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        if (opts == null || !opts.containsKey(ContentResolver.EXTRA_SIZE)
                || MATCHER.match(uri) != IMAGE_ID)
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        File thumb = miniThumbnail(Long.parseLong(uri.getLastPathSegment()));
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb,
                ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private File miniThumbnail(long imageId) throws FileNotFoundException {
        String path;
        try (Cursor c = query(ContentUris.withAppendedId(
                Uri.parse("content://media/external/images/media"), imageId),
                new String[] { "_data" }, null, null, null)) {
            if (!c.moveToFirst())
                throw new FileNotFoundException("image " + imageId);
            path = c.getString(0);
        }
        Bitmap src = BitmapFactory.decodeFile(path);
        if (src == null)
            throw new FileNotFoundException(path);
        float scale = Math.min(1f, Math.min(MINI_WIDTH / (float) src.getWidth(),
                MINI_HEIGHT / (float) src.getHeight()));
        Bitmap mini = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
                Math.max(1, Math.round(src.getHeight() * scale)), true);
        File dir = new File(getContext().getCacheDir(), "thumbnails");
        dir.mkdirs();
        File thumb = new File(dir, imageId + ".jpg");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            mini.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        ContentValues row = new ContentValues();
        row.put("_data", thumb.getAbsolutePath());
        row.put("image_id", imageId);
        row.put("kind", 1);
        row.put("width", mini.getWidth());
        row.put("height", mini.getHeight());
        mHelper.getWritableDatabase().insertWithOnConflict("thumbnails", null, row,
                SQLiteDatabase.CONFLICT_REPLACE);
        return thumb;
    }
}
