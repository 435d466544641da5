/*
 * Declares the three dialogs used to ask for a developer key and report the outcome.
 */
package ru.dradevik.launcher.service;

public interface DevDialogService {

    String showDevKeyInputDialog();

    void showDevKeyIsInvalidDialog();

    void showDevKeyHasAppliedDialog();

}
