/*
 * Common contract for the media server's action handlers: each fills in the action's output or
 * error status and returns whether it succeeded.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.upnp.upnp.Action;

import java.net.InetAddress;

public interface IActionHandler {

    public boolean handleAction(Action action, InetAddress client);
}
