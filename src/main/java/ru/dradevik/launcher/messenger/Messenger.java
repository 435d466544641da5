/*
 * Two-way message channel: send a message, register callbacks for incoming messages, and shut
 * down.
 */
package ru.dradevik.launcher.messenger;

import java.util.function.Consumer;

import lombok.NonNull;

import ru.dradevik.launcher.messenger.messages.Message;

public interface Messenger {
    void sendMessage(@NonNull Message message);

    void listenMessages(@NonNull Consumer<Message> listener);

    void stop();
}
