/*
 * Builds Runnables that show a plain message dialog, tagged "message", over a FragmentActivity or
 * a support Fragment. The newInstance overloads choose the private subclass from the host's static
 * type and fill an omitted title or listener with null. When run, a task validates its host,
 * creates the dialog with AlertDialogFragment.createMessageDialog and shows it with the host's
 * fragment manager.
 */
package com.pelderix.android.support.task;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.pelderix.android.support.fragment.AlertDialogFragment;
import com.pelderix.android.support.fragment.OnCloseDialogListener;

public abstract class MessageDialogTask<CONTEXT> extends DialogTask<CONTEXT> {
    /**
     * Tag passed to every show() call in this class; it differs from the error task's tag.
     */
    public static final String FRAGMENT_TAG = "message";

    protected MessageDialogTask(CONTEXT context, String title, String message) {
        super(context, title, message);
    }

    protected MessageDialogTask(CONTEXT context, String title, String message, OnCloseDialogListener onCloseListener) {
        super(context, title, message, onCloseListener);
    }

    /**
     * A FragmentActivity argument always resolves to the activity variant; all four activity
     * overloads differ only in which values arrive as null.
     */
    public static MessageDialogTask newInstance(FragmentActivity context, String title, String message) {
        return new MessageDialogTaskActivity(context, title, message);
    }

    /**
     * Title omitted: the task stores null as its title.
     */
    public static MessageDialogTask newInstance(FragmentActivity context, String message) {
        return new MessageDialogTaskActivity(context, null, message);
    }

    public static MessageDialogTask newInstance(FragmentActivity context, String title, String message, OnCloseDialogListener onCloseListener) {
        return new MessageDialogTaskActivity(context, title, message, onCloseListener);
    }

    public static MessageDialogTask newInstance(FragmentActivity context, String message, OnCloseDialogListener onCloseListener) {
        return new MessageDialogTaskActivity(context, null, message, onCloseListener);
    }

    /**
     * A Fragment argument resolves to the fragment variant, which validates the fragment rather
     * than its activity alone.
     */
    public static MessageDialogTask newInstance(Fragment context, String title, String message) {
        return new MessageDialogTaskFragment(context, title, message);
    }

    public static MessageDialogTask newInstance(Fragment context, String message) {
        return new MessageDialogTaskFragment(context, null, message);
    }

    public static MessageDialogTask newInstance(Fragment context, String title, String message, OnCloseDialogListener onCloseListener) {
        return new MessageDialogTaskFragment(context, title, message, onCloseListener);
    }

    public static MessageDialogTask newInstance(Fragment context, String message, OnCloseDialogListener onCloseListener) {
        return new MessageDialogTaskFragment(context, null, message, onCloseListener);
    }

    /**
     * Host is a support Fragment; the dialog is added through that fragment's
     * getFragmentManager().
     */
    private static class MessageDialogTaskFragment extends MessageDialogTask<Fragment> {

        private MessageDialogTaskFragment(Fragment context, String title, String message) {
            super(context, title, message);
        }

        private MessageDialogTaskFragment(Fragment context, String title, String message, OnCloseDialogListener onCloseListener) {
            super(context, title, message, onCloseListener);
        }

        @Override
        public void run() {
            // Requires the fragment to be attached, to have a view and to have a valid activity;
            // otherwise run() returns without showing.
            if (isFragmentValid(context)) {
                final AlertDialogFragment dialogFragment = AlertDialogFragment.createMessageDialog(title, message, onCloseListener);
                // A commit after the host's state is saved throws IllegalStateException; catching
                // it turns that case into a silent no-op.
                try {
                    dialogFragment.show(context.getFragmentManager(), FRAGMENT_TAG);
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    /**
     * Host is a FragmentActivity; the dialog is added through its support fragment manager.
     */
    private static class MessageDialogTaskActivity extends MessageDialogTask<FragmentActivity> {

        private MessageDialogTaskActivity(FragmentActivity context, String title, String message) {
            super(context, title, message);
        }

        private MessageDialogTaskActivity(FragmentActivity context, String title, String message, OnCloseDialogListener onCloseListener) {
            super(context, title, message, onCloseListener);
        }

        @Override
        public void run() {
            // Checks only the activity, using isActivityValid.
            if (isActivityValid(context)) {
                final AlertDialogFragment dialogFragment = AlertDialogFragment.createMessageDialog(title, message, onCloseListener);
                try {
                    dialogFragment.show(context.getSupportFragmentManager(), FRAGMENT_TAG);
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }
}
