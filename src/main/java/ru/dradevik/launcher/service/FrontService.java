/*
 * Declares control of the user-facing front: show, hide, stop, bring to front, and publish
 * progress updates.
 */
package ru.dradevik.launcher.service;

import ru.dradevik.launcher.model.Progress;

public interface FrontService {

    void show();

    void hide();

    void stop();

    void toFront();

    void publishProgress(Progress progress);

}
