/*
 * Shows a paginated meme feed in a pull-to-refresh list and lets each row like, remove, re-create
 * from its blank, comment, share, download or open the author's profile. Every server call runs as
 * a LoaderManager loader; loadMemes restarts the feed loader, and onLoadFinished routes each
 * result by loader id to onMemesLoaded, onMemeUpdated, onMemeRemoved or onBlankMemeLoaded. The
 * fields loadingMemes, currentPage, loadingPage and hasPages are shared paging state: the scroll
 * listener reads them to decide when to fetch the next page, and onResume uses them to re-issue a
 * load that was interrupted. Other tabs reach this one through takeAction; without a view, the
 * feed state is reset so the next view creation reloads page 1.
 */
package com.zalvito.memegram.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvito.memegram.App;
import com.zalvito.memegram.R;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.loader.BlankMemeLoader;
import com.zalvito.memegram.loader.LikeMemeLoader;
import com.zalvito.memegram.loader.RemoveMemeLoader;
import com.zalvito.memegram.loader.ResettablePageList;
import com.zalvito.memegram.service.PropertiesService;
import com.zalvito.memegram.service.WebService;
import com.zalvito.memegram.widget.BaseMemeAdapter;
import com.zalvito.memegram.widget.BlockEventsTouchListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelderix.android.support.fragment.AlertDialogFragment;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.view.LoaderImageView;

import java.util.Iterator;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class FeedTabFragment extends BaseMemeTabFragment implements DynamicAction, LoaderManager.LoaderCallbacks<TaskLoaderResult> {

    /**
     * Separate ids let one LoaderManager keep the feed and the three action loaders apart;
     * onCreateLoader and onLoadFinished both switch on them, and onCreateLoader throws for any
     * other id.
     */
    private final int LOADER_FEED = 501;
    private final int LOADER_LIKE_MEME = 502;
    private final int LOADER_REMOVE_MEME = 503;
    private final int LOADER_BLANK_MEME = 504;

    private PrettyTime prettyTime;

    /**
     * Height in pixels given to each row's meme image: screen width minus base_content_offset on
     * both sides, e.g. 1080 - 2 * 16 = 1048.
     */
    private int imageSize;

    /**
     * Created with the fragment rather than the view, so loaded items outlive view recreation and
     * are reattached in onCreateView.
     */
    private FeedAdapter feedAdapter = new FeedAdapter();
    /**
     * True from loadMemes until a feed result arrives or its error dialog closes; while set, the
     * scroll listener requests no further pages.
     */
    private boolean loadingMemes = false;
    /**
     * Page number of the last delivered feed page; 0 means nothing is loaded yet, which is what
     * onActivityCreated checks to start the first load.
     */
    private int currentPage = 0;
    /**
     * Page of the most recent feed request, kept so onResume can ask for the same page again.
     */
    private int loadingPage = 1;
    /**
     * Turns false once the server reports the last page; loadMemes sets it back to true on every
     * request.
     */
    private boolean hasPages = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relative times such as each row's added time are formatted in the language named by the
        // locale_language resource.
        prettyTime = new PrettyTime(new Locale(App.getResourceString(R.string.locale_language)));
        imageSize = App.getAppResources().getDisplayMetrics().widthPixels - 2 * App.getAppResources().getDimensionPixelSize(R.dimen.base_content_offset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tab_feed, container, false);

        // Swallowing touches on the global preloader stops rows from being tapped while a like,
        // remove or blank loader is running.
        layout.findViewById(R.id.feed_global_preloader).setOnTouchListener(new BlockEventsTouchListener());

        // The profile shortcut exists only for Facebook logins; it switches to the profile tab
        // with a reset action, otherwise the button is removed from the layout.
        if (PropertiesService.isFacebookLogin()) {
            layout.findViewById(R.id.feed_profile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NavigationActivity) getActivity()).activateTabWithAction(NavigationActivity.PROFILE_TAB_ID, ACTION_RESET_USER_PROFILE);
                }
            });
        } else {
            layout.findViewById(R.id.feed_profile).setVisibility(View.GONE);
        }

        layout.findViewById(R.id.feed_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual refresh reloads page 1 with reset, exactly like pull-to-refresh below.
                loadMemes(1, true);
            }
        });

        final PullToRefreshListView list = (PullToRefreshListView) layout.findViewById(R.id.feed_list);
        list.setAdapter(feedAdapter);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(getActivity(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                loadMemes(1, true);
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Number of rows from the end of the list at which the next page is requested.
            private final int threshold = 3;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 20 items, first visible 15, 3 visible gives 18 > 17, so page
                // currentPage + 1 is requested; totalItemCount must exceed 3, so a list that short
                // never pages.
                if (!loadingMemes && hasPages && totalItemCount > threshold && firstVisibleItem + visibleItemCount > totalItemCount - threshold) {
                    loadMemes(currentPage + 1, false);
                }
            }
        });

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Loads only on first creation; a recreated view with pages already loaded keeps the
        // adapter contents instead of reloading.
        if (!loadingMemes && currentPage == 0) {
            loadMemes(1, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A feed load that was pending when the fragment paused is resumed: if its loader is gone
        // or cancelled the same page is requested again (reset only for page 1), and if it is
        // still running the preloader is shown on this view.
        if (loadingMemes) {
            WebServiceTaskLoader loader = (WebServiceTaskLoader) getLoaderManager().getLoader(LOADER_FEED);
            if (loader == null || loader.isCancelled()) {
                loadMemes(loadingPage, loadingPage == 1);
            } else if (loader.isLoading()) {
                getView().findViewById(R.id.feed_preloader).setVisibility(View.VISIBLE);
            }
        } else {
            // With no load pending, only the list versus empty-content state is synced with what
            // the adapter holds.
            validateNoMemes(feedAdapter.getCount() > 0);
        }
    }

    @Override
    public boolean isSupportAction(int action) {
        // Only these two actions are handled; takeAction ignores any other action.
        return action == ACTION_FEED_UPDATED || action == ACTION_MEME_UPDATED;
    }

    @Override
    public void takeAction(int action, Object... args) {
        // With no view, loadMemes cannot run because it touches getView(). ACTION_FEED_UPDATED therefore
        // only clears the paging state and drops the feed loader. currentPage 0 then makes
        // onActivityCreated load page 1 once the view exists.
        if (isDetached() || isRemoving() || getView() == null) {
            switch (action) {
                case ACTION_FEED_UPDATED:
                    loadingMemes = false;
                    hasPages = true;
                    currentPage = 0;
                    getLoaderManager().destroyLoader(LOADER_FEED);
                    break;
                case ACTION_MEME_UPDATED: {
                    // Updating a row needs only the adapter, so it works without a view.
                    onMemeUpdated((Meme) args[0]);
                }
                break;
            }
        } else {
            switch (action) {
                case ACTION_FEED_UPDATED:
                    // With a view present, the feed is reloaded from page 1 and replaces the
                    // current items.
                    loadMemes(1, true);
                    break;
                case ACTION_MEME_UPDATED: {
                    onMemeUpdated((Meme) args[0]);
                }
                break;
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        WebServiceTaskLoader loader;
        switch (id) {
            case LOADER_FEED:
                // Each loader receives the argument bundle passed to restartLoader, e.g. the page
                // and reset flag from loadMemes.
                loader = new FeedLoader(getActivity(), args);
                break;
            case LOADER_LIKE_MEME:
                loader = new LikeMemeLoader(getActivity(), args);
                break;
            case LOADER_REMOVE_MEME:
                loader = new RemoveMemeLoader(getActivity(), args);
                break;
            case LOADER_BLANK_MEME:
                loader = new BlankMemeLoader(getActivity(), args);
                break;
            default:
                throw new IllegalArgumentException("Wrong loader id");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult result) {
        if (result.isSuccess()) {
            // Only the feed loader clears loadingMemes, so a like, remove or blank result leaves a
            // pending feed request guarded and its preloader shown.
            if (loader.getId() == LOADER_FEED) {
                loadingMemes = false;
            }
            // Destroying a finished loader keeps LoaderManager from delivering the same result
            // again when the fragment is re-attached.
            getLoaderManager().destroyLoader(loader.getId());
            if (getView() != null) {
                // The bottom preloader stays visible only if a feed request is still pending, e.g.
                // when a like result arrives during a page load.
                getView().findViewById(R.id.feed_preloader).setVisibility(loadingMemes ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.feed_global_preloader).setVisibility(View.GONE);
            }

            switch (loader.getId()) {
                case LOADER_FEED:
                    // The feed loader always produces a ResettablePageList, which carries the page
                    // data plus the reset flag of its request.
                    onMemesLoaded((ResettablePageList<Meme>) result.getData());
                    break;
                case LOADER_LIKE_MEME:
                    onMemeUpdated((Meme) result.getData());
                    break;
                case LOADER_REMOVE_MEME:
                    onMemeRemoved();
                    break;
                case LOADER_BLANK_MEME:
                    onBlankMemeLoaded((BlankMemeLoader.BlankResult) result.getData());
                    break;
            }
        } else {
            // On failure with a usable fragment, handleLoaderError shows the error and the cleanup
            // waits for the dialog to close, where the fragment's validity is checked again before
            // the view is touched.
            if (isFragmentValid()) {
                final int loaderId = loader.getId();
                handleLoaderError(loader, result, new OnCloseDialogListener() {
                    @Override
                    public void onCloseDialog(DialogFragment dialogFragment) {
                        if (isFragmentValid()) {
                            getLoaderManager().destroyLoader(loaderId);
                            getView().findViewById(R.id.feed_global_preloader).setVisibility(View.GONE);
                            getView().findViewById(R.id.feed_preloader).setVisibility(View.GONE);
                            // A failed feed load also stops the pull-to-refresh animation and
                            // clears loadingMemes, so scrolling or refreshing can request again.
                            if (loaderId == LOADER_FEED) {
                                ((PullToRefreshListView) getView().findViewById(R.id.feed_list)).onRefreshComplete();
                                loadingMemes = false;
                            }
                        } else if (isActivityValid()) {
                            getLoaderManager().destroyLoader(loaderId);
                        }
                    }
                });
            } else {
                // Clearing loadingMemes here means onResume will not re-issue the request and only
                // updates the empty state.
                loadingMemes = false;
                if (isActivityValid()) {
                    getLoaderManager().destroyLoader(loader.getId());
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskLoaderResult> loader) {

    }

    /**
     * Needs a view, since it dereferences getView(); callers without one reset the paging fields
     * instead.
     */
    private void loadMemes(int page, boolean reset) {
        loadingMemes = true;
        hasPages = true;
        getView().findViewById(R.id.feed_preloader).setVisibility(View.VISIBLE);
        Bundle args = new Bundle(2);

        // The "page" and "reset" keys are read by FeedLoader.onRequest, which defaults them to 1
        // and false.
        loadingPage = page;
        args.putInt("page", page);
        args.putBoolean("reset", reset);
        // restartLoader replaces any feed request still running, so only the latest page request
        // delivers its result.
        getLoaderManager().restartLoader(LOADER_FEED, args, this);
    }

    private void onMemesLoaded(final ResettablePageList<Meme> result) {
        loadingMemes = false;
        // Example: page 2 of 5 keeps hasPages true; page 5 of 5 sets it false and the scroll
        // listener stops requesting.
        hasPages = result.page.page < result.page.pages;
        currentPage = result.page.page;
        boolean hasMemes;

        if (getView() != null) {
            PullToRefreshListView list = (PullToRefreshListView) getView().findViewById(R.id.feed_list);
            list.onRefreshComplete();
        }

        // An appended page can start with memes already in the feed, e.g. when new memes were
        // posted and shifted the server pages.
        if (!result.reset) {
            // Drop leading items that are already shown
            Iterator<Meme> it = result.page.items.iterator();
            // Only leading duplicates are removed: for [A, B, C, D] with A and B already shown, C
            // and D are appended, and a later duplicate after C would be kept. The page's own list
            // is edited in place.
            while (it.hasNext()) {
                Meme meme = it.next();
                if (!feedAdapter.hasItemWithId(meme.id)) {
                    break;
                } else {
                    it.remove();
                }
            }

            feedAdapter.addAll(result.page.items);
            // Emptiness is judged on the whole adapter, since the appended page may have been all
            // duplicates.
            hasMemes = feedAdapter.getCount() != 0;
        } else {
            // On reset the adapter is about to be replaced, so emptiness depends on the new page
            // alone.
            hasMemes = result.page.items.size() != 0;
            if (getView() != null) {
                PullToRefreshListView list = (PullToRefreshListView) getView().findViewById(R.id.feed_list);
                // Scrolls the list back to the top so the fresh page 1 is shown from its start.
                list.getRefreshableView().setSelection(0);
            }

            scheduleTask(new Runnable() {
                @Override
                public void run() {
                    // The whole adapter content is replaced, dropping every previously loaded
                    // page.
                    feedAdapter.clearAndAddAll(result.page.items);
                }
            });
        }

        if (getView() != null) {
            validateNoMemes(hasMemes);
        }
    }

    /**
     * Needs a view. Shows either the list or the empty-content area, and for Facebook logins an
     * empty feed also gets a friends list.
     */
    private void validateNoMemes(boolean hasMemes) {
        getView().findViewById(R.id.feed_list).setVisibility(hasMemes ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.feed_empty_content).setVisibility(!hasMemes ? View.VISIBLE : View.GONE);
        if (!hasMemes && PropertiesService.isFacebookLogin()) {
            Fragment f = getChildFragmentManager().findFragmentByTag("friendsList");

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            // Any existing friends list is removed before the replace, so each call installs a new
            // FriendsListFragment under the same tag.
            if (f != null) {
                ft.remove(f);
            }
            ft.replace(R.id.feed_friends_content, new FriendsListFragment(), "friendsList");

            ft.commit();
        }
    }

    private void onMemeUpdated(Meme meme) {
        int index = feedAdapter.getItemIndexById(meme.id);
        // A negative index means the meme is not in this feed, and the update is ignored.
        if (index >= 0) {
            feedAdapter.setItem(index, meme);
        }
    }

    /**
     * After a removal the profile and trending tabs are told to refresh through a scheduled task,
     * since they may list the removed meme too.
     */
    private void onMemeRemoved() {
        scheduleTask(new Runnable() {
            @Override
            public void run() {
                NavigationActivity activity = getNavigationActivity();
                activity.sendActionToTab(NavigationActivity.PROFILE_TAB_ID, ACTION_PROFILE_UPDATED);
                activity.sendActionToTab(NavigationActivity.TRENDING_TAB_ID, ACTION_TRENDING_UPDATED);
            }
        });
        // With a view the feed reloads from page 1; without one the paging state is reset so
        // onActivityCreated loads page 1 later.
        if (getView() != null) {
            loadMemes(1, true);
        } else {
            loadingMemes = false;
            hasPages = true;
            currentPage = 0;
        }
    }

    /**
     * Opens the create tab with an edit action carrying the downloaded blank's image path and id;
     * nothing happens if the view is already gone.
     */
    private void onBlankMemeLoaded(final BlankMemeLoader.BlankResult result) {
        if (getView() != null) {
            scheduleTask(new Runnable() {
                @Override
                public void run() {
                    NavigationActivity activity = getNavigationActivity();
                    activity.activateTab(NavigationActivity.CREATE_TAB_ID);
                    activity.sendActionToTab(NavigationActivity.CREATE_TAB_ID, ACTION_EDIT_MEME, result.imagePath, result.blankId);
                }
            });
        }
    }

    /**
     * requestFacebookLoginState gates the like; the global preloader then blocks touches until
     * onLoadFinished hides it, and the loader's returned meme updates the row through
     * onMemeUpdated.
     */
    private void onChangeLikeMeme(Meme meme) {
        if (requestFacebookLoginState()) {
            getView().findViewById(R.id.feed_global_preloader).setVisibility(View.VISIBLE);
            getLoaderManager().restartLoader(LOADER_LIKE_MEME, LikeMemeLoader.createArguments(meme), this);
        }
    }

    private void onReCreateMeme(Meme meme) {
        if (requestFacebookLoginState()) {
            // A meme without a blank URL cannot be re-created, so a message dialog is shown and no
            // loader is started.
            if (meme.blank == null || meme.blank.url == null || meme.blank.url.length() == 0) {
                AlertDialogFragment.createMessageDialog("Missing data", "No original meme image provided by server.\nPlease contact Memegram support.").show(getFragmentManager(), "message");
            } else {
                getView().findViewById(R.id.feed_global_preloader).setVisibility(View.VISIBLE);
                getLoaderManager().restartLoader(LOADER_BLANK_MEME, BlankMemeLoader.createArguments(meme), this);
            }
        }
    }

    /**
     * The inherited onRemoveMeme decides when the given runnable runs; the runnable shows the
     * global preloader and starts the remove loader, which needs FeedTabFragment.this as its
     * callbacks inside the anonymous class.
     */
    private void onRemoveMeme(final Meme meme) {
        onRemoveMeme(new Runnable() {
            @Override
            public void run() {
                getView().findViewById(R.id.feed_global_preloader).setVisibility(View.VISIBLE);
                getLoaderManager().restartLoader(LOADER_REMOVE_MEME, RemoveMemeLoader.createArguments(meme), FeedTabFragment.this);
            }
        });
    }

    /**
     * Rows are recycled: click listeners are set once at inflation, while every bind rewrites
     * content and the position tags, so onClick always maps a button to the item currently shown
     * in that row.
     */
    private class FeedAdapter extends BaseMemeAdapter implements View.OnClickListener {

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            if (itemView == null) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item, parent, false);
                // The image height is set only when a row is inflated, since imageSize does not
                // change afterwards.
                itemView.findViewById(R.id.feed_item_meme_image).getLayoutParams().height = imageSize;

                itemView.findViewById(R.id.feed_item_like).setOnClickListener(this);
                itemView.findViewById(R.id.feed_item_comment).setOnClickListener(this);
                itemView.findViewById(R.id.feed_item_recreate).setOnClickListener(this);
                itemView.findViewById(R.id.feed_item_share).setOnClickListener(this);
                itemView.findViewById(R.id.feed_item_download).setOnClickListener(this);
                itemView.findViewById(R.id.feed_item_remove).setOnClickListener(this);
                itemView.findViewById(R.id.feed_item_user_photo).setOnClickListener(this);
                itemView.findViewById(R.id.feed_item_nickname).setOnClickListener(this);
            }

            Meme meme = getItem(position);

            ((LoaderImageView) itemView.findViewById(R.id.feed_item_user_photo)).setImageSource(meme.user);
            ((LoaderImageView) itemView.findViewById(R.id.feed_item_meme_image)).setImageSource(meme);

            ((TextView) itemView.findViewById(R.id.feed_item_nickname)).setText(meme.user.displayName);
            ((TextView) itemView.findViewById(R.id.feed_item_time)).setText(prettyTime.format(meme.added));

            TextView memeTitle = ((TextView) itemView.findViewById(R.id.feed_item_title));
            // Only a null title hides the title view; an empty string keeps it visible with no
            // text.
            memeTitle.setVisibility(meme.title == null ? View.GONE : View.VISIBLE);
            memeTitle.setText(meme.title);

            //likes
            TextView likes = ((TextView) itemView.findViewById(R.id.feed_item_liked_users));
            updateLikes(meme, likes);

            //comments
            TextView comments = ((TextView) itemView.findViewById(R.id.feed_item_comments));
            updateComments(meme, comments);

            //like button
            Button likeButton = (Button) itemView.findViewById(R.id.feed_item_like);
            // Position tags must be rewritten on every bind because a recycled row may now show a
            // different item.
            likeButton.setTag(position);
            likeButton.setSelected(meme.liked);
            // The like button text and selected state follow meme.liked, so after a like result
            // the row flips between like and dislike.
            likeButton.setText(meme.liked ? R.string.feed_item_dislike : R.string.feed_item_like);

            //comment button
            itemView.findViewById(R.id.feed_item_comment).setTag(position);

            //re-create meme button
            itemView.findViewById(R.id.feed_item_recreate).setTag(position);

            //share button
            itemView.findViewById(R.id.feed_item_share).setTag(position);

            //download button
            itemView.findViewById(R.id.feed_item_download).setTag(position);

            //remove button
            View remove = itemView.findViewById(R.id.feed_item_remove);
            // The remove button is shown only on the user's own memes.
            remove.setVisibility(meme.user.isMyself ? View.VISIBLE : View.GONE);
            remove.setTag(position);

            //profile click
            itemView.findViewById(R.id.feed_item_user_photo).setTag(position);
            itemView.findViewById(R.id.feed_item_nickname).setTag(position);

            return itemView;
        }

        @Override
        public void onClick(View view) {
            // The tag set in getView is the row position, which selects the meme the tapped button
            // belongs to.
            final Meme meme = getItem((Integer) view.getTag());

            switch (view.getId()) {
                case R.id.feed_item_user_photo:
                case R.id.feed_item_nickname:
                    onProfileOpen(meme.user);
                    break;
                case R.id.feed_item_download:
                    onDownloadMeme(meme);
                    break;
                case R.id.feed_item_remove:
                    onRemoveMeme(meme);
                    break;
                case R.id.feed_item_like:
                    onChangeLikeMeme(meme);
                    break;
                case R.id.feed_item_comment:
                    onCommentMeme(meme);
                    break;
                case R.id.feed_item_recreate:
                    onReCreateMeme(meme);
                    break;
                case R.id.feed_item_share:
                    onShareMeme(meme);
                    break;
            }

        }
    }

    /**
     * Static, so the loader holds no reference to the fragment; it fetches one page from
     * WebService and wraps it with the reset flag so onMemesLoaded knows whether to append or
     * replace.
     */
    private static class FeedLoader extends WebServiceTaskLoader<ResettablePageList<Meme>> {


        public FeedLoader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected ResettablePageList<Meme> onRequest(Bundle args) throws WebServiceException {
            return new ResettablePageList<>(WebService.getInstance().getMemes(args.getInt("page", 1)), args.getBoolean("reset", false));
        }
    }
}
