package com.pelderix.android.support.task;

/**
 * The outcome of a background task: either its data or the exception it failed with.
 */
public class TaskLoaderResult<T> {

    private final T data;

    private final Exception error;

    public TaskLoaderResult(T data) {
        this.data = data;
        this.error = null;
    }

    public TaskLoaderResult(Exception error) {
        this.data = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getData() {
        return data;
    }

    public Exception getError() {
        return error;
    }

    /**
     * @return the message of the error, or null on success
     */
    public String getErrorMessage() {
        return error != null ? error.getMessage() : null;
    }
}
