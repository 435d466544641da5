/*
 * Feeds DefaultLauncherProcessListener real sh processes and checks its two callbacks. The splash
 * callback gets the stdout line that announces the splash screen. The exit callback gets the
 * collected stderr, or an empty string when the process exits with 0. The test needs a system with
 * sh.
 */
package ru.dradevik.launcher.listener.impl;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import ru.dradevik.launcher.scheduler.DefaultScheduler;

class DefaultLauncherProcessListenerTest {

    private final DefaultLauncherProcessListener listener = new DefaultLauncherProcessListener(new DefaultScheduler());

    @Test
    void callsSplashOnItsLineAndExitWithStderrOnlyForAFailure() throws Exception {
        CompletableFuture<String> splash = new CompletableFuture<>();
        CompletableFuture<String> failed = new CompletableFuture<>();
        // The splash line is the second stdout line, so "loading" must not reach the splash
        // callback.
        listener.listenExitAndShowSplashScreen(
                new ProcessBuilder("sh", "-c", "echo loading; echo Splash screen was showed; echo broken >&2; exit 3").start(),
                splash::complete, failed::complete);
        assertEquals("Splash screen was showed", splash.get(10, SECONDS));
        assertEquals("broken\n", failed.get(10, SECONDS));

        CompletableFuture<String> finished = new CompletableFuture<>();
        listener.listenExitAndShowSplashScreen(new ProcessBuilder("sh", "-c", "echo warning >&2").start(),
                line -> { }, finished::complete);
        // The process wrote to stderr but exited with 0, so the exit callback gets an empty
        // string.
        assertEquals("", finished.get(10, SECONDS));

        // More stderr than a pipe holds, written before stdout ends.
        CompletableFuture<String> flooded = new CompletableFuture<>();
        listener.listenExitAndShowSplashScreen(new ProcessBuilder("sh", "-c", "yes broken | head -n 100000 >&2; exit 3").start(),
                line -> { }, flooded::complete);
        // 100000 lines of 7 bytes, 700000 bytes in all, must arrive whole within ten seconds,
        // which holds only if stderr is drained while stdout is still open.
        assertEquals("broken\n".repeat(100000), flooded.get(10, SECONDS));
    }
}
