/*
 * Handles ConnectionComplete by returning true for every call, reading no arguments and setting no
 * output or status.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.upnp.upnp.Action;

import java.net.InetAddress;

public class ConnectionCompleteActionHandler implements IActionHandler  {

    @Override
    public boolean handleAction(Action uAction, InetAddress localAddr) {
        return true;
    }
}
