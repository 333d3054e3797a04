/*
 * Flips whether the current user follows another user. createArguments stores the opposite of
 * user.isFollowed, onRequest sends that value, and the result is the user id, so the caller can
 * tell which user changed.
 */
package com.zalvito.memegram.loader;

import android.content.Context;
import android.os.Bundle;

import com.zalvito.memegram.domain.User;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.service.WebService;
import com.pelderix.android.support.task.WebServiceTaskLoader;

public class ChangeFollowStateLoader extends WebServiceTaskLoader<String> {

    public static Bundle createArguments(User user) {
        Bundle args = new Bundle(1);
        args.putString("userId", user.id);
        // Already-followed users get false, meaning unfollow.
        args.putBoolean("follow", !user.isFollowed);
        return args;
    }

    public ChangeFollowStateLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected String onRequest(Bundle args) throws WebServiceException {
        String userId = args.getString("userId");
        WebService.getInstance().followUser(userId, args.getBoolean("follow"));
        return userId;
    }

}
