/*
 * Answers a system-update-ID request with the content directory service's current update ID, the
 * counter that DestroyObjectActionHandler bumps when it removes an item. The request may carry
 * only arguments named Id, ignoring case. Any other or unnamed argument, or a missing Id output
 * argument, ends the action with 402.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.ContentDirectoryService;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.upnp.ArgumentList;

import java.net.InetAddress;

public class SystemUpdateIdActionHandler implements IActionHandler {

    private ContentDirectoryService mCDS = null;

    public SystemUpdateIdActionHandler(ContentDirectoryService cds) {
        mCDS = cds;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        boolean result = false;

        ArgumentList al = action.getActionRequest().getArgumentList();
        for (Argument arg : al) {
            if (arg.getName() == null || arg.getName().equalsIgnoreCase("Id") == false) {
                action.setStatus(402);
                return result;
            }
        }
        Argument arg = action.getArgument("Id");
        if (arg != null) {
            // The value is read at call time, so a destroy handled earlier is already reflected.
            arg.setValue(mCDS.getSystemUpdateID());
            result = true;
        } else {
            action.setStatus(402);
        }

        return result;
    }
}
