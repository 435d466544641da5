/*
 * Declares a pair of byte-array operations, encode and decode.
 */
package ru.dradevik.launcher.service;

public interface EncoderService {

    byte[] encode(byte[] bytes);

    byte[] decode(byte[] bytes);

}
