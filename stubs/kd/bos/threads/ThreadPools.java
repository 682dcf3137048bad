// Stand-in for the host platform's ThreadPools: runs work on a thread of its own (see standin.Background).
package kd.bos.threads;

import java.util.concurrent.Future;

import standin.Background;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static Future<?> executeOnce(String name, Runnable work) {
        return Background.start(name, work);
    }
}
