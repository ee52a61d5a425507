/*
 * Sorts an emulator log into PASS, FAIL or UNKNOWN. It scans every line once and keeps the first
 * line that matches each fixed marker, then ranks what it found: any failure marker beats every
 * sign of success. A pass needs both the core version line and either a geometry line or a
 * video-size line. The Verdict carries the result, a short reason and the line that decided it.
 */
package com.fenrodor.basecase;

public final class SelfTest {
    public enum Result {PASS, FAIL, UNKNOWN}

    public static final class Verdict {
        public final Result result;
        public final String reason;
        /**
         * Holds an empty string for UNKNOWN verdicts, because no single line decides them.
         */
        public final String evidenceLine;

        private Verdict(Result result, String reason, String evidenceLine) {
            this.result = result;
            this.reason = reason;
            this.evidenceLine = evidenceLine;
        }
    }

    private SelfTest() {
    }

    /**
     * A null or blank log returns UNKNOWN without being scanned.
     */
    public static Verdict verdict(String log) {
        if (log == null || log.trim().isEmpty()) {
            return unknown();
        }
        String coreError = null;
        String contentError = null;
        String biosError = null;
        String loadError = null;
        String core = null;
        String geometry = null;
        String video = null;
        String hle = null;
        // Splitting on "\n" and then dropping one trailing "\r" lets CRLF logs still match markers
        // that are compared by exact equality, such as the "Failed to load content." line.
        for (String line : log.split("\n", -1)) {
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // Each marker is recorded only while still null, so the evidence is always the
            // earliest matching line.
            if (coreError == null && ((line.startsWith("--libretro argument ")
                    && line.endsWith(" is not a file, core name or directory. Ignoring."))
                    || line.startsWith("[Core] Frontend is built for dynamic libretro cores, but path is not set.")
                    || line.startsWith("Fatal error received in: \"init_libretro_symbols()\""))) {
                coreError = line;
            }
            if (contentError == null && line.startsWith("[Content] Could not read content file:")) {
                contentError = line;
            }
            if (biosError == null && line.startsWith("Unable to open CD BIOS:")) {
                biosError = line;
            }
            if (loadError == null && "[Content] Failed to load content.".equals(line)) {
                loadError = line;
            }
            if (core == null && line.startsWith("[Core] Version of libretro API:")) {
                core = line;
            }
            if (geometry == null && line.startsWith("[Core] Geometry:")) {
                geometry = line;
            }
            if (video == null && line.startsWith("[Video] Set video size to:")) {
                video = line;
            }
            if (hle == null && ("HLE BIOS initialized.".equals(line)
                    || line.startsWith("note: running with HLE BIOS"))) {
                hle = line;
            }
        }
        // Failures are checked in a fixed priority order. A log that holds both a content-read
        // error and the load-failure line reports "content missing".
        if (coreError != null) {
            return new Verdict(Result.FAIL, "core missing", coreError);
        }
        if (contentError != null) {
            return new Verdict(Result.FAIL, "content missing", contentError);
        }
        if (biosError != null) {
            return new Verdict(Result.FAIL, "BIOS missing", biosError);
        }
        if (loadError != null) {
            return new Verdict(Result.FAIL, "load failed", loadError);
        }
        // A core line plus only a video line still passes, but a core line alone, or geometry with
        // no core line, gives UNKNOWN.
        if (core == null || (geometry == null && video == null)) {
            return unknown();
        }
        // The HLE case is reached only once the pass conditions hold, and it cites the HLE line
        // rather than the geometry line.
        if (hle != null) {
            return new Verdict(Result.PASS, "PASS (no BIOS file: HLE)", hle);
        }
        // Prefers the geometry line as evidence and falls back to the video-size line.
        return new Verdict(Result.PASS, "PASS", geometry != null ? geometry : video);
    }

    private static Verdict unknown() {
        return new Verdict(Result.UNKNOWN, "UNKNOWN", "");
    }
}
