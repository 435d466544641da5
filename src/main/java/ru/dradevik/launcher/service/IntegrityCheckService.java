/*
 * Declares integrity checks over launcher content: libraries and modules separately, or modules,
 * libraries and Java agents together. Each method takes the target directory to check under and a
 * fast flag. For FileService, that flag means a size-only comparison when a positive size is
 * known. The combined check answers in Download entries, so its result can go straight to
 * FileDownloadService.
 */
package ru.dradevik.launcher.service;

import java.nio.file.Path;
import java.util.List;

import lombok.NonNull;

import ru.dradevik.launcher.model.Download;
import ru.dradevik.launcher.model.Library;

public interface IntegrityCheckService {

    /**
     * Libraries and modules are checked separately and return their own element types, so callers
     * keep the manifest objects rather than plain downloads.
     */
    List<Library> checkLibraries(@NonNull List<Library> libraries,
                                 @NonNull Path targetDirectory,
                                 boolean fast);

    List<ru.dradevik.launcher.model.Module> checkModules(@NonNull List<ru.dradevik.launcher.model.Module> modules,
                                                          @NonNull Path targetDirectory,
                                                          boolean fast);

    /**
     * Collects every failing module, library and Java agent into a single download list.
     */
    List<Download> checkManifest(@NonNull List<ru.dradevik.launcher.model.Module> modules,
                                          @NonNull List<Library> libraries,
                                          @NonNull List<Library> javaAgents,
                                          @NonNull Path targetDirectory,
                                          boolean fast);

}
