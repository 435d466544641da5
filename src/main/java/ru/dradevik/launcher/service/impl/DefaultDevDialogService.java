/*
 * Shows Swing JOptionPane dialogs with no parent window, for entering a developer key and for
 * reporting whether it was accepted or rejected.
 */
package ru.dradevik.launcher.service.impl;

import javax.swing.JOptionPane;

import ru.dradevik.launcher.service.DevDialogService;

public class DefaultDevDialogService implements DevDialogService {

    @Override
    public String showDevKeyInputDialog() {
        // The cast is needed because showInputDialog returns Object. With no selection values
        // given, it returns the typed text, or null when the user cancels; the empty string is
        // only the initial field content.
        return (String) JOptionPane.showInputDialog(null,
                "Put your developer key",
                "Dev",
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                ""
        );
    }

    @Override
    public void showDevKeyIsInvalidDialog() {
        JOptionPane.showMessageDialog(
                null,
                "Developer key is invalid",
                "Dev",
                JOptionPane.ERROR_MESSAGE
        );
    }

    @Override
    public void showDevKeyHasAppliedDialog() {
        JOptionPane.showMessageDialog(
                null,
                "Developer key has applied. The launcher will be rebooted!",
                "Dev",
                JOptionPane.INFORMATION_MESSAGE
        );
    }

}
