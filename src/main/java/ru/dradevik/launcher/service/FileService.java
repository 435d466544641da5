/*
 * Declares file helpers: SHA-1 hashing and comparison, and integrity checks of Download entries,
 * singly or in lists, with or without an explicit target directory. It also declares deletion and
 * folder copying.
 */
package ru.dradevik.launcher.service;

import java.nio.file.FileSystemException;
import java.nio.file.Path;
import java.util.List;

import lombok.NonNull;

import ru.dradevik.launcher.model.Download;

public interface FileService {

    String calculateSha1(@NonNull Path path);

    boolean checkSha1(@NonNull String sha1,
                      @NonNull Path path);

    /**
     * With fast true, only the size is compared when a positive size is known.
     */
    boolean integrityCheck(@NonNull Download download,
                           boolean fast);

    /**
     * The single-entry checks answer with a boolean, while the list forms below return a list of
     * Download entries, the shape that FileDownloadService.download accepts.
     */
    boolean integrityCheck(@NonNull Download download,
                           @NonNull Path targetDirectory,
                           boolean fast);

    List<Download> integrityCheck(@NonNull List<Download> downloads,
                                  @NonNull Path targetDirectory,
                                  boolean fast);

    List<Download> integrityCheck(@NonNull List<Download> downloads,
                                  boolean fast);

    /**
     * Deletion failures reach the caller as a checked FileSystemException.
     */
    void delete(@NonNull Path path) throws FileSystemException;

    void copyFolder(@NonNull Path from, @NonNull Path to);

}
