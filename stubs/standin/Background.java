// Stand-in host machinery: the background work of a run (thread pools, background tasks). Work runs
// on real threads; the example or a test may hold it back (to act while it is pending) and wait
// until it is done.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class Background {

    private static final List<Future<?>> RUNNING = new ArrayList<>();
    private static CountDownLatch gate = new CountDownLatch(0);

    private Background() {
    }

    /** Starts the work on a thread of its own; held work waits until release. */
    public static synchronized Future<?> start(String name, Runnable work) {
        CountDownLatch myGate = gate;
        FutureTask<Object> task = new FutureTask<>(() -> {
            myGate.await();
            work.run();
            return null;
        });
        RUNNING.add(task);
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /** Work started from now on waits until release. */
    public static synchronized void hold() {
        if (gate.getCount() == 0) {
            gate = new CountDownLatch(1);
        }
    }

    public static synchronized void release() {
        gate.countDown();
    }

    /** Waits until every work started so far has ended. */
    public static void awaitIdle() {
        List<Future<?>> running;
        synchronized (Background.class) {
            running = new ArrayList<>(RUNNING);
        }
        for (Future<?> future : running) {
            try {
                future.get();
            } catch (Exception e) {
                throw new IllegalStateException("background work failed", e);
            }
        }
    }
}
