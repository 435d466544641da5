/*
 * File helpers for SHA-1 hashing, integrity checks of Download entries, recursive deletion of
 * directory contents and a merging folder copy. The integrity checks call calculateSha1 through
 * checkSha1, with an optional fast path that trusts a matching file size. The list variants return
 * the downloads that failed, so the result can go straight to a downloader. Hashing reports
 * problems by returning null and copying by logging, while deletion throws.
 */
package ru.dradevik.launcher.service.impl;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.model.Download;
import ru.dradevik.launcher.service.FileService;

@Slf4j
public class DefaultFileService implements FileService {
    @Override
    public String calculateSha1(@NonNull Path path) {
        log.debug("Calculating SHA-1 for file {}", path.toAbsolutePath());
        // A missing file yields null rather than an exception, and callers treat null as no match.
        if (!Files.exists(path))
            return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hashBytes;
            // Files under 1,000,000 bytes are hashed in one read, and larger ones stream through a
            // 64 KiB buffer so memory stays bounded.
            if (Files.size(path) < 1_000_000) {
                hashBytes = digest.digest(Files.readAllBytes(path));
            } else {
                try (SeekableByteChannel channel = Files.newByteChannel(path)) {
                    ByteBuffer buffer = ByteBuffer.allocate(1024 * 64);
                    while (channel.read(buffer) != -1) {
                        // flip exposes the bytes just read to update, and clear resets the buffer
                        // for the next read.
                        buffer.flip();
                        digest.update(buffer);
                        buffer.clear();
                    }
                }
                hashBytes = digest.digest();
            }
            StringBuilder sb = new StringBuilder();
            for (byte hashByte : hashBytes) {
                // Two lowercase hex digits per byte give a 40-character string, so a reference
                // written in upper case never equals it through checkSha1.
                sb.append(String.format("%02x", hashByte));
            }
            var string = sb.toString();
            log.debug("SHA-1 for file {} is {}", path.toAbsolutePath(), string);
            return string;
        } catch (NoSuchAlgorithmException | IOException e) {
            // Any read error is reported as null, the same as a missing file.
            return null;
        }
    }

    @Override
    public boolean checkSha1(@NonNull String referenceSha1, @NonNull Path path) {
        var sha1 = calculateSha1(path);
        if (sha1 == null)
            return false;
        // Exact, case-sensitive comparison.
        return referenceSha1.equals(sha1);
    }


    @Override
    public boolean integrityCheck(@NonNull Download download, boolean fast) {
        final Path path = download.getPath();
        final String sha1 = download.getSha1();

        // Fast mode compares only sizes when one is declared. A mismatch fails, an equal size
        // passes without hashing, and a size that cannot be read falls back to hashing. A declared
        // size of zero or less always hashes.
        if (fast && download.getSize() > 0) {
            try {
                if (Files.size(path) != download.getSize())
                    return false;
            } catch (IOException e) {
                return checkSha1(sha1, path);
            }
        } else {
            // Lombok's null check on checkSha1 throws NullPointerException when the download has
            // no SHA-1.
            return checkSha1(sha1, path);
        }
        return true;
    }

    @Override
    public boolean integrityCheck(@NonNull Download download, @NonNull Path targetDirectory, boolean fast) {
        var path = download.getPath();
        // Mutates the download: its path is resolved against targetDirectory and stays so; calling
        // this twice resolves twice.
        download.setPath(targetDirectory.resolve(path));
        return integrityCheck(download, fast);
    }

    @Override
    public List<Download> integrityCheck(@NonNull List<Download> downloads, @NonNull Path targetDirectory, boolean fast) {
        List<Download> result = new ArrayList<>();
        for (Download download : downloads) {
            // Every download is resolved against the target directory in place, whether it passes
            // or not.
            if (!integrityCheck(download, targetDirectory, fast)) {
                result.add(download);
            }
        }
        // Holds only the failed entries, in input order, and is empty when all pass.
        return result;
    }

    @Override
    public List<Download> integrityCheck(@NonNull List<Download> downloads, boolean fast) {
        List<Download> result = new ArrayList<>();
        for (Download download : downloads) {
            if (!integrityCheck(download, fast)) {
                result.add(download);
            }
        }
        return result;
    }

    @Override
    public void delete(@NonNull Path path) throws FileSystemException {
        try {
            log.info("Recursive deleting {}", path.toAbsolutePath());
            // For a directory only its contents are removed and the directory itself stays, while
            // nested directories are emptied and then deleted.
            if (Files.isDirectory(path)) {
                // Child failures surface as RuntimeException wrapping the IOException; a wrapped
                // FileSystemException is unwrapped below.
                try (var children = Files.list(path)) {
                    children.forEach((childPath) -> {
                        log.debug("Processing delete {}", childPath.toAbsolutePath());
                        if (Files.isDirectory(childPath)) {
                            log.debug("{} is directory. Recursive deleting.", childPath.toAbsolutePath());
                            try {
                                delete(childPath);
                                Files.delete(childPath);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        } else {
                            log.debug("{} is file. Just deleted", childPath.toAbsolutePath());
                            try {
                                Files.delete(childPath);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }

            } else {
                log.debug("{} is file. Just deleted", path.toAbsolutePath());
                // A missing path throws NoSuchFileException, a FileSystemException, which the
                // first catch rethrows unchanged.
                Files.delete(path);
            }
        } catch (FileSystemException e) {
            throw e;
        } catch (RuntimeException e) {
            // A child's locked file reaches the caller as FileSystemException, so it can retry.
            if (e.getCause() instanceof FileSystemException cause) throw cause;
            throw e;
        } catch (IOException e) {
            // Other I/O errors, such as failing to list a directory, become unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void copyFolder(@NonNull Path srcPath, @NonNull Path destPath) {
        log.info("Recursive copying folder {} -> {}", srcPath.toFile(), destPath.toFile());
        File src = srcPath.toFile();
        File dest = destPath.toFile();
        // Problems here are logged and the method returns, so the caller gets no signal that
        // nothing was copied.
        if (!src.isDirectory()) {
            log.error("{} is not folder", srcPath.toAbsolutePath());
            return;
        }
        if (dest.exists()) {
            if (!dest.isDirectory()) {
                log.error("Destination path is not folder {}", dest);
                return;
            }
        } else {
            log.debug("Creating destination directories");
            // The destination is created before listing, so an empty source still leaves an empty
            // destination folder.
            dest.mkdirs();
        }
        File[] files = src.listFiles();
        // listFiles returns null on an I/O error, and both that and an empty folder end the copy.
        if (files == null || files.length == 0) {
            log.warn("{} not have child files", src);
            return;
        }
        for (File file : files) {
            // Create a new destination file
            File fileDest = new File(dest, file.getName());
            log.debug("Processing copy {}, destination: {}", file, fileDest);
            // If the source file is a directory
            if (file.isDirectory()) {
                // Copy it recursively
                log.debug("File {} is directory. Recursive copying", file);
                // Recursion merges into a destination subfolder that may already exist.
                copyFolder(file.toPath(), fileDest.toPath());
            } else if (fileDest.exists()) {
                // If a destination file exists, do not copy him
                log.warn("{} is already exists. Not copying him", fileDest);
            } else {
                // Copy the source file to the new destination.
                try {
                    log.debug("{} is file. Just copying him", file);
                    // Files.copy without options refuses an existing target, and the exists check
                    // above already skips those, so destination files are kept, never overwritten.
                    Files.copy(file.toPath(), fileDest.toPath());
                } catch (IOException e) {
                    // A failed file is only logged, and the loop goes on with the remaining
                    // entries.
                    log.error("Unknown error when trying recursive copying", e);
                }
            }
        }
    }
}
