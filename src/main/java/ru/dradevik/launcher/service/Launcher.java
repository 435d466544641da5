/*
 * Declares starting an external process from a prepared command array.
 */
package ru.dradevik.launcher.service;

import lombok.NonNull;

public interface Launcher {


    Process launch(@NonNull String[] launchString);

}
