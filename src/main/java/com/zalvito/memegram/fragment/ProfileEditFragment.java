/*
 * Lets the signed-in user change their nickname and submit it to the web service. Saving starts
 * from the save button or the keyboard's done/Enter key. It checks for a non-empty name, shows a
 * touch-blocking preloader and runs UpdateProfileLoader with the name in a "name" argument. On
 * success it shows a toast and sends ACTION_PROFILE_UPDATED to the profile tab, which reloads the
 * profile details. It then pops the back stack down past the profile entry. On failure an error
 * dialog is shown, and closing it hides the preloader so the user can try again.
 */
package com.zalvito.memegram.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvito.memegram.App;
import com.zalvito.memegram.R;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.User;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.service.WebService;
import com.zalvito.memegram.widget.BlockEventsTouchListener;
import com.pelderix.android.support.fragment.AlertDialogFragment;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.view.LoaderImageView;

public class ProfileEditFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<TaskLoaderResult> {

    /**
     * This ID belongs to this fragment's own LoaderManager (getLoaderManager), not the activity's,
     * so it cannot clash with the activity-level profile loader.
     */
    private static final int LOADER_UPDATE_PROFILE = 101;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_edit, container, false);

        // Both the photo and the editable name start from the app's current user, so the field
        // opens holding the present nickname.
        User user = App.getCurrentUser();

        ((LoaderImageView) view.findViewById(R.id.profile_edit_photo)).setImageSource(user);
        // While the preloader is visible it swallows touches, so the form cannot be used during a
        // save.
        view.findViewById(R.id.profile_edit_preloader).setOnTouchListener(new BlockEventsTouchListener());

        view.findViewById(R.id.profile_edit_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button does not save; it only pops one back stack entry and returns to the
                // screen that opened the editor.
                getFragmentManager().popBackStack();
            }
        });

        view.findViewById(R.id.profile_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveNameClick();
            }
        });

        EditText nameView = (EditText) view.findViewById(R.id.profile_edit_name);
        nameView.setText(user.nickName);
        // Lets the keyboard trigger the same save path as the save button.
        nameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts either the IME "done" action or a hardware Enter key-down; Enter key-up
                // events and other actions return false, so the system handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    onSaveNameClick();

                    handled = true;
                }
                return handled;
            }
        });

        return view;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_UPDATE_PROFILE:
                return new UpdateProfileLoader(getActivity(), args);
            default:
                throw new IllegalArgumentException("Unsupported loader: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult> loader, final TaskLoaderResult result) {
        // Results can arrive after the fragment has lost its view, and touching views then would
        // fail, so such results are dropped.
        if (isDetached() || isRemoving() || getView() == null) {
            return;
        }

        if (result.isSuccess()) {
            switch (loader.getId()) {
                case LOADER_UPDATE_PROFILE:
                    // UI work is handed to scheduleTask and checks isActivityValid again when it
                    // runs, because the activity may be gone by then.
                    scheduleTask(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityValid()) {
                                Toast.makeText(getActivity(), R.string.profile_edit_success, Toast.LENGTH_SHORT).show();
                                ((NavigationActivity) getActivity()).sendActionToTab(NavigationActivity.PROFILE_TAB_ID, DynamicAction.ACTION_PROFILE_UPDATED);
                                try {
                                    // POP_BACK_STACK_INCLUSIVE removes the entry tagged
                                    // ProfileTabFragment.BACK_STACK_TAG and everything above it,
                                    // so the user leaves both this editor and the screen that
                                    // opened it.
                                    getFragmentManager().popBackStack(ProfileTabFragment.BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                } catch (IllegalStateException e) {}
                            }
                        }
                    });
                    break;
                default:
                    break;
            }

        } else {
            // The preloader stays up while the error dialog is open and is hidden only when the
            // dialog closes, and only if the fragment is still valid then.
            handleLoaderError(loader, result, new OnCloseDialogListener() {
                @Override
                public void onCloseDialog(DialogFragment dialog) {
                    if (isFragmentValid()) {
                        getView().findViewById(R.id.profile_edit_preloader).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskLoaderResult> loader) {

    }

    /**
     * Nothing is sent for an empty name; in that case a message dialog is shown instead.
     */
    private void onSaveNameClick() {
        EditText nameView = (EditText) getView().findViewById(R.id.profile_edit_name);
        if (nameView.getText().length() > 0) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is closed before the preloader appears, so the preloader is not left
            // partly hidden under it.
            imm.hideSoftInputFromWindow(nameView.getWindowToken(), 0);

            getView().findViewById(R.id.profile_edit_preloader).setVisibility(View.VISIBLE);

            Bundle args = new Bundle(1);
            args.putString("name", nameView.getText().toString());

            // initLoader ignores new arguments when a loader with this ID already exists, so later
            // saves pass the new name through onContentChanged instead.
            Loader loader = getLoaderManager().getLoader(LOADER_UPDATE_PROFILE);
            if (loader != null) {
                ((WebServiceTaskLoader) loader).onContentChanged(args);
            } else {
                getLoaderManager().initLoader(LOADER_UPDATE_PROFILE, args, this);
            }

        } else {
            AlertDialogFragment.createMessageDialog(null, getString(R.string.profile_edit_name_empty)).show(getFragmentManager(), "message");
        }
    }

    private static class UpdateProfileLoader extends WebServiceTaskLoader<User> {

        private UpdateProfileLoader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected User onRequest(Bundle args) throws WebServiceException {
            // The User returned here becomes the result's data; onLoadFinished reads only whether
            // it succeeded.
            return WebService.getInstance().updateProfile(args.getString("name"));
        }
    }
}
