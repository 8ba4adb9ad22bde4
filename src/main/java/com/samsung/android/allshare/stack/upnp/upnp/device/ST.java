package com.samsung.android.allshare.stack.upnp.upnp.device;

/**
 * Search targets (ST header of an M-SEARCH and of its responses).
 */
public class ST {
    public static final String ALL_DEVICE = "ssdp:all";
    public static final String ROOT_DEVICE = "upnp:rootdevice";
    public static final String UUID_DEVICE = "uuid";
    static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:";

    public static final boolean isAllDevice(String value) {
        return value != null && value.trim().equals(ALL_DEVICE);
    }

    public static final boolean isRootDevice(String value) {
        return value != null && value.trim().equals(ROOT_DEVICE);
    }

    /**
     * True for a target naming one device by its UDN ("uuid:...").
     */
    public static final boolean isUUIDDevice(String value) {
        return value != null && value.trim().startsWith(UUID_DEVICE + ":");
    }

    /**
     * See NT.isPMRDevice.
     */
    public static final boolean isPMRDevice(String value) {
        return value != null && value.trim().startsWith(MEDIA_RENDERER);
    }
}
