/*
 * Shows a dialog with retry and proceed buttons, configured from its arguments Bundle like the
 * alert dialog, with optional custom button labels. Pressing retry marks the dialog as retried,
 * dismisses it and runs the retry callback. Proceeding or cancelling closes it and calls the close
 * listener instead. The retried flag, reset each time the fragment starts, keeps the close
 * listener quiet after a retry, while the static factories fill the Bundle and set the callback
 * and listener fields.
 */
package com.pelderix.android.support.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.TypedValue;

import com.pelderix.android.support.util.ResourceHelper;

public class RetryDialogFragment extends DialogFragment implements OnClickListener {

    public static final String PARAM_HTML_MESSAGE = "HTML_MESSAGE";

    public static final String PARAM_MESSAGE = "MESSAGE";

    public static final String PARAM_TITLE = "TITLE";

    public static final String PARAM_ICON = "ICON";

    public static final String PARAM_ICON_ATTRIBUTE = "ICON_ATTRIBUTE";

    public static final String PARAM_BUTTON_RETRY = "BUTTON_RETRY";

    public static final String PARAM_BUTTON_PROCEED = "BUTTON_PROCEED";

    /**
     * Run only for the retry button; held in a field, not in the arguments Bundle.
     */
    protected Runnable retryCallback;

    protected OnCloseDialogListener onCloseListener;

    /**
     * True once retry was pressed, so onDismiss does not report that dismissal as a close.
     */
    protected boolean retried = false;

    @Override
    public void onStart() {
        super.onStart();
        // Reset whenever the fragment starts, so a dialog shown again reports its next close
        // normally.
        retried = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle p = getArguments();
        Activity context = getActivity();
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setCancelable(true);
        // Labels come from the arguments when a factory got a non-empty one, otherwise from the
        // string resources named dialog_button_retry and dialog_button_proceed. The positive
        // button is retry and the negative button is proceed.
        adb.setPositiveButton(p.containsKey(PARAM_BUTTON_RETRY) ? p.getString(PARAM_BUTTON_RETRY) : ResourceHelper.getString(context, "dialog_button_retry"), this);
        adb.setNegativeButton(p.containsKey(PARAM_BUTTON_PROCEED) ? p.getString(PARAM_BUTTON_PROCEED) : ResourceHelper.getString(context, "dialog_button_proceed"), this);

        if (p.containsKey(PARAM_HTML_MESSAGE) && p.getBoolean(PARAM_HTML_MESSAGE)) {
            adb.setMessage(Html.fromHtml(p.getString(PARAM_MESSAGE)));
        } else {
            adb.setMessage(p.getString(PARAM_MESSAGE));
        }

        if (p.containsKey(PARAM_TITLE)) {
            adb.setTitle(p.getString(PARAM_TITLE));
        }

        // A name is tried among the app's attributes and then the system ones, with 0 meaning not
        // found; a number is used as an attribute id, and any other type is rejected.
        if (p.containsKey(PARAM_ICON_ATTRIBUTE)) {
            Object iconAttribute = p.get(PARAM_ICON_ATTRIBUTE);
            int iconAttrId = 0;
            if (iconAttribute instanceof String) {
                iconAttrId = ResourceHelper.getAttrId(context, (String) iconAttribute);
                if (iconAttrId == 0) {
                    iconAttrId = ResourceHelper.getSysAttrId(context, (String) iconAttribute);
                }
            } else if (iconAttribute instanceof Number) {
                iconAttrId = ((Number) iconAttribute).intValue();
            } else {
                throw new IllegalArgumentException("Unsupported param type: PARAM_ICON_ATTRIBUTE");
            }

            // For example, an error dialog's alertDialogIcon name resolves through the theme when
            // found; if both lookups return 0, the android.R.drawable.ic_dialog_alert stored in
            // PARAM_ICON is used.
            if (iconAttrId != 0) {
                TypedValue tv = new TypedValue();
                Theme theme = context.getTheme();
                theme.resolveAttribute(iconAttrId, tv, true);
                adb.setIcon(tv.resourceId);
            } else if (p.containsKey(PARAM_ICON)) {
                adb.setIcon(p.getInt(PARAM_ICON));
            }

        } else if (p.containsKey(PARAM_ICON)) {
            adb.setIcon(p.getInt(PARAM_ICON));
        }

        return adb.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The proceed button falls through with no action: the dialog closes itself, and onDismiss
        // reports the close because retried is still false.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Set before dismiss() so the onDismiss it leads to sees the flag and skips the close
            // listener.
            retried = true;
            dismiss();
            if (retryCallback != null) {
                retryCallback.run();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, for example with back since the dialog is cancelable, also dismisses the
        // fragment, which leads to onDismiss and the close listener.
        super.onCancel(dialog);
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports only closes that were not a retry; a missing listener is simply skipped.
        if (retried == false && onCloseListener != null) {
            onCloseListener.onCloseDialog(this);
        }
    }

    /*
     * >>> Make Dialog
     */

    public static RetryDialogFragment createDialog(final String message, final Runnable retryCallback) {
        // No title, plain text, default labels and no close listener.
        return createDialog(null, message, false, null, null, retryCallback, null);
    }

    public static RetryDialogFragment createDialog(final String message, final boolean htmlMessage, final Runnable retryCallback) {
        return createDialog(null, message, htmlMessage, null, null, retryCallback, null);
    }

    public static RetryDialogFragment createDialog(final String title, final String message, final Runnable retryCallback) {
        return createDialog(title, message, false, null, null, retryCallback, null);
    }

    public static RetryDialogFragment createDialog(final String title, final String message, final boolean htmlMessage, final Runnable retryCallback) {
        return createDialog(title, message, htmlMessage, null, null, retryCallback, null);
    }

    public static RetryDialogFragment createDialog(final String message, final Runnable retryCallback, final OnCloseDialogListener onCloseListener) {
        return createDialog(null, message, false, null, null, retryCallback, onCloseListener);
    }

    public static RetryDialogFragment createDialog(final String message, final boolean htmlMessage, final Runnable retryCallback, final OnCloseDialogListener onCloseListener) {
        return createDialog(null, message, htmlMessage, null, null, retryCallback, onCloseListener);
    }

    public static RetryDialogFragment createDialog(final String title, final String message, final Runnable retryCallback, final OnCloseDialogListener onCloseListener) {
        return createDialog(title, message, false, null, null, retryCallback, onCloseListener);
    }

    public static RetryDialogFragment createDialog(final String title, final String message, final boolean htmlMessage, final Runnable retryCallback, final OnCloseDialogListener onCloseListener) {
        return createDialog(title, message, htmlMessage, null, null, retryCallback, onCloseListener);
    }

    /**
     * Every createDialog overload calls this one with null or false for what it omits. Empty
     * titles and labels are left out so the defaults apply, and the message is stored even when
     * null.
     */
    public static RetryDialogFragment createDialog(final String title, final String message, final boolean htmlMessage, final String buttonRetry, final String buttonProceed, final Runnable retryCallback, final OnCloseDialogListener onCloseListener) {
        Bundle params = new Bundle(5);
        if (title != null && title.length() != 0) {
            params.putString(PARAM_TITLE, title);
        }
        params.putString(PARAM_MESSAGE, message);
        if (htmlMessage) {
            params.putBoolean(PARAM_HTML_MESSAGE, htmlMessage);
        }
        if (buttonRetry != null && buttonRetry.length() != 0) {
            params.putString(PARAM_BUTTON_RETRY, buttonRetry);
        }
        if (buttonProceed != null && buttonProceed.length() != 0) {
            params.putString(PARAM_BUTTON_PROCEED, buttonProceed);
        }

        RetryDialogFragment dialog = new RetryDialogFragment();
        dialog.setArguments(params);
        // The callback and listener are set on the instance after the arguments, outside the
        // Bundle.
        dialog.retryCallback = retryCallback;
        dialog.onCloseListener = onCloseListener;
        return dialog;
    }

    /*
     * >>> Make Error Dialogs
     */

    public static RetryDialogFragment createErrorDialog(final String message, final Runnable retryCallback) {
        return createErrorDialog(null, message, false, null, null, retryCallback, null);
    }

    public static RetryDialogFragment createErrorDialog(final String message, final boolean htmlMessage, final Runnable retryCallback) {
        return createErrorDialog(null, message, htmlMessage, null, null, retryCallback, null);
    }

    public static RetryDialogFragment createErrorDialog(final String title, final String message, final Runnable retryCallback) {
        return createErrorDialog(title, message, false, null, null, retryCallback, null);
    }

    public static RetryDialogFragment createErrorDialog(final String title, final String message, final boolean htmlMessage, final Runnable retryCallback) {
        return createErrorDialog(title, message, htmlMessage, null, null, retryCallback, null);
    }

    public static RetryDialogFragment createErrorDialog(final String message, final Runnable retryCallback, final OnCloseDialogListener onCloseListener) {
        return createErrorDialog(null, message, false, null, null, retryCallback, onCloseListener);
    }

    public static RetryDialogFragment createErrorDialog(final String message, final boolean htmlMessage, final Runnable retryCallback, final OnCloseDialogListener onCloseListener) {
        return createErrorDialog(null, message, htmlMessage, null, null, retryCallback, onCloseListener);
    }

    public static RetryDialogFragment createErrorDialog(final String title, final String message, final Runnable retryCallback, final OnCloseDialogListener onCloseListener) {
        return createErrorDialog(title, message, false, null, null, retryCallback, onCloseListener);
    }

    /**
     * Every createErrorDialog overload ends here; it builds the plain dialog, then adds the
     * attribute name and fallback drawable that onCreateDialog turns into an alert icon.
     */
    public static RetryDialogFragment createErrorDialog(final String title, final String message, final boolean htmlMessage, final String buttonRetry, final String buttonProceed, final Runnable retryCallback, final OnCloseDialogListener onCloseListener) {
        RetryDialogFragment dialog = createDialog(title, message, htmlMessage, buttonRetry, buttonProceed, retryCallback, onCloseListener);
        dialog.getArguments().putString(PARAM_ICON_ATTRIBUTE, "alertDialogIcon");
        dialog.getArguments().putInt(PARAM_ICON, android.R.drawable.ic_dialog_alert);
        return dialog;
    }

}
