/*
 * Plans edits to Mupen64Plus-Next option files using strings only. Callers pass a map from file
 * name to content, where null means the file is absent, and get back Action records holding the
 * text to write and report lines. plan sets the threaded renderer to False everywhere, applies
 * sensitivity 100 to the folder and core files, and has special rules for GoldenEye and Turok 2.
 * profilePlan runs plan first, then adds mupen64plus-alt-map = "True" to each given file. All key
 * edits go through set, which matches lines against LINE and rebuilds the text from its split
 * lines; value reads keys back with the same pattern.
 */
package com.fenrodor.basecase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * I/O-free planning of edits to the RetroArch Mupen64Plus-Next option files.
 *
 * Everything here operates on strings ({@code filename -> content}, where a
 * {@code null} content means the file is absent).
 */
public final class N64Opts {

    public static final String SENS = "mupen64plus-astick-sensitivity";
    public static final String THREADED = "mupen64plus-ThreadedRenderer";

    public static final String GOLDENEYE = "GoldenEye 007 (U) [!].opt";
    public static final String TUROK2 = "Turok 2 - Seeds of Evil (U) [!].opt";
    public static final String FOLDER = "n64.opt";
    public static final String CORE = "Mupen64Plus-Next.opt";
    public static final String DIR = "Mupen64Plus-Next";

    /** The files a repair edits or may create (GoldenEye/Turok 2/folder/core). */
    public static final List<String> FILES = Collections.unmodifiableList(Arrays.asList(
            GOLDENEYE, TUROK2, FOLDER, CORE));

    /** One edit plan: the file's name, plus the patched text to write. */
    public static final class Action {
        public final String name;
        public final String before;   // null == file does not exist (a creation)
        public final String text;     // null == leave untouched (no write)

        /**
         * Report lines, each prefixed with the file name; the methods below fill it right after
         * constructing the Action.
         */
        public final List<String> lines = new ArrayList<>();
        Action(final String n, final String b, final String t) { name = n; before = b; text = t; }
    }

    /**
     * Group 1 is the key, group 2 the separator, group 3 a quoted or bare value, and group 4 the
     * rest. For example, on 'k = "True" # x', group 3 is '"True"' and group 4 is ' # x'. A bare
     * value stops at whitespace, a quote or '#'.
     */
    private static final Pattern LINE =
            Pattern.compile("^\\s*([A-Za-z0-9_.-]+)(\\s*=\\s*)(\"[^\"]*\"|[^\\s\"#]*)(.*)$",
                    Pattern.DOTALL);

    private N64Opts() { }

    // ------------------------------------------------------------------
    // The desired values: an optional astick sensitivity, and the
    // threaded-renderer setting.
    // ------------------------------------------------------------------

    private static Map<String, String> want(final String sens, final String threaded) {
        // Insertion order is the order set appends missing keys, so sensitivity comes before the
        // threaded line. A null sens omits the key, which leaves the file's own sensitivity
        // untouched.
        final Map<String, String> w = new LinkedHashMap<>();
        if (sens != null) w.put(SENS, sens);
        w.put(THREADED, threaded);
        return w;
    }

    /**
     * Build the repair plan from the current file contents ({@code null} =
     * file absent): GoldenEye, Turok 2, the folder file and the core file.
     */
    public static List<Action> plan(final Map<String, String> files) {
        final List<Action> plans = new ArrayList<>();

        final String ge = files.get(GOLDENEYE);
        // GoldenEye only has its threaded renderer forced to False; its sensitivity is reported
        // below but never changed.
        final Action g = edit(GOLDENEYE, ge, want(null, "False"));
        // A missing key is reported too, shown as "(absent)".
        if (ge != null && !"55".equals(value(ge, SENS)))
            g.lines.add(GOLDENEYE + ": " + SENS + " is " + shown(value(ge, SENS))
                    + ", not 55 (left as is)");
        plans.add(g);

        // Turok 2 needs the folder and core contents because it may be created as a copy of one of
        // them.
        plans.add(turok2(files.get(TUROK2), files.get(FOLDER), files.get(CORE)));
        plans.add(edit(FOLDER, files.get(FOLDER), want("100", "False")));
        plans.add(edit(CORE, files.get(CORE), want("100", "False")));
        return plans;
    }

    /**
     * Build edits for every given option file on top of {@link #plan}: each
     * file's planned (or current) text gets {@code mupen64plus-alt-map = "True"}.
     * An absent {@link #CORE} file is created from the defaults; an absent
     * GoldenEye or Turok 2 file is created from the folder file, else the core
     * file, with sensitivity 55. Other absent files are skipped, and files
     * that would not change are left out.
     */
    public static List<Action> profilePlan(final Map<String, String> files) {
        final Map<String, Action> out = new LinkedHashMap<>();
        // Seeded with plan's actions keyed by name; a file skipped or left unchanged below keeps
        // the Action that plan gave it.
        for (final Action a : plan(files)) out.put(a.name, a);

        for (final Map.Entry<String, String> entry : files.entrySet()) {
            final String name = entry.getKey();
            final String current = entry.getValue();
            final Action filePlan = out.get(name);

            // Planned text takes priority, so alt-map is layered over plan's edits rather than
            // over the raw file.
            String desired = filePlan != null && filePlan.text != null
                    ? filePlan.text : current;
            if (desired == null) {
                if (CORE.equals(name)) {
                    // Starting from an empty string, set appends both keys, giving
                    // 'mupen64plus-astick-sensitivity = "100"' and 'mupen64plus-ThreadedRenderer =
                    // "False"', each ending with "\n".
                    desired = set("", want("100", "False")).text;
                } else if (GOLDENEYE.equals(name)
                        || TUROK2.equals(name)) {
                    // Turok 2 only reaches here when plan created nothing, meaning neither the
                    // folder file nor the core file exists, so source ends up as "".
                    String source = files.get(FOLDER);
                    if (source == null) source = files.get(CORE);
                    if (source == null) source = "";
                    desired = set(source, want("55", "False")).text;
                } else {
                    continue;
                }
            }
            final Logic.Edit edited = set(desired, Collections.singletonMap(
                    "mupen64plus-alt-map", "True"));
            // A null current never equals the edited text, so every creation gets through this
            // check.
            if (edited.text.equals(current)) continue;

            final Action a = new Action(name, current, edited.text);
            // Plan's lines are carried over only when plan produced text; an "already" or "absent"
            // line is dropped because this Action replaces it.
            if (filePlan != null && filePlan.text != null) a.lines.addAll(filePlan.lines);
            if (current == null && (filePlan == null || filePlan.text == null))
                a.lines.add(name + ": new profile options");
            for (final String change : edited.changes)
                a.lines.add(name + ": " + change);
            out.put(name, a);
        }
        return new ArrayList<>(out.values());
    }

    /**
     * The option file names used for profiles: {@link #FILES}, {@code N64.opt},
     * and one {@code .opt} per {@code .rmp} remap file under {@link #DIR}.
     */
    public static List<String> profileFiles(final Set<String> managedProfiles) {
        // FILES come first; the LinkedHashSet keeps insertion order and drops duplicates.
        final Set<String> names = new LinkedHashSet<>(FILES);
        names.add("N64.opt");
        for (final String name : managedProfiles) {
            final String dirPrefix = DIR + "/";
            // For example, "Mupen64Plus-Next/Foo.rmp" adds "Foo.opt"; names outside the directory
            // or with another extension are ignored.
            if (name.startsWith(dirPrefix) && name.endsWith(".rmp")) {
                names.add(name.substring(dirPrefix.length(),
                        name.length() - ".rmp".length()) + ".opt");
            }
        }
        return new ArrayList<>(names);
    }

    // ------------------------------------------------------------------
    // Editing plans
    // ------------------------------------------------------------------

    // Edits an existing file; an absent one is left uncreated.
    private static Action edit(final String name, final String content,
                               final Map<String, String> want) {
        if (content == null) {
            final Action a = new Action(name, null, null);
            a.lines.add(name + ": absent; not created");
            return a;
        }
        final Logic.Edit edit = set(content, want);
        // A null text tells the caller there is nothing to write; before stays non-null because
        // the file exists.
        final Action a = new Action(name, content, edit.changes.isEmpty() ? null : edit.text);
        if (edit.changes.isEmpty()) a.lines.add(name + ": already");
        for (final String change : edit.changes) a.lines.add(name + ": " + change);
        return a;
    }

    // An existing TUROK2 file is never overwritten, whatever it holds.
    // Otherwise it is copied from the folder file (else the core file) with
    // sensitivity 55 and the threaded renderer off.
    private static Action turok2(final String t2, final String folder, final String core) {
        // The existing file is only inspected; the report says whether it already has 55 and
        // False.
        if (t2 != null) {
            final Action a = new Action(TUROK2, t2, null);
            final String sens = value(t2, SENS);
            final String threaded = value(t2, THREADED);
            a.lines.add("55".equals(sens) && "False".equals(threaded)
                    ? TUROK2 + ": already (present; never overwritten)"
                    : TUROK2 + ": present; never overwritten; " + SENS + " is " + shown(sens)
                      + ", " + THREADED + " is " + shown(threaded));
            return a;
        }
        // The folder file is preferred over the core file as the copy source.
        final String base = folder != null ? folder : core;
        if (base == null) {
            final Action a = new Action(TUROK2, null, null);
            a.lines.add(TUROK2 + ": not created (no " + FOLDER + " or " + CORE + " to copy)");
            return a;
        }
        final Logic.Edit e = set(base, want("55", "False"));
        final Action a = new Action(TUROK2, null, e.text);
        a.lines.add(TUROK2 + ": new, copied from " + (folder != null ? FOLDER : CORE));
        for (final String c : e.changes) a.lines.add(TUROK2 + ": " + c);
        return a;
    }

    private static String shown(final String v) { return v == null ? "(absent)" : v; }

    // ------------------------------------------------------------------
    // RetroArch option files: "key = value", "key=value" and "key = \"value\"",
    // preserved apart from changed values and appended keys.
    // ------------------------------------------------------------------

    /**
     * Returns a copy of {@code text} with each of {@code want} set
     * (editing every existing line for a key, appending keys that are
     * absent). A value is replaced only when it differs, so an already-correct
     * value is not rewritten, and existing quotes are kept. Appended keys use
     * the file's line ending; a text that ended with a newline (or was empty)
     * ends with one again.
     */
    static Logic.Edit set(final String text, final Map<String, String> want) {
        final List<String> lines = Logic.split(text);
        // A single CRLF anywhere in the text makes every appended line use CRLF.
        final String eol = text.contains("\r\n") ? "\r\n" : "\n";
        // Empty text counts as ending with a newline, so appended keys are followed by a trailing
        // line ending.
        final boolean endedWithEol = text.isEmpty() || text.endsWith("\n");
        final List<String> changes = new ArrayList<>();
        final StringBuilder appended = new StringBuilder();
        for (final Map.Entry<String, String> entry : want.entrySet()) {
            boolean found = false;
            // Every line that sets the key is edited, not only the first one, which is where value
            // stops.
            for (int i = 0; i < lines.size(); i++) {
                final String line = lines.get(i);
                final String body = Logic.body(line);
                final Matcher m = LINE.matcher(body);
                // Lines the pattern rejects, and lines with a different key (compared
                // case-sensitively), are skipped.
                if (!m.matches() || !m.group(1).equals(entry.getKey())) continue;
                found = true;
                final String current = m.group(3);
                final String unquoted = Logic.unquote(current);
                // The comparison uses the unquoted value, so both "False" and False already
                // satisfy a wanted False.
                if (!unquoted.equals(entry.getValue())) {
                    final boolean quoted = current.length() >= 2
                            && current.startsWith("\"") && current.endsWith("\"");
                    // With quotes, the cut lands just inside them, so 'k = "True"' becomes 'k =
                    // "False"'. Without quotes, 'k=True' becomes 'k=False'. The tail past body is
                    // re-added unchanged.
                    lines.set(i, body.substring(0, m.start(3) + (quoted ? 1 : 0))
                            + entry.getValue()
                            + body.substring(m.end(3) - (quoted ? 1 : 0)) + line.substring(body.length()));
                    changes.add(entry.getKey() + ": " + unquoted + " -> " + entry.getValue());
                }
            }
            if (!found) {
                // The separator goes before each appended key, except the first one when the text
                // already ended with a newline. For example, "a=1" with no final newline gets "\n"
                // before the first key and no trailing ending.
                if (appended.length() > 0 || !endedWithEol) appended.append(eol);
                appended.append(entry.getKey()).append(" = \"").append(entry.getValue()).append('"');
                changes.add(entry.getKey() + ": (absent) -> " + entry.getValue());
            }
        }
        final StringBuilder out = new StringBuilder();
        // Nothing is inserted between lines, so each element from Logic.split must carry its own
        // ending.
        for (final String line : lines) out.append(line);
        if (appended.length() > 0) out.append(appended).append(endedWithEol ? eol : "");
        return new Logic.Edit(out.toString(), changes);
    }

    /** The value of the first line setting {@code key}, or null. */
    public static String value(final String text, final String key) {
        for (final String line : Logic.split(text)) {
            final Matcher m = LINE.matcher(Logic.body(line));
            // Only the first match counts; later duplicates are ignored here even though set edits
            // all of them.
            if (m.matches() && m.group(1).equals(key)) return Logic.unquote(m.group(3));
        }
        return null;
    }
}
