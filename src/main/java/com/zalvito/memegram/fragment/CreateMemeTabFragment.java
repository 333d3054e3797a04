/*
 * Runs the meme creation flow inside one tab. The tab's content area first holds a
 * MemeSourceFragment. ACTION_EDIT_MEME replaces it with an EditMemeFragment that carries an image
 * path and a blank id, and adds that change to the back stack under BACK_STACK_TAG. An action that
 * arrives before the view exists is kept in the scheduled fields and replayed in onViewCreated. On
 * detach, the back stack is popped up to and including BACK_STACK_TAG.
 */
package com.zalvito.memegram.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvito.memegram.R;

public class CreateMemeTabFragment extends BaseTabFragment implements DynamicAction {
    public static final String BACK_STACK_TAG = "MEME_SOURCE";

    /**
     * 0 means no pending action; it is set only when ACTION_EDIT_MEME arrives while there is no
     * view.
     */
    private int scheduledActionId;
    private Object[] scheduledActionArguments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_create_meme, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The source fragment goes in first, so the editor replaces it and going back returns to
        // it. They are this tab's own fragments, which come back with its view and its restored
        // state, so the source goes in only when the tab shows none.
        if (getChildFragmentManager().findFragmentById(R.id.create_meme_content) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.create_meme_content, new MemeSourceFragment()).commit();
        }

        // A stored action is replayed after the source fragment is in place, so the editor
        // replaces it.
        if (scheduledActionId == ACTION_EDIT_MEME) {
            openEditMeme((String) scheduledActionArguments[0], (String) scheduledActionArguments[1]);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (isActivityValid()) {
            try {
                // Pops every entry up to and including the one tagged BACK_STACK_TAG. The
                // IllegalStateException that the fragment manager throws once state is saved is
                // ignored.
                getChildFragmentManager().popBackStack(BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException ignore){}
        }
    }

    @Override
    public boolean isSupportAction(int id) {
        return id == ACTION_EDIT_MEME;
    }

    @Override
    public void takeAction(int id, Object... args) {
        // A null args array is ignored; args[0] is the image path and args[1] is the blank id.
        if (id == ACTION_EDIT_MEME && args != null) {
            if (getView() != null) {
                openEditMeme((String)args[0], (String)args[1]);
            } else {
                scheduledActionId = id;
                scheduledActionArguments = args;
            }
        }
    }

    private void openEditMeme(String imagePath, String blankId) {
        // The schedule is cleared so the same edit is not replayed on the next onViewCreated.
        scheduledActionId = 0;
        scheduledActionArguments = null;
        EditMemeFragment memeFragment = new EditMemeFragment();
        Bundle args = new Bundle(2);
        args.putString("imagePath", imagePath);
        args.putString("blankId", blankId);
        memeFragment.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.create_meme_content, memeFragment).addToBackStack(BACK_STACK_TAG).commit();
    }
}
