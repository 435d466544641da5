package ru.dradevik.launcher.service;

import java.nio.file.FileSystemException;
import java.nio.file.Path;
import java.util.List;

import lombok.NonNull;

import ru.dradevik.launcher.model.Download;

/**
 * Hashing and integrity checks on downloaded files, plus file deletion and copying.
 */
public interface FileService {

    String calculateSha1(@NonNull Path path);

    boolean checkSha1(@NonNull String sha1,
                      @NonNull Path path);

    /**
     * With fullHashCheck false, a check may be cheaper than a full SHA-1 comparison.
     */
    boolean integrityCheck(@NonNull Download download,
                           boolean fullHashCheck);

    boolean integrityCheck(@NonNull Download download,
                           @NonNull Path targetDirectory,
                           boolean fullHashCheck);

    /**
     * Returns the downloads that failed the check and still need fetching.
     */
    List<Download> integrityCheck(@NonNull List<Download> downloads,
                                  @NonNull Path targetDirectory,
                                  boolean fullHashCheck);

    List<Download> integrityCheck(@NonNull List<Download> downloads,
                                  boolean fullHashCheck);

    void delete(@NonNull Path path) throws FileSystemException;

    void copyFolder(@NonNull Path from, @NonNull Path to);

}
