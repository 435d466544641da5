/*
 * Polls for a newer launcher manifest inside a scheduled task. It wakes every 30 seconds, asks the
 * manifest service for an actual manifest that differs from the cache, and passes each one found
 * to the callback. The loop runs until its thread is interrupted, either during the sleep or
 * between rounds.
 */
package ru.dradevik.launcher.listener.impl;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.listener.UpdateListener;
import ru.dradevik.launcher.model.LauncherManifest;
import ru.dradevik.launcher.scheduler.Scheduler;
import ru.dradevik.launcher.service.LauncherManifestService;

@Slf4j
@AllArgsConstructor
public class DefaultUpdateListener implements UpdateListener {

    private final LauncherManifestService launcherManifestService;
    private final Scheduler scheduler;

    @Override
    public void listen(@NonNull LauncherManifest launcherManifest, @NonNull Consumer<LauncherManifest> callback) {

        log.info("Started update listener ");

        scheduler.schedule(() -> {

            while (true) {

                try {
                    // 30 * 1000 ms is 30 seconds, so the first check comes 30 seconds after the
                    // task starts, not at once.
                    Thread.sleep(30 * 1000);
                    if (Thread.currentThread().isInterrupted())
                        return;
                }
                catch (InterruptedException e) {
                    // An interrupt during the sleep ends the polling for good.
                    return;
                }

                if (Thread.currentThread().isInterrupted())
                    return;

                // An empty Optional means no update. The loop keeps polling either way, so the
                // callback can fire on several rounds.
                launcherManifestService.getActualLauncherManifestAndSaveIfCacheNotEqualActualOrNull().ifPresentOrElse(actual -> {
                    log.info("Loaded actual launcher manifest {} has new update!", actual.getVersion());
                    callback.accept(actual);
                }, () -> log.info("No actual launcher manifest loaded. Dont have new update"));
            }

        });


    }

}
