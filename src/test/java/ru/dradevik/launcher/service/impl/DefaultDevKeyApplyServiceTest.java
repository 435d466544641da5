/*
 * Drives DefaultDevKeyApplyService against the test update server with a scripted dialog. The
 * keyless channel serves 1.0, the good key serves 2.0-dev, and the bad key is refused. A refused
 * key must leave no key file and keep version requests keyless. An accepted key is saved and
 * applied, and a freshly built manifest service picks the stored key up through loadCacheIfExists.
 */
package ru.dradevik.launcher.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dradevik.launcher.TestUpdateServer;
import ru.dradevik.launcher.service.DevDialogService;

class DefaultDevKeyApplyServiceTest {

    /** Answers the key dialog with the given key and records the outcome dialogs. */
    static class AnsweringDialogs implements DevDialogService {
        final List<String> shown = new ArrayList<>();
        String key;

        public String showDevKeyInputDialog() {
            // Returns whatever key the test set last, as if the user had typed it into the dialog.
            return key;
        }

        public void showDevKeyIsInvalidDialog() {
            shown.add("invalid");
        }

        public void showDevKeyHasAppliedDialog() {
            shown.add("applied");
        }
    }

    @Test
    void savesAKeyWithItsOwnVersionRefusesABadOneAndAppliesTheStoredKey(@TempDir Path root) throws Exception {
        Path keyFile = root.resolve("userdata").resolve("dev_key.mcrul");
        try (var server = new TestUpdateServer()) {
            server.publish("", "1.0", TestUpdateServer.manifest("1.0", "", ""));
            server.publish("good", "2.0-dev", TestUpdateServer.manifest("2.0-dev", "", ""));
            // Requests carrying this key get 401.
            server.refusedKeys.add("bad");
            var manifests = new DefaultLauncherManifestService(server.client(), root.resolve("launcher_manifest.json"));
            // Fetches and caches the keyless 1.0 manifest before any key is tried.
            manifests.getCachedLauncherManifestOrGetActualIfCacheNotExistsAndSave();
            var dialogs = new AnsweringDialogs();
            var service = new DefaultDevKeyApplyService(dialogs, manifests, new DefaultDevKeyStorageService(keyFile));

            dialogs.key = "bad";
            // A refused key makes the method return false and shows the invalid dialog.
            assertFalse(service.askUserDevKeyIfKeyExistsExitLauncher());
            assertFalse(Files.exists(keyFile));
            server.requests.clear();
            manifests.getActualLauncherManifest();
            // The path followed by a bare space means the request carried an empty key, so the bad
            // key was not kept.
            assertEquals("/launcher/versioncontrol/version ", server.requests.get(0));

            dialogs.key = "good";
            assertTrue(service.askUserDevKeyIfKeyExistsExitLauncher());
            assertEquals("good", Files.readString(keyFile));
            // Each outcome dialog was shown once, in this order: the refusal, then the applied
            // key.
            assertEquals(List.of("invalid", "applied"), dialogs.shown);

            var restarted = new DefaultLauncherManifestService(server.client(), root.resolve("launcher_manifest.json"));
            // A new manifest service stands for a restarted launcher, and loadCacheIfExists reads
            // the key from the file saved above.
            new DefaultDevKeyApplyService(dialogs, restarted, new DefaultDevKeyStorageService(keyFile)).loadCacheIfExists();
            server.requests.clear();
            restarted.getActualLauncherManifest();
            // The version request now carries the stored key.
            assertEquals("/launcher/versioncontrol/version good", server.requests.get(0));
        }
    }
}
