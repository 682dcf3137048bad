// Stand-in host machinery: background work. Thread-pool work and background tasks run on real
// threads; the example or a test may hold new work back (to act while it is still pending), release
// it and wait until all of it has ended; a progress bar ticks once the work not held back has
// ended. It also keeps the task centre's records of background tasks.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.schedule.form.JobFormInfo;

public final class Background {

    /** A background task as the task centre knows it. */
    public static final class TaskRecord {
        public final String taskId;
        public final JobFormInfo jobInfo;
        public volatile String status = "RUNNING";
        public volatile boolean progressFormOpen;
        public final List<String> feedback = new ArrayList<>();

        TaskRecord(String taskId, JobFormInfo jobInfo) {
            this.taskId = taskId;
            this.jobInfo = jobInfo;
        }
    }

    public static final Map<String, TaskRecord> TASKS = new LinkedHashMap<>();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "standin-background");
        thread.setDaemon(true);
        return thread;
    });
    private static final ThreadLocal<Boolean> WORKER = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final AtomicInteger HELD = new AtomicInteger();
    private static final AtomicInteger TASK_SEQUENCE = new AtomicInteger();
    private static volatile CountDownLatch gate = new CountDownLatch(0);

    private Background() {
    }

    public static synchronized void reset() {
        release();
        awaitIdle();
        TASKS.clear();
    }

    /** True on a thread of background work: there is no request there. */
    public static boolean isWorker() {
        return WORKER.get();
    }

    /** Runs work on a thread of its own once no hold is in force. */
    public static Future<?> run(Runnable work) {
        CountDownLatch held = gate;
        PENDING.incrementAndGet();
        return POOL.submit(() -> {
            WORKER.set(Boolean.TRUE);
            try {
                if (held.getCount() > 0) {
                    waitAtGate(held);
                }
                work.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                WORKER.set(Boolean.FALSE);
                synchronized (PENDING) {
                    PENDING.decrementAndGet();
                    PENDING.notifyAll();
                }
            }
        });
    }

    private static void waitAtGate(CountDownLatch held) throws InterruptedException {
        synchronized (PENDING) {
            HELD.incrementAndGet();
            PENDING.notifyAll();
        }
        try {
            held.await();
        } finally {
            synchronized (PENDING) {
                HELD.decrementAndGet();
            }
        }
    }

    public static void hold() {
        gate = new CountDownLatch(1);
    }

    public static void release() {
        gate.countDown();
    }

    /** Waits (at most a minute) until all work started has ended. */
    public static void awaitIdle() {
        await(false);
    }

    /**
     * Waits (at most a minute) until all work started has ended or waits behind a hold, so that
     * what a progress bar's tick reads does not depend on timing.
     */
    public static void awaitUnheld() {
        await(true);
    }

    private static void await(boolean exceptHeld) {
        long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
        synchronized (PENDING) {
            while (PENDING.get() - (exceptHeld ? HELD.get() : 0) > 0 && System.currentTimeMillis() < end) {
                try {
                    PENDING.wait(100L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public static synchronized TaskRecord newTask(JobFormInfo jobInfo) {
        TaskRecord record = new TaskRecord("task" + TASK_SEQUENCE.incrementAndGet(), jobInfo);
        TASKS.put(record.taskId, record);
        return record;
    }

    public static synchronized TaskRecord task(String taskId) {
        return TASKS.get(taskId);
    }

    public static void feedback(String taskId, int progress, String desc) {
        TaskRecord record = task(taskId);
        if (record != null) {
            synchronized (record.feedback) {
                if (desc != null) {
                    record.feedback.add(progress + "% " + desc);
                }
            }
        }
    }
}
