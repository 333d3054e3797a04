/*
 * Shows the user's Facebook friends from the web service in a list sorted by nickname, with a
 * follow or unfollow button on each row and a side panel of letter shortcuts that scroll the list.
 * onActivityCreated starts the friends loader, and onLoadFinished routes each result by loader id
 * to onFriendsLoaded or onUserFollowChanged. A row's follow button goes through the adapter to
 * changeFollowState, which shows a full-screen preloader and restarts the follow loader. On
 * success the row's flag is flipped locally and the profile and feed tabs are told to refresh.
 */
package com.zalvito.memegram.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvito.memegram.R;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.User;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.service.PropertiesService;
import com.zalvito.memegram.service.WebService;
import com.zalvito.memegram.widget.BlockEventsTouchListener;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.view.LoaderImageView;
import com.pelderix.android.widget.BaseIdentifiableItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendsListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<TaskLoaderResult>, View.OnClickListener {
    private final int LOADER_FRIENDS = 101;
    private final int LOADER_FOLLOW_USER = 102;

    public FriendsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friends_list, container, false);
        // The global preloader takes its touches through BlockEventsTouchListener, so while a
        // follow request runs, taps on it are kept from the list below.
        view.findViewById(R.id.friends_list_global_preloader).setOnTouchListener(new BlockEventsTouchListener());

        ListView list = (ListView) view.findViewById(R.id.friends_list);
        list.setAdapter(new FriendsAdapter());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restartLoader rather than initLoader, so each time the activity is created a fresh
        // friends request runs instead of reusing an earlier result.
        getLoaderManager().restartLoader(LOADER_FRIENDS, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        WebServiceTaskLoader loader;
        switch (id) {
            case LOADER_FRIENDS:
                loader = new FacebookFriendsLoader(getActivity(), args);
                break;
            case LOADER_FOLLOW_USER:
                loader = new ChangeFollowStateLoader(getActivity(), args);
                break;
            default:
                throw new IllegalArgumentException("Wrong loader id");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult result) {
        // Results that arrive after the fragment lost its view are dropped, because every branch
        // below reads views through getView().
        if (isDetached() || isRemoving() || getView() == null) {
            return;
        }

        if (result.isSuccess()) {
            switch (loader.getId()) {
                case LOADER_FRIENDS:
                    getView().findViewById(R.id.friends_list_preloader).setVisibility(View.GONE);
                    onFriendsLoaded((List<User>) result.getData());
                    break;
                case LOADER_FOLLOW_USER:
                    getView().findViewById(R.id.friends_list_global_preloader).setVisibility(View.GONE);
                    // The follow loader is destroyed once handled, because onUserFollowChanged
                    // toggles the flag, and a second delivery of the same result would flip it
                    // back.
                    getLoaderManager().destroyLoader(LOADER_FOLLOW_USER);
                    onUserFollowChanged((String) result.getData());
                    break;
            }
        } else {
            // On either loader's failure, both preloaders are hidden only after the error dialog
            // closes, and only if the fragment is still valid then.
            handleLoaderError(loader, result, new OnCloseDialogListener() {
                @Override
                public void onCloseDialog(DialogFragment dialog) {
                    if (isFragmentValid()) {
                        getView().findViewById(R.id.friends_list_preloader).setVisibility(View.GONE);
                        getView().findViewById(R.id.friends_list_global_preloader).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskLoaderResult> loader) {
    }

    private void onFriendsLoaded(List<User> users) {
        // The first-login flag is cleared only after a successful friends load.
        if (PropertiesService.isFirstFacebookLogin()) {
            PropertiesService.setFirstFacebookLogin(false);
        }

        // The case-insensitive order matters later: shortcut symbols are collected in this order,
        // and onClick scrolls to the first match, which is then the first user of that letter,
        // e.g. "bob", "Alice", "carl" sorts to Alice, bob, carl.
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User lhs, User rhs) {
                return lhs.nickName.toLowerCase().compareTo(rhs.nickName.toLowerCase());
            }
        });

        // show user list
        ListView list = (ListView) getView().findViewById(R.id.friends_list);
        FriendsAdapter adapter = (FriendsAdapter) list.getAdapter();
        // The adapter's contents are replaced, not appended to, so a reload shows no duplicates.
        adapter.clearAndAddAll(users);

        // show empty list label
        getView().findViewById(R.id.friends_list_empty).setVisibility(users.size() == 0 ? View.VISIBLE : View.GONE);

        // reset shortcut panel
        ViewGroup shortcuts = (ViewGroup) getView().findViewById(R.id.friends_list_shortcuts);
        shortcuts.removeAllViews();

        if (users.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(shortcuts.getContext());

            // collect shortcuts
            ArrayList<String> symbols = new ArrayList<>(users.size());
            for (User user : users) {
                // Each distinct upper-cased first character is kept once, in sorted-list order.
                String symbol = String.valueOf(user.nickName.charAt(0)).toUpperCase();
                if (!symbols.contains(symbol)) {
                    symbols.add(symbol);
                }
            }

            // calculate how many shortcuts we can fit in panel
            final float DEFAULT_SHORTCUT_SIZE_DP = 30.0f;
            // Panel height in pixels divided by 30dp converted to pixels gives how many buttons
            // fit; e.g. 600px at density 2 gives 600 / 60 = 10, then two are held back for 8. If
            // the panel is not yet measured, the height is 0 and the floor of 4 applies.
            int shortcutButtonCount = (int) (shortcuts.getMeasuredHeight() / (getResources().getDisplayMetrics().density * DEFAULT_SHORTCUT_SIZE_DP));
            shortcutButtonCount = Math.max(4, shortcutButtonCount - 2);

            // remove shortcuts which panel can't handle
            while (shortcutButtonCount < symbols.size()) {
                int surplus = symbols.size() - shortcutButtonCount;
                int step = Math.max(2, symbols.size() / surplus);
                for (int i = symbols.size(); i > 0; i--) {
                    if (i % step == 0) {
                        symbols.remove(i - 1);
                        if (shortcutButtonCount >= symbols.size()) {
                            break;
                        }
                    }
                }
            }

            // show shortcut panel
            shortcuts.setVisibility(symbols.size() > 1 ? View.VISIBLE : View.GONE);

            // draw shortcuts
            for (String symbol : symbols) {
                View item = inflater.inflate(R.layout.list_shortcut, shortcuts, false);
                Button shortcut = (Button) item.findViewById(R.id.list_shortcut);
                shortcut.setText(symbol);
                // Every shortcut button shares this fragment's onClick, which tells them apart
                // only by their text.
                shortcut.setOnClickListener(this);
                shortcuts.addView(item);
            }
        }
    }

    /**
     * The row is found by the id the follow loader returns; if that user is no longer in the
     * adapter, nothing changes and no tab is notified. The flag is toggled, not set from the
     * request.
     */
    private void onUserFollowChanged(String userId) {
        ListView list = (ListView) getView().findViewById(R.id.friends_list);
        FriendsAdapter adapter = (FriendsAdapter) list.getAdapter();
        User user = adapter.getItemById(userId);
        if (user != null) {
            user.isFollowed = !user.isFollowed;
            adapter.notifyDataSetChanged();

            // notify profile and feed tabs
            FragmentActivity activity = getActivity();
            // Other tabs are told to refresh only when the host is a NavigationActivity.
            if (activity != null && activity instanceof NavigationActivity) {
                ((NavigationActivity) activity).sendActionToTab(NavigationActivity.PROFILE_TAB_ID, DynamicAction.ACTION_PROFILE_UPDATED);
                ((NavigationActivity) activity).sendActionToTab(NavigationActivity.FEED_TAB_ID, DynamicAction.ACTION_FEED_UPDATED);
            }
        }
    }

    // -- follow list
    private void changeFollowState(User user) {
        // show preloader
        getView().findViewById(R.id.friends_list_global_preloader).setVisibility(View.VISIBLE);

        // start loading
        Bundle params = new Bundle(2);
        params.putString("userId", user.id);
        // The request asks for the opposite of the user's current state; the result carries only
        // the user id back.
        params.putBoolean("follow", !user.isFollowed);
        // restartLoader makes each click run a new request with these params, even if the previous
        // follow loader still exists.
        getLoaderManager().restartLoader(LOADER_FOLLOW_USER, params, this);
    }

    // -- show user shortcut
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.list_shortcut:
                // Tapping the shortcut that is already selected does nothing.
                if (!v.isSelected()) {
                    // move to user with this shortcut symbol
                    ListView list = (ListView) getView().findViewById(R.id.friends_list);
                    FriendsAdapter adapter = (FriendsAdapter) list.getAdapter();

                    List<User> users = adapter.getItems();
                    String symbol = ((Button) v).getText().toString();
                    // Linear search for the first user whose first character matches ignoring
                    // case; selection and scrolling change only when a match is found.
                    for (int i = 0; i < users.size(); i++) {
                        String userSymbol = String.valueOf(users.get(i).nickName.charAt(0));
                        if (symbol.equalsIgnoreCase(userSymbol)) {
                            ViewGroup shortcuts = (ViewGroup) getView().findViewById(R.id.friends_list_shortcuts);
                            for (int j = 0; j < shortcuts.getChildCount(); j++) {
                                shortcuts.getChildAt(j).findViewById(R.id.list_shortcut).setSelected(false);
                            }
                            v.setSelected(true);
                            list.smoothScrollToPosition(i);
                            break;
                        }
                    }
                }
                break;
        }
    }

    // -- adapters
    private class FriendsAdapter extends BaseIdentifiableItemAdapter<User, String> implements View.OnClickListener {
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.friends_list_item, viewGroup, false);
                // The click listener is attached once, when the row view is first created;
                // recycled views keep it.
                view.findViewById(R.id.friends_list_item_follow).setOnClickListener(this);
            }

            User data = getItem(position);
            Button follow = ((Button) view.findViewById(R.id.friends_list_item_follow));
            // The position is stored on every bind because recycled rows change position, and the
            // shared onClick reads it to find the row's user.
            follow.setTag(position);
            follow.setSelected(data.isFollowed);
            follow.setText(data.isFollowed ? R.string.friends_list_unfollow : R.string.friends_list_follow);
            ((LoaderImageView) view.findViewById(R.id.friends_list_item_photo)).setImageSource(data);
            ((TextView) view.findViewById(R.id.friends_list_item_name)).setText(data.nickName);

            return view;
        }

        public void onClick(View v) {
            // change follow state of the selected friend
            User user = getItem((Integer) v.getTag());
            changeFollowState(user);
        }
    }

    // -- helper loaders
    private static class ChangeFollowStateLoader extends WebServiceTaskLoader<String> {
        private ChangeFollowStateLoader(Context context, Bundle params) {
            super(context, params);
        }

        @Override
        protected String onRequest(Bundle params) throws WebServiceException {
            // The user id is returned so onLoadFinished can find the matching row in the adapter.
            String userId = params.getString("userId");
            WebService.getInstance().followUser(userId, params.getBoolean("follow"));
            return userId;
        }
    }

    private static class FacebookFriendsLoader extends WebServiceTaskLoader<List<User>> {
        private FacebookFriendsLoader(Context c, Bundle params) {
            super(c, params);
        }

        @Override
        protected List<User> onRequest(Bundle params) throws WebServiceException {
            return WebService.getInstance().getFacebookFriends();
        }
    }
}
