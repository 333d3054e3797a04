/*
 * Shows a cancelable dialog in which each direct child of the items container is a share choice,
 * and hands the chosen one back to the target fragment. newInstance stores the caller's string in
 * the arguments, onCreateDialog wires every child to onClick, and onClick returns the child's tag
 * with that string. A target fragment must be set before the dialog is shown.
 */
package com.zalvito.memegram.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import com.zalvito.memegram.R;

public class ShareDialogFragment extends DialogFragment implements View.OnClickListener {

    public static ShareDialogFragment newInstance(final String data) {
        final ShareDialogFragment fragment = new ShareDialogFragment();
        final Bundle args = new Bundle(1);
        args.putString("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        final Activity context = getActivity();
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(R.string.dialog_share_title);
        dialog.setContentView(R.layout.dialog_share);
        dialog.setCancelable(true);

        final ViewGroup itemsView = (ViewGroup) dialog.findViewById(R.id.dialog_share_items);
        // Only direct children are wired; views nested deeper inside them get no listener from
        // this loop.
        for (int i = 0; i < itemsView.getChildCount(); i++) {
            itemsView.getChildAt(i).setOnClickListener(this);
        }

        return dialog;
    }

	@Override
	public void onClick(View view) {
		// Children without a tag are ignored and leave the dialog open.
		if (view.getTag() != null) {
			final Intent result = new Intent();
			result.putExtra("network", (String)view.getTag());
			result.putExtra("data", getArguments().getString("data"));
			// The result is delivered by a direct call with RESULT_OK and the target's request
			// code, so it arrives before the dialog is dismissed.
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
			dismiss();
		}
	}

}
