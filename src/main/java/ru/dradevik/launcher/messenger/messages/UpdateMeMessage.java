/*
 * Declares no members of its own, only a distinct Message subtype.
 */
package ru.dradevik.launcher.messenger.messages;

public class UpdateMeMessage extends Message {
}
