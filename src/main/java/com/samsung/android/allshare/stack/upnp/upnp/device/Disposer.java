package com.samsung.android.allshare.stack.upnp.upnp.device;

import com.samsung.android.allshare.stack.upnp.upnp.IControlPoint;
import com.samsung.android.allshare.stack.util.DLog;

/**
 * Worker of a control point that runs an expiry pass (removeExpiredDevices) every
 * getExpiredDeviceMonitoringInterval() seconds, and at once when a device asks for it through
 * requestDispose(). stop() ends the wait at once.
 */
public class Disposer implements Runnable {
    private static final String TAG = "Disposer";

    private final IControlPoint mControlPoint;
    private final Object mLock = new Object();
    private Thread mThread = null;
    private String mName = TAG;
    private boolean mRequested = false;

    public Disposer(IControlPoint ctrlPoint) {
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

    /**
     * Runs the next expiry pass now instead of at the end of the interval.
     */
    public void requestDispose() {
        synchronized (mLock) {
            mRequested = true;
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
                if (!mRequested) {
                    try {
                        mLock.wait(mControlPoint.getExpiredDeviceMonitoringInterval() * 1000);
                    } catch (InterruptedException e) {
                        DLog.d(TAG, "run", "interrupted");
                        return;
                    }
                }
                if (mThread != thisThread) {
                    return;
                }
                mRequested = false;
            }
            mControlPoint.removeExpiredDevices();
        }
    }
}
