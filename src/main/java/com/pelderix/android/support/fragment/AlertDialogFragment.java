/*
 * Shows a one-button OK alert dialog whose message, optional title, HTML flag and icon are read
 * from its arguments Bundle when the dialog is created. The static factories fill that Bundle and
 * store the optional close listener in a field, and onDismiss reports every dismissal to that
 * listener. The error factories add a theme attribute name plus a fallback drawable, which
 * onCreateDialog resolves into the icon.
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

public class AlertDialogFragment extends DialogFragment implements OnClickListener {

    public static final String PARAM_HTML_MESSAGE = "HTML_MESSAGE";

    public static final String PARAM_MESSAGE = "MESSAGE";

    public static final String PARAM_TITLE = "TITLE";

    public static final String PARAM_ICON = "ICON";

    public static final String PARAM_ICON_ATTRIBUTE = "ICON_ATTRIBUTE";

    /**
     * Held only in this field, not in the arguments Bundle, and called from onDismiss however the
     * dialog was closed.
     */
    protected OnCloseDialogListener onCloseListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle p = getArguments();
        Activity context = getActivity();
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setCancelable(true);
        adb.setPositiveButton(android.R.string.ok, this);

        // HTML parsing applies only when the flag is present and true, and the factories store it
        // only when it is true.
        if (p.containsKey(PARAM_HTML_MESSAGE) && p.getBoolean(PARAM_HTML_MESSAGE)) {
            adb.setMessage(Html.fromHtml(p.getString(PARAM_MESSAGE)));
        } else {
            adb.setMessage(p.getString(PARAM_MESSAGE));
        }

        // The key is absent when the factory got a null or empty title, so the dialog then shows
        // no title.
        if (p.containsKey(PARAM_TITLE)) {
            adb.setTitle(p.getString(PARAM_TITLE));
        }

        // The attribute may be a name, looked up first among the app's attributes and then among
        // the system ones, with 0 meaning not found, or a numeric attribute id; any other type is
        // rejected.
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

            // A found attribute is resolved against the current theme and its resource id becomes
            // the icon; otherwise PARAM_ICON is the fallback. For example, an error dialog whose
            // two lookups both return 0 shows android.R.drawable.ic_dialog_alert.
            if (iconAttrId != 0) {
                TypedValue tv = new TypedValue();
                Theme theme = context.getTheme();
                theme.resolveAttribute(iconAttrId, tv, true);
                adb.setIcon(tv.resourceId);
            } else if (p.containsKey(PARAM_ICON)) {
                adb.setIcon(p.getInt(PARAM_ICON));
            }

        } else if (p.containsKey(PARAM_ICON)) {
            // Without an attribute key, a plain PARAM_ICON drawable id is used directly.
            adb.setIcon(p.getInt(PARAM_ICON));
        }

        return adb.create();
    }

    /**
     * The OK button needs no handling here, because the AlertDialog closes itself and onDismiss
     * reports the close.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onCloseListener != null) {
            onCloseListener.onCloseDialog(this);
        }
    }

    /*
     * >>> Message Dialogs
     */

    public static AlertDialogFragment createMessageDialog(final String message) {
        return createMessageDialog(null, message, false, null);
    }

    public static AlertDialogFragment createMessageDialog(final String message, final OnCloseDialogListener onCloseListener) {
        return createMessageDialog(null, message, false, onCloseListener);
    }

    public static AlertDialogFragment createMessageDialog(final String title, final String message) {
        return createMessageDialog(title, message, false, null);
    }

    public static AlertDialogFragment createMessageDialog(final String title, final String message, final OnCloseDialogListener onCloseListener) {
        return createMessageDialog(title, message, false, onCloseListener);
    }

    public static AlertDialogFragment createMessageDialog(final String message, final boolean htmlMessage) {
        return createMessageDialog(null, message, htmlMessage, null);
    }

    public static AlertDialogFragment createMessageDialog(final String message, final boolean htmlMessage, final OnCloseDialogListener onCloseListener) {
        return createMessageDialog(null, message, htmlMessage, onCloseListener);
    }

    public static AlertDialogFragment createMessageDialog(final String title, final String message, final boolean htmlMessage) {
        return createMessageDialog(title, message, htmlMessage, null);
    }

    /**
     * Every other message overload calls this one, filling omitted arguments with null or false;
     * the message is stored even when null.
     */
    public static AlertDialogFragment createMessageDialog(final String title, final String message, final boolean htmlMessage, final OnCloseDialogListener onCloseListener) {
        Bundle params = new Bundle(4);
        if (title != null && title.length() != 0) {
            params.putString(PARAM_TITLE, title);
        }
        params.putString(PARAM_MESSAGE, message);
        if (htmlMessage) {
            params.putBoolean(PARAM_HTML_MESSAGE, htmlMessage);
        }

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(params);
        dialog.onCloseListener = onCloseListener;
        return dialog;
    }

    /*
     * >>> Error Dialogs
     */

    public static AlertDialogFragment createErrorDialog(final String message) {
        return createErrorDialog(null, message, false, null);
    }

    public static AlertDialogFragment createErrorDialog(final String message, final OnCloseDialogListener onCloseListener) {
        return createErrorDialog(null, message, false, onCloseListener);
    }

    public static AlertDialogFragment createErrorDialog(final String title, final String message) {
        return createErrorDialog(title, message, false, null);
    }

    public static AlertDialogFragment createErrorDialog(final String title, final String message, final OnCloseDialogListener onCloseListener) {
        return createErrorDialog(title, message, false, onCloseListener);
    }

    public static AlertDialogFragment createErrorDialog(String title, String message, boolean htmlMessage) {
        return createErrorDialog(title, message, htmlMessage, null);
    }

    /**
     * Builds a message dialog, then adds the attribute name alertDialogIcon and the system alert
     * drawable, which serves as the fallback when that attribute cannot be found.
     */
    public static AlertDialogFragment createErrorDialog(String title, String message, boolean htmlMessage, final OnCloseDialogListener onCloseListener) {
        AlertDialogFragment dialog = createMessageDialog(title, message, htmlMessage, onCloseListener);
        dialog.getArguments().putString(PARAM_ICON_ATTRIBUTE, "alertDialogIcon");
        dialog.getArguments().putInt(PARAM_ICON, android.R.drawable.ic_dialog_alert);
        return dialog;
    }

}
