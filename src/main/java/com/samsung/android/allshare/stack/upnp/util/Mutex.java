/*
 * Non-reentrant lock built on the object monitor. lock waits while the flag is set and then sets
 * it. unlock clears the flag and wakes every waiter.
 */
package com.samsung.android.allshare.stack.upnp.util;

import com.samsung.android.allshare.stack.util.DLog;

public class Mutex {
    private final String mTag = this.getClass().getSimpleName();
    private boolean mSyncLock = false;

    public Mutex() {
    }

    public synchronized void lock() {
        // The loop rechecks the flag after each wake-up, so only one waiter takes the lock. An
        // interrupt is logged and the thread keeps waiting.
        while(this.mSyncLock) {
            try {
                this.wait();
            } catch (Exception e) {
                DLog.w(this.mTag, "lock", "lock Exception" , e);
            }
        }

        this.mSyncLock = true;
    }

    public synchronized void unlock() {
        this.mSyncLock = false;
        this.notifyAll();
    }
}
