/*
 * Shows one meme in a tab and runs the actions a user can take on it: follow its author, like it,
 * remake it from its blank image, remove it, download, comment and share. Every server call is a
 * loader with its own id. Its button shows the shared preloader, onCreateLoader builds the loader
 * for that id, and onLoadFinished sends the result to a handler. Each handler updates the view and
 * tells other tabs through NavigationActivity. The field memeId comes in through takeAction, and
 * meme holds the last loaded result, which the click handlers read.
 */
package com.zalvito.memegram.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvito.memegram.R;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.Comment;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.loader.BlankMemeLoader;
import com.zalvito.memegram.loader.ChangeFollowStateLoader;
import com.zalvito.memegram.loader.LikeMemeLoader;
import com.zalvito.memegram.loader.MemeLoader;
import com.zalvito.memegram.loader.RemoveMemeLoader;
import com.zalvito.memegram.service.PropertiesService;
import com.zalvito.memegram.util.HtmlUtils;
import com.zalvito.memegram.widget.BlockEventsTouchListener;
import com.pelderix.android.support.fragment.AlertDialogFragment;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.util.ArrayHelper;
import com.pelderix.android.view.LoaderImageView;

import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class MemeDetailsTabFragment extends BaseMemeTabFragment implements DynamicAction, View.OnClickListener, LoaderManager.LoaderCallbacks<TaskLoaderResult> {

	/**
	 * Each id picks a loader class in onCreateLoader and a result handler in onLoadFinished, so
	 * the ids must stay distinct and both switches must list the same set.
	 */
	private static final int LOADER_MEME = 101;
	private static final int LOADER_FOLLOW_USER = 102;
	private static final int LOADER_LIKE_MEME = 103;
	private static final int LOADER_BLANK_MEME = 104;
	private static final int LOADER_REMOVE_MEME = 105;
	/**
	 * Set only by ACTION_OPEN_MEME. Loading needs this id and an attached activity, so it starts
	 * from whichever of takeAction and onActivityCreated comes second.
	 */
	private String memeId;
	/**
	 * Null before the first result and during every reload. When a load fails, the error handler
	 * uses null to decide to leave the tab instead of only hiding the preloader.
	 */
	private Meme meme;
	private boolean pendingFacebookRequest = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.tab_meme_details, container, false);

		// The preloader covers the content while a request runs and swallows touches, so buttons
		// under it cannot start a second request.
		view.findViewById(R.id.meme_details_preloader).setOnTouchListener(new BlockEventsTouchListener());
		// Without Facebook login the profile button is hidden and the follow button gets no
		// listener; onMemeLoaded sets the follow button's text under the same check.
		if (PropertiesService.isFacebookLogin()) {
			view.findViewById(R.id.meme_details_profile).setOnClickListener(this);
			view.findViewById(R.id.meme_details_follow).setOnClickListener(this);
		} else {
			view.findViewById(R.id.meme_details_profile).setVisibility(View.GONE);
		}
		view.findViewById(R.id.meme_details_refresh).setOnClickListener(this);
		view.findViewById(R.id.meme_details_download).setOnClickListener(this);
		view.findViewById(R.id.meme_details_remove).setOnClickListener(this);
		ViewGroup.LayoutParams params = view.findViewById(R.id.meme_details_meme_image).getLayoutParams();
		// The image height is the screen width minus the content offset on both sides, for example
		// 1080 - 2 * 16 = 1048 pixels.
		params.height = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.base_content_offset) * 2;
		view.findViewById(R.id.meme_details_like).setOnClickListener(this);
		view.findViewById(R.id.meme_details_comment).setOnClickListener(this);
		view.findViewById(R.id.meme_details_recreate).setOnClickListener(this);
		view.findViewById(R.id.meme_details_share).setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// An id delivered by takeAction before the activity existed is loaded here.
		if (memeId != null) {
			loadMemeDetails();
		}
	}

	@Override
	public boolean isSupportAction(int actionId) {
		return actionId == ACTION_OPEN_MEME || actionId == ACTION_MEME_UPDATED;
	}

	@Override
	public void takeAction(int actionId, Object... data) {
		switch (actionId) {
			case ACTION_OPEN_MEME :
				memeId = (String) data[0];

				// When the fragment is not attached only the id is kept, and onActivityCreated
				// loads it later.
				if (!(isDetached() || isRemoving() || getActivity() == null)) {
					loadMemeDetails();
				}
				break;

			case ACTION_MEME_UPDATED :
				if (!(isDetached() || isRemoving() || getActivity() == null)) {
					loadMemeDetails();
				} else if (getActivity() != null) {
					// While detached, the pending meme loader is dropped instead of being
					// reloaded. A fragment without an activity has no loaders left to drop.
					getLoaderManager().destroyLoader(LOADER_MEME);
				}
				break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.meme_details_profile:
				getNavigationActivity().activateTabWithAction(NavigationActivity.PROFILE_TAB_ID, ACTION_RESET_USER_PROFILE);
				break;

			case R.id.meme_details_user_photo:
			case R.id.meme_details_nickname:
				onProfileOpen(meme.user);
				break;

			case R.id.meme_details_follow:
				onChangeFollowUser();
				break;

			case R.id.meme_details_download:
				onDownloadMeme(meme);
				break;

			case R.id.meme_details_remove:
				onRemoveMeme();
				break;

			case R.id.meme_details_like:
				onChangeLikeMeme();
				break;

			case R.id.meme_details_recreate:
				onReCreateMeme();
				break;

			case R.id.meme_details_comment:
				onCommentMeme(meme);
				break;

			case R.id.meme_details_share:
				onShareMeme(meme);
				break;

			case R.id.meme_details_refresh:
				meme = null;
				getView().findViewById(R.id.meme_details_preloader).setVisibility(View.VISIBLE);
				getLoaderManager().restartLoader(LOADER_MEME, MemeLoader.createArguments(memeId), this);
				break;
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Arguments built by each loader's createArguments go straight to the loader; an unknown
		// id throws.
		WebServiceTaskLoader loader = null;
		switch (id) {
			case LOADER_MEME:
				loader = new MemeLoader(getActivity(), args);
				break;
			case LOADER_FOLLOW_USER:
				loader = new ChangeFollowStateLoader(getActivity(), args);
				break;
			case LOADER_LIKE_MEME:
				loader = new LikeMemeLoader(getActivity(), args);
				break;
			case LOADER_BLANK_MEME:
				loader = new BlankMemeLoader(getActivity(), args);
				break;
			case LOADER_REMOVE_MEME:
				loader = new RemoveMemeLoader(getActivity(), args);
				break;
			default:
				throw new IllegalArgumentException("Wrong loader id");
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult loaderData) {
		if (!isFragmentValid()) {
			return;
		}

		// On success the loader is destroyed, so the next initLoader or restartLoader for that id
		// starts a new request and does not hand back this cached result.
		if (loaderData.isSuccess()) {
			getView().findViewById(R.id.meme_details_preloader).setVisibility(View.GONE);
			getLoaderManager().destroyLoader(loader.getId());

			switch (loader.getId()) {
				case LOADER_MEME:
					onMemeLoaded((Meme) loaderData.getData());
					break;

				case LOADER_FOLLOW_USER:
					onUserFollowChanged();
					break;

				case LOADER_LIKE_MEME:
					onMemeUpdated((Meme) loaderData.getData());
					break;

				case LOADER_BLANK_MEME:
					onBlankMemeLoaded((BlankMemeLoader.BlankResult) loaderData.getData());
					break;

				case LOADER_REMOVE_MEME:
					onMemeRemoved();
					break;
			}
		} else {
			// After the error dialog closes, a fragment with no meme shown goes back to the
			// previous tab. One that still shows a meme only hides the preloader, so the user can
			// try again.
			handleLoaderError(loader, loaderData, new OnCloseDialogListener() {
				@Override
				public void onCloseDialog(DialogFragment fragment) {
					if (isFragmentValid()) {
						if (meme == null) {
							((NavigationActivity) getActivity()).activatePreviousTab();
						} else {
							getView().findViewById(R.id.meme_details_preloader).setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<TaskLoaderResult> loader) {
		// Do nothing
	}

	private void loadMemeDetails() {
		meme = null;
		// Load meme details from server
		getView().findViewById(R.id.meme_details_preloader).setVisibility(View.VISIBLE);
		// An existing meme loader for the same id is reused through initLoader. One for another id
		// is given the new arguments through onContentChanged, so a tab reopened with another meme
		// does not show the old one.
		Loader loader = getLoaderManager().getLoader(LOADER_MEME);
		if (loader != null) {
			MemeLoader memeLoader = (MemeLoader) loader;

			if (memeId.equals(memeLoader.getMemeId())) {
				getLoaderManager().initLoader(LOADER_MEME, MemeLoader.createArguments(memeId), this);
			} else {
				memeLoader.onContentChanged(MemeLoader.createArguments(memeId));
			}
		} else {
			getLoaderManager().initLoader(LOADER_MEME, MemeLoader.createArguments(memeId), this);
		}
	}

	private void onMemeLoaded(Meme meme) {
		// A successful load with no meme is handled like a removal: the other tabs refresh and
		// this tab closes.
		if (meme == null) {
			Toast.makeText(getActivity(), "This meme is no longer available", Toast.LENGTH_SHORT).show();
			onMemeRemoved();
		} else {
			this.meme = meme;

			View v = getView();
			// Relative times such as "5 minutes ago" use the language named in the app's
			// resources.
			PrettyTime prettyTime = new PrettyTime(new Locale(getString(R.string.locale_language)));

			// Set user avatar
			LoaderImageView avatarView = (LoaderImageView) v.findViewById(R.id.meme_details_user_photo);
			avatarView.setImageSource(meme.user);
			avatarView.setOnClickListener(this);

			// Set meme image
			((LoaderImageView) v.findViewById(R.id.meme_details_meme_image)).setImageSource(meme);

			// Set nickname
			TextView view = (TextView) v.findViewById(R.id.meme_details_nickname);
			view.setOnClickListener(this);
			view.setText(meme.user.displayName);

			// Set time
			((TextView) v.findViewById(R.id.meme_details_time)).setText(prettyTime.format(meme.added));

			// Set title
			view = (TextView) v.findViewById(R.id.meme_details_title);
			// A null title hides the view, so no empty line stays in the layout.
			view.setVisibility(meme.title != null ? View.VISIBLE : View.GONE);
			view.setText(meme.title);

			// Only the author's own memes show the remove button.
			v.findViewById(R.id.meme_details_remove).setVisibility(meme.user.isMyself ? View.VISIBLE : View.GONE);

			if (PropertiesService.isFacebookLogin()) {
				// Set follow button
				view = (TextView) v.findViewById(R.id.meme_details_follow);
				// INVISIBLE rather than GONE keeps the button's space, so the layout does not
				// shift for one's own memes.
				view.setVisibility(meme.user.isMyself ? View.INVISIBLE : View.VISIBLE);
				view.setText(meme.user.isFollowed ? R.string.friends_list_unfollow : R.string.friends_list_follow);
			}

			// Set likes
			view = (TextView) v.findViewById(R.id.meme_details_liked_users);
			int usersCount = meme.likedUsers.length;
			view.setVisibility(usersCount > 0 ? View.VISIBLE : View.GONE);
			if (usersCount > 0) {
				// At most 10 names are listed. With 14 likes, feed_item_likes gets the 10 joined
				// names and the remaining 4.
				int count = Math.min(10, usersCount);
				String[] names = new String[count];
				for (int i = 0; i < count; i++) {
					names[i] = meme.likedUsers[i].displayName;
				}
				// Names are HTML-escaped before they are wrapped in bold tags, so markup inside a
				// name shows as text after Html.fromHtml.
				for (int i = 0; i < count; i++) {
					names[i] = "<b>" + HtmlUtils.escapeHtml(meme.likedUsers[i].displayName) + "</b>";
				}

				view.setText(Html.fromHtml(usersCount > 10
					? view.getResources().getString(R.string.feed_item_likes, ArrayHelper.join(", ", names), usersCount - count)
					: ArrayHelper.join(", ", names)));
			}

			// Set comments
			TextView comments = (TextView) v.findViewById(R.id.meme_details_comments);
			usersCount = meme.comments.length;
			((View) comments.getParent()).setVisibility(usersCount > 0 ? View.VISIBLE : View.GONE);
			if (usersCount > 0) {
				StringBuilder html = new StringBuilder(usersCount * 128);
				// The loop walks the array from its end. With 3 comments it reads indexes 2, 1, 0
				// and puts a line break before each one after the first.
				for (int i = 1; i <= usersCount; i++) {
					Comment comment = meme.comments[usersCount - i];
					if (i > 1) {
						html.append("<br/>");
					}
					html.append("<b>").append(HtmlUtils.escapeHtml(comment.user.displayName)).append(":</b>&nbsp;").append(HtmlUtils.escapeHtml(comment.text));
				}
				comments.setText(Html.fromHtml(html.toString()));
			}

			// Set like button status
			Button likeView = (Button) v.findViewById(R.id.meme_details_like);
			likeView.setSelected(meme.liked);
			likeView.setText(meme.liked ? R.string.feed_item_dislike : R.string.feed_item_like);
		}
	}

	private void onUserFollowChanged() {
		// The follow state is flipped locally instead of reloading the meme; the profile and feed
		// tabs are told so they can reload.
		meme.user.isFollowed = !meme.user.isFollowed;
		// Update follow button text
		((TextView) getView().findViewById(R.id.meme_details_follow)).setText(meme.user.isFollowed
			? R.string.friends_list_unfollow
			: R.string.friends_list_follow);

		NavigationActivity activity = (NavigationActivity) getActivity();
		activity.sendActionToTab(NavigationActivity.PROFILE_TAB_ID, ACTION_PROFILE_UPDATED);
		activity.sendActionToTab(NavigationActivity.FEED_TAB_ID, ACTION_FEED_UPDATED);
	}

	private void onMemeUpdated(Meme meme) {
		// Refresh meme view
		onMemeLoaded(meme);

		NavigationActivity activity = (NavigationActivity) getActivity();
		// The feed tab receives the updated meme so it can refresh its own copy of the like state.
		activity.sendActionToTab(NavigationActivity.FEED_TAB_ID, ACTION_MEME_UPDATED, meme);
	}

	private void onBlankMemeLoaded(final BlankMemeLoader.BlankResult result) {
		// The tab switch runs through scheduleTask, not straight from the loader callback. The
		// create tab gets the blank's local image path and its id.
		scheduleTask(new Runnable() {
			@Override
			public void run() {
				NavigationActivity activity = (NavigationActivity) getActivity();
				activity.activateTab(NavigationActivity.CREATE_TAB_ID);
				// Pass blank image path and blank id to the create tab
				activity.sendActionToTab(NavigationActivity.CREATE_TAB_ID, ACTION_EDIT_MEME, result.imagePath, result.blankId);
			}
		});
	}

	private void onMemeRemoved() {
		scheduleTask(new Runnable() {
			@Override
			public void run() {
				NavigationActivity activity = (NavigationActivity) getActivity();
				// Notify other tabs about the removed meme
				activity.sendActionToTab(NavigationActivity.PROFILE_TAB_ID, ACTION_PROFILE_UPDATED);
				activity.sendActionToTab(NavigationActivity.FEED_TAB_ID, ACTION_FEED_UPDATED);
				activity.sendActionToTab(NavigationActivity.TRENDING_TAB_ID, ACTION_TRENDING_UPDATED);

				// Return to previous active tab
				activity.activatePreviousTab();
			}
		});
	}

	private void onChangeFollowUser() {
		// The request only goes out when requestFacebookLoginState returns true. restartLoader is
		// used so that each click sends the current user, not arguments kept from an earlier
		// click.
		if (requestFacebookLoginState()) {

			// Make request to server
			getView().findViewById(R.id.meme_details_preloader).setVisibility(View.VISIBLE);
			getLoaderManager().restartLoader(LOADER_FOLLOW_USER, ChangeFollowStateLoader.createArguments(meme.user), this);
		}
	}

	private void onChangeLikeMeme() {
		if (requestFacebookLoginState()) {

			// Make request to server
			getView().findViewById(R.id.meme_details_preloader).setVisibility(View.VISIBLE);
			getLoaderManager().restartLoader(LOADER_LIKE_MEME, LikeMemeLoader.createArguments(meme), this);
		}
	}

	private void onReCreateMeme() {
		if (requestFacebookLoginState()) {
			// A meme with a missing or empty blank URL cannot be remade, so a message is shown and
			// no request goes out.
			if (meme.blank == null || meme.blank.url == null || meme.blank.url.length() == 0) {
				AlertDialogFragment.createMessageDialog("Missing data",
					"No original meme image provided by server.\nPlease contact Memegram support.").show(getFragmentManager(), "message");
			} else {
				// Load meme blank image from server and start to edit it
				getView().findViewById(R.id.meme_details_preloader).setVisibility(View.VISIBLE);
				getLoaderManager().restartLoader(LOADER_BLANK_MEME, BlankMemeLoader.createArguments(meme), this);
			}
		}
	}

	private void onRemoveMeme() {
		// The inherited onRemoveMeme receives the server request as a Runnable; onMemeRemoved
		// handles the result.
		onRemoveMeme(new Runnable() {
			@Override
			public void run() {
				// Remove meme from server
				getView().findViewById(R.id.meme_details_preloader).setVisibility(View.VISIBLE);
				getLoaderManager()
					.restartLoader(LOADER_REMOVE_MEME, RemoveMemeLoader.createArguments(meme), MemeDetailsTabFragment.this);
			}
		});
	}

}
