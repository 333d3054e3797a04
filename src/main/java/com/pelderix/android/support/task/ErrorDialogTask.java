/*
 * Builds Runnables that show an error dialog, tagged "error", over either a FragmentActivity or a
 * support Fragment. The static newInstance overloads pick the private subclass by the host's
 * static type and pass null for an omitted title or listener. Each run() checks the host with the
 * DialogTask checks, then builds the dialog with AlertDialogFragment.createErrorDialog and shows
 * it through the host's fragment manager.
 */
package com.pelderix.android.support.task;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.pelderix.android.support.fragment.AlertDialogFragment;
import com.pelderix.android.support.fragment.OnCloseDialogListener;

public abstract class ErrorDialogTask<CONTEXT> extends DialogTask<CONTEXT> {
    /**
     * Tag used in every show() call here, so a caller can look the dialog up by it.
     */
    public static final String FRAGMENT_TAG = "error";

    protected ErrorDialogTask(CONTEXT context, String title, String message) {
        super(context, title, message);
    }

    protected ErrorDialogTask(CONTEXT context, String title, String message, OnCloseDialogListener onCloseListener) {
        super(context, title, message, onCloseListener);
    }

    /**
     * Overload resolution on the first argument's static type chooses the variant: a
     * FragmentActivity gets the activity variant and a Fragment the fragment variant.
     */
    public static ErrorDialogTask newInstance(FragmentActivity context, String title, String message) {
        return new ErrorDialogTaskActivity(context, title, message);
    }

    /**
     * For example, newInstance(activity, "Failed") builds an activity task with a null title,
     * message "Failed" and a null listener.
     */
    public static ErrorDialogTask newInstance(FragmentActivity context, String message) {
        return new ErrorDialogTaskActivity(context, null, message);
    }

    public static ErrorDialogTask newInstance(FragmentActivity context, String title, String message, OnCloseDialogListener onCloseListener) {
        return new ErrorDialogTaskActivity(context, title, message, onCloseListener);
    }

    public static ErrorDialogTask newInstance(FragmentActivity context, String message, OnCloseDialogListener onCloseListener) {
        return new ErrorDialogTaskActivity(context, null, message, onCloseListener);
    }

    public static ErrorDialogTask newInstance(Fragment context, String title, String message) {
        return new ErrorDialogTaskFragment(context, title, message);
    }

    public static ErrorDialogTask newInstance(Fragment context, String message) {
        return new ErrorDialogTaskFragment(context, null, message);
    }

    public static ErrorDialogTask newInstance(Fragment context, String title, String message, OnCloseDialogListener onCloseListener) {
        return new ErrorDialogTaskFragment(context, title, message, onCloseListener);
    }

    public static ErrorDialogTask newInstance(Fragment context, String message, OnCloseDialogListener onCloseListener) {
        return new ErrorDialogTaskFragment(context, null, message, onCloseListener);
    }

    /**
     * Variant whose host is a support Fragment; the dialog goes to the manager returned by its
     * getFragmentManager().
     */
    private static class ErrorDialogTaskFragment extends ErrorDialogTask<Fragment> {

        private ErrorDialogTaskFragment(Fragment context, String title, String message) {
            super(context, title, message);
        }

        private ErrorDialogTaskFragment(Fragment context, String title, String message, OnCloseDialogListener onCloseListener) {
            super(context, title, message, onCloseListener);
        }

        @Override
        public void run() {
            // If the fragment is detached, has no view or has an invalid activity, nothing is
            // shown and nothing is retried.
            if (isFragmentValid(context)) {
                final AlertDialogFragment dialogFragment = AlertDialogFragment.createErrorDialog(title, message, onCloseListener);
                // show() commits a fragment transaction, which throws IllegalStateException once
                // the host has saved its state; the exception is dropped, so the dialog simply
                // does not appear.
                try {
                    dialogFragment.show(context.getFragmentManager(), FRAGMENT_TAG);
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    /**
     * Variant whose host is a FragmentActivity, using its support fragment manager.
     */
    private static class ErrorDialogTaskActivity extends ErrorDialogTask<FragmentActivity> {

        private ErrorDialogTaskActivity(FragmentActivity context, String title, String message) {
            super(context, title, message);
        }

        private ErrorDialogTaskActivity(FragmentActivity context, String title, String message, OnCloseDialogListener onCloseListener) {
            super(context, title, message, onCloseListener);
        }

        @Override
        public void run() {
            // Same guard as the fragment variant, applied to the activity directly.
            if (isActivityValid(context)) {
                final AlertDialogFragment dialogFragment = AlertDialogFragment.createErrorDialog(title, message, onCloseListener);
                try {
                    dialogFragment.show(context.getSupportFragmentManager(), FRAGMENT_TAG);
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }
}
