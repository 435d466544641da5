/*
 * Runs the integrity check and the downloader over files served by the test update server. The
 * check returns a Download, with its path filled in, for each manifest file that is missing or of
 * the wrong size. The downloader then writes those files in place and reports progress. Further
 * tests cover a checksum that never matches, a download task that throws, copyFolder into a
 * missing parent, and a library name that climbs out of its folder.
 */
package ru.dradevik.launcher.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static ru.dradevik.launcher.TestUpdateServer.library;
import static ru.dradevik.launcher.TestUpdateServer.manifest;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dradevik.launcher.TestUpdateServer;
import ru.dradevik.launcher.model.Download;
import ru.dradevik.launcher.model.LauncherManifest;
import ru.dradevik.launcher.model.Library;
import ru.dradevik.launcher.model.Progress;

/**
 * Integrity check and download, as Application joins them.
 */
class FilesTest {

    private final DefaultFileService fileService = new DefaultFileService();

    @TempDir
    Path root;

    @Test
    void checkFindsMissingAndWrongSizedFilesAndDownloadPutsThemInPlace() throws Exception {
        try (var server = new TestUpdateServer()) {
            var manifest = new Gson().fromJson(manifest("1.0",
                    library("good.jar", server.file("good.jar", "good")) + "," + library("missing.jar", server.file("missing.jar", "missing")),
                    "{\"name\": \"native.so\", \"os\": \"LINUX\", \"download\": " + server.file("native.so", "native") + "}"), LauncherManifest.class);
            Files.createDirectories(root.resolve("libraries"));
            Files.createDirectories(root.resolve("modules"));
            // good.jar already matches its manifest entry, so the check must skip it.
            Files.writeString(root.resolve("libraries/good.jar"), "good");
            // Three bytes against the six of "native", so the check flags it.
            Files.writeString(root.resolve("modules/native.so"), "old");

            List<Download> downloads = new DefaultIntegrityCheckService(fileService).checkManifest(
                    manifest.getModules(), manifest.getLibraries(), manifest.getJavaAgents(), root, true);
            // The list holds missing.jar and then native.so, and not good.jar.
            assertEquals(List.of(root.resolve("libraries/missing.jar"), root.resolve("modules/native.so")),
                    downloads.stream().map(Download::getPath).toList());

            List<Progress> progress = new CopyOnWriteArrayList<>();
            new DefaultFileDownloadService(fileService, 16384, 3, 2).download(downloads, progress::add);
            assertEquals("missing", Files.readString(root.resolve("libraries/missing.jar")));
            assertEquals("native", Files.readString(root.resolve("modules/native.so")));
            // The last progress report is FINISHED.
            assertEquals("FINISHED", progress.getLast().getCurrent());
        }
    }

    @Test
    void sha1MismatchFailsAfterTheRetriesAndLeavesTheTargetAlone() throws Exception {
        try (var server = new TestUpdateServer()) {
            // A 0 before the real hex gives a 41-character sha1 that no download can match.
            Download download = new Gson().fromJson(server.file("lib.jar", "served").replace("\"sha1\": \"", "\"sha1\": \"0"), Download.class);
            download.setPath(root.resolve("lib.jar"));
            Files.writeString(download.getPath(), "old");

            assertThrows(IOException.class, () -> new DefaultFileDownloadService(fileService, 16384, 3, 1).download(download, progress -> {
            }));
            assertEquals("old", Files.readString(download.getPath()));
            // Three requests reached the server before the download failed.
            assertEquals(3, server.requests.size());
        }
    }

    @Test
    void aTaskThatThrowsEndsTheBatchWithAnError() {
        var download = new Gson().fromJson("{\"url\": \"http://127.0.0.1/x\"}", Download.class);
        // The download has no path, sha1 or size. The preemptive timeout turns a hang into a
        // failure after ten seconds instead of blocking the run.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class,
                () -> new DefaultFileDownloadService(fileService, 16384, 3, 1).download(List.of(download), progress -> {
                })));
    }

    @Test
    void copyFolderCreatesTheMissingParentsOfItsDestination() throws Exception {
        Files.createDirectories(root.resolve("from/sub"));
        Files.writeString(root.resolve("from/sub/a.txt"), "a");
        // Neither missing nor missing/to exists before the copy.
        fileService.copyFolder(root.resolve("from"), root.resolve("missing/to"));
        assertEquals("a", Files.readString(root.resolve("missing/to/sub/a.txt")));
    }

    @Test
    void libraryNameLeavingItsFolderIsRefused() {
        // The name ../x would resolve outside libraries, and the check throws
        // IllegalArgumentException.
        var library = new Gson().fromJson(library("../x", "{\"url\": \"http://127.0.0.1/x\"}"), Library.class);
        assertThrows(IllegalArgumentException.class,
                () -> new DefaultIntegrityCheckService(fileService).checkLibraries(List.of(library), root, true));
    }
}
