/*
 * Keeps a device's SSDP presence alive by calling announce after each randomized wait computed
 * from the device's lease.
 */
package com.samsung.android.allshare.stack.upnp.upnp.device;

import com.samsung.android.allshare.stack.upnp.upnp.Device;
import com.samsung.android.allshare.stack.upnp.util.Worker;

/**
 * Worker that announces the device again before its lease (CACHE-CONTROL max-age) runs out: each
 * round waits a random time between 30% and 50% of the lease, then calls announce(). stop() ends
 * the wait at once.
 */
public class Advertiser extends Worker {
    private final Device mDevice;

    public Advertiser(Device dev) {
        super("Advertiser");
        mDevice = dev;
    }

    @Override
    protected long getWaitMillis() {
        // Multiplying by 1000L does the arithmetic in long.
        long leaseMillis = mDevice.getLeaseTime() * 1000L;
        // For example, a lease of 1800 s waits 540000 ms plus up to 360000 ms, which is 9 to 15
        // minutes. A lease of 0 or less gives the 1-second floor.
        return Math.max(1000, leaseMillis * 3 / 10 + (long) (Math.random() * leaseMillis / 5));
    }

    @Override
    protected void work() {
        mDevice.announce();
    }
}
