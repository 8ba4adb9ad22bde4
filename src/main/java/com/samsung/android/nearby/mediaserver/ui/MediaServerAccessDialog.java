/*
 * Asks the user in a dialog activity whether the device named in the launching intent may have
 * access. It reports the answer as a broadcast limited to this package and carrying the request's
 * KEY extra: ACCESS_ASK_OK for the OK button, ACCESS_ASK_CANCEL for the cancel button or back.
 * onResume registers a receiver, may wake the screen and then shows the dialog. The exits through
 * the buttons, keys, receiver, handler and onPause go through popupDestroy, which removes the
 * dialog, releases the wake lock and finishes. bChecked is shared by the listeners, the handler,
 * the receiver and onPause, and records that the request was settled; if the activity pauses while
 * it is still false, ACCESS_ASK_AGAIN is broadcast instead of an answer.
 */
package com.samsung.android.nearby.mediaserver.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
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

public class MediaServerAccessDialog extends Activity {

    private final static String TAG = "AllShareDMS";
    private final static String TAGClass = "(Service)MediaServerAccessDialog: ";

    /**
     * Set once the receiver is registered, so repeated onResume calls register it only once and
     * onDestroy unregisters only what was registered.
     */
    private boolean bRegister = false;
    /**
     * True when the launching intent marks a repeated request, or once CHECK_POPUP has fired;
     * while true, setWakeLock does not wake the screen.
     */
    private boolean bAccessAgain = false;
    private String mDeviceName = "";
    /**
     * Request key from the launching intent, echoed back unchanged in the KEY extra of the OK and
     * cancel broadcasts.
     */
    private String mKey = "";

    private final int ASK_POPUP = 3000;
    AlertDialog mAskPopupDlg = null;

    PowerManager.WakeLock mWakeLock = null;
    private final int CHECK_POPUP = 3001;
    /**
     * Milliseconds before CHECK_POPUP fires; the wake lock is taken for this plus 1000, that is
     * 6000 ms, so it outlasts the check by one second.
     */
    private final int TIME_DELAY = 5000;
    /**
     * Becomes true when the request is settled by a button, by cancel, by access granted to all or
     * by a lost network; onPause and the handler send ACCESS_ASK_AGAIN only while it is false.
     */
    private boolean bChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // wrap the device name in left-to-right embedding / pop directional formatting marks
        mDeviceName = Character.toString((char) 0x202A) + getIntent().getStringExtra("DEVICE")
                + Character.toString((char) 0x202C);
        mKey = getIntent().getStringExtra("KEY");
        bAccessAgain = getIntent().getBooleanExtra("ACCESSAGAIN", false);

        DLog.d(TAGClass, "onCreate", mDeviceName);
    }

    @Override
    public void onResume() {
        DLog.v(TAGClass, "onResume", "bAccessAgain: " + bAccessAgain);
        super.onResume();
        try {
            setBroadcastReceiver();
            setWakeLock();
            // The receiver is in place and the wake lock taken before the dialog appears; an
            // exception in any step is only logged and skips the steps after it.
            showDialog(ASK_POPUP);
        } catch (Exception e) {
            DLog.w(TAGClass, "onResume", "Exception", e);
        }
    }

    /**
     * The search and menu keys close the popup without an answer broadcast; since bChecked stays
     * false, the onPause that follows finish broadcasts ACCESS_ASK_AGAIN.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
            DLog.v(TAGClass, "onKeyDown", "KEYCODE : " + keyCode + " vs "
                    + KeyEvent.KEYCODE_SEARCH);
            popupDestroy();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected AlertDialog onCreateDialog(int id) {
        DLog.v(TAGClass, "onCreateDialog", "" + id);

        // Only ASK_POPUP builds a dialog; for other ids, or when building throws, the field is
        // returned as it stands, possibly null. The builder's show() displays the dialog as it is
        // built, and the activity keeps it as a managed dialog until popupDestroy calls
        // removeDialog.
        if (id == ASK_POPUP) {
            // Dark device theme unless the shared utility reports the light theme.
            int theme = android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK;
            try {
                if (DMSUtil.isLightTheme()) {
                    DLog.i(TAGClass, "onCreateDialog", "set light theme");
                    theme = android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
                }
                mAskPopupDlg = new AlertDialog.Builder(this, theme)
                        .setCancelable(true)
                        .setIcon(0)
                        .setTitle(R.string.allshare_nearby)
                        .setMessage(
                                getString(R.string.popup_allow_access, mDeviceName))
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Set before popupDestroy so the onPause triggered by
                                        // finish does not also broadcast ACCESS_ASK_AGAIN.
                                        bChecked = true;

                                        DLog.i(TAGClass, "onCreateDialog",
                                                "bChecked:onClick ok: ACCESS_ASK_OK");
                                        Intent intent = new Intent(
                                                "com.samsung.android.nearby.mediaserver.ACCESS_ASK_OK");
                                        // Limits delivery to receivers in this app's own package.
                                        intent.setPackage(getPackageName());
                                        intent.putExtra("KEY", mKey);
                                        sendBroadcast(intent);
                                        popupDestroy();
                                    }
                                })
                        .setNegativeButton(R.string.button_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Same steps as OK but reports ACCESS_ASK_CANCEL; the KEY
                                        // extra ties the answer to its request.
                                        bChecked = true;

                                        DLog.i(TAGClass, "onCreateDialog",
                                                "bChecked: onClick cancel: ACCESS_ASK_CANCEL");
                                        Intent intent = new Intent(
                                                "com.samsung.android.nearby.mediaserver.ACCESS_ASK_CANCEL");
                                        intent.setPackage(getPackageName());
                                        intent.putExtra("KEY", mKey);
                                        sendBroadcast(intent);
                                        popupDestroy();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // The builder is cancelable, so the back key lands here and is treated
                            // exactly like the cancel button.
                            public void onCancel(DialogInterface dialog) {
                                bChecked = true;

                                DLog.i(TAGClass, "onCreateDialog",
                                        "bChecked :onCancel: ACCESS_ASK_CANCEL");
                                Intent intent = new Intent(
                                        "com.samsung.android.nearby.mediaserver.ACCESS_ASK_CANCEL");
                                intent.setPackage(getPackageName());
                                intent.putExtra("KEY", mKey);
                                sendBroadcast(intent);
                                popupDestroy();
                            }
                        }).show();
            } catch (Exception e) {
                DLog.w(TAGClass, "onCreateDialog", "Exception on create popup", e);
            }
        }

        return mAskPopupDlg;
    }

    @Override
    protected void onPause() {
        super.onPause();
        DLog.v(TAGClass, "onPause", "onPause : bChecked :" + bChecked + " / mKey :"
                + mKey);

        // Any pause with the request still open, such as the screen turning off, broadcasts
        // ACCESS_ASK_AGAIN without a KEY extra, and the activity then ends.
        if (!bChecked) {
            DLog.i(TAGClass, "onPause", "Broadcast: ACCESS_ASK_AGAIN");
            Intent intent = new Intent("com.samsung.android.nearby.mediaserver.ACCESS_ASK_AGAIN");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        popupDestroy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterBroadcastReceiver();
            // Drops a pending CHECK_POPUP so it cannot run against a finished activity.
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            DLog.w(TAGClass, "onPause", "Exception", e);
        }
    }

    /**
     * Reached from every exit and possibly twice, e.g. a button and then onPause; an exception in
     * any step is logged and skips the steps after it.
     */
    protected void popupDestroy() {
        try {
            DLog.v(TAGClass, "popupDestroy", "");
            removeDialog(ASK_POPUP);
            releaseWakeLock();
            finish();
        } catch (Exception e) {
            DLog.w(TAGClass, "popupDestroy", "Exception", e);
        }
    }

    private void setWakeLock() {
        KeyguardManager kManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Wakes the screen only while the lock screen is showing and the request is not a repeat.
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it on a
        // little after release.
        if (kManager.inKeyguardRestrictedInputMode() && bAccessAgain == false) {
            DLog.i(TAGClass, "onResume", "Screen locked: awake from sleep mode");
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            if (mWakeLock != null && !mWakeLock.isHeld())
                mWakeLock.acquire(TIME_DELAY + 1000);
            // After 5000 ms the handler checks whether the user answered while the device stayed
            // locked.
            mHandler.sendEmptyMessageDelayed(CHECK_POPUP, TIME_DELAY);
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            // Guarded because releasing a lock that is no longer held, for example after its
            // timeout expired, throws.
            if (mWakeLock.isHeld())
                mWakeLock.release();
        }
    }

    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            DLog.i(TAGClass, "handleMessage", "(Check Ask Popup):" + msg.what);
            try {
                switch (msg.what) {
                    case CHECK_POPUP:
                        // Set first so that a later onResume takes no further wake lock, whatever
                        // the check below decides.
                        bAccessAgain = true;
                        KeyguardManager kManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                        // Closes only if the request is still unanswered and the lock screen is
                        // still up; if the user has unlocked, the popup stays until answered.
                        if (!bChecked && kManager.inKeyguardRestrictedInputMode()) {
                            DLog.i(TAGClass, "handleMessage", "Broadcast: ACCESS_ASK_AGAIN");
                            Intent intent = new Intent(
                                    "com.samsung.android.nearby.mediaserver.ACCESS_ASK_AGAIN");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                            popupDestroy();
                        }
                        break;
                    default:
                        break;
                }
            } catch (SecurityException e) {
                DLog.w(TAGClass, "handleMessage", "SecurityException", e);
                e.printStackTrace();
            }
        }
    };

    private void setBroadcastReceiver() {
        if (!bRegister) {
            // Three filters are registered on one receiver object; the single unregisterReceiver
            // call in onDestroy removes all of them.
            registerReceiver(mBroadcastReceiver, new IntentFilter(
                    "com.samsung.android.nearby.mediaserver.changeto.ACCESS_ALLOWED_ALL"));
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
                // Access granted to all settles the request, so bChecked is set and the popup
                // closes without ACCESS_ASK_AGAIN.
                if ("com.samsung.android.nearby.mediaserver.changeto.ACCESS_ALLOWED_ALL".equals(action)) {
                    bChecked = true;
                    popupDestroy();
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION
                        .equals(action)
                        || WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
                        .equals(action)) {
                    // Both network actions are sticky, so registering delivers the last stored
                    // state at once; that replay is ignored so it cannot close the popup as it
                    // opens.
                    if (isInitialStickyBroadcast()) {
                        DLog.w(TAGClass, "onReceive", "isInitialStickyBroadcast: " + action);
                    } else {
                        // When the shared utility reports no connection, the request is marked
                        // settled so onPause sends no ACCESS_ASK_AGAIN, then the popup closes.
                        if (!DMSUtil.isNetworkConnected(getApplicationContext())) {
                            bChecked = true;
                            popupDestroy();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while handling a broadcast closes the popup and leaves bChecked as
                // it was.
                DLog.w(TAGClass, "mBroadcastReceiver", "Exception", e);
                popupDestroy();
            }
        }
    };

    private void unregisterBroadcastReceiver() {
        // Skipped when nothing was registered, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (bRegister) {
            unregisterReceiver(mBroadcastReceiver);
            bRegister = false;
        }
    }

}
