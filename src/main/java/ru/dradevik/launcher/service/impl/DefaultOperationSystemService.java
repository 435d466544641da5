/*
 * Detects the host operating system once, when the class loads, and answers every OS-specific
 * question from that one value. It decides which modules fit this system, where the launcher's
 * root directory lives and which executable extension applies. An unrecognised system maps to
 * UNKNOWN, and the path and extension methods then return null.
 */
package ru.dradevik.launcher.service.impl;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.model.Module;
import ru.dradevik.launcher.model.OperationSystem;
import ru.dradevik.launcher.service.OperationSystemService;

@Slf4j
public class DefaultOperationSystemService implements OperationSystemService {
    private static OperationSystem CURRENT_OS;

    static {
        // Matches on a prefix of the lower-cased name, so "Windows 11" becomes "windows 11" and
        // maps to WINDOWS, and "Mac OS X" maps to MAC.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("windows")) {
            CURRENT_OS = OperationSystem.WINDOWS;
        } else if (os.startsWith("linux")) {
            CURRENT_OS = OperationSystem.LINUX;
        } else if (os.startsWith("mac")) {
            CURRENT_OS = OperationSystem.MAC;
        } else {
            CURRENT_OS = OperationSystem.UNKNOWN;
        }
        log.info("Current operating system is: {}", CURRENT_OS);
    }

    @Override
    public boolean check(@NonNull Module module) {
        log.debug("Checking the module {} for compatibility with the operating system. The module is designed for the operating system {}", module.getName(), module.getOs());
        // This is an exact enum match, so a module marked UNKNOWN fits only on an unrecognised
        // system.
        return module.getOs() == CURRENT_OS;
    }

    @Override
    public List<Module> check(@NonNull List<Module> modules) {
        // Keeps the input order in a new list; an empty input gives an empty list.
        List<Module> result = new ArrayList<>();
        for (Module module : modules) {
            if (check(module)) {
                result.add(module);
            }
        }
        return result;
    }

    @Override
    public Path getRootDirectory() {
        if (CURRENT_OS == OperationSystem.WINDOWS) {
            // Windows uses the folder named by the APPDATA environment variable; the others use
            // the user home, with Mac nested under Library/Application Support.
            return Paths.get(System.getenv("APPDATA") + File.separator + ".minecraft.ru.launcher");
        } else if (CURRENT_OS == OperationSystem.LINUX) {
            return Paths.get(System.getProperty("user.home") + File.separator + ".minecraft.ru.launcher");
        } else if (CURRENT_OS == OperationSystem.MAC) {
            return Paths.get(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + ".minecraft.ru.launcher");
        }
        return null;
    }

    @Override
    public String getFileExtension() {
        if (CURRENT_OS == OperationSystem.WINDOWS) {
            return ".exe";
        } else if (CURRENT_OS == OperationSystem.LINUX) {
            return "";
        } else if (CURRENT_OS == OperationSystem.MAC) {
            return "";
        }
        return null;
    }
}
