/*
 * Checks that accepted and rejected devices are written through to storage. A second
 * AccessDeviceList on the same context sees them only after loadPreference. Removal takes
 * separator-terminated keys and is also persisted.
 */
package com.samsung.android.nearby.mediaserver.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.samsung.android.nearby.mediaserver.data.AccessDeviceList.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessDeviceListTest {

    @Test
    public void devicesAreListedKeptAcrossReloadAndRemovedByKey() {
        Context context = RuntimeEnvironment.getApplication();
        AccessDeviceList list = new AccessDeviceList(context);
        list.addAcceptedDevice(new DeviceInfo("aa:bb", "198.51.100.7", "TV", "5000"));
        list.addRejectedDevice(new DeviceInfo("cc:dd", "198.51.100.8", "Laptop", "6000"));

        // A new instance starts without the stored devices; loadPreference must be called before
        // any getter or check.
        AccessDeviceList reloaded = new AccessDeviceList(context);
        reloaded.loadPreference();
        assertArrayEquals(new String[] {"TV"}, reloaded.getAcceptEntries());
        // An entry value is the first argument joined with the third, so "aa:bb" and "TV" give
        // "aa:bbTV". The address and port do not appear in it.
        assertArrayEquals(new String[] {"aa:bbTV"}, reloaded.getAcceptEntryValues());
        assertArrayEquals(new String[] {"Laptop"}, reloaded.getRejectEntries());
        assertArrayEquals(new String[] {"cc:ddLaptop"}, reloaded.getRejectEntryValues());
        assertTrue(reloaded.checkAcceptedList("aa:bbTV"));
        assertTrue(reloaded.checkRejectedList("cc:ddLaptop"));

        // Settings hands back the chosen keys, each closed by the separator.
        reloaded.removeAcceptList("aa:bbTV*--*");
        reloaded.removeRejectList("cc:ddLaptop*--*");
        // A third instance proves the removal reached storage and was not only made in memory.
        AccessDeviceList after = new AccessDeviceList(context);
        after.loadPreference();
        assertFalse(after.checkAcceptedList("aa:bbTV"));
        assertFalse(after.checkRejectedList("cc:ddLaptop"));
        // An emptied list gives a zero-length array, not null.
        assertArrayEquals(new String[0], after.getAcceptEntries());
    }
}
