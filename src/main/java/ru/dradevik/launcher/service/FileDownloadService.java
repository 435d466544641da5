/*
 * Declares downloading one Download entry or a list of them while reporting Progress to a
 * consumer. Both forms pass IO failures and thread interruption to the caller as checked
 * exceptions.
 */
package ru.dradevik.launcher.service;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import lombok.NonNull;

import ru.dradevik.launcher.model.Download;
import ru.dradevik.launcher.model.Progress;

public interface FileDownloadService {

    void download(@NonNull List<Download> downloads,
                  @NonNull Consumer<Progress> progressConsumer) throws IOException, InterruptedException;

    void download(@NonNull Download download,
                  @NonNull Consumer<Progress> progressConsumer) throws IOException, InterruptedException;

}
