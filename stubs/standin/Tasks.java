// Stand-in host machinery: background tasks run on real threads; the example and the tests wait
// for them before a progress bar ticks, so that what a tick reads does not depend on timing.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {

    private static final ThreadLocal<Boolean> WORKER = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "standin-worker");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Future<?>> RUNNING = new ArrayList<>();

    private Tasks() {
    }

    /** True on a background thread: there is no request there. */
    public static boolean isWorker() {
        return WORKER.get();
    }

    public static synchronized Future<?> run(Runnable task) {
        Future<?> future = POOL.submit(() -> {
            WORKER.set(Boolean.TRUE);
            try {
                task.run();
            } finally {
                WORKER.set(Boolean.FALSE);
            }
        });
        RUNNING.add(future);
        return future;
    }

    /** Waits (at most a minute) until every background task started so far has ended. */
    public static void awaitAll() {
        while (true) {
            Future<?> next;
            synchronized (Tasks.class) {
                if (RUNNING.isEmpty()) {
                    return;
                }
                next = RUNNING.remove(0);
            }
            try {
                next.get(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException | TimeoutException e) {
                throw new IllegalStateException("background task", e);
            }
        }
    }
}
