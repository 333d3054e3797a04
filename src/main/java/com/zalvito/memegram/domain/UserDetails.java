/*
 * User extended with the lists a profile shows: the user's memes, followers and followed users,
 * stored as the references passed in.
 */
package com.zalvito.memegram.domain;

import java.util.List;

public class UserDetails extends User {

    public final List<Meme> memes;

    public final List<User> followers;

    public final List<User> following;

    public UserDetails(String id, String facebookId, String nickName, boolean isMyself, boolean isFollowed, String avatar,
                       List<Meme> memes, List<User> followers, List<User> following) {
        super(id, facebookId, nickName, isMyself, isFollowed, avatar);
        this.memes = memes;
        this.followers = followers;
        this.following = following;
    }
}
