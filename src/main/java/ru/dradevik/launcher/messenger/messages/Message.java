package ru.dradevik.launcher.messenger.messages;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Base of every message; "type" names the class so GsonMessageDeserializer can restore it.
 */
@Getter
@ToString
@AllArgsConstructor
public class Message {
    private String type;
    private String title;

    /**
     * Sets type to the simple class name, so a subclass built this way names itself.
     */
    public Message() {
        this.type = getClass().getSimpleName();
    }
}
