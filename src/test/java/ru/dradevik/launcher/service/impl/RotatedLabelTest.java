/*
 * Paints a RotatedLabel holding the bundled tnt.png icon into a 200 by 200 image through a
 * Graphics shifted by 100 pixels. It then checks that the icon lands at that offset rather than at
 * the image corner.
 */
package ru.dradevik.launcher.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class RotatedLabelTest {

    @Test
    void paintsItsIconAtItsPlaceInTheWindow() {
        var icon = new ImageIcon(RotatedLabel.class.getResource("/images/tnt.png"));
        var label = new RotatedLabel(icon);
        label.setSize(icon.getIconWidth(), icon.getIconHeight());
        var window = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        var graphics = window.createGraphics();
        // The label's offset in the window, as Swing hands it the Graphics.
        graphics.translate(100, 100);
        label.paintComponent(graphics);
        graphics.dispose();

        // A fresh RGB image is all black, so this spot near the window corner must stay untouched.
        assertEquals(Color.BLACK.getRGB(), window.getRGB(32, 32));
        // The same spot inside the translated label must have been painted.
        assertNotEquals(Color.BLACK.getRGB(), window.getRGB(132, 132));
    }
}
