package com.samsung.android.allshare.stack.upnp.util;

import com.samsung.android.allshare.stack.util.DLog;

public final class TimerUtil {
    private static final String TAG = "TimerUtil";

    public TimerUtil() {
    }

    /**
     * Sleeps a random 0 to time-1 milliseconds; for example, 1000 gives 0..999. An interruption is
     * logged, not rethrown.
     */
    public static final void waitRandom(int time) {
        int waitTime = (int)(Math.random() * (double)time);
        long sleepMillis = (long)waitTime;

        try {
            Thread.sleep(sleepMillis);
        } catch (Exception e) {
            DLog.w("TimerUtil", "waitRandom", "waitRandom Exception" , e);
        }

    }
}
