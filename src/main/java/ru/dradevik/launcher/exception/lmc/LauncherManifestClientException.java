/*
 * Base checked exception for manifest client failures; the other three constructors delegate to
 * the two-argument one, which attaches the cause only when it is non-null.
 */
package ru.dradevik.launcher.exception.lmc;

public class LauncherManifestClientException extends Exception {
    public LauncherManifestClientException() {
        this(null, null);
    }

    public LauncherManifestClientException(String message) {
        this(message, null);
    }

    public LauncherManifestClientException(Throwable cause) {
        this(cause != null ? cause.getMessage() : null, cause);
    }

    public LauncherManifestClientException(String message, Throwable cause) {
        super(message);
        if (cause != null) super.initCause(cause);
    }
}
