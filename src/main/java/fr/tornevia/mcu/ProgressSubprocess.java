/*
 * Starts a progress window and drives it from standard input until input ends or a line cannot be
 * parsed. Each line's tab-separated first field gives the count of files done, and its optional
 * third field gives a file name. These values go to WinProgressUi, which is then closed in every
 * outcome.
 */
package fr.tornevia.mcu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

/**
 * Point d'entrée du sous-processus de progression.
 * Lit sur stdin des lignes séparées par des tabulations (premier champ : nombre de fichiers traités,
 * troisième champ : nom du fichier) et met à jour la fenêtre Swing.
 */
public final class ProgressSubprocess {

    public static void main(String[] args) {
        // A missing argument gives 1, and "0" is raised to 1. A non-numeric argument throws here,
        // before the try block, so no window is ever opened.
        int total = args.length > 0 ? Math.max(1, Integer.parseInt(args[0])) : 1;
        // A one-element array lets the lambda below store the window it creates on the EDT.
        final WinProgressUi[] uis = new WinProgressUi[1];
        try {
            // invokeAndWait blocks until the frame exists, so the read loop never starts without a
            // window.
            SwingUtilities.invokeAndWait(() -> uis[0] = new WinProgressUi(total));
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps any further tabs in the file name. For example,
                // "5\tx\ta\tb" gives ["5", "x", "a\tb"].
                String[] parts = line.split("\t", 3);
                if (parts.length < 1) {
                    continue;
                }
                // A non-numeric first field throws here; the catch below then closes the window
                // and ends the loop.
                final int current = Integer.parseInt(parts[0]);
                // With fewer than three fields the name is empty, and update then leaves the
                // previous file text on screen.
                final String fileName = parts.length >= 3 ? parts[2] : "";
                if (uis[0] != null) {
                    uis[0].update(current, fileName);
                }
            }
        } catch (Throwable ignored) {
            if (uis[0] != null) {
                try {
                    SwingUtilities.invokeAndWait(uis[0]::close);
                } catch (Throwable ignored2) {
                }
            }
            return;
        }
        // End of input means the writer closed the stream, which is the normal way to dismiss the
        // window.
        if (uis[0] != null) {
            try {
                SwingUtilities.invokeAndWait(uis[0]::close);
            } catch (Throwable ignored) {
            }
        }
    }
}
