/*
 * Static native bindings that DmsStreaming wraps one by one; it treats an int result of 0 as
 * success, and GetStreamingPort takes a mutable PortID object rather than returning the port.
 */
package com.samsung.android.allshare.dms;

public class DMSStreamingNativeAPI {

	public static native int InitializeCore();
    public static native int TerminateCore();
    public static native int StartStreamingServer();
    public static native int StopStreamingServer();
    public static native int GetStreamingPort(String ipaddress, PortID port_number);
    public static native int SetDownloadUri(String uri_value, String filepath_value, long filesize);
    public static native void StartRvfSessionListener();
    public static native void StopRvfSessionListener();
    public static native boolean DoesRvfSessionExist();
    public static native void OnStartRecording();
    public static native void OnStopRecording();
}
