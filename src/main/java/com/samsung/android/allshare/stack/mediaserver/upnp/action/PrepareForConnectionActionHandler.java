/*
 * Answers a prepare-for-connection request without allocating anything. The ConnectionID,
 * AVTransportID and RcsID output arguments are each set to -1, and success is reported only when
 * all three exist.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;

import java.net.InetAddress;

public class PrepareForConnectionActionHandler implements IActionHandler {

    private static final String CONNECTION_ID = "ConnectionID";
    private static final String AV_TRNSPORT_ID = "AVTransportID";
    private static final String RCS_ID = "RcsID";

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        boolean result = false;
        Argument arg = action.getArgument(CONNECTION_ID);
        // The checks are nested, so the first missing argument stops the chain with 402. Arguments
        // already set to -1 keep that value even when a later argument is missing.
        if (arg != null) {
            arg.setValue(-1);
            arg = action.getArgument(AV_TRNSPORT_ID);
            if (arg != null) {
                arg.setValue(-1);
                arg = action.getArgument(RCS_ID);
                if (arg != null) {
                    arg.setValue(-1);
                    result = true;
                } else {
                    action.setStatus(402);
                }
            } else {
                action.setStatus(402);
            }
        } else {
            action.setStatus(402);
        }

        return result;
    }

}
