/*
 * Answers the UPnP ConnectionManager service of a MediaServer by routing each incoming action, by
 * name, to one of five handler objects. The constructor looks up the service and fills the handler
 * map. start() then registers this object as the action listener and publishes SourceProtocolInfo
 * and a CurrentConnectionIDs of "0". When the server has no such service, start() does nothing and
 * no action reaches this class; stop() only drops event subscribers.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.ConnectionCompleteActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.CurrentConnectionIdsActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.CurrentConnectionInfoActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.PrepareForConnectionActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.action.ProtocolInfoActionHandler;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ResourceProtocolParser;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Service;
import com.samsung.android.allshare.stack.upnp.upnp.StateVariable;
import com.samsung.android.allshare.stack.upnp.upnp.control.IActionListener;

import java.net.InetAddress;
import java.util.HashMap;

public final class ConnectionManagerService implements IActionListener {

    public static final String SERVICE_TYPE 
                             = "urn:schemas-upnp-org:service:ConnectionManager:1";

    private MediaServer mMediaServer = null;

    /**
     * Keys are the SOAP action names exactly as Action.getName() returns them, so lookups are
     * case-sensitive.
     */
    private final HashMap<String, IActionHandler> mSoapActionHandlers = 
                             new HashMap<String, IActionHandler>();

    private Service mUPnPService = null;

    public ConnectionManagerService(MediaServer mserver) {
        mMediaServer = mserver;
        mUPnPService = mMediaServer.getService(SERVICE_TYPE);
        initActionHandlers();
    }

    private void initActionHandlers() {
        mSoapActionHandlers.put("GetProtocolInfo", new ProtocolInfoActionHandler(mMediaServer));
        mSoapActionHandlers.put("PrepareForConnection", new PrepareForConnectionActionHandler());
        mSoapActionHandlers.put("ConnectionComplete", new ConnectionCompleteActionHandler());
        mSoapActionHandlers.put("GetCurrentConnectionIDs", new CurrentConnectionIdsActionHandler());
        mSoapActionHandlers.put("GetCurrentConnectionInfo", new CurrentConnectionInfoActionHandler());
    }

    public void start() {
        if (mMediaServer == null || mUPnPService == null) {
            return;
        }

        // The listener is set here rather than in the constructor, so actions are dispatched only
        // after start().
        mUPnPService.setActionListener(this);
        updateSoruceProtocolInfo();

        //set CurrentConnectionIDs
        StateVariable cids = mUPnPService.getStateVariable("CurrentConnectionIDs");
        if(cids != null) cids.setValue("0");
    }

    public void stop() {
        if(mUPnPService != null)
            mUPnPService.clearSubscriber();
    }

    @Override
    public boolean actionControlReceived(Action action, InetAddress controlHost) {
        // A null action, or a name with no handler, returns false; otherwise the handler's own
        // result is returned.
        if (action != null) {
            String actionName = action.getName();

            IActionHandler ah = mSoapActionHandlers.get(actionName);
            if (ah != null) {
                return ah.handleAction(action, controlHost);
            }
        }

        return false;
    }

    @Override
    public boolean actionControlHandled(Action action, InetAddress controlHost) {
        // Always false; all the work is done in actionControlReceived.
        return false;
    }

    /**
     * Reads the protocol list from ResourceProtocolParser.getParser() on each call, so calling it
     * again after the supported formats change republishes them. It needs a non-null service,
     * which start() checks before calling.
     */
    public void updateSoruceProtocolInfo() {
        StateVariable source = mUPnPService.getStateVariable("SourceProtocolInfo");
        if(source != null) source.setValue(ResourceProtocolParser.getParser().getCurrentProtocolInfo());
    }
}
