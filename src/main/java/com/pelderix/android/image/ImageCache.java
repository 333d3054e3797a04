package com.pelderix.android.image;

import android.graphics.Bitmap;

/**
 * In-memory cache of decoded bitmaps, keyed by source key and the sample size (scale) they were
 * decoded at.
 */
public interface ImageCache {

    /**
     * @param key the source key
     * @param scale the sample size, or -1 for a bitmap of any scale
     * @return the cached bitmap or null
     */
    Bitmap get(String key, int scale);

    void put(String key, int scale, Bitmap bitmap);

    void clear();

    /**
     * Called when the system runs low on memory; the cache should shrink.
     */
    void onLowMemory();
}
