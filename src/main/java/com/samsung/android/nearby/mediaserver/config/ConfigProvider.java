/*
 * Exposes one SQLite table as a content provider under two URI forms: the whole collection at
 * ".../config" and a single row at ".../config/<id>". onCreate builds the ConfigDBHelper that
 * every later call opens its database through. Each insert, update, delete or query first matches
 * the URI with the static matcher and rejects anything unrecognised. It then runs either
 * table-wide SQL or SQL narrowed to the id taken from the path. Writes that change at least one
 * row notify observers registered on the URI that was passed in.
 */
package com.samsung.android.nearby.mediaserver.config;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class ConfigProvider extends ContentProvider {

    public static final String AUTHORITY = "com.samsung.android.nearby.mediaserver.config";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");
    /**
     * Filled once in the static block below. A URI that fits neither pattern matches as NO_MATCH,
     * and every method turns that into an IllegalArgumentException.
     */
    public static final UriMatcher URIMATCHER;
    public static final int CONFIG = 1;
    public static final int CONFIG_ID = 2;
    /**
     * Stays null until onCreate runs, and every CRUD method dereferences it.
     */
    ConfigDBHelper mOpenHelper = null;

    static {
        URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URIMATCHER.addURI(AUTHORITY, "config", CONFIG);
        // "#" accepts only a numeric segment, so "config/12" maps to CONFIG_ID while "config/abc"
        // does not match at all.
        URIMATCHER.addURI(AUTHORITY, "config/#", CONFIG_ID);

    }

    public ConfigProvider() {
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        // Collection URIs get the dir MIME type and single-row URIs get the item type; there is no
        // fallback type for other URIs.
        switch (URIMATCHER.match(uri)) {
            case CONFIG:
                type = "vnd.config.cursor.dir/config";
                break;

            case CONFIG_ID:
                type = "vnd.config.cursor.item/config";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new ConfigDBHelper(getContext());
        // A freshly constructed object is never null, so this always reports success; the database
        // itself is opened lazily on first use.
        return (mOpenHelper != null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = 0;

        // Inserts are accepted only on the collection URI; inserting through "config/5" throws.
        if (URIMATCHER.match(uri) != CONFIG) {
            throw new IllegalArgumentException("Unknown URI : " + uri);
        } else {
            rowId = db.insert(ConfigDBHelper.TABLE_NAME, null, values);
        }

        // Any id above zero counts as success, and the returned URI is built from CONTENT_URI, so
        // rowId 7 yields ".../config/7" whatever form the caller's URI had.
        if (rowId > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(CONTENT_URI, rowId);
        }

        throw new SQLException("Failed to insert row into : " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        switch (URIMATCHER.match(uri)) {
            case CONFIG:
                count = db.update(ConfigDBHelper.TABLE_NAME, values, selection, selectionArgs);
                break;

            case CONFIG_ID:
                // For "config/12" the path segments are ["config", "12"], so index 1 holds the row
                // id.
                String segment = uri.getPathSegments().get(1);
                // The id equality is ANDed with the caller's selection, which is wrapped in
                // parentheses so an OR inside it cannot widen the match; for example, id 12 with
                // "a=?" becomes KEY_ID + "=12 AND (a=?)".
                count = db.update(ConfigDBHelper.TABLE_NAME, values, ConfigDBHelper.KEY_ID + "=" + segment + (TextUtils.isEmpty(selection) ? "" : " AND ("
                        + selection + ")"), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are woken only when rows actually changed.
        if (0 != count) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        switch (URIMATCHER.match(uri)) {
            case CONFIG:
                // On the collection URI the caller's selection is passed through unchanged, so a
                // null selection affects every row.
                count = db.delete(ConfigDBHelper.TABLE_NAME, selection, selectionArgs);
                break;

            case CONFIG_ID:
                String segment = uri.getPathSegments().get(1);
                count = db.delete(ConfigDBHelper.TABLE_NAME, ConfigDBHelper.KEY_ID + "=" + segment + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (0 != count) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Reads need only a readable handle; the id narrowing mirrors update and delete.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c;
        switch (URIMATCHER.match(uri)) {
            case CONFIG:
                c = db.query(ConfigDBHelper.TABLE_NAME, projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
            case CONFIG_ID:
                String segment = uri.getPathSegments().get(1);
                c = db.query(ConfigDBHelper.TABLE_NAME, projection, ConfigDBHelper.KEY_ID + "=" + segment + (TextUtils.isEmpty(selection) ? "" : " AND ("
                        + selection + ")"), selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return c;
    }
}
