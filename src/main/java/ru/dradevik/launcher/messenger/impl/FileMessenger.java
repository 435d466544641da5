/*
 * Passes messages through folders. A scheduled task watches the input folder for new ".mclmsg"
 * files. It decodes each one with the EncoderService, parses the JSON into a Message, deletes the
 * file and hands the message to every listener on that watcher thread. Sending also runs on the
 * scheduler: it encodes the message's JSON into a temp file in the output folder and renames that
 * file to a random ".mclmsg" name.
 */
package ru.dradevik.launcher.messenger.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.messenger.GsonMessageDeserializer;
import ru.dradevik.launcher.messenger.Messenger;
import ru.dradevik.launcher.messenger.messages.Message;
import ru.dradevik.launcher.scheduler.Scheduler;
import ru.dradevik.launcher.service.EncoderService;

@Slf4j
public class FileMessenger implements Messenger {
    private final Gson deserializer;
    private final List<Consumer<Message>> listeners = new ArrayList<>();
    private final Scheduler scheduler;
    private final String inputFolder;
    private final String outputFolder;
    private final EncoderService encoderService;

    /**
     * The watcher is registered only when the scheduled task runs, so files created in the input
     * folder before then are never read.
     */
    public FileMessenger(@NonNull Scheduler scheduler, @NonNull String inputFolder, @NonNull String outputFolder, @NonNull EncoderService encoderService) {
        this.scheduler = scheduler;
        this.inputFolder = inputFolder;
        this.outputFolder = outputFolder;
        this.deserializer = new GsonBuilder().registerTypeAdapter(Message.class, new GsonMessageDeserializer()).create();
        this.encoderService = encoderService;

        startListener();
    }

    private void startListener() {
        scheduler.schedule(() -> {
            try {
                final Path folder = Path.of(inputFolder);

                // Creating the folder first keeps watcher registration from failing on a missing
                // folder.
                Files.createDirectories(folder);

                WatchService watcher = FileSystems.getDefault().newWatchService();
                folder.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);

                while (true) {
                    // take blocks until events arrive; an interrupt here ends the task through the
                    // ignored InterruptedException.
                    WatchKey key = watcher.take();

                    for (WatchEvent<?> event : key.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();

                        if (kind == StandardWatchEventKinds.OVERFLOW) continue;

                        Path fileMessage = (Path) event.context();

                        if (!fileMessage.getFileName().toString().endsWith(".mclmsg")) continue;

                        // The event context is a name relative to the watched folder, so it is
                        // resolved against it before reading.
                        readNewMessage(folder.resolve(fileMessage));
                    }

                    // The key must be reset after each batch to receive further events
                    if (!key.reset()) break;
                }
            } catch (IOException e) {
                log.error("Unknown error when try creating a message listener", e);
                log.debug("Message listener was stop");
            } catch (InterruptedException e) {
                // Ignore
            }
        });
    }

    private void readNewMessage(@NonNull Path messagePath) {
        try {
            while (!Files.isReadable(messagePath)) log.debug("Waiting resolve new message {}", messagePath);

            // The file's UTF-8 text is turned back into bytes, decoded, read as UTF-8 again and
            // parsed with the registered deserializer.
            Message msg = deserializer.fromJson(new String(encoderService.decode(Files.readString(messagePath, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8), Message.class);

            // The file is removed only after parsing succeeds; on any failure the exception is
            // logged and the file stays in the folder.
            Files.delete(messagePath);

            callListeners(msg);
        } catch (Exception e) {
            log.error("Unknown exception when trying read new message", e);
        }
    }

    private void callListeners(@NonNull Message message) {
        listeners.forEach(messageConsumer -> messageConsumer.accept(message));
    }

    @Override
    public void stop() {
    }

    @Override
    public void sendMessage(@NonNull Message message) {
        // Sending is asynchronous: the call returns at once, and a write failure is only logged.
        scheduler.schedule(() -> {
            try {
                final Path folder = Path.of(outputFolder);
                log.debug("Sending message {} to folder {}", message, folder.toAbsolutePath());

                if (!Files.exists(folder)) {
                    Files.createDirectories(folder);
                }

                // A random UUID name keeps concurrent sends apart, since Files.move without
                // options fails if the target exists.
                final Path msgFile = folder.resolve(UUID.randomUUID() + ".mclmsg");
                // The file is written beside it first and then renamed, so the watcher never sees
                // a half-written ".mclmsg" file; the temp suffix lacks that ending.
                final Path tempFile = Files.createTempFile(folder, UUID.randomUUID().toString(), "mclmsg");

                // The bytes written are the EncoderService output of the UTF-8 JSON, the reverse
                // of the steps in readNewMessage.
                Files.write(tempFile, encoderService.encode(new Gson().toJson(message).getBytes(StandardCharsets.UTF_8)));

                Files.move(tempFile, msgFile);
            } catch (IOException e) {
                log.error("Unknown error when try sending message", e);
            }
        });
    }

    @Override
    public void listenMessages(@NonNull Consumer<Message> listener) {
        listeners.add(listener);
    }
}
