/*
 * Base for Runnable tasks that show a dialog over a host of type CONTEXT, holding the title,
 * message and optional close listener that subclasses pass to their dialog fragment. The static
 * checks let run() skip showing once the host can no longer take a fragment transaction.
 */
package com.pelderix.android.support.task;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.pelderix.android.support.fragment.OnCloseDialogListener;

abstract class DialogTask<CONTEXT> implements Runnable {
    protected final CONTEXT context;
    protected final String title;
    protected final String message;
    /**
     * Not final, and left null by the three-argument constructor.
     */
    protected OnCloseDialogListener onCloseListener;

    protected DialogTask(CONTEXT context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    protected DialogTask(CONTEXT context, String title, String message, OnCloseDialogListener onCloseListener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.onCloseListener = onCloseListener;
    }

    /**
     * False for a null, finishing or restricted activity; from API 11 on, it is also false while
     * the activity is being recreated for a configuration change.
     */
    protected static boolean isActivityValid(Activity activity) {
        boolean valid = true;
        if (activity == null || activity.isFinishing() || activity.isRestricted()) {
            valid = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (activity.isChangingConfigurations()) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * The fragment must be non-null; a null getActivity() fails inside isActivityValid.
     */
    protected static boolean isFragmentValid(Fragment fragment) {
        return !fragment.isDetached() && fragment.getView() != null && isActivityValid(fragment.getActivity());
    }
}
