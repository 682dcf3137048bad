// Stand-in host machinery: background work. Thread-pool work and background tasks run on real
// threads; the example or a test may hold new work back (to act while it is still pending), release
// it and wait until all of it has ended. It also keeps the task centre's records of background tasks.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.schedule.form.JobFormInfo;

public final class Background {

    /** A background task as the task centre knows it. */
    public static final class TaskRecord {
        public final String taskId;
        public final JobFormInfo jobInfo;
        public volatile int progress;
        public volatile String desc;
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
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final AtomicInteger TASK_SEQUENCE = new AtomicInteger();
    private static volatile CountDownLatch gate = new CountDownLatch(0);

    private Background() {
    }

    public static synchronized void reset() {
        release();
        awaitIdle();
        TASKS.clear();
    }

    /** Runs work on a thread of its own once no hold is in force. */
    public static void run(Runnable work) {
        CountDownLatch held = gate;
        PENDING.incrementAndGet();
        POOL.execute(() -> {
            try {
                held.await();
                work.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                synchronized (PENDING) {
                    PENDING.decrementAndGet();
                    PENDING.notifyAll();
                }
            }
        });
    }

    public static void hold() {
        gate = new CountDownLatch(1);
    }

    public static void release() {
        gate.countDown();
    }

    /** Waits (at most a minute) until all work started has ended. */
    public static void awaitIdle() {
        long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
        synchronized (PENDING) {
            while (PENDING.get() > 0 && System.currentTimeMillis() < end) {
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
                record.progress = progress;
                if (desc != null) {
                    record.desc = desc;
                    record.feedback.add(progress + "% " + desc);
                }
            }
        }
    }
}
