/*
 * Runs one emulator launch for each row of a tab-separated manifest on a card and grades each run
 * from a shared log file. The manifest is validated completely into Launch records before anything
 * starts. For each launch it snapshots the log, calls the supplied callback, which must block
 * until the run ends, and snapshots the log again. It then grades the new contents with
 * SelfTest.verdict. Every launch appends one row to a pipe-separated table that starts with a
 * header line.
 */
package com.fenrodor.basecase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class SelfTestLauncher {
    public static final String MANIFEST = "BASECASE/SELFTEST.tsv";

    /**
     * Describes one launch. The extras map holds the content path, the core name and the config
     * path, keyed in insertion order and unmodifiable. The game field keeps only the file name,
     * for the table.
     */
    public static final class Launch {
        public final String packageName = "com.retroarch.ra32";
        public final String activityName = "com.retroarch.browser.retroactivity.RetroActivityFuture";
        public final String system;
        private final String game;
        public final Map<String, String> extras;

        private Launch(String system, Path content, String core, Path config) {
            this.system = system;
            this.game = content.getFileName().toString();
            Map<String, String> values = new LinkedHashMap<>();
            values.put("ROM", content.toString());
            values.put("LIBRETRO", core);
            values.put("CONFIGFILE", config.toString());
            extras = Collections.unmodifiableMap(values);
        }
    }

    @FunctionalInterface
    public interface RetroArch {
        /**
         * An IOException or SecurityException from this call becomes a FAIL row and the run
         * continues. An InterruptedException propagates and ends the whole run.
         */
        void launchAndWait(Launch launch) throws IOException, InterruptedException;
    }

    private SelfTestLauncher() {
    }

    /**
     * Manifest errors throw before any launch happens. Afterwards each launch yields exactly one
     * row.
     */
    public static String run(Path card, Path config, Path log, RetroArch retroArch) throws IOException, InterruptedException {
        Path root = card.toAbsolutePath().normalize();
        List<Launch> launches = readManifest(root, config.toAbsolutePath());
        StringBuilder out = new StringBuilder("System | Game | Result | Detail\n");
        for (Launch launch : launches) {
            // This snapshot is the baseline that shows whether the launch actually wrote a new
            // log.
            LogSnapshot before = new LogSnapshot(log);
            try {
                retroArch.launchAndWait(launch);
            } catch (IOException | SecurityException e) {
                String detail = e.getMessage() == null ? "launch failed" : "launch failed: " + e.getMessage();
                appendRow(out, launch.system, launch.game, SelfTest.Result.FAIL, detail);
                continue;
            }
            LogSnapshot after = new LogSnapshot(log);
            String problem = after.problem;
            // If the log could not be read before the launch, a change cannot be ruled out, so the
            // row is UNKNOWN. A log that was missing before is fine: any readable log afterwards
            // counts as new.
            if (problem == null && "log unreadable".equals(before.problem)) {
                problem = "previous log unreadable";
            }
            // Matching modification time, file key and bytes mean the emulator left the log
            // untouched, so old output is not graded as this run's.
            if (problem == null && after.sameAs(before)) {
                problem = "log unchanged";
            }
            if (problem != null) {
                appendRow(out, launch.system, launch.game, SelfTest.Result.UNKNOWN, problem);
                continue;
            }
            // Decodes the bytes as UTF-8.
            SelfTest.Verdict verdict = SelfTest.verdict(new String(after.bytes, StandardCharsets.UTF_8));
            appendRow(out, launch.system, launch.game, verdict.result, verdict.reason);
        }
        return out.toString();
    }

    /**
     * Each non-blank, non-"#" line needs exactly three tab-separated fields. For example,
     * "Sys\troms/x.bin\tcore_1" resolves its content to root/roms/x.bin. Error messages use
     * 1-based line numbers.
     */
    private static List<Launch> readManifest(Path root, Path config) throws IOException {
        List<Launch> launches = new ArrayList<>();
        Set<String> systems = new HashSet<>();
        List<String> lines = Files.readAllLines(root.resolve(MANIFEST), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\t", -1);
            String where = MANIFEST + " line " + (i + 1);
            if (parts.length != 3) {
                throw new IOException(where + ": expected system, content path and core");
            }
            String system = parts[0].trim();
            String contentName = parts[1].trim();
            String core = parts[2].trim();
            // The core field may hold only ASCII letters, digits and underscores.
            if (system.isEmpty() || contentName.isEmpty() || !core.matches("[A-Za-z0-9_]+")) {
                throw new IOException(where + ": invalid system, content path or core");
            }
            // Duplicates are detected case-insensitively through Locale.ROOT lowercasing, so "Sys"
            // and "sys" clash.
            if (!systems.add(system.toLowerCase(Locale.ROOT))) {
                throw new IOException(where + ": duplicate system");
            }
            final Path contentPath;
            try {
                Path relative = root.getFileSystem().getPath(contentName);
                // normalize collapses "..", so "../x" ends up outside the root and fails
                // startsWith. "." collapses to the root itself and is rejected by the equals
                // check.
                contentPath = root.resolve(relative).normalize();
                // Content must stay inside the card root and name something below it
                if (relative.isAbsolute() || contentName.indexOf('\\') >= 0 || contentName.indexOf(':') >= 0
                        || !contentPath.startsWith(root) || contentPath.equals(root)) {
                    throw new IOException(where + ": content must be relative to the card");
                }
            } catch (InvalidPathException e) {
                throw new IOException(where + ": invalid content path", e);
            }
            launches.add(new Launch(system, contentPath, core, config));
        }
        // A manifest holding only blank or comment lines is an error.
        if (launches.isEmpty()) {
            throw new IOException(MANIFEST + ": no games");
        }
        return launches;
    }

    /**
     * Writes the result as its enum name, so it stays unescaped.
     */
    private static void appendRow(StringBuilder out, String system, String game, SelfTest.Result result, String detail) {
        out.append(cell(system)).append(" | ")
                .append(cell(game)).append(" | ")
                .append(result).append(" | ")
                .append(cell(detail))
                .append('\n');
    }

    /**
     * Escapes pipes and flattens line breaks and tabs, so each row stays on one line with four
     * columns.
     */
    private static String cell(String value) {
        return value.replace("|", "\\|").replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
    }

    /**
     * Captures the log's attributes and full bytes at one moment. When problem is set, bytes is
     * null, and attrs is null too unless the path exists but is not a regular file.
     */
    private static final class LogSnapshot {
        final BasicFileAttributes attrs;
        final byte[] bytes;
        final String problem;

        LogSnapshot(Path log) {
            BasicFileAttributes attributes = null;
            byte[] content = null;
            String failure = null;
            try {
                attributes = Files.readAttributes(log, BasicFileAttributes.class);
                // A directory or other non-regular path ends up reported as "log unreadable"
                // through the IOException thrown here.
                if (!attributes.isRegularFile()) {
                    throw new IOException("not a regular file");
                }
                content = Files.readAllBytes(log);
            } catch (NoSuchFileException e) {
                failure = "log missing";
            } catch (IOException | SecurityException e) {
                failure = "log unreadable";
            }
            this.attrs = attributes;
            this.bytes = content;
            this.problem = failure;
        }

        /**
         * The caller must ensure this snapshot has no problem. The other snapshot's problem is
         * checked first, so its attrs are non-null. Two null file keys compare as equal.
         */
        boolean sameAs(LogSnapshot other) {
            return other.problem == null
                    && attrs.lastModifiedTime().equals(other.attrs.lastModifiedTime())
                    && Objects.equals(attrs.fileKey(), other.attrs.fileKey())
                    && Arrays.equals(bytes, other.bytes);
        }
    }
}
