/*
 * Immutable serializable meme record that also acts as an image request source. getKey returns a
 * cache key built from the id and getUrl returns the image URL, so an image service can fetch and
 * cache the picture.
 */
package com.zalvito.memegram.domain;

import com.pelderix.android.domain.Identifiable;
import com.pelderix.android.service.RequestSource;

import java.io.Serializable;
import java.util.Date;

public class Meme implements Identifiable<String>, Serializable, RequestSource {

    public final String id;

    public final User user;

    public final String title;

    public final String labelTop;

    public final String labelBottom;

    public final Date added;

    public final String imageKey;

    public final String imageUrl;

    public final boolean liked;

    public final Blank blank;

    public final Comment[] comments;

    public final int likedUsersCount;

    public final User[] likedUsers;

    public final String shareUrl;

    public Meme(String id, User user, String title, String labelTop, String labelBottom, Date added, String imageUrl, boolean liked,
                Blank blank, Comment[] comments, User[] likedUsers, int likedUsersCount, String shareUrl) {
        this.id = id;
        this.user = user;
        // An empty title is stored as null, so callers only need to test for null; for example ""
        // becomes null and "Hi" stays.
        this.title = (title != null && title.length() > 0) ? title : null;
        this.labelTop = labelTop;
        this.labelBottom = labelBottom;
        this.added = added;
        // The prefix keeps meme keys apart from user avatar keys; for example, id 42 gives
        // "Meme:42".
        this.imageKey = "Meme:"+id;
        this.imageUrl=imageUrl;
        this.liked = liked;
        this.blank = blank;
        this.comments = comments;
        this.likedUsers = likedUsers;
        // The count is stored as passed in and is not derived from the likedUsers array length.
        this.likedUsersCount = likedUsersCount;
        this.shareUrl = shareUrl;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getKey() {
        return imageKey;
    }

    @Override
    public String getUrl() {
        return imageUrl;
    }
}
