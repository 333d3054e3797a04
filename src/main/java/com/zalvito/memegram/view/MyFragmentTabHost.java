package com.zalvito.memegram.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

import com.zalvito.memegram.fragment.DynamicAction;

/**
 * A FragmentTabHost whose tab fragments can be handed actions through DynamicAction.
 */
public class MyFragmentTabHost extends FragmentTabHost {

    private FragmentManager fragmentManager;

    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup(context, manager, containerId);
        fragmentManager = manager;
    }

    /**
     * Hands the action to the fragment of the tab, tagged with the tab id. A tab switched to just
     * before has its fragment added by a pending transaction, which is run first.
     */
    public void sendAction(String tabId, int action, Object... params) {
        Fragment fragment = fragmentManager.findFragmentByTag(tabId);
        if (fragment == null) {
            fragmentManager.executePendingTransactions();
            fragment = fragmentManager.findFragmentByTag(tabId);
        }
        if (fragment instanceof DynamicAction && ((DynamicAction) fragment).isSupportAction(action)) {
            ((DynamicAction) fragment).takeAction(action, params);
        }
    }
}
