/*
 * Holds launch settings: main class, version, libraries, JVM arguments, modules and agent
 * libraries. Lombok generates accessors and an all-fields constructor that reject null for every
 * annotated field.
 */
package ru.dradevik.launcher.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@Data
@AllArgsConstructor
public class LauncherManifest {
    @NonNull private String mainClass;
    @NonNull private String version;
    @NonNull private List<Library> libraries;
    @NonNull private List<String> jvmArguments;
    @NonNull private List<Module> modules;
    @NonNull private List<Library> javaAgents;
    /**
     * Primitive flag, so it has no null check and defaults to false.
     */
    private boolean force;
}
