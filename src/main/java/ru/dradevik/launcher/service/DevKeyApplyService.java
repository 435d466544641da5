/*
 * Declares loading a stored developer key and asking the user for a new one.
 */
package ru.dradevik.launcher.service;

public interface DevKeyApplyService {

    void loadCacheIfExists();

    boolean askUserDevKeyIfKeyExistsExitLauncher();

}
