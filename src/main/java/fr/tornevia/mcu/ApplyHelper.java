/*
 * Applies a staged update to a directory tree once a given process has exited, then relaunches
 * Java. main waits for the pid to end, replays a tab-separated plan of deletes and moves from the
 * staging folder into the root, and moves the next state file into config. It then starts a new
 * Java process from an argfile with its output sent to a log, and finally removes the staged
 * files. Every plan path passes through safeResolve, and deletes and moves retry to get past files
 * that stay locked for a short time.
 */
package fr.tornevia.mcu;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

public final class ApplyHelper {
    public static void main(String[] args) throws Exception {
        // Arguments are, in order: the pid to wait for, the root directory, and the Java
        // executable.
        if (args.length < 3) {
            System.err.println("[MC-Enhanced-Helper] Missing arguments");
            System.exit(1);
        }
        long pid = Long.parseLong(args[0]);
        Path root = Path.of(args[1]).toAbsolutePath().normalize();
        String javaExe = args[2];
        Path stagingDir = root.resolve(".mc-update-staging");
        Path filesDir = stagingDir.resolve("files");
        Path planFile = stagingDir.resolve("plan.tsv");
        Path nextStateFile = stagingDir.resolve("next-state.json");
        Path configStateFile = root.resolve("config").resolve("mc-enhanced-state.json");
        Path argFile = stagingDir.resolve("relaunch.argfile");
        Path logFile = stagingDir.resolve("helper.log");

        // Wait (up to 15 seconds) for the parent process to exit so its files are released
        Optional<ProcessHandle> proc = ProcessHandle.of(pid);
        // The handle is looked up again every 100 ms. An unknown or already-ended pid ends the
        // wait at once, and after the deadline the update proceeds even if the process is still
        // running.
        long deadline = System.currentTimeMillis() + 15000;
        while (proc.isPresent() && proc.get().isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            proc = ProcessHandle.of(pid);
        }
        Thread.sleep(250);

        // Plan lines are tab-separated: "DELETE<TAB>target" or "MOVE<TAB>staged<TAB>target"
        if (Files.exists(planFile)) {
            for (String line : Files.readAllLines(planFile, StandardCharsets.UTF_8)) {
                if (line.isBlank()) continue;
                // split drops trailing empty fields, so "MOVE\ta\t" gives two fields and fails the
                // length check. Lines with an unknown action are ignored.
                String[] fields = line.split("\t");
                String action = fields[0];
                if ("DELETE".equals(action) && fields.length >= 2) {
                    deleteWithRetry(safeResolve(root, fields[1]));
                } else if ("MOVE".equals(action) && fields.length >= 3) {
                    Path source = safeResolve(filesDir, fields[1]);
                    Path target = safeResolve(root, fields[2]);
                    // A missing staged file is skipped without error. getParent cannot be null
                    // here, because safeResolve only returns paths strictly inside root.
                    if (Files.exists(source)) {
                        Files.createDirectories(target.getParent());
                        moveWithRetry(source, target);
                    }
                }
            }
        }

        if (Files.exists(nextStateFile)) {
            Files.createDirectories(configStateFile.getParent());
            // This runs only after every plan line has succeeded. A blocked path or an exhausted
            // retry throws out of main before this point and before the relaunch.
            moveWithRetry(nextStateFile, configStateFile);
        }

        Files.deleteIfExists(planFile);
        if (Files.exists(argFile)) {
            ProcessBuilder pb = new ProcessBuilder(javaExe, "@" + argFile.toAbsolutePath());
            pb.directory(root.toFile());
            pb.redirectOutput(logFile.toFile());
            pb.redirectErrorStream(true);
            pb.start();
            // The child is never waited on. The argfile is deleted after a fixed 2.5 s pause,
            // which leaves the child that long to read it.
            Thread.sleep(2500);
            Files.deleteIfExists(argFile);
        }
        deleteTreeQuietly(filesDir);
    }

    // Resolves a relative path inside dir, rejecting anything that escapes it or equals it
    private static Path safeResolve(Path dir, String relative) {
        Path base = dir.toAbsolutePath().normalize();
        Path resolved = base.resolve(relative).normalize();
        // With base /r, "../x" normalizes to /x and fails startsWith. "." resolves to /r itself
        // and is rejected, so no plan line can target the root. startsWith compares whole path
        // components, so /r2 does not count as inside /r.
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new SecurityException("Blocked unsafe path: " + relative);
        }
        return resolved;
    }

    private static void deleteWithRetry(Path file) throws IOException, InterruptedException {
        // Twelve attempts 250 ms apart give about 2.75 s of waiting before the last IOException is
        // rethrown.
        for (int i = 0; i < 12; i++) {
            try {
                Files.deleteIfExists(file);
                return;
            } catch (IOException e) {
                if (i == 11) throw e;
                Thread.sleep(250);
            }
        }
    }

    private static void moveWithRetry(Path source, Path target) throws IOException, InterruptedException {
        for (int i = 0; i < 12; i++) {
            try {
                try {
                    // Atomic replacement is tried first. If the file system cannot do it, a plain
                    // replacing move follows within the same attempt.
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (IOException e) {
                if (i == 11) throw e;
                Thread.sleep(250);
            }
        }
    }

    private static void deleteTreeQuietly(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> stream = Files.walk(dir)) {
            // Reverse ordering puts each child path before its parent, so directories are already
            // empty when deleted. Individual failures are ignored.
            stream.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }
}
