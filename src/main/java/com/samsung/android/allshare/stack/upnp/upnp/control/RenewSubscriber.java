package com.samsung.android.allshare.stack.upnp.upnp.control;

import com.samsung.android.allshare.stack.upnp.upnp.IControlPoint;
import com.samsung.android.allshare.stack.util.DLog;

/**
 * Worker of a control point that renews its event subscriptions every RENEW_INTERVAL seconds, well
 * inside the usual 1800-second subscription. stop() ends the wait at once.
 */
public class RenewSubscriber implements Runnable {
    private static final String TAG = "RenewSubscriber";

    private static final long RENEW_INTERVAL = 120;

    private final IControlPoint mControlPoint;
    private final Object mLock = new Object();
    private Thread mThread = null;
    private String mName = TAG;

    public RenewSubscriber(IControlPoint ctrlPoint) {
        mControlPoint = ctrlPoint;
    }

    public void setName(String name) {
        mName = name;
    }

    public void start() {
        synchronized (mLock) {
            mThread = new Thread(this, mName);
            mThread.start();
        }
    }

    public void stop() {
        synchronized (mLock) {
            mThread = null;
            mLock.notifyAll();
        }
    }

    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();
        while (true) {
            synchronized (mLock) {
                if (mThread != thisThread) {
                    return;
                }
                try {
                    mLock.wait(RENEW_INTERVAL * 1000);
                } catch (InterruptedException e) {
                    DLog.d(TAG, "run", "interrupted");
                    return;
                }
                if (mThread != thisThread) {
                    return;
                }
            }
            mControlPoint.renewSubscriberService();
        }
    }
}
