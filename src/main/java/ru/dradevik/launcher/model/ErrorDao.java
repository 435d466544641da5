/*
 * Holds a title and message, passed whole to ErrorDialogService.showDialog.
 */
package ru.dradevik.launcher.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ErrorDao {
    private String title;
    private String message;
}
