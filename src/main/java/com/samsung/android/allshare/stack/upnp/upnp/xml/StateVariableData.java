/*
 * Keeps a state variable's current value beside its XML node, along with a query listener and the
 * last query response. The value starts empty, and the listener and response start as null. The
 * setters store references without copying or validating them, and the getters return them
 * directly.
 */
package com.samsung.android.allshare.stack.upnp.upnp.xml;

import com.samsung.android.allshare.stack.upnp.upnp.control.IQueryListener;
import com.samsung.android.allshare.stack.upnp.upnp.control.QueryResponse;

public class StateVariableData extends NodeData {
    private String mValue = "";
    private IQueryListener mQueryListener = null;
    private QueryResponse mQueryRes = null;

    public StateVariableData() {
    }

    public String getValue() {
        return this.mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public IQueryListener getQueryListener() {
        return this.mQueryListener;
    }

    public void setQueryListener(IQueryListener queryListener) {
        this.mQueryListener = queryListener;
    }

    public QueryResponse getQueryResponse() {
        return this.mQueryRes;
    }

    public void setQueryResponse(QueryResponse qRes) {
        this.mQueryRes = qRes;
    }
}
