/*
 * Periodic worker for a control point: after each wait of getWaitMillis it calls work, which
 * renews all subscriptions of the control point.
 */
package com.samsung.android.allshare.stack.upnp.upnp.control;

import com.samsung.android.allshare.stack.upnp.upnp.IControlPoint;
import com.samsung.android.allshare.stack.upnp.util.Worker;

/**
 * Worker of a control point that renews its event subscriptions every RENEW_INTERVAL seconds, well
 * inside the usual 1800-second subscription. stop() ends the wait at once.
 */
public class RenewSubscriber extends Worker {
    private static final long RENEW_INTERVAL = 120;

    private final IControlPoint mControlPoint;

    public RenewSubscriber(IControlPoint ctrlPoint) {
        super("RenewSubscriber");
        mControlPoint = ctrlPoint;
    }

    @Override
    protected long getWaitMillis() {
        // 120 seconds gives 120000 ms between renewal rounds.
        return RENEW_INTERVAL * 1000;
    }

    @Override
    protected void work() {
        mControlPoint.renewSubscriberService();
    }
}
