/*
 * Watches a child process and reports a splash-screen event and the exit through callbacks.
 */
package ru.dradevik.launcher.listener;

import java.util.function.Consumer;

import lombok.NonNull;

public interface LauncherProcessListener {

    void listenExitAndShowSplashScreen(@NonNull Process process, @NonNull Consumer<String> showSplashScreenCallBack, @NonNull Consumer<String> exitCallBack);

}
