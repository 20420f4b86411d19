/*
 * Builds a small fixed-size dark window holding a title, a count line, a progress bar and a
 * current-file line. The constructor creates and shows the frame at once, so the caller runs it on
 * the EDT, as ProgressSubprocess does with invokeAndWait. After that, update and close only queue
 * work with invokeLater. Because the EDT runs queued tasks in order, updates posted before close
 * are applied before the frame is disposed.
 */
package fr.tornevia.mcu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Petite fenêtre Swing de progression affichée pendant la mise à jour.
 * All changes must be marshaled to the Swing EDT via SwingUtilities.invokeLater.
 */
public final class WinProgressUi implements AutoCloseable {

    private final JFrame frame;
    private final JProgressBar bar;
    private final JLabel statusLabel;
    private final JLabel fileLabel;
    /**
     * Clamped to at least 1, and used both as the bar maximum and as the denominator in the status
     * text.
     */
    private final int total;

    public WinProgressUi(int total) {
        this.total = Math.max(1, total);

        frame = new JFrame("Minecraft Enhanced");
        frame.setUndecorated(false);
        frame.setResizable(false);
        // The window ignores the user's close button, so only close() removes it.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(new Color(22, 24, 29));
        panel.setBorder(new EmptyBorder(18, 22, 18, 22));
        panel.setPreferredSize(new Dimension(440, 128));

        JLabel title = new JLabel("Mise à jour de Minecraft Enhanced...");
        title.setForeground(new Color(243, 244, 246));
        title.setFont(new Font("SansSerif", Font.BOLD, 14));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);

        statusLabel = new JLabel("0 / " + this.total + " fichiers");
        statusLabel.setForeground(new Color(156, 163, 175));
        statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        bar = new JProgressBar(0, this.total);
        bar.setValue(0);
        bar.setForeground(new Color(27, 217, 106));
        bar.setBackground(new Color(38, 41, 51));
        bar.setBorderPainted(false);
        // The height cap stops BoxLayout from stretching the bar vertically while still letting it
        // fill the panel width.
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));
        bar.setPreferredSize(new Dimension(396, 12));
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);

        fileLabel = new JLabel("Téléchargement en cours...");
        fileLabel.setForeground(new Color(107, 114, 128));
        fileLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        fileLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        panel.add(title);
        panel.add(Box.createVerticalStrut(6));
        panel.add(statusLabel);
        panel.add(Box.createVerticalStrut(10));
        panel.add(bar);
        panel.add(Box.createVerticalStrut(8));
        panel.add(fileLabel);

        frame.setContentPane(panel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Update the progress display. Safe to call from any thread.
     */
    public void update(int current, String label) {
        // Marshal to EDT so Swing components are always touched on the AWT thread.
        SwingUtilities.invokeLater(() -> {
            // Only the bar is clamped. With total 10 and current 12, the bar shows full while the
            // text reads "12 / 10".
            bar.setValue(Math.min(current, total));
            statusLabel.setText(current + " / " + total + " fichiers synchronisés");
            // A null or empty label keeps the last file name, or the initial download text,
            // instead of blanking the line.
            if (label != null && !label.isEmpty()) {
                fileLabel.setText(label);
            }
        });
    }

    @Override
    public void close() {
        // Disposal is queued behind any pending updates rather than run immediately, so this call
        // returns before the frame is gone.
        SwingUtilities.invokeLater(frame::dispose);
    }
}
