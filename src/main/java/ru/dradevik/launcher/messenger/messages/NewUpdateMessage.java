package ru.dradevik.launcher.messenger.messages;

import lombok.Getter;
import lombok.ToString;

/**
 * Tells the running launcher which version has been staged.
 */
@Getter
@ToString(callSuper = true)
public class NewUpdateMessage extends Message {
    private final String version;

    /**
     * Type is taken as given rather than from the class, and title is left null.
     */
    public NewUpdateMessage(String type, String version) {
        super(type, null);
        this.version = version;
    }
}
