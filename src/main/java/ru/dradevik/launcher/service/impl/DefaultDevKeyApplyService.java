/*
 * Connects the dialog, storage and manifest services to apply a developer key. loadCacheIfExists
 * hands the stored key to the manifest service, or null when none is stored.
 * askUserDevKeyIfKeyExistsExitLauncher asks for a new key and tests it by fetching the manifest
 * with it. It stores the key only if a manifest comes back. The three collaborators must be set,
 * through the constructor or setters, before either method runs.
 */
package ru.dradevik.launcher.service.impl;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import ru.dradevik.launcher.service.DevDialogService;
import ru.dradevik.launcher.service.DevKeyApplyService;
import ru.dradevik.launcher.service.DevKeyStorageService;
import ru.dradevik.launcher.service.LauncherManifestService;

@Getter
@Setter
@AllArgsConstructor
@NonNull
@NoArgsConstructor
public class DefaultDevKeyApplyService implements DevKeyApplyService {

    private DevDialogService devDialogService;
    private LauncherManifestService launcherManifestService;
    private DevKeyStorageService devKeyStorageService;

    @Override
    public void loadCacheIfExists() {
        devKeyStorageService.getDevKey().ifPresentOrElse(
                devKey -> launcherManifestService.setDevKey(devKey),
                () -> launcherManifestService.setDevKey(null)
        );
    }

    @Override
    public boolean askUserDevKeyIfKeyExistsExitLauncher() {
        var devKey = devDialogService.showDevKeyInputDialog();
        // Cancelling gives null and an empty entry gives an empty string. Both end here without
        // changing the current key or showing any dialog.
        if (devKey == null || devKey.isEmpty()) {
            return false;
        }
        // The key has to be set before the fetch, because that fetch is the test of the key.
        launcherManifestService.setDevKey(devKey);
        if(launcherManifestService.getActualLauncherManifestAndSaveIfCacheNotEqualActualOrNull().isPresent()) {
            devDialogService.showDevKeyHasAppliedDialog();
            devKeyStorageService.saveDevKey(devKey);
            return true;
        }
        // The refused key is taken back, so later fetches go with the stored key (or none).
        loadCacheIfExists();
        devDialogService.showDevKeyIsInvalidDialog();
        return false;
    }

}
