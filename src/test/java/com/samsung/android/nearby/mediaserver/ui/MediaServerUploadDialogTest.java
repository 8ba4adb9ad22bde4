/*
 * Drives the upload-request activity, a ProgressDialog with buttons whose KEY extra is the request
 * time in milliseconds. OK and Cancel broadcast the action prefix plus OK or CANCEL with the same
 * key, then finish. A request old enough runs out of time on its own and broadcasts TIME_OVER.
 * open() records the key so answer() can check that each broadcast echoes it.
 */
package com.samsung.android.nearby.mediaserver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaServerUploadDialogTest {
    private static final String ACTION = "com.samsung.android.nearby.mediaserver.UPLOAD_ASK_";

    /**
     * Set by every open() call, so it always holds the key of the most recent dialog.
     */
    private String mKey;

    /** The key is the request time in milliseconds; an older request has less time left. */
    private ActivityController<MediaServerUploadDialog> open(long ageMillis) {
        // For example, an age of 31000 gives a key 31000 below the current time, so the dialog
        // sees 31 s already gone.
        mKey = String.valueOf(System.currentTimeMillis() - ageMillis);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaServerUploadDialog.class)
                .putExtra("KEY", mKey).putExtra("DEVICE", "Laptop");
        return Robolectric.buildActivity(MediaServerUploadDialog.class, intent).setup();
    }

    private static List<Intent> sent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    private void answer(int button, String expected) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((ProgressDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = sent().get(sent().size() - 1);
        assertEquals(ACTION + expected, last.getAction());
        assertEquals(mKey, last.getStringExtra("KEY"));
    }

    @Test
    public void okAndCancelAnswerTheUpload() {
        ActivityController<MediaServerUploadDialog> c = open(0);
        answer(DialogInterface.BUTTON_POSITIVE, "OK");
        assertTrue(c.get().isFinishing());
        // The second dialog becomes the latest one, so answer() presses its Cancel button and
        // checks its new key.
        open(0);
        answer(DialogInterface.BUTTON_NEGATIVE, "CANCEL");
    }

    @Test
    public void runningOutOfTimeSendsTimeOver() throws InterruptedException {
        // The request is made 31 s old so the countdown runs out within the short polling below.
        ActivityController<MediaServerUploadDialog> c = open(31000);
        // Polls at most 100 times at 20 ms, about 2 s of real time, and stops early once the
        // activity is finishing. Each round idles the main looper so due countdown work runs.
        for (int i = 0; i < 100 && !c.get().isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent last = sent().get(sent().size() - 1);
        assertEquals(ACTION + "TIME_OVER", last.getAction());
        assertEquals(mKey, last.getStringExtra("KEY"));
        assertTrue(c.get().isFinishing());
    }
}
