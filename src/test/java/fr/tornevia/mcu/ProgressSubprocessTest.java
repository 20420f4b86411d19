/*
 * Tests for ProgressSubprocess.main, which takes a total count as its argument and reads
 * tab-separated progress lines from standard input. Each test points System.in at a pipe, runs
 * main on its own thread and finds the window it opens. Lines are then written to the pipe, and
 * the window's labels and progress bar are checked on the Swing event thread. The tests expect the
 * window to close and main to return when input ends or a line fails to parse.
 */
package fr.tornevia.mcu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

final class ProgressSubprocessTest {

    /**
     * System.in is global, so the original is kept here and put back after each test.
     */
    private final InputStream originalIn = System.in;
    private PipedOutputStream input;
    private Thread mainThread;
    private JFrame frame;

    // Runs main on its own thread, reading from a pipe, and finds the window it opens
    private void start(String total) throws Exception {
        // Frames that already exist are recorded first, so the new window is the only displayable
        // frame missing from this list.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        input = new PipedOutputStream();
        System.setIn(new PipedInputStream(input));
        mainThread = new Thread(() -> ProgressSubprocess.main(new String[] {total}));
        mainThread.start();
        AtomicReference<JFrame> found = new AtomicReference<>();
        // main opens its window on its own schedule, so the search is repeated until a new frame
        // shows up.
        await(() -> {
            for (Frame f : Frame.getFrames()) {
                if (!before.contains(f) && f.isDisplayable()) found.set((JFrame) f);
            }
            return found.get() != null;
        });
        frame = found.get();
    }

    private void send(String line) throws Exception {
        // Each progress line ends with a newline and is flushed at once, so main can read it as a
        // complete line without waiting.
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    // Polls a condition on the EDT, where the window's state is changed
    private static void await(Callable<Boolean> condition) throws Exception {
        // A one-element array lets the event-thread lambda hand its result back to this loop.
        boolean[] ok = new boolean[1];
        // Tries up to 100 times, 50 ms apart, which gives the condition about five seconds before
        // the assertion fails.
        for (int i = 0; i < 100 && !ok[0]; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ok[0] = condition.call();
                } catch (Exception e) {
                    // Callable may throw checked exceptions, which Runnable cannot, so they are
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            });
        }
        assertTrue(ok[0], "condition not reached");
    }

    // The index-th component of the given type in the window, counted from the top
    private <T> T component(Class<T> type, int index) {
        // Only the content pane's direct children are searched, so index 1 for JLabel means the
        // second label in that list.
        return Arrays.stream(frame.getContentPane().getComponents())
                .filter(type::isInstance).map(type::cast).skip(index).findFirst().orElseThrow();
    }

    private void assertClosed() throws Exception {
        mainThread.join(5000);
        assertFalse(mainThread.isAlive());
        // Closing can finish on the event thread after main returns, so it is polled rather than
        // checked once.
        await(() -> !frame.isDisplayable());
    }

    @AfterEach
    void restoreInput() {
        System.setIn(originalIn);
    }

    @Test
    void linesUpdateTheWindowUntilInputEnds() throws Exception {
        start("10");

        send("3\tx\tmods/a.jar");
        // "3\tx\tmods/a.jar" is expected to set the progress bar to 3, show "3 / 10" in the second
        // label, and put the path in the third label.
        await(() -> "3 / 10 fichiers synchronisés".equals(component(JLabel.class, 1).getText()));
        assertEquals(3, component(JProgressBar.class, 0).getValue());
        assertEquals("mods/a.jar", component(JLabel.class, 2).getText());

        // A line with no third field updates the count but leaves the path label as "mods/a.jar".
        send("5\tx");
        await(() -> "5 / 10 fichiers synchronisés".equals(component(JLabel.class, 1).getText()));
        assertEquals(5, component(JProgressBar.class, 0).getValue());
        assertEquals("mods/a.jar", component(JLabel.class, 2).getText());

        input.close();
        assertClosed();
    }

    @Test
    void lineThatDoesNotParseClosesTheWindow() throws Exception {
        start("4");
        // "trois" is not a number, so the count cannot be read and the window is expected to
        // close.
        send("trois\tx\tb.jar");
        assertClosed();
    }
}
