/*
 * Installs launcher updates in two phases that share only the rootDirectory/update folder and its
 * launcher_manifest.json. installNewUpdate builds a candidate in update-<version> from a copy of
 * the current launcher folder, downloads what the integrity check reports, writes the manifest,
 * prunes files the manifest does not name, and moves the result to update. A later installIfExists
 * call treats that manifest as the marker, copies it to the root, and replaces the launcher folder
 * with the update folder.
 */
package ru.dradevik.launcher.updateinstaller.impl;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.model.Download;
import ru.dradevik.launcher.model.LauncherManifest;
import ru.dradevik.launcher.model.Library;
import ru.dradevik.launcher.model.Module;
import ru.dradevik.launcher.service.FileDownloadService;
import ru.dradevik.launcher.service.FileService;
import ru.dradevik.launcher.service.IntegrityCheckService;
import ru.dradevik.launcher.service.OperationSystemService;
import ru.dradevik.launcher.updateinstaller.UpdateInstaller;

/**
 * Дефолтная реализация {@link UpdateInstaller}.
 */
@Slf4j
@RequiredArgsConstructor
public class DefaultUpdateInstaller implements UpdateInstaller {
    private final FileService fileService;
    private final OperationSystemService operationSystemService;
    private final IntegrityCheckService integrityCheckService;
    private final FileDownloadService fileDownloadService;

    @Override
    @SneakyThrows
    public void installIfExists(@NonNull Path rootDirectory) {
        Path updateDirectory = rootDirectory.resolve("update");
        Path updateManifest = updateDirectory.resolve("launcher_manifest.json");

        Path launcherDirectory = rootDirectory.resolve("launcher");

        log.info("Checking for a downloaded update. In directory: {}", updateDirectory.toAbsolutePath());

        // The manifest, not the folder, is the marker, so an update folder without
        // launcher_manifest.json is ignored.
        if (!Files.exists(updateManifest)) {
            log.info("Downloaded update not found");
            return;
        }

        log.info("Found downloaded update, attempting to install.");

        log.info("Copying the new manifest, {} -> {}", updateManifest.toAbsolutePath(), rootDirectory.resolve("launcher_manifest.json").toAbsolutePath());
        // The root manifest is replaced before the swap, so it is already updated even if the loop
        // below ends early on interrupt.
        Files.copy(updateManifest, rootDirectory.resolve("launcher_manifest.json"), StandardCopyOption.REPLACE_EXISTING);

        // Старые файлы могут быть ещё заняты процессом, поэтому удаление повторяется до успеха.
        while (true) {
            try {
                log.info("Trying deleting old update.");
                log.info("Removing an old update in a folder: {}", launcherDirectory.toAbsolutePath());
                fileService.delete(launcherDirectory);

                log.info("Moving the new update folder, {} -> {}", updateDirectory, launcherDirectory);
                // IOException (including FileSystemException) from copying or deleting the update
                // folder is caught here and rethrown unchecked, so only a failure to delete the
                // old launcher folder reaches the retry below.
                try {
                    log.info("Moving new update folder {} -> {}", updateDirectory, launcherDirectory);
                    fileService.copyFolder(updateDirectory, launcherDirectory);

                    fileService.delete(updateDirectory);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                break;
            } catch (FileSystemException e) {
                log.warn("Deleting old update failed. Because the files are still occupied by the process. Wait 100ms ");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    log.error("InterruptedException", ex);
                    break;
                }
            }
        }
    }

    @Override
    @SneakyThrows
    public void installNewUpdate(@NonNull LauncherManifest manifest, @NonNull Path rootDirectory) {
        // Такая хитрость нужна для того, чтоб файлы не скачивались каждый раз.
        Path updateTempDirectory = rootDirectory.resolve("update-" + manifest.getVersion());

        // A leftover candidate from an earlier attempt for the same version is removed so the copy
        // starts from the current launcher.
        if (Files.exists(updateTempDirectory))
            fileService.delete(updateTempDirectory);

        fileService.copyFolder(rootDirectory.resolve("launcher"), updateTempDirectory);

        List<Module> modules = operationSystemService.check(manifest.getModules());
        // The returned downloads are checked against the seeded candidate folder, so files that
        // are already present and valid are not fetched again.
        List<Download> downloads = integrityCheckService.checkManifest(modules, manifest.getLibraries(), manifest.getJavaAgents(), updateTempDirectory, false);

        // An empty list only logs a warning; the update is still written and staged.
        if (downloads.isEmpty()) {
            log.warn("Update is empty or something's wrong!");
        } else {
            log.info("Downloading new update files");
            // Progress callbacks are ignored here.
            fileDownloadService.download(downloads, progress -> {
            });
        }

        Path manifestPath = updateTempDirectory.resolve("launcher_manifest.json");
        if (!Files.exists(manifestPath)) {
            Files.createFile(manifestPath);
        }
        // Gson writes the whole manifest, and this file is what installIfExists later detects.
        Files.write(manifestPath, new Gson().toJson(manifest).getBytes(StandardCharsets.UTF_8));

        Path updateDirectory = rootDirectory.resolve("update");

        // Clears the move target left by any earlier staged update.
        if (Files.exists(updateDirectory)) {
            fileService.delete(updateDirectory);
        }

        // Matching is by bare file name, so a file in any subfolder survives if its name equals
        // any library, module or java agent name.
        List<String> allowedFileNames = new ArrayList<>();
        allowedFileNames.addAll(manifest.getLibraries().stream().map(Library::getName).toList());
        allowedFileNames.addAll(manifest.getModules().stream().map(Module::getName).toList());
        allowedFileNames.addAll(manifest.getJavaAgents().stream().map(Library::getName).toList());

        // Удаляет файлы, которых нет в новом манифесте.
        try (Stream<Path> walk = Files.walk(updateTempDirectory)) {
            // For example, a copied old-lib.jar that no manifest entry names is deleted, while
            // launcher_manifest.json is always kept.
            walk.filter(Files::isRegularFile)
                    .filter(path -> !path.getFileName().toString().equals("launcher_manifest.json"))
                    .filter(path -> !allowedFileNames.contains(path.getFileName().toString()))
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException e) {
                            log.error("Failed to delete old update file useless: {}", path, e);
                        }
                    });
        }

        // The pruned candidate becomes the update folder that installIfExists looks for.
        Files.move(updateTempDirectory, updateDirectory, StandardCopyOption.REPLACE_EXISTING);
    }
}
