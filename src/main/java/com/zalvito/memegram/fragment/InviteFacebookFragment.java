/*
 * Shows the user's Facebook friends so they can send app requests to friends without a matching
 * account and follow or unfollow friends who have one. When the activity is created, the friends
 * loader fetches the server-side users linked to Facebook. Only after that succeeds does
 * loadFacebookFriends open the Facebook session if needed and request the Graph friend list.
 * onFacebookFriendsLoaded then matches each Graph user to a server user by Facebook id, sorts the
 * rows and builds the letter shortcut bar. A follow click runs the second loader, and on success
 * the row's cached follow flag is flipped.
 */
package com.zalvito.memegram.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvito.memegram.R;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.User;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.service.WebService;
import com.zalvito.memegram.widget.BlockEventsTouchListener;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.pelderix.android.support.fragment.AlertDialogFragment;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.util.ArrayHelper;
import com.pelderix.android.view.LoaderImageView;
import com.pelderix.android.widget.BaseItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callbacks for both loaders and as the click listener for the letter shortcut buttons
 * built in onFacebookFriendsLoaded.
 */
public class InviteFacebookFragment extends BaseWebFragment implements LoaderManager.LoaderCallbacks<TaskLoaderResult>, View.OnClickListener {

    /**
     * Loader ids; onCreateLoader and onLoadFinished both switch on these two values, so a new id
     * needs a case in each.
     */
    private final int LOADER_FRIENDS = 101;
    private final int LOADER_FOLLOW_USER = 102;

    /**
     * Server users returned by the friends loader. It is set before the Graph request starts, so
     * it is non-null whenever onFacebookFriendsLoaded iterates it.
     */
    private List<User> userFriends;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invite_facebook, null);

        // The full-screen overlay swallows touches, so the list and buttons cannot be used while a
        // follow request is running.
        view.findViewById(R.id.invite_facebook_global_preloader).setOnTouchListener(new BlockEventsTouchListener());

        view.findViewById(R.id.invite_facebook_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        final ListView listView = (ListView) view.findViewById(R.id.invite_facebook_list);
        // The adapter starts empty; later code gets it back from the list by casting getAdapter(),
        // so it must stay an InviteFriendsAdapter.
        listView.setAdapter(new InviteFriendsAdapter());

        view.findViewById(R.id.invite_facebook_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFacebookFriends();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This preloader stays visible until the Graph friends callback hides it, on both success
        // and error.
        getView().findViewById(R.id.invite_facebook_preloader).setVisibility(View.VISIBLE);
        // restartLoader discards any existing loader with this id, so each activity creation
        // starts a new server request instead of reusing an old result.
        getLoaderManager().restartLoader(LOADER_FRIENDS, null, this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (getActivity() != null) {
            // Forwards login results to the active session so that an openForRead started from
            // this fragment can finish and reach its status callback.
            Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        final WebServiceTaskLoader loader;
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
    public void onLoadFinished(final Loader<TaskLoaderResult> loader, final TaskLoaderResult result) {
        // Results can arrive after the view is gone; without this guard the getView() calls below
        // would fail.
        if (isDetached() || isRemoving() || getView() == null) {
            return;
        }

        if (result.isSuccess()) {
            // The finished loader is destroyed so that its result is not delivered a second time.
            getLoaderManager().destroyLoader(loader.getId());
            switch (loader.getId()) {
                case LOADER_FRIENDS:
                    // The cast matches FacebookFriendsLoader, whose result data is a List<User>.
                    userFriends = (List<User>) result.getData();
                    loadFacebookFriends();
                    break;
                case LOADER_FOLLOW_USER:
                    getView().findViewById(R.id.invite_facebook_global_preloader).setVisibility(View.GONE);
                    // The data is the user id returned by ChangeFollowStateLoader.
                    onUserFollowChanged((String) result.getData());
                    break;
            }
        } else {
            // A failed friends load leaves nothing to show, so closing the error closes the
            // screen. A failed follow keeps the list and only removes the overlay.
            final boolean shouldCloseFragment = loader.getId() != LOADER_FOLLOW_USER;
            handleLoaderError(loader, result, new OnCloseDialogListener() {
                @Override
                public void onCloseDialog(final DialogFragment dialog) {
                    if (isFragmentValid()) {
                        if (shouldCloseFragment) {
                            getFragmentManager().popBackStack();
                        } else {
                            getView().findViewById(R.id.invite_facebook_global_preloader).setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(final Loader<TaskLoaderResult> loader) {
    }

    /**
     * Collects the Facebook ids of checked rows and sends them as one app request. Only rows
     * without a server user show a checkbox. For example, ids 11 and 22 become the "to" value
     * "11,22".
     */
    private void inviteFacebookFriends() {
        final ListView listView = (ListView) getView().findViewById(R.id.invite_facebook_list);
        final BaseItemAdapter<Friend> friendsAdapter = (BaseItemAdapter<Friend>) listView.getAdapter();
        final ArrayList<String> friends = new ArrayList<>();
        for (final Friend friend : friendsAdapter.getItems()) {
            if (friend.selected) {
                friends.add(friend.id);
            }
        }

        if (friends.size() != 0) {
            final Bundle params = new Bundle();
            params.putString("message", getString(R.string.invite_facebook_message));
            params.putString("to", ArrayHelper.join(",", friends.toArray(new String[friends.size()])));
            new WebDialog.Builder(getActivity(), Session.getActiveSession(), "apprequests", params)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(final Bundle values, final FacebookException error) {
                            // The dialog can complete after the fragment has lost its view.
                            if (isDetached() || isRemoving() || getView() == null) {
                                return;
                            }

                            if (error != null) {
                                // A cancel by the user is ignored silently; any other Facebook
                                // error is shown.
                                if (!(error instanceof FacebookOperationCanceledException)) {
                                    AlertDialogFragment.createErrorDialog("Facebook", error.getMessage()).show(getFragmentManager(), "error");
                                }

                            } else {
                                // A sent request closes the screen.
                                getFragmentManager().popBackStack();
                            }
                        }
                    })
                    .build()
                    .show();
        } else {
            // With nothing checked, no dialog opens and a hint is shown.
            AlertDialogFragment.createMessageDialog(null, getString(R.string.invite_facebook_notselected)).show(getFragmentManager(), "message");
        }
    }

    /**
     * If the session is open, this requests the Graph friends. Otherwise it opens the session for
     * read, and its callback calls this method again once the state is opened. That second call
     * takes the first branch, so the re-entry happens only once per successful login. A closed
     * state closes the screen.
     */
    private void loadFacebookFriends() {

        if (Session.getActiveSession().isOpened()) {
            final Request request = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
                @Override
                public void onCompleted(final List<GraphUser> list, final Response response) {
                    if (isDetached() || isRemoving() || getView() == null) {
                        return;
                    }

                    // The preloader is hidden before branching, so it disappears on both the error
                    // path and the success path.
                    getView().findViewById(R.id.invite_facebook_preloader).setVisibility(View.GONE);
                    // A failed request has no list; like a failed friends load, it closes the screen.
                    if (response.getError() != null) {
                        AlertDialogFragment.createErrorDialog("Facebook", response.getError().getErrorMessage(), new OnCloseDialogListener() {
                            @Override
                            public void onCloseDialog(final DialogFragment dialog) {
                                getFragmentManager().popBackStack();
                            }
                        }).show(getFragmentManager(), "message");
                        return;
                    }
                    // The invite button appears only once there is a list to choose from.
                    getView().findViewById(R.id.invite_facebook_friends).setVisibility(View.VISIBLE);
                    onFacebookFriendsLoaded(list);
                }
            });
            final Bundle requestParameters = new Bundle();
            // Limits the Graph fields to what the rows use; the nested square picture object is
            // read in onFacebookFriendsLoaded.
            requestParameters.putString("fields", "id, username, name, picture.type(square)");
            request.setParameters(requestParameters);
            request.executeAsync();
        } else {
            try {
                Session.getActiveSession().openForRead(new Session.OpenRequest(this).setCallback(new Session.StatusCallback() {
                    @Override
                    public void call(final Session session, final SessionState state, final Exception exception) {
                        // Checks the activity rather than the view, because only the fragment
                        // manager is used below.
                        if (isDetached() || isRemoving() || getActivity() == null) {
                            return;
                        }

                        if (state.isClosed()) {
                            getFragmentManager().popBackStack();
                        } else if (state.isOpened()) {
                            loadFacebookFriends();
                        }
                    }
                }));
            } catch (Exception e) {
                // Any exception from opening the session is shown, and dismissing it closes the
                // screen.
                AlertDialogFragment.createErrorDialog("Facebook", e.getMessage(), new OnCloseDialogListener() {
                    @Override
                    public void onCloseDialog(final DialogFragment dialog) {
                        getFragmentManager().popBackStack();
                    }
                }).show(getFragmentManager(), "message");
            }
        }
    }

    /**
     * Each Graph user takes the first server user with an equal Facebook id, or null if none
     * matches. Null rows show a checkbox for inviting; matched rows show a follow button.
     */
    private void onFacebookFriendsLoaded(final List<GraphUser> fbUsers) {
        final ArrayList<Friend> friends = new ArrayList<>(fbUsers.size());
        for (final GraphUser fbUser : fbUsers) {
            final String fbUserId = fbUser.getId();
            User user = null;
            for (final User userFriend : userFriends) {
                if (userFriend.facebookId.equals(fbUserId)) {
                    user = userFriend;
                    break;
                }
            }

            // The avatar stays null if the picture JSON lacks "data"; optString yields an empty
            // string when "url" is missing.
            String pictureUrl = null;
            try {
                pictureUrl = ((JSONObject) fbUser.getProperty("picture")).getJSONObject("data").optString("url");
            } catch (JSONException ex) {
            }

            friends.add(new Friend(fbUserId, fbUser.getUsername(), fbUser.getName(), pictureUrl, user));
        }

        // The sort is case-insensitive by display name, so the first row of each starting letter
        // is where a shortcut scrolls to.
        Collections.sort(friends, new Comparator<Friend>() {
            @Override
            public int compare(final Friend lhs, final Friend rhs) {
                return lhs.name.toLowerCase().compareTo(rhs.name.toLowerCase());
            }
        });

        // clearAndAddAll replaces the rows, so a reload does not append duplicates.
        final ListView listView = (ListView) getView().findViewById(R.id.invite_facebook_list);
        ((BaseItemAdapter<Friend>) listView.getAdapter()).clearAndAddAll(friends);


        final ViewGroup shortcutsView = (ViewGroup) getView().findViewById(R.id.invite_facebook_shortcuts);
        // Old shortcut buttons are cleared so a reload does not stack a second set.
        shortcutsView.removeAllViews();
        if (friends.size() > 0) {
            final LayoutInflater inflater = LayoutInflater.from(shortcutsView.getContext());
            final ArrayList<String> shortcuts = new ArrayList<>(fbUsers.size());
            for (final Friend friend : friends) {
                // Letters are collected in sorted row order, each uppercase letter once, so the
                // shortcut list is already in display order.
                final String shortcut = String.valueOf(friend.name.charAt(0)).toUpperCase();
                if (!shortcuts.contains(shortcut)) {
                    shortcuts.add(shortcut);
                }
            }

            // Drop evenly spaced letters until the shortcuts fit into the available height
            final int maxFitItems = Math.max(4, (int) Math.floor(shortcutsView.getMeasuredHeight() / (getResources().getDisplayMetrics().density * 30)) - 2);
            // The fit limit allows 30dp per shortcut minus two slots and never goes below 4. For
            // example, a 600px bar at density 2 gives 600/60 = 10, minus 2 = 8. For 26 letters,
            // the factor is max(2, 26/18 = 1) = 2, and the first pass removes every second letter
            // from the end, leaving 13. The next pass (factor max(2, 13/5 = 2) = 2) removes five
            // more and stops at 8. Each pass removes at least one letter, so the loop ends.
            while (maxFitItems < shortcuts.size()) {
                final int factor = Math.max(2, shortcuts.size() / (shortcuts.size() - maxFitItems));
                // The loop walks downward so a removal never shifts the indices still to be
                // visited.
                for (int i = shortcuts.size(); i > 0; --i) {
                    if (i % factor == 0) {
                        shortcuts.remove(i - 1);

                        // This stops exactly at the limit instead of finishing the pass.
                        if (maxFitItems >= shortcuts.size()) {
                            break;
                        }
                    }
                }
            }


            // A single letter offers nothing to jump between, so the bar is shown only for two or
            // more.
            shortcutsView.setVisibility(shortcuts.size() > 1 ? View.VISIBLE : View.GONE);

            for (final String shortcut : shortcuts) {
                final View shortcutView = inflater.inflate(R.layout.list_shortcut, shortcutsView, false);
                final Button actionView = (Button) shortcutView.findViewById(R.id.list_shortcut);
                actionView.setText(shortcut);
                // The fragment's onClick handles these buttons by their shared id.
                actionView.setOnClickListener(this);

                shortcutsView.addView(shortcutView);
            }
        }
    }

    /**
     * Flips the cached follow flag instead of reloading the list, then notifies the profile and
     * feed tabs.
     */
    private void onUserFollowChanged(final String userId) {
        final ListView listView = (ListView) getView().findViewById(R.id.invite_facebook_list);
        final InviteFriendsAdapter friendsAdapter = (InviteFriendsAdapter) listView.getAdapter();
        final User user = friendsAdapter.getFriendUserById(userId);
        // Null when no row's server user has this id; nothing is changed then.
        if (user != null) {
            user.isFollowed = !user.isFollowed;
            friendsAdapter.notifyDataSetChanged();

            ((NavigationActivity) getActivity()).sendActionToTab(NavigationActivity.PROFILE_TAB_ID, DynamicAction.ACTION_PROFILE_UPDATED);
            ((NavigationActivity) getActivity()).sendActionToTab(NavigationActivity.FEED_TAB_ID, DynamicAction.ACTION_FEED_UPDATED);
        }
    }

    /**
     * Requests the opposite of the current flag. The flag itself only changes in
     * onUserFollowChanged after the server call succeeds. The overlay stays up until the result or
     * the error dialog removes it.
     */
    private void changeFollowState(final User user) {
        getView().findViewById(R.id.invite_facebook_global_preloader).setVisibility(View.VISIBLE);

        final Bundle args = new Bundle(2);
        args.putString("userId", user.id);
        args.putBoolean("follow", !user.isFollowed);
        getLoaderManager().restartLoader(LOADER_FOLLOW_USER, args, this);
    }

    /**
     * A tap on an unselected letter scrolls to the first row whose name starts with it, ignoring
     * case, and makes it the only selected letter. A tap on the selected letter does nothing.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.list_shortcut:
                if (!v.isSelected()) {
                    final ListView listView = (ListView) getView().findViewById(R.id.invite_facebook_list);
                    final BaseItemAdapter<Friend> friendsAdapter = (BaseItemAdapter<Friend>) listView.getAdapter();
                    final List<Friend> users = friendsAdapter.getItems();
                    final String shortcut = ((Button) v).getText().toString();
                    for (int i = 0; i < users.size(); ++i) {
                        final String code = String.valueOf(users.get(i).name.charAt(0));
                        if (shortcut.equalsIgnoreCase(code)) {
                            final ViewGroup shortcutsView = (ViewGroup) getView().findViewById(R.id.invite_facebook_shortcuts);
                            for (int j = 0; j < shortcutsView.getChildCount(); ++j) {
                                shortcutsView.getChildAt(j).findViewById(R.id.list_shortcut).setSelected(false);
                            }

                            v.setSelected(true);
                            listView.smoothScrollToPosition(i);
                            break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Wraps the server call returning users linked to Facebook; args are not used.
     */
    private static class FacebookFriendsLoader extends WebServiceTaskLoader<List<User>> {

        private FacebookFriendsLoader(final Context context, final Bundle args) {
            super(context, args);
        }

        @Override
        protected List<User> onRequest(final Bundle args) throws WebServiceException {
            return WebService.getInstance().getFacebookFriends();
        }
    }

    /**
     * Returns the user id so onLoadFinished knows which row to flip; it reads the keys written by
     * changeFollowState.
     */
    private static class ChangeFollowStateLoader extends WebServiceTaskLoader<String> {

        private ChangeFollowStateLoader(final Context context, final Bundle args) {
            super(context, args);
        }

        @Override
        protected String onRequest(final Bundle args) throws WebServiceException {
            final String userId = args.getString("userId");
            WebService.getInstance().followUser(userId, args.getBoolean("follow"));
            return userId;
        }
    }

    /**
     * Each row shows either a follow button (server user matched) or a selection checkbox (no
     * match). Both controls report back through this adapter, using the row position stored in
     * their tag.
     */
    private class InviteFriendsAdapter extends BaseItemAdapter<Friend> implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        /**
         * Linear search over the rows; rows without a server user are skipped.
         */
        public User getFriendUserById(final String userId) {
            for (final Friend friend : getItems()) {
                if (friend.user != null && friend.user.getId().equals(userId)) {
                    return friend.user;
                }
            }

            return null;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view;
            // Listeners are attached only when a row is inflated; recycled rows keep them, and the
            // tag set below points them at the current item.
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_facebook_item, parent, false);

                ((CheckBox) view.findViewById(R.id.invite_facebook_item_select)).setOnCheckedChangeListener(this);
                view.findViewById(R.id.invite_facebook_item_follow).setOnClickListener(this);
            } else {
                view = convertView;
            }

            final Friend item = getItem(position);
            ((TextView) view.findViewById(R.id.invite_facebook_item_nickname)).setText(item.nickname);
            ((TextView) view.findViewById(R.id.invite_facebook_item_name)).setText(item.name);
            ((LoaderImageView) view.findViewById(R.id.invite_facebook_item_photo)).setImageUrl(item.avatarUrl);
            final CheckBox selectionView = (CheckBox) view.findViewById(R.id.invite_facebook_item_select);
            final Button followView = (Button) view.findViewById(R.id.invite_facebook_item_follow);
            followView.setVisibility(item.user != null ? View.VISIBLE : View.GONE);
            selectionView.setVisibility(item.user != null ? View.GONE : View.VISIBLE);
            if (item.user != null) {
                // The position tag is refreshed on every bind so a recycled button acts on its
                // current row.
                followView.setTag(position);
                followView.setSelected(item.user.isFollowed);
                followView.setText(item.user.isFollowed ? R.string.friends_list_unfollow : R.string.friends_list_follow);
            } else {
                // The tag is set before setChecked. A recycled checkbox fires onCheckedChanged
                // when its state changes, and it must then write to this row, not the previous
                // one.
                selectionView.setTag(position);
                selectionView.setChecked(item.selected);
            }

            return view;
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // The tag holds the position set in getView.
            final Friend item = getItem((Integer) buttonView.getTag());
            item.selected = isChecked;
        }

        @Override
        public void onClick(final View v) {
            // Follow buttons are visible only for rows with a server user; this check guards the
            // tag lookup anyway.
            final Friend friend = getItem((Integer) v.getTag());
            if (friend.user != null) {
                changeFollowState(friend.user);
            }
        }
    }

    /**
     * One list row. id is the Facebook id used as an invite recipient, user is null when no server
     * account matched, and selected mirrors the checkbox.
     */
    private class Friend {
        private final String id;
        private final String nickname;
        private final String name;
        private final String avatarUrl;
        private final User user;
        private boolean selected;

        private Friend(final String id, final String nickname, final String name, final String url, final User user) {
            this.id = id;
            this.nickname = nickname;
            this.name = name;
            this.avatarUrl = url;
            this.user = user;
        }
    }
}
