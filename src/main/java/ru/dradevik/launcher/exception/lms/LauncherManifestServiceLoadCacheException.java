/*
 * Service failure that wraps an underlying cause and reuses its message.
 */
package ru.dradevik.launcher.exception.lms;

public class LauncherManifestServiceLoadCacheException extends LauncherManifestServiceException {
    public LauncherManifestServiceLoadCacheException(Throwable cause) {
        super(cause);
    }
}
