/*
 * Runs a one-shot setup of the cab and a separate key-driven controls check, and a process-wide
 * flag marks either one as in progress. runAll clears all per-run state and admits the SD card
 * found by cardLocation. It then runs a fixed list of gate and step bodies in order, appending to
 * the report and saving it to the card after each one, and finally posts a closing screen through
 * the ui handler. resolveCab chooses the cab profile from a manual pick, a remembered profile or
 * runtime detection. rememberCab stores that profile per identity on the card. Key events feed the
 * controls session until finishControlsCheck saves its report once.
 */
package com.fenrodor.basecase;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fields read by both the run body and posted UI lambdas are volatile; every view change in the
 * run goes through ui.post so it happens on the main looper.
 */
public final class MainActivity extends Activity {
    /** Process-wide flag for the run or controls check in progress. */
    static final AtomicBoolean RUNNING = new AtomicBoolean();

    /** The manifest this run's card admission accepted (null until admission passes). */
    private volatile ReleaseAuth.Manifest admittedManifest;

    /**
     * Reports directory on the card, or null when there is no card or its marker check returned a
     * STOP verdict; saving and cab memory both refuse to work while it is null.
     */
    private volatile File outDir;
    /**
     * Run label followed by the cab-clock time in yyyyMMdd-HHmmss form; it also names this run's
     * backup directory.
     */
    private String stamp;
    /**
     * Derived from stamp by Logic.runIdOf each time runAll builds a new stamp.
     */
    private volatile String keyRunId;
    /**
     * Built with a 3,000 ms argument and reset each time the closing screen is shown.
     */
    private final ReleaseAuth.DualHold debugHold = new ReleaseAuth.DualHold(3_000L);
    /**
     * Set to outDir/backup-<stamp> after admission, so every run gets its own backup directory.
     */
    private File backupDir;
    /**
     * keptOpen and closeYes are reset per run, except that a resumed run keeps its closeYes
     * answer.
     */
    private boolean keptOpen;
    private boolean closeYes;
    private String remapsBackedUpFrom;
    private String optionsBackedUpFrom;
    /**
     * Lines collected during the run and printed between the === SUMMARY and === END markers.
     */
    private final List<String> summary = new ArrayList<>();
    /**
     * report and visible are cleared under their own locks at the start of each run.
     */
    private final StringBuilder report = new StringBuilder();
    private final StringBuilder visible = new StringBuilder();
    /**
     * Cleared at the start of every run; the closing screen passes it to syncNeeded and
     * oneButtonPrompt.
     */
    private volatile DaijishoSetup.Plan daijishoPlan;
    private final DaijishoSetup.SyncConfirmState daijishoSyncConfirm =
            new DaijishoSetup.SyncConfirmState();
    /**
     * Posts UI work onto the main looper.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout panel;
    private TextView pinned;
    private TextView out;
    private ScrollView logScroll;
    private LinearLayout quietOverlay;
    private Button openDaijishoButton;
    private Button aspectToggleButton;
    /**
     * Counts gates and steps for the quiet progress text; the closing screen reuses it when setup
     * stops.
     */
    private volatile int quietStepIndex;
    /**
     * Passed to admitCard, then cleared in runAll's finally block, so it applies to one run only.
     */
    private volatile boolean iconLaunchRun = false;
    /**
     * Keeps closeYes across this run; cleared in finally.
     */
    private volatile boolean resumedRun;
    private volatile boolean readyRunOk;
    private volatile boolean readyScreenActive;
    private volatile boolean debugViewVisible;
    /**
     * Set by a failed step or any Stop; together with the report save, it decides whether the run
     * counts as complete.
     */
    private volatile boolean requiredStepFailed;
    /**
     * When set during the run, the extra step 13b is appended after step 13.
     */
    private volatile boolean biosDeferred;
    /**
     * Turned into the low-space notice on the closing screen; an empty notice adds nothing.
     */
    private volatile int portsSkippedForSpace;
    /**
     * Card root, four directory levels above the app's external files directory on the card.
     */
    private File cardRoot;
    /**
     * Null until the profile check passes, so the SF2 "not finished" warning only appears for runs
     * that got that far with SF2.
     */
    private String runProfile;
    private boolean sf2PairVerified;
    private Sf2RunPlan sf2RunPlan;
    /**
     * Non-null only while a controls check is in progress; finishControlsCheck sets it back to
     * null.
     */
    private ControlsCheck.Session controls;
    private String controlsProfile;
    private String controlsBridgeLine;
    /** Once-latch: the controls check is finalized and its report saved only once. */
    private boolean controlsFinalized;

    /**
     * Checked exception that ends runAll's step sequence; gate and step pass it through unchanged.
     */
    static final class Stop extends Exception { Stop(String m) { super(m); } }

    /**
     * Result of card discovery: reports stays null whenever no usable card was found or the marker
     * verdict starts with STOP.
     */
    static final class CardLocation {
        final File root;
        final String marker;
        final File reports;

        CardLocation(File root, String marker, File reports) {
            this.root = root;
            this.marker = marker;
            this.reports = reports;
        }
    }

    /**
     * Lets gate and step take lambdas and method references that may throw checked exceptions.
     */
    private interface Body {
        void run() throws Exception;
    }

    // --------------------------------------------------------- controls check

    /** True when any P2Bridge process is running. */
    private boolean p2BridgeProcessRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that counts as not running.
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Matches the main process name exactly, or any of its sub-processes, which are named
            // with a ':' suffix.
            if ("com.fenrodor.p2bridge".equals(info.processName)
                    || info.processName.startsWith("com.fenrodor.p2bridge:")) return true;
        }
        return false;
    }

    /** Tab skips the current prompt and Esc ends the check, unless the key
     *  comes from the bridge; every other key goes to the session. Key
     *  repeats are dropped. */
    private boolean dispatchControls(KeyEvent e) {
        // Key-up events are consumed too, so a press is counted exactly once, on the down edge.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (e.getRepeatCount() > 0) return true;

        final long now = e.getEventTime();
        // Events stamped at or before controls.currentSince() are consumed with no effect, so they
        // cannot answer the current prompt.
        if (now <= controls.currentSince()) return true;
        final int kc = e.getKeyCode();
        final InputDevice dev = e.getDevice();
        // A key without a device reports an empty device name to the session.
        final String name = dev == null ? "" : dev.getName();
        // Tab and Esc only act as controls when Logic.bridgeKey is false for this device id and
        // meta state; a bridge-sourced Tab or Esc reaches onKey like any other key.
        if (!Logic.bridgeKey(e.getDeviceId(), e.getMetaState())
                && kc == KeyEvent.KEYCODE_TAB) {
            controls.skip(now);
        } else if (!Logic.bridgeKey(e.getDeviceId(), e.getMetaState())
                && kc == KeyEvent.KEYCODE_ESCAPE) {
            controls.abort();
        } else {
            controls.onKey(kc, e.getDeviceId(), e.getMetaState(), name,
                    e.getScanCode(), KeyEvent.keyCodeToString(kc), now);
        }
        // After each accepted key, the check either ends or the screen is redrawn for the new
        // prompt.
        if (controls.done()) finishControlsCheck(false);
        else renderControls(now);
        return true;
    }

    private void renderControls(long now) {
        // A late render after the session finished would overwrite the summary screen, so it does
        // nothing.
        if (controls == null) return;
        if (controls.done()) {
            return;
        }

        pinned.setText("Controls check " + controlsProfile + "\n"
                + controlsBridgeLine + "\n\n"
                + controls.currentPrompt(now) + "\n"
                + "Esc ends the check.");
        StringBuilder shown = new StringBuilder();
        for (String shownLine : controls.screenLines(now)) {
            shown.append(shownLine).append('\n');
        }
        out.setText(shown);
    }

    private void finishControlsCheck(boolean backgrounded) {
        // Once-latch: a second call, for example from the key path after a backgrounded finish,
        // returns at once.
        if (controls == null || controlsFinalized) return;
        controlsFinalized = true;
        // Stops the periodic controlsTick from re-posting itself after the session ends.
        ui.removeCallbacks(controlsTick);

        // An unfinished session is aborted first so its report lines describe an ended check.
        if (!controls.done()) controls.abort();

        for (String tape : controls.reportLines()) record(tape);

        // With outDir set, a failed save means the write failed; without it, the reason comes from
        // Logic.noCardReason.
        boolean publish = outDir != null;
        boolean reportSaved = save();
        String saveNote = reportSaved ? "Report SAVED to the SD card."
                : (publish ? "Report NOT SAVED (write failed)"
                : "Report NOT SAVED (" + Logic.noCardReason(cardRoot != null, cab) + ")");
        Log.i("BaseCase", controls.summary() + "; " + saveNote);

        // When backgrounded the views are left alone, and only the log line records the outcome.
        if (!backgrounded) {
            pinned.setText(controls.summary());
            StringBuilder done = new StringBuilder();
            for (String shownLine : controls.screenLines(SystemClock.uptimeMillis())) {
                done.append(shownLine).append('\n');
            }
            done.append('\n').append(controls.summary()).append('\n').append(saveNote).append('\n');
            done.append("1 = open P2Bridge   2 = open RetroArch   3 = open Daijisho   4 = controls check   Esc = exit\n");
            out.setText(done);
        }

        // Clearing the session and the flag lets a new run or controls check start.
        controls = null;
        RUNNING.set(false);
    }

    // ---------------------------------------------------------------- cab wiring

    private void findCard() {
        // One discovery call sets all three card fields, so they always describe the same card.
        CardLocation card = cardLocation(this);
        cardRoot = card.root;
        cab = card.marker;
        outDir = card.reports;
    }

    /** Finds the single removable, non-emulated SD card among the app's
     * external files directories. The card root is four levels above that
     * directory; the reports directory is only set when the card's marker
     * checks out. */
    static CardLocation cardLocation(Context context) {
        // Collects the external files directories that are removable and not emulated.
        List<File> box = new ArrayList<>();
        for (File d : context.getExternalFilesDirs(null)) {
            if (d == null) continue;
            try {
                // These calls may throw for storage they cannot classify, and such directories are
                // skipped.
                if (Environment.isExternalStorageRemovable(d)
                        && !Environment.isExternalStorageEmulated(d)) box.add(d);
            } catch (Throwable ignored) {
                // storage that cannot be classified is not offered as a card
            }
        }
        // No card: root, marker and reports are all null.
        if (box.isEmpty()) return new CardLocation(null, null, null);
        File report = box.get(0);
        // For a directory like <card>/Android/data/<package>/files, four parent steps give <card>.
        File root = report.getParentFile().getParentFile().getParentFile().getParentFile();
        // Two or more cards give a STOP verdict with the first card's root and no reports
        // directory.
        if (box.size() > 1) {
            return new CardLocation(root, "STOP: more than one SD card", null);
        }
        // A STOP from the marker lookup is returned before the marker file is read.
        String marker = Logic.markerNameIn(root.toPath());
        if (marker.startsWith("STOP")) {
            return new CardLocation(root, marker, null);
        }
        String tokens = null;
        try {
            // Reads the marker with a 65,536 limit; a null result or a refused read leaves tokens
            // null.
            byte[] raw = Remaps.readBounded(new File(root, marker), 65_536);
            if (raw != null) tokens = new String(raw, StandardCharsets.UTF_8);
        } catch (IOException | SecurityException readRefused) {
            // an unreadable marker is checked as one without tokens
        }
        // The verdict depends on the marker name, its token text and the card root's directory
        // name; only a non-STOP verdict gets the reports directory.
        String verdict = Logic.markerCheck(marker, tokens, root.getName());
        return new CardLocation(root, verdict, verdict.startsWith("STOP") ? null : report);
    }

    private static String cabLabel(String cab) {
        // Maps the two known profile codes to display names; anything else, including null,
        // becomes "Unknown".
        return "SF2".equals(cab) ? "SF2 Supreme" : "SONIC".equals(cab) ? "Sonic" : "Unknown";
    }

    private void refreshCabProfile() {
        // Card fields are refreshed first, so the cab memory path and outDir match the card that
        // is present now.
        findCard();
        resolveCab();
    }

    /**
     * Marker verdict from cardLocation (a marker name or a STOP message), not the cab profile; the
     * profile is detectedCab.cab.
     */
    private String cab;
    private String cabIdentityKey;
    private Logic.Detection detectedCab = Logic.unknownDetection();
    private Map<String, String> identityBuild = new LinkedHashMap<>();
    private Map<String, String[]> identityPackages = new LinkedHashMap<>();
    private List<String> identityInputs = new ArrayList<>();
    /**
     * Stays UNKNOWN until overrideCab records a manual pick for this session.
     */
    private String sessionPick = "UNKNOWN";

    /** Detects the cab from build, package and input identity. A manual
     * pick wins, then a remembered profile, then the detection. */
    private void resolveCab() {
        identityBuild = buildIdentity();
        identityPackages = packageIdentity();
        identityInputs = inputIdentity();
        cabIdentityKey = Logic.identityKey(
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // Detection sees only the first element of each package's identity array.
        Map<String, String> packageFacts = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> entry : identityPackages.entrySet()) {
            packageFacts.put(entry.getKey(), entry.getValue()[0]);
        }
        String remembered = ReleaseStore.getCabProfile(this);
        Logic.Detection runtimeTruth = Logic.detectCab(
                identityBuild, packageFacts, identityInputs);
        // The chosen cab comes from resolveCabProfile given the session pick, the stored profile
        // and the detected cab.
        String manual = ReleaseAuth.resolveCabProfile(
                sessionPick, ReleaseStore.getCabProfile(this), runtimeTruth.cab);
        // The reason follows the same order: pick UNKNOWN, remembered SF2, detection SONIC gives
        // "cab-local remembered".
        String reason = "SONIC".equals(sessionPick) || "SF2".equals(sessionPick)
                ? "manual override"
                : ("SONIC".equals(remembered) || "SF2".equals(remembered)
                ? "cab-local remembered" : runtimeTruth.reason);
        detectedCab = new Logic.Detection(manual, reason);
        // The detection is stored only when nothing was picked or remembered and it found a known
        // cab, so later runs report it as remembered.
        if ("UNKNOWN".equals(sessionPick)
                && "UNKNOWN".equals(remembered)
                && !"UNKNOWN".equals(runtimeTruth.cab)) {
            // nothing picked or remembered yet: remember the detected cab
            ReleaseStore.saveCabProfile(this, runtimeTruth.cab);
        }
    }

    private void overrideCab(String forced) {
        // The pick is saved in the store and in the card memory file, keyed by this cab's identity
        // key.
        sessionPick = forced;
        detectedCab = new Logic.Detection(sessionPick, "manual override");
        ReleaseStore.saveCabProfile(this, sessionPick);
        rememberCab(sessionPick);
    }

    private File cabMemoryFile() {
        // Null without a card, so cab memory is never read or written off-card.
        return cardRoot == null ? null : new File(cardRoot, "BASECASE/cab-detections-v1.txt");
    }

    private String readCabMemory() {
        File memoryFile = cabMemoryFile();
        // An empty string lets rememberCab start a fresh store when there is no admitted card or
        // no file yet.
        if (outDir == null || memoryFile == null) return "";
        if (!memoryFile.exists()) return "";
        try {
            return new String(Files.readAllBytes(memoryFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException classifyWithoutMemory) {
            // null keeps rememberCab from overwriting the store after a failed read
            Log.w("BaseCase", "cab memory read failed");
            return null;
        }
    }

    private boolean rememberCab(String profile) {
        File memory = cabMemoryFile();
        // cabIdentityKey is only set by resolveCab, so a call before detection writes nothing.
        if (outDir == null || memory == null || cabIdentityKey == null) return false;
        String existing = readCabMemory();
        // A failed read returns null, which stops the write so existing memory is not replaced.
        if (existing == null) return false;
        // Logic.rememberCab merges the profile for this identity key into the existing text.
        String next = Logic.rememberCab(existing, cabIdentityKey, profile);
        File dir = memory.getParentFile();
        File temp = new File(dir, memory.getName() + ".part");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            // A leftover .part file from an earlier attempt is removed first; if removal fails,
            // nothing is written.
            if (temp.exists() && !temp.delete()) return false;
            // write to a .part file, then move it into place atomically
            try (FileOutputStream writer = new FileOutputStream(temp)) {
                writer.write(next.getBytes(StandardCharsets.UTF_8));
                // Syncing before the move keeps a crash from exposing a partially written file
                // under the real name.
                writer.getFD().sync();
            }
            // If the filesystem cannot move atomically, Files.move throws an IOException, and the
            // memory update is skipped.
            Files.move(temp.toPath(), memory.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException rememberIsOptional) {
            Log.w("BaseCase", "cab memory write failed");
            return false;
        }
    }

    /** The whole setup run: card admission, then the gates and steps,
     * then the summary and the closing screen. */
    private void runAll() {
        try {
            String failReason = null;
            // Every per-run field is reset, so a repeat run from the closing screen starts from a
            // clean state.
            runProfile = null;
            sf2PairVerified = false;
            sf2RunPlan = null;
            admittedManifest = null;
            daijishoPlan = null;
            quietStepIndex = 0;
            requiredStepFailed = false;
            biosDeferred = false;
            portsSkippedForSpace = 0;
            readyScreenActive = false;
            daijishoSyncConfirm.reset();
            debugViewVisible = false;
            summary.clear();
            synchronized (report) { report.setLength(0); }
            synchronized (visible) { visible.setLength(0); }
            // The inventory is started before the steps and reported after the summary.
            startDaijishoInventory();
            ui.post(() -> {
                pinned.setVisibility(View.GONE);
                out.setText("");
                panel.setVisibility(View.GONE);
                openDaijishoButton.setVisibility(View.GONE);
                aspectToggleButton.setVisibility(View.GONE);
                quietOverlay.setVisibility(View.VISIBLE);
                setQuietStatus("Setting up your cab...", 0);
            });

            // Existing names in the reports directory decide the next run label; an unreadable
            // directory counts as empty.
            String[] existingRuns = outDir == null ? null : outDir.list();
            stamp = Logic.runLabel(Logic.nextRun(existingRuns == null
                    ? new ArrayList<>() : Arrays.asList(existingRuns))) + "-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            keyRunId = Logic.runIdOf(stamp);
            line("BaseCase1Up 0.3.1 run " + stamp
                    + " (the date is the cab clock, which resets on power loss)");
            line("Card: " + (cardRoot == null ? "none" : cardRoot + " marker " + cab));
            identity();

            // Tracks whether admission passed; the final report save is attempted only when it
            // did.
            boolean admitted = false;
            try {
                // The run stops before admission when there is no card or when the marker verdict
                // is a STOP.
                if (cardRoot == null) throw new Stop("Card: no SD card");
                if (cab.startsWith("STOP")) throw new Stop("Card: " + cab);
                ReleaseAuth.Admission admission = ReleaseStore.admitCard(
                        this, cardRoot, cab, iconLaunchRun);
                record("Release admission: " + admission.decision
                        + " (" + admission.reason + ")");
                // Both an admitted decision and a manifest are required, because later steps read
                // admittedManifest.
                if (!admission.admitted() || admission.manifest == null) {
                    throw new Stop("Release refused: " + admission.decision
                            + " (" + admission.reason + ")");
                }
                // The release floor is saved before any gate runs, and a failed save stops the
                // run.
                if (!ReleaseStore.saveFloor(this, admission.manifest.releaseN,
                        admission.manifest.manifestSha256)) {
                    throw new Stop("Release floor could not be persisted");
                }
                admittedManifest = admission.manifest;
                admitted = true;

                gate("1 Wi-Fi", this::wifi);

                // The profile must be settled before the first report save and before any step
                // reads runCab.
                if (!requireCabProfile()) {
                    throw new Stop("Cab: profile not selected");
                }
                if (!save()) throw new Stop("Report: cannot save to the card");
                // Final copy so the step lambdas capture this run's profile.
                final String runCab = detectedCab.cab;
                runProfile = runCab;
                line("Profile " + runCab);

                line(Logic.cryptoLine(systemProperty("ro.crypto.state"),
                        systemProperty("ro.crypto.type"), deviceSecure()));

                backupDir = new File(outDir, "backup-" + stamp);
                keptOpen = false;
                // A resumed run keeps the close answer given earlier.
                if (!resumedRun) closeYes = false;
                remapsBackedUpFrom = null;
                optionsBackedUpFrom = null;

                // Gates stop the run on any failure, while steps record the failure and continue;
                // the order here is the order of work.
                gate("1b BaseCase self-update", this::selfUpdateIfNeeded);
                gate("2a Reconcile install sessions", this::reconcileInstallSessions);
                gate("2a2 RetroArch install and config", this::installRetroArchAndConfig);
                gate("2b SF2 P1 preflight", () -> sf2RunPlan = sf2Preflight(runCab));
                gate("2c RetroArch closed", this::closeRetroArch);
                gate("2d SF2 P1 bind convergence", () -> convergeSf2Binds(runCab));
                gate("3 Verify and install", () -> installs(runCab));
                step("3b Android ports", this::androidPorts);
                step("4 RetroArch cores", this::core);
                gate("5 RetroArch config", () ->
                        config(runCab, "SF2".equals(runCab)));
                step("5b BIOS", this::bios);
                step("6 P2Bridge", () -> bridge(runCab));
                step("7 Back up remaps and options", this::backups);
                step("8 Input-lag overrides", this::latencyOverrides);
                step("8b BIOS folders", this::biosFolders);
                step("9 Remaps", () -> remaps(runCab));
                step("10 N64 options", this::n64Options);
                step("11 Wallpaper", this::wallpaper);
                step("12 Home", this::home);
                step("13 Daijisho platforms", () -> daijishoPlatforms(runCab));
                // Only runs when an earlier step set biosDeferred.
                if (biosDeferred) step("13b BIOS after RetroArch closes", this::biosRerun);
                if (requiredStepFailed) failReason = "one or more required setup steps did not complete";

            } catch (Stop stop) {
                requiredStepFailed = true;
                failReason = stop.getMessage();
                if ("SF2".equals(runProfile) && !sf2PairVerified) {
                    reportSf2NotFinished("SF2 P1 upgrade NOT FINISHED: run BaseCase again");
                }
                line("STOP: " + stop.getMessage());
                sum("STOPPED: " + stop.getMessage());
            }

            reportDaijishoInventory();
            line("");
            line("=== SUMMARY");
            for (String s : summary) line(s);
            line("=== END");
            // the report is only saved once the card was admitted
            final boolean reportSaved = admitted && save();
            boolean cardApplied = false;
            // Only a complete run records the applied release for this card directory name;
            // failing to record it changes the stop reason.
            if (ReleaseAuth.isRunComplete(requiredStepFailed, reportSaved)) {
                cardApplied = ReleaseStore.saveCardApplied(
                        this, cardRoot.getName(), admittedManifest.releaseN);
                if (!cardApplied) {
                    failReason = "could not save applied release state";
                }
            }
            // The success screen depends on the applied state being saved, not only on the steps
            // passing.
            final boolean independentChecksPassed = cardApplied;
            Log.i("BaseCase", "done: " + (reportSaved
                    ? "report SAVED to the SD card" : "report NOT SAVED")
                    + "; " + String.join("; ", summary));

            final String noSave = outDir == null
                    ? "Report NOT SAVED (" + Logic.noCardReason(cardRoot != null, cab) + ")."
                    : "Report NOT SAVED.";
            final String liveFindings =
                    ("SF2".equals(runProfile) && !sf2PairVerified)
                            ? "\nSF2 P1 upgrade NOT FINISHED: run BaseCase again\n" : "\n";
            // Compares the stored hash with this run's plan to decide which prompt the closing
            // screen shows.
            boolean needClose = DaijishoSetup.syncNeeded(
                    ReleaseStore.getDaijishoRomHash(this), daijishoPlan);
            final String stopReason = failReason == null ? "setup did not complete" : failReason;
            final String bootHint = Logic.daijishoChecklist(runProfile);
            // low-space notice for skipped ports
            final String spaceNotice = Logic.lowSpaceLine(portsSkippedForSpace);
            // The closing screen is built on the UI thread from final copies of this run's
            // results.
            ui.post(() -> {
                pinned.setText((reportSaved
                        ? "Report SAVED to the SD card."
                        : noSave) + liveFindings
                        + (independentChecksPassed
                        ? "Next: press Open Daijisho (P1 button or ENTER)."
                        : "Setup stopped: " + stopReason)
                        + (spaceNotice.isEmpty() ? "" : "\n" + spaceNotice));
                pinned.setVisibility(View.VISIBLE);
                out.append("\n" + (reportSaved
                        ? "Report SAVED to the SD card." : noSave) + liveFindings
                        + "\nP1 button or ENTER = run again\n"
                        + bootHint
                        + homeHint()
                        + "1 = open P2Bridge   2 = open RetroArch   3 = open Daijisho   4 = controls check   Esc = exit\n");
                // Posted so the scroll happens after the appended text is laid out.
                logScroll.post(() -> logScroll.fullScroll(View.FOCUS_DOWN));
                readyRunOk = independentChecksPassed;
                readyScreenActive = true;
                debugHold.reset();
                // On success the quiet status shows step 21 of 21, and the Open button gets focus;
                // otherwise the status stays at the step where the run stopped.
                if (independentChecksPassed) {
                    setQuietStatus(DaijishoSetup.oneButtonPrompt(
                            daijishoPlan, needClose)
                            + (spaceNotice.isEmpty() ? "" : "\n" + spaceNotice),
                            21);
                    openDaijishoButton.setVisibility(View.VISIBLE);
                    refreshAspectButton();
                    aspectToggleButton.setVisibility(View.VISIBLE);
                    openDaijishoButton.requestFocus();
                } else {
                    openDaijishoButton.setVisibility(View.GONE);
                    aspectToggleButton.setVisibility(View.GONE);
                    setQuietStatus("Setup stopped: " + stopReason
                            + ". Open BaseCase1Up to try again.", quietStepIndex);
                }
            });
        } finally {
            // One-shot launch flags are cleared and the running flag released even when the run
            // throws.
            resumedRun = false;
            iconLaunchRun = false;
            RUNNING.set(false);
        }
    }

    /** Step whose failure is recorded but does not stop the run. */
    private void step(String name, Body b) throws Stop {
        // Capped at 21: the 21 listed gates and steps fill the count, so a deferred step 13b, the
        // 22nd, still shows 21/21.
        int current = Math.min(++quietStepIndex, 21);
        ui.post(() -> setQuietStatus(
                "Setting up your cab... " + current + "/21", current));
        line(""); line("=== " + name);
        try {
            b.run();
        } catch (Stop s) {
            // A Stop from a step ends the run, just as it does for a gate.
            throw s;
        } catch (Throwable t) {
            requiredStepFailed = true;
            line("STEP FAILED: " + t);
            sum(name + ": FAILED");
        }
        // save the report to the card at every step boundary
        if (outDir != null && !save()) throw new Stop("Report: cannot save to the card after " + name);
    }

    /** Required step: any failure stops the run. */
    private void gate(String name, Body b) throws Stop {
        // Not capped like step; gates come first in the run, so their numbers stay within 21.
        int current = ++quietStepIndex;
        ui.post(() -> setQuietStatus(
                "Setting up your cab... " + current + "/21", current));
        line(""); line("=== " + name);
        try {
            b.run();
        } catch (Stop s) {
            throw s;
        } catch (Throwable t) {
            // The wrapped message names the gate and the cause, and it becomes the run's stop
            // reason.
            throw new Stop(name + " failed (" + t + "); the run stopped here");
        }
        if (outDir != null && !save()) throw new Stop("Report: cannot save to the card after " + name);
    }
}
