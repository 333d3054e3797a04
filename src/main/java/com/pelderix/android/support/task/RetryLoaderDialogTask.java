/*
 * Adapts RetryDialogTask so that pressing retry reloads a support Loader. Each factory wraps the
 * loader in a retry Runnable that calls onContentChanged() on it, then delegates to the matching
 * RetryDialogTask.newInstance overload. The close listener is either supplied by the caller or,
 * when finishOnCancel is true, built to finish the host's activity; when finishOnCancel is false
 * it is null. The returned task still has to be run by the caller to show anything.
 */
package com.pelderix.android.support.task;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;

import com.pelderix.android.support.fragment.OnCloseDialogListener;

public class RetryLoaderDialogTask {
    /**
     * Same value as RetryDialogTask.FRAGMENT_TAG; that class's constant is the one used in the
     * show() calls.
     */
    public static final String FRAGMENT_TAG = "retry";

    /**
     * For example, a false finishOnCancel yields a task with a null close listener, while true
     * attaches a FinishActivityCallback bound to this activity.
     */
    public static RetryDialogTask newInstance(FragmentActivity context, String title, String message, String buttonRetry, String buttonProceed, Loader loader, boolean finishOnCancel) {
        return RetryDialogTask.newInstance(context,
                title,
                message,
                buttonRetry,
                buttonProceed,
                new RetryLoaderCallback(loader),
                finishOnCancel ? new FinishActivityCallback(context) : null);
    }

    /**
     * No button labels: this delegates to the RetryDialogTask overload that passes null for both.
     */
    public static RetryDialogTask newInstance(FragmentActivity context, String title, String message, Loader loader, boolean finishOnCancel) {
        return RetryDialogTask.newInstance(context,
                title,
                message,
                new RetryLoaderCallback(loader),
                finishOnCancel ? new FinishActivityCallback(context) : null);
    }

    /**
     * Title omitted: null is forwarded in its place.
     */
    public static RetryDialogTask newInstance(FragmentActivity context, String message, Loader loader, boolean finishOnCancel) {
        return RetryDialogTask.newInstance(context,
                null,
                message,
                new RetryLoaderCallback(loader),
                finishOnCancel ? new FinishActivityCallback(context) : null);
    }

    /**
     * Here the caller supplies the close listener directly instead of the finish flag.
     */
    public static RetryDialogTask newInstance(FragmentActivity context, String message, Loader loader, OnCloseDialogListener closeDialogListener) {
        return RetryDialogTask.newInstance(context,
                null,
                message,
                new RetryLoaderCallback(loader),
                closeDialogListener);
    }

    public static RetryDialogTask newInstance(FragmentActivity context, String title, String message, Loader loader, OnCloseDialogListener closeDialogListener) {
        return RetryDialogTask.newInstance(context,
                title,
                message,
                new RetryLoaderCallback(loader),
                closeDialogListener);
    }

    /**
     * Activity overload forwarding labels and the caller's close listener together.
     */
    public static RetryDialogTask newInstance(FragmentActivity context, String title, String message, String buttonRetry, String buttonProceed, Loader loader, OnCloseDialogListener closeDialogListener) {
        return RetryDialogTask.newInstance(context,
                title,
                message,
                buttonRetry,
                buttonProceed,
                new RetryLoaderCallback(loader),
                closeDialogListener);
    }

    /**
     * Fragment overloads use FinishFragmentCallback, which resolves the activity only when the
     * listener is called.
     */
    public static RetryDialogTask newInstance(Fragment context, String title, String message, Loader loader, boolean finishOnCancel) {
        return RetryDialogTask.newInstance(context,
                title,
                message,
                new RetryLoaderCallback(loader),
                finishOnCancel ? new FinishFragmentCallback(context) : null);
    }

    public static RetryDialogTask newInstance(Fragment context, String title, String message, String buttonRetry, String buttonProceed, Loader loader, boolean finishOnCancel) {
        return RetryDialogTask.newInstance(context,
                title,
                message,
                buttonRetry,
                buttonProceed,
                new RetryLoaderCallback(loader),
                finishOnCancel ? new FinishFragmentCallback(context) : null);
    }

    /**
     * Message-only fragment overload with the finish flag; the title is forwarded as null.
     */
    public static RetryDialogTask newInstance(Fragment context, String message, Loader loader, boolean finishOnCancel) {
        return RetryDialogTask.newInstance(context,
                null,
                message,
                new RetryLoaderCallback(loader),
                finishOnCancel ? new FinishFragmentCallback(context) : null);
    }

    public static RetryDialogTask newInstance(Fragment context, String message, Loader loader, OnCloseDialogListener closeDialogListener) {
        return RetryDialogTask.newInstance(context,
                null,
                message,
                new RetryLoaderCallback(loader),
                closeDialogListener);
    }

    public static RetryDialogTask newInstance(Fragment context, String title, String message, Loader loader, OnCloseDialogListener closeDialogListener) {
        return RetryDialogTask.newInstance(context,
                title,
                message,
                new RetryLoaderCallback(loader),
                closeDialogListener);
    }

    /**
     * Fragment overload taking every value plus the caller's close listener.
     */
    public static RetryDialogTask newInstance(Fragment context, String title, String message, String buttonRetry, String buttonProceed, Loader loader, OnCloseDialogListener closeDialogListener) {
        return RetryDialogTask.newInstance(context,
                title,
                message,
                buttonRetry,
                buttonProceed,
                new RetryLoaderCallback(loader),
                closeDialogListener);
    }

    /**
     * Close listener that finishes the activity it was built with; the dialog argument is ignored.
     */
    private static class FinishActivityCallback implements OnCloseDialogListener {
        private final FragmentActivity activity;

        private FinishActivityCallback(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCloseDialog(DialogFragment dialogFragment) {
            // Skips finish() when the activity is null, already finishing, restricted or changing
            // configuration.
            if (DialogTask.isActivityValid(activity)) {
                activity.finish();
            }
        }
    }

    /**
     * Keeps the fragment rather than its activity, so the activity is read at close time.
     */
    private static class FinishFragmentCallback implements OnCloseDialogListener {
        private final Fragment fragment;

        private FinishFragmentCallback(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCloseDialog(DialogFragment dialogFragment) {
            // getActivity() can return null once the fragment is detached; isActivityValid then
            // returns false and nothing is finished.
            FragmentActivity activity = fragment.getActivity();
            if (DialogTask.isActivityValid(activity)) {
                activity.finish();
            }
        }
    }

    /**
     * Retry action bound to one loader instance; the loader must be non-null when run() executes.
     */
    private static class RetryLoaderCallback implements Runnable {
        private final Loader loader;

        private RetryLoaderCallback(Loader loader) {
            this.loader = loader;
        }

        @Override
        public void run() {
            // Under the support Loader contract, this forces a load if the loader is started;
            // otherwise it marks the content as changed so that the next start reloads.
            loader.onContentChanged();
        }
    }
}
