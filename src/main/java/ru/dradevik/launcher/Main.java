/*
 * Entry point that starts an Application with a null front service, so the default front window is
 * used.
 */
package ru.dradevik.launcher;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Main {

    public static void main(String[] args) {
        new Application(null).start();
    }
}
