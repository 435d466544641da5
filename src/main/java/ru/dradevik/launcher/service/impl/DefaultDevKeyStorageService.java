package ru.dradevik.launcher.service.impl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.SneakyThrows;

import ru.dradevik.launcher.service.DevKeyStorageService;

public class DefaultDevKeyStorageService implements DevKeyStorageService {

    /**
     * Null means either not yet read or no key. It is filled only from the file or by a successful
     * save.
     */
    private String cachedDevKey;
    @Setter
    @Getter
    @NonNull
    private Path cachedDevKeyFile;

    public DefaultDevKeyStorageService(@NonNull Path cachedDevKeyFile) {
        this.cachedDevKeyFile = cachedDevKeyFile;
    }

    @SneakyThrows
    @Override
    public Optional<String> getDevKey() {
        if (this.cachedDevKey == null) {
            // A missing file is not remembered, so a file created later is picked up on the next
            // call.
            if (!Files.exists(this.cachedDevKeyFile)) {
                return Optional.empty();
            }
            // The whole file content becomes the key, including any trailing line break.
            this.cachedDevKey = Files.readString(this.cachedDevKeyFile);
        }
        return Optional.of(this.cachedDevKey);
    }

    @SneakyThrows
    @Override
    public void saveDevKey(String devKey) {
        // A null or empty key clears both the cache and the file, so the next getDevKey returns
        // empty.
        if(devKey == null || devKey.isEmpty()) {
            this.cachedDevKey = null;
            Files.deleteIfExists(cachedDevKeyFile);
            return;
        }
        if(!Files.exists(this.cachedDevKeyFile)) {
             // createDirectories does nothing when the parent already exists.
             Files.createDirectories(this.cachedDevKeyFile.getParent());
             Files.createFile(this.cachedDevKeyFile);
        }
        Files.writeString(this.cachedDevKeyFile, devKey);
        // The cache changes only after the write succeeds, so a failed write keeps the previous
        // value.
        this.cachedDevKey = devKey;
    }

}
