/*
 * Runs a periodic job on its own thread. run() alternates between a timed wait on mLock and a call
 * to work(). stop() clears mThread, which the loop checks before and after every wait, and
 * wakeUp() sets a flag that skips or ends the current wait. mThread and mWakeUp are only read and
 * written while holding mLock. work() runs outside the lock, so stop() and wakeUp() never block on
 * a slow job.
 */
package com.samsung.android.allshare.stack.upnp.util;

import com.samsung.android.allshare.stack.util.DLog;

/**
 * A named worker thread that waits getWaitMillis(), then does its work(), until stop(); stop()
 * ends the wait at once and wakeUp() cuts it short for one round.
 */
public abstract class Worker implements Runnable {
    private static final String TAG = "Worker";

    /**
     * Guards mThread and mWakeUp and is the monitor that run() waits on.
     */
    private final Object mLock = new Object();
    /**
     * The thread that is allowed to keep looping. A running thread exits as soon as it finds a
     * different value here.
     */
    private Thread mThread = null;
    private String mName;
    /**
     * Set by wakeUp() and cleared after each wait. A wakeUp() that arrives while work() is running
     * makes the next round skip its wait.
     */
    private boolean mWakeUp = false;

    protected Worker(String name) {
        mName = name;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Calling start again replaces mThread. The earlier thread then exits at its next check,
     * because mThread no longer refers to it.
     */
    public void start() {
        synchronized (mLock) {
            mThread = new Thread(this, mName);
            mThread.start();
        }
    }

    public void stop() {
        synchronized (mLock) {
            // Clearing the reference is the stop signal; notifyAll ends a wait that is in
            // progress, so the thread exits without waiting out its timeout.
            mThread = null;
            mLock.notifyAll();
        }
    }

    protected void wakeUp() {
        synchronized (mLock) {
            mWakeUp = true;
            mLock.notifyAll();
        }
    }

    /**
     * Called once per round, outside the lock. 0 means wait until stop or wakeUp, and a negative
     * value is not allowed because Object.wait rejects it.
     */
    protected abstract long getWaitMillis();

    protected abstract void work();

    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();
        while (true) {
            // Read before taking the lock, so a subclass computing its delay does not hold mLock.
            long waitMillis = getWaitMillis();
            synchronized (mLock) {
                // Catches a stop() that arrived during work() before starting another wait.
                if (mThread != thisThread) {
                    return;
                }
                // A pending wakeUp skips the wait entirely, so a request made while work() ran is
                // not lost.
                if (!mWakeUp) {
                    try {
                        mLock.wait(waitMillis);
                    } catch (InterruptedException e) {
                        DLog.d(TAG, "run", mName + " interrupted");
                        return;
                    }
                }
                // A wait can end through stop(), wakeUp() or its timeout. Only stop() changes
                // mThread, so this check tells the cases apart.
                if (mThread != thisThread) {
                    return;
                }
                mWakeUp = false;
            }
            // Called without the lock, so stop() and wakeUp() can proceed while the job runs.
            work();
        }
    }
}
