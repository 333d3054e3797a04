/*
 * Action ids passed between tabs. A tab reports through isSupportAction which ids it handles, and
 * takeAction runs one of them.
 */
package com.zalvito.memegram.fragment;

public interface DynamicAction {
    static final int ACTION_PROFILE_UPDATED = 101;
    static final int ACTION_OPEN_MEME = 202;
    static final int ACTION_OPEN_COMMENTS = 303;
    static final int ACTION_EDIT_MEME = 212;
    static final int ACTION_MEME_UPDATED = 404;
    static final int ACTION_FEED_UPDATED = 505;
    static final int ACTION_TRENDING_UPDATED = 606;
    static final int ACTION_OPEN_USER_PROFILE = 707;
    static final int ACTION_RESET_USER_PROFILE = 777;

    boolean isSupportAction(int id);

    /**
     * The arguments are untyped, and each handler casts them; ACTION_OPEN_COMMENTS, for example,
     * takes the meme id as args[0].
     */
    void takeAction(int id, Object ... args);
}
