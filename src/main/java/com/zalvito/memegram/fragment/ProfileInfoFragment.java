/*
 * Shows one user's profile: photo, nickname, counts of memes, followers and following, and a grid
 * of that user's memes. Details come from UserLoader, which is registered on the activity's
 * LoaderManager and can therefore outlive this fragment. onActivityCreated reuses that loader or
 * restarts it depending on which user it last fetched. Each completed load goes through
 * onUserDetailsLoaded, which stores userDetails, fills the header and fills MemesAdapter. The
 * indicator counts open list screens, and the edit and invite buttons open other screens. Each of
 * these is pushed under ProfileTabFragment.BACK_STACK_TAG. Follow toggling runs
 * ChangeFollowStateLoader and then reloads the details. ACTION_PROFILE_UPDATED from the tab
 * triggers a reload, or drops the cached loader if this fragment has no view.
 */
package com.zalvito.memegram.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvito.memegram.App;
import com.zalvito.memegram.R;
import com.zalvito.memegram.activity.LoginActivity;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.domain.User;
import com.zalvito.memegram.domain.UserDetails;
import com.zalvito.memegram.loader.ChangeFollowStateLoader;
import com.zalvito.memegram.service.PropertiesService;
import com.zalvito.memegram.service.WebService;
import com.zalvito.memegram.widget.BlockEventsTouchListener;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.view.LoaderImageView;
import com.pelderix.android.widget.BaseItemAdapter;

import java.util.List;

public class ProfileInfoFragment extends BaseWebFragment implements View.OnClickListener, DynamicAction, LoaderManager.LoaderCallbacks<TaskLoaderResult> {

    /**
     * Registered on the activity's LoaderManager, so this ID is shared at activity level and its
     * last result survives this fragment being replaced.
     */
    private static final int LOADER_USER_DETAILS = 30;
    /**
     * Unlike the details loader, this one lives on the fragment's own LoaderManager.
     */
    private static final int LOADER_FOLLOW_USER = 102;

    private User user;
    /**
     * Stays null until the first successful details load; the indicator click handlers are only
     * attached in onUserDetailsLoaded, so they never see it null.
     */
    private UserDetails userDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = (User) getArguments().getSerializable("user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_info, container, false);

        // The user normally comes from onCreate; if it is still missing, the arguments are read
        // again and then the user saved by PropertiesService is tried.
        if (user == null) {
            user = (User) getArguments().getSerializable("user");

            if (user == null){
                user = PropertiesService.restoreUser();

                if (user == null) {
                    // Without a user the bare layout is returned with no list adapter or
                    // listeners, and onActivityCreated skips loading.
                    return view;
                }
            }
        }

        ListView memesList = (ListView) view.findViewById(R.id.profile_info_meme_list);
        // The header must be added before setAdapter below; it also makes getAdapter return a
        // HeaderViewListAdapter, which onUserDetailsLoaded unwraps.
        memesList.addHeaderView(LayoutInflater.from(memesList.getContext()).inflate(R.layout.profile_info_header, memesList, false));

        view.findViewById(R.id.profile_info_global_preloader).setOnTouchListener(new BlockEventsTouchListener());

        View preloader = view.findViewById(R.id.profile_info_preloader);
        preloader.setOnTouchListener(new BlockEventsTouchListener());
        // The preloader is shown from the start because the details are loaded only after the view
        // exists.
        preloader.setVisibility(View.VISIBLE);

        view.findViewById(R.id.profile_info_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getView().findViewById(R.id.profile_info_preloader).setVisibility(View.VISIBLE);
                Bundle args = new Bundle(1);
                args.putString("userId", user.id);

                // restartLoader always fetches again, even when the cached result is for the same
                // user.
                getActivity().getSupportLoaderManager().restartLoader(LOADER_USER_DETAILS, args, ProfileInfoFragment.this);
            }
        });

        ((LoaderImageView) view.findViewById(R.id.profile_info_user_photo)).setImageSource(user);
        ((TextView) view.findViewById(R.id.profile_info_name)).setText(user.nickName);

        // Only on your own profile do exit, invite and edit work; another user's profile hides
        // them and may offer follow instead.
        if (user.isMyself) {
            view.findViewById(R.id.profile_info_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The session is ended before LoginActivity starts, and finish removes this
                    // activity so Back does not return to the signed-out profile.
                    WebService.getInstance().destroySession();
                    final FragmentActivity activity = getActivity();
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    activity.finish();
                }
            });
            view.findViewById(R.id.profile_info_invite_facebook).setOnClickListener(this);
            view.findViewById(R.id.profile_info_invite_email).setOnClickListener(this);
            view.findViewById(R.id.profile_info_edit).setOnClickListener(this);
        } else {
            view.findViewById(R.id.profile_info_exit).setVisibility(View.GONE);

            // The follow button gets a handler only for Facebook logins; its visibility and label
            // are set later in onUserDetailsLoaded.
            if (PropertiesService.isFacebookLogin()) {
                view.findViewById(R.id.profile_info_follow).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onChangeFollowUser();
                    }
                });
            }

            view.findViewById(R.id.profile_info_invite_facebook).setVisibility(View.GONE);
            view.findViewById(R.id.profile_info_invite_email).setVisibility(View.GONE);
            view.findViewById(R.id.profile_info_edit).setVisibility(View.GONE);
        }

        // The dimension is a half gap, because each column carries it on each inner side, so two
        // neighbours together make one full gap.
        int memeSpacing = getResources().getDimensionPixelSize(R.dimen.profile_memes_items_spacing_half) * 2;
        int memeSize = getResources().getDimensionPixelSize(R.dimen.profile_meme_icon_size);

        int maxContentWidth = getResources().getDisplayMetrics().widthPixels - (getResources().getDimensionPixelSize(R.dimen.base_content_offset) * 2);

        // Integer division sets how many icons of the base size fit. For example, a 1080px width
        // with a 16px offset gives 1048px; with a 200px icon that is 5 columns, and with an 8px
        // gap the icon size is (1048 - 4*8) / 5 = 203px.
        int columnsCount = maxContentWidth / memeSize;
        int imageSize = (maxContentWidth - (columnsCount - 1) * memeSpacing) / columnsCount;

        memesList.setAdapter(new MemesAdapter(columnsCount, imageSize));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a user, onCreateView left the view empty and there is nothing to load.
        if (user == null) {
            return;
        }

        // The preloader is shown again because this runs on every view creation, including a
        // return from the back stack.
        getView().findViewById(R.id.profile_info_preloader).setVisibility(View.VISIBLE);

        Bundle args = new Bundle(1);
        args.putString("userId", user.id);

        Loader loader = getActivity().getSupportLoaderManager().getLoader(LOADER_USER_DETAILS);
        // A cached loader is reused only if it last fetched this same user (IDs compared ignoring
        // case); otherwise it is restarted so another user's profile is not shown.
        if (loader != null && !((UserLoader) loader).userId.equalsIgnoreCase(user.id)) {
            getActivity().getSupportLoaderManager().restartLoader(LOADER_USER_DETAILS, args, this);
        } else {
            getActivity().getSupportLoaderManager().initLoader(LOADER_USER_DETAILS, args, this);
        }
    }

    @Override
    public void onClick(View v) {
        Fragment fragment;
        // One bundle serves every case; the invite and edit screens get it empty.
        Bundle args = new Bundle(2);
        switch (v.getId()) {
            case R.id.profile_indicator_memes:
                fragment = new UserMemesFragment();
                args.putSerializable("user", user);
                // Lists are sent as arrays, so the next screen starts from the data already loaded
                // here.
                args.putSerializable("memes", userDetails.memes.toArray(new Meme[userDetails.memes.size()]));
                break;
            case R.id.profile_indicator_followers:
                fragment = new UserFollowersFragment();
                args.putSerializable("user", user);
                args.putSerializable("users", userDetails.followers.toArray(new User[userDetails.followers.size()]));
                break;
            case R.id.profile_indicator_following:
                fragment = new UserFollowingFragment();
                args.putSerializable("user", user);
                args.putSerializable("users", userDetails.following.toArray(new User[userDetails.following.size()]));
                break;
            case R.id.profile_info_invite_facebook:
                fragment = new InviteFacebookFragment();
                break;
            case R.id.profile_info_invite_email:
                fragment = new InviteEmailFragment();
                break;
            case R.id.profile_info_edit:
                fragment = new ProfileEditFragment();
                break;
            default:
                return;
        }

        fragment.setArguments(args);

        // Tagging the transaction with BACK_STACK_TAG lets ProfileEditFragment and
        // ProfileTabFragment pop every profile sub-screen in one call.
        getFragmentManager().beginTransaction()
                .replace(R.id.profile_fragment_content, fragment)
                .addToBackStack(ProfileTabFragment.BACK_STACK_TAG)
                .commit();
    }

    @Override
    public boolean isSupportAction(int action) {
        switch (action) {
            case ACTION_PROFILE_UPDATED:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void takeAction(int action, Object... params) {
        // Without a view nothing can be refreshed, so the cached activity-level loader is
        // destroyed; the next onActivityCreated then starts a new request instead of reusing old
        // data.
        if (isDetached() || isRemoving() || getView() == null) {
            switch (action) {
                case ACTION_PROFILE_UPDATED:
                    getActivity().getSupportLoaderManager().destroyLoader(LOADER_USER_DETAILS);
                    break;
            }
        } else {
            switch (action) {
                case ACTION_PROFILE_UPDATED:
                    //profile and "me" were changed
                    getView().findViewById(R.id.profile_info_preloader).setVisibility(View.VISIBLE);
                    Bundle args = new Bundle(1);
                    args.putString("userId", user.id);
                    // restartLoader drops the cached result, because the server data has changed.
                    getActivity().getSupportLoaderManager().restartLoader(LOADER_USER_DETAILS, args, this);
                    break;
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_USER_DETAILS:
                return new UserLoader(getActivity(), args);
            case LOADER_FOLLOW_USER:
                return new ChangeFollowStateLoader(getActivity(), args);
            default:
                throw new IllegalArgumentException("Wrong loader id");
        }
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult result) {
        if (isDetached() || isRemoving() || getView() == null) {
            return;
        }

        // Both preloaders are hidden before the success or failure branch, so neither stays
        // visible whichever loader finished.
        getView().findViewById(R.id.profile_info_preloader).setVisibility(View.GONE);
        getView().findViewById(R.id.profile_info_global_preloader).setVisibility(View.GONE);

        if (result.isSuccess()) {
            switch (loader.getId()) {
                case LOADER_USER_DETAILS:
                    onUserDetailsLoaded((UserDetails) result.getData());
                    break;
                case LOADER_FOLLOW_USER:
                    // The follow loader is destroyed once its result is handled;
                    // onChangeFollowUser starts a new one for each click.
                    getLoaderManager().destroyLoader(LOADER_FOLLOW_USER);
                    onUserFollowChanged();
                    break;
                default:
                    break;
            }

        } else {
            // Closing the dialog hides both preloaders again, but only if the fragment is still
            // valid then.
            handleLoaderError(loader, result, new OnCloseDialogListener() {
                @Override
                public void onCloseDialog(DialogFragment dialog) {
                    if (isFragmentValid()) {
                        getView().findViewById(R.id.profile_info_preloader).setVisibility(View.GONE);
                        getView().findViewById(R.id.profile_info_global_preloader).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskLoaderResult> loader) {

    }

    private void onChangeFollowUser() {
        // The global preloader covers the whole screen while the follow state changes.
        View progress = getView().findViewById(R.id.profile_info_global_preloader);
        progress.setVisibility(View.VISIBLE);

        // The arguments are built from userDetails, so they describe the user shown here.
        getLoaderManager().restartLoader(LOADER_FOLLOW_USER, ChangeFollowStateLoader.createArguments(userDetails), this);
    }

    private void onUserDetailsLoaded(UserDetails userDetails) {
        this.userDetails = userDetails;
        // Loading your own profile also updates the app-wide current user, which
        // ProfileEditFragment reads.
        if (userDetails.isMyself) {
            App.setUser(userDetails);
        }
        View rootView = getView();

        rootView.findViewById(R.id.profile_indicator_memes).setOnClickListener(this);
        rootView.findViewById(R.id.profile_indicator_followers).setOnClickListener(this);
        rootView.findViewById(R.id.profile_indicator_following).setOnClickListener(this);

        ((LoaderImageView) rootView.findViewById(R.id.profile_info_user_photo)).setImageSource(userDetails);
        ((TextView) rootView.findViewById(R.id.profile_info_name)).setText(userDetails.nickName);
        ((TextView) rootView.findViewById(R.id.profile_memes_count)).setText(String.valueOf(userDetails.memes.size()));
        ((TextView) rootView.findViewById(R.id.profile_followers_count)).setText(String.valueOf(userDetails.followers.size()));
        ((TextView) rootView.findViewById(R.id.profile_following_count)).setText(String.valueOf(userDetails.following.size()));

        if (PropertiesService.isFacebookLogin()) {
            final TextView follow = (TextView) rootView.findViewById(R.id.profile_info_follow);
            // INVISIBLE rather than GONE hides the button on your own profile but keeps its space
            // in the layout.
            follow.setVisibility(userDetails.isMyself ? View.INVISIBLE : View.VISIBLE);
            follow.setText(userDetails.isFollowed ? R.string.friends_list_unfollow : R.string.friends_list_follow);
        }

        final ListView memesList = (ListView) rootView.findViewById(R.id.profile_info_meme_list);
        // The list's adapter is the header wrapper added in onCreateView, so the MemesAdapter is
        // taken from inside it.
        final MemesAdapter memesAdapter = (MemesAdapter) ((HeaderViewListAdapter) memesList.getAdapter()).getWrappedAdapter();
        memesAdapter.clearAndAddAll(userDetails.memes);
    }

    private void onUserFollowChanged() {
        // The state is flipped locally for immediate feedback; the details reload below then
        // replaces userDetails with what the server returns.
        userDetails.isFollowed = !userDetails.isFollowed;

        TextView follow = (TextView) getView().findViewById(R.id.profile_info_follow);
        follow.setText(userDetails.isFollowed ? R.string.friends_list_unfollow : R.string.friends_list_follow);

        NavigationActivity activityNav = (NavigationActivity) getActivity();
        // The feed tab is told to update because following someone changes what appears in the
        // feed.
        activityNav.sendActionToTab(NavigationActivity.FEED_TAB_ID, ACTION_FEED_UPDATED);

        getView().findViewById(R.id.profile_info_preloader).setVisibility(View.VISIBLE);

        Bundle args = new Bundle(1);
        args.putString("userId", user.id);
        getActivity().getSupportLoaderManager().restartLoader(LOADER_USER_DETAILS, args, this);
    }

    private static class UserLoader extends WebServiceTaskLoader<UserDetails> {

        /**
         * Read by onActivityCreated to tell which user the cached result belongs to; the
         * constructor, onRequest and onContentChanged each keep it in step with the latest
         * arguments.
         */
        private String userId;

        private UserLoader(Context context, Bundle args) {
            super(context, args);
            this.userId = args.getString("userId");
        }

        @Override
        protected UserDetails onRequest(Bundle args) throws Exception {
            this.userId = args.getString("userId");
            return WebService.getInstance().getUserDetails(userId);
        }

        @Override
        public void onContentChanged(Bundle args) {
            super.onContentChanged(args);
            this.userId = args.getString("userId");
        }
    }

    /**
     * Each list item is one row of memes; the flat meme list is cut into fixed-width Meme[] rows.
     */
    private class MemesAdapter extends BaseItemAdapter<Meme[]>
            implements View.OnClickListener {

        private final int columnsCount;
        private final int columnSize;

        private MemesAdapter(int columnsCount, int columnSize) {
            super();
            this.columnsCount = columnsCount;
            this.columnSize = columnSize;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // A new row holds one LoaderImageView per column, with IDs 1 to columnsCount;
                // recycled rows reuse these views as they are.
                LinearLayout holderView = new LinearLayout(parent.getContext());
                view = holderView;

                holderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                holderView.setOrientation(LinearLayout.HORIZONTAL);

                int spacing = getResources().getDimensionPixelSize(R.dimen.profile_memes_items_spacing_half);

                for (int i = 1; i <= columnsCount; i++) {
                    LoaderImageView imageHolder = new LoaderImageView(parent.getContext());
                    // View IDs start at 1 and are local to the row, so findViewById(i) finds
                    // column i, and onClick subtracts 1 to get the array index.
                    imageHolder.setId(i);
                    imageHolder.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageHolder.setDirectCacheAnyScale(true);
                    imageHolder.setOnClickListener(this);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(columnSize, columnSize);

                    // spacing only between neighbouring columns
                    params.setMargins((i > 1) ? spacing : 0, 0, (i < columnsCount) ? spacing : 0, 0);
                    holderView.addView(imageHolder, params);
                }
            }

            // The row's position is stored on the row view so the click handler can find the row
            // from the clicked image's parent.
            view.setTag(position);

            Meme[] memes = getItem(position);

            // Each row array has exactly columnsCount entries, so every column view is visited;
            // empty slots in the last row are made INVISIBLE so the other images keep their place.
            for (int i = 1; i <= memes.length; i++) {
                Meme meme = memes[i - 1];
                if (meme != null) {
                    LoaderImageView imageHolder = (LoaderImageView) view.findViewById(i);
                    imageHolder.setImageSource(meme);
                    imageHolder.setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(i).setVisibility(View.INVISIBLE);
                }
            }

            return view;
        }

        @Override
        public void onClick(View v) {
            // Example: clicking the image with ID 2 in the row tagged 3 selects getItem(3)[1].
            int position = (Integer) ((View) v.getParent()).getTag();
            int idx = v.getId() - 1;
            Meme meme = getItem(position)[idx];

            NavigationActivity activity = (NavigationActivity) getActivity();
            // The meme tab is activated first, then told to open the meme by its ID.
            activity.activateTab(NavigationActivity.MEME_TAB_ID);
            activity.sendActionToTab(NavigationActivity.MEME_TAB_ID, ACTION_OPEN_MEME, meme.id);
        }

        public void clearAndAddAll(List<Meme> memes) {
            // The row count rounds up. For example, 7 memes in 3 columns give ceil(7/3) = 3 rows,
            // and meme 6 lands at [2][0] with [2][1] and [2][2] left null. An empty list gives
            // zero rows.
            Meme[][] memesArr = new Meme[(int) Math.ceil(((float)memes.size()) / (float) columnsCount)][columnsCount];

            for (int i = 0; i < memes.size(); i++) {
                int row = i / columnsCount;
                int col = i % columnsCount;

                memesArr[row][col] = memes.get(i);
            }

            clearAndAddAll(memesArr);
        }
    }
}
