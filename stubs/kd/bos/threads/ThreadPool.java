// Stand-in for the host platform's ThreadPool: its tasks run as the stand-in host's background
// tasks (standin.Tasks).
package kd.bos.threads;

import java.util.concurrent.Future;

import standin.Tasks;

public class ThreadPool {

    private final String name;

    public ThreadPool(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Future<?> submit(Runnable task) {
        return Tasks.run(task);
    }
}
