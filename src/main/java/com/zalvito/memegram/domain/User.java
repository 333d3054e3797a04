/*
 * Serializable user record that is also an image request source for the user's avatar, keyed by a
 * prefixed id. Only isFollowed can change after construction.
 */
package com.zalvito.memegram.domain;

import com.zalvito.memegram.App;
import com.zalvito.memegram.R;
import com.pelderix.android.domain.Identifiable;
import com.pelderix.android.service.RequestSource;

import java.io.Serializable;

public class User implements Identifiable<String>, Serializable, RequestSource {

    public final String id;

    public final String facebookId;

    public final String nickName;

    public final String displayName;

    public final boolean isMyself;

    public boolean isFollowed;

    public final String avatarKey;

    public final String avatarUrl;

    public User(String id, String facebookId, String nickName, boolean isMyself, boolean isFollowed, String avatar) {
        this.id = id;
        this.facebookId = facebookId;
        this.nickName = nickName;
        // The current user is shown with a localized resource string instead of the nickname;
        // other users keep their nickname.
        this.displayName = isMyself ? App.getResourceString(R.string.user_self) : nickName;
        this.isMyself = isMyself;
        this.isFollowed = isFollowed;
        // The prefix keeps avatar cache keys apart from meme image keys; for example, id 7 gives
        // "User:7".
        this.avatarKey = "User:"+id;
        this.avatarUrl = avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getKey() {
        return avatarKey;
    }

    @Override
    public String getUrl() {
        return avatarUrl;
    }
}
