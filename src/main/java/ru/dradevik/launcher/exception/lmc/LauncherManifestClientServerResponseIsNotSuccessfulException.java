/*
 * Client failure with only a text message, thrown by the default client when the server answers
 * with a status other than 200.
 */
package ru.dradevik.launcher.exception.lmc;

public class LauncherManifestClientServerResponseIsNotSuccessfulException extends LauncherManifestClientException {
    public LauncherManifestClientServerResponseIsNotSuccessfulException(String message) {
        super(message);
    }
}
