package com.samsung.android.allshare.stack.upnp.upnp;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ServiceStateTable class is composed of stateVariable tag and an element
 * describes state of service included in upnp device
 */
public class ServiceStateTable extends CopyOnWriteArrayList<StateVariable> {
    private static final long serialVersionUID = 1L;
    public final static String ELEM_NAME = "serviceStateTable";

    /**
     * Unlike ServiceList.getService, an out-of-range index throws IndexOutOfBoundsException
     * instead of returning null.
     */
    public StateVariable getStateVariable(int index) {
        return get(index);
    }
}
