/*
 * Runs a step-by-step controls test for the SONIC or SF2 cab profile. expected() builds a fixed
 * list of rows, each giving a player control, the event source it must come from and either an
 * exact key code or LEARN. match() sorts one key event against one row as PASS, OTHER or IGNORE. A
 * Session walks the rows in order: onKey moves on at PASS, timeout and skip record FAIL, and abort
 * marks the rest not checked. The Session holds the learned keys and builds the prompt, per-row
 * lines, summary and report from its results.
 */
package com.fenrodor.basecase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure maintenance-controls test model. No cab state is changed. */
public final class ControlsCheck {
    /**
     * Negative, so it never equals any key code listed in expected(), which are all positive.
     */
    public static final int LEARN = -1;
    /**
     * Per-row limit; timeout() and remainingSeconds() both measure it from Session.currentSince.
     */
    public static final long TIMEOUT_MS = 20L * 1000L;
    /**
     * Bit that bridgeMarked() tests in metaState, together with deviceId -1.
     */
    public static final int META_NUM_LOCK_ON = 0x00200000;

    public enum Source { BRIDGE, NATIVE }
    /**
     * PASS accepts the event for the row, OTHER means the key belongs to a different control or
     * was already learned, and IGNORE means the event does not count either way.
     */
    public enum Match { PASS, IGNORE, OTHER }

    public static final class Row {
        /**
         * Private because only exactOther() reads it, to rebuild the row list of the same profile.
         */
        private final String profile;
        public final String player;
        public final String name;
        public final Source source;
        /** Expected key code, or LEARN to accept any key not yet used by another row. */
        public final int keyCode;

        /**
         * Rows are only made through expected(), so each row's profile is always SONIC or SF2.
         */
        private Row(String profile, String player, String name,
                Source source, int keyCode) {
            this.profile = profile;
            this.player = player;
            this.name = name;
            this.source = source;
            this.keyCode = keyCode;
        }

        public boolean learn() { return keyCode == LEARN; }
        public String fullName() { return player + " " + name; }
    }

    private static Row row(String profile, String player, String name,
            Source source, int keyCode) {
        return new Row(profile, player, name, source, keyCode);
    }

    /** A fixed requested profile wins; otherwise the physical selector picks SONIC or SF2. */
    public static String profile(String requested, String physicalSelector) {
        // A null or unknown request falls through to the selector, and any selector other than
        // exactly "SONIC", null included, gives SF2. For example, profile(null, "SONIC") gives
        // SONIC and profile("AUTO", null) gives SF2.
        if ("SONIC".equals(requested) || "SF2".equals(requested)) {
            return requested;
        }
        return "SONIC".equals(physicalSelector) ? "SONIC" : "SF2";
    }

    public static boolean fixedProfile(String profile) {
        return "SONIC".equals(profile) || "SF2".equals(profile);
    }

    /**
     * Throws for any other profile, so pass names through profile() first. Each call builds new
     * Row objects, so rows from two calls are equal in content but not identical.
     */
    public static List<Row> expected(String profile) {
        List<Row> rows = new ArrayList<>();
        if ("SONIC".equals(profile)) {
            rows.add(row(profile, "P1", "UP", Source.NATIVE, 19));
            rows.add(row(profile, "P1", "DOWN", Source.NATIVE, 20));
            rows.add(row(profile, "P1", "LEFT", Source.NATIVE, 21));
            rows.add(row(profile, "P1", "RIGHT", Source.NATIVE, 22));
            rows.add(row(profile, "P1", "LEFT BUTTON", Source.NATIVE, 96));
            rows.add(row(profile, "P1", "MIDDLE BUTTON", Source.NATIVE, LEARN));
            rows.add(row(profile, "P1", "RIGHT BUTTON", Source.NATIVE, LEARN));
            rows.add(row(profile, "P1", "START", Source.NATIVE, LEARN));
            // SONIC player 2 uses the bridge source even though SONIC player 1 is native. This
            // gives 16 SONIC rows against 22 for SF2.
            addP2(rows, profile, false);
        } else if ("SF2".equals(profile)) {
            rows.add(row(profile, "P1", "UP", Source.BRIDGE, 140));
            rows.add(row(profile, "P1", "DOWN", Source.BRIDGE, 142));
            rows.add(row(profile, "P1", "LEFT", Source.BRIDGE, 124));
            rows.add(row(profile, "P1", "RIGHT", Source.BRIDGE, 121));
            rows.add(row(profile, "P1", "TOP LEFT", Source.BRIDGE, 29));
            rows.add(row(profile, "P1", "TOP MIDDLE", Source.BRIDGE, 54));
            rows.add(row(profile, "P1", "TOP RIGHT", Source.BRIDGE, 52));
            rows.add(row(profile, "P1", "BOTTOM LEFT", Source.BRIDGE, 47));
            rows.add(row(profile, "P1", "BOTTOM MIDDLE", Source.BRIDGE, 45));
            rows.add(row(profile, "P1", "BOTTOM RIGHT", Source.BRIDGE, 51));
            rows.add(row(profile, "P1", "START", Source.BRIDGE, 66));
            addP2(rows, profile, true);
        } else {
            throw new IllegalArgumentException("profile must be SONIC or SF2");
        }
        return Collections.unmodifiableList(rows);
    }

    private static void addP2(List<Row> rows, String profile, boolean topLayout) {
        rows.add(row(profile, "P2", "UP", Source.BRIDGE, 152));
        rows.add(row(profile, "P2", "DOWN", Source.BRIDGE, 146));
        rows.add(row(profile, "P2", "LEFT", Source.BRIDGE, 148));
        rows.add(row(profile, "P2", "RIGHT", Source.BRIDGE, 150));
        // The layout changes only names and adds the bottom row. For example, topLayout true gives
        // "TOP LEFT" and false gives "LEFT BUTTON", both with key 151.
        String prefix = topLayout ? "TOP " : "";
        String suffix = topLayout ? "" : " BUTTON";
        rows.add(row(profile, "P2", prefix + "LEFT" + suffix, Source.BRIDGE, 151));
        rows.add(row(profile, "P2", prefix + "MIDDLE" + suffix, Source.BRIDGE, 153));
        rows.add(row(profile, "P2", prefix + "RIGHT" + suffix, Source.BRIDGE, 147));
        if (topLayout) {
            rows.add(row(profile, "P2", "BOTTOM LEFT", Source.BRIDGE, 145));
            rows.add(row(profile, "P2", "BOTTOM MIDDLE", Source.BRIDGE, 149));
            rows.add(row(profile, "P2", "BOTTOM RIGHT", Source.BRIDGE, 156));
        }
        rows.add(row(profile, "P2", "START", Source.BRIDGE, 144));
    }

    private static boolean bridgeMarked(int deviceId, int metaState) {
        return deviceId == -1 && (metaState & META_NUM_LOCK_ON) != 0;
    }

    /** Native events come from the "robot" source and lack the bridge marker. */
    private static boolean nativeDevice(int deviceId, int metaState, String kind) {
        return "robot".equals(kind) && !bridgeMarked(deviceId, metaState);
    }

    /**
     * Rebuilds the whole profile list on every call, so it looks beyond a Session that has dropped
     * rows. match() has already returned PASS for the row's own key before calling here.
     */
    private static boolean exactOther(Row expected, int keyCode, Source source) {
        for (Row r : expected(expected.profile)) {
            if (r != expected && !r.learn() && r.source == source
                    && r.keyCode == keyCode) return true;
        }
        return false;
    }

    /**
     * Matching is profile scoped. Exact keys of other rows from the same source, and keys
     * already learned, are OTHER; unrelated keys are ignored.
     */
    public static Match match(Row expected, int keyCode, int deviceId, int metaState,
            String sourceKind, Set<Integer> learned) {
        // A null set is treated as empty, so match() can be called without any learned keys.
        Set<Integer> learnedKeys = learned == null ? Collections.emptySet() : learned;
        if (expected.source == Source.BRIDGE) {
            // Bridge rows check only deviceId, not the meta bit. In SF2, a P1 UP row (140) gives
            // OTHER for key 142, which is P1 DOWN, and IGNORE for key 200.
            if (deviceId != -1) return Match.IGNORE;
            if (keyCode == expected.keyCode) return Match.PASS;
            return exactOther(expected, keyCode, Source.BRIDGE) ? Match.OTHER : Match.IGNORE;
        }
        // Native rows need the "robot" source kind without the bridge marker, so bridge events
        // never satisfy a native row.
        if (!nativeDevice(deviceId, metaState, sourceKind)) return Match.IGNORE;
        if (!expected.learn()) {
            if (keyCode == expected.keyCode) return Match.PASS;
            // The || binds tighter than ?:, so OTHER follows if either test holds.
            return exactOther(expected, keyCode, Source.NATIVE)
                    || learnedKeys.contains(keyCode) ? Match.OTHER : Match.IGNORE;
        }
        // For a LEARN row, a key learned earlier is OTHER. 19-22 and 96 are the exact codes of the
        // SONIC native rows, so they are OTHER too. Any key not listed is accepted: a first press
        // of 99 passes MIDDLE BUTTON, and a later press of 99 is OTHER for RIGHT BUTTON.
        if (learnedKeys.contains(keyCode)) return Match.OTHER;
        switch (keyCode) {
            case 19: case 20: case 21: case 22: case 96: return Match.OTHER;
            case 104: case 61: case 111: return Match.IGNORE;
            default: return Match.PASS;
        }
    }

    private static String key(String label, int keyCode) {
        // An empty label falls back to the code, for example "KEYCODE_99 (99)".
        return (label.length() == 0 ? "KEYCODE_" + keyCode : label) + " (" + keyCode + ")";
    }

    private static String cleanDevice(String sourceKind) {
        String d = clean(sourceKind);
        return d.length() == 0 ? "(unknown device)" : d;
    }

    private static String clean(String value) {
        // Line breaks become spaces so each row line and report line stays on one line. Null
        // becomes "".
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
    }

    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Every result starts PENDING and stays so until pass, fail or abort.
     */
    private enum State { PENDING, PASS, FAIL, NOT_CHECKED }
    private static final class Result {
        State state = State.PENDING;
        /**
         * Holds the pass text or the fail reason.
         */
        String detail;
        /**
         * Name from the most recent OTHER. It is shown while the row is pending and kept on FAIL.
         */
        String got;
    }

    public static final class Session {
        private final String profile;
        private final String bridgeLine;
        private final List<Row> rows;
        private final List<Result> results;
        /**
         * Passed to match() on every event, so a key learned by one LEARN row is refused by later
         * rows.
         */
        private final Set<Integer> learnedKeys = new HashSet<>();
        /**
         * Maps each learned key to its row name for the "got" text.
         */
        private final Map<Integer, String> learnedRows = new HashMap<>();
        private int index;
        /**
         * Time the current row became active. Each pass or fail moves it to the event time.
         */
        private long currentSince;

        private Session(String profile, String bridgeLine, long now, List<Row> rows) {
            this.profile = profile;
            this.bridgeLine = clean(bridgeLine);
            this.rows = rows;
            this.results = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) results.add(new Result());
            currentSince = now;
        }

        public Session(String profile, String bridgeLine, long now) {
            this(profile, bridgeLine, now, expected(profile));
        }

        /** Same rows as the full check, without the START controls. */
        public static Session forCabScreen(String profile, String bridgeLine, long now) {
            // Copied because expected() returns an unmodifiable list.
            List<Row> screenRows = new ArrayList<>(expected(profile));
            screenRows.removeIf(row -> "START".equals(row.name));
            return new Session(profile, bridgeLine, now, Collections.unmodifiableList(screenRows));
        }

        public List<Row> rows() { return rows; }
        public Row current() { return done() ? null : rows.get(index); }
        public boolean done() { return index >= rows.size(); }
        public long currentSince() { return currentSince; }

        public Match onKey(int keyCode, int deviceId, int metaState,
                String sourceKind, int scanCode, String label, long now) {
            // Events at or before currentSince are dropped. A second event with the same time as
            // the press that advanced the row therefore cannot pass the next row.
            if (done() || now <= currentSince) return Match.IGNORE;
            Row expectedRow = rows.get(index);
            Match m = match(expectedRow, keyCode, deviceId, metaState, sourceKind, learnedKeys);
            if (m == Match.PASS) {
                Result r = results.get(index);
                r.state = State.PASS;
                r.detail = key(clean(label), keyCode) + ", scan " + scanCode + ", "
                        + cleanDevice(sourceKind);
                // Only LEARN rows add to the learned sets. Fixed rows are already found by
                // exactOther().
                if (expectedRow.learn()) {
                    learnedKeys.add(keyCode);
                    learnedRows.put(keyCode, expectedRow.fullName());
                }
                advance(now);
            } else if (m == Match.OTHER) {
                // OTHER never advances the row. It only replaces the name shown.
                results.get(index).got = otherName(expectedRow, keyCode, deviceId,
                        metaState, sourceKind);
            }
            return m;
        }

        private String otherName(Row current, int keyCode, int deviceId,
                int metaState, String sourceKind) {
            // A learned key names its LEARN row first. Otherwise the name comes from a fixed row
            // in this session that would pass the same event. "another control" covers keys whose
            // row is not in this session, such as START on the cab screen.
            String learned = learnedRows.get(keyCode);
            if (learned != null) return learned;
            for (Row candidate : rows) {
                if (candidate == current || candidate.learn()
                        || candidate.keyCode != keyCode) continue;
                if (match(candidate, keyCode, deviceId, metaState,
                        sourceKind, learnedKeys) == Match.PASS) return candidate.fullName();
            }
            return "another control";
        }

        public boolean timeout(long now) {
            // Fails once the full limit has passed. With currentSince 1000, now 21000 gives 20000,
            // which is not below 20000, so the row fails.
            if (done() || now - currentSince < TIMEOUT_MS) return false;
            fail("no press in 20 s", now);
            return true;
        }

        public boolean skip(long now) {
            if (done()) return false;
            fail("skipped", now);
            return true;
        }

        /**
         * Keeps any earlier got value, so a FAIL line can still show what was pressed.
         */
        private void fail(String detail, long now) {
            Result r = results.get(index);
            r.state = State.FAIL;
            r.detail = detail;
            advance(now);
        }

        private void advance(long now) {
            index++;
            currentSince = now;
        }

        public void abort() {
            // Leaves currentSince unchanged. After this, done() is true and timeout, skip and
            // onKey do nothing.
            while (!done()) { results.get(index).state = State.NOT_CHECKED; index++; }
        }

        public int remainingSeconds(long now) {
            if (done()) return 0;
            // Rounds up to whole seconds. After 12001 ms elapsed, rem is 7999 and gives 8. A now
            // before currentSince counts as zero elapsed, and an overdue row shows 0.
            long rem = TIMEOUT_MS - Math.max(0L, now - currentSince);
            return (int) Math.max(0L, (rem + 999L) / 1000L);
        }

        public List<String> screenLines(long now) {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) out.add(rowLine(i, now));
            return out;
        }

        /** Line for the current row, or the summary once every row is done. */
        public String currentPrompt(long now) {
            return done() ? summary() : rowLine(index, now);
        }

        private String rowLine(int i, long now) {
            Row r = rows.get(i);
            Result res = results.get(i);
            String text;
            // A decided state comes first, so only an undecided current row shows the countdown.
            if (res.state == State.PASS) text = "PASS " + res.detail;
            else if (res.state == State.FAIL) text = "FAIL " + res.detail + got(res) + hint(r);
            else if (res.state == State.NOT_CHECKED) text = "not checked";
            else if (i == index && !done()) {
                text = ">> PRESS NOW (" + remainingSeconds(now) + " s)" + got(res);
            } else {
                text = "pending";
            }
            return r.fullName() + ": " + text;
        }

        private static String got(Result r) {
            return r.got == null ? "" : ", got " + r.got;
        }

        private String hint(Row r) {
            // Every SF2 row and every P2 row comes from the bridge source, so the bridge hint is
            // added to their FAIL lines.
            boolean sf2P1 = "SF2".equals(profile) && "P1".equals(r.player);
            return "P2".equals(r.player) || sf2P1
                    ? "; P2Bridge must be RUNNING mode B (1 = open P2Bridge)" : "";
        }

        public String summary() {
            List<String> failed = new ArrayList<>();
            int passed = 0;
            // PENDING, FAIL and NOT_CHECKED all count as failed. SONIC with one miss gives
            // "Controls check SONIC: 15/16 PASS, FAIL: P2 START".
            for (int i = 0; i < rows.size(); i++) {
                if (results.get(i).state == State.PASS) passed++;
                else failed.add(rows.get(i).fullName());
            }
            String s = "Controls check " + profile + ": " + passed + "/" + rows.size() + " PASS";
            if (!failed.isEmpty()) s += ", FAIL: " + join(failed);
            return s;
        }

        public List<String> reportLines() {
            List<String> out = new ArrayList<>();
            out.add("=== Controls check (profile " + profile + "; no cab state changed)");
            out.add(bridgeLine);
            // Uses currentSince as the time, so a still-pending current row always shows the full
            // 20 s.
            for (int i = 0; i < rows.size(); i++) out.add(rowLine(i, currentSince));
            out.add("=== SUMMARY");
            out.add(summary());
            out.add("=== END");
            return out;
        }
    }

    /**
     * All behaviour is static or in Session, so no instance is ever made.
     */
    private ControlsCheck() {}
}
