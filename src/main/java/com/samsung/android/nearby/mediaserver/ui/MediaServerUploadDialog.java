/*
 * Shows an incoming upload request from the device named in the launching intent as a horizontal
 * progress dialog that counts seconds up to a 30-second limit. The outcome goes out as a broadcast
 * limited to this package and carrying the request's KEY: UPLOAD_ASK_OK, UPLOAD_ASK_CANCEL for the
 * cancel button or back, or UPLOAD_ASK_TIME_OVER when the count reaches the limit. The KEY is also
 * read as the request time in milliseconds, so the count starts at the seconds already elapsed. A
 * ProgressThread posts UPDATE_TIME once a second to mHandler, which moves the bar and fires the
 * timeout. The answers, the timeout, the keys, the receiver and onPause go through popupDestroy,
 * which stops the thread, releases any wake lock and finishes; a pause outside the start-delay
 * window, a REMOVE_UPLOAD_ASK_POPUP broadcast or a lost network close the popup without an answer
 * broadcast.
 */
package com.samsung.android.nearby.mediaserver.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Window;

import com.samsung.android.allshare.stack.util.DLog;
import com.samsung.android.nearby.mediaserver.DMSUtil;
import com.samsung.android.nearby.mediaserver.R;

public class MediaServerUploadDialog extends Activity {

    private final static String TAG = "AllShareDMS";
    private final static String TAGClass = "(Service)MediaServerUploadDialog: ";

    /**
     * Set once the receiver is registered, so repeated onResume calls register it once and
     * releaseBroadcastReceiver unregisters only what was registered.
     */
    private boolean bRegister = false;
    /**
     * True for 3000 ms after setWakeLock woke the screen; while true, onPause leaves the popup
     * open.
     */
    private boolean bStartDelay = false;
    private String mDeviceName = "";
    private String mKey = "";

    PowerManager.WakeLock mWakeLock = null;
    ProgressDialog mAskPopupDlg = null;
    /**
     * Whole seconds between the request time read from mKey and the moment the dialog was built;
     * the start value of both the bar and the thread's counter.
     */
    private int mRequestedTime = 0;
    private static final int START_DELAY = 3001;
    private final static int ASK_POPUP = 3000;
    private final static int UPDATE_TIME = 3002;
    /**
     * Milliseconds between two UPDATE_TIME messages.
     */
    private static final int SLEEP_TIME = 1000;

    /**
     * Limit of the count in seconds; it is also the bar's maximum and a value in the message text.
     */
    private static final int ASKING_TIME = 30;
    /**
     * Bundle key under which the thread passes the current count to the handler.
     */
    private static final String EXTRA_TOTAL = "total";

    /**
     * Created and started by onCreateDialog, so it is null before the dialog is built.
     */
    ProgressThread progressThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DLog.v(TAGClass, "onCreate", "");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDeviceName = getIntent().getStringExtra("DEVICE");
        mKey = getIntent().getStringExtra("KEY");
    }

    @Override
    public void onResume() {
        DLog.v(TAGClass, "onResume", "");
        super.onResume();
        try {
            setBroadcastReceiver();
            setWakeLock();
            // The receiver is in place and any wake lock taken before the dialog appears; an
            // exception in any step is only logged and skips the steps after it.
            showDialog(ASK_POPUP);
        } catch (Exception e) {
            DLog.w(TAGClass, "onResume", "Exception", e);
        }
    }

    /**
     * Search or menu close the popup with no answer broadcast; popupDestroy stops the counting
     * thread.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
            DLog.i(TAGClass, "onKeyDown", "Destroy Popup: KEYCODE : " + keyCode);
            popupDestroy();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected ProgressDialog onCreateDialog(int id) {
        DLog.v(TAGClass, "onCreateDialog", "" + id);

        // Only ASK_POPUP builds a dialog; for other ids the field is returned as it stands.
        if (id == ASK_POPUP) {
            int theme = android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK;
            try {
                if (DMSUtil.isLightTheme()) {
                    DLog.i(TAGClass, "onCreateDialog", "set light theme");
                    theme = android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
                }

                mAskPopupDlg = new ProgressDialog(this, theme);
                mAskPopupDlg.setCancelable(true);
                mAskPopupDlg.setIcon(0);
                mAskPopupDlg.setTitle(getString(R.string.allshare_nearby));
                mAskPopupDlg.setMessage(getString(R.string.upload_accept, mDeviceName,
                        ASKING_TIME));
                mAskPopupDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Null hides the percent text; with the number format each progress value shows as
                // two digits after 00:, so 7 shows as 00:07.
                mAskPopupDlg.setProgressPercentFormat(null);
                mAskPopupDlg.setProgressNumberFormat("00:%02d");
                mAskPopupDlg.setMax(ASKING_TIME);
                // the key is the request time in milliseconds
                mRequestedTime = (int) ((System.currentTimeMillis() - Long.valueOf(mKey)) / 1000);

                DLog.i(TAGClass, "onCreateDialog", "UPLOAD DELAY REQUESTED TIME : "
                        + mRequestedTime);
                // Example: a key 12,000 ms before now gives 12, so the bar opens at 12 of 30 and
                // about 18 seconds remain. A key that is not a number makes Long.valueOf throw
                // NumberFormatException, which the catch below logs before the buttons are set or
                // the thread is started.
                mAskPopupDlg.setProgress(mRequestedTime);

                // Each answer goes out as a broadcast limited to this package, with the KEY that
                // ties it to its request, and stops the counting thread before closing so it posts
                // no further UPDATE_TIME.
                mAskPopupDlg.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DLog.i(TAGClass, "onCreateDialog", "onClick ok: UPLOAD_ASK_OK");

                                Intent intent = new Intent(
                                        "com.samsung.android.nearby.mediaserver.UPLOAD_ASK_OK");
                                intent.setPackage(getPackageName());
                                intent.putExtra("KEY", mKey);
                                sendBroadcast(intent);

                                progressThread.setState(ProgressThread.STATE_DONE);
                                popupDestroy();
                            }
                        });

                // Cancel reports UPLOAD_ASK_CANCEL, as does the back key through the cancel
                // listener below.
                mAskPopupDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DLog.i(TAGClass, "onCreateDialog", "onClick cancel: UPLOAD_ASK_CANCEL");

                                Intent intent = new Intent(
                                        "com.samsung.android.nearby.mediaserver.UPLOAD_ASK_CANCEL");
                                intent.setPackage(getPackageName());
                                intent.putExtra("KEY", mKey);
                                sendBroadcast(intent);

                                progressThread.setState(ProgressThread.STATE_DONE);
                                popupDestroy();
                            }
                        });

                // The dialog is cancelable, so the back key lands here.
                mAskPopupDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        DLog.i(TAGClass, "onCreateDialog", "onCancel: UPLOAD_ASK_CANCEL");

                        Intent intent = new Intent(
                                "com.samsung.android.nearby.mediaserver.UPLOAD_ASK_CANCEL");
                        intent.setPackage(getPackageName());
                        intent.putExtra("KEY", mKey);
                        sendBroadcast(intent);

                        progressThread.setState(ProgressThread.STATE_DONE);
                        popupDestroy();
                    }
                });

                // Started last because the thread reads mRequestedTime as its start value and its
                // messages call setProgress on mAskPopupDlg.
                progressThread = new ProgressThread(mHandler);
                progressThread.start();
            } catch (Exception e) {
                DLog.w(TAGClass, "onCreateDialog", "Exception", e);
            }
        }
        return mAskPopupDlg;
    }

    @Override
    protected void onPause() {
        DLog.v(TAGClass, "onPause", "");
        // Outside the start-delay window any pause, such as the screen turning off, closes the
        // popup without an answer broadcast; inside it the pause is ignored, so the popup stays up
        // for the 3000 ms after the screen wakes.
        if (!bStartDelay)
            popupDestroy();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DLog.v(TAGClass, "onDestroy", "");
        super.onDestroy();
        try {
            releaseBroadcastReceiver();
            // Drops pending START_DELAY and UPDATE_TIME messages so none act after the activity is
            // gone, and lets go of the wake lock and the counting thread.
            mHandler.removeCallbacksAndMessages(null);
            releaseWakeLock();
            progressThread.setState(ProgressThread.STATE_DONE);
        } catch (Exception e) {
            DLog.e(TAGClass, "onDestroy", "Exception", e);
        }
    }

    /**
     * Reached from every exit and possibly twice, e.g. a timeout and then onPause; an exception in
     * any step is logged and skips the steps after it.
     */
    protected void popupDestroy() {
        DLog.v(TAGClass, "popupDestroy", "");
        try {
            removeDialog(ASK_POPUP);
            // Ends the counting loop before finish so the thread posts no more UPDATE_TIME after
            // the dialog is removed.
            progressThread.setState(ProgressThread.STATE_DONE);
            releaseWakeLock();
            finish();
        } catch (Exception e) {
            DLog.w(TAGClass, "popupDestroy", "Exception", e);
        }
    }

    private void setWakeLock() {
        KeyguardManager kManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Wakes the screen only over the lock screen, and only once per instance because mWakeLock
        // is kept afterwards. The lock has no timeout and is let go by releaseWakeLock in
        // popupDestroy or onDestroy. bStartDelay opens the 3000 ms window that onPause respects.
        if (kManager.inKeyguardRestrictedInputMode() && mWakeLock == null) {
            DLog.i(TAGClass, "onResume", "Screen locked: awake from sleep mode");
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            mWakeLock.acquire();
            bStartDelay = true;
            mHandler.sendEmptyMessageDelayed(START_DELAY, 3000);
        }

    }

    private void releaseWakeLock() {
        // Guarded because releasing a lock that is not held throws.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld())
                mWakeLock.release();
        }

    }

    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.i(TAGClass, "handleMessage", "" + msg.what);
            switch (msg.what) {
                // Ends the start-delay window, so from here on a pause closes the popup.
                case START_DELAY:
                    DLog.v(TAGClass, "handleMessage", "start delay false");
                    bStartDelay = false;
                    break;
                case UPDATE_TIME: {
                    // Moves the bar to the count, and at 30 or above the request times out.
                    // Example: mRequestedTime 28 posts 28, 29, 30, so UPLOAD_ASK_TIME_OVER goes
                    // out about two seconds after the dialog opens; a start value already at 30 or
                    // more times out on the first message.
                    int total = msg.getData().getInt(EXTRA_TOTAL);

                    DLog.v(TAGClass, "handleMessage", "time: " + total);

                    mAskPopupDlg.setProgress(total);
                    if (total >= ASKING_TIME) {
                        DLog.v(TAGClass, "handleMessage", "ASKING_TIME OVER BROADCAST" + total);

                        Intent intent = new Intent(
                                "com.samsung.android.nearby.mediaserver.UPLOAD_ASK_TIME_OVER");
                        intent.setPackage(getPackageName());
                        intent.putExtra("KEY", mKey);
                        sendBroadcast(intent);

                        // popupDestroy stops the thread and finishes, and onDestroy later drops
                        // any UPDATE_TIME still queued.
                        popupDestroy();
                    }
                    break;
                }
                default:
                    break;

            }
        }
    };

    private void setBroadcastReceiver() {
        if (!bRegister) {
            // Three filters are registered on one receiver object; the single call in
            // releaseBroadcastReceiver removes them all.
            registerReceiver(mBroadcastReceiver, new IntentFilter(
                    "com.samsung.android.nearby.mediaserver.REMOVE_UPLOAD_ASK_POPUP"));
            registerReceiver(mBroadcastReceiver, new IntentFilter(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION));
            registerReceiver(mBroadcastReceiver, new IntentFilter(
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));

            bRegister = true;
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DLog.i(TAGClass, "onReceive", action);
            try {
                if ("com.samsung.android.nearby.mediaserver.REMOVE_UPLOAD_ASK_POPUP".equals(action)) {
                    // An outside request to withdraw the popup closes it with no answer broadcast.
                    popupDestroy();
                } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                        || intent.getAction().equals(
                        WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                    // Both network actions are sticky, so registration replays the last state at
                    // once; that replay is skipped so it cannot close the popup as it opens.
                    if (isInitialStickyBroadcast()) {
                        DLog.w(TAGClass, "onReceive", "isInitialStickyBroadcast: " + action);
                    } else {
                        // When the shared utility reports no connection after a Wi-Fi or Wi-Fi
                        // Direct change, the popup closes without an answer broadcast.
                        if (!DMSUtil.isNetworkConnected(getApplicationContext())) {
                            popupDestroy();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while handling a broadcast also closes the popup.
                DLog.w(TAGClass, "onReceive", "Exception", e);
                popupDestroy();
            }
        }
    };

    /**
     * Counts seconds on its own thread and hands each value to the handler, which makes all dialog
     * updates on the main thread where the handler was created.
     */
    private class ProgressThread extends Thread {
        Handler handler;
        int total;
        /**
         * Volatile so that a setState(STATE_DONE) from the main thread is seen by the loop in run,
         * which checks it once per second.
         */
        volatile int state;

        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;

        ProgressThread(Handler h) {
            handler = h;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void run() {

            // The counter starts at the elapsed seconds from onCreateDialog; the loop sends first
            // and increments after, so the first message carries that start value.
            state = STATE_RUNNING;
            total = mRequestedTime;
            while (state == STATE_RUNNING) {
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_TOTAL, total);

                msg.setData(bundle);
                msg.what = UPDATE_TIME;
                handler.sendMessage(msg);
                total++;
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    DLog.w(TAGClass, "handleMessage", "InterruptedException", e);
                }
            }
        }
    }

    private void releaseBroadcastReceiver() {
        // Skipped when nothing was registered, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (bRegister) {
            unregisterReceiver(mBroadcastReceiver);
            bRegister = false;
        }
    }
}
