/*
 * Enumerates three named operating systems plus an UNKNOWN constant.
 */
package ru.dradevik.launcher.model;

public enum OperationSystem {
    WINDOWS,
    MAC,
    LINUX,
    UNKNOWN;
}
