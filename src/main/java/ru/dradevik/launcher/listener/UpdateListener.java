/*
 * Contract for watching for manifest updates from a given manifest and passing each update to a
 * callback.
 */
package ru.dradevik.launcher.listener;

import java.util.function.Consumer;

import lombok.NonNull;

import ru.dradevik.launcher.model.LauncherManifest;

public interface UpdateListener {

    void listen(@NonNull LauncherManifest launcherManifest, @NonNull Consumer<LauncherManifest> callback);

}
