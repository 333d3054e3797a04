package com.pelderix.android.service;

import android.content.Context;

import com.pelderix.android.util.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads request sources into a disk cache under the app's cache dir, one file per source key.
 * Requests for one key share one download, run as a {@link TaskPool} task. When a download ends,
 * the subclass is notified on the download's worker thread with the listeners of that key, so it
 * can process the file there; listeners must move their results to the UI thread themselves.
 * request and cancelRequest must be called on the main thread.
 * 
 * @param <LISTENER> the type of the request listeners
 */
public abstract class BaseRequestService<LISTENER> extends HttpService {

    private static final String LOG_TAG = "BaseRequestService";

    private final File cacheDir;

    /** Sources and listeners waiting for a download, by source key; guarded by listeners. */
    private final HashMap<String, RequestSource> sources = new HashMap<String, RequestSource>();

    private final HashMap<String, ArrayList<LISTENER>> listeners = new HashMap<String, ArrayList<LISTENER>>();

    private final TaskPool<String, File> taskPool;

    /**
     * Main thread. Listeners added after the worker took its listeners are served by a new task,
     * which finds the file in the disk cache.
     */
    private final TaskPool.TaskListener<String, File> taskListener = new TaskPool.TaskListener<String, File>() {
        @Override
        public void onTaskFinish(String key, File data) {
            restartIfRequested(key);
        }

        @Override
        public void onTaskError(String key, Exception e) {
            restartIfRequested(key);
        }
    };

    protected BaseRequestService(Context context) {
        cacheDir = new File(context.getCacheDir(), "request_cache");
        taskPool = new TaskPool<String, File>(new TaskPool.TaskCallbacks<String, File>() {
            @Override
            public TaskPool.Task<File> onCreateTask(final String key) {
                return new TaskPool.Task<File>() {
                    @Override
                    public File execute() throws Exception {
                        return load(key);
                    }
                };
            }
        });
        // A request arriving while a failed task is finishing is served by restartIfRequested.
        taskPool.setSkipErrorStateTasks(true);
    }

    /**
     * Requests the source; the listener is notified once it is available or failed.
     */
    public void request(RequestSource source, LISTENER listener) {
        String key = source.getKey();
        synchronized (listeners) {
            ArrayList<LISTENER> keyListeners = listeners.get(key);
            if (keyListeners == null) {
                keyListeners = new ArrayList<LISTENER>(2);
                listeners.put(key, keyListeners);
                sources.put(key, source);
            }
            if (!keyListeners.contains(listener)) {
                keyListeners.add(listener);
            }
        }
        taskPool.addTask(key, taskListener);
    }

    /**
     * Removes the listener from the source's request; the download is cancelled when no listener
     * waits for it anymore.
     */
    public void cancelRequest(RequestSource source, LISTENER listener) {
        String key = source.getKey();
        synchronized (listeners) {
            ArrayList<LISTENER> keyListeners = listeners.get(key);
            if (keyListeners == null || !keyListeners.remove(listener) || !keyListeners.isEmpty()) {
                return;
            }
            listeners.remove(key);
            sources.remove(key);
        }
        taskPool.removeListener(key, taskListener);
    }

    /**
     * @return the cached file of the source, or null if it is not downloaded
     */
    public File getFromFileCache(RequestSource source) {
        File file = getCacheFile(source.getKey());
        return file.exists() ? file : null;
    }

    /**
     * Deletes every file of the disk cache.
     */
    public void invalidateCache() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Called on the download's worker thread.
     */
    protected abstract void notifyRequestSuccess(RequestSource source, File result,
            List<LISTENER> listeners);

    /**
     * Called on the download's worker thread.
     */
    protected abstract void notifyRequestError(RequestSource source, Exception error,
            List<LISTENER> listeners);

    /**
     * Worker thread: gets the file from the disk cache or downloads it, then notifies the
     * listeners waiting at that moment. A cancelled (interrupted) task notifies no one, since its
     * key may already have new listeners served by a new task.
     */
    private File load(String key) throws Exception {
        RequestSource source;
        synchronized (listeners) {
            source = sources.get(key);
        }
        if (source == null) {
            return null;
        }
        File file = getFromFileCache(source);
        try {
            if (file == null) {
                file = download(source);
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Failed to download " + source.getUrl(), e);
            List<LISTENER> keyListeners = takeListeners(key);
            if (keyListeners != null) {
                notifyRequestError(source, e, keyListeners);
            }
            throw e;
        }
        List<LISTENER> keyListeners = takeListeners(key);
        if (keyListeners != null) {
            notifyRequestSuccess(source, file, keyListeners);
        }
        return file;
    }

    private List<LISTENER> takeListeners(String key) {
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        synchronized (listeners) {
            sources.remove(key);
            return listeners.remove(key);
        }
    }

    private void restartIfRequested(String key) {
        boolean requested;
        synchronized (listeners) {
            requested = listeners.containsKey(key);
        }
        if (requested) {
            taskPool.addTask(key, taskListener);
        }
    }

    /**
     * GETs the source's url into its cache file; a temporary file takes the data until it is
     * complete, so the cache never holds a partial file.
     */
    private File download(RequestSource source) throws IOException {
        HttpResponse response = executeRequest(source.getUrl(), RequestType.GET);
        HttpEntity entity = response.getEntity();
        int code = response.getStatusLine().getStatusCode();
        if (code != HttpStatus.SC_OK || entity == null) {
            if (entity != null) {
                entity.getContent().close();
            }
            throw new IOException("Download failed with status " + code + ": " + source.getUrl());
        }
        cacheDir.mkdirs();
        File file = getCacheFile(source.getKey());
        File temp = File.createTempFile("download", ".tmp", cacheDir);
        try {
            FileUtils.copyInputStreamToFile(entity.getContent(), temp);
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot store " + file);
            }
        } finally {
            temp.delete();
        }
        return file;
    }

    /**
     * The file name is the MD5 hex of the key, which is safe and short for any key.
     */
    private File getCacheFile(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
