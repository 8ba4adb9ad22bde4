/*
 * Answers a protocol-info request by returning the server's current source protocol info and an
 * empty sink list. Before any output is written, every argument in the incoming request must be
 * named Source or Sink, compared without case. Any other argument, or one with no name, ends the
 * action with 402.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ResourceProtocolParser;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.upnp.ArgumentList;

import java.net.InetAddress;

public class ProtocolInfoActionHandler implements IActionHandler {

    private static final String SOURCE = "Source";
    private static final String SINK = "Sink";
    private MediaServer mServer = null;

    public ProtocolInfoActionHandler(MediaServer mediaServer) {
        mServer = mediaServer;
    }

    @Override
    public boolean handleAction(Action action, InetAddress address) {
        boolean result = false;

        ArgumentList al = action.getActionRequest().getArgumentList();
        for (Argument arg : al) {
            // Any extra argument in the request causes a rejection, even when both expected ones
            // are present.
            if (arg.getName() == null || (!arg.getName().equalsIgnoreCase(SOURCE) && !arg.getName().equalsIgnoreCase(SINK))) {
                action.setStatus(402);
                return result;
            }
        }
        Argument arg = action.getArgument(SOURCE);
        if (arg != null) {
            arg.setValue(ResourceProtocolParser.getParser().getCurrentProtocolInfo());
            // After the parser's current info is read, the server is told to refresh its source
            // protocol info. This happens even if the Sink argument below turns out to be missing.
            mServer.updateSoruceProtocolInfo();

            arg = action.getArgument(SINK);
            if (arg != null) {
                // An empty Sink value lists no formats the server can receive.
                arg.setValue("");
                result = true;
            } else {
                action.setStatus(402);
            }
        } else {
            action.setStatus(402);
        }

        return result;
    }
}
