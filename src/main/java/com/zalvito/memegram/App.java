package com.zalvito.memegram;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import com.zalvito.memegram.domain.User;
import com.zalvito.memegram.service.PropertiesService;
import com.pelderix.android.image.LoadFactorCache;
import com.pelderix.android.service.ImageRequestService;
import com.pelderix.android.util.Logger;

import java.io.File;

/**
 * Keeps the running application in a static field, so the static helpers below work only after
 * onCreate has run.
 */
public class App extends Application {
    private static App instance;
    private User user;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Logger.setPrefix("Memegram::");
        Logger.setLevel(Logger.WARN);

        float highRatio = 0.6F;
        float lowRatio = 0.22F;

        // maxMemory is the heap limit in bytes; heaps of 80,000,000 bytes or more keep the default
        // 0.6/0.22 ratios, and smaller heaps get a smaller high ratio.
        if (Runtime.getRuntime().maxMemory() < 35000000L) {
            highRatio = 0.3F;
            lowRatio = 0.1F;
        } else if (Runtime.getRuntime().maxMemory() < 55000000L) {
            highRatio = 0.4F;
            lowRatio = 0.14F;
        } else if (Runtime.getRuntime().maxMemory() < 80000000L) {
            highRatio = 0.5F;
            lowRatio = 0.18F;
        }

        ImageRequestService.getInstance(this).setImageCache(new LoadFactorCache(highRatio, lowRatio));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ImageRequestService.onLowMemory();
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Restores the user from stored properties on first access and caches it on the instance; it
     * may still return null.
     */
    public static User getCurrentUser() {
        if (instance.user == null) {
            instance.user = PropertiesService.restoreUser();
        }
        return instance.user;
    }

    /**
     * Stores the user first, then caches it, so the next restore returns the same user.
     */
    public static void setUser(User user) {
        PropertiesService.setUser(user);
        instance.user = user;
    }

    /**
     * Gets the temp directory in the app's external storage area, creating it if needed.
     * @return the directory, or null when external storage is not writable or the directory can't be created.
     */
    public static File getAppStoragePath(Context context) {
        File path = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && Environment.getExternalStorageDirectory().canWrite()) {
            path = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/files/temp");
            // An existing directory is kept; a directory that cannot be created yields null.
            if (!path.exists() && !path.mkdirs()) {
                path = null;
            }
        }
        return path;
    }

    /**
     * Gets the application resources.
     */
    public static Resources getAppResources() {
        return instance.getResources();
    }

    /**
     * Gets a string specified by the stringId from the resources.
     * @param stringId
     * @return the string specified by the stringId.
     */
    public static String getResourceString(int stringId) {
        return instance.getString(stringId);
    }
}
