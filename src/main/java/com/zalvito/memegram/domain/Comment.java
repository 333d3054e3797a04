package com.zalvito.memegram.domain;

import java.io.Serializable;

/**
 * Serializable, as a Meme is serialized with its comments. A null id marks a comment still being sent.
 */
public class Comment implements Serializable {

    public final String id;

    public final User user;

    public final String text;

    public Comment(String id, User user, String text) {
        this.id = id;
        this.user = user;
        this.text = text;
    }
}
