/*
 * Plans per-core config changes that add three latency settings without overwriting values already
 * present. plan(Map) runs the single-core plan for each name in CORES, reading that core's current
 * text from the map. Keys with no existing line go to Logic.edit, while keys set to another value
 * are left alone and counted in kept. Each Action also carries readable report lines.
 */
package com.fenrodor.basecase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LatencyOverrides {
    public static final List<String> CORES = Collections.unmodifiableList(Arrays.asList(
            "FCEUmm", "Snes9x 2005", "Gambatte", "mGBA", "Genesis Plus GX"));
    /**
     * Group 1 is the key, group 2 is either a quoted value or a bare run ending at whitespace, a
     * quote or #, and group 3 is the rest.
     */
    private static final Pattern LINE = Pattern.compile(
            "^\\s*([A-Za-z0-9_]+)\\s*=\\s*(\"[^\"]*\"|[^\\s\"#]*)(.*)$",
            Pattern.DOTALL);

    public static final class Action {
        public final String core;
        public final String name;
        public final String before;
        public final String text;
        public final int kept;
        public final List<String> lines = new ArrayList<>();

        Action(String core, String before, String text, int kept) {
            this.core = core;
            this.name = core + ".cfg";
            this.before = before;
            this.text = text;
            this.kept = kept;
        }
    }

    private LatencyOverrides() {
    }

    /**
     * Builds a fresh ordered map on each call; its order fixes the order of report lines and of
     * the keys passed to the edit.
     */
    public static Map<String, String> values() {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("preemptive_frames_enable", "true");
        out.put("run_ahead_frames", "1");
        out.put("video_frame_delay_auto", "true");
        return out;
    }

    public static List<Action> plan(Map<String, String> before) {
        List<Action> out = new ArrayList<>();
        for (String core : CORES) out.add(plan(core, before.get(core)));
        return out;
    }

    /**
     * Suppose only run_ahead_frames is set, to a value other than 1: the other two keys go to the
     * edit, kept is 1, and the lines show two absent entries and one KEPT entry. A matching value
     * adds no line, so 'already' appears only when nothing was added. text is null when the edit
     * reports no changes.
     */
    private static Action plan(String core, String before) {
        String current = before == null ? "" : before;
        Map<String, String> missing = new LinkedHashMap<>();
        int kept = 0;
        for (Map.Entry<String, String> v : values().entrySet()) {
            List<String> existing = existingValues(current, v.getKey());
            if (existing.isEmpty()) {
                missing.put(v.getKey(), v.getValue());
                continue;
            }
            for (String e : existing) if (!e.equals(v.getValue())) kept++;
        }
        Logic.Edit e = Logic.edit(current, missing);
        Action a = new Action(core, before, e.changes.isEmpty() ? null : e.text, kept);
        String prefix = a.name + ": ";
        for (Map.Entry<String, String> v : values().entrySet()) {
            List<String> existing = existingValues(current, v.getKey());
            if (existing.isEmpty()) {
                a.lines.add(prefix + v.getKey() + ": (absent) -> " + v.getValue());
                continue;
            }
            for (String value : existing) if (!value.equals(v.getValue())) {
                a.lines.add(prefix + v.getKey() + ": " + value + " -> " + v.getValue()
                        + " KEPT (existing value)");
            }
        }
        if (a.lines.isEmpty()) a.lines.add(a.name + ": already");
        return a;
    }

    /**
     * Returns every value for the key in order, so a duplicated key counts once per differing
     * value.
     */
    private static List<String> existingValues(String before, String key) {
        List<String> out = new ArrayList<>();
        for (String line : Logic.split(before)) {
            Matcher m = LINE.matcher(Logic.body(line));
            if (m.matches() && m.group(1).equals(key)) out.add(Logic.unquote(m.group(2)));
        }
        return out;
    }
}
