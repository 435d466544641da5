/*
 * Checks that DefaultScheduler runs two blocking tasks at the same time, and that stop(), called
 * from inside one of them, interrupts the other but not the caller.
 */
package ru.dradevik.launcher.scheduler;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class DefaultSchedulerTest {

    @Test
    void runsBlockingTasksSideBySideAndStopSparesTheCallersThread() throws Exception {
        var scheduler = new DefaultScheduler();
        // Lets the second task call stop() only after the first task has started and is about to
        // sleep.
        var sleeping = new CountDownLatch(1);
        CompletableFuture<Boolean> sleeperInterrupted = new CompletableFuture<>();
        CompletableFuture<Boolean> callerInterrupted = new CompletableFuture<>();
        scheduler.schedule(() -> {
            sleeping.countDown();
            try {
                // Twenty seconds outlasts the ten-second waits below, so only an interrupt
                // completes this future in time.
                Thread.sleep(20_000);
                sleeperInterrupted.complete(false);
            } catch (InterruptedException e) {
                sleeperInterrupted.complete(true);
            }
        });
        scheduler.schedule(() -> {
            try {
                sleeping.await();
            } catch (InterruptedException e) {
                return;
            }
            scheduler.stop();
            callerInterrupted.complete(Thread.currentThread().isInterrupted());
        });

        assertTrue(sleeperInterrupted.get(10, SECONDS));
        // stop() skips the thread that calls it, so the caller's interrupt flag stays clear.
        assertFalse(callerInterrupted.get(10, SECONDS));
    }
}
