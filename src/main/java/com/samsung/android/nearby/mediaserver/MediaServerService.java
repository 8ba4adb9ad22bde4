/*
 * Runs a UPnP/DLNA media server as a bound Android service and mediates every decision that needs
 * the user. A settings client drives it through the IMediaServer binder stub: it starts and stops
 * the server, picks the shared media types, and sets the upload and access policies. The library
 * server calls back into this class through the upload, connection and server-state listener
 * methods. Requests that need an answer are queued in insertion-ordered maps and shown one at a
 * time in dialog activities, which reply with permission-guarded broadcasts. Timers, popups and
 * status checks run on ServiceHandler's thread; DBUpdateHandler starts DBUpdateThread, which adds
 * or removes the photo, video and music directories.
 */
package com.samsung.android.nearby.mediaserver;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.android.settings.nearby.IMediaServer;
import com.samsung.android.allshare.stack.mediaserver.mediastore.MediaStoreDirectory;
import com.samsung.android.allshare.stack.mediaserver.mediastore.MediaStoreMediaServer;
import com.samsung.android.allshare.stack.mediaserver.upnp.IConnectionListener;
import com.samsung.android.allshare.stack.mediaserver.upnp.IServerInfoListener;
import com.samsung.android.allshare.stack.mediaserver.upnp.IUploadItemListener;
import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.samsung.android.allshare.stack.util.DLog;
import com.samsung.android.nearby.mediaserver.data.AccessDeviceList;
import com.samsung.android.nearby.mediaserver.ui.MediaServerAccessDialog;
import com.samsung.android.nearby.mediaserver.ui.MediaServerUploadDialog;
import com.samsung.android.nearby.mediaserver.ui.PermissionsRequestActivity;
import com.samsung.android.nearby.mediaserver.util.RuntimePermissionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class MediaServerService extends Service implements IUploadItemListener, IConnectionListener,
        IServerInfoListener {

    /**
     * Besides logging, TAG names the Wi-Fi multicast lock and seeds mCurrentNotificationSub, so a
     * first changeForgroundInfo call never sees a matching subtitle.
     */
    private final String TAG = "AllShare(ASF-DMSLIB)";
    private final String TAGClass = "(Service)MediaServerService: ";
    private Context mContext = null;

    /**
     * Bitmask of the media types currently shared, as passed to setSharedMediaType; DBUpdateThread
     * reads its bits through the DMSUtil SHARE_*_FLAG masks.
     */
    private int mSharedContentsFlag = 0;
    /**
     * XOR of the previous and the new share mask, so DBUpdateThread only touches directories whose
     * bit flipped; stopServer sets it to 0xffffff so the next build treats all 24 bits as changed.
     */
    private int mChangedFlag = 0;
    /**
     * Share mask that arrived while a DB update was running; EVENT_SERVER_DB_UPDATED replays it
     * through shareContents. Only the latest such request is kept.
     */
    private int mScheduledFlag = 0;

    /**
     * The library server; it stays non-null after onCreate and every path here uses it without a
     * null check.
     */
    private MediaStoreMediaServer mServer = null;
    private MediaStoreDirectory mImageDir = null;
    private MediaStoreDirectory mVideoDir = null;
    private MediaStoreDirectory mAudioDir = null;
    /**
     * Persistent accepted and rejected device lists, loaded in onCreate and updated by the access
     * dialog replies.
     */
    private AccessDeviceList mAccessDeviceList = null;
    /**
     * Connection requests waiting for the access dialog, keyed by MAC plus cleaned device name.
     * LinkedHashMap keeps arrival order, so the first entry is always the one whose dialog is
     * shown next.
     */
    private LinkedHashMap<String, ConnectionRequest> mAddList = new LinkedHashMap<String, ConnectionRequest>();
    /**
     * Connection requests that arrived without a usable MAC, keyed by target host, waiting for the
     * delayed ARP lookup in EVENT_GET_MAC_ADDRESS.
     */
    private LinkedHashMap<String, ConnectionRequest> mNullList = new LinkedHashMap<String, ConnectionRequest>();
    /**
     * Upload requests waiting for the upload dialog, keyed by the arrival time in milliseconds as
     * a string; the first entry is the request the dialog asks about.
     */
    private LinkedHashMap<String, UploadRequest> mUploadList = new LinkedHashMap<String, UploadRequest>();
    /**
     * Paths of received files, batched so a burst of uploads is scanned once by
     * EVENT_UPDATE_DOWNLOAD_FILE and then cleared.
     */
    List<String> mUploadedFile = new ArrayList<String>();

    /**
     * Codes in the 3000 range are handled by ServiceHandler on its own thread; the 4000 range
     * below goes to DBUpdateHandler.
     */
    private final int EVENT_UPLOAD_ASK_POPUP = 3001;
    private final int EVENT_ACCESS_ASK_POPUP = 3003;
    private final int EVENT_CHECK_POPUP_PRIORITY = 3004;
    private final int EVENT_DELAY_FINISH = 3005;
    private final int EVENT_SERVER_ON_CHECK = 3006;
    private final int EVENT_SERVER_OFF_CHECK = 3007;
    private final int EVENT_SERVER_DB_UPDATED = 3008;
    private final int EVENT_GET_MAC_ADDRESS = 3009;
    private final int EVENT_CHECK_ACCESS_ASK = 3010;
    private final int EVENT_SHOW_TOAST_RESTART = 3011;
    private final int EVENT_SHOW_TOAST_STOP = 3012;
    private final int EVENT_UPDATE_DOWNLOAD_FILE = 3013;
    private final int EVENT_UPDATE_DB_START = 4001;
    private final int EVENT_UPDATE_DB_STOP = 4002;

    /**
     * All three delays are milliseconds passed to sendMessageDelayed.
     */
    private final int TIME_CHECK_POPUP = 3000;
    private final int TIME_CHECK_ARP = 5000;
    private final int TIME_UPDATE_MEDIA = 3000;

    /**
     * Policy strings compared in setContentUploadAllowed; any other value disables uploads.
     */
    private final String UPLOAD_ALWAYS_ACCEPT = "0";
    private final String UPLOAD_ALWAYS_ASK = "1";
    private final String UPLOAD_ALWAYS_REJECT = "2";
    /**
     * Access policy strings compared in setContentAccessAllowed; any value other than these two is
     * treated as "ask".
     */
    private final String ACCESS_ALWAYS_ACCEPT = "0";
    private final String ACCESS_ALWAYS_ASK = "1";
    /**
     * Name used when a user agent is null or empty after quote removal, so lookup keys and dialog
     * text never hold null.
     */
    private final String STR_UNKNOWN_DEVICE = "UNKNOWN DEVICE";
    // the dialogs' answers come only from holders of this app's own signature permission
    private final String DIALOG_PERMISSION = "conv.svc.sec.nearby.MEDIASHARE";

    /**
     * Preference file holding the server's friendly name, its persistent UDN and the last share
     * mask.
     */
    private final String PREFERENCE = "AllShareMediaServer";
    private final String KEY_FRIENDLY_NAME = "friendly_name";
    private final String KEY_UDN = "udn";
    private final String KEY_SHARE_TYPE = "share_type";

    /**
     * Subtitle of the foreground notification now shown; null before the first start and "" after
     * stopForegroundCompat, so the next changeForgroundInfo always rebuilds the notification.
     */
    private String mCurrentNotificationSub = null;
    /**
     * Serializes changeForgroundInfo, which is reached from the receiver, binder threads and
     * library callbacks.
     */
    private Object mNotificationMutex = new Object();
    /**
     * Incremented once per received file, so each completion gets its own notification id instead
     * of replacing the previous one.
     */
    private int mNotiCount = 0;

    /**
     * A string resource id reused as a fixed int id for the ongoing foreground notification.
     */
    private final int NOTIFICATION_ID = R.string.noti_subtitle;
    /**
     * Upper bound compared against the "list_num" count in the accept-list preference before
     * another device is allowed.
     */
    private final int ACCEPT_LIST_MAX = 10;

    /**
     * Device names of 55 or more characters are cut to 54 by checkDeviceName before the type
     * prefix is added.
     */
    private final int LENGTH_DEVICE_NAME_MAX = 55;
    private final int LENGTH_DEVICE_NAME_MAX_HOMESYNC = 53;

    /**
     * NEW_TASK is required to start an activity from a service context; CLEAR_TASK with SINGLE_TOP
     * makes each popup replace an earlier one in its task instead of stacking.
     */
    private final int FLAG_ACTIVITY = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    /**
     * True while an access-dialog cycle is running; new devices that arrive meanwhile are only
     * queued in mAddList and get their dialog after the current one is answered.
     */
    private boolean mAccessPopup = false;

    /**
     * isUploadable and isAskUpload are set as a pair by setContentUploadAllowed: accept-all is
     * (true, false), ask is (true, true), reject is (false, false).
     */
    private boolean isUploadable = true;
    private boolean isAskUpload = false;
    private boolean isAccessAllowed = false;
    /**
     * True while the upload dialog sequence is active; onRequested only shows the dialog directly
     * when this is false.
     */
    private boolean isUploadPopup = false;
    private boolean isRegisterReceiver = false;
    private boolean isWifiDisconnected = false;
    /**
     * Chooses the tablet or handset icon set in onCreate.
     */
    private boolean isTablet = false;
    /**
     * Set when the user asks to be reminded later; the next access popup then waits out the lock
     * screen and passes ACCESSAGAIN to the dialog.
     */
    private boolean isAccessAgain = false;
    private boolean isRefreshDB = false;
    /**
     * Set when a delayed finish had to wait for a running DB update; EVENT_SERVER_DB_UPDATED
     * re-posts the finish, and a new onStartCommand clears it.
     */
    private boolean isDelayedFinish = false;
    /**
     * Set by resume and pause: true only after resume("TYPE_NEARBY"). Several branches act only
     * when it is false, such as the delayed finish.
     */
    private boolean isScreenOn = true;
    private boolean isCBMModeChecker = false;
    /**
     * Becomes true on the first startServer; until then shareContents records the mask and
     * persists it but starts no DB update.
     */
    private boolean isFirstStarted = false;
    /**
     * Cleared when the runtime permissions needed to start are missing.
     */
    protected boolean mIsRequiredPermissionGranted = true;

    /**
     * Null means no directories have been built for this run; DBUpdateHandler creates a new thread
     * only when it is null, and stopServer and shareContents reset it.
     */
    DBUpdateThread mDBUpdateThread = null;
    private String mP2pSubnet = null;
    /**
     * Created lazily on the first start; kept so that server teardown can release it.
     */
    private WifiManager.MulticastLock mMulticastLock = null;
    /**
     * Partial wake lock, held while the server runs so the CPU keeps serving while the screen is
     * off.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Guards mServer.start and mServer.stop so a start and a stop from different threads cannot
     * overlap.
     */
    private Object mMutex = new Object();
    /**
     * Two HandlerThreads keep slow DB work apart from popup and timer handling; both are quit in
     * onDestroy.
     */
    private HandlerThread mDBHandlerThread = null;
    private Handler mDBUpdateHandler = null;
    private HandlerThread mServiceHandlerThread = null;
    private ServiceHandler mServiceHandler = null;

    private static final Pattern IPV4_PATTERN = Pattern
            .compile("(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}");

    /**
     * Builds the handler threads and the server, registers receivers, loads or creates the
     * persistent identity, initializes the server description and icons, and prepares the wake
     * lock. Any exception is logged and the service stays alive in whatever state was reached.
     */
    @Override
    public void onCreate() {

        DLog.v(TAGClass, "onCreate", "");
        super.onCreate();
        try {
            // The plain application context is used for AccessDeviceList and the server; mContext
            // is swapped for a themed wrapper further down, which only later users see.
            mContext = getApplicationContext();
            mAccessDeviceList = new AccessDeviceList(mContext);

            mDBHandlerThread = new HandlerThread("DBUpdate Handler");
            mDBHandlerThread.start();
            mDBUpdateHandler = new DBUpdateHandler(mDBHandlerThread.getLooper());
            mServiceHandlerThread = new HandlerThread("Service Handler");
            mServiceHandlerThread.start();
            mServiceHandler = new ServiceHandler(mServiceHandlerThread.getLooper());

            // Listeners are attached before anything can start the server, so no early callback is
            // missed.
            mServer = new MediaStoreMediaServer(mContext);
            mServer.setOnUploadItemListener(this);
            mServer.setOnConnectionListener(this);
            mServer.setOnServerStartedListener(this);
            // A fresh server is not running yet, so this drops any leftover foreground state and
            // resets the DMSUtil started flag to 0.
            if (mServer == null || mServer.isServerStarted() == false) {
                stopForegroundCompat();
            }
            // Registered once here and removed in onDestroy; isRegisterReceiver prevents double
            // registration.
            setBroadcastReceiver();

            // Toasts, dialogs and notifications built from mContext follow the light or dark
            // device theme that DMSUtil reports.
            if (DMSUtil.isLightTheme() == true) {
                mContext = new ContextThemeWrapper(getApplicationContext(),
                        android.R.style.Theme_DeviceDefault_Light);
            } else {
                mContext = new ContextThemeWrapper(getApplicationContext(),
                        android.R.style.Theme_DeviceDefault);
            }

            // MODE_MULTI_PROCESS makes the file be re-read, so values written from another process
            // are seen.
            SharedPreferences preference = getSharedPreferences(PREFERENCE, Context.MODE_MULTI_PROCESS);
            String friendlyName = preference.getString(KEY_FRIENDLY_NAME, "Samsung Mobile");
            String udn = preference.getString(KEY_UDN, "");

            // The UDN is generated once and persisted, so the server keeps the same device
            // identity across restarts; for example it is stored as "uuid:" followed by a random
            // UUID.
            if (udn.isEmpty()) {
                SharedPreferences.Editor edit = preference.edit();
                udn = "uuid:" + UUID.randomUUID().toString();
                edit.putString(KEY_UDN, udn);
                edit.commit();
            }

            // Loads the accepted and rejected devices before any connection callback consults
            // them.
            mAccessDeviceList.loadPreference();

            // Hands the raw description, content-directory and connection-manager resources to the
            // server together with the friendly name and UDN.
            mServer.initailize(R.raw.description, R.raw.cds, R.raw.cms, friendlyName, udn);

            // for device icon

            if (DMSUtil.isTablet(mContext)) {
                isTablet = true;
            }

            // The same image is registered for both PNG and JPEG variants of each icon size.
            if (isTablet) {
                DLog.i(TAGClass, "onCreate", "TABLET Device");
                mServer.setIcon(R.raw.ic_tbl_micro, MediaServer.ICON_TYPE.MACROICON_PNG);
                mServer.setIcon(R.raw.ic_tbl_micro, MediaServer.ICON_TYPE.MACROICON_JPEG);
                mServer.setIcon(R.raw.ic_tbl_small, MediaServer.ICON_TYPE.SMALLICON_PNG);
                mServer.setIcon(R.raw.ic_tbl_small, MediaServer.ICON_TYPE.SMALLICON_JPEG);
            } else {
                DLog.i(TAGClass, "onCreate", "Default Device - Mobile");
                mServer.setIcon(R.raw.ic_hhp_micro, MediaServer.ICON_TYPE.MACROICON_PNG);
                mServer.setIcon(R.raw.ic_hhp_micro, MediaServer.ICON_TYPE.MACROICON_JPEG);
                mServer.setIcon(R.raw.ic_hhp_small, MediaServer.ICON_TYPE.SMALLICON_PNG);
                mServer.setIcon(R.raw.ic_hhp_small, MediaServer.ICON_TYPE.SMALLICON_JPEG);
            }

            // Created here but only acquired when the server starts.
            mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DMS WakeLock");
        } catch (Exception e) {
            DLog.w(TAGClass, "onCreate", "Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * A repeated start cancels a pending delayed finish. A null intent means the system restarted
     * the process after killing it, because the superclass's default return value is a sticky
     * mode; the service then stops itself instead of running without a client.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isDelayedFinish == true) {
            DLog.w(TAGClass, "onStartCommand", "Cancel Delayed Finish");
            isDelayedFinish = false;
        }
        try {
            // Whenever the server is not running, foreground state and the DMSUtil flag are
            // cleared.
            if (intent != null) {
                if (mServer != null && mServer.isServerStarted()) {
                    DLog.v(TAGClass, "onStartCommand", "started server " + intent.toString());
                } else {
                    DLog.v(TAGClass, "onStartCommand", "Stop Foreground");
                    stopForegroundCompat(R.string.noti_subtitle);
                }
            } else {
                DLog.w(TAGClass, "onStartCommand", "intent is NULL - Restarted Process, stopSelf");
                stopForegroundCompat(R.string.noti_subtitle);
                stopSelf();
            }
        } catch (Exception e) {
            DLog.w(TAGClass, "onStartCommand", "Exception", e);
            e.printStackTrace();
        }
        // Returns the superclass's default mode, which is what allows the null-intent restart
        // handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Renames the three directories to the strings of the new locale; a directory still null
     * because no DB build has run is skipped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DLog.v(TAGClass, "onConfigurationChanged", "");
        synchronized (this) {
            if (mImageDir != null)
                mImageDir.setFriendlyName(getString(R.string.photos));
            if (mVideoDir != null)
                mVideoDir.setFriendlyName(getString(R.string.videos));
            if (mAudioDir != null)
                mAudioDir.setFriendlyName(getString(R.string.music));
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Tear-down order: receivers first so no broadcast reaches the handlers, then pending service
     * messages are dropped and both handler threads quit, then the server and multicast lock are
     * released unless isWifiDisconnected is set.
     */
    @Override
    public void onDestroy() {
        DLog.v(TAGClass, "onDestroy", "");
        unregisterBroadcastReceiver();
        mServiceHandler.removeCallbacksAndMessages(null);
        if (mDBHandlerThread != null && mDBHandlerThread.isAlive()) {
            mDBHandlerThread.quit();
        }

        if (mServiceHandlerThread != null && mServiceHandlerThread.isAlive()) {
            mServiceHandlerThread.quit();
        }

        // stopServer posts to mServiceHandler, whose looper was quit just above, so those posted
        // messages are not delivered.
        if (isWifiDisconnected == false) {
            if (mServer != null && mServer.isServerStarted()) {
                stopServer();
            }

            if (mMulticastLock != null && mMulticastLock.isHeld() == true) {
                mMulticastLock.release();
            }
        }
        super.onDestroy();
    }

    /**
     * Every bind returns the same stub, so all clients share one server state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        DLog.v(TAGClass, "onBind", "");
        return mIBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        DLog.v(TAGClass, "onRebind", "");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DLog.v(TAGClass, "onUnbind", "");
        return super.onUnbind(intent);
    }

    /**
     * Called when a transfer ends with a file. It drops the matching head of mUploadList, re-shows
     * the dialog for the next queued upload after 1 s, records the file for a batched media scan,
     * posts a notification that opens the file, tells the dialog to close and restores the idle
     * subtitle.
     */
    @Override
    public void onFinished(UploadRequest uploadRequest, ItemObject item, File uploadedFile) {
        DLog.d(TAGClass, "onFinished", uploadRequest.toString());

        // Nothing happens unless both the item and the file are present.
        if (item != null && uploadedFile != null) {
            if (!mUploadList.isEmpty()) {
                // Only the first, oldest entry is compared: it is removed only when title and
                // device name both match the finished request, otherwise the queue is left as it
                // is.
                UploadRequest request = mUploadList.entrySet().iterator().next().getValue();
                if (uploadRequest.getTitle().equals(request.getTitle())
                        && uploadRequest.getDeviceName().equals(request.getDeviceName())) {
                    DLog.w(TAGClass, "onFinished", "remove eldest uploadList");
                    mUploadList.remove(mUploadList.entrySet().iterator().next().getKey());
                } else
                    DLog.i(TAGClass, "onFinished", "DO NOT remove eldest");

                // Another queued upload prompt is shown 1 s later; removing any pending popup
                // first keeps at most one queued.
                if (!mUploadList.isEmpty()) {
                    isUploadPopup = true;
                    mServiceHandler.removeMessages(EVENT_UPLOAD_ASK_POPUP);
                    mServiceHandler.sendEmptyMessageDelayed(EVENT_UPLOAD_ASK_POPUP, 1000);
                } else {
                    DLog.i(TAGClass, "onFinished", "no more upload");
                    isUploadPopup = false;
                }
            } else {
                DLog.i(TAGClass, "onFinished", "NO MORE UPLOAD");
                isUploadPopup = false;
            }

            DLog.d(TAGClass, "onFinished", uploadedFile.getAbsolutePath());

            try {
                // Each new file restarts the 3000 ms timer, so five files finishing one second
                // apart are scanned in one pass 3 s after the last one.
                mUploadedFile.add(uploadedFile.getAbsolutePath());

                DLog.i(TAGClass, "onRequest", "SET UODATE MEDIA DB MESSAGE AFTER " + TIME_UPDATE_MEDIA
                        + " ms");
                mServiceHandler.removeMessages(EVENT_UPDATE_DOWNLOAD_FILE);
                mServiceHandler.sendEmptyMessageDelayed(EVENT_UPDATE_DOWNLOAD_FILE, TIME_UPDATE_MEDIA);

                // The single file is also scanned at once, so it is visible before the batched
                // scan runs.
                MediaScannerConnection.scanFile(mContext, new String[] {
                    uploadedFile.getAbsolutePath()
                }, null, null);

                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // getFileExtensionFromUrl returns "" for paths it cannot parse, for example one
                // containing a space; the text after the last dot is then used, so "my pic.JPG"
                // gives "JPG", which is lowercased before the MIME lookup.
                String extension = MimeTypeMap.getFileExtensionFromUrl(uploadedFile.getPath());
                if (extension.equals("") && uploadedFile.getPath().contains(".")) {
                    extension = uploadedFile.getPath().substring(
                            uploadedFile.getPath().lastIndexOf(".") + 1);
                    DLog.d(TAGClass, "onFinished", "Get Extension Error. get extension manual: "
                            + extension);
                }
                String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());

                Intent intentNotification = new Intent(Intent.ACTION_VIEW);
                intentNotification.setData(Uri.parse(uploadedFile.getPath()));
                // setDataAndType replaces the data set on the previous line with a file URI plus
                // the MIME type, so a viewer for that type is offered.
                intentNotification.setDataAndType(Uri.fromFile(uploadedFile), mimeType);

                Notification notification = new Notification.Builder(mContext)
                        .setSmallIcon(getNotificationIcon())
                        .setTicker(getString(R.string.allshare_nearby))
                        .setContentTitle(getString(R.string.allshare_nearby))
                        .setContentText(getString(R.string.noti_received_summary, uploadRequest.getDeviceName()))
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(mContext, 0, intentNotification, 0))
                        .build();

                NotificationManager mn = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
                // The post-increment gives each received file a new notification id, starting at
                // 0.
                mn.notify(mNotiCount++, notification);

                DLog.d(TAGClass, "onFinished", "MimeType: " + mimeType + ", extension: " + extension);
            } catch (Exception e) {
                DLog.w(TAGClass, "onFinished", "Exception", e);
                e.printStackTrace();
            }
            // Tells the upload dialog to dismiss itself, since this request is complete.
            Intent intentBroadcast = new Intent("com.samsung.android.nearby.mediaserver.REMOVE_UPLOAD_ASK_POPUP");
            sendBroadcast(intentBroadcast);

            // Switches the ongoing notification back from "receiving" to the idle text.
            if (mServer.isServerStarted()) {
                changeForgroundInfo(getString(R.string.noti_subtitle));
            }
        }
    }

    /**
     * Mirror of onFinished for a failed transfer: it stops the popup-priority poll, re-arms the
     * batched scan if earlier files are waiting, drops the matching head of mUploadList, and
     * re-shows the next prompt or clears isUploadPopup.
     */
    @Override
    public void onFailed(UploadRequest uploadRequest) {
        DLog.d(TAGClass, "onFailed", uploadRequest.toString());
        mServiceHandler.removeMessages(EVENT_CHECK_POPUP_PRIORITY);

        // The scan timer was cancelled in onRequested, so files already collected would otherwise
        // wait for the next upload.
        if (!mUploadedFile.isEmpty()) {
            DLog.i(TAGClass, "onRequest", "SET UODATE MEDIA DB MESSAGE AFTER " + TIME_UPDATE_MEDIA + " ms");
            mServiceHandler.removeMessages(EVENT_UPDATE_DOWNLOAD_FILE);
            mServiceHandler.sendEmptyMessageDelayed(EVENT_UPDATE_DOWNLOAD_FILE, TIME_UPDATE_MEDIA);
        }

        if (!mUploadList.isEmpty()) {
            UploadRequest request = mUploadList.entrySet().iterator().next().getValue();
            if (uploadRequest.getTitle().equals(request.getTitle())
                    && uploadRequest.getDeviceName().equals(request.getDeviceName())) {
                DLog.i(TAGClass, "onFailed", "remove eldest uploadList");
                mUploadList.remove(mUploadList.entrySet().iterator().next().getKey());
            } else
                DLog.i(TAGClass, "onFailed", "DO NOT remove eldest");

            if (!mUploadList.isEmpty()) {
                isUploadPopup = true;
                // When more uploads are queued, the batched scan is cancelled again because
                // another transfer may follow.
                mServiceHandler.removeMessages(EVENT_UPDATE_DOWNLOAD_FILE);
                mServiceHandler.removeMessages(EVENT_UPLOAD_ASK_POPUP);
                mServiceHandler.sendEmptyMessageDelayed(EVENT_UPLOAD_ASK_POPUP, 1000);
            } else {
                DLog.i(TAGClass, "onFailed", "no more upload");
                isUploadPopup = false;
            }
        } else {
            DLog.i(TAGClass, "onFailed", "NO MORE UPLOAD");
            isUploadPopup = false;
        }

        if (mServer.isServerStarted()) {
            changeForgroundInfo(getString(R.string.noti_subtitle));
        }
    }

    /**
     * Called for each incoming upload. It cancels the pending batched scan so it runs after this
     * transfer, makes sure the upload directory exists, and then queues the request for the dialog
     * or answers it at once by policy.
     */
    @Override
    public void onRequested(UploadRequest uploadRequest) {
        DLog.d(TAGClass, "onRequested", uploadRequest.toString());
        DLog.i(TAGClass, "onRequest", "REMOVE UPDATE MEDIA DB MESSAGE");
        mServiceHandler.removeMessages(EVENT_UPDATE_DOWNLOAD_FILE);

        // mkdir creates only the last path element, so this succeeds only when the parent
        // directory already exists.
        File uploadPath = mServer.getUploadPath();
        if (uploadPath != null && (!uploadPath.exists() || !uploadPath.isDirectory())) {
            DLog.w(TAGClass, "onRequest", "make upload directory" + uploadPath.toString());
            uploadPath.mkdir();
        }
        // In ask mode the request waits in mUploadList under its arrival time; only the first
        // queued request shows the dialog at once, later ones are shown when the earlier dialog is
        // answered.
        if (isAskUpload) {
            String time = "" + System.currentTimeMillis();
            mUploadList.put(time, uploadRequest);
            if (isUploadPopup == false) {
                isUploadPopup = true;

                Message msg = mServiceHandler.obtainMessage(EVENT_UPLOAD_ASK_POPUP);
                mServiceHandler.sendMessage(msg);
            }
        } else {
            // Without ask mode, isUploadable alone decides: allow and switch the notification to
            // "receiving from <device>", or reject.
            DLog.v(TAGClass, "onRequested", "Upload: " + isUploadable);
            if (isUploadable == true) {
                mServer.allowUploadRequest(uploadRequest);
                changeForgroundInfo(getString(R.string.noti_receiving, uploadRequest.getDeviceName()));
            } else {
                mServer.rejectUploadRequest(uploadRequest);
            }
        }
    }

    /**
     * Applies the access policy to one connection. The key is the MAC plus the cleaned user-agent
     * name; for a Wi-Fi Direct peer the MAC is first converted by convertInterfaceMacAddress.
     * Requests from neither a direct peer nor the local subnet return without being accepted or
     * rejected.
     */
    @Override
    public void onConnectionRequest(ConnectionRequest connectionRequest) {
        if (connectionRequest != null) {
            // For example MAC "aa:bb:cc:dd:ee:ff" and a name "MyPhone" give the key
            // "aa:bb:cc:dd:ee:ffMyPhone"; the dialog replies later rely on the first 17 characters
            // being the MAC.
            String key = connectionRequest.getMacAddress() + changeUserAgentToName(connectionRequest.getUserAgent());
            DLog.d(TAGClass, "onConnectionRequest", key);

            // The p2p test comes first because Wi-Fi Direct peers are on a different subnet than
            // the Wi-Fi link that isSingleHopIP checks.
            if (isP2pAddress(connectionRequest.getTargetHost())) {
                key = convertInterfaceMacAddress(connectionRequest.getMacAddress())
                        + changeUserAgentToName(connectionRequest.getUserAgent());
                DLog.d(TAGClass, "onConnectionRequest", "Direct Connection - change key: " + key);
            } else if (isSingleHopIP(connectionRequest.getTargetHost()) == false) {
                DLog.d(TAGClass, "onConnectionRequest",
                        "NOT Single hop IP: " + connectionRequest.getTargetHost());
                return;
            }

            // User agents containing "SEC_RVF" are rejected before the allow-all policy is
            // consulted.
            if (connectionRequest.getUserAgent().contains("SEC_RVF")) {
                mServer.rejectConnectionRequest(connectionRequest);
                DLog.d(TAGClass, "onConnectionRequest", "REJECT CONNECTION: Remote Veiw finder: "
                        + connectionRequest.getUserAgent());
            } else if (isAccessAllowed == true) {
                // Allow-all accepts without consulting the rejected list.
                DLog.d(TAGClass, "onConnectionRequest", "Allow All: " + connectionRequest.getUserAgent());
                mServer.acceptConnectionRequest(connectionRequest);
                auditLog(true, "Incoming connection from device " + connectionRequest.getUserAgent()
                        + " succeeded");
            } else {
                // A MAC shorter than 10 characters counts as missing. The request is accepted only
                // if it comes from this device's own Wi-Fi address; otherwise it is parked in
                // mNullList and the ARP cache is checked 5000 ms later.
                if (connectionRequest.getMacAddress().length() < 10) {
                    DLog.d(TAGClass, "onConnectionRequest", "MAC is null!!!!"
                            + connectionRequest.getTargetHost() + ", " + connectionRequest.getMacAddress());
                    auditLog(false, "Incoming connection from device " + connectionRequest.getUserAgent()
                            + " failed - invalid MAC address");

                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                    String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                            (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
                    if (ip != null && connectionRequest.getTargetHost().replace("/", "").equals(ip)) {
                        DLog.d(TAGClass, "onConnectionRequest", "LocalHost IP(ACCEPT): "
                                + connectionRequest.getTargetHost());
                        mServer.acceptConnectionRequest(connectionRequest);
                    } else if (!mNullList.containsKey(connectionRequest.getTargetHost())) {

                        // A second request from the same host while its ARP check is pending only
                        // logs, because the map already holds a request for that host.
                        DLog.d(TAGClass, "onConnectionRequest", "Check ARP Table after " + TIME_CHECK_ARP
                                + " seconds");
                        Message msg = mServiceHandler.obtainMessage(EVENT_GET_MAC_ADDRESS);
                        msg.obj = connectionRequest.getTargetHost();

                        mServiceHandler.sendMessageDelayed(msg, TIME_CHECK_ARP);

                        mNullList.put(connectionRequest.getTargetHost(), connectionRequest);
                    } else
                        DLog.d(TAGClass, "onConnectionRequest", "Waiting for checking ARP Table");
                } else if (mAccessDeviceList.checkRejectedList(key)) {
                    // The rejected list is consulted before the accepted list, so a key present in
                    // both is rejected.
                    DLog.d(TAGClass, "onConnectionRequest", "on mRejectList:"
                            + connectionRequest.getUserAgent());
                    mServer.rejectConnectionRequest(connectionRequest);
                    auditLog(false, "Incoming connection from device " + connectionRequest.getUserAgent()
                            + " failed - device not allowed");
                } else if (mAccessDeviceList.checkAcceptedList(key)) {
                    // Previously allowed devices are accepted without a dialog.
                    DLog.d(TAGClass, "onConnectionRequest", "on mAcceptList:"
                            + connectionRequest.getUserAgent());
                    auditLog(true, "Incoming connection from device " + connectionRequest.getUserAgent()
                            + " succeeded");
                    mServer.acceptConnectionRequest(connectionRequest);
                } else if (mAddList.containsKey(key)) {
                    // The device is already waiting for its dialog; this request is neither
                    // answered nor stored.
                    DLog.d(TAGClass, "onConnectionRequest", "on mAddList:"
                            + connectionRequest.getUserAgent());
                } else {
                    // The first unknown device shows its dialog after 500 ms; others that arrive
                    // while mAccessPopup is true wait in mAddList.
                    DLog.d(TAGClass, "onConnectionRequest", "NEW DEVICE: "
                            + connectionRequest.getUserAgent());
                    if (mAccessPopup) {
                        DLog.d(TAGClass, "onConnectionRequest", "EXTRA ADD TO LIST:"
                                + connectionRequest.getUserAgent());
                        mAddList.put(key, connectionRequest);
                    } else {
                        DLog.d(TAGClass, "onConnectionRequest", "FIRST ADD TO LIST:"
                                + connectionRequest.getUserAgent());
                        mAccessPopup = true;
                        mAddList.put(key, connectionRequest);
                        Message msg = mServiceHandler.obtainMessage(EVENT_ACCESS_ASK_POPUP);
                        msg.obj = key;
                        mServiceHandler.sendMessageDelayed(msg, 500);
                    }
                }
                // Re-arms a 10 s watchdog whenever requests are waiting, so EVENT_CHECK_ACCESS_ASK
                // can re-show a dialog that disappeared without a reply.
                if (mAddList.isEmpty() == false) {
                    mServiceHandler.removeMessages(EVENT_CHECK_ACCESS_ASK);
                    mServiceHandler.sendEmptyMessageDelayed(EVENT_CHECK_ACCESS_ASK, 10000);
                }
            }
        }
    }

    /**
     * Broadcasts the new state and cancels the matching 5 s check message, because this callback
     * already confirms the result; the wake lock follows the state.
     */
    @Override
    public void onServerStarted(boolean isStarted) {
        DLog.v(TAGClass, "onServerStarted", isStarted + "");
        Intent intent = new Intent("com.android.settings.allshare.SERVER_STATE_CHANGED");
        intent.putExtra("START", isStarted);
        sendBroadcast(intent);

        if (isStarted == true) {
            mServiceHandler.removeMessages(EVENT_SERVER_ON_CHECK);
            acquireWakeLock();
        } else {
            mServiceHandler.removeMessages(EVENT_SERVER_OFF_CHECK);
            releaseWakeLock();
        }
    }

    /**
     * Synchronized because binder threads and ServiceHandler both call it. Example: going from
     * IMAGE to IMAGE|VIDEO gives mChangedFlag = VIDEO, so only the video directory is added. While
     * an update runs, the request is parked in mScheduledFlag and replayed afterwards.
     */
    private synchronized void shareContents(int type) {
        DLog.v(TAGClass, "shareContents", type + "");

        // Re-sending the current mask is ignored, so no restart toast and no rebuild happen.
        if (this.mSharedContentsFlag == type) {
            DLog.i(TAGClass, "shareContents", "flag unchanged: " + mSharedContentsFlag);
        } else if (mDBUpdateThread != null && mDBUpdateThread.isUpdating()) {
            // Only the most recent mask is remembered; a second request during the same update
            // overwrites the first.
            isRefreshDB = true;
            mScheduledFlag = type;
        } else {
            mChangedFlag = this.mSharedContentsFlag ^ type;
            this.mSharedContentsFlag = type;
            // Persists the mask under KEY_SHARE_TYPE each time it changes.
            SharedPreferences preference = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preference.edit();
            edit.putInt(KEY_SHARE_TYPE, mSharedContentsFlag);
            edit.commit();

            // A running server republishes its content, so the user gets the restart toast.
            if (mServer.isServerStarted())
                mServiceHandler.sendEmptyMessage(EVENT_SHOW_TOAST_RESTART);
            if (isFirstStarted) {
                // A thread whose run has ended is dropped so that EVENT_UPDATE_DB_START builds a
                // new one with the new flags; DBUpdateHandler only creates a thread when the field
                // is null.
                if (mDBUpdateThread != null && !mDBUpdateThread.isAlive() && !mDBUpdateThread.isUpdating()) {
                    DLog.i(TAGClass, "shareContents", "init DBUpdateThread");
                    mDBUpdateThread = null;
                }

                // Before the first start, only the mask is recorded; startServer later builds the
                // directories from it.
                mDBUpdateHandler.sendEmptyMessage(EVENT_UPDATE_DB_START);
            }
        }
    }

    /**
     * Starts the server, marks the first start, asks the DB thread to build directories and enters
     * the foreground. The DB start is posted to another thread, so mDBUpdateThread is usually
     * still null when checked and the "updating media" text is shown first; DBUpdateThread
     * switches to the idle text when it finishes.
     */
    private void startServer() {
        DLog.i(TAGClass, "startServer", "startServer");
        // Shares mMutex with stopServer so a start and a stop never run at the same time.
        synchronized (mMutex) {
            mServer.start();
        }

        if (isFirstStarted == false) {
            DLog.i(TAGClass, "startServer", "First Started");
            isFirstStarted = true;
        }
        mDBUpdateHandler.sendEmptyMessage(EVENT_UPDATE_DB_START);

        if (mDBUpdateThread == null) {
            DLog.i(TAGClass, "startServer", "Init MediaDB");
            startForegroundCompat(getString(R.string.update_media_db), true);
        } else if (mDBUpdateThread != null && mDBUpdateThread.isUpdating()) {
            DLog.i(TAGClass, "startServer", getString(R.string.update_media_db));
            startForegroundCompat(getString(R.string.update_media_db), true);
        } else {
            DLog.i(TAGClass, "startServer", getString(R.string.noti_subtitle));
            startForegroundCompat(getString(R.string.noti_subtitle), true);
        }
        // Held while serving; released in stopServer, on disconnect and when the server reports it
        // stopped.
        acquireWakeLock();
    }

    /**
     * Clears all pending ServiceHandler work, then schedules a 5 s stop check, drops queued
     * requests, interrupts any DB update, stops the server, removes the directories and resets
     * state so the next start rebuilds everything.
     */
    private void stopServer() {
        // Removes every pending message, including popups, ARP checks, the batched scan and a
        // delayed finish; the stop check is posted after this so it survives.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.sendEmptyMessageDelayed(EVENT_SERVER_OFF_CHECK, 5000);

        resetValues();
        // Interrupts a running DB build between media types through DBUpdateThread.setInterrup.
        mDBUpdateHandler.sendEmptyMessage(EVENT_UPDATE_DB_STOP);
        boolean isByebye = false;
        // A byebye announcement is only sent while a network is up.
        if (DMSUtil.isNetworkConnected(mContext)) {
            DLog.i(TAGClass, "stopServer", "byebye");
            isByebye = true;
        } else {
            DLog.i(TAGClass, "stopServer", "stopServer(): no byebye");
        }
        synchronized (mMutex) {
            mServer.stop(isByebye);
        }

        mServer.removeMediaDirectory(mImageDir);
        mServer.removeMediaDirectory(mVideoDir);
        mServer.removeMediaDirectory(mAudioDir);

        // 0xffffff sets all 24 share bits as changed, so after a restart each enabled type is
        // added again.
        mChangedFlag = 0xffffff;
        mImageDir = null;
        mVideoDir = null;
        mAudioDir = null;
        // A null thread makes the next EVENT_UPDATE_DB_START create a fresh DBUpdateThread.
        mDBUpdateThread = null;

        releaseWakeLock();
    }

    /**
     * Drops all queued upload, access and ARP-pending requests without answering them and clears
     * the popup flags so the next request shows its dialog again.
     */
    private void resetValues() {
        if (!mUploadList.isEmpty()) {
            mUploadList.clear();
            isUploadPopup = false;
        }

        if (!mAddList.isEmpty()) {
            mAddList.clear();
            mAccessPopup = false;
        }

        if (!mNullList.isEmpty()) {
            mNullList.clear();
        }
    }

    /**
     * Registers one receiver for all actions. The dialog replies require DIALOG_PERMISSION and the
     * soft reset requires its own permission, so other apps cannot fake them; the network, locale,
     * settings and media actions are open to any sender.
     */
    private void setBroadcastReceiver() {
        try {
            if (isRegisterReceiver == false) {
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "android.net.wifi.STATE_CHANGE"));
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "android.net.wifi.p2p.CONNECTION_STATE_CHANGE"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
                registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
                // These three carry the "KEY" extra that names an mUploadList entry.
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.samsung.android.nearby.mediaserver.UPLOAD_ASK_CANCEL"), DIALOG_PERMISSION, null);
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.samsung.android.nearby.mediaserver.UPLOAD_ASK_OK"), DIALOG_PERMISSION, null);
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.samsung.android.nearby.mediaserver.UPLOAD_ASK_TIME_OVER"), DIALOG_PERMISSION, null);
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.samsung.android.nearby.mediaserver.ACCESS_ASK_OK"), DIALOG_PERMISSION, null);
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.samsung.android.nearby.mediaserver.ACCESS_ASK_CANCEL"), DIALOG_PERMISSION, null);
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.samsung.android.nearby.mediaserver.ACCESS_ASK_AGAIN"), DIALOG_PERMISSION, null);
                // Registered here, but the receiver below has no branch for this action.
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.samsung.android.nearby.mediaserver.DELETE_ITEMS"));

                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.samsung.android.nearby.mediaserver.START_NEARBY_SETTINGS"));
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.android.settings.DEVICE_NAME_CHANGED"));
                // This action is only acted on when DMSUtil.isVZWFeature() is true.
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.samsung.intent.action.SETTINGS_SOFT_RESET"),
                        "com.samsung.android.settings.permission.SOFT_RESET", null);
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.samsung.android.intent.action.PRIVATE_MODE_ON"));
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.samsung.android.intent.action.PRIVATE_MODE_OFF"));

                // Media mount actions are delivered only to filters with a data scheme, hence
                // "file"; the receiver below has no branch for them.
                IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
                mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
                mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
                mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
                mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                mediaFilter.addDataScheme("file");
                registerReceiver(mBroadcastReceiver, mediaFilter);

                // Set after all registrations; if one throws, the flag stays false and a later
                // call would try again.
                isRegisterReceiver = true;
            }
        } catch (Exception e) {
            DLog.w(TAGClass, "setBroadcastReceiver", "Exception", e);
        }
    }

    /**
     * A single unregisterReceiver call removes every filter, because they all use the same
     * receiver object.
     */
    private void unregisterBroadcastReceiver() {
        try {
            if (isRegisterReceiver == true) {
                unregisterReceiver(mBroadcastReceiver);
                isRegisterReceiver = false;
            }
        } catch (Exception e) {
            DLog.w(TAGClass, "unregisterBroadcastReceiver", "Exception", e);
        }
    }

    /**
     * Reads the count from the "AllshareAcceptList" preference file rather than from
     * mAccessDeviceList; 0 when the key is absent.
     */
    private int getAcceptedListSize() {
        SharedPreferences preference = mContext.getSharedPreferences("AllshareAcceptList", Context.MODE_MULTI_PROCESS);
        return preference.getInt("list_num", 0);
    }

    /**
     * Platform wake locks are reference-counted by default, so a held lock is released before
     * acquiring again to keep the count at one.
     */
    public void acquireWakeLock() {
        try {
            DLog.i(TAGClass, "acquireWakeLock", " ");
            if (mWakeLock != null) {
                if (mWakeLock.isHeld() == true) {
                    mWakeLock.release();
                }
                mWakeLock.acquire();
            }
        } catch (Exception e) {
            DLog.e(TAGClass, "acquireWakeLock", "Exception", e);
        }
    }

    /**
     * Releases only when held, so repeated calls from the disconnect and stop paths do not throw.
     */
    public void releaseWakeLock() {
        try {
            DLog.i(TAGClass, "releaseWakeLock", "");
            if (mWakeLock != null && mWakeLock.isHeld() == true)
                mWakeLock.release();
        } catch (Exception e) {
            DLog.e(TAGClass, "releaseWakeLock", "Exception", e);
        }
    }

    /**
     * Builds the ongoing notification and enters the foreground. A null subtitle picks the
     * "receiving" text while uploads are prompted and the idle text otherwise. Tapping it sends
     * START_NEARBY_SETTINGS, which this service's own receiver turns into opening the settings
     * screen.
     */
    private void startForegroundCompat(String subtitle, boolean sound) {
        DLog.v(TAGClass, "startForegroundCompat", subtitle);
        Intent intent = null;
        if (subtitle == null) {
            if (isUploadPopup)
                subtitle = getString(R.string.noti_receiving, getString(R.string.allshare_nearby));
            else
                subtitle = getString(R.string.noti_subtitle);
        }

        // A broadcast PendingIntent is used, so the receiver can decide from the running tasks
        // whether a new activity is needed.
        intent = new Intent("com.samsung.android.nearby.mediaserver.START_NEARBY_SETTINGS");
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(getNotificationIcon())
                .setTicker(getString(R.string.allshare_nearby))
                .setContentTitle(getString(R.string.allshare_nearby))
                .setContentText(subtitle)
                .setContentIntent(
                        PendingIntent.getBroadcast(mContext, 0, intent, 0)).setOngoing(true).setWhen(0);
        // Sound is requested only by startServer; subtitle changes are silent.
        if (sound)
            builder.setDefaults(Notification.DEFAULT_SOUND);
        Notification notification = builder.build();

        // Records the subtitle after posting, which changeForgroundInfo compares to skip redundant
        // updates.
        startForegroundCompat(NOTIFICATION_ID, notification);
        mCurrentNotificationSub = subtitle;
    }

    /**
     * Leaves the foreground and sets mCurrentNotificationSub to "", so the next
     * changeForgroundInfo with any text rebuilds the notification.
     */
    private void stopForegroundCompat() {
        DLog.v(TAGClass, "stopForegroundCompat", "");
        stopForegroundCompat(R.string.noti_subtitle);
        mCurrentNotificationSub = "";
    }

    /**
     * Calls a reflected method on this service and logs access and invocation errors instead of
     * throwing.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            DLog.w(TAGClass, "invokeMethod", "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            DLog.w(TAGClass, "invokeMethod", "Unable to invoke method", e);
        }
    }

    /**
     * Enters the foreground and sets the DMSUtil started flag to 1; stopForegroundCompat below
     * sets it back to 0.
     */
    private void startForegroundCompat(int id, Notification notification) {
        startForeground(id, notification);
        DMSUtil.setIsServerStarted(mContext, 1);
    }

    /**
     * stopForeground(true) also removes the notification.
     */
    private void stopForegroundCompat(int id) {
        stopForeground(true);
        DMSUtil.setIsServerStarted(mContext, 0);
    }

    /**
     * Replaces the notification subtitle only when the text differs and the server is running, by
     * leaving and re-entering the foreground without sound. A null subtitle never matches, so
     * LOCALE_CHANGED passes null to rebuild in the new language.
     */
    private void changeForgroundInfo(String subtitle) {
        // TAG stands in for a null current subtitle, which keeps the equals comparison below safe.
        if (mCurrentNotificationSub == null)
            mCurrentNotificationSub = TAG;
        synchronized (mNotificationMutex) {
            if ((subtitle != null) && subtitle.equals(mCurrentNotificationSub)) {
                DLog.w(TAGClass, "changeForgroundInfo", "Same subtitle: " + mCurrentNotificationSub);
            } else if (mServer.isServerStarted() == false) {
                DLog.w(TAGClass, "changeForgroundInfo", "Server is not started");
            } else {
                stopForegroundCompat();
                startForegroundCompat(subtitle, false);
            }
        }
    }

    /**
     * Re-checks the screen class on every call rather than using the isTablet field.
     */
    private int getNotificationIcon() {
        if (DMSUtil.isTablet(mContext)) {
            return R.drawable.stat_sys_allshare_tablet;
        } else {
            return R.drawable.stat_sys_allshare;
        }
    }

    /**
     * Turns a raw user agent into a short device name used in lookup keys, dialogs and toasts.
     * Example: "\"SEC_HHP_MyPhone/1.0 DLNADOC/1.50\"" loses its quotes and the DLNADOC token,
     * keeps the text after "SEC_HHP_" and cuts at the first '/', giving "MyPhone".
     */
    private String changeUserAgentToName(String userAgent) {
        String modifiedName = null;

        if (userAgent == null) {
            modifiedName = STR_UNKNOWN_DEVICE;
        } else {
            // Quotes are removed first, so a user agent made only of quotes becomes "" and maps to
            // STR_UNKNOWN_DEVICE.
            if (userAgent.contains("\"")) {
                userAgent = userAgent.replaceAll("\"", "");
            }
            // One specific Windows 6.1 user-agent token maps to a fixed player name, whatever else
            // the string holds.
            if (userAgent.equals("")) {
                modifiedName = STR_UNKNOWN_DEVICE;
            } else if (userAgent.contains("Microsoft-Windows/6.1")) {
                userAgent = "Windows-Media-Player";
                modifiedName = userAgent;
            } else {
                // Only the first "SEC_HHP_" occurrence is used, and everything before it is
                // dropped.
                if (userAgent.contains("DLNADOC/1.50")) {
                    userAgent = userAgent.replace("DLNADOC/1.50", "");
                }
                if (userAgent.contains("SEC_HHP_")) {
                    userAgent = userAgent.substring(userAgent.indexOf("SEC_HHP_") + "SEC_HHP_".length());
                    if (userAgent.contains("/")) {
                        modifiedName = userAgent.substring(0, userAgent.indexOf("/"));
                    } else {
                        modifiedName = userAgent;
                    }
                } else if (userAgent.contains("MS-DeviceCaps/1024")) {
                    // The capability token is removed and the rest, spaces included, becomes the
                    // name.
                    userAgent = userAgent.replace("MS-DeviceCaps/1024", "");

                    modifiedName = userAgent;
                } else {
                    modifiedName = userAgent;
                }
            }
        }
        return modifiedName;
    }

    /**
     * Opens the settings screen by explicit component in the settings package, through the user
     * check in startActivityByUser.
     */
    private void startNearbyActivity() {
        Intent intentActivity = new Intent();
        intentActivity.setClassName("com.android.settings", "com.android.settings.nearby.NearbySettings");
        intentActivity.setFlags(FLAG_ACTIVITY);
        startActivityByUser(intentActivity);
    }

    /**
     * Rejects every queued upload so no peer waits for an answer, then stops the service; pending
     * access requests are left as they are.
     */
    private void finishService() {
        DLog.v(TAGClass, "finishService", "");
        try {

            mServiceHandler.removeMessages(EVENT_CHECK_POPUP_PRIORITY);

            if (mUploadList.size() > 0) {
                UploadRequest request;
                // Each pass reads and removes the current first entry, so the loop drains the map
                // in arrival order.
                while (!mUploadList.isEmpty()) {
                    request = mUploadList.get(mUploadList.entrySet().iterator().next().getKey());
                    mServer.rejectUploadRequest(request);
                    mUploadList.remove(mUploadList.entrySet().iterator().next().getKey());
                }
            }
        } catch (Exception e) {
            DLog.w(TAGClass, "finishService", "Exception", e);
            e.printStackTrace();
        }
        stopSelf();
    }

    /**
     * Returns the class name of the activity on top of the foreground task; callers use it to tell
     * whether a dialog or the settings screen is in front.
     */
    private String getRunningTasks() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo topActivity = info.get(0);
        return topActivity.topActivity.getClassName();
    }

    /**
     * Handles network changes, dialog replies, the notification tap, locale and device-name
     * changes, soft reset and private-mode switches; every branch runs on the main thread and any
     * exception is logged. Network loss stops the server and may schedule a self-finish; regaining
     * the network republishes discovery.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                DLog.d(TAGClass, "mBroadcastReceiver", "action: " + action);
                // The ethernet action is compared but never registered in setBroadcastReceiver.
                if (action.equals("android.net.wifi.STATE_CHANGE")
                        || action.equals("android.net.wifi.p2p.CONNECTION_STATE_CHANGE")
                        || action.equals("android.net.ethernet.ETH_STATE_CHANGED")
                        || action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {

                    // The p2p subnet is refreshed even for the initial sticky broadcast, so
                    // isP2pAddress is current from registration on.
                    if (action.equals("android.net.wifi.p2p.CONNECTION_STATE_CHANGE")) {
                        mP2pSubnet = getP2pSubnet();
                        DLog.i(TAGClass, "mBroadcastReceiver", "mP2pSubnet: " + mP2pSubnet);
                    }

                    // Registering for a sticky action delivers its last value at once; that replay
                    // is ignored so registration itself does not stop or restart the server.
                    if (isInitialStickyBroadcast()) {
                        DLog.w(TAGClass, "mBroadcastReceiver", "isInitialStickyBroadcast: " + action);
                    } else {

                        // Wi-Fi and p2p decide from the detailed state in the intent's
                        // NetworkInfo; hotspot changes ask DMSUtil about overall connectivity.
                        boolean isNetworkConnected = false;
                        String state;
                        ConnectivityManager cm = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (action.equals("android.net.wifi.STATE_CHANGE")) {
                            cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                            NetworkInfo netInfo = intent
                                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                            state = netInfo.getDetailedState().toString();
                            isNetworkConnected = DMSUtil.isNetworkConnected(mContext,
                                    "FLAG_INTERFACE_WIFI", state);

                        } else if (action.equals("android.net.wifi.p2p.CONNECTION_STATE_CHANGE")) {
                            cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);
                            NetworkInfo netInfoP2p = intent
                                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                            state = netInfoP2p.getDetailedState().toString();
                            isNetworkConnected = DMSUtil.isNetworkConnected(mContext,
                                    "FLAG_INTERFACE_P2P", state);

                        } else if (action.equals("android.net.ethernet.ETH_STATE_CHANGED")
                                || action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                            isNetworkConnected = DMSUtil.isNetworkConnected(mContext);
                        }

                        // On loss the foreground and wake lock are dropped even if the server is
                        // already stopped.
                        if (isNetworkConnected == false) {
                            // Read before stopping, so it reflects what the user sees at the
                            // moment of disconnection.
                            String className = getRunningTasks();
                            DLog.d(TAGClass, "mBroadcastReceiver", "HANDLE_CHECK_POPUP_PRIORITY : "
                                    + className);
                            stopForegroundCompat();
                            releaseWakeLock();
                            if (mServer.isServerStarted()) {
                                DLog.i(TAGClass, "mBroadcastReceiver",
                                        "WIFI STATE CHANGED : DISCONNECTED : stopMediaServer");
                                showToastByUser(getString(R.string.wifi_disconnected), Toast.LENGTH_SHORT);

                                if (mMulticastLock != null && mMulticastLock.isHeld() == true) {
                                    mMulticastLock.release();
                                }
                                stopServer();
                            }

                            // The service finishes itself 2 s later only when no nearby settings
                            // screen is on top and no client has resumed with "TYPE_NEARBY".
                            if (isScreenOn == false
                                    && !className.equals("com.android.settings.nearby.NearbySettings")
                                    && !className.equals("com.android.settings.Settings$NearbySettingsActivity")) {
                                DLog.i(TAGClass, "mBroadcastReceiver",
                                        "Nearby device is not top: SELF FINISH");
                                mServiceHandler.removeMessages(EVENT_DELAY_FINISH);
                                mServiceHandler.sendEmptyMessageDelayed(EVENT_DELAY_FINISH, 2000);
                            } else
                                DLog.i(TAGClass, "mBroadcastReceiver", "Nearby device is top");
                        } else {
                            // On reconnection a running server refreshes its discovery data and
                            // SSDP socket for the new interface, then announces itself.
                            if (mServer.isServerStarted()) {
                                mServer.setDiscoveryInfo();
                                mServer.initSSDPSocket();
                                announceDMS();
                            }
                        }
                    }
                } else if (intent.getAction().equals(
                        "com.samsung.android.nearby.mediaserver.UPLOAD_ASK_OK")) {
                    // Allows the upload named by "KEY". The entry is removed but the next prompt
                    // is not shown here; onFinished or onFailed shows it when this transfer ends.
                    DLog.i(TAGClass, "mBroadcastReceiver", "UPLOAD_ASK_OK");

                    mServiceHandler.removeMessages(EVENT_CHECK_POPUP_PRIORITY);
                    // An unknown key only logs, for example a reply arriving after resetValues
                    // cleared the queue.
                    String key = intent.getStringExtra("KEY");

                    if (mUploadList.containsKey(key)) {
                        UploadRequest request = mUploadList.get(key);
                        mServer.allowUploadRequest(request);
                        mUploadList.remove(key);

                        // The notification switches to "receiving from <device>" while the
                        // transfer runs.
                        changeForgroundInfo(getString(R.string.noti_receiving, request.getDeviceName()));
                    } else
                        DLog.i(TAGClass, "mBroadcastReceiver", "UPLOAD_ASK_OK: UPLOAD REQUEST NOT FOUND");

                } else if (intent.getAction().equals("com.samsung.android.nearby.mediaserver.UPLOAD_ASK_CANCEL")) {
                    // Rejects the named upload and, since no transfer follows, shows the next
                    // queued prompt after 1 s or ends the popup sequence.
                    DLog.i(TAGClass, "mBroadcastReceiver", "UPLOAD_ASK_CANCEL");

                    mServiceHandler.removeMessages(EVENT_CHECK_POPUP_PRIORITY);
                    String key = intent.getStringExtra("KEY");

                    if (mUploadList.containsKey(key)) {
                        UploadRequest request = mUploadList.get(key);
                        mServer.rejectUploadRequest(request);
                        mUploadList.remove(key);

                        // With an empty queue the next onRequested shows its dialog at once.
                        if (mUploadList.isEmpty()) {
                            isUploadPopup = false;
                        } else {
                            mServiceHandler.sendEmptyMessageDelayed(EVENT_UPLOAD_ASK_POPUP, 1000);
                        }
                    } else
                        DLog.i(TAGClass, "mBroadcastReceiver",
                                "UPLOAD_ASK_CANCEL: UPLOAD REQUEST NOT FOUND");
                } else if (intent.getAction().equals(
                        "com.samsung.android.nearby.mediaserver.UPLOAD_ASK_TIME_OVER")) {
                    // A dialog that timed out allows the upload, exactly like OK, and then moves
                    // to the next prompt after 1 s.
                    DLog.i(TAGClass, "mBroadcastReceiver", "UPLOAD_ASK_TIME_OVER");

                    mServiceHandler.removeMessages(EVENT_CHECK_POPUP_PRIORITY);
                    String key = intent.getStringExtra("KEY");

                    if (mUploadList.containsKey(key)) {
                        UploadRequest request = mUploadList.get(key);

                        // An unknown key is ignored without a log line.
                        mServer.allowUploadRequest(request);

                        changeForgroundInfo(getString(R.string.noti_receiving, request.getDeviceName()));

                        mUploadList.remove(key);

                        if (mUploadList.isEmpty()) {
                            isUploadPopup = false;
                        } else {
                            mServiceHandler.sendEmptyMessageDelayed(EVENT_UPLOAD_ASK_POPUP, 1000);
                        }
                    }
                } else if (intent.getAction().equals("com.samsung.android.nearby.mediaserver.ACCESS_ASK_OK")) {
                    // Accepts the named device and stores it in the accepted list, unless the list
                    // already holds ACCEPT_LIST_MAX entries; in that case only a toast and an
                    // audit entry are made and the request is neither accepted nor rejected.
                    DLog.i(TAGClass, "mBroadcastReceiver", "ACCESS_ASK_OK");

                    String key = intent.getStringExtra("KEY");

                    if (mAddList.containsKey(key)) {
                        ConnectionRequest connectionInfo = mAddList.get(key);
                        AccessDeviceList.DeviceInfo deviceInfo = new AccessDeviceList.DeviceInfo(
                                connectionInfo.getMacAddress(),
                                connectionInfo.getTargetHost(),
                                changeUserAgentToName(connectionInfo.getUserAgent()),
                                connectionInfo.getTargetPort() + "");
                        // The key begins with the 17-character MAC. For a Wi-Fi Direct peer that
                        // is the converted MAC, which differs from the request's, and the
                        // converted one is what gets stored so later lookups match the key.
                        if (!key.substring(0, 17).equals(connectionInfo.getMacAddress())) {
                            deviceInfo.setMac(key.substring(0, 17));

                            DLog.d(TAGClass, "mBroadcastReceiver", "MAC INFO CHANGED: " + deviceInfo.getMac());
                        }

                        // Removed before the cap check, so a device refused for the cap gets a new
                        // dialog on its next request.
                        mAddList.remove(key);

                        // With 10 stored entries the eleventh is refused.
                        if (getAcceptedListSize() >= ACCEPT_LIST_MAX) {
                            DLog.i(TAGClass, "mBroadcastReceiver", "Accepted Device Count is "
                                    + ACCEPT_LIST_MAX + "!!");
                            auditLog(false, "Incoming connection from device " + connectionInfo.getUserAgent()
                                    + " failed - maximum number of allowed devices reached");
                            Toast.makeText(
                                    mContext,
                                    getString(R.string.accepted_device_exceed,
                                            ACCEPT_LIST_MAX), Toast.LENGTH_LONG).show();
                        } else {
                            mAccessDeviceList.addAcceptedDevice(deviceInfo);
                            mServer.acceptConnectionRequest(connectionInfo);
                            auditLog(true, "Incoming connection from device " + connectionInfo.getUserAgent()
                                    + " succeeded");
                            // U+202A and U+202C wrap the name as a left-to-right embedding, so a
                            // Latin device name reads correctly inside right-to-left text.
                            String toastMessage = getString(R.string.add_to_allowed_list, "\u202A"
                                    + deviceInfo.getName() + "\u202C");
                            // In Hebrew locales a right-to-left mark starts the text so the
                            // toast's base direction is right-to-left.
                            if (Locale.getDefault().getLanguage().equals("iw")
                                    || Locale.getDefault().getLanguage().equals("he"))
                                toastMessage = "\u200F" + toastMessage;

                            Toast.makeText(mContext, toastMessage, Toast.LENGTH_SHORT).show();
                            // Peers whose user agent contains "SEC_HHP_" also get an immediate
                            // re-announcement of this server.
                            if (connectionInfo.getUserAgent().contains("SEC_HHP_")) {
                                DLog.i(TAGClass, "mBroadcastReceiver", "SEC_HHP_ announceDMS");
                                announceDMS();
                            }
                        }
                    } else {
                        // The key no longer matched a queued request, so only an audit entry
                        // records the reply.
                        auditLog(false,
                                "Incoming connection from external entity failed - no matching MAC key");
                        DLog.d(TAGClass, "mBroadcastReceiver", "ACCESS_ASK_OK No matching MAC Key: " + key);
                    }

                    // Either ends the access cycle or shows the dialog for the next queued device
                    // after 500 ms, with the remind-later state cleared.
                    if (mAddList.isEmpty()) {
                        mAccessPopup = false;
                    } else {
                        isAccessAgain = false;
                        Message msg = mServiceHandler.obtainMessage(EVENT_ACCESS_ASK_POPUP);
                        msg.obj = mAddList.entrySet().iterator().next().getKey();
                        mServiceHandler.sendMessageDelayed(msg, 500);
                    }
                } else if (intent.getAction().equals("com.samsung.android.nearby.mediaserver.ACCESS_ASK_CANCEL")) {
                    // Rejects the named device and stores it in the rejected list, so later
                    // requests from the same key are refused without a dialog; the MAC fix-up
                    // matches the OK branch.
                    DLog.i(TAGClass, "mBroadcastReceiver", "ACCESS_ASK_CANCEL");

                    String key = intent.getStringExtra("KEY");

                    if (mAddList.containsKey(key)) {
                        ConnectionRequest connectionInfo = mAddList.get(key);
                        AccessDeviceList.DeviceInfo deviceInfo = new AccessDeviceList.DeviceInfo(
                                connectionInfo.getMacAddress(),
                                connectionInfo.getTargetHost(),
                                changeUserAgentToName(connectionInfo.getUserAgent()),
                                connectionInfo.getTargetPort() + "");
                        if (!key.substring(0, 17).equals(connectionInfo.getMacAddress())) {
                            deviceInfo.setMac(key.substring(0, 17));

                            DLog.d(TAGClass, "mBroadcastReceiver", "MAC INFO CHANGED: " + deviceInfo.getMac());
                        }

                        mAddList.remove(key);

                        // Unlike the accepted list, the rejected list has no size check here.
                        mAccessDeviceList.addRejectedDevice(deviceInfo);
                        mServer.rejectConnectionRequest(connectionInfo);

                        showToastByUser(getString(R.string.add_to_not_allowed_list, "\u202A"
                                + deviceInfo.getName() + "\u202C"), Toast.LENGTH_SHORT);

                    } else
                        DLog.d(TAGClass, "mBroadcastReceiver", "ACCESS_ASK_CANCEL No matching Key" + key);

                    if (mAddList.isEmpty()) {
                        mAccessPopup = false;
                    } else {
                        isAccessAgain = false;
                        Message msg = mServiceHandler.obtainMessage(EVENT_ACCESS_ASK_POPUP);
                        msg.obj = mAddList.entrySet().iterator().next().getKey();
                        mServiceHandler.sendMessageDelayed(msg, 500);
                    }
                } else if (intent.getAction().equals("com.samsung.android.nearby.mediaserver.ACCESS_ASK_AGAIN")) {
                    // "Remind later": the first queued device is asked again after 5 s, and the
                    // ACCESS_ASK_POPUP handler keeps postponing while the keyguard is up.
                    isAccessAgain = true;
                    DLog.i(TAGClass, "mBroadcastReceiver", "ACCESS_ASK_AGAIN");
                    // Always reads the first entry of mAddList, whichever key the dialog reported.
                    Message msg = mServiceHandler.obtainMessage(EVENT_ACCESS_ASK_POPUP);
                    msg.obj = mAddList.entrySet().iterator().next().getKey();
                    mServiceHandler.sendMessageDelayed(msg, 5000);
                } else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                    // The sticky replay at registration is ignored; a real change rebuilds the
                    // notification text through the null-subtitle path.
                    DLog.i(TAGClass, "mBroadcastReceiver", "LOCALE_CHANGED");
                    if (isInitialStickyBroadcast()) {
                        DLog.w(TAGClass, "mBroadcastReceiver", "isInitialStickyBroadcast: " + action);
                    } else {
                        changeForgroundInfo(null);
                    }
                } else if (intent.getAction().equals(
                        "com.samsung.android.nearby.mediaserver.START_NEARBY_SETTINGS")) {

                    // Reached from the notification tap. The walk below finds the first task not
                    // belonging to this package, so the decision to open settings ignores this
                    // app's own dialogs.
                    int nRunningTask = 0;
                    ActivityManager am = (ActivityManager) context
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    // getRunningTasks(n) returns at most n tasks, so asking for n + 1 makes index
                    // n available when that many exist.
                    List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(nRunningTask + 1);
                    ActivityManager.RunningTaskInfo topActivity = info.get(nRunningTask);
                    String className = topActivity.topActivity.getClassName();

                    // skip this package's own activities to find the task beneath them
                    while (className.startsWith("com.samsung.android.nearby.mediaserver")) {
                        DLog.d(TAGClass, "mBroadcastReceiver", "### current task(" + nRunningTask + "): "
                                + className);

                        ++nRunningTask;
                        info = am.getRunningTasks(nRunningTask + 1);

                        // Fewer tasks than requested means every task is one of this package's,
                        // and the tap is ignored.
                        if (info.size() <= nRunningTask) {
                            DLog.w(TAGClass, "mBroadcastReceiver", "No more tasks");
                            return;
                        }
                        topActivity = info.get(nRunningTask);
                        className = topActivity.topActivity.getClassName();
                    }

                    DLog.d(TAGClass, "mBroadcastReceiver", "###  class name: " + className + "/"
                            + topActivity.topActivity.getPackageName());
                    // Settings already on top is left alone, except on a tablet with isScreenOn
                    // false, where it is relaunched to refresh.
                    if (className.startsWith("com.android.settings.nearby.NearbySettings")) {
                        DLog.i(TAGClass, "mBroadcastReceiver", "NearbySettings is top");
                        if (isTablet == true && isScreenOn == false) {
                            DLog.i(TAGClass, "mBroadcastReceiver", "NEW: TABLET REFRESH");
                            startNearbyActivity();
                        }
                    } else if (isScreenOn == false) {
                        DLog.i(TAGClass, "mBroadcastReceiver", "NEW: NEW_ACTIVITY");
                        startNearbyActivity();
                    } else {
                        DLog.i(TAGClass, "mBroadcastReceiver", "ScreenOn: " + isScreenOn);
                        // With a client resumed, settings is opened unless a SubSettings page is
                        // on top.
                        if (!className.equals("com.android.settings.SubSettings")) {
                            DLog.i(TAGClass, "mBroadcastReceiver", "NEW: NOT SubSettings");
                            startNearbyActivity();
                        }
                    }
                } else if (intent.getAction().equals("com.android.settings.DEVICE_NAME_CHANGED")) {
                    // Reads the device name from System settings, falling back to Global when
                    // absent, adds the type prefix, and renames the server off the main thread.
                    DLog.i(TAGClass, "mBroadcastReceiver", "DEVICE_NAME_CHANGED");
                    String name = checkDeviceName(Settings.System.getString(getContentResolver(),
                            "device_name"));
                    if (name == null) {
                        name = checkDeviceName(Settings.Global.getString(getContentResolver(),
                                "device_name"));
                    }
                    DLog.v(TAGClass, "setMediaServerName", name);

                    // Naming the server may involve network traffic, so it runs in an AsyncTask
                    // rather than on the main thread.
                    new ChangeDeviceNameTask().execute(name);
                } else if (DMSUtil.isVZWFeature()
                        && "com.samsung.intent.action.SETTINGS_SOFT_RESET".equals(action)) {
                    // Handled only when isVZWFeature is true; it rejects queued uploads and stops
                    // the service.
                    DLog.i(TAGClass, "mBroadcastReceiver", "DEVICE_NAME_CHANGED - FinishService");
                    finishService();
                } else if (("com.samsung.android.intent.action.PRIVATE_MODE_ON".equals(action) || "com.samsung.android.intent.action.PRIVATE_MODE_OFF"
                        .equals(action))
                        && mIBinder != null && mIBinder.isServerStarted() == true) {
                    // Entering or leaving private mode while the server runs changes the visible
                    // content, so the server says byebye and announces again.
                    DLog.i(TAGClass, "mBroadcastReceiver", "Personal page changed - restart");
                    showToastByUser(getString(R.string.content_changed_restart), Toast.LENGTH_LONG);
                    reannounceDMS();

                }
            } catch (Exception e) {
                DLog.w(TAGClass, "mBroadcastReceiver", "Exception" + e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on the "Service Handler" thread. Popups, timers, ARP checks, start and stop checks,
     * delayed finish and the batched scan all happen here, while the request maps are also changed
     * from the main thread, binder threads and library callbacks.
     */
    class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Handles one event; any exception is logged so the looper keeps running.
         */
        @Override
        public void handleMessage(Message msg) {
            DLog.v(TAGClass, "ServiceHandler", msg.what + "");
            String name;
            try {
                switch (msg.what) {
                    // Shows the upload dialog for the first queued request and starts a 3 s poll
                    // that re-shows it if another activity covers it. When isVZWFeature and
                    // isCBMModeChecker are both true, every queued upload is rejected instead.
                    case EVENT_UPLOAD_ASK_POPUP: {
                        if (DMSUtil.isVZWFeature() && isCBMModeChecker == true) {
                            DLog.w(TAGClass, "ServiceHandler", "CBM MODE!! UPLOAD POPUP CANCEL!!");
                            UploadRequest request;
                            while (!mUploadList.isEmpty()) {
                                request = mUploadList.entrySet().iterator().next().getValue();
                                mUploadList.remove(mUploadList.entrySet().iterator().next().getKey());
                                mServer.rejectUploadRequest(request);
                            }
                            isUploadPopup = false;

                        } else {
                            // Dialog extras: KEY identifies the queued entry the reply must name,
                            // DEVICE is shown to the user.
                            if (!mUploadList.isEmpty()) {
                                Intent it = new Intent(mContext, MediaServerUploadDialog.class);
                                it.setFlags(FLAG_ACTIVITY);
                                it.putExtra("KEY", mUploadList.entrySet().iterator().next().getKey());
                                it.putExtra("DEVICE", mUploadList.entrySet().iterator().next().getValue().getDeviceName());
                                startActivityByUser(it);
                                // Starts the EVENT_CHECK_POPUP_PRIORITY loop; each dialog reply
                                // removes it.
                                mServiceHandler.sendEmptyMessageDelayed(EVENT_CHECK_POPUP_PRIORITY,
                                        TIME_CHECK_POPUP);
                            } else
                                DLog.w(TAGClass, "ServiceHandler", "mUploadList is Empty");
                        }
                        break;
                    }
                    // Shows the access dialog for the key carried in msg.obj, or settles the queue
                    // without a dialog. A key already answered only logs, which makes stale
                    // delayed messages harmless.
                    case EVENT_ACCESS_ASK_POPUP: {
                        String key = (String) msg.obj;
                        if (mAddList.containsKey(key)) {
                            name = changeUserAgentToName(mAddList.get(key).getUserAgent());
                            // When isVZWFeature and isCBMModeChecker are both true, every queued
                            // connection is rejected and audited.
                            if (DMSUtil.isVZWFeature() && isCBMModeChecker == true) {
                                DLog.w(TAGClass, "ServiceHandler", "CBM MODE!! ACCESS POPUP CANCEL!!");
                                ConnectionRequest request;
                                while (!mAddList.isEmpty()) {
                                    request = mAddList.entrySet().iterator().next().getValue();
                                    mAddList.remove(mAddList.entrySet().iterator().next().getKey());
                                    mServer.rejectConnectionRequest(request);
                                    auditLog(false,
                                            "Incoming connection from device " + request.getUserAgent()
                                                    + " failed");

                                }
                                mAccessPopup = false;
                            } else {
                                // Cancels the 10 s watchdog because a decision is being made now.
                                mServiceHandler.removeMessages(EVENT_CHECK_ACCESS_ASK);
                                KeyguardManager kManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                                // If allow-all was turned on after the request queued, only the
                                // first entry is accepted here; setContentAccessAllowed drains the
                                // rest.
                                if (isAccessAllowed == true && mAddList != null) {
                                    DLog.i(TAGClass, "ServiceHandler", "DO NOT Show Access Popup: "
                                            + isAccessAllowed);
                                    ConnectionRequest request = mAddList.entrySet().iterator().next().getValue();
                                    mAddList.remove(mAddList.entrySet().iterator().next().getKey());
                                    mServer.acceptConnectionRequest(request);
                                    auditLog(true, "Incoming connection from device "
                                            + request.getUserAgent() + " succeeded");
                                } else if (kManager.inKeyguardRestrictedInputMode() && isAccessAgain) {
                                    // Under the keyguard after "remind later" the dialog is held
                                    // back and the first queued device is retried every 5 s until
                                    // the screen unlocks.
                                    DLog.i(TAGClass, "ServiceHandler",
                                            "DO NOT Show Access Popup: Screen OFF");
                                    Message msgAccess = mServiceHandler
                                            .obtainMessage(EVENT_ACCESS_ASK_POPUP);
                                    msgAccess.obj = mAddList.entrySet().iterator().next().getKey();
                                    mServiceHandler.sendMessageDelayed(msgAccess, 5000);
                                } else {
                                    // Cleared after launch, so only the first dialog after "remind
                                    // later" carries ACCESSAGAIN = true.
                                    DLog.i(TAGClass, "ServiceHandler", "Show Access Popup:" + name);
                                    Intent it = new Intent(mContext, MediaServerAccessDialog.class);
                                    it.setFlags(FLAG_ACTIVITY);
                                    it.putExtra("KEY", key);
                                    it.putExtra("DEVICE", name);
                                    it.putExtra("ACCESSAGAIN", isAccessAgain);
                                    startActivityByUser(it);
                                    isAccessAgain = false;
                                }
                            }
                        } else {
                            DLog.w(TAGClass, "ServiceHandler", "EVENT_ACCESS_ASK_POPUP: NO KEY");
                        }
                        return;
                    }
                    // Polls every 3 s while the upload dialog is the top activity; once something
                    // else is on top, the dialog is shown again for the first queued upload.
                    case EVENT_CHECK_POPUP_PRIORITY: {
                        if (DMSUtil.isVZWFeature() && isCBMModeChecker == true) {
                            DLog.w(TAGClass, "ServiceHandler", "CBM MODE!! CHECK POPUP CANCEL!!");
                            UploadRequest request;
                            while (!mUploadList.isEmpty()) {
                                request = mUploadList.entrySet().iterator().next().getValue();
                                mUploadList.remove(mUploadList.entrySet().iterator().next().getKey());
                                mServer.rejectUploadRequest(request);
                            }
                            isUploadPopup = false;
                        } else {
                            // Compares the exact class name of the top activity.
                            String className = getRunningTasks();
                            DLog.d(TAGClass, "ServiceHandler", "HANDLE_CHECK_POPUP_PRIORITY : "
                                    + className);
                            if (className
                                    .equals("com.samsung.android.nearby.mediaserver.ui.MediaServerUploadDialog")) {
                                mServiceHandler.sendEmptyMessageDelayed(EVENT_CHECK_POPUP_PRIORITY, TIME_CHECK_POPUP);
                            } else {
                                mServiceHandler.sendEmptyMessage(EVENT_UPLOAD_ASK_POPUP);
                            }

                        }
                        return;
                    }
                    // Stops the server and then the service once the client has paused. A running
                    // DB update defers the finish via isDelayedFinish; a running server is stopped
                    // first and the finish retried 1 s later, when the server is down and
                    // finishService runs.
                    case EVENT_DELAY_FINISH: {
                        String className = getRunningTasks();
                        DLog.v(TAGClass, "ServiceHandler", "EVENT_DELAY_FINISH : " + className);
                        // A client that resumed with "TYPE_NEARBY" set isScreenOn true, which
                        // turns this event into a no-op.
                        if (isScreenOn == false) {
                            if (mDBUpdateThread != null && mDBUpdateThread.isUpdating() == true) {
                                DLog.i(TAGClass, "ServiceHandler", "WAIT FOR DB UPDATE!!");
                                isDelayedFinish = true;
                                return;
                            }

                            if (mServer.isServerStarted()) {
                                stopServer();

                                mServiceHandler.removeMessages(EVENT_DELAY_FINISH);
                                // stopServer removed all pending messages, so the retry is posted
                                // after it.
                                mServiceHandler.sendEmptyMessageDelayed(EVENT_DELAY_FINISH, 1000);
                            } else {
                                finishService();
                                return;
                            }
                        }

                        return;
                    }
                    // Posted 5 s after a start request; usually removed by onServerStarted(true)
                    // before it runs. If it runs, it broadcasts DMSUtil.SERVER_STATE_CHANGED with
                    // START = true only when the server really runs.
                    case EVENT_SERVER_ON_CHECK: {
                        if (mServer.isServerStarted()) {
                            DLog.i(TAGClass, "ServiceHandler", "EVENT_SERVER_ON_CHECK: Server START SUCCESS!!");
                            Intent intent = new Intent(DMSUtil.SERVER_STATE_CHANGED);
                            intent.putExtra("START", true);
                            sendBroadcast(intent);
                        } else {
                            DLog.w(TAGClass, "ServiceHandler", "EVENT_SERVER_ON_CHECK: Server START fail!!");
                        }
                        return;
                    }
                    // Posted 5 s by stopServer; reports a completed stop with START = false, or
                    // logs that the server still runs.
                    case EVENT_SERVER_OFF_CHECK: {
                        if (!mServer.isServerStarted()) {
                            DLog.i(TAGClass, "ServiceHandler", "EVENT_SERVER_OFF_CHECK: Server STOP SUCCESS!!");
                            Intent intent = new Intent(DMSUtil.SERVER_STATE_CHANGED);
                            intent.putExtra("START", false);
                            sendBroadcast(intent);
                        } else {
                            DLog.w(TAGClass, "ServiceHandler", "EVENT_SERVER_OFF_CHECK: Server STOP fail!!");
                        }
                        return;
                    }
                    // Sent when a DB build ends. A deferred finish takes priority and runs 100 ms
                    // later; otherwise a share mask that arrived during the build is applied now.
                    case EVENT_SERVER_DB_UPDATED: {
                        if (isDelayedFinish) {
                            mServiceHandler.removeMessages(EVENT_DELAY_FINISH);
                            mServiceHandler.sendEmptyMessageDelayed(EVENT_DELAY_FINISH, 100);
                            return;
                        }
                        if (isRefreshDB) {
                            isRefreshDB = false;
                            shareContents(mScheduledFlag);
                        }

                        return;
                    }
                    // Resolves a request parked in mNullList: the '/'-stripped host is looked up
                    // in the ARP cache and the request is accepted when a MAC longer than 10
                    // characters is found, otherwise rejected. The entry is removed first, so a
                    // new request from that host starts a fresh check.
                    case EVENT_GET_MAC_ADDRESS: {
                        String ip = (String) msg.obj;
                        if (!mNullList.isEmpty() && mNullList.containsKey(ip)) {
                            ConnectionRequest request = mNullList.get(ip);
                            mNullList.remove(ip);
                            ip = ip.replace("/", "");
                            String mac = getMacFromArpCache(ip);
                            if (mac != null && mac.length() > 10) {
                                DLog.d(TAGClass, "ServiceHandler", "EVENT_GET_MAC_ADDRESS: ACCEPT - " + mac);
                                mServer.acceptConnectionRequest(request);
                            } else {
                                DLog.w(TAGClass, "ServiceHandler", "EVENT_GET_MAC_ADDRESS: REJECT");
                                mServer.rejectConnectionRequest(request);
                            }
                        } else
                            DLog.w(TAGClass, "ServiceHandler", "EVENT_GET_MAC_ADDRESS: no list item");
                        return;
                    }
                    // Watchdog: if the access dialog is not on top while requests are waiting, the
                    // dialog for the first one is shown again after 3 s.
                    case EVENT_CHECK_ACCESS_ASK: {
                        String className = getRunningTasks();

                        if (className
                                .contains("com.samsung.android.nearby.mediaserver.ui.MediaServerAccessDialog")) {
                            DLog.i(TAGClass, "ServiceHandler", "MediaServerAccessDialog is top");
                            return;
                        }
                        if (mAddList != null && !mAddList.isEmpty()) {
                            DLog.i(TAGClass, "ServiceHandler", "EVENT_CHECK_ACCESS_ASK: ACCESS POPUP recovery!!");
                            mServiceHandler.removeMessages(EVENT_ACCESS_ASK_POPUP);
                            isAccessAgain = false;
                            Message msgAccess = mServiceHandler.obtainMessage(EVENT_ACCESS_ASK_POPUP);
                            msgAccess.obj = mAddList.entrySet().iterator().next().getKey();
                            mServiceHandler.sendMessageDelayed(msgAccess, TIME_CHECK_POPUP);
                        } else {
                            DLog.w(TAGClass, "ServiceHandler", "mAddList is Empty or null");
                        }

                        return;
                    }
                    // Shown when a name or share-mask change makes a running server republish.
                    case EVENT_SHOW_TOAST_RESTART: {
                        showToastByUser(getString(R.string.restart_file_sharing), Toast.LENGTH_LONG);
                    }

                        break;
                    case EVENT_SHOW_TOAST_STOP: {
                        showToastByUser(getString(R.string.wifi_disconnected), Toast.LENGTH_SHORT);
                        return;
                    }
                    // Scans every collected upload path in one MediaScanner call and empties the
                    // batch.
                    case EVENT_UPDATE_DOWNLOAD_FILE:
                        if (!mUploadedFile.isEmpty()) {
                            DLog.i(TAGClass, "ServiceHandler", "UPDATE MEDIA DB!!");

                            String[] uploadedfile = mUploadedFile
                                    .toArray(new String[mUploadedFile.size()]);
                            MediaScannerConnection
                                    .scanFile(mContext, uploadedfile, null, null);
                            mUploadedFile.clear();
                        } else
                            DLog.w(TAGClass, "ServiceHandler", "mUploadedFile is null");
                        return;
                    default:
                        return;
                }
            } catch (Exception e) {
                DLog.w(TAGClass, "ServiceHandler", "Exception", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the "DBUpdate Handler" thread, so start and stop requests for the DB build are
     * handled in arrival order.
     */
    class DBUpdateHandler extends Handler {
        public DBUpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DLog.v(TAGClass, "DBUpdateHandler", msg.what + "");
            switch (msg.what) {
                // Creates and starts a build with the current masks only when no thread exists; an
                // existing idle or finished thread is left alone, which is why shareContents and
                // stopServer null the field.
                case EVENT_UPDATE_DB_START:
                    DLog.w(TAGClass, "DBUpdateHandler", "EVENT_UPDATE_DB_START");
                    if (mDBUpdateThread == null) {
                        DLog.w(TAGClass, "DBUpdateHandler", "DB UPDATE START!!!");
                        mDBUpdateThread = new DBUpdateThread();
                        mDBUpdateThread.setFlag(mSharedContentsFlag, mChangedFlag);
                        mDBUpdateThread.start();
                    } else if (mDBUpdateThread != null && mDBUpdateThread.isUpdating()) {
                        DLog.w(TAGClass, "DBUpdateHandler", "NOW DB UPDATING...");
                    }

                    break;

                // Only a running build is interrupted; a build not yet started is unaffected.
                case EVENT_UPDATE_DB_STOP:
                    DLog.w(TAGClass, "DBUpdateHandler", "EVENT_UPDATE_DB_STOP");
                    if (mDBUpdateThread != null && mDBUpdateThread.isUpdating()) {
                        DLog.w(TAGClass, "DBUpdateHandler", "DB UPDATE START!!!");
                        mDBUpdateThread.setInterrup(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One media-directory build. The masks are copied at creation, so a later shareContents does
     * not affect a running build; each media type is added or removed only if its bit changed.
     */
    private class DBUpdateThread extends Thread {
        /**
         * Checked before each media type, not inside one; the directories are told separately
         * through setDbUpdateThreadInterrupt.
         */
        private boolean interrupt = false;
        private boolean updating = false;
        private int sharedFlag = 0;
        private int changedFlag = 0;

        /**
         * Sets the thread's own flag and tells each existing directory to abandon its scan.
         */
        private void setInterrup(boolean interrupt) {
            this.interrupt = interrupt;

            if (mImageDir != null)
                mImageDir.setDbUpdateThreadInterrupt(true);
            if (mVideoDir != null)
                mVideoDir.setDbUpdateThreadInterrupt(true);
            if (mAudioDir != null)
                mAudioDir.setDbUpdateThreadInterrupt(true);
        }

        private void setFlag(int sharedFlag, int changedFlag) {
            this.sharedFlag = sharedFlag;
            this.changedFlag = changedFlag;
        }

        /**
         * True from the start of run until the build finishes or throws; shareContents,
         * startServer and the delayed finish read it to wait.
         */
        private boolean isUpdating() {
            return updating;
        }

        /**
         * Creates the directories on first use, applies the changed bits, republishes a running
         * server, resets the notification and then reports completion to ServiceHandler.
         */
        @Override
        public void run() {
            try {
                DLog.v(TAGClass, "DBUpdateThread", "Media DB update Thread RUN!!");
                // Set on this thread, so a caller that checks right after start() can still see
                // false.
                updating = true;

                if (mServer == null) {
                    DLog.e(TAGClass, "DBUpdateThread", "mServer is Null");
                } else {
                    // The directories are created lazily with localized names; the music directory
                    // is limited to rows with is_music = 1.
                    synchronized (this) {
                        if (mImageDir == null) {
                            DLog.w(TAGClass, "DBUpdateThread", "create mImageDir!!");
                            mImageDir = new MediaStoreDirectory(mServer, getString(R.string.photos),
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        }
                        if (mVideoDir == null) {
                            DLog.w(TAGClass, "DBUpdateThread", "create mVideoDir!!");
                            mVideoDir = new MediaStoreDirectory(mServer, getString(R.string.videos),
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        }
                        if (mAudioDir == null) {
                            DLog.w(TAGClass, "DBUpdateThread", "create mAudioDir!!");
                            mAudioDir = new MediaStoreDirectory(mServer, getString(R.string.music),
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "is_music = 1");
                        }
                    }

                    // audio: bits 0-7, video: bits 8-15, image: bits 16-23
                    if ((changedFlag & DMSUtil.SHARE_AUDIO_FLAG) == DMSUtil.SHARE_AUDIO_FLAG && !interrupt) {
                        // Add when the type is now shared and not yet on the server, remove when
                        // it is no longer shared and still present; both checks make repeated
                        // builds idempotent.
                        if ((sharedFlag & DMSUtil.SHARE_AUDIO_FLAG) == DMSUtil.SHARE_AUDIO_FLAG) {
                            if (mServer.findDirectoryByID(mAudioDir.getID()) == null) {
                                DLog.i(TAGClass, "DBUpdateThread", "@@EVENT_SERVER_DB_UPDATE -- ADD AUDIO");
                                mServer.addMediaDirectory(mAudioDir);
                            }
                        } else {
                            if (mServer.findDirectoryByID(mAudioDir.getID()) != null) {
                                DLog.i(TAGClass, "DBUpdateThread", "@@EVENT_SERVER_DB_UPDATE -- REMOVE AUDIO");
                                mServer.removeMediaDirectory(mAudioDir);
                            }
                        }
                    }

                    // Same add-or-remove rule for video, skipped once interrupted.
                    if ((changedFlag & DMSUtil.SHARE_VIDEO_FLAG) == DMSUtil.SHARE_VIDEO_FLAG
                            && !interrupt) {
                        if ((sharedFlag & DMSUtil.SHARE_VIDEO_FLAG) == DMSUtil.SHARE_VIDEO_FLAG) {
                            if (mServer.findDirectoryByID(mVideoDir.getID()) == null) {
                                DLog.i(TAGClass, "DBUpdateThread", "@@EVENT_SERVER_DB_UPDATE -- ADD VIDEO");
                                mServer.addMediaDirectory(mVideoDir);
                            }
                        } else {
                            if (mServer.findDirectoryByID(mVideoDir.getID()) != null) {
                                DLog.i(TAGClass, "DBUpdateThread", "@@EVENT_SERVER_DB_UPDATE -- REMOVE VIDEO");
                                mServer.removeMediaDirectory(mVideoDir);
                            }
                        }
                    }

                    // Same add-or-remove rule for images.
                    if ((changedFlag & DMSUtil.SHARE_IMAGE_FLAG) == DMSUtil.SHARE_IMAGE_FLAG
                            && !interrupt) {
                        if ((sharedFlag & DMSUtil.SHARE_IMAGE_FLAG) == DMSUtil.SHARE_IMAGE_FLAG) {
                            if (mServer.findDirectoryByID(mImageDir.getID()) == null) {
                                DLog.i(TAGClass, "DBUpdateThread", "@@EVENT_SERVER_DB_UPDATE -- ADD IMAGE");
                                mServer.addMediaDirectory(mImageDir);
                            }
                        } else {
                            if (mServer.findDirectoryByID(mImageDir.getID()) != null) {
                                DLog.i(TAGClass, "DBUpdateThread", "@@EVENT_SERVER_DB_UPDATE -- REMOVE IMAGE");
                                mServer.removeMediaDirectory(mImageDir);
                            }
                        }
                    }

                    // A running server withdraws and re-announces itself so clients refresh its
                    // content, and the notification returns from "updating" to the idle text.
                    if (mServer.isServerStarted()) {
                        byebyeDMS();
                        announceDMS();

                        startForegroundCompat(getString(R.string.noti_subtitle), false);
                    }

                    DLog.i(TAGClass, "DBUpdateThread", "MediaDB build finished");
                    // Cleared before the message is sent, so the EVENT_SERVER_DB_UPDATED handler
                    // sees the build as finished.
                    updating = false;
                    mServiceHandler.sendEmptyMessage(EVENT_SERVER_DB_UPDATED);
                }
            } catch (Exception e) {
                DLog.w(TAGClass, "DBUpdateThread", "Exception", e);
                updating = false;
            }
        }
    }

    /**
     * SSDP announcements are network I/O, which Android forbids on the main thread, so each one
     * gets its own short-lived thread.
     */
    public void announceDMS() {
        Thread announce = new Thread(new Runnable() {

            @Override
            public void run() {
                mServer.announce();
            }
        });
        announce.start();

    }

    /**
     * Sends the byebye on its own thread for the same reason as announceDMS.
     */
    public void byebyeDMS() {
        Thread byebye = new Thread(new Runnable() {

            @Override
            public void run() {
                mServer.byebye();
            }
        });
        byebye.start();
    }

    /**
     * byebye and announce run in order on one thread, so clients first drop and then rediscover
     * the server.
     */
    public void reannounceDMS() {
        DLog.v(TAGClass, "reannounceDMS", "");
        Thread reannounce = new Thread(new Runnable() {

            @Override
            public void run() {
                mServer.byebye();
                mServer.announce();
            }
        });
        reannounce.start();
    }

    /**
     * Applies a changed device name off the main thread.
     */
    private class ChangeDeviceNameTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String name = params[0];
            DLog.v(TAGClass, "ServerTask : doInBackground", name);

            // An unchanged name does nothing; otherwise a running server gets the restart toast
            // and is told to republish under the new name.
            if (!mServer.getFriendlyName().equals(name)) {
                if (mServer.isServerStarted())
                    mServiceHandler.sendEmptyMessage(EVENT_SHOW_TOAST_RESTART);

                mServer.setFriendlyName(name, mServer.isServerStarted());
            }
            return null;
        }
    }

    /**
     * Derives the MAC used in keys for Wi-Fi Direct peers from a colon-separated MAC: subtract 2
     * from the first octet and flip the top bit of the fifth. Example: "4a:12:34:56:78:9a" becomes
     * "48:12:34:56:f8:9a". Any parse failure returns "", and both Formatters are closed in every
     * case.
     */
    private String convertInterfaceMacAddress(String macAddress) {
        DLog.v(TAGClass, "convertInterfaceMacAddress", "");

        String interfaceMacAddress = "";

        Formatter partialMacAddr1 = new Formatter();
        Formatter partialMacAddr2 = new Formatter();

        try {

            // Characters 0-1 hold the first octet; the result is formatted back as two lowercase
            // hex digits.
            int octet = Integer.parseInt(macAddress.substring(0, 2), 16);
            octet = octet - 2;
            partialMacAddr1.format("%02x", octet);

            // Characters 12-13 hold the fifth octet; XOR with 0x80 flips its highest bit.
            octet = Integer.parseInt(macAddress.substring(12, 14), 16);
            octet = octet ^ 0x80;
            partialMacAddr2.format("%02x", octet);

            // Characters 2-11 (":12:34:56:") and 14 onward (":9a") are copied unchanged around the
            // two rewritten octets.
            interfaceMacAddress = partialMacAddr1.toString() + macAddress.substring(2, 12)
                    + partialMacAddr2.toString() + macAddress.substring(14, macAddress.length());

        } catch (Exception e) {
            DLog.w(TAGClass, "convertInterfaceMacAddress", "Exception: " + e);
            e.printStackTrace();
        } finally {
            if (partialMacAddr1 != null) {
                partialMacAddr1.close();
            }
            if (partialMacAddr2 != null) {
                partialMacAddr2.close();
            }
        }
        return interfaceMacAddress;
    }

    /**
     * Scans /proc/net/arp for the given IP and returns its hardware address, or null when the IP
     * is absent, the address is not six colon-separated pairs, or the file cannot be read.
     */
    private String getMacFromArpCache(String ip) {
        if (null == ip) {
            DLog.v(TAGClass, "getMacFromArpCache", "IP is NULL");
            return null;
        }

        DLog.d(TAGClass, "getMacFromArpCache: IP - ", ip);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are IP, HW type, Flags, HW address; the header line never equals an IP,
                // so it is skipped by the comparison.
                String[] splitted = line.split(" +");
                if ((splitted != null) && (splitted.length >= 4)) {
                    // Basic sanity check
                    if (ip.equals(splitted[0])) {
                        String mac = splitted[3];
                        DLog.d(TAGClass, "getMacFromArpCache", "MAC: " + mac);
                        // The first row for the IP decides: a malformed address returns null
                        // without checking other rows.
                        if (mac.matches("..:..:..:..:..:..")) {
                            return mac;
                        } else {
                            return null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Normalizes a device name for the server: '/' is removed, names of 55 or more characters are
     * cut to 54, and "[Phone]" or "[Tablet]" is prepended. Example: a 60-character name becomes
     * "[Phone]" plus its first 54 characters. Null stays null, so the caller can fall back to the
     * Global setting.
     */
    private String checkDeviceName(String deviceName) {
        DLog.v(TAGClass, "checkDeviceName", deviceName);

        String modifiedName = deviceName;
        String changedName = deviceName;

        if (deviceName == null) {
            modifiedName = null;
        } else {
            if (deviceName.toString().contains("/")) {
                changedName = deviceName.toString().replaceAll("/", "");
                DLog.i(TAGClass, "checkDeviceName", "Remove all '/': " + changedName.toString());
            }
            if (changedName.length() >= LENGTH_DEVICE_NAME_MAX) {
                changedName = changedName.substring(0, LENGTH_DEVICE_NAME_MAX - 1);
                DLog.i(TAGClass, "checkDeviceName", "substring for MAX length: " + changedName.toString());
            }
            try {
                String prefix = "[Phone]";
                // A smallest screen width of 600 dp or more counts as a tablet here, independently
                // of DMSUtil.isTablet.
                if (mContext.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                    DLog.i(TAGClass, "checkDeviceName", "TABLET Device");
                    prefix = "[Tablet]";
                }

                if (changedName != null)
                    modifiedName = prefix + changedName;
                else if (Build.MODEL != null)
                    modifiedName = prefix + Build.MODEL;
                else
                    modifiedName = prefix + getString(R.string.allshare_nearby);
            } catch (Exception e) {
                DLog.w(TAGClass, "checkDeviceName", "Exception: " + e);
                e.printStackTrace();
            }
        }
        return modifiedName;
    }

    private boolean isP2pAddress(String ip) {
        boolean isDirectConnect = false;
        DLog.v(TAGClass, "isP2pAddress", mP2pSubnet + ", " + ip);

        if (mP2pSubnet != null && ip != null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiP2pInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);
            if (NetworkInfo.DetailedState.CONNECTED.equals(wifiP2pInfo.getDetailedState())
                    || NetworkInfo.DetailedState.VERIFYING_POOR_LINK.equals(wifiP2pInfo.getDetailedState())) {

                // A substring test, so the host string may carry a leading '/'.
                if (ip.contains(mP2pSubnet)) {
                    DLog.v(TAGClass, "isP2pAddress", "DIRECT CONNECTION");
                    isDirectConnect = true;
                }
            }
        }
        return isDirectConnect;
    }

    private String getP2pSubnet() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiP2pInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);

        if ((wifiP2pInfo != null)
                && (!NetworkInfo.DetailedState.CONNECTED.equals(wifiP2pInfo.getDetailedState()))) {
            DLog.w(TAGClass, "getP2pSubnet", "P2P NOT CONNECTED");
            return null;
        }

        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                if (ni == null)
                    continue;
                Enumeration<InetAddress> iaenum = ni.getInetAddresses();
                while (iaenum.hasMoreElements()) {
                    InetAddress ia = iaenum.nextElement();
                    // Matches on the interface's string form, so any interface whose name contains
                    // "p2p" qualifies.
                    if (ni.toString().contains("p2p") && isIPv4Address(ia.getHostAddress())) {
                        String p2pAddress = ia.getHostAddress();
                        DLog.i(TAGClass, "getP2pSubnet", "FOUND!! " + ia.getHostAddress());
                        return p2pAddress.substring(0, p2pAddress.lastIndexOf("."));
                    }
                }
            }
        } catch (Exception e) {
            DLog.w(TAGClass, "getP2pSubnet", "Exception:" + e);
            e.printStackTrace();
        }
        return null;
    }

    private boolean isSingleHopIP(String targetIP) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties prop = cm.getLinkProperties(ConnectivityManager.TYPE_WIFI);
        long subnetMask = 0;
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // No Wi-Fi addresses and no hotspot fall through to false.
        if (prop == null || prop.getLinkAddresses().size() <= 0) {
            if (wifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLED) {
                DLog.d(TAGClass, "isSingleHopIP", "WIFI_AP_STATE_ENABLED");
                return true;
            } else
                DLog.w(TAGClass, "isSingleHopIP", "prop.getLinkAddresses().size() is null");
        } else {
            // Uses the first IPv4 link address; its "/prefix" part gives the mask length.
            String localIP = getIPv4AddressFromLinkProperties(prop.getLinkAddresses().toArray());
            if (localIP != null && localIP.contains("/")) {
                // Only prefixes 1 to 31 yield a mask; 0 and 32 return 0 from getSubnetMask and the
                // method answers false.
                subnetMask = Integer.parseInt(localIP.substring(localIP.lastIndexOf("/") + 1));
                DLog.d(TAGClass, "isSingleHopIP", "localIP:" + localIP + " subnet:" + subnetMask);
                subnetMask = getSubnetMask(subnetMask);
                if (subnetMask == 0) {
                    DLog.w(TAGClass, "isSingleHopIP", "Wrong subnetMask: " + subnetMask);
                    return false;
                }
                // WifiInfo's address and the mask share the same byte order, so the AND gives the
                // network part directly.
                long networkIP = wifiManager.getConnectionInfo().getIpAddress() & subnetMask;

                if (networkIP == 0) {
                    DLog.w(TAGClass, "isSingleHopIP", "Wrong networkIP: " + networkIP);
                    return false;
                }

                // ipStringTolong builds the same byte order, so both sides compare; an unparsable
                // peer address gives 0 and returns false.
                long targetIPLong = ipStringTolong(targetIP);
                DLog.d(TAGClass, "isSingleHopIP",
                        "targetIP & subnetMask: " + ipLongToString(targetIPLong & subnetMask) + " networkIP:"
                                + ipLongToString(networkIP));

                if (targetIPLong == 0) {
                    DLog.w(TAGClass, "isSingleHopIP", "Wrong targetIP: " + targetIPLong);
                    return false;

                }
                return networkIP == (targetIPLong & subnetMask);
            } else {
                DLog.w(TAGClass, "isSingleHopIP", "Wrong localIP (no slash'/'): " + localIP);
            }
        }
        return false;
    }

    /**
     * True if an IPv4-looking sequence occurs anywhere in the string.
     */
    private boolean isIPv4Address(String str) {

        return IPV4_PATTERN.matcher(str).find();
    }

    /**
     * Returns the string form of the first link address containing an IPv4 address, prefix
     * included, or null when none does.
     */
    private String getIPv4AddressFromLinkProperties(Object[] linkAddresses) {

        if (linkAddresses != null && linkAddresses.length > 0) {

            for (Object linkAddress : linkAddresses) {
                if (isIPv4Address(linkAddress.toString())) {
                    DLog.d(TAGClass, "getIPv4AddressFromLinkProperties", "true:" + linkAddress.toString());
                    return linkAddress.toString();
                }
                DLog.d(TAGClass, "getIPv4AddressFromLinkProperties", "false:" + linkAddress.toString());

            }
        }

        return null;
    }

    private long getSubnetMask(long subnet) {

        long subnetMask = 0;

        DLog.v(TAGClass, "getSubnetMask", "subnet:" + subnet);
        if (0 < subnet && subnet < 32) {
            // builds the mask in little-endian byte order, matching WifiInfo.getIpAddress()
            for (int i = 0; i < 4; i++) {
                // Each pass consumes 8 bits of the prefix; once it is used up the remaining bytes
                // stay 0x00.
                long remainSubnet = 0x00;
                if (subnet > 0) {

                    if (subnet > 7) {
                        remainSubnet = 0xFF;
                    } else {
                        // A partial byte keeps its top bits: 4 remaining bits give 0xFF << 4 &
                        // 0xFF = 0xF0.
                        remainSubnet = 0xFF << (8 - subnet) & 0xFF;
                    }
                }

                // Byte i is shifted into bits 8i to 8i+7, so the first octet lands lowest.
                subnetMask += remainSubnet << 8 * i;
                subnet -= 8;

            }
            DLog.d(TAGClass, "getSubnetMask", "subnetMask" + ipLongToString(subnetMask));

        }

        return subnetMask;
    }

    private long ipStringTolong(String ipAddress) {
        long ipLong = 0;
        try {
            // Drops everything up to the first '/', covering the "/a.b.c.d" form of InetAddress
            // strings.
            if (ipAddress.contains("/")) {
                ipAddress = ipAddress.substring(ipAddress.indexOf('/') + 1);
            }
            long[] addrToInt = new long[4];
            String[] IPString = ipAddress.split("\\.");
            int i;
            if (IPString.length == 4) {
                for (i = 0; i < IPString.length; i++)
                    addrToInt[i] = Integer.parseInt(IPString[i]);

                // Octet i is shifted left by 8i bits, which matches WifiInfo.getIpAddress
                // ordering.
                for (i = 0; i < 4; i++)
                    ipLong += addrToInt[3 - i] << (24 - (i * 8));
            } else {
                DLog.w(TAGClass, "ipStringTolong", "wrong part length: " + IPString.length);
            }
        } catch (NumberFormatException e) {
            DLog.w(TAGClass, "ipStringTolong", "ip(" + ipAddress + ")Exception: " + e);
            e.printStackTrace();
        }

        return ipLong;
    }

    /**
     * Inverse of ipStringTolong, printing the low byte first; used for log output.
     */
    private String ipLongToString(long longIP) {
        String ipString = null;
        try {
            ipString = String.format("%d.%d.%d.%d", (longIP & 0xff), (longIP >> 8 & 0xff),
                    (longIP >> 16 & 0xff), (longIP >> 24 & 0xff));
        } catch (Exception e) {
            DLog.w(TAGClass, "ipLongToString", "ip(" + longIP + ")Exception: " + e);
            e.printStackTrace();
        }

        return ipString;
    }

    /**
     * Starts the activity only when this process's user is the foreground user, so a service
     * running in a background user never shows popups on another user's screen; a missing activity
     * is logged.
     */
    private void startActivityByUser(Intent intent) {

        if (isUserMatchedWithCurrentProcess()) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DLog.w(TAGClass, "startActivityByUser", "Intent Exception" + e);
            }
        }

    }

    /**
     * Shows a toast under the same foreground-user check as startActivityByUser.
     */
    private void showToastByUser(String message, int duration) {

        if (isUserMatchedWithCurrentProcess()) {
            Toast.makeText(mContext, message, duration).show();
        }

    }

    /**
     * Compares the process's own user id with the current foreground user id.
     */
    private boolean isUserMatchedWithCurrentProcess() {
        boolean result;

        if (UserHandle.myUserId() == ActivityManager.getCurrentUser()) {
            result = true;
        } else {
            DLog.w(TAGClass, "isUserMatchedWithCurrentProcess", "NOT MATCHED - myUserId:"
                    + UserHandle.myUserId() + ", currentUserId:"
                    + ActivityManager.getCurrentUser());
            result = false;
        }

        return result;
    }

    /**
     * Inserts one audit-log row into the content provider at the fixed URI, with the outcome flag,
     * this process's uid and the message; fixed severity and group values are sent unchanged.
     */
    private void auditLog(boolean log, String eventString) {

        Uri uri = Uri.parse("content://com.sec.knox.provider/AuditLog");

        ContentValues cv = new ContentValues();
        cv.put("severity", 5);
        cv.put("group", 5);
        cv.put("outcome", log);
        cv.put("uid", android.os.Process.myUid());
        cv.put("component", "MediaServerService");
        cv.put("message", eventString);
        mContext.getContentResolver().insert(uri, cv);
    }

    /**
     * Binder interface used by the settings client; calls arrive on binder threads and share this
     * service's fields with the handler threads and the main thread.
     */
    private IMediaServer.Stub mIBinder = new IMediaServer.Stub() {
        // Starts the server only when the runtime permissions are granted; otherwise the
        // permission activity is launched and the service stops itself. A running server is left
        // as it is.
        @Override
        public void startMediaServer() throws RemoteException {
            DLog.v(TAGClass, "mIBinder : startMediaServer", "");
            if (checkRequiredPermissions() == false) {
                mIsRequiredPermissionGranted = false;
                stopSelf();
            } else if (mServer.isServerStarted() == false) {
                // Posted before starting; onServerStarted(true) removes it when the start succeeds
                // within 5 s.
                mServiceHandler.sendEmptyMessageDelayed(EVENT_SERVER_ON_CHECK, 5000);
                WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                // The platform filters incoming multicast packets unless a multicast lock is held,
                // and SSDP discovery needs them; the lock is created once and reused.
                if (mMulticastLock == null && wm != null) {
                    mMulticastLock = wm.createMulticastLock(TAG);
                }
                if (mMulticastLock != null && mMulticastLock.isHeld() == false) {
                    mMulticastLock.acquire();
                }
                startServer();
            }
        }

        // Releases multicast and stops the server if it runs, and always leaves the foreground, so
        // the notification disappears even when the server was already down.
        @Override
        public void stopMediaServer() throws RemoteException {
            DLog.v(TAGClass, "mIBinder : stopMediaServer", "");

            if (mServer.isServerStarted()) {

                if (mMulticastLock != null && mMulticastLock.isHeld() == true) {
                    mMulticastLock.release();
                }
                stopServer();
            }
            stopForegroundCompat();
        }

        @Override
        public boolean isServerStarted() throws RemoteException {
            DLog.v(TAGClass, "mIBinder : isServerStarted", "");
            return mServer.isServerStarted();
        }

        // Returns the name the server actually reports after the change, which may differ from the
        // requested one; an unchanged name returns the argument.
        @Override
        public String setMediaServerName(String name) throws RemoteException {
            DLog.v(TAGClass, "mIBinder : setMediaServerName", "");
            if (!mServer.getFriendlyName().equals(name)) {
                if (isServerStarted())
                    mServiceHandler.sendEmptyMessage(EVENT_SHOW_TOAST_RESTART);
                mServer.setFriendlyName(name, isServerStarted());
                name = mServer.getFriendlyName();
            }
            return name;
        }

        // Creates only the last path element when missing and hands the path to the server even if
        // creation failed; the argument is returned unchanged.
        @Override
        public String setUploadPath(String path) throws RemoteException {
            DLog.d(TAGClass, "mIBinder : setUploadPath: PATH", "");
            File filepath = new File(path);

            if (!filepath.exists() || !filepath.isDirectory()) {
                if (filepath.mkdir() == false)
                    DLog.d(TAGClass, "mIBinder : setUploadPath",
                            "fail to create folder " + filepath.getPath());
            }
            mServer.setUploadPath(filepath);
            return path;
        }

        // All share-mask changes go through shareContents, which handles a running DB build and
        // persistence.
        @Override
        public void setSharedMediaType(int type) throws RemoteException {
            DLog.v(TAGClass, "mIBinder : setSharedMediaType", Integer.toHexString(type));
            shareContents(type);
        }

        @Override
        public int getSharedMediaType() throws RemoteException {

            return mSharedContentsFlag;
        }

        @Override
        public String getMediaServerName() throws RemoteException {

            return mServer.getFriendlyName();
        }

        // Unknown modes disable uploads but leave isAskUpload as it was.
        @Override
        public void setContentUploadAllowed(String mode) throws RemoteException {
            DLog.v(TAGClass, "mIBinder : setContentUploadAllowed", mode);
            if (mode.toString().equals(UPLOAD_ALWAYS_REJECT)) {
                isUploadable = false;
                isAskUpload = false;
            } else if (mode.toString().equals(UPLOAD_ALWAYS_ACCEPT)) {
                isUploadable = true;
                isAskUpload = false;
            } else if (mode.toString().equals(UPLOAD_ALWAYS_ASK)) {
                isUploadable = true;
                isAskUpload = true;
            } else {
                DLog.w(TAGClass, "mIBinder : setContentUploadAllowed", "HandleAllowUpload fails " + mode);
                isUploadable = false;
            }
        }

        // Allow-all announces the server, broadcasts DMSUtil.ACCESS_ALLOWED_ALL and accepts every
        // queued connection request in arrival order, so nobody keeps waiting for a dialog.
        @Override
        public void setContentAccessAllowed(String mode) throws RemoteException {
            DLog.v(TAGClass, "mIBinder : setContentAccessAllowed", mode);
            // Any mode other than "0" turns allow-all off; "1" does so silently, others also log.
            if (mode.toString().equals(ACCESS_ALWAYS_ACCEPT) == true) {
                isAccessAllowed = true;
                announceDMS();
                Intent it = new Intent(DMSUtil.ACCESS_ALLOWED_ALL);
                sendBroadcast(it);
                if (mAddList != null) {
                    while (!mAddList.isEmpty()) {
                        ConnectionRequest request = mAddList.entrySet().iterator().next().getValue();
                        mAddList.remove(mAddList.entrySet().iterator().next().getKey());
                        mServer.acceptConnectionRequest(request);
                    }
                }
            } else if (mode.toString().equals(ACCESS_ALWAYS_ASK) == true) {
                isAccessAllowed = false;
            } else {
                DLog.w(TAGClass, "mIBinder : setContentAccessAllowed", "setContentAccessAllowed fails "
                        + mode);
                isAccessAllowed = false;
            }
        }

        @Override
        public boolean isContentUploadAllowed() throws RemoteException {
            return isUploadable;
        }

        @Override
        public String getUploadPath() throws RemoteException {
            return mServer.getUploadPath().getAbsolutePath();
        }

        @Override
        public void reannounceServer() throws RemoteException {
            if (mServer != null)
                reannounceDMS();
        }

        @Override
        public void announceServer() throws RemoteException {
            if (mServer != null)
                announceDMS();
        }

        // Only "TYPE_NEARBY" sets isScreenOn true; any other type sets it false. Either way a
        // pending delayed finish is cancelled.
        @Override
        public void resume(String type) throws RemoteException {
            DLog.v(TAGClass, "mIBinder", "resume: cancel delayed finish:" + type);
            if ("TYPE_NEARBY".equals(type)) {
                isScreenOn = true;
            } else {
                isScreenOn = false;
            }
            mServiceHandler.removeMessages(EVENT_DELAY_FINISH);
        }

        // A paused client schedules a finish 1 s later only when the server is not running; a
        // running server keeps the service alive.
        @Override
        public void pause() throws RemoteException {
            DLog.v(TAGClass, "mIBinder", "pause: delayed finish");
            isScreenOn = false;
            if (!mServer.isServerStarted()) {
                mServiceHandler.removeMessages(EVENT_DELAY_FINISH);
                mServiceHandler.sendEmptyMessageDelayed(EVENT_DELAY_FINISH, 1000);
            }
        }

        // The four list getters return null when the device list was never created.
        @Override
        public String[] getAcceptEntry() throws RemoteException {
            DLog.v(TAGClass, "mIBinder", "getAcceptEntry");
            String[] list = null;
            if (mAccessDeviceList != null) {
                list = mAccessDeviceList.getAcceptEntries();
            } else
                DLog.w(TAGClass, "mIBinder", "getAcceptEntry - return null");
            return list;
        }

        @Override
        public String[] getAcceptEntryValue() throws RemoteException {
            DLog.v(TAGClass, "mIBinder", "getAcceptEntryValue");
            String[] list = null;
            if (mAccessDeviceList != null) {
                list = mAccessDeviceList.getAcceptEntryValues();
            } else
                DLog.w(TAGClass, "mIBinder", "getAcceptEntryValue - return null");
            return list;
        }

        @Override
        public String[] getRejectList() throws RemoteException {
            DLog.v(TAGClass, "mIBinder", "getRejectList");
            String[] list = null;
            if (mAccessDeviceList != null) {
                list = mAccessDeviceList.getRejectEntries();
            } else
                DLog.w(TAGClass, "mIBinder", "getRejectList - return null");
            return list;
        }

        @Override
        public String[] getRejectListValue() throws RemoteException {
            DLog.v(TAGClass, "mIBinder", "getRejectListValue");
            String[] list = null;
            if (mAccessDeviceList != null) {
                list = mAccessDeviceList.getRejectEntryValues();
            } else
                DLog.w(TAGClass, "mIBinder", "getRejectListValue - return null");
            return list;
        }

        // The string format of values is decided by AccessDeviceList; it is passed through
        // unchanged.
        @Override
        public void removeAcceptList(String values) throws RemoteException {
            DLog.v(TAGClass, "mIBinder", "removeAcceptList: " + values);
            if (mAccessDeviceList != null) {
                mAccessDeviceList.removeAcceptList(values);
            }
        }

        @Override
        public void removeRejectList(String values) throws RemoteException {
            DLog.v(TAGClass, "mIBinder", "removeRejectList: " + values);
            if (mAccessDeviceList != null) {
                mAccessDeviceList.removeRejectList(values);
            }
        }
    };

    /**
     * Launches the permission request activity with the missing permissions and marks them as not
     * granted.
     */
    private void startPermissionRequestActivity(String[] requiredPermission) {
        DLog.w(TAGClass, "startPermissionRequestActivity", "startPermissionRequestActivity");
        Intent intent = new Intent(MediaServerService.this, PermissionsRequestActivity.class);
        intent.putExtra("permission_list", requiredPermission);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setFlags(FLAG_ACTIVITY);
        startActivityByUser(intent);
        mIsRequiredPermissionGranted = false;
    }

    /**
     * False when the permissions for starting the server are not all granted; the request activity
     * is launched as a side effect.
     */
    private boolean checkRequiredPermissions() {
        boolean result = true;
        // check permissions for current usages
        if (RuntimePermissionUtils.isRequiredPermissionEnabled(this,
                RuntimePermissionUtils.REQUIRED_PERMISSION_FOR_DMS_START) == false) {
            startPermissionRequestActivity(RuntimePermissionUtils.REQUIRED_PERMISSION_FOR_DMS_START);
            result = false;
        }
        return result;
    }
}
