/*
 * Runs setup steps on a cab and reports each one through line and sum: RetroArch remaps and
 * Mupen64Plus-Next option files, the Ike wallpaper, Daijisho as the Home app, and Daijisho
 * platforms and data restore. When a step declines to write, it sets requiredStepFailed and
 * returns; Stop aborts with a message instead. RetroArch writes need RetroArch closed and a target
 * folder that matches the one backed up this run. Worker-thread steps ask yes/no questions through
 * askHoldConfirm, which posts the question to the main thread and waits on the answers queue that
 * confirmHoldTick fills.
 */
package com.fenrodor.basecase;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class MainActivity extends Activity {
    /**
     * Every view change is posted through this main-looper handler, because the step methods and
     * askHoldConfirm run on a worker thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * askHoldConfirm reads this under its own lock to save the step text, then puts it back once
     * the question ends.
     */
    private final StringBuilder visible = new StringBuilder();

    /**
     * Stays null until the newest inventory thread finishes, so the report shows "not ready" until
     * then.
     */
    private volatile List<String> daijishoInventory;
    /**
     * Each start of startDaijishoInventory bumps this number, and a thread stores its rows only if
     * the number still matches its own.
     */
    private volatile long daijishoInventoryGeneration;
    /**
     * askHoldConfirm empties this when it arms a question and then polls it; confirmHoldTick
     * offers true here.
     */
    private final LinkedBlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
    // Shared between the main thread and the worker thread: volatile.
    private volatile boolean askingConfirmHold;
    private volatile boolean asking;  // a yes/no question is showing
    // Shared between the main thread and the worker thread: volatile.
    private volatile long armedAt = Long.MAX_VALUE;  // when answers start counting
    /**
     * askHoldConfirm passes this to setQuietStatus when it shows a question.
     */
    private volatile int quietStepIndex;
    /**
     * Set when a required step declines or fails, instead of throwing, so later steps still run.
     */
    private volatile boolean requiredStepFailed;

    private String cab;
    private File cardRoot;
    private String runProfile;
    /**
     * Set by daijishoPlatforms from the card inspection; volatile because other threads read it.
     */
    private volatile DaijishoSetup.Plan daijishoPlan;

    /**
     * The remap and N64 option steps look here for this run's backup copies.
     */
    private File backupDir;
    /**
     * n64Options compares this with the live config folder and refuses to write when they differ.
     */
    private String optionsBackedUpFrom;
    /**
     * remaps compares this with the live remap folder and refuses to write when they differ.
     */
    private String remapsBackedUpFrom;

    private TextView out;
    private LinearLayout panel;
    private TextView statusLine;

    // The detected cab picks the hold instruction shown in every question.
    private Logic.Detection detectedCab = Logic.unknownDetection();

    /**
     * Passed unchanged to DaijishoRestore.run.
     */
    private volatile boolean iconLaunchRun;

    /**
     * Fires once the confirm control has been held for 2000 ms of uptime.
     */
    private final ReleaseAuth.SingleHold confirmHold =
            new ReleaseAuth.SingleHold(2000L);
    /**
     * Posted on the ui handler; it answers YES only while a hold question is armed and the hold
     * has fired. askHoldConfirm removes it when it finishes.
     */
    private final Runnable confirmHoldTick = () -> {
        if (askingConfirmHold && confirmHold.fire(SystemClock.uptimeMillis())) {
            record("  confirm control held 2000 ms: YES");
            answers.offer(true);
        }
    };

    /**
     * Only its file list goes to DaijishoRestore.run, or null when nothing was admitted.
     */
    private volatile ReleaseAuth.Manifest admittedManifest;

    /**
     * Thrown to abort a step before or between writes; its message says what was left unwritten.
     */
    static final class Stop extends Exception {
        Stop(String m) {
            super(m);
        }
    }

    /**
     * callback is null when RoleManager did not answer within 30 s. holders and resolves are read
     * after the wait, so they show the real outcome.
     */
    static final class HomeResult {
        final Boolean callback;
        final List<String> holders;
        final String resolves;

        HomeResult(Boolean callback, List<String> holders, String resolves) {
            this.callback = callback;
            this.holders = holders;
            this.resolves = resolves;
        }
    }

    /**
     * Checks run in this order: approved pins, the card folder, RetroArch closed, retroarch.cfg,
     * the remap folder's settings, then the folder matching this run's backup. Each failed check
     * returns before any file is touched.
     */
    private void remaps(String profile) throws Exception {
        Map<?, ?> ours = Remaps.pins(profile);
        File their = new File(cardRoot, "BASECASE/REMAPS/" + profile);
        // With no pins for the profile, nothing is written and the step does not count as failed.
        if (ours.isEmpty()) {
            line("No approved remaps for profile " + profile + ".");
            sum("Remaps: none approved for " + profile);
            return;
        }
        if (!their.isDirectory()) {
            line(their + " is not on the card.");
            sum("Remaps: none on the card");
            return;
        }
        // Re-verify "closed" immediately before writing.
        if (!closedForWrite()) {
            requiredStepFailed = true;
            line("RetroArch is open: no remap written.");
            sum("Remaps: NOT WRITTEN (RetroArch open)");
            return;
        }
        // RetroArch's own config file is read only to find the remap folder and its settings,
        // never written here.
        File rc = new File("/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg");
        // remp stays null when retroarch.cfg is missing; that case is reported as "no
        // retroarch.cfg" before remp is used.
        String remp = null, rc_cfg = rc.isFile() ? read(rc) : null;
        if (rc_cfg != null) remp = Logic.utf8(Logic.value(rc_cfg, "input_remapping_directory"));
        String why;
        if (rc_cfg == null) why = "no retroarch.cfg";
        else why = Remaps.folderProblem(remp, Logic.value(rc_cfg, "input_remap_sort_by_controller_enable"));
        // A remap folder this run did not back up is never written.
        if (why == null && !remp.equals(remapsBackedUpFrom))
            why = "the remap folder was not backed up this run";
        if (why != null) {
            requiredStepFailed = true;
            line("Remaps not written: " + why + ".");
            sum("Remaps: NOT WRITTEN (" + why + ")");
            return;
        }
        // Only a note: the remaps are still installed when automatic loading is off.
        if (Remaps.off(Logic.value(rc_cfg, "auto_remaps_enable")))
            line("Note: auto_remaps_enable is false, so RetroArch will not load remaps on its own.");
        line("Remap folder " + remp + ", " + ours.size() + " approved files for " + profile + " from " + their);
        // retroArchRunning goes in as a check so the install can stop part way; r.stopped then
        // marks the step failed.
        Remaps.Result r = Remaps.installProfile(their, new File(remp),
                new File(backupDir, "remaps"), profile, this::retroArchRunning);
        if (r.stopped) requiredStepFailed = true;
        for (String s : r.lines) line("  " + s);
        sum("Remaps: " + r.summary);
    }

    /**
     * Writes only after RetroArch is confirmed closed, the config folder matches this run's
     * backup, and every target path passes the checks. Until then, the loop only collects each
     * file's current text.
     */
    private void n64Options() throws Exception {
        if (!closedForWrite()) {
            requiredStepFailed = true;
            line("RetroArch is open: no N64 option written.");
            sum("N64 options: NOT WRITTEN (RetroArch open)");
            return;
        }
        File rc = new File("/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg");
        // cfgDir is null without retroarch.cfg, and that fails the backup comparison below.
        String cfgDir = rc.isFile()
                ? Logic.configFolder(Logic.utf8(Logic.value(read(rc), "rgui_config_directory")))
                : null;
        if (cfgDir == null || !cfgDir.equals(optionsBackedUpFrom)) {
            requiredStepFailed = true;
            line("N64 options not written: the config folder " + cfgDir
                    + " was not backed up this run.");
            sum("N64 options: NOT WRITTEN (config folder not backed up this run)");
            return;
        }
        File dir = new File(cfgDir, "Mupen64Plus-Next");
        Map<String, String> current = new LinkedHashMap<>();
        // The option file names come from the names pinned for runProfile, so the file set follows
        // the chosen profile.
        for (String name : N64Opts.profileFiles(Remaps.pins(runProfile).keySet())) {
            File f = new File(dir, name);
            if (!Logic.overrideAllowed(f.getPath()))
                throw new Stop(f + " is outside /storage/emulated/0/RetroArch/config/; nothing written");
            // The target and its ".part" sibling must not resolve elsewhere, for example through a
            // symlink. If either does, the step stops before any file is written.
            for (File written : new File[]{f, new File(f.getPath() + ".part")})
                if (!written.getCanonicalPath().equals(written.getPath()))
                    throw new Stop(written + " resolves to " + written.getCanonicalPath() + "; nothing written");
            // An existing option file is written only if this run backed it up.
            File backup = new File(backupDir, "config/Mupen64Plus-Next/" + Logic.backupName(name));
            if (f.exists() && !backup.isFile()) {
                requiredStepFailed = true;
                line("N64 options not written: " + name + " has no backup copy from this run ("
                        + backup + ").");
                sum("N64 options: NOT WRITTEN (" + name + " not backed up this run)");
                return;
            }
            // null records a missing file, so the plan can tell creation from replacement.
            current.put(name, f.isFile() ? read(f) : null);
        }
        line("N64 option folder " + dir);
        int written = 0;
        // An action with null text only reports. One with before set goes through replace, and one
        // without creates a new file.
        for (N64Opts.Action a : N64Opts.profilePlan(current)) {
            for (String l : a.lines) line("  " + l);
            if (a.text == null) continue;
            File f = new File(dir, a.name);
            if (a.before != null) replace(f, a.before, a.text);
            else {
                // RetroArch is checked again right before each new file, because it may have
                // started since the first check.
                if (retroArchRunning()) throw new Stop(a.name + " not created: RetroArch started");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
                // createNew refuses to overwrite, so a file that appeared since it was read is
                // kept and not counted.
                if (!Remaps.createNew(f, a.text.getBytes(StandardCharsets.ISO_8859_1))) {
                    line("  " + a.name + ": KEPT (appeared during the run; never overwritten)");
                    continue;
                }
                // Reading the new file back catches a write that did not land as planned.
                if (!read(f).equals(a.text))
                    throw new Stop(a.name + " reads back different after the write");
            }
            written++;
        }
        sum("N64 options: " + written + " files written (see report)");
    }

    /**
     * Sets the wallpaper only when Logic.shouldSetWallpaper allows it for the current and saved
     * ids. The saved id defaults to -1 when BaseCase never set one. With current 5 and saved 5 the
     * report says "already Ike"; with current 7 and saved 5 it says "left alone".
     */
    private void wallpaper() throws Exception {
        WallpaperManager wm = WallpaperManager.getInstance(this);
        SharedPreferences prefs = getSharedPreferences("basecase", MODE_PRIVATE);
        int currentId = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
        int ourId = prefs.getInt("wallpaper_id", -1);
        if (!Logic.shouldSetWallpaper(currentId, ourId)) {
            String why = currentId == ourId
                    ? "already Ike (id " + ourId + ")"
                    : "changed since BaseCase set Ike (id " + currentId + ", Ike was " + ourId + "): left alone";
            line("Wallpaper " + why);
            sum("Wallpaper: " + why);
            return;
        }
        // Both flags are passed, so the system and lock screens change together.
        int id = wm.setResource(R.drawable.ike, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
        // An id <= 0 is treated as a failed set.
        if (id > 0) {
            // The wallpaper is already set at this point. If the id is not saved, a later run may set
            // the same wallpaper again.
            if (!prefs.edit().putInt("wallpaper_id", id).commit())
                line("Wallpaper set to Ike (id " + id + "), but the id was not saved to disk: a run after a"
                        + " restart may set it again.");
            else {
                line("Wallpaper set to Ike, home and lock screen (id " + id + ", was " + currentId + ")");
                sum("Wallpaper: SET to Ike");
                return;
            }
            sum("Wallpaper: SET (id not saved)");
        } else {
            requiredStepFailed = true;
            line("Wallpaper NOT SET (setResource returned " + id + ")");
            sum("Wallpaper: NOT SET");
        }
    }

    /** Reads an Android system property through the hidden SystemProperties class, or null when it
        cannot be read. */
    private static String systemProperty(String name) {
        // Any failure, such as a missing class or method, gives null.
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, name);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Whether the device reports a secure lock screen (KeyguardManager.isDeviceSecure), or null when
        the keyguard service is missing or the call fails. */
    private Boolean deviceSecure() {
        try {
            KeyguardManager km = getSystemService(KeyguardManager.class);
            return km != null ? km.isDeviceSecure() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Logic.homeStep chooses the case from Daijisho being installed, the current holders and the
     * one-shot flag. Home changes only after the stock holder and flag are saved.
     */
    private void home() throws Exception {
        List<String> before = homeHolders();
        line("Home before: " + homeNames(before));
        SharedPreferences prefs = getSharedPreferences("basecase", MODE_PRIVATE);
        String saved = prefs.getString("home_stock", "");
        boolean already = prefs.getBoolean("home_set", false);
        String step = Logic.homeStep(packageInstalled("com.magneticchen.daijishou"), before, already);
        if ("NOT INSTALLED".equals(step)) {
            line("Home unchanged: Daijisho is not installed.");
            sum("Home: unchanged (Daijisho not installed)");
            return;
        }
        if ("ALREADY".equals(step)) {
            if (!saved.isEmpty()) line("Stock Home saved: " + saved);
            sum("Home: already Daijisho");
            return;
        }
        if ("LEFT ALONE".equals(step)) {
            if (!saved.isEmpty()) line("Stock Home saved: " + saved);
            line("Home left alone: " + homeNames(before) + " was chosen after BaseCase.");
            sum("Home: left alone (" + homeNames(before) + " chosen after BaseCase)");
            return;
        }
        if (step.startsWith("NOT SET")) {
            line("Home unchanged: " + step + "; one stock holder is required.");
            sum("Home: unchanged (" + step + ")");
            return;
        }
        // Logic.homeStock gets the saved stock holder and the first current holder.
        String stock = Logic.homeStock(saved, before.get(0));
        // The stock holder and the one-shot flag are saved in one commit before Home changes. If this
        // commit fails, Home is not touched.
        SharedPreferences.Editor edit = prefs.edit().putBoolean("home_set", true);
        // The stock holder is stored only when none is saved yet, so the first recorded stock Home
        // is kept.
        if (saved.isEmpty()) edit.putString("home_stock", stock);
        if (!edit.commit()) {
            requiredStepFailed = true;
            line("Home NOT SET: stock Home and one-shot state were not saved.");
            sum("Home: NOT SET (state not saved)");
            return;
        }
        line("Stock Home saved: " + stock);
        HomeResult result = setHome("com.magneticchen.daijishou");
        reportHomeResult(result, true);
        // Success is judged by the actual holders. Callback true with another holder reports
        // FAILED, and a false or missing callback reports UNCONFIRMED.
        if (oneHome(result.holders, "com.magneticchen.daijishou"))
            sum("Home: SET to Daijisho (stock " + stock + " saved)");
        else if (!Boolean.TRUE.equals(result.callback)) {
            requiredStepFailed = true;
            sum("Home: UNCONFIRMED (callback " + (result.callback == null
                    ? "unconfirmed at 30 s" : "false")
                    + ", holder " + homeNames(result.holders) + ")");
        } else {
            requiredStepFailed = true;
            sum("Home: FAILED (callback " + result.callback
                    + ", holder " + homeNames(result.holders) + ")");
        }
    }

    private void daijishoPlatforms(String cab) {
        // Only reads the card; the plan is kept in daijishoPlan and listed before the restore
        // runs.
        DaijishoSetup.Plan plan = DaijishoSetup.inspectCard(cardRoot, cab);
        daijishoPlan = plan;
        line("Daijisho platform folder: " + plan.platformsDirRel + " ("
                + plan.active.size() + " active systems with ROMs)");
        for (DaijishoSetup.ActivePlatform p : plan.active) {
            line("  " + p.spec.displayName + ": " + p.romFolderRel
                    + " -> " + p.jsonPathRel
                    + (p.jsonPresent ? " [READY]" : " [MISSING JSON]")
                    + " (player: " + p.spec.playerName + ")");
        }
        sum("Daijisho platforms: " + plan.readyCount() + "/" + plan.active.size()
                + " active JSONs ready");
        // The restore uses the two hold-to-confirm questions below for overwrite permission, and
        // reports through line and sum. A false return marks the step failed.
        if (!DaijishoRestore.run(this, cardRoot, cab, backupDir, iconLaunchRun,
                admittedManifest == null ? null : admittedManifest.files,
                this::askDaijishoOverwriteConfirm, this::askDaijishoReplaceAfterBackupFailure,
                this::line, this::sum))
            requiredStepFailed = true;
    }

    /** Overwriting existing Daijisho storage needs explicit permission. */
    private boolean askDaijishoOverwriteConfirm() {
        return askHoldConfirm("Daijisho already has existing data on this cab.\n"
                        + "Replace it with this card's platforms & ROMs?\n"
                        + "Favorites and play counts are backed up first; if that backup fails you are asked again.",
                "YES (overwrite Daijisho)", "NO (keep existing Daijisho data)", 30000, null);
    }

    /** Asks again after the Daijisho backup failed. */
    private boolean askDaijishoReplaceAfterBackupFailure() {
        return askHoldConfirm("The Daijisho backup FAILED.\n"
                + "Replace Daijisho anyway? Favorites and play counts will be lost.",
                "YES (replace anyway)", "NO (keep Daijisho as it is)", 30000, null);
    }

    /** Shows a yes/no question that is answered YES only by holding the confirm control. Any other
        answer, a timeout, cancellation or an interrupt counts as NO. The previous screen is restored
        afterwards. */
    private boolean askHoldConfirm(String text, String yesLabel, String noLabel,
                                      long timeoutMs, BooleanSupplier cancelled) {
        // The hold instruction follows the detected cab. The timeout text uses whole minutes from
        // 60 s up: 30000 ms reads "30 s", 120000 ms "2 min", and 90000 ms "1 min".
        final String q = text + "\n\n"
                + ("SF2".equals(detectedCab.cab) ? "Hold P1 confirm for 2 seconds"
                    : "SONIC".equals(detectedCab.cab)
                    ? "Hold P1 stick UP for 2 seconds"
                    : "Hold P1 stick UP (Sonic) or P1 confirm (SF2) for 2 seconds") + " = " + yesLabel + "\n"
                + "Any other button, or wait " + (timeoutMs >= 60_000
                    ? (timeoutMs / 60_000) + " min" : (timeoutMs / 1000) + " s")
                + " = " + noLabel;
        // Newlines are flattened so the question fits on one record line.
        record("QUESTION: " + q.replace("\n\n", " ").replace("\n", "; "));
        final String prevStep;
        // The text shown before the question, restored in the finally block.
        synchronized (visible) { prevStep = visible.toString(); }
        // Filled on the main thread by the post below. The restoring post in finally runs after
        // it, because the handler runs posts in order.
        final AtomicReference<CharSequence> prevStatus = new AtomicReference<>();
        // Counted down only when the question is armed. If that takes over 30 s, no answer is
        // polled and the result is NO.
        final CountDownLatch shown = new CountDownLatch(1);
        // Set in finally, so an arming callback that arrives after the question ended does
        // nothing.
        final AtomicBoolean finished = new AtomicBoolean(false);
        Boolean answer = null;
        ui.post(() -> {
            prevStatus.set(statusLine.getText());
            setQuietStatus(q, quietStepIndex);
            out.setText(q);
            ((ScrollView) out.getParent()).scrollTo(0, 0);
            // Arm only after the question has been drawn, so nothing from before it can count.
            View vantage = panel.getVisibility() == View.VISIBLE ? out : statusLine;
            vantage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    vantage.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Wait two frames and a short delay after the draw before arming.
                    Choreographer.getInstance().postFrameCallback(first ->
                            Choreographer.getInstance().postFrameCallback(second ->
                                    ui.postDelayed(() -> {
                                        if (finished.get()) return; // never arm a finished question
                                        // Answers queued before arming are dropped, so an earlier
                                        // press cannot answer this question.
                                        answers.clear();
                                        confirmHold.reset();
                                        armedAt = SystemClock.uptimeMillis(); // window starts with the question
                                        askingConfirmHold = true;
                                        asking = true;
                                        shown.countDown();
                                    }, 300L)));
                    return true;
                }
            });
            vantage.invalidate();
        });
        try {
            if (shown.await(30L, TimeUnit.SECONDS)) {
                // Monotonic deadline; polling every 500 ms keeps cancellation responsive.
                long deadline = SystemClock.elapsedRealtime() + timeoutMs;
                // Stops at the first answer, the deadline or cancellation. A false answer from
                // another button ends the wait as NO.
                while (answer == null && SystemClock.elapsedRealtime() < deadline
                        && (cancelled == null || !cancelled.getAsBoolean()))
                    answer = answers.poll(500, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; answer stays null, so the result is NO.
            Thread.currentThread().interrupt();
        } finally {
            finished.set(true);
            asking = false;
            askingConfirmHold = false;
            armedAt = Long.MAX_VALUE;
            confirmHold.reset();
            // A pending hold tick is removed, so it cannot offer YES after the question ends.
            ui.removeCallbacks(confirmHoldTick);
            ui.post(() -> {
                // Runs on the main thread, after the question was shown.
                out.setText(prevStep);
                if (prevStatus.get() != null) statusLine.setText(prevStatus.get());
            });
        }
        return Boolean.TRUE.equals(answer);
    }

    /** Lists Daijisho's storage folders read-only on a background thread; a newer start discards an
        older result. */
    private void startDaijishoInventory() {
        daijishoInventory = null;
        // Raising the number here makes any older thread's result stale.
        final long generation = ++daijishoInventoryGeneration;
        final File[] roots = {
                new File("/storage/emulated/0/Android/data/com.magneticchen.daijishou"),
                new File("/storage/emulated/0/Daijishou")
        };
        new Thread(() -> {
            List<String> rows = new ArrayList<>();
            for (File root : roots) {
                rows.add(root.getAbsolutePath() + ":");
                // At most depth 3 and 200 names per root, as the report header states.
                for (String entry : Logic.directoryNames(root, 3, 200))
                    rows.add("  " + entry);
            }
            // Only the latest start may publish; a result that arrives late from an older start is
            // dropped.
            if (daijishoInventoryGeneration == generation)
                daijishoInventory = Collections.unmodifiableList(rows);
        }, "basecase-daijisho-inventory").start();
    }

    private void reportDaijishoInventory() {
        // Read once, so a concurrent publish cannot change the list while it is reported.
        List<String> rows = daijishoInventory;
        if (rows == null) {
            record("Daijisho folders: not ready");
            return;
        }
        record("Daijisho storage names (read-only; max depth 3; max 200 entries per root):");
        for (String row : rows) record(row);
    }

    /** Asks RoleManager to make pkg the Home role holder and waits up to 30 s for its callback. */
    private HomeResult setHome(String pkg) throws Exception {
        RoleManager rm = getSystemService(RoleManager.class);
        LinkedBlockingQueue<Boolean> result = new LinkedBlockingQueue<>();
        Consumer<Boolean> callback = r -> result.offer(r);
        // addRoleHolderAsUser is looked up and called through reflection for the current user,
        // with the callback run on the main executor.
        Method addHolder = RoleManager.class.getMethod("addRoleHolderAsUser",
                String.class, String.class, int.class, UserHandle.class,
                Executor.class, Consumer.class);
        // Flag 1: do not kill the app.
        addHolder.invoke(rm, RoleManager.ROLE_HOME, pkg, 1,
                android.os.Process.myUserHandle(), getMainExecutor(), callback);
        // Waits on this worker thread; null means the callback did not arrive within 30 s.
        Boolean status = result.poll(30, TimeUnit.SECONDS);
        return new HomeResult(status, homeHolders(), resolvedHome());
    }

    private List<String> homeHolders() throws Exception {
        RoleManager rm = getSystemService(RoleManager.class);
        Object holders = RoleManager.class.getMethod("getRoleHolders", String.class)
                .invoke(rm, RoleManager.ROLE_HOME);
        // The result is copied into a new list, and a null from the call becomes an empty list.
        return holders == null ? new ArrayList<>() : new ArrayList<>((List<String>) holders);
    }

    private String resolvedHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Reports the activity that a plain Home intent resolves to, as a second view beside the
        // role holders.
        ResolveInfo resolved = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved == null || resolved.activityInfo == null) return "(none)";
        return resolved.activityInfo.packageName + "/" + resolved.activityInfo.name;
    }

}
