/*
 * Drives the access-request activity, which shows an AlertDialog naming the device from the DEVICE
 * extra. Each answer is broadcast as the action prefix plus OK or CANCEL, carrying the KEY extra,
 * and the activity then finishes. Leaving an unanswered dialog by pausing broadcasts AGAIN with no
 * KEY. Pausing after an answer adds no broadcast.
 */
package com.samsung.android.nearby.mediaserver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaServerAccessDialogTest {
    /**
     * The broadcast action is this prefix followed by the answer: OK, CANCEL or AGAIN.
     */
    private static final String ACTION = "com.samsung.android.nearby.mediaserver.ACCESS_ASK_";

    private ActivityController<MediaServerAccessDialog> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaServerAccessDialog.class)
                .putExtra("KEY", "42").putExtra("DEVICE", "Living room TV");
        // setup() runs the activity through create, start and resume, so the dialog is already
        // showing when this returns.
        return Robolectric.buildActivity(MediaServerAccessDialog.class, intent).setup();
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the newest broadcast; it throws if nothing has been sent yet.
        return sent.get(sent.size() - 1);
    }

    private static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling the main looper runs work the click posted, so the broadcast exists before the
        // caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void okAllowsTheNamedDevice() {
        ActivityController<MediaServerAccessDialog> c = open();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Living room TV"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ACTION + "OK", lastBroadcast().getAction());
        assertEquals("42", lastBroadcast().getStringExtra("KEY"));
        assertTrue(c.get().isFinishing());
        // Pausing a dialog that was already answered must not send AGAIN; the last broadcast is
        // still OK.
        c.pause();
        assertEquals(ACTION + "OK", lastBroadcast().getAction());
    }

    @Test
    public void cancelRefusesAndLeavingAsksAgain() {
        ActivityController<MediaServerAccessDialog> c = open();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ACTION + "CANCEL", lastBroadcast().getAction());
        assertEquals("42", lastBroadcast().getStringExtra("KEY"));

        // A second, unanswered dialog is paused, which is how leaving it is simulated.
        open().pause();
        assertEquals(ACTION + "AGAIN", lastBroadcast().getAction());
        // An AGAIN broadcast carries no KEY extra.
        assertNull(lastBroadcast().getStringExtra("KEY"));
    }
}
