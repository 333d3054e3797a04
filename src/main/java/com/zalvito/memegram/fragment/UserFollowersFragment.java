/*
 * Shows the followers list, reusing the base follow screen and only setting its title and
 * empty-list text from the "user" argument. When that user is the viewer, the first-person strings
 * are used; otherwise the strings include the user's display name.
 */
package com.zalvito.memegram.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvito.memegram.R;
import com.zalvito.memegram.domain.User;

/** User followers screen */
public class UserFollowersFragment extends UserFollowFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		// The base view is built first because it holds the title and empty views set below.
		final View view = super.onCreateView(inflater, container, savedState);
		
		final User user = (User) getArguments().getSerializable("user");
		((TextView)view.findViewById(R.id.user_follow_title))
				.setText(user.isMyself ? getString(R.string.user_followers_title_me) : getString(R.string.user_followers_title, user.displayName));
		((TextView)view.findViewById(R.id.user_follow_empty)).
			setText(user.isMyself ? getString(R.string.user_followers_list_empty_me) : getString(R.string.user_followers_list_empty, user.displayName));
		
		return view;
	}
}
