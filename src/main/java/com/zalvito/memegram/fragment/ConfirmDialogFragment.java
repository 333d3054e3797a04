package com.zalvito.memegram.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zalvito.memegram.R;

/**
 * Yes/no dialog that runs confirmAction only when the positive button is pressed.
 */
public class ConfirmDialogFragment extends DialogFragment  implements DialogInterface.OnClickListener {
    public static final String PARAM_TITLE = "TITLE";
    public static final String PARAM_MESSAGE = "MESSAGE";

    private Runnable confirmAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog rebuilt by the system, after a turn of the device or a restart, has no action to
        // run, so it is closed instead of shown.
        if (confirmAction == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        Bundle args = getArguments();
        Activity context = getActivity();

        AlertDialog.Builder adb = new AlertDialog.Builder(context)
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_button_yes, this)
                .setNegativeButton(R.string.dialog_button_no, this)
                .setMessage(args.getString(PARAM_MESSAGE));

        // The title key exists only when a non-empty title was given to createDialog.
        if (args.containsKey(PARAM_TITLE)) {
            adb.setTitle(args.getString(PARAM_TITLE));
        }

        return adb.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The negative button and cancelling do nothing.
            confirmAction.run();
        }
    }

    public static ConfirmDialogFragment createDialog(String message, Runnable confirmAction) {
        // Creates a dialog without a title.
        return createDialog(null, message, confirmAction);
    }

    public static ConfirmDialogFragment createDialog(String title, String message, Runnable confirmAction) {
        Bundle args = new Bundle(2);
        if (title != null && title.length() != 0) {
            args.putString(PARAM_TITLE, title);
        }
        args.putString(PARAM_MESSAGE, message);

        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        dialogFragment.setArguments(args);
        // The action is stored on this instance, not in the arguments Bundle, so a rebuilt dialog
        // has none.
        dialogFragment.confirmAction = confirmAction;
        return dialogFragment;
    }
}
