/*
 * Starts an external process from a ready-made argument array and returns it. @SneakyThrows lets
 * the IOException from exec escape undeclared.
 */
package ru.dradevik.launcher.service.impl;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.service.Launcher;

@Slf4j
public class DefaultLauncher implements Launcher {

    @Override
    @SneakyThrows
    public Process launch(@NonNull String[] launchString) {
        log.info("Launching...");
        Process process = Runtime.getRuntime().exec(launchString);
        log.info("Launched process id: {}", process.pid());
        return process;
    }
}
