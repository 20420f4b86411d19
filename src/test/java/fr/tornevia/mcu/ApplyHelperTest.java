/*
 * Tests for ApplyHelper.main, which is given a process id, a root folder and a java executable,
 * and acts on files left in the root's .mc-update-staging folder. Each test builds that folder
 * under a fresh temporary root, calls main directly and then checks the files it left behind. The
 * first test covers the plan file and the state file, the second covers plan paths that leave the
 * root, and the third covers the relaunch arguments file and the helper log.
 */
package fr.tornevia.mcu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class ApplyHelperTest {

    @TempDir
    Path root;

    /**
     * Creates the staging files folder and returns it, so its parent is the staging folder itself.
     */
    private Path stagedFiles() throws Exception {
        return Files.createDirectories(root.resolve(".mc-update-staging/files"));
    }

    private void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    // A pid that no longer runs, so that main does not wait for it
    private static String endedPid() throws Exception {
        Process p = new ProcessBuilder("true").start();
        p.waitFor();
        return Long.toString(p.pid());
    }

    private void runMain(String pid) throws Exception {
        // The third argument is the running JVM's own java binary, so a relaunch starts a real
        // JVM.
        ApplyHelper.main(new String[] {pid, root.toString(), Path.of(System.getProperty("java.home"), "bin", "java").toString()});
    }

    @Test
    void waitsForTheProcessThenAppliesThePlan() throws Exception {
        Path files = stagedFiles();
        Path staging = files.getParent();
        write(root.resolve("mods/old.jar"), "old");
        write(files.resolve("new.jar"), "new");
        write(staging.resolve("next-state.json"), "{\"v\":2}");
        // Besides a plain delete and move, the plan holds a move whose source was never staged and
        // a COPY line; the asserts below expect neither of these to leave a file behind.
        write(staging.resolve("plan.tsv"), "DELETE\tmods/old.jar\n"
                + "MOVE\tnew.jar\tmods/sub/new.jar\n"
                + "MOVE\tmissing.jar\tmods/missing.jar\n"
                + "COPY\tnew.jar\tother.jar\n");

        // A one-second child process stands in for the game, so main has a live pid to wait on
        // before it applies the plan.
        Process game = new ProcessBuilder("sleep", "1").start();
        runMain(Long.toString(game.pid()));

        assertFalse(game.isAlive());
        assertFalse(Files.exists(root.resolve("mods/old.jar")));
        assertEquals("new", Files.readString(root.resolve("mods/sub/new.jar")));
        assertFalse(Files.exists(root.resolve("mods/missing.jar")));
        assertFalse(Files.exists(root.resolve("other.jar")));
        // The staged next-state.json is expected to end up as config/mc-enhanced-state.json.
        assertEquals("{\"v\":2}", Files.readString(root.resolve("config/mc-enhanced-state.json")));
        assertFalse(Files.exists(staging.resolve("plan.tsv")));
        assertFalse(Files.exists(files));
    }

    @Test
    void planPathsOutsideTheRootAreRefused() throws Exception {
        Path staging = stagedFiles().getParent();
        // The target sits beside the temporary root rather than inside it, so it must be deleted
        // by hand in the finally block.
        Path outside = root.resolveSibling(root.getFileName() + "-outside.txt");
        write(outside, "keep");
        write(staging.resolve("next-state.json"), "{}");
        try {
            // A relative path that climbs out of the root with "../" must be refused.
            write(staging.resolve("plan.tsv"), "DELETE\t../" + outside.getFileName() + "\n");
            assertThrows(SecurityException.class, () -> runMain(endedPid()));
            // An absolute path outside the root must be refused too.
            write(staging.resolve("plan.tsv"), "DELETE\t" + outside + "\n");
            assertThrows(SecurityException.class, () -> runMain(endedPid()));

            assertEquals("keep", Files.readString(outside));
            // After a refusal the state file stays staged and is not installed, so nothing from
            // the plan was applied.
            assertTrue(Files.exists(staging.resolve("next-state.json")));
            assertFalse(Files.exists(root.resolve("config/mc-enhanced-state.json")));
        } finally {
            Files.deleteIfExists(outside);
        }
    }

    @Test
    void relaunchLogsBothOutputStreams() throws Exception {
        Path staging = stagedFiles().getParent();
        // -Xlog:gc prints its "[gc]" lines to standard output and -version prints its banner to
        // standard error, so the log holds both only if both streams are captured.
        write(staging.resolve("relaunch.argfile"), "-Xlog:gc\n-version\n");

        runMain(endedPid());

        assertFalse(Files.exists(staging.resolve("relaunch.argfile")));
        Path log = staging.resolve("helper.log");
        String text = "";
        // The relaunched JVM may keep writing after main returns, so the log is read again every
        // 100 ms, for up to about five seconds, until both markers appear.
        for (int i = 0; i < 50 && !(text.contains("[gc]") && text.contains(" version ")); i++) {
            Thread.sleep(100);
            text = Files.exists(log) ? Files.readString(log) : "";
        }
        assertTrue(text.contains("[gc]"), text);
        assertTrue(text.contains(" version "), text);
    }
}
