/*
 * Declares the calls for getting launcher manifests from a server: read the current version id,
 * get the manifest for an id, or do both in one call. Failures come back as the two client
 * exception types.
 */
package ru.dradevik.launcher.client;

import lombok.NonNull;

import ru.dradevik.launcher.exception.lmc.LauncherManifestClientServerErrorException;
import ru.dradevik.launcher.exception.lmc.LauncherManifestClientServerResponseIsNotSuccessfulException;
import ru.dradevik.launcher.model.LauncherManifest;

public interface LauncherManifestClient {

    String getActualVersionId() throws LauncherManifestClientServerResponseIsNotSuccessfulException, LauncherManifestClientServerErrorException;

    LauncherManifest getLauncherManifest(@NonNull String versionId) throws LauncherManifestClientServerResponseIsNotSuccessfulException, LauncherManifestClientServerErrorException;

    LauncherManifest getActualLauncherManifest() throws LauncherManifestClientServerResponseIsNotSuccessfulException, LauncherManifestClientServerErrorException;

    /**
     * Sets the key an implementation may send with its requests.
     */
    void setDevKey(String devKey);

}
