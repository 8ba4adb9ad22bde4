/*
 * Holds a UPnP error code and its description as a mutable pair. It also maps the codes defined by
 * the UPnP Device Architecture (4xx, 6xx) and ContentDirectory (7xx) to their standard text, for
 * use as the errorDescription of a fault.
 */
package com.samsung.android.allshare.stack.upnp.upnp;

/**
 * A UPnP error code with its description, as carried by a SOAP fault.
 */
public class UPnPStatus {
    private int mCode;
    private String mDescription;

    public UPnPStatus() {
        // Starts as the no-error code with an empty description, to be filled through the setters.
        this(UPnPErrorCode.NOERROR, "");
    }

    public UPnPStatus(int code, String desc) {
        mCode = code;
        // The description is kept exactly as given, null included.
        mDescription = desc;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    /**
     * The standard description of a UPnP Device Architecture or ContentDirectory error code, ""
     * for a code it does not define.
     */
    public static String code2String(int code) {
        // Only exact codes match: 402 gives "Invalid Args", while an undefined code such as 700 or
        // 0 falls to the default and gives "".
        switch (code) {
            case 401: return "Invalid Action";
            case 402: return "Invalid Args";
            case 403: return "Out of Sync";
            case 404: return "Invalid Var";
            case 412: return "Precondition Failed";
            case 501: return "Action Failed";
            case 600: return "Argument Value Invalid";
            case 601: return "Argument Value Out of Range";
            case 602: return "Optional Action Not Implemented";
            case 603: return "Out of Memory";
            case 604: return "Human Intervention Required";
            case 605: return "String Argument Too Long";
            case 701: return "No such object";
            case 708: return "Unsupported or invalid search criteria";
            case 709: return "Unsupported or invalid sort criteria";
            case 710: return "No such container";
            case 711: return "Restricted object";
            case 712: return "Bad metadata";
            case 713: return "Restricted parent object";
            default: return "";
        }
    }
}
