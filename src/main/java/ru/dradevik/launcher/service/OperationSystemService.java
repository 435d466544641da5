/*
 * Declares operating-system specifics: filtering modules by system, the root directory and a file
 * extension.
 */
package ru.dradevik.launcher.service;

import java.nio.file.Path;
import java.util.List;

import lombok.NonNull;

public interface OperationSystemService {

    boolean check(@NonNull ru.dradevik.launcher.model.Module module);

    List<ru.dradevik.launcher.model.Module> check(@NonNull List<ru.dradevik.launcher.model.Module> modules);

    Path getRootDirectory();

    String getFileExtension();

}
