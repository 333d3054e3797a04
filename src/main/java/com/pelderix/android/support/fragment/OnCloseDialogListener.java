/*
 * Callback that a dialog fragment invokes when it has closed.
 */
package com.pelderix.android.support.fragment;

import android.support.v4.app.DialogFragment;

public interface OnCloseDialogListener {

    void onCloseDialog(DialogFragment dialog);

}
