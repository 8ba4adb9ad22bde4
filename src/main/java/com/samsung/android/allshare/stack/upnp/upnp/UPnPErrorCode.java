package com.samsung.android.allshare.stack.upnp.upnp;

/**
 * UPnPErrorCode class holds the error numbers used during UPnP
 * DeviceDiscovery, Action, Query, etc
 */
public class UPnPErrorCode {
    /* Definitions for UPnP Error Code define which UPnP error code for use in UPnP application */
    public static final int NOERROR = 0;
    /**
     * Local codes 1 to 17 stay well below the UPnP Forum range starting at 401, so both sets can
     * share one int. Value 16 is not assigned.
     */
    public static final int INVALIDINDEX = 1;
    public static final int INVALIDPARAM = 2;
    public static final int DEVICEGONE = 3;
    public static final int DEVICENOTACTIVATED = 4;
    public static final int INVALIDUPNPDEVICE = 5;
    public static final int NORESPONSE = 6;
    public static final int BADRESPONSE = 7;
    public static final int OUTOFMEMORY = 8;
    public static final int DMRGONE = 9;
    public static final int DMSGONE = 10;
    public static final int DMSNOTSELECTED = 11;
    public static final int DMRNOTSELECTED = 12;
    public static final int DMSRUNNING = 13;
    public static final int BUSY = 14;
    public static final int RESNOTFOUND = 15;
    public static final int CONTENTSNOTSELECTED = 17;

    /* Definitions for UPnP Error Code defined in UPnP Forum */
    public static final int INVALIDACTION = 401;
    public static final int OUTOFSYNC = 403;
    public static final int INVALIDVAR = 404;
    public static final int PRECONDITIONFAILED = 412;
    public static final int ACTIONFAILEDRESPONSE = 501;

    /* Definitions for UPnP Error Code that will not be defined in UPnP Forum */
    public static final int APINOTSUPPORTED = -2;
    public static final int UNKNOWN = -1;
}
