/*
 * Appends one text line per key event to a size-limited log that keeps one rotated backup. The
 * line is built first, and writing is refused when either log path is a symbolic link. When the
 * next line would pass MAX_FILE_BYTES, the current file becomes the backup before the append.
 */
package com.fenrodor.basecase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class KeyLog {
    static final int MAX_FILE_BYTES = 64 * 1024;

    private KeyLog() {
    }

    /**
     * Synchronized on the class so concurrent callers neither interleave lines nor rotate twice. A
     * null directory makes the call a no-op, and force syncs the descriptor after writing.
     */
    static synchronized void append(
            File keyLogDir, long timeMillis, String currentRun, String event,
            String keyName, int keyCode, int scanCode, String deviceName, int deviceId,
            int sources, boolean cointype, boolean bridgeActive, String bridgeAnswer,
            boolean force) throws IOException {
        if (keyLogDir == null) {
            return;
        }
        byte[] data = ("t=" + timeMillis + " run=" + (currentRun == null ? "-" : cleanName(currentRun))
                + " " + event + " " + keyName + "(" + keyCode + ") scan=" + scanCode
                + " device=" + cleanName(deviceName) + " deviceId=" + deviceId
                + " source=0x" + Integer.toHexString(sources)
                + " coin=" + cointype + " bridge=" + bridgeActive
                + " answer=" + (bridgeAnswer == null ? "none" : bridgeAnswer) + "\n")
                .getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(keyLogDir.toPath());
        File current = new File(keyLogDir, "basecase-keys.txt");
        File previous = new File(keyLogDir, "basecase-keys.previous.txt");
        if (Files.isSymbolicLink(current.toPath()) || Files.isSymbolicLink(previous.toPath())) {
            throw new IOException("key log path is a symbolic link");
        }
        // File.length() is 0 for a missing file. Rotation replaces any older backup, so at most
        // two files are kept.
        if (current.length() + data.length > MAX_FILE_BYTES) {
            Files.move(current.toPath(), previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (FileOutputStream out = new FileOutputStream(current, true)) {
            out.write(data);
            if (force) {
                out.getFD().sync();
            }
        }
    }

    /**
     * Caps a name at 120 characters and turns control characters, newlines included, into spaces
     * so each event stays on one line.
     */
    private static String cleanName(String value) {
        String cleaned = value.substring(0, Math.min(value.length(), 120));
        return cleaned.replaceAll("\\p{Cntrl}", " ");
    }
}
