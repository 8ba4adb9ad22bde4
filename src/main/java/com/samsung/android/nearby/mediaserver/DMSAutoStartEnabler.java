/*
 * Starts the media server a short while after this service is created, pushes settings into it,
 * and then shuts itself down. onCreate posts a delayed message; the handler starts and binds the
 * server service, and the connection callback asks isServerStarted. A stopped server gets a full
 * set of defaults (name, shared types, upload path, upload and access modes) and is then started.
 * A running one only has its name and shared types compared and, if either differs, updated and
 * reannounced. Device name and shared-content values come from system settings, with fallbacks
 * written back so later reads find them.
 */
package com.samsung.android.nearby.mediaserver;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;

import com.android.settings.nearby.IMediaServer;
import com.samsung.android.allshare.stack.util.DLog;

public class DMSAutoStartEnabler extends Service {
    private final String TAGClass = "DMSAutoStartEnabler";
    /**
     * Names of this length or longer are cut to one character less: a 60-character name keeps its
     * first 54.
     */
    private static final int LENGTH_DEVICE_NAME_MAX = 55;

    /**
     * Prefix put before the name that checkDeviceName returns, so the name sent to the server
     * starts with it.
     */
    private static final String TEXT_DEVICE_TYPE_MOBILE = "[Phone]";
    private Context mContext = null;
    private final String DOWNLOAD_TO_PHONE = "0";
    private final String UPLOAD_ALWAYS_ACCEPT = "0";
    private final String PATH_DOWNLOAD_FOLDER_NAME = "/Download";
    private final String ACCESS_ACCEPT_ALL = "0";

    /**
     * Set in onServiceConnected and cleared on disconnect; checkValues and setDefaultValues call
     * it without a null check, which holds because they run from the connection callback after the
     * null test.
     */
    private IMediaServer mIMediaServer = null;

    /**
     * The what code of the start message; the handler acts only on this code and logs any other.
     */
    private final int HANDLER_DELAYED_START = 3000;
    /**
     * Delay in milliseconds before the start message is handled, passed to
     * sendEmptyMessageDelayed.
     */
    private final int TIME_DELAYED_START = 10;

    private ServiceConnection mServiceConn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mIMediaServer = null;
        }
    
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIMediaServer = IMediaServer.Stub.asInterface(service);
            DLog.v(TAGClass, "onServiceConnected", "");
    
            if(mIMediaServer == null) {
                DLog.v(TAGClass, "onServiceConnected", "mIMediaServer == null");
            } else {
                try {
                    // A stopped server gets defaults and is started; a running one is only brought
                    // in line with the current settings.
                    if(mIMediaServer.isServerStarted() == false) {
                        setDefaultValues();
                    } else {
                        DLog.i(TAGClass, "onServiceConnected", "Server is started");
                        checkValues();
                    }
                } catch(RemoteException e) {
                    DLog.e(TAGClass, "onServiceConnected", "RemoteException", e);
                    e.printStackTrace();
                }
    
                // Reached even when the remote call threw, so a failed start still ends this
                // service, and its binding.
                mContext.unbindService(this);
                stopSelf();
            }
        }
    };

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates this service.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.v(TAGClass, "handleMessage", msg.what + "");
            try {
                switch(msg.what) {
                case HANDLER_DELAYED_START:
                    try {
                        Intent intent = new Intent("com.samsung.android.nearby.MediaServer.START");
                        intent.setPackage("com.samsung.android.nearby.mediaserver");
                        // startService comes first because bindService is called with flags 0,
                        // without BIND_AUTO_CREATE, so the bind alone does not create the server;
                        // the connection callback then fires once it runs.
                        mContext.startService(intent);
                        mContext.bindService(intent, mServiceConn, 0);
                    } catch (Exception e) {
                        DLog.w(TAGClass, "InitEnabler", "Exception on bind service:" + e);
                        e.printStackTrace();
                    }
                    break;
                default:
                    DLog.w(TAGClass, "handleMessage", "WRONG MSG:" + msg.what);
                }
            } catch (Exception e) {
                DLog.w(TAGClass, "handleMessage", "Exception", e);
                e.printStackTrace();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; all work is driven from onCreate.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DLog.v(TAGClass, "onCreate", "");
        // Must be set before initEnabler, since the handler and the connection callback both use
        // mContext.
        mContext = getApplicationContext();
        initEnabler();
    }

    @Override
    public void onDestroy() {
        DLog.v(TAGClass, "onDestroy", "");
        super.onDestroy();
    }

    private void initEnabler() {
        // Posting instead of starting directly lets onCreate return before the server is started
        // and bound.
        mHandler.sendEmptyMessageDelayed(HANDLER_DELAYED_START, TIME_DELAYED_START);
    }

    private void checkValues() {
        DLog.v("DMSAutoStartEnabler", "checkValues", "");

        String deviceName = getDeviceName();
        int sharedContents = getSharedContent();
        boolean isChanged = false;

        try {
            // Compares the prefixed name from getDeviceName with the server's, e.g. a setting of
            // "My TV" against a server name of "[Phone]My TV" matches and nothing is sent.
            if (deviceName != null && !deviceName.equals(mIMediaServer.getMediaServerName())) {
                DLog.w("DMSAutoStartEnabler", "checkValues", "deviceName " + deviceName);
                mIMediaServer.setMediaServerName(deviceName);
                isChanged = true;
            }

            if (sharedContents != mIMediaServer.getSharedMediaType()) {
                DLog.w("DMSAutoStartEnabler", "checkValues", "sharedContents: " + sharedContents);
                mIMediaServer.setSharedMediaType(sharedContents);
                isChanged = true;
            }

            // Reannounces once even when both values changed, and not at all when neither did.
            if (isChanged) {
                DLog.w("DMSAutoStartEnabler", "checkValues", "reannounce dms");
                mIMediaServer.reannounceServer();
            }
        } catch (RemoteException e) {
            DLog.w("DMSAutoStartEnabler", "checkValues", "RemoteException" + e);
            e.printStackTrace();
        }
    }

    private void setDefaultValues() {
        DLog.v("DMSAutoStartEnabler", "setDefaultValues", "");
        String deviceName = getDeviceName();
        int sharedContents = getSharedContent();
        String downloadTo = getDownloadPath();

        try {
            // Every value is pushed before startMediaServer so the server starts with them; a
            // RemoteException skips the remaining calls, including the start, and is only printed.
            mIMediaServer.setSharedMediaType(sharedContents);
            mIMediaServer.setMediaServerName(deviceName);
            mIMediaServer.setUploadPath(downloadTo);
            mIMediaServer.setContentUploadAllowed(UPLOAD_ALWAYS_ACCEPT);
            mIMediaServer.setContentAccessAllowed(ACCESS_ACCEPT_ALL);
            mIMediaServer.startMediaServer();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private String getDownloadPath() {
        String downloadPath = null;
        // Builds the external storage root plus "/Download" and also stores that path in the
        // system setting NearbyDownloadTo.
        if (DOWNLOAD_TO_PHONE.equals("0"))
        {
            downloadPath = Environment.getExternalStorageDirectory().getPath() + PATH_DOWNLOAD_FOLDER_NAME;
            Settings.System.putString(mContext.getContentResolver(), "NearbyDownloadTo", downloadPath);
        } else {
            DLog.w("DMSAutoStartEnabler", "getDownloadPath", "HandleSetUploadPath has incorrect value");
        }

        return downloadPath;
    }

    private int getSharedContent() {
        int sharedContents;
        try {
            // A missing setting throws SettingNotFoundException; the fallback is then written back
            // so the next call reads it instead of failing again.
            sharedContents = Settings.System.getInt(getContentResolver(),
                                                                                        "dms_shared_contents");
        } catch (Settings.SettingNotFoundException e) {
            DLog.w("DMSAutoStartEnabler", "getSharedContent", "SettingNotFoundException", e);
            e.printStackTrace();
            sharedContents = 16777215;
            Settings.System.putInt(getContentResolver(), "dms_shared_contents",
                                                        sharedContents);
        }
        return sharedContents;
    }

    public String getDeviceName() {
        DLog.v("DMSAutoStartEnabler", "getDeviceName", "");
        // Lookup order is the System setting, then the Global setting of the same key, then
        // Build.MODEL, then a fixed name; only the last two are written back to the System
        // setting.
        String deviceName = Settings.System.getString(getContentResolver(), "dms_device_name");

        if (deviceName == null) {
            deviceName = android.provider.Settings.Global.getString(getContentResolver(), "dms_device_name");
        }

        if (deviceName == null) {
            if (Build.MODEL != null) {
                deviceName = Build.MODEL;
            } else {
                deviceName = "AllshareMediaServer";
            }
            Settings.System.putString(getContentResolver(), "dms_device_name", deviceName);
        }

        return checkDeviceName(deviceName);
    }

    private String checkDeviceName(String deviceName) {

        DLog.v("DMSAutoStartEnabler", "checkDeviceName", deviceName);
        // New Allshare can't allow '/' remove '/'
        String modifedDeviceName = deviceName;
        // replaceAll takes a regex, but "/" has no special meaning there, so every slash goes:
        // "A/B/C" becomes "ABC".
        if (deviceName != null && deviceName.contains("/")) {
            modifedDeviceName = deviceName.replaceAll("/", "");
            DLog.i("DMSAutoStartEnabler", "checkDeviceName", "Remove all '/': " + modifedDeviceName.toString());
        }

        // Trimming runs after slash removal, so a 56-character name holding two slashes shrinks to
        // 54 and is not cut.
        if (modifedDeviceName != null && modifedDeviceName.length() >= LENGTH_DEVICE_NAME_MAX) {
            modifedDeviceName = modifedDeviceName.substring(0, LENGTH_DEVICE_NAME_MAX - 1);
            DLog.i("DMSAutoStartEnabler", "checkDeviceName", "substring for MAX length: " + modifedDeviceName.toString());
        }

        try {
                // The prefix is added after trimming, so the result can reach 61 characters: 54
                // kept plus the 7 of "[Phone]".
                StringBuilder sbName = new StringBuilder(TEXT_DEVICE_TYPE_MOBILE);

                if (modifedDeviceName != null) {
                    sbName.append(modifedDeviceName);
                    modifedDeviceName = sbName.toString();
                } else {
                    if(Build.MODEL != null) {
                        sbName.append(Build.MODEL);
                        modifedDeviceName = sbName.toString();
                    } else {
                        sbName.append(mContext.getString(R.string.allshare_nearby));
                        modifedDeviceName = sbName.toString();
                    }
                }
        } catch (Exception e) {
            DLog.w("DMSAutoStartEnabler", "checkDeviceName", "Exception: " + e);
            e.printStackTrace();
        }

        return modifedDeviceName;
    }
}
