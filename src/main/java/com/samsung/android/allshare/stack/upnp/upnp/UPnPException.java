package com.samsung.android.allshare.stack.upnp.upnp;

/**
 * UPnPException class gives you some error status so that you can refer to
 * offset status according to different situations
 */
public class UPnPException extends Exception {
    private static final long serialVersionUID = -5718559530005774283L;
    private int mErrorCode = 0;
    private String mMsg;
    private UPnPStatus mStatus = null;

    UPnPException(int errorCode, String msg, UPnPStatus status) {
        // getMessage() returns the code as text, for example "412", not mMsg; use getMsg() for the
        // text.
        super(String.valueOf(errorCode));
        mErrorCode = errorCode;
        mMsg = msg;
        mStatus = status;
    }

    public UPnPException() {
        this(UPnPErrorCode.NOERROR, "No Error", new UPnPStatus());
    }

    public UPnPException(int errorCode) {
        this(errorCode, "Error with Value: " + errorCode, new UPnPStatus());
    }

    public String getMsg() {
        return mMsg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public UPnPStatus getUPnPStatus() {
        return mStatus;
    }
}
