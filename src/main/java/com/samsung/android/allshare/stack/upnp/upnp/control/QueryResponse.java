package com.samsung.android.allshare.stack.upnp.upnp.control;

/**
 * The answer to QueryStateVariable, as StateVariableData holds it; nothing here builds one.
 */
public class QueryResponse extends ControlResponse {
}
