/*
 * Checks the single-instance lock. Once one service locks the file, a second service pointed at
 * the same file reports an instance as open. After unlock, a fresh service sees none.
 */
package ru.dradevik.launcher.service.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultAppInstanceServiceTest {

    @Test
    void anotherCheckSeesTheLockedInstanceUntilItIsUnlocked(@TempDir Path root) {
        Path lock = root.resolve("userdata").resolve("lockfile.mclfl");
        var running = new DefaultAppInstanceService();
        running.setPath(lock);
        // Nothing holds the file yet, so the first check sees no other instance.
        assertFalse(running.isAppInstAlreadyOpen());
        running.lockAppInstance();

        var second = new DefaultAppInstanceService();
        second.setPath(lock);
        assertTrue(second.isAppInstAlreadyOpen());

        // The instance that took the lock releases it, and a new service then checks again.
        running.unlockAppInstance();
        var third = new DefaultAppInstanceService();
        third.setPath(lock);
        assertFalse(third.isAppInstAlreadyOpen());
    }
}
