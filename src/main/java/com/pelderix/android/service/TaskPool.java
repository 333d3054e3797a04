/*
 * Runs keyed background jobs on AsyncTask, limits how many run at once, and passes each job's
 * result or exception to its listeners. addTask creates one TaskRunner per id in an
 * insertion-ordered map, or reuses the existing one so several callers share a single run.
 * runNextTask starts the oldest PENDING runner while the running count is under the limit. A
 * runner that finishes or is cancelled frees its slot and starts the next pending one, and
 * removeListener drops a runner once its last listener is gone.
 */
package com.pelderix.android.service;

import android.os.AsyncTask;

import com.pelderix.android.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TaskPool<ID_TYPE, RESULT> {

    private static final String LOG_TAG = "TaskPool";

    private final TaskCallbacks<ID_TYPE, RESULT> callbacks;

    /**
     * Runners by id. Insertion order makes pending runners start first-added first, and every
     * access to the map synchronizes on the map itself.
     */
    private final LinkedHashMap<ID_TYPE, TaskRunner<ID_TYPE, RESULT>> tasks = new LinkedHashMap<ID_TYPE, TaskRunner<ID_TYPE, RESULT>>();

    private TaskListener<ID_TYPE, RESULT> allTasksListener;

    /**
     * Counts runners started by runNextTask that have not yet reached onPostExecute or
     * onCancelled; it is compared against maxRunningTasks.
     */
    private int runningTasks = 0;

    private int maxRunningTasks = 3;

    private boolean skipErrorStateTasks = false;

    public TaskPool(TaskCallbacks<ID_TYPE, RESULT> callbacks) {
        this.callbacks = callbacks;
    }

    public void setMaxRunningTasks(int maxRunningTasks) {
        // The value is clamped so at least one task can run; for example, 0 or -5 becomes 1.
        this.maxRunningTasks = Math.max(1, maxRunningTasks);
    }

    /*
     * When true, addTask silently ignores a task in error state instead of throwing
     */
    public void setSkipErrorStateTasks(boolean skipErrorStateTasks) {
        this.skipErrorStateTasks = skipErrorStateTasks;
    }

    public void setAllTasksListener(TaskListener<ID_TYPE, RESULT> allTasksListener) {
        this.allTasksListener = allTasksListener;
    }

    public void addTask(ID_TYPE taskId) {
        addTask(taskId, null);
    }

    /**
     * A duplicate id reuses the runner already in the map, so the job runs once and the new
     * listener joins the others.
     */
    public void addTask(ID_TYPE taskId, TaskListener<ID_TYPE, RESULT> taskListener) {
        TaskRunner<ID_TYPE, RESULT> task;
        synchronized (tasks) {
            task = tasks.get(taskId);
            if (task == null) {
                task = new TaskRunner<ID_TYPE, RESULT>(taskId, this);
                tasks.put(taskId, task);
            } else if (task.isError()) {
                if (skipErrorStateTasks) {
                    return;
                }
                throw new IllegalStateException("Cannot add listener to Task[" + taskId + "] that in error state");
            }
        }
        // A null listener is accepted only when allTasksListener will report the outcome.
        if (taskListener != null) {
            task.addListener(taskListener);
        } else if (allTasksListener == null) {
            throw new IllegalArgumentException("You must set allTasksListener or pass valid listener");
        }

        // With the default limit of 3, adding ids A, B, C and D starts A, B and C, while D stays
        // PENDING until one of them frees a slot.
        if (runningTasks < maxRunningTasks) {
            runNextTask();
        }
    }

    /**
     * When no listeners remain, the runner leaves the map: a pending one never starts, and a
     * running one is cancelled with interruption.
     */
    public void removeListener(ID_TYPE taskId, TaskListener<ID_TYPE, RESULT> taskListener) {
        synchronized (tasks) {
            TaskRunner<ID_TYPE, RESULT> task = tasks.get(taskId);
            if (task == null) {
                // task does not exist
                return;
            }

            task.removeListener(taskListener);
            if (task.hasListeners() == false) {
                tasks.remove(taskId);
                if (AsyncTask.Status.RUNNING.equals(task.getStatus())) {
                    task.cancel(true);
                }
            }
        }
    }

    /**
     * Called from onPostExecute before listeners are notified, so the next pending runner may
     * start first.
     */
    private void onTaskFinished(ID_TYPE taskId) {
        runningTasks--;
        synchronized (tasks) {
            tasks.remove(taskId);
        }
        runNextTask();
    }

    /**
     * Scans in insertion order and skips running or finished runners, because an AsyncTask can be
     * executed only once; nothing starts when no runner is pending.
     */
    private void runNextTask() {
        TaskRunner<ID_TYPE, RESULT> taskToExec = null;
        synchronized (tasks) {
            for (TaskRunner<ID_TYPE, RESULT> task : tasks.values()) {
                if (AsyncTask.Status.PENDING.equals(task.getStatus())) {
                    taskToExec = task;
                    break;
                }
            }
        }

        if (taskToExec != null) {
            runningTasks++;
            // The argument is ignored by doInBackground.
            taskToExec.execute(0);
        }
    }

    private class TaskRunner<ID_TYPE, RESULT> extends AsyncTask<Integer, Integer, RESULT> {

        /**
         * Notified or removed listeners are set to null rather than removed, which keeps indices
         * stable while onPostExecute walks the list.
         */
        private final ArrayList<TaskListener<ID_TYPE, RESULT>> listeners = new ArrayList<TaskListener<ID_TYPE, RESULT>>(3);

        private final ID_TYPE id;

        private final TaskPool<ID_TYPE, RESULT> pool;

        private Task<RESULT> task;

        private Exception error;

        private RESULT data;

        public TaskRunner(ID_TYPE id, TaskPool<ID_TYPE, RESULT> pool) {
            this.id = id;
            this.pool = pool;
        }

        public boolean isError() {
            return error != null;
        }

        @Override
        protected void onPreExecute() {
            task = pool.callbacks.onCreateTask(id);
            error = null;
        }

        @Override
        protected RESULT doInBackground(Integer... params) {
            RESULT t = null;
            try {
                // Any exception is kept in error and the result stays null, so a failure reaches
                // listeners as onTaskError on the main thread.
                t = task.execute();
            } catch (Exception e) {
                error = e;
            }
            return t;
        }

        @Override
        protected void onPostExecute(RESULT result) {
            pool.onTaskFinished(id);
            data = result;
            // The shared listener hears first, then per-task listeners in registration order; each
            // slot is nulled once notified so it is never called twice.
            if (isCancelled() == false) {
                if (pool.allTasksListener != null) {
                    notifyListener(pool.allTasksListener);
                }
                for (int i = 0; listeners.size() > i; i++) {
                    TaskListener<ID_TYPE, RESULT> listener = listeners.get(i);
                    if (listener != null) {
                        notifyListener(listener);
                        listeners.set(i, null);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled runner never reaches onPostExecute, so its slot is freed here.
            pool.runningTasks--;
            // removeListener, the only caller of cancel, has already taken this runner out of the
            // map, so only the next pending runner remains to start.
            pool.runNextTask();
        }

        public void addListener(TaskListener<ID_TYPE, RESULT> listener) {
            // A finished runner replays its stored outcome to a late listener at once; otherwise
            // the listener is added once, and not at all if the runner was cancelled.
            if (Status.FINISHED.equals(getStatus())) {
                notifyListener(listener);
            } else {
                if (isCancelled() == false) {
                    if (listeners.contains(listener) == false) {
                        listeners.add(listener);
                    }
                }
            }
        }

        public void removeListener(TaskListener<ID_TYPE, RESULT> taskListener) {
            int i = listeners.indexOf(taskListener);
            if (i != -1) {
                listeners.set(i, null);
            }
        }

        /**
         * Only non-null slots count, because notified or removed listeners leave nulls behind.
         */
        public boolean hasListeners() {
            boolean result = false;
            int i = 0;
            while (listeners.size() > i) {
                TaskListener<ID_TYPE, RESULT> taskListener = listeners.get(i++);
                if (taskListener != null) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * error decides between onTaskFinish and onTaskError; an exception thrown by one listener
         * is logged so the remaining listeners are still notified.
         */
        private void notifyListener(TaskListener<ID_TYPE, RESULT> listener) {
            try {
                if (error == null) {
                    listener.onTaskFinish(id, data);
                } else {
                    listener.onTaskError(id, error);
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, "Error during invocation listener for task: " + id);
            }
        }
    }

    /*
     * Interfaces
     */

    public interface TaskCallbacks<ID_TYPE, RESULT> {

        /**
         * Return instance of task
         */
        Task<RESULT> onCreateTask(ID_TYPE taskId);
    }

    public interface TaskListener<ID_TYPE, RESULT> {

        /**
         * Called when task finish successfully and data is valid
         */
        void onTaskFinish(final ID_TYPE taskId, final RESULT data);

        /**
         * Called when task failed
         */
        void onTaskError(final ID_TYPE taskId, final Exception e);
    }

    /**
     * A new instance is built by TaskCallbacks.onCreateTask for each run, in onPreExecute on the
     * main thread.
     */
    public interface Task<RESULT> {

        /**
         * Will be executed on worker thread. Thrown Exception will be passed on main thread to onTaskError().
         * @return Data that all listeners will receive as onTaskFinish(data).
         */
        RESULT execute() throws Exception;
    }
}
