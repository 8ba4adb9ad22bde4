/*
 * Answers GetCurrentConnectionIDs by checking the request arguments and then writing "0" into the
 * ConnectionIDs output argument.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.upnp.ArgumentList;

import java.net.InetAddress;
import java.util.Iterator;

// This device doesn't support multiple connection ids, basically ConnectionIDs can be set 0.
public class CurrentConnectionIdsActionHandler implements IActionHandler {
    private static final String CONNECTION_IDS = "ConnectionIDs";

    @Override
    public boolean handleAction(Action uAction, InetAddress localAddr) {
        return getCurrentConnectionIDs(uAction);
    }

    private boolean getCurrentConnectionIDs(Action action) {
        boolean isSuccess = false;

        ArgumentList allArgList = action.getActionRequest().getArgumentList();
        // Every request argument must be named ConnectionIDs, compared ignoring case; the first
        // other name fails with 402. An empty request list passes this loop untouched.
        Iterator<?> allIter = allArgList.iterator();
        while (allIter.hasNext()) {
            Argument arg = (Argument) allIter.next();
            if (arg.getName() == null || !arg.getName().equalsIgnoreCase(CONNECTION_IDS)) {
                action.setStatus(402);
                return isSuccess;
            }
        }
        // The output is looked up on the action's own argument list; if the action does not define
        // ConnectionIDs, the call fails with 402 and nothing is written.
        Argument con = action.getArgument(CONNECTION_IDS);
        if (con != null) {
            con.setValue("0");
            isSuccess = true;
        } else {
            action.setStatus(402);
        }
        return isSuccess;
    }
}
