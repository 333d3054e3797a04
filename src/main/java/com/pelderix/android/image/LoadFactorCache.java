package com.pelderix.android.image;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Image cache bounded by a share of the heap: the bitmaps' bytes stay below highRatio of
 * {@link Runtime#maxMemory()} and are trimmed to lowRatio on low memory, dropping the least
 * recently used bitmaps first.
 */
public class LoadFactorCache implements ImageCache {

    private final long highBytes;

    private final long lowBytes;

    /** Access ordered, so iteration starts at the least recently used entry. */
    private final LinkedHashMap<String, Bitmap> bitmaps = new LinkedHashMap<String, Bitmap>(32, 0.75f, true);

    private long bytes = 0;

    public LoadFactorCache(float highRatio, float lowRatio) {
        long maxMemory = Runtime.getRuntime().maxMemory();
        highBytes = (long) (maxMemory * highRatio);
        lowBytes = (long) (maxMemory * lowRatio);
    }

    @Override
    public synchronized Bitmap get(String key, int scale) {
        if (scale != -1) {
            return bitmaps.get(key + '|' + scale);
        }
        // Any scale: the smallest sample size (largest bitmap) cached for the key.
        String prefix = key + '|';
        String found = null;
        int foundScale = Integer.MAX_VALUE;
        for (String entryKey : bitmaps.keySet()) {
            if (entryKey.startsWith(prefix) && entryKey.lastIndexOf('|') == key.length()) {
                int entryScale = Integer.parseInt(entryKey.substring(prefix.length()));
                if (entryScale < foundScale) {
                    found = entryKey;
                    foundScale = entryScale;
                }
            }
        }
        return found != null ? bitmaps.get(found) : null;
    }

    @Override
    public synchronized void put(String key, int scale, Bitmap bitmap) {
        Bitmap old = bitmaps.put(key + '|' + scale, bitmap);
        if (old != null) {
            bytes -= old.getByteCount();
        }
        bytes += bitmap.getByteCount();
        trimTo(highBytes);
    }

    @Override
    public synchronized void clear() {
        bitmaps.clear();
        bytes = 0;
    }

    @Override
    public synchronized void onLowMemory() {
        trimTo(lowBytes);
    }

    private void trimTo(long maxBytes) {
        Iterator<Map.Entry<String, Bitmap>> it = bitmaps.entrySet().iterator();
        while (bytes > maxBytes && it.hasNext()) {
            bytes -= it.next().getValue().getByteCount();
            it.remove();
        }
    }
}
