// Stand-in for the Facebook Android SDK 3 class Session: a sign-in session that opens without
// network, from the account settings file (facebook-account.properties, see account()).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Session {

    /**
     * Set by UiLifecycleHelper.onCreate when there is none; stays for the process.
     */
    static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<>();
    private SessionState state;
    private String accessToken;

    /**
     * A token in the account file stands for a token cached by an earlier login.
     */
    Session() {
        state = account().getProperty("token", "").length() > 0 ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    /**
     * Returns null until a UiLifecycleHelper has created the session.
     */
    public static Session getActiveSession() {
        return activeSession;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final SessionState getState() {
        return state;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    /**
     * Moves to OPENING, then, in a later main-thread turn, to OPENED with the account file's token,
     * or to CLOSED_LOGIN_FAILED when the file has no token. Unlike the SDK, a closed session may be
     * opened again. The request's callback is kept like the ones added by UiLifecycleHelper.
     *
     * @throws UnsupportedOperationException while opening or opened
     */
    public final void openForRead(OpenRequest openRequest) {
        if (state == SessionState.OPENING || state.isOpened()) {
            throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
        }
        if (openRequest != null) {
            addCallback(openRequest.callback);
        }
        setState(SessionState.OPENING, null);
        post(new Runnable() {
            @Override
            public void run() {
                // close() may have aborted the login meanwhile
                if (state == SessionState.OPENING) {
                    accessToken = account().getProperty("token", "");
                    if (accessToken.length() > 0) {
                        setState(SessionState.OPENED, null);
                    } else {
                        accessToken = null;
                        setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in failed: no account token."));
                    }
                }
            }
        });
    }

    /**
     * An unopened session fails its login (CLOSED_LOGIN_FAILED); an opened or token-loaded one
     * becomes CLOSED. A closed session stays as it is.
     */
    public final void close() {
        if (state == SessionState.CREATED || state == SessionState.OPENING) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt aborted."));
        } else if (!state.isClosed()) {
            setState(SessionState.CLOSED, null);
        }
    }

    /**
     * No login activity is ever started, so no result belongs to the session.
     */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    final void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    final void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Tells the callbacks registered when the main thread gets to it.
     */
    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : new ArrayList<>(callbacks)) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Reads the signed-in account: the file named by the system property "facebook.account", else
     * /facebook-account.properties on the class path. An unreadable file gives an empty account.
     */
    static Properties account() {
        Properties account = new Properties();
        String path = System.getProperty("facebook.account");
        try (InputStream in = path != null ? new FileInputStream(path) : Session.class.getResourceAsStream("/facebook-account.properties")) {
            account.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Leaves the account empty, so logins fail.
        }
        return account;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * Where the login would be shown from; only the callback is used.
     */
    public static final class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        public final OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
