/*
 * Assembles the argument array that starts the game JVM: the executable, java agent options, the
 * manifest's JVM arguments, an optional classpath and finally the main class.
 */
package ru.dradevik.launcher.service.impl;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.model.LauncherManifest;
import ru.dradevik.launcher.model.Library;
import ru.dradevik.launcher.model.Module;
import ru.dradevik.launcher.service.LauncherStringBuilder;

@Slf4j
public class DefaultLauncherStringBuilder implements LauncherStringBuilder {

    @Override
    public String[] build(@NonNull LauncherManifest launcherManifest, @NonNull Path javaPath, @NonNull List<Module> modules) {
        log.info("Building launch string for {}", launcherManifest.getVersion());
        log.info("Java {}", javaPath.toAbsolutePath());
        List<String> result = new ArrayList<>();
        result.add(javaPath.toAbsolutePath().toString());
        // Every download path must already be set, as the integrity check does, because a null
        // path fails on toAbsolutePath here.
        if (!launcherManifest.getJavaAgents().isEmpty()) {
            result.addAll(launcherManifest.getJavaAgents().stream().map(javaAgent -> "-javaagent:" + javaAgent.getDownload().getPath().toAbsolutePath()).toList());
        }
        if (!launcherManifest.getJvmArguments().isEmpty()) {
            result.addAll(launcherManifest.getJvmArguments());
        }
        // The classpath is added only when the manifest lists libraries. With module a.jar and
        // library b.jar on Linux it reads /root/modules/a.jar:/root/libraries/b.jar, using
        // absolute paths.
        if (!launcherManifest.getLibraries().isEmpty()) {
            // Classpath: modules first, then libraries
            result.add("-cp");
            result.add(
                    Stream.concat(
                            modules.stream().map(Module::getDownload),
                            launcherManifest.getLibraries().stream().map(Library::getDownload)
                    ).map(download -> download.getPath().toAbsolutePath().toString())
            .collect(Collectors.joining(File.pathSeparator)));
        }
        result.add(launcherManifest.getMainClass());
        return result.toArray(new String[0]);
    }
}
