/*
 * Checks that WebServiceTaskLoader wraps the outcome of onRequest in a TaskLoaderResult and
 * replays it to listeners attached later. It also checks that TaskPool caps the number of running
 * tasks, shares one run among all listeners of an id, and starts waiting tasks as slots free up.
 * The pool's task factory records a latch for each id when the pool creates that task, so the
 * latch map shows which tasks have started. Each task runs only after its latch is counted down.
 */
package com.zalvito.memegram;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.pelderix.android.service.TaskPool;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoaderAndPoolTest extends AppTestBase {

    /**
     * Kept from the last load() call, so a test can attach more listeners after the result has
     * arrived.
     */
    private WebServiceTaskLoader<String> loader;

    /** Loads as the app's loaders do: onRequest answers from its args or throws. */

    private TaskLoaderResult<String> load(String key, String value) {
        Bundle args = new Bundle();
        args.putString(key, value);
        loader = new WebServiceTaskLoader<String>(RuntimeEnvironment.getApplication(), args) {
            @Override
            protected String onRequest(Bundle args) throws Exception {
                if (args.containsKey("error")) {
                    throw new IOException(args.getString("error"));
                }
                return args.getString("data");
            }
        };
        // Copy-on-write lists, so a callback can add to them while the test's polling reads them.
        List<TaskLoaderResult<String>> results = new CopyOnWriteArrayList<>(), attached = new CopyOnWriteArrayList<>();
        // registerListener and attachListener are two separate routes for the result, and the
        // assertion below requires both to see the same result.
        loader.registerListener(0, (l, result) -> results.add(result));
        loader.attachListener((l, result) -> attached.add(result));
        loader.startLoading();
        waitFor("load", () -> !results.isEmpty());
        assertEquals("a listener attached before the load gets its result", results, attached);
        return results.get(0);
    }

    @Test
    public void loaderWrapsResultOrErrorAndHandsTheCachedResultToLateListeners() {
        TaskLoaderResult<String> result = load("data", "memes");
        assertTrue(result.isSuccess());
        assertEquals("memes", result.getData());
        List<TaskLoaderResult<String>> late = new ArrayList<>();
        loader.attachListener((l, r) -> late.add(r));
        // The late listener is called during attachListener itself, with the same cached result
        // object and without any wait.
        assertSame(result, late.get(0));

        result = load("error", "down");
        assertFalse(result.isSuccess());
        assertNull(result.getData());
        assertTrue(result.getError() instanceof IOException);
        // The error message is the message of the thrown exception.
        assertEquals("down", result.getErrorMessage());
    }

    private static class Recorder implements TaskPool.TaskListener<String, String> {
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onTaskFinish(String id, String data) {
            events.add(id + "=" + data);
        }

        public void onTaskError(String id, Exception e) {
            events.add(id + "!" + e.getMessage());
        }
    }

    @Test
    public void poolRunsAtMostItsCapSharesOneRunPerIdAndStartsTheNext() {
        Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
        // The factory runs only when the pool starts a task, so the keys of gates are exactly the
        // started ids; the gate is stored before the callable looks it up.
        TaskPool<String, String> pool = new TaskPool<>(id -> {
            gates.put(id, new CountDownLatch(1));
            return () -> {
                gates.get(id).await();
                if (id.equals("c")) {
                    throw new IOException("failed");
                }
                return id.toUpperCase();
            };
        });
        // With a cap of 2, only a and b of a, b, c and d start.
        pool.setMaxRunningTasks(2);
        Recorder first = new Recorder(), second = new Recorder();
        for (String id : new String[] {"a", "b", "c", "d"}) {
            pool.addTask(id, first);
        }
        // A second listener on an id that is already running joins that run instead of starting
        // another one.
        pool.addTask("a", second);
        pool.removeListener("d", first);
        assertEquals(Set.of("a", "b"), gates.keySet());

        gates.get("a").countDown();
        waitFor("a", () -> second.events.size() == 1);
        assertEquals(List.of("a=A"), first.events);
        assertEquals(List.of("a=A"), second.events);
        // Finishing a frees a slot, and c, the next waiting id, starts.
        assertEquals(Set.of("a", "b", "c"), gates.keySet());
        gates.get("b").countDown();
        gates.get("c").countDown();
        waitFor("b and c", () -> first.events.size() == 3);
        // The failing task reports through onTaskError, recorded as id!message.
        assertEquals(List.of("a=A", "b=B", "c!failed"), first.events);
        // d lost its only listener while it waited, so it never ran
        assertEquals(Set.of("a", "b", "c"), gates.keySet());

        // e loses its only listener while it runs: it is cancelled and g takes its slot
        for (String id : new String[] {"e", "f", "g"}) {
            pool.addTask(id, first);
        }
        // e and f run under the cap, so g waits until e is cancelled.
        pool.removeListener("e", first);
        waitFor("g", () -> gates.containsKey("g"));
        gates.values().forEach(CountDownLatch::countDown);
        // Five events in total: a, b and c from before, plus f and g; e has no listener, so it
        // reports nothing.
        waitFor("f and g", () -> first.events.size() == 5);
    }
}
