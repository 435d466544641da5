package ru.dradevik.launcher.model;

import java.nio.file.Path;

import lombok.Data;

/**
 * One file of the manifest; path is set at run time and left out of the JSON.
 */
@Data
public class Download {
    private String url;
    private String sha1;
    private long size;
    /**
     * Gson skips transient fields, so callers must set the path after parsing.
     */
    private transient Path path;
}
