/*
 * Callback interface through which the camera action handlers obtain results from the camera side.
 * Handlers treat -1 from onAFRequest, onAFReleaseRequest, onSetZoom and
 * onShotWithGPSRequest_GetAvailShots_Request as failure. Methods with a double suffix come in
 * pairs, and one handler calls the two back to back for a single action.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp;

public interface ICameraListener {

    String onGetIPRequest();

    String onGetInformation_GetIPResult_Request();

    String onGetInformation_GetinformationResult_Request();

    boolean onSetResolutionRequest(String resolution);

    int onZoomInRequest();

    int onZoomOutRequest();

    int onAFRequest();

    int onAFReleaseRequest();

    String onMultiAFRequest();

    String onShotRequest_GetAFShotResult_Request();

    int onShotRequest_GetAvailShots_Request();

    String onShotWithGPSRequest_GetAFShotResult_Request(String GPSInfo);

    int onShotWithGPSRequest_GetAvailShots_Request(String GPSInfo);

    boolean onSetLEDRequest(int LedTimer);

    boolean onSetFlashRequest(String Mode);

    int onGetZoom();

    int onSetZoom(int ZoomLevel);

    boolean onReleaseSelfTimer(int ReleaseTimer);

    boolean onShutterUp();

    void onRvfSessionCreated();

    void onRvfSessionClosed();

    void onStreamingServerStarted(int port);
}
