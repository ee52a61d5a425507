/*
 * Routes every key press through dispatchKeyEvent, which logs it with captureKey and then hands it
 * to one screen-specific branch: splash, controls session, bootstrap hold screen, confirm-hold
 * question, ready screen, or the idle number-key menu. Long holds work by arming a hold object on
 * key down and posting a delayed Runnable on the main-thread Handler that re-checks the hold with
 * fire(). Key up releases the hold and removes that Runnable. Background runs claim the static
 * RUNNING flag with compareAndSet, so only one runs at a time, and YES/NO answers pass from key
 * handling to the waiting run through the answers queue. The aspect toggle saves the preference
 * and, when it can, rewrites the main cfg file and the per-core cfg files directly.
 */
package com.fenrodor.basecase;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MainActivity extends Activity {
    /**
     * Handler on the main looper; every delayed hold tick is posted here, so removeCallbacks on it
     * is what cancels a pending hold.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Static, so every instance of this activity in the process shares it; runs claim it with
     * compareAndSet(false, true), so a second start is refused while one is active, and most key
     * paths branch on it.
     */
    static final AtomicBoolean RUNNING = new AtomicBoolean();
    private TextView out, pinned;
    private Button openDaijishoButton;
    private Button aspectToggleButton;
    private volatile DaijishoSetup.Plan daijishoPlan;
    private volatile boolean daijishoLaunchedOk;
    private final StringBuilder report = new StringBuilder();
    private final StringBuilder visible = new StringBuilder();
    /**
     * Unbounded queue, so offer() from the key handler never blocks the UI thread; each key answer
     * adds one entry for the waiting run to take.
     */
    private final LinkedBlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
    private volatile boolean asking;
    private volatile boolean askingConfirmHold;
    /**
     * Long.MAX_VALUE means not armed: the check event.getEventTime() > armedAt cannot pass until a
     * real time is stored.
     */
    private volatile long armedAt = Long.MAX_VALUE;
    private volatile long bootstrapArmedAt = Long.MAX_VALUE;
    private volatile boolean readyScreenActive;
    private volatile boolean readyRunOk;
    private final DaijishoSetup.SyncConfirmState daijishoSyncConfirm = new DaijishoSetup.SyncConfirmState();
    private volatile boolean bootstrapScreenActive;
    private volatile boolean iconLaunchRun = false;
    /**
     * The 3000 ms and 2000 ms durations here must match the postDelayed delays used for their
     * ticks in dispatchKeyEvent.
     */
    private final ReleaseAuth.SingleHold bootstrapHold = new ReleaseAuth.SingleHold(3000L);
    private final ReleaseAuth.SingleHold confirmHold = new ReleaseAuth.SingleHold(2000L);
    /**
     * Runs 2000 ms after a confirm press; it answers YES only if a question is still open and
     * fire() confirms the hold lasted, because a key up in between removes this callback.
     */
    private final Runnable confirmHoldTick = () -> {
        if (askingConfirmHold && confirmHold.fire(SystemClock.uptimeMillis())) {
            record("  confirm control held 2000 ms: YES");
            answers.offer(true);
        }
    };
    /**
     * Two-sided hold fed by pressA/pressB from the P1 and P2 up keys on the ready screen; its tick
     * is posted 3000 ms after a press.
     */
    private final ReleaseAuth.DualHold debugHold = new ReleaseAuth.DualHold(3000L);
    private final Runnable bootstrapHoldTick = this::onBootstrapHoldTick;
    private final Runnable autoRunCountdownTick = this::onAutoRunCountdownTick;
    private volatile String keyRunId;
    private String stamp;
    private boolean setupSplashOwnsLock;
    private volatile boolean debugViewVisible;
    private final Runnable debugHoldTick = this::onDebugHoldTick;
    private volatile File outDir;
    private String cab, controlsProfile;
    private boolean controlsFinalized;
    private final List<String> summary = new ArrayList<>();
    /**
     * Passed to Logic.beforeCommandArm together with each key's down time; events it flags are
     * swallowed before any menu or answer handling.
     */
    private long commandArmedAt = Long.MAX_VALUE;
    private Logic.Detection detectedCab = Logic.unknownDetection();
    private ControlsCheck.Session controls;
    private String controlsBridgeLine;
    private Runnable splashAfter;
    private long splashStartedAt;
    private final Logic.HomeHold homeHold = new Logic.HomeHold();
    /**
     * After a 3000 ms DPAD_DOWN hold, starts restoreHome on its own thread, but only if it can
     * claim RUNNING, so it never overlaps a setup or controls run.
     */
    private final Runnable homeHoldTick = () -> {
        if (homeHold.fire(SystemClock.uptimeMillis()) && RUNNING.compareAndSet(false, true))
            new Thread(this::restoreHome, "basecase-home").start();
    };

    /**
     * Checked exception whose message explains why a file step refused to continue;
     * applyCoreAspectOverrides throws it on path checks.
     */
    static final class Stop extends Exception {
        Stop(String s) {
            super(s);
        }
    }

    private void refreshAspectButton() {
        // The button field may still be null, so this returns without touching anything; the label
        // shows the current mode and the mode a press switches to.
        if (aspectToggleButton == null) return;
        boolean fill = ReleaseStore.isFillScreen(this);
        aspectToggleButton.setText("Aspect: " + Logic.aspectLabel(fill)
                + (fill ? "  [Switch to Original]" : "  [Switch to Fill]"));
    }

    /**
     * For each core key from Logic.coreAspectOverrides, targets <configRoot>/<core>/<core>.cfg;
     * for example, root "/r" and core "x" give "/r/x/x.cfg" with staging file "/r/x/x.cfg.part".
     * An empty map or a null root returns without touching the disk.
     */
    private void applyCoreAspectOverrides(String configRoot, boolean fill) throws Exception {
        java.util.Map<String, java.util.Map<String, String>> overrides = Logic.coreAspectOverrides(fill);
        if (overrides.isEmpty() || configRoot == null) return;
        for (java.util.Map.Entry<String, java.util.Map<String, String>> e : overrides.entrySet()) {
            String core = e.getKey();
            File f = new File(configRoot, core + "/" + core + ".cfg");
            File part = new File(f.getPath() + ".part");
            if (!Logic.overrideAllowed(f.getPath()))
                throw new Stop("Core aspect override path not allowed: " + f);
            // Both the target and its .part file must already be in canonical form, so a symlink
            // or ".." that resolves elsewhere throws Stop; cores handled earlier in the loop stay
            // written.
            if (!f.getCanonicalPath().equals(f.getPath()) || !part.getCanonicalPath().equals(part.getPath()))
                throw new Stop("Core aspect override resolves outside target path: " + f);
            // old is null when no cfg exists yet, and write then receives null as the previous
            // content.
            String old = f.isFile() ? read(f) : null;
            write(f, old, e.getValue());
        }
    }

    /**
     * Refused while any run holds RUNNING; the stored flag is flipped first, and if saving fails
     * nothing else changes.
     */
    private void toggleAspectMode() {
        if (RUNNING.get()) return;
        boolean nextFill = !ReleaseStore.isFillScreen(this);
        if (!ReleaseStore.setFillScreen(this, nextFill)) return;
        refreshAspectButton();
        String msg = "Aspect set to " + Logic.aspectLabel(nextFill);
        // While the config owner is running, only the saved preference changes; the file is
        // applied on a later setup run.
        if (retroArchRunning()) {
            msg += " (saved; applies next setup run after RetroArch closes).";
        } else {
            String status;
            try {
                File cfg = new File("/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg");
                // A path that exists but is not a regular file, such as a directory, is left
                // untouched.
                if (cfg.exists() && !cfg.isFile()) {
                    status = " (saved; retroarch.cfg is not a regular file).";
                } else {
                    File part = new File(cfg.getPath() + ".part");
                    if (!cfg.getCanonicalPath().equals(cfg.getPath()) || !part.getCanonicalPath().equals(part.getPath())) {
                        status = " (saved; retroarch.cfg path failed canonical check).";
                    } else {
                        String old = cfg.isFile() ? read(cfg) : null;
                        LinkedHashMap<String, String> ch = new LinkedHashMap<>();
                        ch.put("aspect_ratio_index", Logic.aspectRatioForCore(null, nextFill));
                        ch.put("video_scale_integer", "false");
                        // Logic.edit returns the new text and the list of changes; the file is
                        // rewritten only when it did not exist or at least one key changed.
                        Logic.Edit edit = Logic.edit(old == null ? "" : old, ch);
                        if (old == null || !edit.changes.isEmpty()) replace(cfg, old, edit.text);
                        // When the file was just created there is no old text, so rgui stays null
                        // and the per-core step depends on what Logic.configFolder returns for
                        // null.
                        String rgui = old == null ? null : Logic.utf8(Logic.value(old, "rgui_config_directory"));
                        String configRoot = Logic.configFolder(rgui);
                        applyCoreAspectOverrides(configRoot, nextFill);
                        status = " (applied to retroarch.cfg; per-game overrides untouched).";
                    }
                }
            } catch (Throwable e) {
                status = " (saved; run setup to apply to retroarch.cfg).";
            }
            msg += status;
        }
        // Computed before posting; msg is copied into finalMsg because the lambda needs an
        // effectively final value.
        boolean needsSyncNow = DaijishoSetup.syncNeeded(ReleaseStore.getDaijishoRomHash(this), daijishoPlan);
        String finalMsg = msg;
        ui.post(() -> {
            if (readyScreenActive) {
                setQuietStatus(finalMsg + "\n\n"
                        + DaijishoSetup.oneButtonPrompt(daijishoPlan, needsSyncNow), 21);
            } else {
                showIntro();
            }
        });
    }

    /**
     * The sync confirmation is armed only when the launch succeeded, a plan exists and syncNeeded
     * reports a differing hash; otherwise onLaunch(false) is passed.
     */
    private void launchDaijishoFromReady() {
        daijishoLaunchedOk = open("com.magneticchen.daijishou");
        boolean needsSync = daijishoLaunchedOk && daijishoPlan != null
                && DaijishoSetup.syncNeeded(ReleaseStore.getDaijishoRomHash(this), daijishoPlan);
        daijishoSyncConfirm.onLaunch(needsSync);
    }

    /**
     * Returns false and appends a line to out when the package has no launch intent or
     * startActivity throws; NEW_TASK is added to the launch intent.
     */
    private boolean open(String pkg) {
        Intent next = getPackageManager().getLaunchIntentForPackage(pkg);
        if (next == null) {
            out.append("\n" + pkg + " is not installed.\n");
            return false;
        }
        try {
            startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable e) {
            out.append("\nCould not open " + pkg + ": " + e + "\n");
            return false;
        }
    }

    /**
     * Branch order matters: coin keys are handled first, even during the splash, and captureKey
     * logs every event before any branch returns. Later branches only see events that no earlier
     * screen claimed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        InputDevice dev = event.getDevice();
        String dn = dev == null ? "" : dev.getName();
        int key = event.getKeyCode();
        boolean coin = Logic.coinKey(detectedCab.cab, key, event.getDeviceId(), event.getMetaState(), dn);
        boolean bridge = Logic.bridgeKey(event.getDeviceId(), event.getMetaState());
        // Repeats count as not down, so holding a key never fires a command twice.
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        boolean running = RUNNING.get();
        boolean ignoreBridge = Logic.ignoreBridgeCommand(detectedCab.cab, key, event.getDeviceId(),
                event.getMetaState(), running);
        // A command candidate is a fresh press that is not a coin key, arrives after the arm time,
        // and comes while no splash, no controls session and no ignored bridge command applies.
        boolean commandCandidate = !coin && down && splashAfter == null && controls == null
                && !ignoreBridge
                && !Logic.beforeCommandArm(event.getDownTime(), commandArmedAt);
        // Requires the event to be strictly later than armedAt, so a key already pressed before
        // the question appeared cannot answer it.
        boolean answerCandidate = commandCandidate && running && asking
                && event.getEventTime() > armedAt;
        // While running, Logic.answer maps answer keys; while idle, Escape and keys the ready
        // screen ignores are excluded before Logic.cabAnswer; otherwise the answer is null.
        String answer = answerCandidate
                ? Logic.answer(key, KeyEvent.isGamepadButton(key))
                : commandCandidate && !running && key != KeyEvent.KEYCODE_ESCAPE
                && !Logic.readyIgnoresSetupStart(key, dn, bridge, readyScreenActive, readyRunOk)
                ? Logic.cabAnswer(key, KeyEvent.isGamepadButton(key), dn, bridge)
                : null;
        // The last flag is true only for presses of coin keys or the idle Escape command; runId is
        // null whenever no run is active.
        captureKey(outDir, RUNNING.get() ? keyRunId : null, event, dn, coin,
                bridge, answer, down && (coin || commandCandidate && !running && key == KeyEvent.KEYCODE_ESCAPE));
        if (coin) {
            // During a background run without the splash lock or a controls session, the task
            // moves back so the run continues; otherwise the activity finishes. Coin key ups are
            // consumed as well.
            if (down) {
                if (RUNNING.get() && !setupSplashOwnsLock && controls == null) moveTaskToBack(true);
                else finish();
            }
            return true;
        }
        // While the splash is showing, every key is consumed; a press ends it only once
        // Logic.splashFinished allows.
        if (splashAfter != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && Logic.splashFinished(splashStartedAt,
                    SystemClock.uptimeMillis(), true)) finishSplash();
            return true;
        }
        if (Logic.beforeCommandArm(event.getDownTime(), commandArmedAt)) return true;
        if (controls != null) return dispatchControls(event);
        // On the bootstrap screen only confirm and exit keys act and everything else is swallowed.
        // press() returning true restarts the 3000 ms tick; key up releases the hold and cancels
        // it.
        if (bootstrapScreenActive) {
            boolean isB = Logic.bridgeKey(event.getDeviceId(), event.getMetaState());
            boolean confirm = ReleaseAuth.isBootstrapConfirmKey(
                    detectedCab.cab, event.getKeyCode(), event.getScanCode(), isB);
            if (confirm) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (bootstrapHold.press(event.getDownTime(), bootstrapArmedAt, event.getDeviceId())) {
                        ui.removeCallbacks(bootstrapHoldTick);
                        ui.postDelayed(bootstrapHoldTick, 3000L);
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    bootstrapHold.release(event.getDeviceId());
                    ui.removeCallbacks(bootstrapHoldTick);
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                    && ReleaseAuth.isBootstrapExitKey(event.getKeyCode(), isB)) finish();
            return true;
        }
        // While a confirm-hold question is open, IGNORE keys are dropped, a HOLD press arms the
        // 2000 ms tick, and any other fresh press after armedAt answers NO at once.
        if (RUNNING.get() && asking && askingConfirmHold) {
            boolean isB = Logic.bridgeKey(event.getDeviceId(), event.getMetaState());
            String act = ReleaseAuth.overwriteKeyAction(
                    detectedCab.cab, event.getKeyCode(), event.getScanCode(), isB);
            if ("IGNORE".equals(act)) return true;
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0
                    && event.getEventTime() > armedAt) {
                if ("HOLD".equals(act)) {
                    if (confirmHold.press(event.getDownTime(), armedAt, event.getDeviceId())) {
                        record("  confirm control down; hold 2000 ms for YES");
                        ui.removeCallbacks(confirmHoldTick);
                        ui.postDelayed(confirmHoldTick, 2000L);
                    }
                } else {
                    record("  key " + KeyEvent.keyCodeToString(event.getKeyCode())
                            + (isB ? " (bridged)" : "") + ": NO");
                    answers.offer(false);
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && "HOLD".equals(act)) {
                confirmHold.release(event.getDeviceId());
                ui.removeCallbacks(confirmHoldTick);
            }
            return true;
        }
        if (!RUNNING.get() && readyScreenActive) {
            boolean isB = Logic.bridgeKey(event.getDeviceId(), event.getMetaState());
            int keyCode = event.getKeyCode();
            // P1 and P2 up keys feed the dual debug hold and are always consumed here; the P1 up
            // key can also move focus to the open button first.
            boolean p1Up = ReleaseAuth.isP1UpHoldKey(keyCode, isB);
            boolean p2Up = ReleaseAuth.isP2UpHoldKey(keyCode, isB);
            if (p1Up || p2Up) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (!debugViewVisible
                            && openDaijishoButton.getVisibility() == View.VISIBLE
                            && DaijishoSetup.readyFocusTarget(keyCode, isB) == 0)
                        openDaijishoButton.requestFocus();
                    if ((p1Up ? debugHold.pressA(event.getDownTime(), commandArmedAt)
                            : debugHold.pressB(event.getDownTime(), commandArmedAt))){
                        ui.removeCallbacks(debugHoldTick);
                        ui.postDelayed(debugHoldTick, 3000L);
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (p1Up) debugHold.releaseA();
                    else debugHold.releaseB();
                    ui.removeCallbacks(debugHoldTick);
                }
                return true;
            }
            // Focus target 1 moves focus to the aspect button; bridged events stop here, while
            // local ones continue to the checks below.
            if (!debugViewVisible
                    && openDaijishoButton.getVisibility() == View.VISIBLE
                    && aspectToggleButton.getVisibility() == View.VISIBLE
                    && DaijishoSetup.readyFocusTarget(keyCode, isB) == 1) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    aspectToggleButton.requestFocus();
                if (isB) return true;
            }
            // With a sync confirmation armed, the open key commits the plan's ROM hash when
            // shouldCommitSyncHash agrees, and a local Escape drops the confirmation and keeps the
            // sync prompt showing.
            if (!debugViewVisible && daijishoSyncConfirm.isArmed()
                    && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                boolean isOpenDj = DaijishoSetup.isOpenDaijishoKey(
                        keyCode, KeyEvent.isGamepadButton(keyCode), isB);
                if (isOpenDj) {
                    daijishoSyncConfirm.reset();
                    if (DaijishoSetup.shouldCommitSyncHash(daijishoLaunchedOk, true)
                            && daijishoPlan != null
                            && daijishoPlan.romInventoryHash != null)
                        ReleaseStore.saveDaijishoRomHash(this, daijishoPlan.romInventoryHash);
                    setQuietStatus(DaijishoSetup.oneButtonPrompt(daijishoPlan, false), 21);
                    return true;
                }
                if (!isB && keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    daijishoSyncConfirm.reset();
                    setQuietStatus(DaijishoSetup.oneButtonPrompt(daijishoPlan, true), 21);
                    return true;
                }
            }
            // The open key toggles the aspect when the aspect button has focus; otherwise it
            // launches from the ready screen.
            if (!debugViewVisible
                    && openDaijishoButton.getVisibility() == View.VISIBLE
                    && (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    && DaijishoSetup.isOpenDaijishoKey(
                    keyCode, KeyEvent.isGamepadButton(keyCode), isB)) {
                if (aspectToggleButton.getVisibility() == View.VISIBLE
                        && aspectToggleButton.hasFocus()) toggleAspectMode();
                else launchDaijishoFromReady();
                return true;
            }
        }
        if (ignoreBridge)
            return true;
        // A DPAD_DOWN release always goes to the home hold, and the pending tick is cancelled only
        // when release() reports that it held this device.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                && event.getAction() == KeyEvent.ACTION_UP
                && homeHold.release(event.getDeviceId()))
            ui.removeCallbacks(homeHoldTick);
        // Ups and repeats fall back to default dispatch, so focus movement and button clicks still
        // work.
        if (!down) return super.dispatchKeyEvent(event);
        // While a run is active, keys never reach the menu; only answer candidates are recorded
        // and turned into a queue entry.
        if (running) {
            if (answerCandidate) {
                record("  key " + KeyEvent.keyCodeToString(event.getKeyCode())
                        + " from " + (dev == null ? "?" : dn) + ": "
                        + (answer == null ? "ignored" : answer));
                if (answer != null) answers.offer(answer.equals("YES"));
            }
            return true;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_1:
                open("com.fenrodor.p2bridge");
                return true;
            case KeyEvent.KEYCODE_2:
                open("com.retroarch.ra32");
                return true;
            case KeyEvent.KEYCODE_3:
                open("com.magneticchen.daijishou");
                return true;
            case KeyEvent.KEYCODE_4:
                startControlsCheck();
                return true;
            case KeyEvent.KEYCODE_5:
                toggleAspectMode();
                return true;
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                ui.removeCallbacks(autoRunCountdownTick);
                finish();
                return true;
            // Also passed to super, so normal focus navigation still happens while the home hold
            // counts.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                InputDevice inputDevice = event.getDevice();
                if (homeHold.press(event.getDownTime(), commandArmedAt, event.getDeviceId(),
                        inputDevice == null ? "" : inputDevice.getName(), inputDevice != null && inputDevice.isExternal(),
                        inputDevice != null && inputDevice.isVirtual())) {
                    ui.removeCallbacks(homeHoldTick);
                    ui.postDelayed(homeHoldTick, 3000L);
                }
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // A fixed profile cannot be switched, but the key is still consumed.
                if (!ControlsCheck.fixedProfile(cab)) {
                    overrideCab("SF2");
                    showIntro();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!ControlsCheck.fixedProfile(cab)) {
                    overrideCab("SONIC");
                    showIntro();
                }
                return true;
            default:
                // On an idle screen a YES-mapped key starts setup and marks the run as
                // icon-launched.
                if ("YES".equals(answer)) {
                    iconLaunchRun = true;
                    startSetup();
                    return true;
                }
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Static so it needs no activity state; IOException and SecurityException are only logged, so
     * a logging failure never blocks key handling.
     */
    static void captureKey(File outDir, String runId, KeyEvent event, String device, boolean coin,
                           boolean bridge, String intent, boolean confirmHint) {
        int key = event.getKeyCode();
        try {
            KeyLog.append(outDir, event.getEventTime(), runId, keyAction(event.getAction()),
                    KeyEvent.keyCodeToString(key), key, event.getScanCode(), device,
                    event.getDeviceId(), event.getSource(), coin, bridge, intent, confirmHint);
        } catch (IOException | SecurityException e) {
            Log.w("BaseCase", "key capture failed", e);
        }
    }

    /**
     * Actions with no listed name are logged as their number.
     */
    private static String keyAction(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                return Integer.toString(action);
        }
    }

    /**
     * Only SONIC or SF2 pass; otherwise the prompt is set directly on the main thread or posted
     * from another thread, and the method returns false.
     */
    private boolean requireCabProfile() {
        if ("SONIC".equals(detectedCab.cab) || "SF2".equals(detectedCab.cab)) return true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            out.setText("Pick the cab first: stick LEFT = Sonic, RIGHT = SF2 Supreme\n\n"
                    + "1 = open P2Bridge   2 = open RetroArch   3 = open Daijisho   4 = controls check   Esc = exit\n");
        } else {
            ui.post(() -> out.setText("Pick the cab first: stick LEFT = Sonic, RIGHT = SF2 Supreme\n\n"
                    + "1 = open P2Bridge   2 = open RetroArch   3 = open Daijisho   4 = controls check   Esc = exit\n"));
        }
        return false;
    }

    private void startControlsCheck() {
        // Claims RUNNING first and gives it back on every failure path, so the idle menu works
        // again after a refused or failed start.
        if (!RUNNING.compareAndSet(false, true)) return;
        cancelHomeHold();
        try {
            refreshCabProfile();
            if (!requireCabProfile()) {
                RUNNING.set(false);
                return;
            }
            summary.clear();
            // Each builder is cleared while holding its own monitor, the lock that other appenders
            // are expected to use.
            synchronized (report) { report.setLength(0); }
            synchronized (visible) { visible.setLength(0); }
            String[] names = outDir == null ? null : outDir.list();
            // The run label comes from the names already in outDir; a null directory or a failed
            // list counts as an empty list.
            String runLabel = Logic.runLabel(Logic.nextRun(names == null ? new ArrayList<>() : Arrays.asList(names)));
            // The time suffix uses Locale.US, so its digits stay ASCII regardless of device
            // locale.
            stamp = runLabel + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            keyRunId = Logic.runIdOf(stamp);
            controlsProfile = detectedCab.cab;
            controlsBridgeLine = "P2Bridge process: " + (p2BridgeProcessRunning()
                    ? "RUNNING" : "NOT RUNNING");
            controlsFinalized = false;
            controls = ControlsCheck.Session.forCabScreen(controlsProfile,
                    controlsBridgeLine, SystemClock.uptimeMillis());
            pinned.setVisibility(View.VISIBLE);
            renderControls(SystemClock.uptimeMillis());
            // Posted rather than called directly, so the first controlsTick runs on the UI thread
            // after this start path returns.
            ui.post(controlsTick);
        } catch (Throwable e) {
            // Undoes the session, the flag and the pinned view, so a failed start leaves the idle
            // menu usable.
            controls = null;
            RUNNING.set(false);
            pinned.setVisibility(View.GONE);
            out.setText("Controls check could not start: " + e + "\n\n"
                    + "1 = open P2Bridge   2 = open RetroArch   3 = open Daijisho   4 = controls check   Esc = exit\n");
            Log.w("BaseCase", "controls check start failed", e);
        }
    }
}
