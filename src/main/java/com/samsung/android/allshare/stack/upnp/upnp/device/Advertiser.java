package com.samsung.android.allshare.stack.upnp.upnp.device;

import com.samsung.android.allshare.stack.upnp.upnp.Device;
import com.samsung.android.allshare.stack.util.DLog;

/**
 * Worker that announces the device again before its lease (CACHE-CONTROL max-age) runs out: each
 * round waits a random time between 30% and 50% of the lease, then calls announce(). stop() ends
 * the wait at once.
 */
public class Advertiser implements Runnable {
    private static final String TAG = "Advertiser";

    private final Device mDevice;
    private final Object mLock = new Object();
    private Thread mThread = null;

    public Advertiser(Device dev) {
        mDevice = dev;
    }

    public void start() {
        synchronized (mLock) {
            mThread = new Thread(this, TAG);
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
            long leaseMillis = mDevice.getLeaseTime() * 1000L;
            long waitMillis = Math.max(1000, leaseMillis * 3 / 10 + (long) (Math.random() * leaseMillis / 5));
            synchronized (mLock) {
                if (mThread != thisThread) {
                    return;
                }
                try {
                    mLock.wait(waitMillis);
                } catch (InterruptedException e) {
                    DLog.d(TAG, "run", "interrupted");
                    return;
                }
                if (mThread != thisThread) {
                    return;
                }
            }
            mDevice.announce();
        }
    }
}
