// Stand-in for the Facebook Android SDK 3 class UiLifecycleHelper: creates the active Session and
// keeps the screen's status callback on it while the screen is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;

    /**
     * @param callback told of session state changes between onResume and onPause, can be null
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.activeSession == null) {
            Session.activeSession = new Session();
        }
    }

    /**
     * Opens a session whose token is loaded, so an earlier login resumes without user action.
     */
    public void onResume() {
        Session session = Session.getActiveSession();
        session.addCallback(callback);
        if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
            session.openForRead(null);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * The session lives as long as the process, so nothing is saved.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
        Session.getActiveSession().removeCallback(callback);
    }

    public void onDestroy() {
    }
}
