/*
 * Runs DefaultUpdateInstaller in two steps over a temporary root. installNewUpdate stages the new
 * version under update: it downloads only files it lacks, leaves out files the manifest no longer
 * lists, and writes the manifest there. installIfExists then brings the staged files into
 * launcher/libraries and the manifest to the root. The existing install has kept.jar, which the
 * new manifest still lists, and dropped.jar, which it does not.
 */
package ru.dradevik.launcher.updateinstaller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.dradevik.launcher.TestUpdateServer.library;
import static ru.dradevik.launcher.TestUpdateServer.manifest;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dradevik.launcher.TestUpdateServer;
import ru.dradevik.launcher.model.LauncherManifest;
import ru.dradevik.launcher.service.impl.DefaultFileDownloadService;
import ru.dradevik.launcher.service.impl.DefaultFileService;
import ru.dradevik.launcher.service.impl.DefaultIntegrityCheckService;
import ru.dradevik.launcher.service.impl.DefaultOperationSystemService;

class DefaultUpdateInstallerTest {

    @Test
    void stagesTheNewVersionAndInstallsItUnderLauncher(@TempDir Path root) throws Exception {
        var fileService = new DefaultFileService();
        var installer = new DefaultUpdateInstaller(fileService, new DefaultOperationSystemService(),
                new DefaultIntegrityCheckService(fileService), new DefaultFileDownloadService(fileService, 16384, 3, 2));
        Path libraries = Files.createDirectories(root.resolve("launcher/libraries"));
        Files.writeString(libraries.resolve("kept.jar"), "kept");
        Files.writeString(libraries.resolve("dropped.jar"), "dropped");
        try (var server = new TestUpdateServer()) {
            var manifest = new Gson().fromJson(manifest("1.1",
                    library("kept.jar", server.file("kept.jar", "kept")) + "," + library("added.jar", server.file("added.jar", "added")), ""), LauncherManifest.class);

            installer.installNewUpdate(manifest, root);

            // Only added.jar is fetched, with no Authorization header, so kept.jar comes from the
            // existing install.
            assertEquals(List.of("/files/added.jar null"), server.requests);
        }
        Path staged = root.resolve("update");
        assertEquals("added", Files.readString(staged.resolve("libraries/added.jar")));
        assertTrue(Files.exists(staged.resolve("libraries/kept.jar")));
        // dropped.jar is not staged, since the new manifest does not list it.
        assertFalse(Files.exists(staged.resolve("libraries/dropped.jar")));
        assertEquals("1.1", new Gson().fromJson(Files.readString(staged.resolve("launcher_manifest.json")), LauncherManifest.class).getVersion());

        installer.installIfExists(root);

        assertEquals("added", Files.readString(libraries.resolve("added.jar")));
        assertTrue(Files.exists(libraries.resolve("kept.jar")));
        assertFalse(Files.exists(libraries.resolve("dropped.jar")));
        // The manifest lands at the root, not inside launcher.
        assertEquals("1.1", new Gson().fromJson(Files.readString(root.resolve("launcher_manifest.json")), LauncherManifest.class).getVersion());
        // The staged manifest is removed once the update is installed.
        assertFalse(Files.exists(staged.resolve("launcher_manifest.json")));
    }
}
