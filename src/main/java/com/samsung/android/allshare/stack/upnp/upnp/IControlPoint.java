package com.samsung.android.allshare.stack.upnp.upnp;

/**
 * What the control point's workers (device.Disposer, control.RenewSubscriber) call back.
 */
public interface IControlPoint {
    /**
     * One expiry pass over the device list.
     */
    void removeExpiredDevices();

    /**
     * Seconds between two expiry passes of the Disposer.
     */
    long getExpiredDeviceMonitoringInterval();

    /**
     * Renews every subscription held.
     */
    void renewSubscriberService();
}
