/*
 * Declares a single-instance guard built on a file: checking for another instance, taking the
 * lock, and releasing it, with the file given through setPath.
 */
package ru.dradevik.launcher.service;

import java.nio.file.Path;

import lombok.NonNull;

public interface AppInstanceService {

    boolean isAppInstAlreadyOpen();

    void lockAppInstance();

    void unlockAppInstance();

    void setPath(@NonNull Path path);

}
