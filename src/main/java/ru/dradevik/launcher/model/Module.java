package ru.dradevik.launcher.model;

import lombok.Data;

/**
 * A file needed only on one operating system.
 */
@Data
public class Module {
    private String name;
    /**
     * Compared with the running system to decide whether this file is needed.
     */
    private OperationSystem os;
    private Download download;
}
