/*
 * Base checked exception for the manifest service; the no-argument, message and cause constructors
 * all delegate to the two-argument one, which attaches a cause only when it is non-null and
 * otherwise reuses the cause's message.
 */
package ru.dradevik.launcher.exception.lms;

public class LauncherManifestServiceException extends Exception {
    public LauncherManifestServiceException() {
        this(null, null);
    }

    public LauncherManifestServiceException(String message) {
        this(message, null);
    }

    public LauncherManifestServiceException(Throwable cause) {
        this(cause != null ? cause.getMessage() : null, cause);
    }

    public LauncherManifestServiceException(String message, Throwable cause) {
        super(message);
        if (cause != null) super.initCause(cause);
    }
}
