/*
 * Shows a modal error message box preceded by a system beep. The message box is built either from
 * a title and message, wrapped into an ErrorDao, or from an ErrorDao passed in directly.
 */
package ru.dradevik.launcher.service.impl;

import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import lombok.NonNull;

import ru.dradevik.launcher.model.ErrorDao;
import ru.dradevik.launcher.service.ErrorDialogService;

public class DefaultErrorDialogService implements ErrorDialogService {

    @Override
    public void showDialog(@NonNull String title,
                           @NonNull String message) {
        this.showDialog(new ErrorDao(title, message));
    }

    @Override
    public void showDialog(@NonNull ErrorDao errorDao) {
        // The frame is never made visible. It only owns the modal dialog, which blocks until
        // dismissed, and it is disposed right after.
        var errorFrame = new JFrame();
        errorFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.playErrorSound();
        JOptionPane.showMessageDialog(
                errorFrame,
                errorDao.getMessage(),
                errorDao.getTitle(),
                JOptionPane.ERROR_MESSAGE
        );
        errorFrame.dispose();
    }

    private void playErrorSound() {
        Toolkit.getDefaultToolkit().beep();
    }

}
