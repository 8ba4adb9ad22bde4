/*
 * Callback that a service consults to answer a state variable query; it receives the variable to
 * fill.
 */
package com.samsung.android.allshare.stack.upnp.upnp.control;

import com.samsung.android.allshare.stack.upnp.upnp.StateVariable;

/**
 * Answers a QueryStateVariable request; true when the variable holds the value to return.
 */
public interface IQueryListener {
    boolean queryControlReceived(StateVariable stateVar);
}
