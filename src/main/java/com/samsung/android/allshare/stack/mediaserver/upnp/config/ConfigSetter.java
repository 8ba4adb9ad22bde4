package com.samsung.android.allshare.stack.mediaserver.upnp.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.android.allshare.stack.util.DLog;

import java.lang.ref.WeakReference;

/**
 * UPnP device config changer
 */

public class ConfigSetter {
    private static final String TAG = "ConfigSetter";

    private static final Uri CONTENT_URI = Uri.parse("content://com.samsung.android.nearby.mediaserver.config/config");

    private static final String KEY_ATTRIBUTE = "attribute";
    private static final String KEY_VALUE = "value";

    /**
     * change config of UPnP device
     * @param context app's context
     * @param key device attribute to set value
     * @param value value to set to attribute
     * @return result of set value
     */
    public static boolean updateDeviceConfig (WeakReference<Context> context, String key, String value) {
        return updateValue(context, key, value);
    }

    /**
     * check specified key is exist
     * @param context app's context
     * @param key device attribute to look for
     * @return true if the attribute already exists
     */
    private static boolean isContainAttribute (WeakReference<Context> context, String key) {
        boolean ret = false;
        // The referenced Context must still be alive, because get() is dereferenced directly.
        // Every row is scanned and column 1 (attribute) is compared in Java; no selection is
        // passed to the provider.
        Cursor cur = context.get().getContentResolver().query(
                CONTENT_URI,
                new String[] {"_id", "attribute", "value"},
                null,
                null,
                "_id ASC");
        // A provider that returns no cursor is treated as "attribute absent", which sends the
        // caller down the insert path.
        if ( cur == null)
            return ret;

        while (cur.moveToNext()) {
            String attr = cur.getString(1);
            // Stops at the first row whose attribute equals key, so duplicate rows don't change
            // the result.
            if (attr.equals(key)) {
                ret = true;
                break;
            }
        }
        cur.close();
        return ret;
    }

    /**
     * change config value of UPnP device
     * @param context app's context
     * @param key device attribute to set value
     * @param value value to set to attribute
     * @return true only if an existing attribute was updated
     */
    private static boolean updateValue (WeakReference<Context> context, String key, String value) {
        String where;
        // Runs as two provider calls: the lookup, then either an insert or an update.
        boolean isExistAttr = isContainAttribute(context, key);

        // The insert path always falls through to return false. True means only that an existing
        // attribute row was updated and at least one row changed.
        if (!isExistAttr) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_ATTRIBUTE, key);
            cv.put(KEY_VALUE, value);
            Uri retUri = context.get().getContentResolver().insert(CONTENT_URI, cv);
            DLog.d(TAG, "updateValue", "Send Content: insert new attribute:"+retUri);

        } else {
            where = KEY_ATTRIBUTE.concat("=");
            where = where.concat("?");
            ContentValues cv = new ContentValues();
            cv.put(KEY_VALUE, value);
            int updateCnt = context.get().getContentResolver().update(CONTENT_URI, cv, where, new String[] {key});
            if (updateCnt > 0)
                return true;
        }

        return false;
    }
}
