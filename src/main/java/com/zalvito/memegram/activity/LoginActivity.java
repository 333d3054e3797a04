/*
 * Signs the user in either as a guest or with Facebook. It then opens the friends screen on a
 * first Facebook login, or the main navigation otherwise. When a Facebook user id and an app user
 * id are already stored, it waits up to two seconds for the Facebook session to open; if it
 * doesn't, it drops the web service session and shows the buttons. Button clicks show the
 * preloader and start one of two loaders that call the web service; the Facebook path may first
 * open a session or fetch the Graph user. Two flags, pendingFacebookRequest and waitingForSession,
 * tell the shared session callback which of these flows it is continuing.
 */
package com.zalvito.memegram.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Toast;

import com.zalvito.memegram.R;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.service.PropertiesService;
import com.zalvito.memegram.service.WebService;
import com.zalvito.memegram.widget.BlockEventsTouchListener;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.pelderix.android.support.fragment.AlertDialogFragment;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.task.ErrorDialogTask;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;

public class LoginActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<TaskLoaderResult> {
    /**
     * The loader ids are the switch keys in onCreateLoader and onLoadFinished; restartLoader with
     * the same id replaces any earlier run of that login.
     */
    private static final int LOADER_ID_FACEBOOK_LOGIN = 101;
    private static final int LOADER_ID_GUEST_LOGIN = 102;

    private UiLifecycleHelper uiHelper;
    /**
     * Set while a Facebook session open started from the button is under way; the session callback
     * resumes the login once the state is OPENED, or clears the flag when the session closes.
     */
    private boolean pendingFacebookRequest = false;
    /**
     * Set only during the auto-login wait in onCreate. Whichever comes first, the session callback
     * or the two-second timeout, clears it, so that path calls onSuccessLogin at most once.
     */
    private boolean waitingForSession = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        final View preloaderView = findViewById(R.id.login_preloader);
        preloaderView.setOnTouchListener(new BlockEventsTouchListener());

        // Every Facebook session state change, whether from the SDK or replayed in onResume, goes
        // through onFacebookSessionStateChange.
        uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onFacebookSessionStateChange(session, state, exception);
            }
        });
        // The helper also receives the onResume, onPause, onDestroy, onSaveInstanceState and
        // onActivityResult calls forwarded below.
        uiHelper.onCreate(savedInstanceState);

        // Both ids stored from an earlier login let the user pass straight through once the
        // Facebook session is open; with either id missing, the web service session is dropped and
        // the buttons stay usable.
        if (PropertiesService.getFacebookUserId() != null && PropertiesService.getUserId() != null) {
            Session session = Session.getActiveSession();
            if (session.isOpened()) {
                onSuccessLogin();
            } else {
                waitingForSession = true;
                preloaderView.setVisibility(View.VISIBLE);
                // Timeout after 2000 ms: if the session callback hasn't ended the wait, the
                // session is checked once more, and the user either logs in or the web service
                // session is dropped and the preloader hidden.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // We waited enough for facebook session
                        if (waitingForSession && !isFinishing()) {
                            waitingForSession = false;
                            if (Session.getActiveSession().isOpened()) {
                                onSuccessLogin();
                            } else {
                                WebService.getInstance().destroySession();
                                preloaderView.setVisibility(View.GONE);
                            }
                        }
                    }
                }, 2000);
            }
        } else {
            WebService.getInstance().destroySession();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Session session = Session.getActiveSession();
        // Re-runs the state handler for a session that is already opened or closed, so the two
        // flags are settled against its current state even without a fresh callback; sessions
        // still being created or opened are left to the callback.
        if (session != null && (session.isOpened() || session.isClosed())) {
            onFacebookSessionStateChange(session, session.getState(), null);
        }
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /* LoaderManager.LoaderCallbacks methods */

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case LOADER_ID_FACEBOOK_LOGIN:
                return new FacebookLoginLoader(this, bundle);
            case LOADER_ID_GUEST_LOGIN:
                return new GuestLoginLoader(this, bundle);
            default:
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult> objectLoader, TaskLoaderResult result) {
        // A result that arrives while the activity is finishing is ignored, so no dialog or second
        // navigation starts.
        if (!isFinishing()) {
            findViewById(R.id.login_preloader).setVisibility(View.GONE);
            // Both loaders return null on success, so only the loader id matters; a failure shows
            // the loader's error message and leaves the user on this screen with the preloader
            // hidden.
            if (result.isSuccess()) {
                switch (objectLoader.getId()) {
                    case LOADER_ID_FACEBOOK_LOGIN:
                    case LOADER_ID_GUEST_LOGIN:
                        onSuccessLogin();
                        break;
                }
            } else {
                scheduleTask(ErrorDialogTask.newInstance(this, result.getErrorMessage()));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskLoaderResult> objectLoader) {
        // Do nothing
    }

    /* Application methods */

    public void onGuestLoginButtonClick(View view) {
        findViewById(R.id.login_preloader).setVisibility(View.VISIBLE);
        // restartLoader rather than initLoader, so a click after a failure runs a new request
        // instead of getting the old result again.
        getSupportLoaderManager().restartLoader(LOADER_ID_GUEST_LOGIN, null, this);
    }

    public void onFacebookLoginButtonClick(View view) {
        findViewById(R.id.login_preloader).setVisibility(View.VISIBLE);
        Session session = Session.getActiveSession();
        if (session.isOpened()) {
            // Same token as before, so the stored user id is still valid
            if (session.getAccessToken().equals(PropertiesService.getPrevFacebookSessionToken())) {
                loginWithFacebook();
            } else {
                // Need to get user info
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user != null) {
                            PropertiesService.setPrevFacebookSessionToken(Session.getActiveSession().getAccessToken());
                            PropertiesService.setFacebookUserId(user.getId());
                            loginWithFacebook();
                        } else {
                            handler.post(ErrorDialogTask.newInstance(LoginActivity.this,
                                    response.getError() != null ? response.getError().getErrorMessage() : getString(R.string.facebook_user_info_failed),
                                    new OnCloseDialogListener() {
                                        @Override
                                        public void onCloseDialog(DialogFragment dialog) {
                                            findViewById(R.id.login_preloader).setVisibility(View.GONE);
                                        }
                                    }));
                        }
                    }
                });
                Request.executeBatchAsync(request);
            }
        } else if (!pendingFacebookRequest) {
            // The flag is set before openForRead, so the session callback can resume the login
            // through onFacebookLoginButtonClick once the state is OPENED; the
            // UnsupportedOperationException case leaves it set for that reason.
            pendingFacebookRequest = true;
            try {
                Session.getActiveSession().openForRead(new Session.OpenRequest(this));
            } catch (UnsupportedOperationException e) {
                // Will login when session becomes opened.
                Toast.makeText(this, R.string.facebook_session_wait, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any other failure clears the flag and the preloader, so the button can be tried
                // again.
                findViewById(R.id.login_preloader).setVisibility(View.GONE);
                pendingFacebookRequest = false;
                AlertDialogFragment.createErrorDialog("Facebook", e.getMessage()).show(getSupportFragmentManager(), "message");
            }
        } else {
            // A session open is already in progress; the callback will continue the login when it
            // opens.
            Toast.makeText(this, R.string.facebook_session_wait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Continues whichever flow a flag marks; with neither flag set, state changes are ignored.
     */
    private void onFacebookSessionStateChange(Session session, SessionState state, Exception exception) {
        if (pendingFacebookRequest) {
            if (state.equals(SessionState.OPENED)) {
                pendingFacebookRequest = false;
                // The session is open now, so re-entering the click handler takes its opened
                // branch and compares tokens; the view argument is not used there.
                onFacebookLoginButtonClick(null);
            } else if (state.isClosed()) {
                pendingFacebookRequest = false;
                findViewById(R.id.login_preloader).setVisibility(View.GONE);
                // A failed login shows a toast unless the exception is a user cancel; any other
                // closed state only hides the preloader.
                if (state.equals(SessionState.CLOSED_LOGIN_FAILED) && (exception == null || !(exception instanceof FacebookOperationCanceledException))) {
                    Toast.makeText(this, R.string.facebook_login_failed, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (waitingForSession) {
            // CREATED, CREATED_TOKEN_LOADED and OPENING keep waiting, so the timeout can still
            // decide; either open state logs in; any other state ends the wait and shows the
            // buttons.
            switch (state) {
                case CREATED:
                case CREATED_TOKEN_LOADED:
                case OPENING:
                    // Still waiting for session
                    break;
                case OPENED:
                case OPENED_TOKEN_UPDATED:
                    waitingForSession = false;
                    onSuccessLogin();
                    break;
                default:
                    waitingForSession = false;
                    findViewById(R.id.login_preloader).setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void loginWithFacebook() {
        // The user id and token go into the loader's argument Bundle under the two keys
        // FacebookLoginLoader reads.
        Bundle params = new Bundle(2);
        params.putString("userId", PropertiesService.getFacebookUserId());
        params.putString("token", Session.getActiveSession().getAccessToken());
        getSupportLoaderManager().restartLoader(LOADER_ID_FACEBOOK_LOGIN, params, this);
    }

    private void onSuccessLogin() {
        // A Facebook user on a first Facebook login goes to the friends screen, whose start button
        // leads on to navigation; everyone else goes straight to navigation. finish() takes this
        // screen off the back stack.
        if (PropertiesService.isFacebookLogin() && PropertiesService.isFirstFacebookLogin()) {
            startActivity(new Intent(getBaseContext(), FriendsActivity.class));
        } else {
            startActivity(new Intent(getBaseContext(), NavigationActivity.class));
        }
        finish();
    }

    /* Loaders */

    /**
     * Processes login with Facebook
     */
    private static class FacebookLoginLoader extends WebServiceTaskLoader<Void> {
        /**
         * Being static, the loaders keep no reference to the activity; all their input arrives in
         * the params Bundle.
         */
        public FacebookLoginLoader(Context context, Bundle params) {
            super(context, params);
        }

        /**
         * @param params arguments for a request
         * @return null
         * @throws WebServiceException when webservice error occurs
         */
        @Override
        protected Void onRequest(Bundle params) throws WebServiceException {

            // Reads the two keys set by loginWithFacebook; the call either completes or throws
            // WebServiceException, and the Void result is always null.
            WebService.getInstance().authenticateFacebook(params.getString("userId"), params.getString("token"));

            return null;
        }
    }

    /**
     * Processes login as a guest
     */
    private static class GuestLoginLoader extends WebServiceTaskLoader<Void> {
        public GuestLoginLoader(Context context, Bundle params) {
            super(context, params);
        }

        /**
         * @param params arguments for a request
         * @return null
         * @throws WebServiceException when webservice error occurs
         */
        @Override
        protected Void onRequest(Bundle params) throws WebServiceException {

            // Needs no arguments; onGuestLoginButtonClick passes a null Bundle.
            WebService.getInstance().authenticateGuest();

            return null;
        }
    }
}
