/*
 * A list of Arguments with lookup by name, and a way to copy a request's input values into an
 * action's own arguments.
 */
package com.samsung.android.allshare.stack.upnp.upnp;

import java.util.ArrayList;

public class ArgumentList extends ArrayList<Argument> {
    private static final long serialVersionUID = 1L;
    public static final String ELEM_NAME = "argumentList";

    public Argument getArgument(int n) {
        return get(n);
    }

    /**
     * The first argument of that name, or null.
     */
    public Argument getArgument(String name) {
        for (Argument arg : this) {
            String argName = arg.getName();
            // An argument without a name element never matches, not even a null name.
            if (argName != null && argName.equals(name)) {
                return arg;
            }
        }
        return null;
    }

    /**
     * Takes the input values of a request: each input argument gets the value of the request's
     * argument of the same name, or "" when the request lacks it, so no value of an earlier request
     * is left behind.
     */
    public void setArgumentList(ArgumentList inArgList) {
        for (Argument arg : this) {
            if (!arg.isInDirection()) {
                continue;
            }
            Argument inArg = inArgList.getArgument(arg.getName());
            // For example, with inputs A and B and a request carrying only A=1, A becomes "1" and
            // B becomes "".
            arg.setValue(inArg != null ? inArg.getValue() : "");
        }
    }
}
