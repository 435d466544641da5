/*
 * Watches a launched child process inside a scheduled task. Stdout is echoed to the console line
 * by line and checked for a splash-screen marker, while stderr is collected by a second scheduled
 * task. After stdout ends and the process has exited, the exit callback receives the collected
 * stderr, or an empty string when the exit code is zero. Both callbacks run inside the scheduled
 * task.
 */
package ru.dradevik.launcher.listener.impl;

import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.listener.LauncherProcessListener;
import ru.dradevik.launcher.scheduler.Scheduler;

@Slf4j
@AllArgsConstructor
public class DefaultLauncherProcessListener implements LauncherProcessListener {

    private final Scheduler scheduler;

    @Override
    public void listenExitAndShowSplashScreen(@NonNull Process process, @NonNull Consumer<String> showSplashScreenCallBack, @NonNull Consumer<String> exitCallBack) {
        log.info("Staring process listener for PID: {}", process.pid());
        scheduler.schedule(() -> {
            // If the task starts on a thread that is already interrupted, it does nothing, and the
            // exit callback is never called.
            if (Thread.currentThread().isInterrupted())
                return;
            var error = new StringBuilder();
            // Stderr is drained on its own thread while stdout is read, so a child that fills the
            // stderr pipe is not blocked.
            var errorReader = new FutureTask<>(() -> {
                try (var scanner = new Scanner(process.getErrorStream())) {
                    while (scanner.hasNext()) {
                        error.append(scanner.nextLine()).append("\n");
                    }
                }
            }, error);
            scheduler.schedule(errorReader);
            var inputScanner = new Scanner(process.getInputStream());
            try (inputScanner) {

                // Stdout is drained to its end; hasNext blocks until output or end of stream.
                while (inputScanner.hasNext()) {
                    if (Thread.currentThread().isInterrupted())
                        return;
                    var launcherLog = inputScanner.nextLine();

                    // Every matching line fires the callback, so a repeated marker calls it again.
                    if (launcherLog.contains("Splash screen was showed"))
                        showSplashScreenCallBack.accept(launcherLog);

                    System.out.println("LAUNCHER: " + launcherLog);

                }

                // Busy-waits until the process exits, so the later exitValue calls do not throw
                // IllegalThreadStateException.
                while (process.isAlive()) {
                }

            } catch (Exception e) {
                log.error("", e);
            }

            try {
                // The task's result is the same StringBuilder, so get only serves to wait until
                // stderr has been fully read.
                errorReader.get();
            } catch (InterruptedException | ExecutionException e) {
                // If the wait is interrupted or the stderr task failed, the exit callback is not
                // called.
                return;
            }

            // Stderr is kept only on a non-zero exit code.
            if (process.exitValue() == 0) {
                error.setLength(0);
            }

            log.info("Process {} stopped with code {}. Error: {}", process.pid(), process.exitValue(), error);

            exitCallBack.accept(error.toString());
        });
    }

}
