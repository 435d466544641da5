/*
 * Keeps one application instance at a time by holding an exclusive lock on the file at path.
 * isAppInstAlreadyOpen probes the lock without keeping it. lockAppInstance takes the lock and
 * keeps it until JVM shutdown. unlockAppInstance releases the lock and deletes the file. All three
 * share the channel and lock fields, and setPath must be called before any of them, because no
 * constructor sets path.
 */
package ru.dradevik.launcher.service.impl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.NonNull;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.service.AppInstanceService;

@Slf4j
@Setter
public class DefaultAppInstanceService implements AppInstanceService {

    @NonNull
    private Path path;
    private FileChannel fileChannel;
    private FileLock fileLock;

    public boolean isAppInstAlreadyOpen() {
        try {
            // Non-null fields mean this object has already probed or locked. Either way, no other
            // instance is reported.
            if (fileChannel != null && fileLock != null) {
                return false;
            }
            // With no lock file, no running instance is assumed.
            if (!Files.exists(this.path)) {
                return false;
            }
            // Opening a FileOutputStream truncates the file. tryLock does not block; it returns
            // null when another process holds the lock.
            this.fileChannel = new FileOutputStream(this.path.toFile()).getChannel();
            this.fileLock = this.fileChannel.tryLock();
            // A null lock means another process holds it, so the channel is closed and an open
            // instance is reported.
            if (this.fileLock == null) {
                this.fileChannel.close();
                return true;
            }
            // The lock was free, so it is released and its channel closed again right away; the
            // fields still reference them, which makes the check at the top return false on later
            // calls.
            this.fileLock.release();
            this.fileChannel.close();
            return false;
        } catch (Exception e) {
            // Any failure here, such as an unwritable path, is reported as an instance already
            // open.
            return true;
        }
    }

    public void lockAppInstance() {
        try {
            // Parent directories are created so that the lock file can be opened on the first run.
            if (!Files.exists(this.path.getParent())) {
                Files.createDirectories(this.path.getParent());
            }
            this.fileChannel = (new FileOutputStream(this.path.toFile())).getChannel();
            // tryLock throws OverlappingFileLockException if this JVM already holds an overlapping
            // lock. The catch below wraps that exception as well.
            this.fileLock = this.fileChannel.tryLock();
            if (this.fileLock == null) {
                // This exception is caught below, so callers see it only as the cause of the
                // "Failed to lock application instance" exception.
                throw new IllegalStateException("Application instance is already running.");
            }
            // The hook releases the lock and deletes the file when the JVM shuts down.
            Runtime.getRuntime().addShutdownHook(new Thread(this::unlockAppInstance));
        } catch (Exception exception) {
            // The channel opened above holds no lock, so it is closed again.
            try {
                if (this.fileChannel != null) this.fileChannel.close();
            } catch (IOException e) {
                exception.addSuppressed(e);
            }
            throw new IllegalStateException("Failed to lock application instance", exception);
        }
    }

    public void unlockAppInstance() {
        // Every failure in this block is swallowed, so unlocking never throws, including when it
        // runs from the shutdown hook.
        try {
            // Each field is nulled after use, so a second call, such as the hook after an explicit
            // unlock, skips it.
            if (this.fileLock != null) {
                this.fileLock.release();
                this.fileLock = null;
            }
            if (this.fileChannel != null) {
                this.fileChannel.close();
                this.fileChannel = null;
            }
            // Removing the file lets isAppInstAlreadyOpen answer false at once on the next start.
            if (Files.exists(this.path)) {
                Files.delete(this.path);
            }
        } catch (Exception exception) {
        }
    }

}
