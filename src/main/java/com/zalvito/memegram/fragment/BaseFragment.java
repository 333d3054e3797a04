/*
 * Base fragment that defers dialogs through a Handler and routes loader failures. An unauthorized
 * error shows a dialog whose close ends the session and opens login; any other error shows a retry
 * dialog bound to the loader. It also gates actions on a Facebook login flag and checks whether
 * the host activity and view can still take UI work.
 */
package com.zalvito.memegram.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;

import com.zalvito.memegram.R;
import com.zalvito.memegram.activity.LoginActivity;
import com.zalvito.memegram.exception.UnauthorizedWebServiceException;
import com.zalvito.memegram.service.PropertiesService;
import com.zalvito.memegram.service.WebService;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.task.ErrorDialogTask;
import com.pelderix.android.support.task.RetryDialogTask;
import com.pelderix.android.support.task.RetryLoaderDialogTask;
import com.pelderix.android.support.task.TaskLoaderResult;

public abstract class BaseFragment extends Fragment {

    /**
     * Created together with the fragment, so it posts to the looper of the thread that built the
     * fragment.
     */
    protected Handler handler = new Handler();

    protected void scheduleTask(Runnable runnable){
        // The 100 ms delay runs the dialog task after the current callback returns instead of
        // inline.
        handler.postDelayed(runnable, 100);
    }

    protected void handleLoaderError(final Loader loader, final TaskLoaderResult loaderResult){
        handleLoaderError(loader, loaderResult, null);
    }

    protected void handleLoaderError(final Loader loader, final TaskLoaderResult loaderResult, OnCloseDialogListener onCloseDialogListener) {
        // Only this error type leads to logout; every other error, including a null one, gets the
        // retry dialog.
        if (loaderResult.getError() instanceof UnauthorizedWebServiceException) {
            scheduleTask(ErrorDialogTask.newInstance(this, loaderResult.getErrorMessage(), new OnCloseDialogListener() {
                @Override
                public void onCloseDialog(DialogFragment dialogFragment) {
                    // The listener may fire after the fragment is gone, so it acts only while the
                    // fragment is attached, not being removed and has an activity.
                    if (!isDetached() && !isRemoving()){
                        FragmentActivity activity = getActivity();
                        if(activity != null){
                            // Reset session properties
                            WebService.getInstance().destroySession();

                            // Redirect App to Login Screen
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                            // Finishing the current activity leaves the login screen in its place.
                            activity.finish();
                        }
                    }
                }
            }));
        }
        else {
            // The retry dialog receives the loader so it can restart it; the optional listener,
            // which is null from the two-argument overload, is passed on.
            scheduleTask(RetryLoaderDialogTask.newInstance(this, getString(R.string.dialog_retry_title), loaderResult.getErrorMessage(),
                    loader, onCloseDialogListener));
        }
    }


    /**
     * Returns true when the Facebook login flag is set. Otherwise it schedules a dialog whose
     * confirm action opens login and returns false at once, so callers must skip their action.
     */
    protected boolean requestFacebookLoginState(){
        boolean loggedIn = true;

        // Check if user is not logged in with Facebook
        if (!PropertiesService.isFacebookLogin()){
            scheduleTask(RetryDialogTask.newInstance(this,
                    getString(R.string.dialog_login_title),
                    getString(R.string.dialog_login),
                    getString(R.string.dialog_button_ok),
                    getString(R.string.dialog_button_cancel),
                    new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                Intent intent = new Intent(activity, LoginActivity.class);
                                // CLEAR_TOP reuses an existing login activity in the task and
                                // closes the activities above it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                activity.finish();
                            }
                        }
                    }));
            loggedIn = false;
        }

        return loggedIn;
    }

    protected boolean isActivityValid() {
        boolean valid = false;

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isRestricted()) {
            valid = true;
            // isChangingConfigurations exists only from Honeycomb on, so older devices skip this
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Activity is restarting due to configuration changes
                // Prevent all UI operations
                if (activity.isChangingConfigurations()) {
                    valid = false;
                }
            }
        }

        return valid;
    }

    protected boolean isFragmentValid(){
        // A created view is also required, so a fragment whose view has been torn down counts as
        // invalid.
        return !isDetached() && getView() != null && isActivityValid();
    }


}
