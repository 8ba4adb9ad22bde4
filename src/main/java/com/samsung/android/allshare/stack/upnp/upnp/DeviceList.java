/*
 * An ArrayList of Device objects, with getDevice as an alias of get.
 */
package com.samsung.android.allshare.stack.upnp.upnp;

import java.util.ArrayList;

public class DeviceList extends ArrayList<Device> {
    private static final long serialVersionUID = 1L;

    public Device getDevice(int n) {
        return get(n);
    }
}
