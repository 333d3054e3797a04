package com.pelderix.android.support.task;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.util.HashSet;

/**
 * Runs onRequest on a background thread and wraps its value or its exception in a
 * TaskLoaderResult. The latest result is cached in mData.
 */
public abstract class WebServiceTaskLoader<T> extends AsyncTaskLoader<TaskLoaderResult<T>> {
    private volatile boolean isLoading = false;
    private volatile boolean isCancelled = false;
    private TaskLoaderResult<T> mData;

    private final HashSet<OnLoadCompleteListener<TaskLoaderResult<T>>> listeners = new HashSet<OnLoadCompleteListener<TaskLoaderResult<T>>>(3);

    private Bundle args;

    public WebServiceTaskLoader(Context context, Bundle args) {
        super(context);
        this.args = args;
    }

    /**
     * Final so that every load goes through the flag handling and exception wrapping below.
     */
    @Override
    public final TaskLoaderResult<T> loadInBackground() {
        final T data;

        try {
            // Cleared at the start of each load, so isCancelled only reports a cancel since the
            // last load began.
            isCancelled = false;
            isLoading = true;
            data = onRequest(args);
        } catch (final Exception e) {
            // Any exception from onRequest becomes a result instead of reaching the loader
            // framework.
            return new TaskLoaderResult<T>(e);
        } finally {
            // Runs on both the success and the exception path.
            isLoading = false;
        }

        return new TaskLoaderResult<T>(data);
    }

    protected abstract T onRequest(Bundle args) throws Exception;

    /**
     * Attaching the same listener twice has no effect.
     */
    public void attachListener(OnLoadCompleteListener<TaskLoaderResult<T>> listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        // A listener attached after a load still receives the cached result at once, on the
        // calling thread and outside the lock.
        if (mData != null && !isReset()) {
            listener.onLoadComplete(this, mData);
        }
    }

    /**
     * Removing a listener that was never attached does nothing.
     */
    public void detachListener(OnLoadCompleteListener<TaskLoaderResult<T>> listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * The new args are read by the next loadInBackground; a load already running keeps the ones it
     * was given.
     */
    public void onContentChanged(Bundle args) {
        this.args = args;
        onContentChanged();
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(TaskLoaderResult<T> data) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            releaseResources(data);
        } else {
            TaskLoaderResult<T> oldData = mData;
            mData = data;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results, to the attached listeners too.
                super.deliverResult(data);
                HashSet<OnLoadCompleteListener<TaskLoaderResult<T>>> attached;
                synchronized (listeners) {
                    attached = new HashSet<OnLoadCompleteListener<TaskLoaderResult<T>>>(listeners);
                }
                for (OnLoadCompleteListener<TaskLoaderResult<T>> listener : attached) {
                    listener.onLoadComplete(this, data);
                }
            }

            // At this point we can release the resources associated with
            // 'oldData' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldData != null && oldData != data) {
                releaseResources(oldData);
            }
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (mData != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mData);
        }

        // takeContentChanged is evaluated first, so its flag is cleared on every start, even when
        // mData is null.
        if (takeContentChanged() || mData == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(TaskLoaderResult<T> data) {
        // Stays true until the next load starts.
        isCancelled = true;
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data'
        // if needed.
        releaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader has been stopped.
        onStopLoading();

        // At this point we can release the resources associated with 'mData'
        // if needed.
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void releaseResources(TaskLoaderResult<T> data) {

    }
}
