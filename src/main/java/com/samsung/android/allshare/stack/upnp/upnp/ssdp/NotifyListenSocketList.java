/*
 * List of listen sockets that passes the listener, start and stop on to each element in list
 * order. Elements should be added before start() so each one gets a thread.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import com.samsung.android.allshare.stack.upnp.upnp.device.ISSDPListener;

import java.util.ArrayList;

public class NotifyListenSocketList extends ArrayList<NotifyListenSocket> {
    private static final long serialVersionUID = 1L;

    public void setNotifiyListener(ISSDPListener listener) {
        for (NotifyListenSocket sock : this) {
            sock.setNotifiyListener(listener);
        }
    }

    public void start() {
        for (NotifyListenSocket sock : this) {
            sock.start();
        }
    }

    public void stop() {
        for (NotifyListenSocket sock : this) {
            sock.stop();
        }
    }
}
