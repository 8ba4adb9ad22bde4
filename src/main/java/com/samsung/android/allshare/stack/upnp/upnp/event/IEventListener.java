/*
 * Callback for one event notification: uuid, sequence number, variable name, value.
 */
package com.samsung.android.allshare.stack.upnp.upnp.event;

public interface IEventListener {
    void eventNotifyReceived(String uuid, long seq, String varName, String value);
}
