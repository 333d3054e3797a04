package com.pelderix.android.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelderix.android.graphics.Size;
import com.pelderix.android.image.ImageCache;
import com.pelderix.android.util.ImageHelper;
import com.pelderix.android.util.Logger;
import com.pelderix.android.util.MostUsedMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

/**
 * Helpful services to load images from the internet or a file to a bitmap after downloading and
 * caching it. Additionally, memory caching and cancel/load tasks and views are performed by this
 * class.
 */
public class ImageRequestService extends BaseRequestService<ImageRequestService.ImageRequestListener> {

    private static final String LOG_TAG = "ImageRequestService";

    private static ImageRequestService instance;

    private ImageCache imageCache = null;

    /**
     * Remembers the decoded bounds per source key so a file's header is read once rather than on
     * every request.
     */
    private MostUsedMap<String, Size> imageFileSizeCache = new MostUsedMap<String, Size>(128, 1f, 128);

    private ImageRequestService(Context context) {
        super(context);
    }

    /**
     * Get or create the singleton instance of this service
     * 
     * @param context the context used to initialize the service
     * @return the instance of the service
     */
    public static synchronized ImageRequestService getInstance(Context context) {
        // The context from the first call is kept; later calls with another context return the
        // existing instance.
        if (instance == null) {
            instance = new ImageRequestService(context);
        }
        return instance;
    }

    /**
     * Convenience static helper to invalidate the singleton's cache and clear the disk and memory
     * cache
     * 
     * @param context the application context
     */
    public static void invalidateCache(Context context) {
        getInstance(context).invalidateCache();
    }

    /**
     * Destroys this singleton and clears the in-memory cache. This does not clear the disk cache.
     */
    public static synchronized void destroy() {
        // Only the memory cache is cleared and files on disk stay. The next getInstance builds a
        // new instance with no image cache set.
        if (instance != null) {
            if (instance.imageCache != null) {
                instance.imageCache.clear();
            }
            instance = null;
        }
    }

    /**
     * Notify the singleton instance if it exists that low memory warning has been raised
     */
    public static void onLowMemory() {
        // Does nothing before the singleton exists or while no image cache is set.
        if (instance != null && instance.imageCache != null) {
            instance.imageCache.onLowMemory();
        }
    }

    /**
     * @return the image cache
     */
    public ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * Used to set the image cache, if null, no in-memory caching will occur
     * 
     * @param imageCache set the in-memory image cache
     */
    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    @Override
    public synchronized void invalidateCache() {
        super.invalidateCache();
        synchronized (imageFileSizeCache) {
            imageFileSizeCache.clear();
        }
        if (imageCache != null) {
            imageCache.clear();
        }
    }

    @Override
    protected void notifyRequestError(RequestSource source, Exception error,
            List<ImageRequestListener> listeners) {
        for (ImageRequestListener listener : listeners) {
            if (listener.isRequestAccepted(source)) {
                listener.onRequestError(source, error);
            }
        }
    }

    @Override
    protected void notifyRequestSuccess(RequestSource source, File result,
            List<ImageRequestListener> listeners) {
        // Bitmaps decoded during this notification, keyed "sourceKey|scale", so listeners that
        // need the same sample size share one decode. E.g. key "img" at scale 2 gives "img|2".
        HashMap<String, Bitmap> calcMap = new HashMap<String, Bitmap>(listeners.size());
        String key = source.getKey();
        // Length of the key plus the '|' separator; resetting the builder to it strips the
        // previous scale before the next one is appended.
        int keyLength = key.length() + 1;
        // The extra 10 characters leave room for the scale digits.
        StringBuilder keyBuilder = new StringBuilder(keyLength + 10);
        keyBuilder.append(key).append('|');
        Size imageSize = imageFileSizeCache.get(source.getKey());
        // Bounds are read from the file header once per key and reused for every listener.
        if (imageSize == null) {
            BitmapFactory.Options imageBounds = ImageHelper.getImageBounds(result);
            imageSize = new Size(imageBounds.outWidth, imageBounds.outHeight);
            imageFileSizeCache.put(source.getKey(), imageSize);
        }
        for (ImageRequestListener listener : listeners) {
            if (listener.isRequestAccepted(source)) {
                Size calcSize = listener.getImageViewBounds();
                // Each listener gets a sample size for its own view bounds, so one download can
                // yield several bitmaps.
                int scale = ImageHelper.calculateInSampleSize(imageSize.width, imageSize.height,
                        calcSize.width, calcSize.height);
                keyBuilder.setLength(keyLength);
                keyBuilder.append(scale);
                String calcKey = keyBuilder.toString();
                try {
                    Bitmap bitmap = calcMap.get(calcKey);
                    if (bitmap == null) {
                        bitmap = getImage(result, key, scale);
                        if (bitmap == null) {
                            // A failed decode is reported to this listener as a
                            // FileNotFoundException through the catch below.
                            throw new FileNotFoundException();
                        }
                        calcMap.put(calcKey, bitmap);
                        if (listener.isRequestAccepted(source)) {
                            listener.onRequestSuccess(source, bitmap);
                        }
                    } else {
                        listener.onRequestSuccess(source, bitmap);
                    }
                } catch (Exception e) {
                    // Failures are caught per listener, so one bad decode does not stop
                    // notification of the rest.
                    Logger.error(LOG_TAG, "Failed to create image", e);
                    if (listener.isRequestAccepted(source)) {
                        listener.onRequestError(source, e);
                    }
                }
            }
        }
    }

    /**
     * @param source the request source for a file to obtain
     * @param width the maximum width
     * @param height the maximum height
     * @param memoryOnly true if you only want to search memory cache
     * @return the image or null if is not available
     */
    public Bitmap getImage(RequestSource source, int width, int height, boolean memoryOnly) {

        // The memory cache is consulted only while the disk cache still has the file; otherwise
        // this returns null even if a bitmap is in memory.
        File result = getFromFileCache(source);
        if (result != null) {
            // losing the options will make this process repeat over and over again
            Size imageSize = imageFileSizeCache.get(source.getKey());
            if (imageSize == null) {
                BitmapFactory.Options imageBounds = ImageHelper.getImageBounds(result);
                imageSize = new Size(imageBounds.outWidth, imageBounds.outHeight);
                imageFileSizeCache.put(source.getKey(), imageSize);
            }
            int scale = ImageHelper.calculateInSampleSize(imageSize.width, imageSize.height, width,
                    height);
            // memoryOnly never decodes; without an image cache it returns null.
            if (!memoryOnly) {
                return getImage(result, source.getKey(), scale);
            } else if (imageCache != null) {
                return imageCache.get(source.getKey(), scale);
            }
        }
        return null;
    }

    /**
     * @param source the request source for a file to obtain
     * @param scale the scale the image is calculated for
     * @param memoryOnly true if you only want to search memory cache
     * @return the image or null if is not available
     */
    public Bitmap getImage(RequestSource source, int scale, boolean memoryOnly) {
        // With memoryOnly the cached result, possibly null, is returned directly and the disk is
        // never touched.
        if (imageCache != null) {
            Bitmap bitmap = imageCache.get(source.getKey(), scale);
            if (memoryOnly || bitmap != null) {
                return bitmap;
            }
        }
        if (!memoryOnly) {
            // -1 is accepted for memory lookups but rejected before a disk decode, which needs a
            // concrete sample size.
            if (scale == -1) {
                throw new IllegalArgumentException(
                        "You cannot request image from disk cache without scale");
            }
            File result = getFromFileCache(source);
            if (result != null) {
                return getImage(result, source.getKey(), scale);
            }
        }
        return null;
    }

    /**
     * Attempt to get the bitmap from the cache and build it from the file if a bitmap cannot be
     * obtained from memory
     * 
     * @param file cache file
     * @param key the unique key for the bitmap based on in-memory properties, can include request
     *            params, does not have to be disk safe
     * @param scale the scale the image is scaled and cache for
     * @return the bitmap or null if it cannot be loaded
     */
    private Bitmap getImage(File file, String key, int scale) {
        // Memory first; on a miss the file is decoded at this sample size, and only a non-null
        // result is cached.
        Bitmap bitmap = imageCache != null ? imageCache.get(key, scale) : null;
        if (bitmap == null) {

            bitmap = ImageHelper.decodeScaledBitmapFromFile(file, scale);
            if (imageCache != null && bitmap != null) {
                imageCache.put(key, scale, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Used to pass back when an image has been loaded or could not be loaded.
     */
    public interface ImageRequestListener {
        /**
         * @param source the source being loaded
         * @return true if this request should be passed on, or false to prevent success/error calls
         *         on this listener
         */
        boolean isRequestAccepted(RequestSource source);

        /**
         * Called when the requested image was loaded and scaled for the bounds of this listener.
         * 
         * @param source the source being loaded
         * @param bitmap the loaded image
         */
        void onRequestSuccess(RequestSource source, Bitmap bitmap);

        /**
         * Called when the image cannot be loaded or created, for example from an
         * {@link java.io.IOException} or a {@link java.io.FileNotFoundException}.
         * 
         * @param source the source being loaded
         * @param e the failure exception
         */
        void onRequestError(RequestSource source, Exception e);

        /**
         * Get the size of the view the image is stored in. If the image view have a layout
         * parameter, you can simply return new size(WRAP_CONTENT/MATCH_PARENT,
         * WRAP_CONTENT/MATCH_PARENT)
         * 
         * @return the width and height to load the bitmap for next
         */
        Size getImageViewBounds();
    }
}
