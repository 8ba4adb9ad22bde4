/*
 * Answers GetCurrentConnectionInfo for the single connection ID 0. The request must carry at least
 * one argument and only ConnectionID arguments, and the ConnectionID value must be 0; the
 * remaining output arguments are then filled with fixed placeholder values. Each failure sets
 * status 402 and returns false, while a null action returns false with no status set.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.upnp.ArgumentList;

import java.net.InetAddress;
import java.util.Iterator;

// This device doesn't support multiple connection ids, basically ConnectionID should be 0
public class CurrentConnectionInfoActionHandler implements IActionHandler {
    private static final String CONNECTION_ID = "ConnectionID";
    private static final String RCS_ID = "RcsID";
    private static final String AV_TRNSPORT_ID = "AVTransportID";
    private static final String PEER_CONNECTION_MANAGER = "PeerConnectionManager";
    private static final String PEER_CONNECTION_ID = "PeerConnectionID";
    private static final String DIRECTION = "Direction";
    private static final String STATUS = "Status";

    private static final String OUTPUT = "Output";
    private static final String UNKNOWN = "Unknown";

    @Override
    public boolean handleAction(Action uAction, InetAddress localAddr) {
        return getCurrentConnectionInfo(uAction);
    }

    private boolean getCurrentConnectionInfo(Action action) {
        boolean isSuccess = false;

        if (action != null) {
            ArgumentList allArgList = action.getActionRequest().getArgumentList();
            // An empty request is refused here, unlike GetCurrentConnectionIDs, where an empty
            // list passes the name check.
            if(allArgList.size() == 0){
                action.setStatus(402);
                return isSuccess;
            }

            Iterator<?> allIter = allArgList.iterator();
            while (allIter.hasNext()) {
                Argument arg = (Argument) allIter.next();
                // Names are compared ignoring case, so connectionid is accepted; the first other
                // name, e.g. RcsID sent as an input, fails with 402.
                if (arg.getName() == null || !arg.getName().equalsIgnoreCase(CONNECTION_ID)) {
                    action.setStatus(402);
                    return isSuccess;
                }
            }

            Argument connection = action.getArgument(CONNECTION_ID);
            if (connection != null) {
                int connectionID = connection.getIntegerValue();
                // Any other ID is rejected with a message that carries it, e.g. ID 3 yields
                // "Invalid connection reference =3".
                if (connectionID != 0) {
                    action.setStatus(402,
                            "Invalid connection reference =" + connectionID);
                    return isSuccess;
                }

                // Each output is written only if the action defines that argument, so a missing
                // one is skipped rather than failing the call; RcsID, AVTransportID and
                // PeerConnectionID get -1, and PeerConnectionManager gets an empty string.
                connection = action.getArgument(RCS_ID);
                if (connection != null)
                    connection.setValue(-1);

                connection = action.getArgument(AV_TRNSPORT_ID);
                if (connection != null)
                    connection.setValue(-1);

                connection = action.getArgument(PEER_CONNECTION_MANAGER);
                if (connection != null)
                    connection.setValue("");
                connection = action.getArgument(PEER_CONNECTION_ID);
                if (connection != null)
                    connection.setValue(-1);

                // Direction is reported as Output and Status as Unknown whenever those arguments
                // exist.
                connection = action.getArgument(DIRECTION);
                if (connection != null)
                    connection.setValue(OUTPUT);

                connection = action.getArgument(STATUS);
                if (connection != null)
                    connection.setValue(UNKNOWN);

                isSuccess = true;
            } else {
                action.setStatus(402);
            }
        }
        return isSuccess;
    }
}
