/*
 * Shows a list of users passed in the arguments and lets the viewer follow or unfollow each one
 * through a background loader. A follow button calls changeFollowState, which shows the preloader
 * and restarts the loader with the user id and the wanted state. ChangeFollowStateLoader calls the
 * web service and returns that id. onLoadFinished then flips the user's flag in the adapter and
 * notifies the profile and feed tabs. Subclasses set the title and the empty-list text.
 */
package com.zalvito.memegram.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

public abstract class UserFollowFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<TaskLoaderResult> {
	
	/**
	 * This is the only loader id, so a new follow request replaces any unfinished one.
	 */
	private final int LOADER_FOLLOW_USER = 101;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		final View view = inflater.inflate(R.layout.user_follow, container, false);
		
		view.findViewById(R.id.user_follow_preloader).setOnTouchListener(new BlockEventsTouchListener());
		view.findViewById(R.id.user_follow_profile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile button pops this screen off the back stack.
				getFragmentManager().popBackStack();
			}
		});
		
		final ListView listView = (ListView) view.findViewById(R.id.user_follow_list);
		// The arguments must hold a User[] under "users"; the adapter adds these users when it is
		// built.
		listView.setAdapter(new FriendsAdapter((User[]) getArguments().getSerializable("users")));
		listView.setEmptyView(view.findViewById(R.id.user_follow_empty));
		
		return view;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		switch (id) {
		case LOADER_FOLLOW_USER:
			return new ChangeFollowStateLoader(getActivity(), args);
		default:
			throw new IllegalArgumentException("Wrong loader id");
		}
	}

	@Override
	public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult result) {
		// Results that arrive after the fragment is detached or removing, or after its view is
		// gone, are dropped.
		if (!isDetached() && !isRemoving() && getView() != null) {
			if (result.isSuccess()) {
				switch (loader.getId()) {
				case LOADER_FOLLOW_USER:
					getView().findViewById(R.id.user_follow_preloader).setVisibility(View.GONE);
					getLoaderManager().destroyLoader(LOADER_FOLLOW_USER);
					// The loader's data is the id of the user whose follow state was changed.
					onUserFollowChanged((String) result.getData());
					break;
				}
			} else {
				// After an error the preloader is hidden when the dialog closes; the loader is not
				// destroyed here.
				handleLoaderError(loader, result, new OnCloseDialogListener() {
					@Override
					public void onCloseDialog(DialogFragment dialogFragment) {
						if (isFragmentValid()) {
							getView().findViewById(R.id.user_follow_preloader).setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<TaskLoaderResult> loader) {
	}
	
	private void onUserFollowChanged(String userId) {
		final ListView listView = (ListView) getView().findViewById(R.id.user_follow_list);
		final FriendsAdapter friendsAdapter = (FriendsAdapter) listView.getAdapter();
		// The flag is toggled locally instead of being fetched again; a user no longer in the list
		// is skipped.
		final User user = friendsAdapter.getItemById(userId);
		if (user != null) {
			// The toggle matches the request, because changeFollowState asked for the opposite of
			// isFollowed.
			user.isFollowed = !user.isFollowed;
			friendsAdapter.notifyDataSetChanged();
			final NavigationActivity activity = (NavigationActivity) getActivity();
			// The profile and feed tabs are notified, since their data depends on who is followed.
			activity.sendActionToTab(NavigationActivity.PROFILE_TAB_ID, DynamicAction.ACTION_PROFILE_UPDATED);
			activity.sendActionToTab(NavigationActivity.FEED_TAB_ID, DynamicAction.ACTION_FEED_UPDATED);
		}
	}
	
	private void changeFollowState(User user) {
		getView().findViewById(R.id.user_follow_preloader).setVisibility(View.VISIBLE);
		final Bundle args = new Bundle(2);
		args.putString("userId", user.id);
		// Asks for the opposite of the current state: a followed user is unfollowed.
		args.putBoolean("follow", !user.isFollowed);
		getLoaderManager().restartLoader(LOADER_FOLLOW_USER, args, this);
	}
	
    private static class ChangeFollowStateLoader extends WebServiceTaskLoader<String> {

		private ChangeFollowStateLoader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected String onRequest(final Bundle args) throws WebServiceException {
        	final String userId = args.getString("userId");
        	WebService.getInstance().followUser(userId, args.getBoolean("follow"));
            // The id is returned so onLoadFinished can find the row; if followUser throws, the
            // WebServiceException propagates and no id is returned.
            return userId;
        }
		
    }
    
    /** Followers/following list adapter */
	private class FriendsAdapter extends BaseIdentifiableItemAdapter<User,String> 
	implements View.OnClickListener {
		
		/**
		 * Read once when the adapter is built; without a Facebook login the follow buttons stay
		 * hidden and are never tagged.
		 */
		private final boolean isFacebookLogin = PropertiesService.isFacebookLogin();

		public FriendsAdapter(User[] users) {
			addAll(users);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friends_list_item, parent, false);
				view.findViewById(R.id.friends_list_item_follow).setOnClickListener(this);
			}
			
			final User user = getItem(position);
			final Button followView = (Button) view.findViewById(R.id.friends_list_item_follow);
			// INVISIBLE rather than GONE keeps the row layout the same; the viewer's own row never
			// shows the button.
			followView.setVisibility(!isFacebookLogin || user.isMyself ? View.INVISIBLE : View.VISIBLE);
			if (isFacebookLogin) {
				// The position is set on every bind because rows are recycled; the shared onClick
				// uses it to find the user.
				followView.setTag(position);
				followView.setSelected(user.isFollowed);
				followView.setText(user.isFollowed ? R.string.friends_list_unfollow : R.string.friends_list_follow);
			}
			((LoaderImageView) view.findViewById(R.id.friends_list_item_photo)).setImageSource(user);
			((TextView) view.findViewById(R.id.friends_list_item_name)).setText(user.displayName);
			
			return view;
		}

		@Override
		public void onClick(View view) {
			// The user is looked up from the position tag set in getView, which is current for
			// this row.
			final User user = getItem((Integer)view.getTag());
			changeFollowState(user);
		}
		
	}
}
