/*
 * Shows an undecorated splash window with a rotating icon and two text lines, one for launch
 * status and one for download progress. The window is built lazily: show, hide, toFront and
 * publishProgress each call initComponents on first use, which also starts the animation timer.
 * stop only tears down what already exists. publishProgress writes into the labels created by
 * initComponents. stop closes the window with exit-on-close set, so it ends the JVM.
 */
package ru.dradevik.launcher.service.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.model.Progress;
import ru.dradevik.launcher.service.FrontService;

@Slf4j
public class DefaultFrontService implements FrontService {
    private JFrame frame;
    private JPanel panel;
    private GridBagConstraints grid;
    private JLabel status;
    private JLabel progress;
    /**
     * Set only at the end of initComponents, so the components are built once and only when first
     * needed.
     */
    private boolean isInit = false;
    /**
     * Stays null until initComponents runs, which is why stop checks it.
     */
    private Timer animationTimer;

    /**
     * Builds the frame and stacks icon, status and progress in rows 1 to 3 of one column, then
     * sets the flag and starts the animation. A missing image resource makes requireNonNull throw,
     * so the flag stays false.
     */
    private void initComponents() {
        frame = new JFrame("Minecraft. ru Launcher");
        panel = new JPanel();
        grid = new GridBagConstraints();
        panel.setLayout(new GridBagLayout());
        frame.setSize(300, 350);
        frame.setUndecorated(true);
        // Centres the window on screen; it comes after setSize so the centring uses the 300x350
        // size.
        frame.setLocationRelativeTo(null);
        ImageIcon img = new ImageIcon(Objects.requireNonNull(DefaultFrontService.class.getResource("/images/icon.png")));
        frame.setIconImage(img.getImage());

        // Lets the undecorated window be dragged with the mouse
        MouseAdapter windowDragger = new MouseAdapter() {
            // Offset of the press point inside the frame, kept from the press event to the drag
            // events.
            int x;
            int y;

            @Override
            public void mousePressed(MouseEvent e) {
                x = e.getX();
                y = e.getY();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Keeps the pressed point under the cursor: pressed at (20, 10) and dragged to
                // screen (500, 300), the frame moves to (480, 290).
                frame.setLocation(e.getXOnScreen() - x, e.getYOnScreen() - y);
            }
        };

        frame.addMouseMotionListener(windowDragger);
        frame.addMouseListener(windowDragger);

        // One constraints object is reused for every add. GridBagLayout copies constraints on add,
        // so later changes to gridy and insets affect only the next component.
        grid.fill = GridBagConstraints.HORIZONTAL;
        grid.weightx = 1;

        RotatedLabel icon = new RotatedLabel("", new ImageIcon(Objects.requireNonNull(getClass().getResource("/images/tnt.png"))), SwingConstants.CENTER);
        grid.gridx = 0;
        grid.gridy = 1;
        grid.insets = new Insets(0, 0, 10, 0);
        panel.add(icon, grid);

        status = new JLabel("Запускаем лаунчер...", SwingConstants.CENTER);
        status.setForeground(new Color(255, 255, 255, 191));
        status.setFont(new Font(Font.DIALOG, Font.BOLD, 15));
        grid.gridy = 2;
        grid.insets = new Insets(15, 0, 0, 0);
        panel.add(status, grid);


        progress = new JLabel("", SwingConstants.CENTER);
        progress.setFont(new Font(Font.DIALOG, Font.BOLD, 15));
        progress.setForeground(new Color(255, 255, 255, 191));
        grid.gridy = 3;
        grid.insets = new Insets(7, 0, 0, 0);
        panel.add(progress, grid);

        panel.setBackground(new Color(40, 43, 48));
        frame.add(panel);
        isInit = true;
        playAnimation(icon);
    }

    /**
     * Swings the icon back and forth through the angle table on a Swing timer, so every tick runs
     * on the event dispatch thread.
     */
    private void playAnimation(RotatedLabel animatedLabel) {
        // Rotation angles per frame; the timer plays them forward, then backward
        double[] animation = new double[]{0.0D, 0.6881805635157396D, 0.6881805635157396D, 7.39257266002589D, 7.39257266002589D, 16.3402605432754D, 16.3402605432754D, 27.67929469695635D, 27.67929469695635D, 39.97042247161418D, 39.97042247161418D, 42.48547273494601D, 42.48547273494601D, 59.10280722467983D, 59.10280722467983D, 77.06212094071033D, 77.06212094071033D, 100.13449934428694D, 100.13449934428694D, 124.32287525300026D, 124.32287525300026D, 146.96384361500816D, 146.96384361500816D, 149.2221743529348D, 149.2221743529348D, 178.72499884518186D, 178.72499884518186D, 208.14603432430738D, 208.14603432430738D, 238.43566229489522D, 238.43566229489522D, 267.20831233345837D, 267.20831233345837D, 295.98440386782477D, 295.98440386782477D, 299.80445519354936D, 299.80445519354936D, 330.09464961523406D, 330.09464961523406D, 357.88336570196884D, 357.88336570196884D, 388.43309889536556D, 388.43309889536556D, 415.82952128085253D, 415.82952128085253D, 438.3097095951608D, 438.3097095951608D, 442.38065765214486D, 442.38065765214486D, 466.44911217875915D, 466.44911217875915D, 492.1340365102893D, 492.1340365102893D, 515.0651490178468D, 515.0651490178468D, 535.488567018487D, 535.488567018487D, 554.4797759174685D, 554.4797759174685D, 556.159339897992D, 556.159339897992D, 575.719884143654D, 575.719884143654D, 595.336692191334D, 595.336692191334D, 612.7512025486319D, 612.7512025486319D, 629.1972801213003D, 629.1972801213003D, 642.8297419532906D, 642.8297419532906D, 643.7772852216119D, 643.7772852216119D, 659.3686180220999D, 659.3686180220999D, 673.3218737874251D, 673.3218737874251D, 686.2034208120867D, 686.2034208120867D, 697.725889313312D, 697.725889313312D, 708.4990344196157D, 708.4990344196157D, 710.0226217178174D, 710.0226217178174D, 720.8921827730935D, 720.8921827730935D, 730.4922115721139D, 730.4922115721139D, 740.7143361716503D, 740.7143361716503D, 749.7262278085014D, 749.7262278085014D, 757.4919389551366D, 757.4919389551366D, 758.175138435533D, 758.175138435533D, 766.0862985848545D, 766.0862985848545D, 773.4833701204974D, 773.4833701204974D, 779.9709886656589D, 779.9709886656589D, 786.8226847009945D, 786.8226847009945D, 791.7779779674727D, 791.7779779674727D, 792.4442972247161D, 792.4442972247161D, 798.3549173052838D, 798.3549173052838D, 803.1797282793921D, 803.1797282793921D, 808.128390531276D, 808.128390531276D, 812.5298725419772D, 812.5298725419772D, 817.2990167350926D, 817.2990167350926D, 819.1202118504572D, 819.1202118504572D, 820.1064263723102D, 820.1064263723102D, 823.3949560645317D, 823.3949560645317D, 826.352375457982D, 826.352375457982D, 828.990249874556D, 828.990249874556D, 831.1598916096888D, 831.1598916096888D, 831.3195335133123D, 831.3195335133123D, 833.3506106273712D, 833.3506106273712D, 835.0933334927223D, 835.0933334927223D, 836.5570574329251D, 836.5570574329251D, 837.750673144169D, 837.750673144169D, 838.5975246854091D, 838.5975246854091D, 838.6826365460954D, 838.6826365460954D, 839.3609963655296D, 839.3609963655296D, 839.7966558666376D, 839.7966558666376D, 839.9872153358646D, 839.9872153358646D, 840.0D};
        // Mutable holders are needed because the lambda can only capture effectively final locals.
        // position is the table index and direction is +1 or -1.
        AtomicInteger position = new AtomicInteger(0);
        AtomicInteger direction = new AtomicInteger(1);
        // The delay is (1000 / length) - 1 ms with integer division; for this 152-entry table that
        // is 6 - 1 = 5 ms per tick.
        animationTimer = new Timer(1000 / animation.length - 1, e -> {
            // Direction flips at either end before stepping, so the index bounces between 0 and
            // length - 1 and never leaves the array. From 0 it moves to 1; at the last index it
            // moves back to length - 2.
            if (position.get() >= animation.length - 1) {
                direction.set(-1);
            }
            if (position.get() <= 0) {
                direction.set(1);
            }
            animatedLabel.setAngleInDegrees(animation[position.addAndGet(direction.get())]);
            animatedLabel.repaint();
        });
        animationTimer.start();
    }

    @Override
    public void show() {
        if (!this.isInit) {
            initComponents();
        }
        frame.setVisible(true);
        log.info("Front window showed");
    }

    @Override
    public void hide() {
        // Even hiding builds the window and starts the animation if nothing was built yet.
        if (!this.isInit) {
            initComponents();
        }
        frame.setVisible(false);
        log.info("Front window hided");
    }

    @Override
    public void stop() {
        // These are null checks rather than the flag, so calling stop before anything else only
        // logs.
        if (animationTimer != null) {
            animationTimer.stop();
        }
        if (frame != null) {
            // With exit-on-close set, the dispatched closing event makes the frame's default close
            // handling exit the JVM; the timer is already stopped by then.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        }
        log.info("Front window was stop");
    }

    @Override
    public void toFront() {
        if (!this.isInit) {
            initComponents();
        }
        frame.toFront();
        frame.repaint();
        log.info("Front window moved to front");
    }

    @Override
    public void publishProgress(Progress progress) {
        if (!this.isInit) {
            initComponents();
        }
        this.status.setText(progress.getStatus());

        // A percent of -1 means no numeric progress and blanks the line. Otherwise the fraction is
        // multiplied by 100, so 0.4567 with speed 2.5 shows 45.7% and 2.5. The decimal separator
        // follows the default locale.
        if (progress.getPercent() != -1) {
            this.progress.setText("%.1f%% (%.1f Мбайт/сек)".formatted(progress.getPercent() * 100, progress.getSpeed()));
        } else {
            this.progress.setText("");
        }

    }
}
