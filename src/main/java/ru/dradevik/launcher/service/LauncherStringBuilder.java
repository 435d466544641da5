/*
 * Declares turning a manifest, a Java executable path and the already checked modules into a
 * command array, the form Launcher.launch takes.
 */
package ru.dradevik.launcher.service;

import java.nio.file.Path;
import java.util.List;

import lombok.NonNull;

import ru.dradevik.launcher.model.LauncherManifest;

public interface LauncherStringBuilder {

    String[] build(@NonNull LauncherManifest launcherManifest,
                   @NonNull Path javaPath,
                   @NonNull List<ru.dradevik.launcher.model.Module> checkedModules);

}
