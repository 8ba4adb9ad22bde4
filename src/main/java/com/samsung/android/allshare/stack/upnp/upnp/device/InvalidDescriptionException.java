/*
 * Checked exception for an unusable device description, carrying either a message or the
 * underlying cause.
 */
package com.samsung.android.allshare.stack.upnp.upnp.device;

/**
 * A device description that cannot be read or has no device element.
 */
public class InvalidDescriptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause) {
        super(cause);
    }
}
