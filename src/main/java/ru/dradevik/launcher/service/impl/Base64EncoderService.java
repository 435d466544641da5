package ru.dradevik.launcher.service.impl;

import java.util.Base64;

import ru.dradevik.launcher.service.EncoderService;

/**
 * Base64 is the format of the message files exchanged with the launcher.
 */
public class Base64EncoderService implements EncoderService {

    @Override
    public byte[] encode(byte[] bytes) {
        return Base64.getEncoder().encode(bytes);
    }

    @Override
    public byte[] decode(byte[] bytes) {
        // Input that is not valid Base64 throws IllegalArgumentException.
        return Base64.getDecoder().decode(bytes);
    }

}
