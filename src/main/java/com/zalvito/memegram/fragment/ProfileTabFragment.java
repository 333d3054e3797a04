/*
 * Hosts the profile tab: a container whose content slot holds one ProfileInfoFragment tagged
 * "profileInfo". That fragment shows either a user chosen by ACTION_OPEN_USER_PROFILE or, if none
 * was set, the app's current user. Actions sent to the tab are passed to that fragment by tag.
 * When the tab is detached, it pops every sub-screen pushed under BACK_STACK_TAG.
 */
package com.zalvito.memegram.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvito.memegram.App;
import com.zalvito.memegram.R;
import com.zalvito.memegram.domain.User;

public class ProfileTabFragment extends BaseTabFragment implements DynamicAction {

    /**
     * Child screens push under this name, so a single inclusive pop clears all of them.
     */
    public static final String BACK_STACK_TAG = "PROFILE_BST";

    /**
     * Null means "show the current user"; ACTION_OPEN_USER_PROFILE sets it and
     * ACTION_RESET_USER_PROFILE clears it.
     */
    private User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Fragment fragment = new ProfileInfoFragment();

        Bundle args = new Bundle(1);
        args.putSerializable("user", user != null ? user : App.getCurrentUser());
        fragment.setArguments(args);

        // The "profileInfo" tag is how takeAction and letProfileTakeAction find the fragment
        // later.
        getFragmentManager().beginTransaction().replace(R.id.profile_fragment_content, fragment, "profileInfo").commit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (isActivityValid()) {
            try {
                // The ignored IllegalStateException is the one FragmentManager throws for a pop
                // after state has been saved; the tab still detaches.
                getFragmentManager().popBackStack(BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {}
        }
    }

    @Override
    public boolean isSupportAction(int action) {
        switch (action) {
            case ACTION_PROFILE_UPDATED:
            case ACTION_OPEN_USER_PROFILE:
            case ACTION_RESET_USER_PROFILE:
                return true;
        }
        return false;
    }

    @Override
    public void takeAction(int action, Object... params) {
        switch (action) {
            case ACTION_PROFILE_UPDATED:
                letProfileTakeAction(action, params);
                break;
            case ACTION_OPEN_USER_PROFILE:
                user = (User) params[0];
                // Without a view the user is only stored, and onViewCreated shows it once the view
                // is created.
                if (getView() != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment oldFragment = getFragmentManager().findFragmentByTag("profileInfo");
                    if (oldFragment != null) {
                        ft.remove(oldFragment);
                    }
                    Fragment fragment = new ProfileInfoFragment();
                    Bundle args = new Bundle(1);
                    args.putSerializable("user", user);
                    fragment.setArguments(args);
                    ft.replace(R.id.profile_fragment_content, fragment, "profileInfo");
                    ft.commit();
                    // After the swap, ACTION_PROFILE_UPDATED is passed to whatever fragment the
                    // tag lookup returns, which makes it reload or drop its cached loader.
                    letProfileTakeAction(ACTION_PROFILE_UPDATED);
                }
                break;
            case ACTION_RESET_USER_PROFILE:
                user = null;
                break;
            default:
                break;
        }
    }

    private void letProfileTakeAction(int id, Object... params) {
        Fragment fragment = getFragmentManager().findFragmentByTag("profileInfo");

        // The fragment found under this tag is cast to DynamicAction; ProfileInfoFragment
        // implements it.
        if (fragment != null) {
            ((DynamicAction) fragment).takeAction(id, params);
        }
    }
}
