/*
 * Wraps one service element of a parsed device description and reads its type, ID and URLs from
 * child elements of that node. The parsed SCPD, the device-side subscriber list and the
 * control-point SID and timeout are kept in a ServiceData attached to the node's user data, which
 * is created on first use, so separate Service objects for the same node share them. Actions and
 * state variables are looked up in the SCPD, which must be stored with loadSCPD first; until then
 * those lookups return null or empty. On the device side, the notify methods send property lists
 * to every unexpired subscriber and prune expired ones from the list as they go.
 */
package com.samsung.android.allshare.stack.upnp.upnp;

import com.samsung.android.allshare.stack.upnp.upnp.control.IActionListener;
import com.samsung.android.allshare.stack.upnp.upnp.event.NotifyRequest;
import com.samsung.android.allshare.stack.upnp.upnp.event.Property;
import com.samsung.android.allshare.stack.upnp.upnp.event.PropertyList;
import com.samsung.android.allshare.stack.upnp.upnp.event.Subscriber;
import com.samsung.android.allshare.stack.upnp.upnp.event.SubscriberList;
import com.samsung.android.allshare.stack.upnp.upnp.xml.ServiceData;
import com.samsung.android.allshare.stack.upnp.xml.Node;
import com.samsung.android.allshare.stack.upnp.xml.ParserException;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One &lt;service&gt; of a device description. Its SCPD, subscribers (device side) and SID and
 * timeout (control point side) live on the service node, so any wrapper of the node sees them.
 */
public class Service {
    private static final String TAG = "Service";
    public static final String ELEM_NAME = "service";

    /**
     * Every getter reads through this node; the object keeps no copy of the description values.
     */
    private Node mServiceNode;

    /**
     * Subscription attempts of a control point that failed in a row.
     */
    private int mRetryCount = 0;

    public Service(Node node) {
        mServiceNode = node;
    }

    public Node getServiceNode() {
        return mServiceNode;
    }

    /**
     * Attaches a ServiceData to the node on first use and links it back to the node, so a second
     * call, from this or any other wrapper of the node, returns the same object.
     */
    private ServiceData getServiceData() {
        Node node = getServiceNode();
        ServiceData data = (ServiceData) node.getUserData();
        if (data == null) {
            data = new ServiceData();
            node.setUserData(data);
            data.setNode(node);
        }
        return data;
    }

    /********** description **********/

    public String getServiceType() {
        return getServiceNode().getNodeValue("serviceType");
    }

    public String getServiceID() {
        return getServiceNode().getNodeValue("serviceId");
    }

    public String getSCPDURL() {
        return getServiceNode().getNodeValue("SCPDURL");
    }

    public String getEventSubURL() {
        return getServiceNode().getNodeValue("eventSubURL");
    }

    /**
     * True for the service type itself, for it without its ":version", and for its service ID.
     */
    public boolean isService(String name) {
        if (name == null) {
            return false;
        }
        String type = getServiceType();
        if (name.equals(type) || name.equals(getServiceID())) {
            return true;
        }
        // Example: for the type urn:schemas-upnp-org:service:AVTransport:1 the last colon comes
        // before "1", so urn:schemas-upnp-org:service:AVTransport also matches; verOffset > 0
        // rules out a type that has no colon or starts with one.
        int verOffset = type.lastIndexOf(':');
        return verOffset > 0 && name.equals(type.substring(0, verOffset));
    }

    /**
     * The device this service belongs to: the parent of its serviceList.
     */
    public Device getDevice() {
        // Expects the layout device > serviceList > service, and returns null when the service
        // node is detached or its list has no parent.
        Node listNode = getServiceNode().getParentNode();
        Node devNode = listNode != null ? listNode.getParentNode() : null;
        if (devNode == null) {
            return null;
        }
        Node rootNode = devNode;
        // Climbs to the topmost ancestor so the Device gets the whole description tree; for root >
        // device > serviceList > service, rootNode is root and devNode is device.
        while (rootNode.getParentNode() != null) {
            rootNode = rootNode.getParentNode();
        }
        return new Device(rootNode, devNode);
    }

    public Device getRootDevice() {
        Device dev = getDevice();
        return dev != null ? dev.getRootDevice() : null;
    }

    /********** SCPD **********/

    public void loadSCPD(InputStream input) throws ParserException {
        Node scpdNode = UPnP.getXMLParser().parse(input);
        // On a null parse the SCPD stored earlier is left unchanged and the caller gets a
        // ParserException.
        if (scpdNode == null) {
            throw new ParserException(new IllegalArgumentException("empty SCPD"));
        }
        getServiceData().setSCPDNode(scpdNode);
    }

    public Node getSCPDNode() {
        return getServiceData().getSCPDNode();
    }

    public Action getAction(String actionName) {
        Node scpdNode = getSCPDNode();
        Node actionListNode = scpdNode != null ? scpdNode.getNode("actionList") : null;
        if (actionListNode == null || actionName == null) {
            return null;
        }
        // Only direct children of actionList are scanned, and the first action whose name child
        // matches wins; a new Action wrapper is returned on every call.
        int nNodes = actionListNode.getNNodes();
        for (int n = 0; n < nNodes; n++) {
            Node actionNode = actionListNode.getNode(n);
            if (Action.ELEM_NAME.equals(actionNode.getName())
                    && actionName.equals(actionNode.getNodeValue("name"))) {
                return new Action(getServiceNode(), actionNode);
            }
        }
        return null;
    }

    public ServiceStateTable getServiceStateTable() {
        // Built fresh on every call: children other than stateVariable are skipped, and an empty
        // table is returned when there is no SCPD or no table.
        ServiceStateTable table = new ServiceStateTable();
        Node scpdNode = getSCPDNode();
        Node tableNode = scpdNode != null ? scpdNode.getNode(ServiceStateTable.ELEM_NAME) : null;
        if (tableNode != null) {
            int nNodes = tableNode.getNNodes();
            for (int n = 0; n < nNodes; n++) {
                Node varNode = tableNode.getNode(n);
                if (StateVariable.ELEM_NAME.equals(varNode.getName())) {
                    table.add(new StateVariable(getServiceNode(), varNode));
                }
            }
        }
        return table;
    }

    public StateVariable getStateVariable(String name) {
        // The whole table is rebuilt for each lookup; a null name matches nothing, so null is
        // returned.
        for (StateVariable var : getServiceStateTable()) {
            if (var.getName().equals(name)) {
                return var;
            }
        }
        return null;
    }

    /**
     * Sets the listener on every action of the SCPD.
     */
    public void setActionListener(IActionListener listener) {
        // Does nothing until loadSCPD has stored an SCPD that contains an actionList, so this must
        // be called after loading.
        Node scpdNode = getSCPDNode();
        Node actionListNode = scpdNode != null ? scpdNode.getNode("actionList") : null;
        if (actionListNode == null) {
            return;
        }
        int nNodes = actionListNode.getNNodes();
        for (int n = 0; n < nNodes; n++) {
            Node actionNode = actionListNode.getNode(n);
            if (Action.ELEM_NAME.equals(actionNode.getName())) {
                new Action(getServiceNode(), actionNode).setActionListener(listener);
            }
        }
    }

    /********** subscribers (device side) **********/

    public SubscriberList getSubscriberList() {
        return getServiceData().getSubscriberList();
    }

    public void addSubscriber(Subscriber sub) {
        getSubscriberList().add(sub);
    }

    public void removeSubscriber(Subscriber sub) {
        getSubscriberList().remove(sub);
    }

    public void clearSubscriber() {
        getSubscriberList().clear();
    }

    /**
     * The subscriber with this SID, or null; expired subscribers are dropped on the way.
     */
    public Subscriber getSubscriber(String sid) {
        for (Subscriber sub : getLiveSubscribers()) {
            if (sub.getSID().equals(sid)) {
                return sub;
            }
        }
        return null;
    }

    /**
     * The subscribers that have not expired; expired ones are dropped on the way.
     */
    private List<Subscriber> getLiveSubscribers() {
        List<Subscriber> live = new ArrayList<Subscriber>();
        // Expired subscribers are removed from the shared list on the node, not only left out of
        // the returned list.
        for (Object obj : getSubscriberList()) {
            Subscriber sub = (Subscriber) obj;
            if (sub.isExpired()) {
                removeSubscriber(sub);
            } else {
                live.add(sub);
            }
        }
        return live;
    }

    /**
     * Sends the variable's new value to every subscriber that has not expired.
     */
    public void notify(StateVariable stateVar) {
        // One property list is built once and sent unchanged to every live subscriber.
        PropertyList props = new PropertyList();
        Property prop = new Property();
        prop.setName(stateVar.getName());
        prop.setValue(stateVar.getValue());
        props.add(prop);

        for (Subscriber sub : getLiveSubscribers()) {
            notify(sub, props);
        }
    }

    /**
     * The initial event of a new subscription: every evented variable with its current value.
     */
    public void notifyAllStateVariables(Subscriber sub) {
        PropertyList props = new PropertyList();
        for (StateVariable var : getServiceStateTable()) {
            if (var.isSendEvents()) {
                Property prop = new Property();
                prop.setName(var.getName());
                prop.setValue(var.getValue());
                props.add(prop);
            }
        }
        // Sent even when no variable has sendEvents set, in which case the property list is empty.
        notify(sub, props);
    }

    private boolean notify(Subscriber sub, PropertyList props) {
        // Locking the subscriber makes concurrent sends to it run one at a time, so each request
        // is built from the subscriber before the count is incremented for that send.
        synchronized (sub) {
            NotifyRequest notifyReq = new NotifyRequest();
            notifyReq.setRequest(sub, props);
            boolean result = notifyReq.post(sub);
            if (!result) {
                DLog.w(TAG, "notify", "NOTIFY failed: " + sub.getDeliveryURL());
            }
            // The count is incremented whether or not the post succeeded; a failure is only
            // logged.
            sub.incrementNotifyCount();
            return result;
        }
    }

    /********** subscription (control point side) **********/

    public String getSID() {
        return getServiceData().getSID();
    }

    public void setSID(String id) {
        getServiceData().setSID(id);
    }

    public void clearSID() {
        // An empty SID and a zero timeout mark the service as unsubscribed, since hasSID treats
        // both null and empty as absent.
        setSID("");
        setTimeout(0);
    }

    public boolean hasSID() {
        String sid = getSID();
        return sid != null && sid.length() > 0;
    }

    public boolean isSubscribed() {
        return hasSID();
    }

    public long getTimeout() {
        return getServiceData().getTimeout();
    }

    public void setTimeout(long value) {
        getServiceData().setTimeout(value);
    }

    /**
     * The retry count lives on this wrapper, not in ServiceData, so a new Service for the same
     * node starts again at zero.
     */
    public int getRetryCount() {
        return mRetryCount;
    }

    public void increaseRetryCount() {
        mRetryCount++;
    }

    public void resetRetryCount() {
        mRetryCount = 0;
    }
}
