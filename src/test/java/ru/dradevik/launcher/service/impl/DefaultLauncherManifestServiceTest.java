/*
 * Covers DefaultLauncherManifestService over the test update server. The first fetch asks for the
 * version, then for that version's manifest, and caches the manifest on disk. The cache answers
 * once the server is gone. The update check compares the server's version with the cached one and
 * returns empty when they match. The client's two exceptions are told apart: one for a non-success
 * status and one for no server at all.
 */
package ru.dradevik.launcher.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dradevik.launcher.TestUpdateServer;
import ru.dradevik.launcher.client.impl.DefaultLauncherManifestClient;
import ru.dradevik.launcher.exception.lmc.LauncherManifestClientServerErrorException;
import ru.dradevik.launcher.exception.lmc.LauncherManifestClientServerResponseIsNotSuccessfulException;

class DefaultLauncherManifestServiceTest {

    @TempDir
    Path root;

    @Test
    void fetchesVersionThenManifestAndReadsTheCacheOnceTheServerIsGone() throws Exception {
        Path cache = root.resolve("launcher_manifest.json");
        DefaultLauncherManifestService service;
        try (var server = new TestUpdateServer()) {
            server.publish("", "1.0", TestUpdateServer.manifest("1.0", "", ""));
            service = new DefaultLauncherManifestService(server.client(), cache);

            assertEquals("1.0", service.getCachedLauncherManifestOrGetActualIfCacheNotExistsAndSave().getVersion());
            // Two requests in order, the version first, both carrying an empty key.
            assertEquals(List.of("/launcher/versioncontrol/version ", "/launcher/versions/1.0/launcher-manifest-1.0.json "), server.requests);
            assertTrue(Files.exists(cache));
        }
        // The server is closed at this point, so the version can only come from the cache file.
        assertEquals("1.0", service.getCachedLauncherManifestOrGetActualIfCacheNotExistsAndSave().getVersion());
    }

    @Test
    void updateCheckIsEmptyForTheCachedVersionAndRewritesTheCacheOnANewOne() throws Exception {
        try (var server = new TestUpdateServer()) {
            server.publish("", "1.0", TestUpdateServer.manifest("1.0", "", ""));
            var service = new DefaultLauncherManifestService(server.client(), root.resolve("launcher_manifest.json"));
            service.getCachedLauncherManifestOrGetActualIfCacheNotExistsAndSave();

            // The server still publishes 1.0, equal to the cache, so no manifest comes back.
            assertTrue(service.getActualLauncherManifestAndSaveIfCacheNotEqualActualOrNull().isEmpty());

            server.publish("", "1.1", TestUpdateServer.manifest("1.1", "", ""));
            // After 1.1 is published, the check returns it and rewrites the cache, which the next
            // line reads.
            assertEquals("1.1", service.getActualLauncherManifestAndSaveIfCacheNotEqualActualOrNull().orElseThrow().getVersion());
            assertEquals("1.1", service.getCachedLauncherManifest().getVersion());
        }
    }

    @Test
    void clientRaisesItsOwnExceptionForABadAnswerAndForADeadServer() throws Exception {
        DefaultLauncherManifestClient client;
        try (var server = new TestUpdateServer()) {
            client = server.client();
            // Nothing is published, so the server answers 404.
            assertThrows(LauncherManifestClientServerResponseIsNotSuccessfulException.class, client::getActualVersionId);
        }
        // The server is closed, so the connection itself fails.
        assertThrows(LauncherManifestClientServerErrorException.class, client::getActualVersionId);
    }
}
