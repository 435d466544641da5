/*
 * Turns one JSON object into a Message subclass by comparing its "type" string with each class's
 * simple name. Only the base Message keeps the title, only the update message reads "version", and
 * the other known kinds are built empty. An unrecognized type still yields a base Message, which
 * is logged as an error.
 */
package ru.dradevik.launcher.messenger;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.messenger.messages.DevKeyInputMessage;
import ru.dradevik.launcher.messenger.messages.Message;
import ru.dradevik.launcher.messenger.messages.NewUpdateMessage;
import ru.dradevik.launcher.messenger.messages.UpdateMeMessage;
import ru.dradevik.launcher.messenger.messages.UserConnectedMessage;

@Slf4j
public class GsonMessageDeserializer implements JsonDeserializer<Message> {
    @Override
    public Message deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();

        // A missing title becomes the empty string instead of failing.
        final String title = jsonObject.has("title") ? jsonObject.get("title").getAsString() : "";
        // "type" is required: without it get returns null and this line throws.
        final String type = jsonObject.get("type").getAsString();

        if (type.equals(Message.class.getSimpleName())) {
            return new Message(type, title);
        } else if (type.equals(NewUpdateMessage.class.getSimpleName())) {
            // For {"type":"NewUpdateMessage","version":"1.2"} this yields a NewUpdateMessage
            // holding that type and "1.2"; a missing "version" throws here.
            return new NewUpdateMessage(type, jsonObject.get("version").getAsString());
        } else if (type.equals(UpdateMeMessage.class.getSimpleName())) {
            return new UpdateMeMessage();
        } else if (type.equals(DevKeyInputMessage.class.getSimpleName())) {
            return new DevKeyInputMessage();
        } else if (type.equals(UserConnectedMessage.class.getSimpleName())) {
            return new UserConnectedMessage();
        } else {
            Message message = new Message(type, title);
            log.error("Unknown message type: {}", message);
            return message;
        }
    }
}
