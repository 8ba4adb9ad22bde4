/*
 * Callback for the SOAP actions of a service, called with the action and the address of the
 * control point that sent it. Deciding the answer and doing work after the answer is sent are
 * split into two calls.
 */
package com.samsung.android.allshare.stack.upnp.upnp.control;

import com.samsung.android.allshare.stack.upnp.upnp.Action;

import java.net.InetAddress;

/**
 * Receives the SOAP actions of a service. actionControlReceived returns true when the action
 * succeeded (its output arguments are then answered) and false for a fault with the action's
 * status; actionControlHandled runs after the answer has been sent.
 */
public interface IActionListener {
    boolean actionControlReceived(Action action, InetAddress controlHost);

    boolean actionControlHandled(Action action, InetAddress controlHost);
}
