package ru.dradevik.launcher.scheduler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Starts every task at once on a thread of its own, since each of them blocks for long.
 */
@Slf4j
public class DefaultScheduler implements Scheduler {
    /**
     * A concurrent set, because tasks remove themselves from their own threads while stop() reads
     * the set.
     */
    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();

    @Override
    public void schedule(@NonNull Runnable runnable) {
        Thread thread = Thread.ofPlatform().unstarted(() -> {
            try {
                runnable.run();
            } finally {
                threads.remove(Thread.currentThread());
            }
        });
        // Added before start, so a task that ends at once cannot remove itself before it is added
        // and leave a stale entry.
        threads.add(thread);
        thread.start();
    }

    /**
     * The calling thread is spared: Application.restart() stops the scheduler from inside a task
     * and goes on to start the new Application on it.
     */
    @Override
    public void stop() {
        log.debug("Interrupting {} scheduled tasks", threads.size());
        // An interrupt only asks a task to stop; a task that ignores it keeps running.
        threads.stream().filter(thread -> thread != Thread.currentThread()).forEach(Thread::interrupt);
    }

}
