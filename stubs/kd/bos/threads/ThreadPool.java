// Stand-in for the host platform's ThreadPool: its tasks run as the stand-in host's background
// work (standin.Background).
package kd.bos.threads;

import java.util.concurrent.Future;

import standin.Background;

public class ThreadPool {

    public ThreadPool(String name) {
    }

    public Future<?> submit(Runnable task) {
        return Background.run(task);
    }
}
