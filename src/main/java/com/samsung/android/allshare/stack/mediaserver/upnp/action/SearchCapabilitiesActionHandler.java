/*
 * Answers a search-capabilities request with the capability string from ContentSearcher. Every
 * argument in the incoming request must be named SearchCaps, ignoring case. Any other or unnamed
 * argument ends the action with 402, and so does a missing SearchCaps output argument.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ContentSearcher;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.upnp.ArgumentList;

import java.net.InetAddress;

public class SearchCapabilitiesActionHandler implements IActionHandler {

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        boolean result = false;

        ArgumentList al = action.getActionRequest().getArgumentList();
        for (Argument arg : al) {
            if (arg.getName() == null || arg.getName().equalsIgnoreCase("SearchCaps") == false) {
                action.setStatus(402);
                return result;
            }
        }
        Argument arg = action.getArgument("SearchCaps");
        // This is fetched before the argument check, so it is computed even when the action fails
        // with 402.
        String searchCapsStr = getSearchCapabilities();
        if (arg != null) {
            arg.setValue(searchCapsStr);
            result = true;
        } else {
            action.setStatus(402);
        }

        return result;
    }

    private String getSearchCapabilities() {
        return ContentSearcher.getSearchCapabilities();
    }
}
