/*
 * Declares how the launcher manifest is obtained: fetched from the server, read from a local
 * cache, or a mix of both. Checked exceptions separate server failures from cache failures. The
 * last getter reports failure as an empty Optional instead of throwing. A developer key set here
 * goes with later fetches.
 */
package ru.dradevik.launcher.service;

import java.util.Optional;

import ru.dradevik.launcher.exception.lmc.LauncherManifestClientServerErrorException;
import ru.dradevik.launcher.exception.lmc.LauncherManifestClientServerResponseIsNotSuccessfulException;
import ru.dradevik.launcher.exception.lms.LauncherManifestServiceCacheNotExistException;
import ru.dradevik.launcher.exception.lms.LauncherManifestServiceCreateCacheException;
import ru.dradevik.launcher.exception.lms.LauncherManifestServiceLoadCacheException;
import ru.dradevik.launcher.model.LauncherManifest;

public interface LauncherManifestService {

    LauncherManifest getActualLauncherManifest() throws LauncherManifestClientServerResponseIsNotSuccessfulException,
            LauncherManifestClientServerErrorException;

    LauncherManifest getCachedLauncherManifest() throws LauncherManifestServiceLoadCacheException,
            LauncherManifestServiceCacheNotExistException;

    LauncherManifest getCachedLauncherManifestOrGetActualIfCacheNotExistsAndSave()
            throws LauncherManifestClientServerResponseIsNotSuccessfulException,
            LauncherManifestClientServerErrorException,
            LauncherManifestServiceCreateCacheException;

    /**
     * DefaultDevKeyApplyService treats a present result as proof that the developer key set just
     * before it was accepted.
     */
    Optional<LauncherManifest> getActualLauncherManifestAndSaveIfCacheNotEqualActualOrNull();

    /**
     * DefaultDevKeyApplyService passes null here when no key is stored.
     */
    void setDevKey(String devKey);

}
