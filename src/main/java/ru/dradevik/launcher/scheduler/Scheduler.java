/*
 * Declares running a task through a scheduler and stopping it.
 */
package ru.dradevik.launcher.scheduler;

import lombok.NonNull;

public interface Scheduler {

    void schedule(@NonNull Runnable runnable);

    void stop();

}
