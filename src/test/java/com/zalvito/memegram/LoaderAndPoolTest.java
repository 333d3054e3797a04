package com.zalvito.memegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.service.TaskPool;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** WebServiceTaskLoader's results, and TaskPool's cap, shared runs and queue. */
public class LoaderAndPoolTest extends AppTestBase {

    /** A loader as the app's fragments write them: onRequest answers from its args or throws. */
    public static class EchoLoader extends WebServiceTaskLoader<String> {
        public EchoLoader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected String onRequest(Bundle args) throws Exception {
            if (args.containsKey("error")) {
                throw new IOException(args.getString("error"));
            }
            return args.getString("data");
        }
    }

    private List<TaskLoaderResult<String>> load(EchoLoader loader) {
        List<TaskLoaderResult<String>> results = Collections.synchronizedList(new ArrayList<>());
        loader.registerListener(0, (l, result) -> results.add(result));
        loader.startLoading();
        waitFor("load", () -> !results.isEmpty());
        return results;
    }

    @Test
    public void loaderWrapsResultOrErrorAndHandsTheCachedResultToLateListeners() {
        Bundle args = new Bundle();
        args.putString("data", "memes");
        EchoLoader loader = new EchoLoader(RuntimeEnvironment.getApplication(), args);
        TaskLoaderResult<String> result = load(loader).get(0);
        assertTrue(result.isSuccess());
        assertEquals("memes", result.getData());
        assertNull(result.getErrorMessage());
        List<TaskLoaderResult<String>> late = new ArrayList<>();
        loader.attachListener((l, r) -> late.add(r));
        assertSame(result, late.get(0));
        assertFalse(loader.isLoading());

        args = new Bundle();
        args.putString("error", "down");
        result = load(new EchoLoader(RuntimeEnvironment.getApplication(), args)).get(0);
        assertFalse(result.isSuccess());
        assertNull(result.getData());
        assertTrue(result.getError() instanceof IOException);
        assertEquals("down", result.getErrorMessage());
    }

    private static class Recorder implements TaskPool.TaskListener<String, String> {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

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
        List<String> started = Collections.synchronizedList(new ArrayList<>());
        TaskPool<String, String> pool = new TaskPool<>(id -> {
            started.add(id);
            gates.put(id, new CountDownLatch(1));
            return () -> {
                gates.get(id).await();
                if (id.equals("c")) {
                    throw new IOException("c failed");
                }
                return id.toUpperCase();
            };
        });
        pool.setMaxRunningTasks(2);
        Recorder first = new Recorder(), second = new Recorder();
        pool.addTask("a", first);
        pool.addTask("b", first);
        pool.addTask("a", second);
        pool.addTask("c", first);
        pool.addTask("d", first);
        pool.removeListener("d", first);
        assertEquals(List.of("a", "b"), started);

        gates.get("a").countDown();
        waitFor("a", () -> second.events.size() == 1);
        assertEquals(List.of("a=A"), first.events);
        assertEquals(List.of("a=A"), second.events);
        assertEquals(List.of("a", "b", "c"), started);

        gates.get("b").countDown();
        gates.get("c").countDown();
        waitFor("b and c", () -> first.events.size() == 3);
        assertEquals(List.of("a=A", "b=B", "c!c failed"), first.events);
        // d lost its only listener before it started, so it never runs
        assertEquals(List.of("a", "b", "c"), started);
    }
}
