/*
 * Declares reading and saving a developer key; an empty Optional means no key.
 */
package ru.dradevik.launcher.service;

import java.util.Optional;

public interface DevKeyStorageService {

    Optional<String> getDevKey();

    void saveDevKey(String devKey);

}
