/*
 * Lets the user type email addresses and a message, then sends invitations through the web
 * service. A send click checks the addresses, showing an error dialog and stopping if none is
 * given or any fails Patterns.EMAIL_ADDRESS. Otherwise it shows the preloader and runs the invite
 * loader with the addresses and message in a Bundle. onLoadFinished hides the preloader and
 * schedules a success message, or hands failures to handleLoaderError, which hides the preloader
 * once its dialog closes. The profile button pops the back stack.
 */
package com.zalvito.memegram.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalvito.memegram.R;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.service.WebService;
import com.zalvito.memegram.widget.BlockEventsTouchListener;
import com.pelderix.android.support.fragment.AlertDialogFragment;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.task.MessageDialogTask;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;

public class InviteEmailFragment extends BaseWebFragment implements LoaderManager.LoaderCallbacks<TaskLoaderResult> {
    private static final int LOADER_INVITE_FRIENDS = 101;

    public InviteEmailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invite_email, null);

        // The preloader takes its touches through BlockEventsTouchListener while the request runs.
        view.findViewById(R.id.invite_email_preloader).setOnTouchListener(new BlockEventsTouchListener());
        view.findViewById(R.id.invite_email_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.invite_email_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInviteFriendsButtonClick();
            }
        });

        return view;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_INVITE_FRIENDS:
                return new InviteFriendsLoader(getActivity(), args);
            default:
                throw new IllegalArgumentException("Unsupported loader: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult result) {
        // Results that arrive after the view is gone are dropped, since the branches below read
        // views through getView().
        if (isDetached() || isRemoving() || getView() == null) {
            return;
        }

        if (result.isSuccess()) {
            getView().findViewById(R.id.invite_email_preloader).setVisibility(View.GONE);

            switch (loader.getId()) {
                case LOADER_INVITE_FRIENDS:
                    // The success message is queued through scheduleTask rather than shown
                    // directly, after the preloader is hidden.
                    scheduleTask(MessageDialogTask.newInstance(this, getString(R.string.invite_email_success)));
                    break;
            }
        } else {
            handleLoaderError(loader, result, new OnCloseDialogListener() {
                @Override
                public void onCloseDialog(DialogFragment dialog) {
                    if (isFragmentValid()) {
                        getView().findViewById(R.id.invite_email_preloader).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskLoaderResult> loader) {
    }

    // -- invite friends
    private void onInviteFriendsButtonClick() {
        EditText recipientsView = (EditText) getView().findViewById(R.id.invite_email_addresses);
        // A field with no address, empty or only separators, shows an error and sends nothing.
        if (recipientsView.getText().toString().replaceAll("[\\s;,]", "").length() == 0) {
            AlertDialogFragment.createErrorDialog(getString(R.string.invite_email_recipients_empty))
                    .show(getChildFragmentManager(), "error");
            return;
        }
        String[] emails = recipientsView.getText().toString().split("[\\s;,]+"); // by any white space symbols, semicolon and comma
        for (String recipient : emails) {
            // One invalid address rejects the whole send; nothing is sent in part.
            if (!Patterns.EMAIL_ADDRESS.matcher(recipient).matches()) {
                AlertDialogFragment.createErrorDialog(getString(R.string.invite_email_recipients_invalid))
                        .show(getChildFragmentManager(), "error");
                return;
            }
        }
        // The message is passed as typed, and an empty message is allowed.
        String message = ((EditText) getView().findViewById(R.id.invite_email_message)).getText().toString();

        // show preloader
        getView().findViewById(R.id.invite_email_preloader).setVisibility(View.VISIBLE);

        Bundle params = new Bundle(2);
        params.putStringArray("emails", emails);
        params.putString("message", message);

        // initLoader on an existing id keeps that loader with its old arguments and callbacks, which
        // may belong to this fragment's predecessor, so a repeat send restarts it with the new params.
        Loader loader = getLoaderManager().getLoader(LOADER_INVITE_FRIENDS);
        if (loader != null) {
            getLoaderManager().restartLoader(LOADER_INVITE_FRIENDS, params, this);
        } else {
            getLoaderManager().initLoader(LOADER_INVITE_FRIENDS, params, this);
        }
    }

    // -- helper loaders
    private static class InviteFriendsLoader extends WebServiceTaskLoader<Void> {
        private InviteFriendsLoader(Context context, Bundle params) {
            super(context, params);
        }

        @Override
        protected Void onRequest(Bundle params) throws WebServiceException {
            WebService.getInstance().inviteFriends(
                    params.getStringArray("emails"),
                    params.getString("message")
            );
            // The loader's type is Void, so success carries no data and only its success flag is
            // read.
            return null;
        }
    }
}
