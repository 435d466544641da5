/*
 * Client failure that wraps an underlying cause and takes its message from that cause.
 */
package ru.dradevik.launcher.exception.lmc;

public class LauncherManifestClientServerErrorException extends LauncherManifestClientException {
    public LauncherManifestClientServerErrorException(Throwable cause) {
        super(cause);
    }
}
