/*
 * Builds Runnables that show a retry dialog, tagged "retry", over a FragmentActivity or a support
 * Fragment. Besides the title, message and close listener, each task carries a retry Runnable and
 * two button labels. All of these go unchanged into RetryDialogFragment.createErrorDialog,
 * together with a fixed false flag. The newInstance overloads choose the host variant by static
 * type and supply null for any title, labels or listener they do not take. As in the other dialog
 * tasks, run() checks the host first and drops an IllegalStateException thrown by show().
 */
package com.pelderix.android.support.task;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.fragment.RetryDialogFragment;

public abstract class RetryDialogTask<CONTEXT> extends DialogTask<CONTEXT> {
    /**
     * Tag used in every show() call in this class.
     */
    public static final String FRAGMENT_TAG = "retry";

    /**
     * Only passed on to the dialog fragment; this class never invokes it.
     */
    protected final Runnable retryCallback;
    /**
     * Every overload without labels passes null for both this label and buttonProceed.
     */
    protected final String buttonRetry;
    protected final String buttonProceed;

    /**
     * Variant with no close listener; onCloseListener stays null.
     */
    protected RetryDialogTask(CONTEXT context, String title, String message, String buttonRetry, String buttonProceed, Runnable retryCallback) {
        super(context, title, message);
        this.buttonRetry = buttonRetry;
        this.buttonProceed = buttonProceed;
        this.retryCallback = retryCallback;
    }

    /**
     * Variant that also stores a close listener through the DialogTask constructor.
     */
    protected RetryDialogTask(CONTEXT context, String title, String message, String buttonRetry, String buttonProceed, Runnable retryCallback, OnCloseDialogListener onCloseListener) {
        super(context, title, message, onCloseListener);
        this.buttonRetry = buttonRetry;
        this.buttonProceed = buttonProceed;
        this.retryCallback = retryCallback;
    }

    /**
     * Activity overload that takes every value except the close listener.
     */
    public static RetryDialogTask newInstance(FragmentActivity context, String title, String message, String buttonRetry, String buttonProceed, Runnable retryCallback) {
        return new RetryDialogTaskActivity(context, title, message, buttonRetry, buttonProceed, retryCallback);
    }

    /**
     * Label-free overload: buttonRetry and buttonProceed both arrive as null.
     */
    public static RetryDialogTask newInstance(FragmentActivity context, String title, String message, Runnable retryCallback) {
        return new RetryDialogTaskActivity(context, title, message, null, null, retryCallback);
    }

    /**
     * For example, newInstance(activity, "Load failed", retry) builds an activity task with a null
     * title, message "Load failed", null labels, the given retry Runnable and a null listener.
     */
    public static RetryDialogTask newInstance(FragmentActivity context, String message, Runnable retryCallback) {
        return new RetryDialogTaskActivity(context, null, message, null, null, retryCallback);
    }

    /**
     * Overload that omits the title and labels but keeps the close listener.
     */
    public static RetryDialogTask newInstance(FragmentActivity context, String message, Runnable retryCallback, OnCloseDialogListener onCloseListener) {
        return new RetryDialogTaskActivity(context, null, message, null, null, retryCallback, onCloseListener);
    }

    public static RetryDialogTask newInstance(FragmentActivity context, String title, String message, Runnable retryCallback, OnCloseDialogListener onCloseListener) {
        return new RetryDialogTaskActivity(context, title, message, null, null, retryCallback, onCloseListener);
    }

    /**
     * The only activity overload that takes all seven values.
     */
    public static RetryDialogTask newInstance(FragmentActivity context, String title, String message, String buttonRetry, String buttonProceed, Runnable retryCallback, OnCloseDialogListener onCloseListener) {
        return new RetryDialogTaskActivity(context, title, message, buttonRetry, buttonProceed, retryCallback, onCloseListener);
    }

    /**
     * Fragment overloads mirror the activity ones; here the title is kept and the labels are null.
     */
    public static RetryDialogTask newInstance(Fragment context, String title, String message, Runnable retryCallback) {
        return new RetryDialogTaskFragment(context, title, message, null, null, retryCallback);
    }

    public static RetryDialogTask newInstance(Fragment context, String title, String message, String buttonRetry, String buttonProceed, Runnable retryCallback) {
        return new RetryDialogTaskFragment(context, title, message, buttonRetry, buttonProceed, retryCallback);
    }

    /**
     * Fragment overload with a message and retry Runnable only; the title, labels and listener are
     * null.
     */
    public static RetryDialogTask newInstance(Fragment context, String message, Runnable retryCallback) {
        return new RetryDialogTaskFragment(context, null, message, null, null, retryCallback);
    }

    public static RetryDialogTask newInstance(Fragment context, String message, Runnable retryCallback, OnCloseDialogListener onCloseListener) {
        return new RetryDialogTaskFragment(context, null, message, null, null, retryCallback, onCloseListener);
    }

    public static RetryDialogTask newInstance(Fragment context, String title, String message, Runnable retryCallback, OnCloseDialogListener onCloseListener) {
        return new RetryDialogTaskFragment(context, title, message, null, null, retryCallback, onCloseListener);
    }

    /**
     * Fragment overload taking every value.
     */
    public static RetryDialogTask newInstance(Fragment context, String title, String message, String buttonRetry, String buttonProceed, Runnable retryCallback, OnCloseDialogListener onCloseListener) {
        return new RetryDialogTaskFragment(context, title, message, buttonRetry, buttonProceed, retryCallback, onCloseListener);
    }

    /**
     * Variant whose host is a support Fragment; it adds the dialog through the fragment's
     * getFragmentManager().
     */
    private static class RetryDialogTaskFragment extends RetryDialogTask<Fragment> {

        private RetryDialogTaskFragment(Fragment context, String title, String message, String buttonRetry, String buttonProceed, Runnable retryCallback) {
            super(context, title, message, buttonRetry, buttonProceed, retryCallback);
        }

        private RetryDialogTaskFragment(Fragment context, String title, String message, String buttonRetry, String buttonProceed, Runnable retryCallback, OnCloseDialogListener onCloseListener) {
            super(context, title, message, buttonRetry, buttonProceed, retryCallback, onCloseListener);
        }

        @Override
        public void run() {
            // Does nothing unless the fragment is attached, has a view and has a valid activity.
            if (isFragmentValid(context)) {
                // Every stored value is passed through, and the boolean argument is always false
                // for tasks from this class.
                final RetryDialogFragment dialogFragment = RetryDialogFragment.createErrorDialog(title, message, false, buttonRetry, buttonProceed, retryCallback, onCloseListener);
                // A show() after the host has saved its state throws IllegalStateException; the
                // task swallows it and the dialog is not shown.
                try {
                    dialogFragment.show(context.getFragmentManager(), FRAGMENT_TAG);
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    /**
     * Variant whose host is a FragmentActivity, shown through its support fragment manager.
     */
    private static class RetryDialogTaskActivity extends RetryDialogTask<FragmentActivity> {

        private RetryDialogTaskActivity(FragmentActivity context, String title, String message, String buttonRetry, String buttonProceed, Runnable retryCallback) {
            super(context, title, message, buttonRetry, buttonProceed, retryCallback);
        }

        private RetryDialogTaskActivity(FragmentActivity context, String title, String message, String buttonRetry, String buttonProceed, Runnable retryCallback, OnCloseDialogListener onCloseListener) {
            super(context, title, message, buttonRetry, buttonProceed, retryCallback, onCloseListener);
        }

        @Override
        public void run() {
            // Only the activity is checked here, with isActivityValid.
            if (isActivityValid(context)) {
                final RetryDialogFragment dialogFragment = RetryDialogFragment.createErrorDialog(title, message, false, buttonRetry, buttonProceed, retryCallback, onCloseListener);
                try {
                    dialogFragment.show(context.getSupportFragmentManager(), FRAGMENT_TAG);
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }
}
