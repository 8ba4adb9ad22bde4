/*
 * Defines the camera service's action names on top of the media server's UPnP constants.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp;

import com.samsung.android.allshare.stack.mediaserver.upnp.UPnPDefines;

public class CameraUPnPDefines extends UPnPDefines {

    /**
     * ActionCamera compares an incoming action name with every constant here using case-sensitive
     * equals. A value must therefore match the request's name exactly for that action to get the
     * camera reply layout, so "getip" would fall back to the standard layout.
     */
    public static final String GET_IP = "GetIP";
    public static final String GET_INFOMATION = "GetInfomation";
    public static final String SET_RESOLUTION = "SetResolution";
    public static final String ZOOMIN = "ZoomIN";
    public static final String ZOOMOUT = "ZoomOUT";

    public static final String MULTIAF = "MULTIAF";
    public static final String AF = "AF";
    public static final String AFRELEASE = "AFRELEASE";
    public static final String Shot = "Shot";
    public static final String ShotWithGPS = "ShotWithGPS";

    public static final String SET_LED = "SetLED";
    public static final String SET_FLASH = "SetFlash";

    public static final String GET_ZOOM = "GetZoom";
    public static final String SET_ZOOM = "SetZoom";

    public static final String RELEASE_SELF_TIMER = "ReleaseSelfTimer";

    public static final String SHUTTER_UP = "ShutterUp";
}
