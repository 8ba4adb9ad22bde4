/*
 * Callback that receives each Device when it is added or removed.
 */
package com.samsung.android.allshare.stack.upnp.upnp.device;

import com.samsung.android.allshare.stack.upnp.upnp.Device;

public interface IDeviceChangeListener {
    void deviceAdded(Device dev);

    void deviceRemoved(Device dev);
}
