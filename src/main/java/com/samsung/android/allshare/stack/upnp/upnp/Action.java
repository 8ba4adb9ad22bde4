/*
 * Wraps one SCPD action node for both sides of SOAP control. The constructor builds Argument
 * wrappers from the argumentList children, values are set and read by argument name, and
 * performActionListener runs a call on the serving side. The listener sits in the ActionData
 * attached to the action node, so it outlives the Action wrappers made on each lookup. A call
 * presets an error status and clears the outputs, then lets the listener fill output arguments or
 * set a status. It then posts either the outputs or a fault, and only after that tells the
 * listener the answer went out.
 */
package com.samsung.android.allshare.stack.upnp.upnp;

import com.samsung.android.allshare.stack.upnp.upnp.control.ActionRequest;
import com.samsung.android.allshare.stack.upnp.upnp.control.ActionResponse;
import com.samsung.android.allshare.stack.upnp.upnp.control.IActionListener;
import com.samsung.android.allshare.stack.upnp.upnp.xml.ActionData;
import com.samsung.android.allshare.stack.upnp.xml.Node;

import java.net.InetAddress;

/**
 * One &lt;action&gt; of an SCPD. Argument values live on the argument nodes and the status object
 * is shared with every wrapper made by the copy constructor, so a handler may work on a wrapper
 * while the original answers the request.
 */
public class Action {
    public static final String ELEM_NAME = "action";

    private Node mServiceNode;
    private Node mActionNode;
    /**
     * Shared by reference with copies, so a status set through any copy is the one the fault
     * response reports.
     */
    private UPnPStatus mUpnpStatus;

    protected ArgumentList mArgumentList;
    /**
     * The last request handed to performActionListener; null before the first call.
     */
    protected ActionRequest mActionReq = null;

    public Action(Node serviceNode, Node actionNode) {
        this(serviceNode, actionNode, new UPnPStatus());
    }

    public Action(Node serviceNode, Node actionNode, UPnPStatus status) {
        mServiceNode = serviceNode;
        mActionNode = actionNode;
        mUpnpStatus = status;
        mArgumentList = new ArgumentList();
        Node argListNode = actionNode.getNode(ArgumentList.ELEM_NAME);
        if (argListNode != null) {
            int nArgNodes = argListNode.getNNodes();
            for (int n = 0; n < nArgNodes; n++) {
                Node argNode = argListNode.getNode(n);
                // Skips any child of argumentList that is not an argument element.
                if (Argument.ELEM_NAME.equals(argNode.getName())) {
                    mArgumentList.add(new Argument(serviceNode, argNode));
                }
            }
        }
    }

    public Action(Action action) {
        mServiceNode = action.mServiceNode;
        mActionNode = action.mActionNode;
        mUpnpStatus = action.mUpnpStatus;
        // The same list object, not a copy: argument values set through the copy are the values
        // this Action answers with.
        mArgumentList = action.mArgumentList;
        mActionReq = action.mActionReq;
    }

    public Node getServiceNode() {
        return mServiceNode;
    }

    public Node getActionNode() {
        return mActionNode;
    }

    public Service getService() {
        return new Service(mServiceNode);
    }

    private ActionData getActionData() {
        Node node = getActionNode();
        // Created on first use and stored on the node, so every Action wrapping this node shares
        // one listener.
        ActionData data = (ActionData) node.getUserData();
        if (data == null) {
            data = new ActionData();
            node.setUserData(data);
            data.setNode(node);
        }
        return data;
    }

    public String getName() {
        return getActionNode().getNodeValue("name");
    }

    public ArgumentList getArgumentList() {
        return mArgumentList;
    }

    public Argument getArgument(String name) {
        return mArgumentList.getArgument(name);
    }

    /**
     * null when the action has no argument of that name.
     */
    public String getArgumentValue(String name) {
        Argument arg = getArgument(name);
        return arg != null ? arg.getValue() : null;
    }

    public void setArgumentValue(String name, String value) {
        Argument arg = getArgument(name);
        // An unknown name is ignored, so a misspelled name leaves every value unchanged.
        if (arg != null) {
            arg.setValue(value);
        }
    }

    public void setArgumentValue(String name, int value) {
        setArgumentValue(name, Integer.toString(value));
    }

    public void clearOutputAgumentValues() {
        for (Argument arg : mArgumentList) {
            if (arg.isOutDirection()) {
                // Set to empty rather than skipped, so no output value from an earlier call is
                // answered again.
                arg.setValue("");
            }
        }
    }

    public ActionRequest getActionRequest() {
        return mActionReq;
    }

    public UPnPStatus getStatus() {
        return mUpnpStatus;
    }

    public void setStatus(int code, String descr) {
        mUpnpStatus.setCode(code);
        mUpnpStatus.setDescription(descr);
    }

    /**
     * Sets the code with its standard description.
     */
    public void setStatus(int code) {
        setStatus(code, UPnPStatus.code2String(code));
    }

    public IActionListener getActionListener() {
        return getActionData().getActionListener();
    }

    public void setActionListener(IActionListener listener) {
        getActionData().setActionListener(listener);
    }

    /**
     * Hands the request to the action listener and answers it: the output arguments when the
     * listener succeeds, otherwise a fault with the status the listener left (401 when it set
     * none). False when there is no listener or no client address, and nothing is answered then.
     */
    public boolean performActionListener(ActionRequest actionReq) {
        mActionReq = actionReq;
        IActionListener listener = getActionListener();
        if (listener == null) {
            return false;
        }
        ActionResponse actionRes = new ActionResponse();
        // Preset so a listener that returns false without setting a status still yields a fault
        // carrying this code.
        setStatus(UPnPErrorCode.INVALIDACTION);
        clearOutputAgumentValues();

        // Without a client address the listener is never called and the request gets no answer
        // here; the caller sees false.
        InetAddress clientAddr = actionReq.getRequestAddress();
        if (clientAddr == null) {
            return false;
        }

        if (listener.actionControlReceived(this, clientAddr)) {
            actionRes.setResponse(this);
        } else {
            UPnPStatus status = getStatus();
            actionRes.setFaultResponse(status.getCode(), status.getDescription());
        }
        // The answer is posted before actionControlHandled, so the listener's follow-up work runs
        // after the client has its response.
        actionReq.post(actionRes);
        listener.actionControlHandled(this, clientAddr);
        return true;
    }
}
