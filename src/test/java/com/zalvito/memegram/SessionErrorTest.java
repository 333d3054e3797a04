/*
 * Logs in as a guest, waits for the feed, then stops the server so that a refresh fails and shows
 * a retry dialog. The server is then restarted with no sessions, so the retried load is refused
 * and an error dialog appears. The activity stays open while the dialog shows. Pressing its button
 * finishes the activity, clears the stored session code and starts LoginActivity. The shown helper
 * reads the AlertDialog out of a dialog fragment.
 */
package com.zalvito.memegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.zalvito.memegram.activity.LoginActivity;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.service.PropertiesService;

import org.junit.Test;

import stubserver.StubWebServer;

/** A failed load offers a retry of the same loader; a rejected session ends it and returns to login. */
public class SessionErrorTest extends AppTestBase {

    @Test
    public void failedFeedRefreshOffersRetryAndExpiredSessionReturnsToLogin() throws Exception {
        NavigationActivity nav = loginAsGuest();
        View preloader = nav.findViewById(R.id.feed_preloader);
        waitFor("feed", () -> preloader.getVisibility() == View.GONE);

        // Stopping the server makes the next feed request fail, which produces the retry dialog.
        server.stop();
        click(nav.findViewById(R.id.feed_refresh));
        AlertDialog retry = shown(dialog(nav, "retry"));
        assertEquals("The connection is too slow or was lost. Please try again.", shadowOf(retry).getMessage().toString());
        assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // the server is back but knows no session any more: the retried load gets a 401
        server = StubWebServer.start(StubWebServer.DEFAULT_PORT);
        click(retry.getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits for the retried request to reach the server before looking for the error dialog.
        waitFor("retried feed request", () -> server.paths().contains("site/wall"));
        AlertDialog error = shown(dialog(nav, "error"));
        assertEquals("Your session has expired. Please log in again.", shadowOf(error).getMessage().toString());
        // The expired-session dialog alone neither finishes the activity nor starts login; only
        // its button does.
        assertFalse(nav.isFinishing());
        assertNull(shadowOf(nav).getNextStartedActivity());

        click(error.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(nav.isFinishing());
        assertNull(PropertiesService.getSessionCode());
        next(nav, LoginActivity.class);
    }

    /**
     * Casts the fragment's dialog, so the tag passed to dialog must name a fragment that shows an
     * AlertDialog.
     */
    private static AlertDialog shown(DialogFragment fragment) {
        return (AlertDialog) fragment.getDialog();
    }
}
