package com.zalvito.memegram.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

import com.zalvito.memegram.fragment.DynamicAction;

import java.lang.reflect.Field;
import java.util.List;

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
     * before, for the first time, has its fragment instantiated by that switch and added by a
     * pending transaction: the action goes to that instance before its view is made, as the tab
     * fragments expect (they keep such an action and use it when their view and activity come).
     */
    public void sendAction(String tabId, int action, Object... params) {
        Fragment fragment = fragmentManager.findFragmentByTag(tabId);
        if (fragment == null) {
            fragment = instantiatedFragment(tabId);
        }
        if (fragment instanceof DynamicAction && ((DynamicAction) fragment).isSupportAction(action)) {
            ((DynamicAction) fragment).takeAction(action, params);
        }
    }

    /** The fragment FragmentTabHost made for the tab, which it keeps in its private tab list; or null. */
    private Fragment instantiatedFragment(String tabId) {
        try {
            Field tabsField = FragmentTabHost.class.getDeclaredField("mTabs");
            tabsField.setAccessible(true);
            for (Object tab : (List<?>) tabsField.get(this)) {
                Field tag = tab.getClass().getDeclaredField("tag");
                Field fragment = tab.getClass().getDeclaredField("fragment");
                tag.setAccessible(true);
                fragment.setAccessible(true);
                if (tabId.equals(tag.get(tab))) {
                    return (Fragment) fragment.get(tab);
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
