/*
 * Declares the blocking error dialog and four fixed errors for it: an unsupported operating
 * system, a launcher that is already running, no connection to the update server, and a failure to
 * write launcher files. Callers pass either one of these constants or a title and message of their
 * own.
 */
package ru.dradevik.launcher.service;

import lombok.NonNull;

import ru.dradevik.launcher.model.ErrorDao;

/**
 * Shows an error to the user and blocks until it is dismissed.
 */
public interface ErrorDialogService {

    ErrorDao OS_NOT_SUPPORTED = new ErrorDao("Операционная система не поддерживается",
            "Лаунчер работает только на Windows, Linux и macOS.");
    ErrorDao LAUNCHER_ALREADY_WORKING = new ErrorDao("Лаунчер уже запущен",
            "Лаунчер уже работает. Закройте открытую копию и попробуйте снова.");
    ErrorDao NO_INTERNET = new ErrorDao("Нет подключения к серверу",
            "Не удалось связаться с сервером обновлений. Проверьте подключение к интернету и попробуйте снова.");
    ErrorDao FILE_EXCEPTION = new ErrorDao("Ошибка записи файлов",
            "Не удалось сохранить файлы лаунчера. Проверьте свободное место на диске и права на папку лаунчера.");

    void showDialog(@NonNull String title, @NonNull String message);

    void showDialog(@NonNull ErrorDao errorDao);

}
