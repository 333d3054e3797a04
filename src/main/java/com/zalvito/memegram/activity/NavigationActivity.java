/*
 * Hosts the main screen as six tabs in a custom fragment tab host: three visible tabs (create,
 * feed, trending) and three hidden ones (profile, meme details, comments) that are switched to
 * from code through activateTab and the related methods. A tab-change listener records a history
 * of tabs, which onKeyDown walks through activatePreviousTab when Back is pressed. Back first pops
 * the current tab's child fragments, then returns to the previously recorded tab, and only when
 * nothing is recorded falls through to the default handling.
 */
package com.zalvito.memegram.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvito.memegram.R;
import com.zalvito.memegram.fragment.CommentsTabFragment;
import com.zalvito.memegram.fragment.CreateMemeTabFragment;
import com.zalvito.memegram.fragment.FeedTabFragment;
import com.zalvito.memegram.fragment.MemeDetailsTabFragment;
import com.zalvito.memegram.fragment.ProfileTabFragment;
import com.zalvito.memegram.fragment.TrendingTabFragment;
import com.zalvito.memegram.view.MyFragmentTabHost;

import java.util.Stack;

public class NavigationActivity extends FragmentActivity {
    public static final String FEED_TAB_ID = "feedTab";
    public static final String CREATE_TAB_ID = "createTab";
    public static final String TRENDING_TAB_ID = "trendingTab";
    public static final String PROFILE_TAB_ID = "profileTab";
    public static final String MEME_TAB_ID = "memeTab";
    public static final String COMMENTS_TAB_ID = "commentsTab";

    private MyFragmentTabHost tabHost;

    /**
     * Tab ids to return to on Back, most recent on top; pushed only when moving into the profile,
     * meme or comments tab, and cleared on any switch to a visible tab.
     */
    private Stack<String> tabsBackStack = new Stack<String>();
    /**
     * Set by activatePreviousTab just before a switch it makes, so the listener does not record
     * that switch; the listener resets it on every change.
     */
    private boolean backStackMovement = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.navigation);

        tabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        tabHost.addTab(tabHost.newTabSpec(CREATE_TAB_ID).setIndicator(initTab(R.string.navigation_tab_create, R.drawable.tab_create_icon_selector)),
                CreateMemeTabFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(FEED_TAB_ID).setIndicator(initTab(R.string.navigation_tab_feed, R.drawable.tab_feed_icon_selector)),
                FeedTabFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(TRENDING_TAB_ID).setIndicator(initTab(R.string.navigation_tab_trending, R.drawable.tab_trending_icon_selector)),
                TrendingTabFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(PROFILE_TAB_ID).setIndicator(""),
                ProfileTabFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(MEME_TAB_ID).setIndicator(""),
                MemeDetailsTabFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(COMMENTS_TAB_ID).setIndicator(""),
                CommentsTabFragment.class, null);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            // Last tab this listener saw; it is null until the first change, so that change
            // records nothing.
            private String prevTabId;

            @Override
            public void onTabChanged(String tabId) {
                if (!backStackMovement) {
                    if (prevTabId != null) {
                        boolean recordPrevTab;
                        // Moving into a hidden tab records the tab it came from, except when
                        // leaving comments, which is never recorded; moving into a visible tab
                        // starts a fresh history.
                        if (tabId.equals(PROFILE_TAB_ID) || tabId.equals(MEME_TAB_ID) || tabId.equals(COMMENTS_TAB_ID)) {
                            if (prevTabId.equals(COMMENTS_TAB_ID)) {
                                recordPrevTab = false;
                            } else {
                                recordPrevTab = true;
                            }
                        } else {
                            recordPrevTab = false;
                            tabsBackStack.clear();
                        }
                        if (recordPrevTab) {
                            // search counts from the top starting at 1, so a repeated id trims the
                            // stack back to it. Example: stack feed, profile, meme (meme on top)
                            // with prevTabId profile gives idx 2 and setSize(3 - 2 + 1) = 2,
                            // leaving feed, profile; idx 1 leaves the size unchanged.
                            int idx  = tabsBackStack.search(prevTabId);
                            if (idx == -1) {
                                tabsBackStack.push(prevTabId);
                            } else {
                                // we have already such id in stack so we need to clear elements above it
                                tabsBackStack.setSize(tabsBackStack.size() - idx + 1);
                            }
                        }
                    }
                }
                backStackMovement = false;
                prevTabId = tabId;
            }
        });

        // Indices follow the addTab order: 3, 4 and 5 are profile, meme and comments, so their
        // indicators are hidden and they cannot be picked by touch.
        tabHost.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
        tabHost.getTabWidget().getChildTabViewAt(4).setVisibility(View.GONE);
        tabHost.getTabWidget().getChildTabViewAt(5).setVisibility(View.GONE);

        // Index 1 is the feed tab, shown first.
        tabHost.setCurrentTab(1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consume = false;
        // Fragments on the back stack, the current tab's own first, pop first; held-key repeats are
        // ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Looks up the current tab's fragment by its tab tag; if its child fragment manager
            // pops an entry, this Back press is used up there.
            Fragment tab = getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
            if (tab != null && tab.getChildFragmentManager().popBackStackImmediate()) {
                return true;
            }
            consume = activatePreviousTab();
            // When that pop emptied the history, the toast warns that the next Back leaves; that
            // press finds an empty stack and goes to the default handling.
            if (consume && tabsBackStack.size() == 0) {
                Toast.makeText(this, R.string.navigation_back_to_exit_message, Toast.LENGTH_SHORT).show();
            }
        }

        if (consume) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Initializes the tab
     * @param labelId resource id of the tab label
     * @param drawableId resource id of the tab icon drawable
     * @return the view
     */
    private View initTab(int labelId, int drawableId) {
        View view = getLayoutInflater().inflate(R.layout.tab_item, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_item);
        tv.setText(labelId);
        tv.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        return view;
    }

    public boolean activatePreviousTab() {
        // Returns true whenever an entry was popped, even if it named the current tab and no
        // switch happened; the flag is set only when a switch will fire the listener.
        if (tabsBackStack.size() > 0) {
            String id = tabsBackStack.pop();
            if (!id.equals(tabHost.getCurrentTabTag())) {
                backStackMovement = true;
                tabHost.setCurrentTabByTag(id);
            }
            return true;
        } else {
            return false;
        }
    }

    public void activateTab(String tabId) {
        tabHost.setCurrentTabByTag(tabId);
    }

    /**
     * Switches tabs first, then passes the action and params to that tab through the host's
     * sendAction.
     */
    public void activateTabWithAction(String tabId, int action, Object... params) {
        tabHost.setCurrentTabByTag(tabId);
        tabHost.sendAction(tabId, action, params);
    }

    /**
     * Same delivery as activateTabWithAction, without changing the current tab.
     */
    public void sendActionToTab(String tabId, int action, Object... params) {
        tabHost.sendAction(tabId, action, params);
    }
}
