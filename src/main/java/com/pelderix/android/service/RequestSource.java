package com.pelderix.android.service;

/**
 * Something that can be downloaded and cached by a request service.
 */
public interface RequestSource {

    /**
     * @return the unique cache key of this source, e.g. "Meme:42"; need not be disk safe
     */
    String getKey();

    /**
     * @return the url the source is downloaded from
     */
    String getUrl();
}
