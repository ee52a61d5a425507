/*
 * Runs the cab setup front end: a full-screen Android activity that shows a splash, then either a
 * release-key bootstrap screen, a resumed run, a five-second countdown into setup, or a manual
 * intro, depending on the confirmed key and the admitted SD card. Setup runs on a background
 * thread started from the setup splash's callback, and the process-wide RUNNING flag lets only one
 * run or home restore proceed at a time. Install results arrive through a broadcast receiver and a
 * static queue shared by every instance. Hold gestures and timers are Runnables posted on the
 * main-thread Handler, and commands are accepted only once commandArmedAt is set after the first
 * post-splash frame.
 */
package com.fenrodor.basecase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MainActivity extends Activity {

    // SF2 pairing decision for one run plus the cfg text it yields.
    static final class Sf2RunPlan {
        boolean bindDirectorySynced;
        final Logic.Sf2Convergence decision;
        /**
         * Not final, so the cfg text can be replaced after construction while the pairing decision
         * stays fixed.
         */
        String cfgText;

        Sf2RunPlan(Logic.Sf2Convergence decision, String cfgText) {
            this.decision = decision;
            this.cfgText = cfgText;
        }
    }

    static final String TAG = "BaseCase";
    static final String P2 = "com.fenrodor.p2bridge";
    static final String RA = "com.retroarch.ra32";
    static final String DAIJISHO = "com.magneticchen.daijishou";
    static final String RA_CFG = "/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg";
    static final String ACTION_RESULT = "com.fenrodor.basecase.INSTALL_RESULT";
    static final int MANAGE_HOLDERS_FLAG_DONT_KILL_APP = 1;
    /**
     * Maximum of the quiet-mode progress bar; setQuietStatus clamps larger steps to it, and
     * passing it fills the bar, as onResume does for the sync question.
     */
    private static final int QUIET_STEP_TOTAL = 21;

    static final String KEYS = "1 = open P2Bridge   2 = open RetroArch   3 = open Daijisho   "
            + "4 = controls check   Esc = exit\n";

    /**
     * Single-run lock for the whole process: startSetup and homeHoldTick take it with
     * compareAndSet(false, true), so a second run or restore from any instance is ignored, and
     * onStop and onDestroy release it only while the setup splash still owns it.
     */
    static final AtomicBoolean RUNNING = new AtomicBoolean();
    // Install results outlive any single activity instance; every instance reads this queue.
    private static final LinkedBlockingQueue<Intent> LIVE_RESULTS =
            new LinkedBlockingQueue<Intent>();

    /**
     * Lets install results reach whichever instance is alive; null is dropped, and offer on this
     * unbounded queue does not block.
     */
    static void deliverInstallResult(Intent result) {
        if (result != null) LIVE_RESULTS.offer(result);
    }

    static final String PREFS = "basecase";
    static final String HOME_STOCK = "home_stock";
    static final String HOME_SET = "home_set";
    static final String WALLPAPER_ID = "wallpaper_id";

    private TextView pinned;
    private LinearLayout quietOverlay;
    private TextView statusLine;
    private ProgressBar progressBar;
    private Button openDaijishoButton;
    private Button aspectToggleButton;
    /**
     * Gates the debug-view toggle and the sync question shown in onResume.
     */
    private volatile boolean readyScreenActive;
    private volatile boolean debugViewVisible;
    private volatile int quietStepIndex;
    private String optionsBackedUpFrom;
    private String remapsBackedUpFrom;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView out;
    private LinearLayout panel;
    private ScrollView logScroll;
    private TextView splashText;
    private Runnable splashAfter;
    private long splashGeneration;
    private long splashStartedAt;
    /**
     * Long.MAX_VALUE means no command is accepted yet; beginSplash resets it, and
     * armCommandsAfterNextDraw sets it to the uptime once the first post-splash frame has been
     * handled.
     */
    private long commandArmedAt = Long.MAX_VALUE;
    /**
     * True from the moment startSetup takes RUNNING until the splash callback starts the worker
     * thread; in that window onStop and onDestroy release RUNNING, so a cancelled setup splash
     * does not leave the lock held with no worker started.
     */
    private boolean setupSplashOwnsLock;
    private File cardRoot;
    private String cab;
    private String sessionPick = "UNKNOWN";
    private Sf2RunPlan sf2RunPlan;
    private boolean sf2PairVerified;
    private File backupDir;
    private volatile ReleaseAuth.Manifest admittedManifest;
    private volatile String keyRunId;
    private volatile boolean bootstrapScreenActive;
    /**
     * Stays Long.MAX_VALUE until one second after the bootstrap screen's first frame, and
     * showIntro resets it whenever that screen is entered or left.
     */
    private volatile long bootstrapArmedAt = Long.MAX_VALUE;
    private volatile boolean resumedRun;
    private volatile boolean requiredStepFailed;
    private volatile boolean readyRunOk;
    private volatile int portsSkippedForSpace;
    private volatile DaijishoSetup.Plan daijishoPlan;
    private volatile List<String> daijishoInventory;
    private volatile long daijishoInventoryGeneration;
    private final DaijishoSetup.SyncConfirmState daijishoSyncConfirm =
            new DaijishoSetup.SyncConfirmState();
    private volatile boolean daijishoLaunchedOk;
    private volatile boolean asking;
    private volatile boolean biosDeferred;
    /**
     * Aliases the static queue, so broadcasts caught by this instance's receiver and results
     * passed to deliverInstallResult land in the same place.
     */
    private final LinkedBlockingQueue<Intent> results = LIVE_RESULTS;
    /**
     * Replies to yes/no prompts; confirmHoldTick offers TRUE here once the confirm control has
     * been held for 2000 ms.
     */
    private final LinkedBlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
    private final StringBuilder report = new StringBuilder();

    private volatile File outDir;
    private String stamp;
    private String runProfile;
    private final StringBuilder visible = new StringBuilder();
    private boolean keptOpen;
    private boolean closeYes;
    private volatile boolean iconLaunchRun = false;
    private boolean introShown;
    private String cabIdentityKey;
    /**
     * Each hold is built with its required duration in milliseconds: 3000 to confirm the release
     * key, 2000 for a confirm answer and 3000 for the debug toggle.
     */
    private final ReleaseAuth.SingleHold bootstrapHold =
            new ReleaseAuth.SingleHold(3000L);
    private final ReleaseAuth.SingleHold confirmHold =
            new ReleaseAuth.SingleHold(2000L);
    private volatile boolean askingConfirmHold;
    private final ReleaseAuth.DualHold debugHold =
            new ReleaseAuth.DualHold(3000L);
    private final Runnable bootstrapHoldTick = this::onBootstrapHoldTick;
    /**
     * Answers YES only while a confirm question is open and confirmHold.fire accepts the current
     * uptime, so a tick after cancelHomeHold reset the hold adds no answer.
     */
    private final Runnable confirmHoldTick = new Runnable() { public void run() {
        if (askingConfirmHold
                && confirmHold.fire(SystemClock.uptimeMillis())) {
            record("  confirm control held 2000 ms: YES");
            answers.offer(Boolean.TRUE);
        }
    }};
    private final Runnable debugHoldTick = this::onDebugHoldTick;
    private final Runnable autoRunCountdownTick = this::onAutoRunCountdownTick;
    private volatile long armedAt = Long.MAX_VALUE;
    private final List<String> summary = new ArrayList<>();
    /**
     * Runs after every launch splash; only the first time, as Logic.launchSplashNeedsIntro decides
     * from introShown, does it rescan the card and show the intro, and on later splashes it only
     * refreshes the profile, and skips even that while RUNNING is held.
     */
    private final Runnable launchSplashAfter = () -> {
        if (!Logic.launchSplashNeedsIntro(introShown)) {
            if (!RUNNING.get()) refreshCabProfile();
            return;
        }
        introShown = true;
        findCard();
        refreshCabProfile();
        showIntro();
    };
    private boolean controlsFinalized;
    private Logic.Detection detectedCab = Logic.unknownDetection();
    private Map<String, String> identityBuild = new LinkedHashMap<>();
    private Map<String, String[]> identityPackages = new LinkedHashMap<>();
    private List<String> identityInputs = new ArrayList<>();

    private final Logic.HomeHold homeHold = new Logic.HomeHold();
    /**
     * Taking RUNNING before starting restoreHome keeps the restore from overlapping a setup run;
     * if RUNNING is already held, the completed hold does nothing.
     */
    private final Runnable homeHoldTick = () -> {
        if (homeHold.fire(SystemClock.uptimeMillis())
                && RUNNING.compareAndSet(false, true)) {
            new Thread(this::restoreHome, "basecase-home").start();
        }
    };

    private ControlsCheck.Session controls;
    private String controlsProfile;
    private String controlsBridgeLine;
    /**
     * Polls the controls check every 250 ms: it applies timeouts at the current uptime, then
     * either finalizes the session or redraws and reposts itself; the null and controlsFinalized
     * guard ends the loop once the session is over.
     */
    private final Runnable controlsTick = new Runnable() { public void run() {
        if (controls == null || controlsFinalized) return;
        long now = SystemClock.uptimeMillis();
        controls.timeout(now);
        if (controls.done()) {
            finishControlsCheck(false);
        } else {
            renderControls(now);
            ui.postDelayed(this, 250);
        }
    }};
    /**
     * Posted 2000 ms after beginSplash; it ends the splash only if one is still pending and
     * Logic.splashFinished agrees, so a stale post after onStop cleared splashAfter has no effect.
     */
    private final Runnable splashTimeout = new Runnable() { public void run() {
        if (splashAfter == null) return;
        if (!Logic.splashFinished(splashStartedAt,
                SystemClock.uptimeMillis(), false)) return;
        finishSplash();
    }};

    /**
     * Only queues the intent; whoever reads results decides what it means.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            results.offer(intent);
        }
    };

    /**
     * When the 3 s bootstrap hold completes, a saved key confirmation leaves the bootstrap screen
     * and calls showIntro again, which now takes the confirmed-key path; if saving fails, the hold
     * is reset so the user must hold the full 3 s again.
     */
    private void onBootstrapHoldTick() {
        if (bootstrapScreenActive
                && bootstrapHold.fire(SystemClock.uptimeMillis())) {
            if (ReleaseStore.confirmKey(this)) {
                bootstrapScreenActive = false;
                bootstrapHold.reset();
                refreshCabProfile();
                showIntro();
            } else {
                ui.post(() -> setQuietStatus("Key confirmation could not be saved. Try again.", 0));
                bootstrapHold.reset();
            }
        }
    }

    /**
     * Each completed debug hold on the ready screen swaps between the log panel and the quiet
     * overlay, keeping exactly one of them visible.
     */
    private void onDebugHoldTick() {
        if (readyScreenActive && debugHold.fire(SystemClock.uptimeMillis())) {
            debugViewVisible = !debugViewVisible;
            panel.setVisibility(debugViewVisible ? View.VISIBLE : View.GONE);
            quietOverlay.setVisibility(debugViewVisible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fires 5 s after showIntro starts the countdown, and rechecks that nothing is running, that
     * the bootstrap screen is not up and that the card is still admitted before starting; it
     * clears iconLaunchRun, which only the resume path in showIntro sets.
     */
    private void onAutoRunCountdownTick() {
        if (!RUNNING.get() && !bootstrapScreenActive) {
            File card = cardRoot;
            if (card != null
                    && ReleaseStore.admitCard(this, card, cab, false).admitted()) {
                iconLaunchRun = false;
                startSetup();
            }
        }
    }

    /**
     * Builds the view tree in code: a background image, the log panel with a pinned header over a
     * scrolling log, the quiet overlay with status, progress and buttons, and the splash text,
     * stacked in a FrameLayout so that views added later draw on top.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        DaijishoRestore.cleanupStaleAccessibilityService(this);

        out = new TextView(this);
        out.setTextSize(15);
        out.setTextColor(0xffffffff);
        out.setPadding(24, 16, 24, 16);

        pinned = new TextView(this);
        pinned.setTextSize(18);
        pinned.setTextColor(0xffffffff);
        pinned.setPadding(24, 16, 24, 16);
        pinned.setBackgroundColor(0xe0000000);
        pinned.setVisibility(View.GONE);

        logScroll = new ScrollView(this);
        logScroll.addView(out);

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xb0000000);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the log scroll gets height 0 with weight 1,
        // so it fills whatever height the pinned header leaves.
        panel.addView(pinned, new LinearLayout.LayoutParams(-1, -2));
        panel.addView(logScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        ImageView bg = new ImageView(this);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bg.setImageResource(R.drawable.ike);

        FrameLayout root = new FrameLayout(this);
        root.addView(bg, new FrameLayout.LayoutParams(-1, -1));
        root.addView(panel, new FrameLayout.LayoutParams(-1, -1));

        quietOverlay = new LinearLayout(this);
        quietOverlay.setOrientation(LinearLayout.VERTICAL);
        quietOverlay.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        quietOverlay.setPadding(48, 24, 48, 48);
        quietOverlay.setVisibility(View.GONE);
        statusLine = new TextView(this);
        statusLine.setTextSize(22);
        statusLine.setTextColor(0xffffffff);
        statusLine.setGravity(Gravity.CENTER);
        statusLine.setShadowLayer(6, 2, 2, 0xff000000);
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(QUIET_STEP_TOTAL);
        progressBar.setProgress(0);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, -2);
        barLp.topMargin = 16;
        quietOverlay.addView(statusLine);
        quietOverlay.addView(progressBar, barLp);
        openDaijishoButton = new Button(this);
        openDaijishoButton.setText("Open Daijisho");
        openDaijishoButton.setTextSize(20);
        openDaijishoButton.setVisibility(View.GONE);
        openDaijishoButton.setOnClickListener(v -> launchDaijishoFromReady());
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-2, -2);
        btnLp.topMargin = 16;
        quietOverlay.addView(openDaijishoButton, btnLp);

        aspectToggleButton = new Button(this);
        aspectToggleButton.setTextSize(18);
        aspectToggleButton.setVisibility(View.GONE);
        aspectToggleButton.setOnClickListener(v -> toggleAspectMode());
        LinearLayout.LayoutParams aspectLp = new LinearLayout.LayoutParams(-2, -2);
        aspectLp.topMargin = 10;
        quietOverlay.addView(aspectToggleButton, aspectLp);
        refreshAspectButton();

        root.addView(quietOverlay, new FrameLayout.LayoutParams(-1, -1));

        splashText = new TextView(this);
        splashText.setTextSize(36);
        splashText.setTextColor(0xffffffff);
        splashText.setGravity(Gravity.CENTER);
        splashText.setShadowLayer(8, 2, 2, 0xff000000);
        splashText.setVisibility(View.GONE);
        root.addView(splashText, new FrameLayout.LayoutParams(-1, -1));

        setContentView(root);
        // Only senders holding INSTALL_PACKAGES can deliver ACTION_RESULT to receiver; onDestroy
        // unregisters it.
        registerReceiver(receiver, new IntentFilter(ACTION_RESULT),
                "android.permission.INSTALL_PACKAGES", null);

        findCard();
        beginSplash("BaseCase1Up 0.3.1", launchSplashAfter);
    }

    /**
     * A relaunch while idle redraws the intro with a fresh profile; during a run it only stores
     * the intent, so the visible run is left alone.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (RUNNING.get()) return;
        refreshCabProfile();
        showIntro();
    }

    /**
     * Coming back replays the launch splash unless one is already pending, and rescans the card
     * only when no run holds RUNNING, so cardRoot does not change under an active run.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (splashAfter != null) return;
        if (!RUNNING.get()) findCard();
        beginSplash("BaseCase1Up 0.3.1", launchSplashAfter);
    }

    @Override protected void onPause() {
        daijishoSyncConfirm.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        daijishoSyncConfirm.onResume();
        // The sync question appears only after the launcher opened successfully from the ready
        // screen and the user returns with the quiet view showing.
        if (daijishoSyncConfirm.isArmed() && daijishoLaunchedOk
                && readyScreenActive && !debugViewVisible)
            setQuietStatus("Did you finish syncing Daijisho?\n\n"
                    + "P1 button or ENTER = Yes (mark ROMs synced)\n"
                    + "ESC = Not yet (keep sync reminder)", QUIET_STEP_TOTAL);
    }

    /**
     * Cancels the countdown, then lets Logic.splashStop decide whether to drop the pending splash
     * and whether to release RUNNING; releasing matters only when a setup splash took the lock but
     * has not yet started the worker.
     */
    @Override protected void onStop() {
        ui.removeCallbacks(autoRunCountdownTick);
        Logic.SplashStop stop = Logic.splashStop(splashAfter != null,
                setupSplashOwnsLock);
        if (stop.cancelPending) {
            ui.removeCallbacks(splashTimeout);
            splashAfter = null;
        }
        if (stop.releaseSetupLock) {
            setupSplashOwnsLock = false;
            RUNNING.set(false);
        }
        super.onStop();
    }

    /**
     * Does the same cleanup as onStop without asking Logic, then finishes any open controls check
     * with true and unregisters receiver.
     */
    @Override protected void onDestroy() {
        ui.removeCallbacks(autoRunCountdownTick);
        ui.removeCallbacks(splashTimeout);
        splashAfter = null;
        if (setupSplashOwnsLock) {
            setupSplashOwnsLock = false;
            RUNNING.set(false);
        }
        if (controls != null) finishControlsCheck(true);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * A negative step changes only the text, and larger steps are clamped: for example, step 25
     * shows as 21 of 21.
     */
    private void setQuietStatus(String status, int step) {
        statusLine.setText(status);
        if (step >= 0) progressBar.setProgress(Math.min(step, QUIET_STEP_TOTAL));
    }

    /**
     * Chooses one of four screens in order: bootstrap while the key is unconfirmed, then an
     * automatic resumed run, then a 5 s countdown when the card is admitted, and otherwise the
     * manual intro text.
     */
    private void showIntro() {
        ui.removeCallbacks(autoRunCountdownTick);
        readyScreenActive = false;
        debugViewVisible = false;
        pinned.setVisibility(View.GONE);
        // Until the release key is confirmed, only the bootstrap screen is shown.
        if (!ReleaseStore.isKeyConfirmed(this)) {
            bootstrapScreenActive = true;
            bootstrapArmedAt = Long.MAX_VALUE;
            bootstrapHold.reset();
            quietOverlay.setVisibility(View.GONE);
            panel.setVisibility(View.VISIBLE);
            // The hint follows the detected cab, and an unknown cab is told both ways to confirm.
            String detected = "SF2".equals(detectedCab.cab)
                    ? "Hold P1 confirm button (scan 306) for 3 seconds to confirm this release key."
                    : "SONIC".equals(detectedCab.cab)
                    ? "Hold P1 stick UP for 3 seconds to confirm this release key."
                    : "Hold P1 stick UP (Sonic) or P1 confirm button (SF2) for 3 seconds to confirm this release key.";
            out.setText("BaseCase1Up 0.3.1 — Release Key Bootstrap\n\n"
                    + "Pinned public key SHA-256 fingerprint:\n"
                    + ReleaseStore.pinnedFingerprint() + "\n\n"
                    + "Compare with make-key.cmd output on your PC.\n" + detected + "\n\n"
                    + "Setup is disabled until this key is confirmed.\nEsc = exit\n");
            // Arm hold input only 1000 ms after the bootstrap screen has been drawn.
            out.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    out.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Waits for the frame after the first pre-draw and then 1000 ms more; the
                    // bootstrapScreenActive check drops the arming if the screen was left
                    // meanwhile.
                    Choreographer.getInstance().postFrameCallback(frame ->
                            ui.postDelayed(() -> {
                                if (bootstrapScreenActive)
                                    bootstrapArmedAt = SystemClock.uptimeMillis();
                            }, 1000));
                    return true;
                }
            });
            // Forces a redraw so the pre-draw listener is sure to run for the new text.
            out.invalidate();
            return;
        }
        bootstrapScreenActive = false;
        bootstrapArmedAt = Long.MAX_VALUE;

        // The token is only peeked at first and consumed last, after the version code, boot count,
        // elapsed time, card name and manifest hash all check out; the short-circuit order means
        // any failed check leaves the token stored.
        if (ReleaseStore.hasResumeToken(this) && cardRoot != null) {
            ReleaseAuth.ResumeToken token = ReleaseStore.peekResumeToken(this);
            ReleaseAuth.Admission card = ReleaseStore.admitCard(
                    this, cardRoot, cab, true);
            if (token != null && card.admitted() && card.manifest != null
                    && ReleaseAuth.resumeOk(token,
                    ReleaseStore.ownVersionCode(this), ReleaseStore.currentBootCount(this),
                    android.os.SystemClock.elapsedRealtime(), cardRoot.getName(), card.manifest.manifestSha256)
                    && ReleaseStore.consumeResumeTokenIfMatches(this, token)) {
                // A resumed run takes its closeYes answer from the token and counts as an icon
                // launch.
                resumedRun = true;
                closeYes = token.closeYes;
                iconLaunchRun = true;
                startSetup();
                return;
            }
        }
        if (cardRoot != null
                && ReleaseStore.admitCard(this, cardRoot, cab, false).admitted()) {
            panel.setVisibility(View.GONE);
            quietOverlay.setVisibility(View.VISIBLE);
            setQuietStatus("Setting up your cab... (starting in 5 s; Esc cancels)", 0);
            // Every path away from this screen (showIntro, startSetup, onStop, onDestroy) removes
            // this callback, so leaving the screen cancels the countdown.
            ui.postDelayed(autoRunCountdownTick, 5_000L);
            return;
        }
        quietOverlay.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        StringBuilder intro = new StringBuilder("BaseCase1Up 0.3.1\n\n");
        if (cardRoot == null) {
            intro.append("No SD card found.\n");
        } else {
            intro.append("Card: ").append(cardRoot).append("  ->  ")
                 .append(cab).append('\n');
        }
        if (!"UNKNOWN".equals(detectedCab.cab)) {
            intro.append("Cab: ").append(cabLabel(detectedCab.cab))
                 .append(" (detected: ").append(detectedCab.reason).append(")\n");
        } else {
            intro.append("Cab: UNKNOWN (detected: ").append(detectedCab.reason).append(")\n");
        }

        // The stick choice between the two profiles is offered only when the card's cab has no
        // fixed profile.
        if (!ControlsCheck.fixedProfile(cab)) {
            intro.append("Stick LEFT = Sonic, RIGHT = SF2 Supreme.  ")
                 .append("Profile: ").append(detectedCab.cab).append('\n');
        }

        intro.append("\nAspect: ").append(Logic.aspectLabel(
                ReleaseStore.isFillScreen(this)))
             .append("  (press 5 to toggle Fill / Original)\n");

        intro.append("\nSTART, a P1 action button or ENTER = run setup (Wi-Fi off, installs, ")
             .append("RetroArch binds, P2Bridge, report to the card).\n")
             .append(homeHint())
             .append(KEYS);
        out.setText(intro);
    }

    /**
     * Resets all four hold gestures, not only the home hold, and removes their pending ticks, so a
     * hold begun before focus was lost cannot complete later.
     */
    private void cancelHomeHold() {
        homeHold.cancel();
        ui.removeCallbacks(homeHoldTick);
        bootstrapHold.reset();
        ui.removeCallbacks(bootstrapHoldTick);
        debugHold.reset();
        ui.removeCallbacks(debugHoldTick);
        confirmHold.reset();
        ui.removeCallbacks(confirmHoldTick);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) cancelHomeHold();
    }

    /**
     * Raising splashGeneration makes any arming still waiting from an earlier splash stale, and
     * commandArmedAt returns to Long.MAX_VALUE, so input is ignored until this splash ends and its
     * next frame is drawn; splashTimeout ends the splash after 2000 ms.
     */
    private void beginSplash(String title, Runnable after) {
        ui.removeCallbacks(splashTimeout);
        splashGeneration++;
        commandArmedAt = Long.MAX_VALUE;
        splashStartedAt = SystemClock.uptimeMillis();
        splashAfter = after;
        splashText.setText(title);
        panel.setVisibility(View.GONE);
        splashText.setVisibility(View.VISIBLE);
        ui.postDelayed(splashTimeout, 2000);
    }

    /**
     * Clearing splashAfter first makes a second call do nothing; the panel is shown only if
     * Logic.panelAfterSplash allows it for the current overlay and debug state, and then the
     * callback runs and commands are armed.
     */
    private void finishSplash() {
        Runnable after = splashAfter;
        if (after == null) return;
        splashAfter = null;
        ui.removeCallbacks(splashTimeout);
        splashText.setVisibility(View.GONE);
        panel.setVisibility(Logic.panelAfterSplash(
                quietOverlay.getVisibility() == View.VISIBLE,
                debugViewVisible) ? View.VISIBLE : View.GONE);
        after.run();
        armCommandsAfterNextDraw();
    }

    // Commands are accepted only after the first frame drawn following the splash.
    private void armCommandsAfterNextDraw() {
        // Captured now so a splash that begins before the frame is drawn can be detected.
        final long generation = splashGeneration;
        final View target = getWindow().getDecorView();
        target.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            private boolean drawn;

            @Override public void onDraw() {
                if (drawn) return;
                drawn = true;
                // The listener is removed in a posted task because ViewTreeObserver forbids
                // removing an OnDrawListener from inside onDraw; the second post places the arming
                // after that frame's work.
                target.post(() -> {
                    target.getViewTreeObserver().removeOnDrawListener(this);
                    target.post(() -> {
                        // If a newer splash began meanwhile, the generations differ and this stale
                        // arming is skipped.
                        if (Logic.splashGenerationMatches(generation, splashGeneration)) {
                            commandArmedAt = SystemClock.uptimeMillis();
                        }
                    });
                });
            }
        });
    }

    /**
     * Taking RUNNING first makes a concurrent start a no-op; it then clears keyRunId and the
     * countdown, and setupSplashOwnsLock marks that lifecycle methods must release RUNNING if the
     * splash is cancelled before its callback starts runAll.
     */
    private void startSetup() {
        if (!RUNNING.compareAndSet(false, true)) return;
        keyRunId = null;
        ui.removeCallbacks(autoRunCountdownTick);
        refreshCabProfile();
        setupSplashOwnsLock = true;
        beginSplash("BaseCase1Up 0.3.1\n\nSetting up...", () -> {
            new Thread(this::runAll, "basecase").start();
            // From here on, onStop and onDestroy no longer release RUNNING.
            setupSplashOwnsLock = false;
        });
    }

}
