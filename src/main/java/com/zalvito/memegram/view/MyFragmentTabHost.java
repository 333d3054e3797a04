package com.zalvito.memegram.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import com.zalvito.memegram.fragment.DynamicAction;

import java.util.ArrayList;

/**
 * A TabHost whose tabs show fragments, one instance a tab kept (detached) across tab switches, and
 * whose tab fragments can be handed actions through DynamicAction. A tab's fragment is created when
 * the tab is first shown, so an action sent right after switching to the tab reaches the fragment
 * before its view exists.
 */
public class MyFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private OnTabChangeListener onTabChangeListener;
    private TabInfo currentTab;
    private boolean attached;

    private static class TabInfo {
        final String tag;
        final Class<?> fragmentClass;
        final Bundle args;
        Fragment fragment;

        TabInfo(String tag, Class<?> fragmentClass, Bundle args) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener listener) {
        onTabChangeListener = listener;
    }

    public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
        // The tab's own content is an empty view; its fragment goes into the container
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(context);
            }
        });
        TabInfo info = new TabInfo(tabSpec.getTag(), fragmentClass, args);
        // A fragment restored by the fragment manager is taken over
        info.fragment = fragmentManager.findFragmentByTag(info.tag);
        tabs.add(info);
        addTab(tabSpec);
    }

    /**
     * The shown tab is kept with the view's state, so a rebuilt activity shows it again, with its
     * fragment, which the fragment manager restored attached.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putString("currentTab", getCurrentTabTag());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(((Bundle) state).getParcelable("superState"));
        setCurrentTabByTag(((Bundle) state).getString("currentTab"));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        showTab(getCurrentTabTag());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Fragments are shown once the host is in its window, after the activity set its tabs up
        if (attached) {
            showTab(tabId);
        }
        if (onTabChangeListener != null) {
            onTabChangeListener.onTabChanged(tabId);
        }
    }

    private void showTab(String tabId) {
        TabInfo tab = getTab(tabId);
        if (tab == currentTab) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (TabInfo other : tabs) {
            if (other != tab && other.fragment != null && !other.fragment.isDetached()) {
                ft.detach(other.fragment);
            }
        }
        if (tab.fragment == null) {
            tab.fragment = Fragment.instantiate(context, tab.fragmentClass.getName(), tab.args);
            ft.add(containerId, tab.fragment, tab.tag);
        } else {
            ft.attach(tab.fragment);
        }
        currentTab = tab;
        ft.commit();
    }

    private TabInfo getTab(String tabId) {
        for (TabInfo tab : tabs) {
            if (tab.tag.equals(tabId)) {
                return tab;
            }
        }
        throw new IllegalArgumentException("No tab " + tabId);
    }

    /**
     * Hands the action to the fragment of the tab, if the tab was shown and its fragment supports it.
     */
    public void sendAction(String tabId, int action, Object... params) {
        Fragment fragment = getTab(tabId).fragment;
        if (fragment instanceof DynamicAction && ((DynamicAction) fragment).isSupportAction(action)) {
            ((DynamicAction) fragment).takeAction(action, params);
        }
    }
}
