/*
 * Service failure subtype that carries no message and no cause.
 */
package ru.dradevik.launcher.exception.lms;

public class LauncherManifestServiceCacheNotExistException extends LauncherManifestServiceException {
}
