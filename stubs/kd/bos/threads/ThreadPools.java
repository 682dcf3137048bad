// Stand-in for the host platform's ThreadPools: runs work once on a thread of the pool (here a real
// thread of the stand-in host's background machinery).
package kd.bos.threads;

import standin.Background;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable work) {
        Background.run(work);
    }

    /**
     * The size is ignored here, unlike the platform's fixed pool.
     */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name);
    }
}
