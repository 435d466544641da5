package ru.dradevik.launcher.service.impl;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JLabel;

import lombok.Getter;
import lombok.Setter;

/**
 * Кастомный JLabel, который может отображать текст под заданным углом.
 * <p>
 * Вы можете настроить, под каким углом будет повёрнут текст с помощью свойства <b>angleInDegrees</b>.
 * Вращение текста будет происходить вокруг центра Label'а.
 */
public class RotatedLabel extends JLabel {
    /**
     * Угол поворота текста в градусах.
     */
    @Getter
    @Setter
    private double angleInDegrees;

    public RotatedLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
    }

    public RotatedLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public RotatedLabel(String text) {
        super(text);
    }

    public RotatedLabel(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
    }

    public RotatedLabel(Icon image) {
        super(image);
    }

    public RotatedLabel() {
        super();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy of the Graphics so that setting the transform does not leak to the
        // borders and children painted after this method.
        Graphics2D g2d = (Graphics2D) g.create();
        double radians = Math.toRadians(angleInDegrees);
        // Pivot is the label centre; integer division drops half a pixel, so a 101x40 label
        // rotates about (50, 20). At 90 degrees the text is drawn sideways within the same bounds.
        AffineTransform at = AffineTransform.getRotateInstance(radians, getWidth() / 2, getHeight() / 2);
        // Composed with the current transform, which holds the label's offset in the window.
        g2d.transform(at);
        super.paintComponent(g2d);
        g2d.dispose();
    }
}
