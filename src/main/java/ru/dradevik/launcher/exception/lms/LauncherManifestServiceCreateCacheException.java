/*
 * Service failure that wraps an underlying cause and reuses its message.
 */
package ru.dradevik.launcher.exception.lms;

public class LauncherManifestServiceCreateCacheException extends LauncherManifestServiceException {
    public LauncherManifestServiceCreateCacheException(Throwable cause) {
        super(cause);
    }
}
