/*
 * Gives every thread it creates the same fixed name and marks it non-daemon.
 */
package app.vpn.tunnel;

import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "example-vpn-worker");
        thread.setDaemon(false);
        return thread;
    }
}
