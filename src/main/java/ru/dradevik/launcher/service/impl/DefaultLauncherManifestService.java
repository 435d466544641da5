/*
 * Gets the launcher manifest from a remote client or from a JSON cache file, using Gson to read
 * and write it. The cache-first method falls back to the client only when the cache is missing or
 * unreadable. The actual-first method rewrites the cache when it is absent, empty or holds another
 * version. Both write through saveToCache, which creates the file if needed and overwrites it.
 */
package ru.dradevik.launcher.service.impl;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import ru.dradevik.launcher.client.LauncherManifestClient;
import ru.dradevik.launcher.exception.lmc.LauncherManifestClientServerErrorException;
import ru.dradevik.launcher.exception.lmc.LauncherManifestClientServerResponseIsNotSuccessfulException;
import ru.dradevik.launcher.exception.lms.LauncherManifestServiceCacheNotExistException;
import ru.dradevik.launcher.exception.lms.LauncherManifestServiceCreateCacheException;
import ru.dradevik.launcher.exception.lms.LauncherManifestServiceLoadCacheException;
import ru.dradevik.launcher.model.LauncherManifest;
import ru.dradevik.launcher.service.LauncherManifestService;

@NonNull
@AllArgsConstructor
public class DefaultLauncherManifestService implements LauncherManifestService {
    private final Gson gson = new Gson();
    @Getter
    @Setter
    private LauncherManifestClient launcherManifestClient;
    @Getter
    @Setter
    private Path launcherManifestCachePath;

    @Override
    public LauncherManifest getActualLauncherManifest() throws LauncherManifestClientServerResponseIsNotSuccessfulException, LauncherManifestClientServerErrorException {
        return launcherManifestClient.getActualLauncherManifest();
    }

    @Override
    public LauncherManifest getCachedLauncherManifest() throws LauncherManifestServiceLoadCacheException, LauncherManifestServiceCacheNotExistException {
        try {
            if (!Files.exists(launcherManifestCachePath)) {
                throw new LauncherManifestServiceCacheNotExistException();
            } else {
                // Gson returns null for an empty file, so callers can get null here rather than an
                // exception.
                return gson.fromJson(Files.readString(launcherManifestCachePath, StandardCharsets.UTF_8), LauncherManifest.class);
            }
        } catch (IOException e) {
            // Read failures are wrapped so callers can tell an unreadable cache from a missing
            // one.
            throw new LauncherManifestServiceLoadCacheException(e);
        }
    }

    @Override
    public LauncherManifest getCachedLauncherManifestOrGetActualIfCacheNotExistsAndSave() throws LauncherManifestClientServerResponseIsNotSuccessfulException, LauncherManifestClientServerErrorException, LauncherManifestServiceCreateCacheException {
        try {
            return getCachedLauncherManifest();
        } catch (LauncherManifestServiceLoadCacheException | LauncherManifestServiceCacheNotExistException e) {
            // Client exceptions propagate unchanged; only a failed write is wrapped as a cache
            // creation error.
            LauncherManifest actualLauncherManifest = getActualLauncherManifest();
            try {
                saveToCache(actualLauncherManifest);
                return actualLauncherManifest;
            } catch (IOException ex) {
                throw new LauncherManifestServiceCreateCacheException(ex);
            }
        }
    }

    /**
     * A present result means the fetched manifest was just written to the cache. Empty means the
     * fetch failed, the write failed, or the cached version equals the actual one.
     */
    @Override
    public Optional<LauncherManifest> getActualLauncherManifestAndSaveIfCacheNotEqualActualOrNull() {
        LauncherManifest actualLauncherManifest;
        try {
            actualLauncherManifest = getActualLauncherManifest();
        } catch (LauncherManifestClientServerResponseIsNotSuccessfulException | LauncherManifestClientServerErrorException e) {
            return Optional.empty();
        }

        LauncherManifest cachedLauncherManifest;
        try {
            cachedLauncherManifest = getCachedLauncherManifest();
        } catch (LauncherManifestServiceLoadCacheException | LauncherManifestServiceCacheNotExistException e) {
            try {
                saveToCache(actualLauncherManifest);
            } catch (IOException ex) {
                return Optional.empty();
            }
            return Optional.of(actualLauncherManifest);
        }

        if (cachedLauncherManifest == null) {
            try {
                saveToCache(actualLauncherManifest);
            } catch (IOException ex) {
                return Optional.empty();
            }
            return Optional.of(actualLauncherManifest);
        }

        // Only the version strings are compared; any other difference leaves the cache as it is.
        if (!cachedLauncherManifest.getVersion().equals(actualLauncherManifest.getVersion())) {
            try {
                saveToCache(actualLauncherManifest);
            } catch (IOException ex) {
                return Optional.empty();
            }
            return Optional.of(actualLauncherManifest);
        }
        return Optional.empty();
    }

    @Override
    public void setDevKey(String devKey) {
        launcherManifestClient.setDevKey(devKey);
    }

    private void saveToCache(@NonNull LauncherManifest launcherManifest) throws IOException {
        String json = gson.toJson(launcherManifest, LauncherManifest.class);
        // Files.writeString truncates an existing file and writes UTF-8 by default. The parent
        // directory must already exist, or createFile throws.
        if (!Files.exists(launcherManifestCachePath)) {
            Files.createFile(launcherManifestCachePath);
        }
        Files.writeString(launcherManifestCachePath, json);
    }
}
