// Stand-in for the host platform's ThreadPools: named pools and one-off tasks, run as the stand-in
// host's background tasks (standin.Tasks).
package kd.bos.threads;

import standin.Tasks;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        Tasks.run(task);
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name);
    }
}
