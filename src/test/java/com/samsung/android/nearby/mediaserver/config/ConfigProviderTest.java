/*
 * Exercises the configuration content provider through a ContentResolver, the way other components
 * reach it. Rows of attribute and value are inserted, then read, updated and deleted. This is done
 * both through the collection Uri with a selection and through the item Uris that insert returns.
 * Unknown paths are checked to be refused. The helpers build rows and flatten a cursor into one
 * comparable string.
 */
package com.samsung.android.nearby.mediaserver.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {

    /**
     * Builds a row with the only two columns the provider's rows are read back by here, attribute
     * and value.
     */
    private static ContentValues row(String attribute, String value) {
        ContentValues cv = new ContentValues();
        cv.put("attribute", attribute);
        cv.put("value", value);
        return cv;
    }

    /**
     * Flattens every row as "attribute=value;" in cursor order, so an empty cursor gives "". The
     * cursor is closed here, so each query result can be read only once.
     */
    private static String values(Cursor c) {
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getString(c.getColumnIndexOrThrow("attribute"))).append('=')
                    .append(c.getString(c.getColumnIndexOrThrow("value"))).append(';');
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void storesUpdatesAndDeletesDeviceSettings() {
        // Registers the provider under its authority in the Robolectric environment; it must run
        // before any resolver call in the test.
        Robolectric.setupContentProvider(ConfigProvider.class, ConfigProvider.AUTHORITY);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri all = ConfigProvider.CONTENT_URI;

        // insert returns an item Uri for the new row; querying that Uri later returns just that
        // row.
        Uri name = cr.insert(all, row("friendlyName", "Phone"));
        Uri port = cr.insert(all, row("port", "8080"));
        // Sorting by _id ascending fixes the order to insertion order, so the flattened string is
        // predictable.
        assertEquals("friendlyName=Phone;port=8080;", values(cr.query(all, null, null, null, "_id ASC")));
        assertEquals("port=8080;", values(cr.query(port, null, null, null, null)));

        // On the collection Uri the selection picks the rows; exactly one row matches
        // "friendlyName", so the count is 1.
        assertEquals(1, cr.update(all, row("friendlyName", "Tablet"), "attribute=?", new String[] {"friendlyName"}));
        // An item Uri already names its row, so no selection is given and still exactly one row
        // changes.
        assertEquals(1, cr.update(port, row("port", "9090"), null, null));
        assertEquals("friendlyName=Tablet;port=9090;", values(cr.query(all, null, null, null, "_id ASC")));

        assertEquals(1, cr.delete(name, null, null));
        assertEquals("port=9090;", values(cr.query(all, null, null, null, null)));
        // A delete on the collection Uri with a selection removes the last row, leaving the table
        // empty.
        assertEquals(1, cr.delete(all, "attribute=?", new String[] {"port"}));
        assertEquals("", values(cr.query(all, null, null, null, null)));

        // getType tells the collection Uri (dir type) from an item Uri (item type).
        assertEquals("vnd.config.cursor.dir/config", cr.getType(all));
        assertEquals("vnd.config.cursor.item/config", cr.getType(port));
        Uri unknown = Uri.parse("content://" + ConfigProvider.AUTHORITY + "/other");
        // A path the provider does not match is refused with IllegalArgumentException rather than
        // an empty result.
        assertThrows(IllegalArgumentException.class, () -> cr.query(unknown, null, null, null, null));
        // Inserting is accepted only on the collection Uri; an item Uri throws.
        assertThrows(IllegalArgumentException.class, () -> cr.insert(port, row("a", "b")));
    }
}
