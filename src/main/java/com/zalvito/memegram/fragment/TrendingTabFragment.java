/*
 * Shows a searchable, paged grid of trending memes and fetches each page in the background through
 * a single loader. loadMemes puts the page, keyword and reset flag into the loader arguments and
 * restarts the loader. TrendingMemesLoader calls the web service and wraps the page with that
 * flag. onLoadFinished clears the loading state and passes the page to onMemesLoaded, which either
 * replaces the adapter contents or appends to them. The paging fields are shared by scrolling,
 * resume, search and action handling, so that duplicate requests are skipped and an interrupted
 * load is reissued.
 */
package com.zalvito.memegram.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvito.memegram.App;
import com.zalvito.memegram.R;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.loader.ResettablePageList;
import com.zalvito.memegram.service.PropertiesService;
import com.zalvito.memegram.service.WebService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.view.LoaderImageView;
import com.pelderix.android.widget.BaseIdentifiableItemAdapter;

import java.util.Iterator;

/**
 * Trending screen which allows you to search trending memes using {@link WebService#getTrendingMemes(int, String)} call
 * @see WebService#getTrendingMemes(int, String)
 */
public class TrendingTabFragment extends BaseTabFragment implements DynamicAction, LoaderManager.LoaderCallbacks<TaskLoaderResult> {
	/**
	 * This loader id is used by restartLoader, getLoader, destroyLoader and onCreateLoader, so a
	 * new request replaces any running one.
	 */
	private static final int LOADER_TRENDING_MEMES = 101;
	
	/**
	 * The adapter is a field, so loaded memes survive the view being rebuilt by onCreateView.
	 */
	private final TrendingAdapter trendingAdapter = new TrendingAdapter();
	
	/**
	 * Both are computed once in onCreate from the screen width; columnCount also sets the scroll
	 * threshold.
	 */
	private int columnSize, columnCount;
	
	/**
	 * True from loadMemes until a load succeeds or its error dialog closes; while true, scrolling
	 * starts no new page.
	 */
	private boolean loadingMemes = false;
	/**
	 * The last page received; 0 means nothing has loaded yet, which onActivityCreated uses to
	 * start the first load.
	 */
	private int currentPage = 0;
	/**
	 * The page of the request in flight, kept so that onResume can reissue it.
	 */
	private int loadingPage = 1;
	/**
	 * Set false when the server reports the last page; loadMemes sets it back to true.
	 */
	private boolean hasPages = true;
	/**
	 * The current search text, sent with every request and put back into the search box when the
	 * view is rebuilt.
	 */
	private String keyword = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final int contentWidth = App.getAppResources().getDisplayMetrics().widthPixels -
				App.getAppResources().getDimensionPixelSize(R.dimen.base_content_offset);
		// Integer division. Example: 1080 px wide with a 40 px offset leaves 1040 px; 300 px items
		// give 3 columns, and with 10 px spacing columnSize is (1040 - 2*10)/3 = 340.
		columnCount = contentWidth /
				App.getAppResources().getDimensionPixelSize(R.dimen.trending_memes_item_width);
		// Height applied to each grid image in TrendingAdapter.getView: a column's share of the width
		// left between the columns' gaps.
		columnSize = (contentWidth - (columnCount - 1) * App.getAppResources()
				.getDimensionPixelSize(R.dimen.trending_memes_items_spacing)) / columnCount;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.tab_trending, container, false);
		// The profile button is shown only for Facebook logins, and it opens the profile tab with
		// a reset action.
		if (PropertiesService.isFacebookLogin()) {
			view.findViewById(R.id.trending_profile).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((NavigationActivity)getActivity()).activateTabWithAction(NavigationActivity.PROFILE_TAB_ID, ACTION_RESET_USER_PROFILE);
				}
			});
		} else {
			view.findViewById(R.id.trending_profile).setVisibility(View.GONE);
		}
		
		// Refresh reloads page 1 with whatever is in the box, even unchanged text, unlike the
		// search button.
		view.findViewById(R.id.trending_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final EditText searchTextView = (EditText) getView().findViewById(R.id.trending_keyword);
				final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before the reload so the grid is not covered.
				imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
				
				keyword = searchTextView.getText().toString();
				loadMemes(1, true);
			}
		});
		
		final PullToRefreshGridView listView = (PullToRefreshGridView) view.findViewById(R.id.trending_list);
		listView.setAdapter(trendingAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Meme meme = (Meme) parent.getItemAtPosition(position);
				getNavigationActivity().activateTabWithAction(NavigationActivity.MEME_TAB_ID, ACTION_OPEN_MEME, meme.id);
			}
		});
		// Only pull-down is enabled; the pull-up handler does the same thing.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // This check is needed because loadMemes uses getView() without a null check.
                if (getView() != null) {
                    loadMemes(1, true);
                }
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                if (getView() != null) {
				    loadMemes(1, true);
                }
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Loading starts when fewer than two rows remain unseen. With 3 columns the threshold
            // is 6: for 30 items, a load begins once firstVisibleItem + visibleItemCount exceeds
            // 24.
            private final int threshold = columnCount * 2;

	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem,
	                int visibleItemCount, int totalItemCount) {
	            // near the bottom and not loading more already? Load the next page
	            if (!loadingMemes && hasPages && totalItemCount > threshold && firstVisibleItem + visibleItemCount > totalItemCount - threshold) {
	                // Appends the next page and keeps the current items (reset false).
	                loadMemes(currentPage + 1, false);
	            }
	        }
	    });
		
		view.findViewById(R.id.trending_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final EditText searchTextView = (EditText) getView().findViewById(R.id.trending_keyword);
				final String searchText = searchTextView.getText().toString();
				// The case-insensitive match with the current keyword skips a search that would
				// repeat the last one.
				if (searchText.equalsIgnoreCase(TrendingTabFragment.this.keyword)) {
					return;
				}
				
				final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
				
				keyword = searchText;
				loadMemes(1, true);
			}
		});
		EditText searchView = (EditText) view.findViewById(R.id.trending_keyword);
		searchView.setText(keyword);
		// Search, Done, or an Enter key-down clicks the search button, so the same duplicate check
		// applies.
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				final boolean handled;
	            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
	                actionId == EditorInfo.IME_ACTION_DONE ||
	                (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	                getView().findViewById(R.id.trending_search).performClick();
	                handled = true;
	            } else {
	            	handled = false;
	            }
	            return handled;
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		// Only the very first load starts here; a rebuilt view whose data already loaded keeps its
		// items.
		if (!loadingMemes && currentPage == 0) {
			loadMemes(1, true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// A load was in progress when the fragment paused. It is reissued if its loader is gone or
		// cancelled, or the preloader is shown again on the new view if it is still running.
		if (loadingMemes) {
			final WebServiceTaskLoader loader = (WebServiceTaskLoader) getLoaderManager().getLoader(LOADER_TRENDING_MEMES);
			if (loader == null || loader.isCancelled()) {
				// With loadingPage == 1 the reissued first page replaces the grid instead of
				// appending to it.
				loadMemes(loadingPage, loadingPage == 1);
			} else if (loader.isLoading()) {
				getView().findViewById(R.id.trending_preloader).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean isSupportAction(int action) {
		// Only the trending-updated action is handled.
		return action == ACTION_TRENDING_UPDATED;
	}
	
	@Override
	public void takeAction(int action, Object... data) {
		switch (action) {
		case ACTION_TRENDING_UPDATED:
			// With a live view, reload from page 1. Otherwise drop the loader and reset paging, so
			// that onActivityCreated starts a fresh load for the next view.
			if (!isDetached() && getView() != null) {
				loadMemes(1, true);
			} else {
				getLoaderManager().destroyLoader(LOADER_TRENDING_MEMES);
				loadingMemes = false;
				currentPage = 0;
				hasPages = true;
			}
			break;
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		switch (id) {
		case LOADER_TRENDING_MEMES:
			return new TrendingMemesLoader(getActivity(), args);
		}
		// No other loader id is created by this fragment.
		throw new IllegalArgumentException("Unsupported loader: " + id);
	}
	
	@Override
	public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult result) {
		// On success the loader is destroyed so the LoaderManager does not deliver the same result
		// again, and the preloader is hidden if a view exists.
		if (result.isSuccess()) {
			loadingMemes = false;
			getLoaderManager().destroyLoader(loader.getId());
			if (getView() != null) {
				getView().findViewById(R.id.trending_preloader).setVisibility(View.GONE);
			}
			switch (loader.getId()) {
			case LOADER_TRENDING_MEMES:
				// The cast matches TrendingMemesLoader, the only loader created under this id.
				onMemesLoaded((ResettablePageList<Meme>) result.getData());
				break;
			}
		} else {
			// With a view, handleLoaderError reports the failure. loadingMemes stays true until
			// the dialog closes, so no scroll load starts meanwhile.
			if (getView() != null) {
				final int loaderId = loader.getId();
				handleLoaderError(loader, result, new OnCloseDialogListener() {
					
					@Override
					public void onCloseDialog(DialogFragment dialogFragment) {
						// If the fragment is gone but the activity still exists, only the loader
						// is destroyed, because there is no view to update.
						if (isFragmentValid()) {
							getLoaderManager().destroyLoader(loaderId);
							getView().findViewById(R.id.trending_preloader).setVisibility(View.GONE);
							if (loaderId == LOADER_TRENDING_MEMES) {
								((PullToRefreshGridView)getView().findViewById(R.id.trending_list)).onRefreshComplete();
								loadingMemes = false;
							}
						} else if (isActivityValid()) {
							getLoaderManager().destroyLoader(loaderId);
						}
					}
				});
			} else {
				// Without a view the failure is not shown; the state is cleared so a later load
				// can start.
				loadingMemes = false;
				getLoaderManager().destroyLoader(loader.getId());
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<TaskLoaderResult> loader) {
	}
	
	/**
	 * Needs a view, because the preloader is looked up without a null check. hasPages is set true
	 * so that a reset turns paging back on after the last page.
	 */
	private void loadMemes(int page, boolean reset) {
		loadingMemes = true;
        hasPages = true;
		getView().findViewById(R.id.trending_preloader).setVisibility(View.VISIBLE);
		
		final Bundle args = new Bundle(3);
		// Recorded before the restart so that onResume knows which page to reissue.
		loadingPage = page;
		args.putInt("page", page);
		args.putString("keyword", keyword);
		args.putBoolean("reset", reset);
		getLoaderManager().restartLoader(LOADER_TRENDING_MEMES, args, this);
	}
	
	private void onMemesLoaded(final ResettablePageList<Meme> result) {
		// Example: page 2 of 5 leaves hasPages true; page 5 of 5 sets it false and stops scroll
		// loading.
		hasPages = result.page.page < result.page.pages;
		currentPage = result.page.page;
		if (getView() != null) {
            PullToRefreshGridView listView = (PullToRefreshGridView) getView().findViewById(R.id.trending_list);
            listView.onRefreshComplete();
        }
        if (result.reset == false) { // When appending a page, drop leading items that are already shown
            // Only the leading run is scanned: the loop stops at the first meme the adapter lacks,
            // so repeats further down the page are kept.
            Iterator<Meme> i = result.page.items.iterator();
            while (i.hasNext()) {
                Meme meme = i.next();
                if (trendingAdapter.hasItemWithId(meme.id)) {
                    i.remove();
                } else {
                    break;
                }
            }
            trendingAdapter.addAll(result.page.items); // use default implementation (don't reset view)
        } else {
            if (getView() != null) {
                PullToRefreshGridView listView = (PullToRefreshGridView) getView().findViewById(R.id.trending_list);
                // The grid scrolls back to the top before its items are replaced, so the new first
                // page starts at the top; this is skipped when the grid is empty.
                if (listView.getRefreshableView().getAdapter().getCount() > 0) {
                    listView.getRefreshableView().setSelection(0);
                }
            }
            // The replacement runs later through scheduleTask; result is final so the runnable can
            // read it.
            scheduleTask(new Runnable() {
                @Override
                public void run() {
                    trendingAdapter.clearAndAddAll(result.page.items);
                }
            });
        }
	}
	
	 /** {@link WebService#getTrendingMemes(int, String)} call wrapper */
	private static class TrendingMemesLoader extends WebServiceTaskLoader<ResettablePageList<Meme>> {

        private TrendingMemesLoader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected ResettablePageList<Meme> onRequest(final Bundle args) throws WebServiceException {
            // Page defaults to 1 and reset to false; loadMemes always supplies the keyword.
            return new ResettablePageList<Meme>(
            		WebService.getInstance().getTrendingMemes(
            				args.getInt("page", 1),
                            args.getString("keyword")),
                    args.getBoolean("reset", false));
        }
    }
	
	/** Trending memes grid adapter */
	private class TrendingAdapter extends BaseIdentifiableItemAdapter<Meme, String> {

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final LoaderImageView imageView;
			// The height is set only on newly inflated rows. Recycled rows already have it, so
			// every image cell is columnSize tall.
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_item, parent, false);
				imageView = (LoaderImageView) view.findViewById(R.id.trending_item_picture);
				imageView.getLayoutParams().height = columnSize;
			} else {
				imageView = (LoaderImageView) view.findViewById(R.id.trending_item_picture);
			}
			
			final Meme item = getItem(position);
			imageView.setImageSource(item);
			
			return view;
		}
		
	}
	
	
}
