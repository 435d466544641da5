package ru.dradevik.launcher.updateinstaller;

import java.nio.file.Path;

import lombok.NonNull;

import ru.dradevik.launcher.model.LauncherManifest;

/**
 * Интерфейс для класса, который занимается скачиванием и установкой (заменой файлов) обновлений.
 */
public interface UpdateInstaller {
    /**
     * Проверит, есть ли скачаное обновления там, где они обычно скачиваются.
     * <p>
     * Если обновление найдено, переразместит файлы из него на их нужное место и удалит папку с файлами.
     *
     * @param rootDirectory {@link Path} в котором лаунчер создан.
     */
    void installIfExists(@NonNull Path rootDirectory);

    /**
     * Скачает новое обновление.
     * <p>
     * Полученное обновление сохранится по пути: {@code rootDirectory/update}.
     *
     * @param manifest {@link LauncherManifest} для которого нужно скачать обновление.
     */
    void installNewUpdate(@NonNull LauncherManifest manifest, @NonNull Path rootDirectory);
}
