/*
 * Sleeps the calling thread for a random number of milliseconds, from 0 up to just under time; a
 * value of 1000 gives 0 to 999. An interrupt is logged and ends the wait early.
 */
package com.samsung.android.allshare.stack.upnp.util;

import com.samsung.android.allshare.stack.util.DLog;

public final class TimerUtil {
    private static final String TAG = "TimerUtil";

    public TimerUtil() {
    }

    public static final void waitRandom(int time) {
        int waitTime = (int)(Math.random() * time);

        try {
            Thread.sleep(waitTime);
        } catch (Exception e) {
            DLog.w(TAG, "waitRandom", "waitRandom Exception" , e);
        }

    }
}
