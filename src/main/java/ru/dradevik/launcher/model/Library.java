/*
 * A manifest library whose name becomes its file name under libraries.
 */
package ru.dradevik.launcher.model;

import lombok.Data;

@Data
public class Library {
    private String name;
    private Download download;
}
