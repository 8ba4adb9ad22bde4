/*
 * Runs a control point's expiry of stale devices after each interval. requestDispose wakes the
 * wait early so that a pass runs at once.
 */
package com.samsung.android.allshare.stack.upnp.upnp.device;

import com.samsung.android.allshare.stack.upnp.upnp.IControlPoint;
import com.samsung.android.allshare.stack.upnp.util.Worker;

/**
 * Worker of a control point that runs an expiry pass (removeExpiredDevices) every
 * getExpiredDeviceMonitoringInterval() seconds, and at once when a device asks for it through
 * requestDispose(). stop() ends the wait at once.
 */
public class Disposer extends Worker {
    private final IControlPoint mControlPoint;

    public Disposer(IControlPoint ctrlPoint) {
        super("Disposer");
        mControlPoint = ctrlPoint;
    }

    /**
     * Runs the next expiry pass now instead of at the end of the interval.
     */
    public void requestDispose() {
        wakeUp();
    }

    @Override
    protected long getWaitMillis() {
        // The interval is read anew every round, so a changed value takes effect from the next
        // wait; for example, 60 gives 60000 ms.
        return mControlPoint.getExpiredDeviceMonitoringInterval() * 1000;
    }

    @Override
    protected void work() {
        mControlPoint.removeExpiredDevices();
    }
}
