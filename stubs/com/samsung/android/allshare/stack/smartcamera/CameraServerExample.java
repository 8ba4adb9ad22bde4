package com.samsung.android.allshare.stack.smartcamera;

import static org.junit.Assert.assertTrue;
import android.os.Environment;

import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.nearby.mediaserver.R;
import com.samsung.android.nearby.mediaserver.host.MediaServerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.util.UUID;

/**
 * Runner (not a test): a camera app's part. It holds a camera (zoom level, shots left, an IP and
 * information text) behind an ICameraListener, creates a CameraMediaServer, initialises it with this
 * project's raw resources, starts it and serves for -Dseconds (default 30). -Dimages=folder sets the
 * camera's file directory served under RVFIMG/. Run inside the network namespace:
 * DMS_NETNS=ns mvn test -Dtest=CameraServerExample -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class CameraServerExample {

    /** The camera: every request of a control point is printed and acted on here. */
    static class Camera implements ICameraListener {
        int mZoom = 1;
        int mShotsLeft = 5;
        String mIp = CameraMediaServer.getIpAddress();
        String mInfo = "Example camera";

        private int say(String what, int value) {
            System.out.println("camera: " + what + " -> " + value);
            return value;
        }

        private String say(String what, String value) {
            System.out.println("camera: " + what + " -> " + value);
            return value;
        }

        public String onGetIPRequest() { return say("GetIP", mIp); }
        public String onGetInformation_GetIPResult_Request() { return say("GetInfomation ip", mIp); }
        public String onGetInformation_GetinformationResult_Request() { return say("GetInfomation", mInfo); }
        public boolean onSetResolutionRequest(String resolution) { say("SetResolution", resolution); return true; }
        public int onZoomInRequest() { return say("ZoomIN", mZoom < 10 ? ++mZoom : -1); }
        public int onZoomOutRequest() { return say("ZoomOUT", mZoom > 1 ? --mZoom : -1); }
        public int onAFRequest() { return say("AF", 1); }
        public int onAFReleaseRequest() { return say("AFRELEASE", 1); }
        public String onMultiAFRequest() { return say("MULTIAF", "1"); }
        public String onShotRequest_GetAFShotResult_Request() { return say("Shot", mShotsLeft > 0 ? "1" : "0"); }
        public int onShotRequest_GetAvailShots_Request() { return say("Shot left", mShotsLeft > 0 ? --mShotsLeft : 0); }
        public String onShotWithGPSRequest_GetAFShotResult_Request(String gps) { return say("ShotWithGPS " + gps, mShotsLeft > 0 ? "1" : "0"); }
        public int onShotWithGPSRequest_GetAvailShots_Request(String gps) { return say("ShotWithGPS left", mShotsLeft > 0 ? --mShotsLeft : -1); }
        public boolean onSetLEDRequest(int ledTimer) { say("SetLED", ledTimer); return true; }
        public boolean onSetFlashRequest(String mode) { say("SetFlash", mode); return true; }
        public int onGetZoom() { return say("GetZoom", mZoom); }
        public int onSetZoom(int zoomLevel) { mZoom = Math.max(1, Math.min(10, zoomLevel)); return say("SetZoom " + zoomLevel, mZoom); }
        public boolean onReleaseSelfTimer(int releaseTimer) { say("ReleaseSelfTimer", releaseTimer); return true; }
        public boolean onShutterUp() { say("ShutterUp", 1); return true; }
        public void onRvfSessionCreated() { System.out.println("camera: remote viewfinder session created"); }
        public void onRvfSessionClosed() { System.out.println("camera: remote viewfinder session closed"); }
        public void onStreamingServerStarted(int port) { say("streaming server started on port", port); }
    }

    @Test
    public void serve() throws Exception {
        InterfaceAddress eth0 = MediaServerHost.namespaceAddress();
        assertTrue("run inside the project's network namespace (DMS_NETNS)", eth0 != null);
        InetAddress address = eth0.getAddress();
        ShadowLog.stream = System.out;

        CameraMediaServer server = new CameraMediaServer(RuntimeEnvironment.getApplication());
        server.setCameraListener(new Camera());
        server.initailize(R.raw.description, R.raw.cds, R.raw.cms, "Example Camera",
                "uuid:" + UUID.randomUUID());
        server.setIcon(R.raw.ic_dsc_micro, MediaServer.ICON_TYPE.MACROICON_PNG);
        server.setIcon(R.raw.ic_dsc_micro, MediaServer.ICON_TYPE.MACROICON_JPEG);
        server.setIcon(R.raw.ic_dsc_small, MediaServer.ICON_TYPE.SMALLICON_PNG);
        server.setIcon(R.raw.ic_dsc_small, MediaServer.ICON_TYPE.SMALLICON_JPEG);
        String images = System.getProperty("images",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/");
        if (System.getProperty("images") != null) {
            server.setImageUrlDirectory("/RVFIMG/", images.endsWith("/") ? images : images + "/");
        }
        assertTrue("server started", server.start());

        System.out.println("description: " + server.getLocationURL(address));
        System.out.println("images: http://" + address.getHostAddress() + ":"
                + server.getStreamingPort(address.getHostAddress()) + "/RVFIMG/<file name> from " + images);

        // Robolectric's clock, which the server's handlers wait on, keeps pace with real time.
        MediaServerHost.pump(1000L * Long.getLong("seconds", 30));
        server.stop(true);
    }
}
