/*
 * Runs the cab setup front end: a full-screen Android activity that shows a splash, then either a
 * release-key bootstrap screen, a resumed run, a five-second countdown into setup, or a manual
 * intro, depending on the confirmed key and the admitted SD card. Setup runs on a background
 * thread started from the setup splash's callback, and the process-wide RUNNING flag lets only one
 * run or home restore proceed at a time. Install results arrive through a broadcast receiver and a
 * static queue shared by every instance. Hold gestures and timers are Runnables posted on the
 * main-thread Handler, and commands are accepted only once commandArmedAt is set after the first
 * post-splash frame.
 *
 * Routes every key press through dispatchKeyEvent, which logs it with captureKey and then hands it
 * to one screen-specific branch: splash, controls session, bootstrap hold screen, confirm-hold
 * question, ready screen, or the idle number-key menu. Long holds work by arming a hold object on
 * key down and posting a delayed Runnable on the main-thread Handler that re-checks the hold with
 * fire(). Key up releases the hold and removes that Runnable. Background runs claim the static
 * RUNNING flag with compareAndSet, so only one runs at a time, and YES/NO answers pass from key
 * handling to the waiting run through the answers queue. The aspect toggle saves the preference
 * and, when it can, rewrites the main cfg file and the per-core cfg files directly.
 *
 * Runs a one-shot setup of the cab and a separate key-driven controls check, and a process-wide
 * flag marks either one as in progress. runAll clears all per-run state and admits the SD card
 * found by cardLocation. It then runs a fixed list of gate and step bodies in order, appending to
 * the report and saving it to the card after each one, and finally posts a closing screen through
 * the ui handler. resolveCab chooses the cab profile from the card's marker, a manual pick, a
 * remembered profile or runtime detection. rememberCab stores that profile per identity on the
 * card. Key events feed the controls session until finishControlsCheck saves its report once.
 *
 * Fields read by both the run body and posted UI lambdas are volatile; every view change in the
 * run goes through ui.post so it happens on the main looper.
 *
 * Runs the BaseCase setup steps and writes a report of what each step saw and changed. Section-0
 * identity is gathered into fields and printed by identity(). The remaining steps run against the
 * card at cardRoot: Wi-Fi off, BaseCase's own update, cleanup of leftover install sessions,
 * RetroArch install and config, SF2 preflight, and the SF2 bind write. Each step writes through
 * line() and sum() and ends the run by throwing Stop with a reason. sf2Preflight produces the
 * Sf2RunPlan that convergeSf2Binds requires, so the preflight must run first for the SF2 key.
 *
 * Run state lives in these fields and is shared by the step methods below, so they depend on the
 * order they are called in.
 *
 * Runs one setup pass from the card: it installs pinned APKs from BASECASE after allowlist, hash,
 * signer and signed-manifest checks, installs Android ports from ANDROIDPORTS when internal space
 * allows, reports pinned RetroArch cores, and closes RetroArch on request. Every install ends in
 * install, which streams verified bytes into a PackageInstaller session, commits it, and waits in
 * await for the result intent InstallResultReceiver puts on the shared queue. The fields closeYes
 * and keptOpen carry the RetroArch close answer into the install step, so a RetroArch left open is
 * not updated later in the same run. Failures that must end the run are thrown as Stop, whose
 * message is meant for the report.
 *
 * Everything that touches the screen, the card, packages, or RetroArch.
 *
 * Runs one setup pass over RetroArch's files on the device. It backs up retroarch.cfg and the
 * remap and config folders, rewrites retroarch.cfg and per-core override files, installs pinned
 * BIOS files, and starts the Port 2 bridge service for the chosen profile. Every file write goes
 * through write() and replace(), which stage a .part file and refuse to overwrite a file that
 * changed or while RetroArch runs. The override steps need backups() to have run first, because
 * they write only into the config folder it recorded. Shared flags carry the user's close decision
 * and the failure and deferral state between steps, and biosRerun() finishes deferred BIOS work
 * after RetroArch quits.
 *
 * Step methods report to both line() and sum(). A Stop ends the current step with its message.
 *
 * Runs setup steps on a cab and reports each one through line and sum: RetroArch remaps and
 * Mupen64Plus-Next option files, the Ike wallpaper, Daijisho as the Home app, and Daijisho
 * platforms and data restore. When a step declines to write, it sets requiredStepFailed and
 * returns; Stop aborts with a message instead. RetroArch writes need RetroArch closed and a target
 * folder that matches the one backed up this run. Worker-thread steps ask yes/no questions through
 * askHoldConfirm, which posts the question to the main thread and waits on the answers queue that
 * confirmHoldTick fills.
 *
 * Keeps a text report of one run and offers to give the Home role back to a saved stock launcher.
 * Messages go through record (report and log) or line (also the screen), and save writes the
 * report to outDir under the run's stamp. restoreHome must call beginHomeReport first, which
 * resets the buffers and picks the stamp. It then gates on Logic.homeKey, asks on screen, commits
 * a one-shot preference before calling setHome, and finally posts the result and clears RUNNING.
 * Helpers also hash installed APKs and signing certificates for the P2Bridge pin check, and copy
 * file trees.
 */
package com.fenrodor.basecase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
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
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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
            new LinkedBlockingQueue<>();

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
                ui.post(() -> out.append("\nKey confirmation could not be saved. Try again.\n"));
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
            debugHold.reset();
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
                    SystemClock.elapsedRealtime(), cardRoot.getName(), card.manifest.manifestSha256)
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
        ui.postDelayed(splashTimeout, Logic.SPLASH_MILLIS);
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
        Map<String, Map<String, String>> overrides = Logic.coreAspectOverrides(fill);
        if (overrides.isEmpty() || configRoot == null) return;
        for (Map.Entry<String, Map<String, String>> e : overrides.entrySet()) {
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
                File cfg = new File(RA_CFG);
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
                        + DaijishoSetup.oneButtonPrompt(daijishoPlan, needsSyncNow), QUIET_STEP_TOTAL);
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
        daijishoLaunchedOk = open(DAIJISHO);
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
        String deviceName = dev == null ? "" : dev.getName();
        int key = event.getKeyCode();
        boolean coin = Logic.coinKey(detectedCab.cab, key, event.getDeviceId(), event.getMetaState(), deviceName);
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
                && !Logic.readyIgnoresSetupStart(key, deviceName, bridge, readyScreenActive, readyRunOk)
                ? Logic.cabAnswer(key, KeyEvent.isGamepadButton(key), deviceName, bridge)
                : null;
        // The last flag is true only for presses of coin keys or the idle Escape command; runId is
        // null whenever no run is active.
        captureKey(outDir, RUNNING.get() ? keyRunId : null, event, deviceName, coin,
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
            boolean confirm = ReleaseAuth.isBootstrapConfirmKey(
                    detectedCab.cab, event.getKeyCode(), event.getScanCode(), bridge);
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
                    && ReleaseAuth.isBootstrapExitKey(event.getKeyCode(), bridge)) finish();
            return true;
        }
        // While a confirm-hold question is open, IGNORE keys are dropped, a HOLD press arms the
        // 2000 ms tick, and any other fresh press after armedAt answers NO at once.
        if (RUNNING.get() && asking && askingConfirmHold) {
            String act = ReleaseAuth.overwriteKeyAction(
                    detectedCab.cab, event.getKeyCode(), event.getScanCode(), bridge);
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
                            + (bridge ? " (bridged)" : "") + ": NO");
                    answers.offer(false);
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && "HOLD".equals(act)) {
                confirmHold.release(event.getDeviceId());
                ui.removeCallbacks(confirmHoldTick);
            }
            return true;
        }
        if (!RUNNING.get() && readyScreenActive) {
            int keyCode = event.getKeyCode();
            // P1 and P2 up keys feed the dual debug hold and are always consumed here; the P1 up
            // key can also move focus to the open button first.
            boolean p1Up = ReleaseAuth.isP1UpHoldKey(keyCode, bridge);
            boolean p2Up = ReleaseAuth.isP2UpHoldKey(keyCode, bridge);
            if (p1Up || p2Up) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (!debugViewVisible
                            && openDaijishoButton.getVisibility() == View.VISIBLE
                            && DaijishoSetup.readyFocusTarget(keyCode, bridge) == 0)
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
                    && DaijishoSetup.readyFocusTarget(keyCode, bridge) == 1) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    aspectToggleButton.requestFocus();
                if (bridge) return true;
            }
            // With a sync confirmation armed, the open key commits the plan's ROM hash when
            // shouldCommitSyncHash agrees, and a local Escape drops the confirmation and keeps the
            // sync prompt showing.
            if (!debugViewVisible && daijishoSyncConfirm.isArmed()
                    && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                boolean isOpenDj = DaijishoSetup.isOpenDaijishoKey(
                        keyCode, KeyEvent.isGamepadButton(keyCode), bridge);
                if (isOpenDj) {
                    daijishoSyncConfirm.reset();
                    if (DaijishoSetup.shouldCommitSyncHash(daijishoLaunchedOk, true)
                            && daijishoPlan != null
                            && daijishoPlan.romInventoryHash != null)
                        ReleaseStore.saveDaijishoRomHash(this, daijishoPlan.romInventoryHash);
                    setQuietStatus(DaijishoSetup.oneButtonPrompt(daijishoPlan, false), QUIET_STEP_TOTAL);
                    return true;
                }
                if (!bridge && keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    daijishoSyncConfirm.reset();
                    setQuietStatus(DaijishoSetup.oneButtonPrompt(daijishoPlan, true), QUIET_STEP_TOTAL);
                    return true;
                }
            }
            // The open key toggles the aspect when the aspect button has focus; otherwise it
            // launches from the ready screen.
            if (!debugViewVisible
                    && openDaijishoButton.getVisibility() == View.VISIBLE
                    && (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    && DaijishoSetup.isOpenDaijishoKey(
                    keyCode, KeyEvent.isGamepadButton(keyCode), bridge)) {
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
                        + " from " + (dev == null ? "?" : deviceName) + ": "
                        + (answer == null ? "ignored" : answer));
                if (answer != null) answers.offer(answer.equals("YES"));
            }
            return true;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_1:
                open(P2);
                return true;
            case KeyEvent.KEYCODE_2:
                open(RA);
                return true;
            case KeyEvent.KEYCODE_3:
                open(DAIJISHO);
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
            Log.w(TAG, "key capture failed", e);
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
                    + KEYS);
        } else {
            ui.post(() -> out.setText("Pick the cab first: stick LEFT = Sonic, RIGHT = SF2 Supreme\n\n"
                    + KEYS));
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
                    + KEYS);
            Log.w(TAG, "controls check start failed", e);
        }
    }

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
            if (P2.equals(info.processName)
                    || info.processName.startsWith(P2 + ":")) return true;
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
        final int keyCode = e.getKeyCode();
        final InputDevice dev = e.getDevice();
        // A key without a device reports an empty device name to the session.
        final String name = dev == null ? "" : dev.getName();
        // Tab and Esc only act as controls when Logic.bridgeKey is false for this device id and
        // meta state; a bridge-sourced Tab or Esc reaches onKey like any other key.
        if (!Logic.bridgeKey(e.getDeviceId(), e.getMetaState())
                && keyCode == KeyEvent.KEYCODE_TAB) {
            controls.skip(now);
        } else if (!Logic.bridgeKey(e.getDeviceId(), e.getMetaState())
                && keyCode == KeyEvent.KEYCODE_ESCAPE) {
            controls.abort();
        } else {
            controls.onKey(keyCode, e.getDeviceId(), e.getMetaState(), name,
                    e.getScanCode(), KeyEvent.keyCodeToString(keyCode), now);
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

        for (String reportLine : controls.reportLines()) record(reportLine);

        // With outDir set, a failed save means the write failed; without it, the reason comes from
        // Logic.noCardReason.
        boolean publish = outDir != null;
        boolean reportSaved = save();
        String saveNote = reportSaved ? "Report SAVED to the SD card."
                : (publish ? "Report NOT SAVED (write failed)"
                : "Report NOT SAVED (" + Logic.noCardReason(cardRoot != null, cab) + ")");
        Log.i(TAG, controls.summary() + "; " + saveNote);

        // When backgrounded the views are left alone, and only the log line records the outcome.
        if (!backgrounded) {
            pinned.setText(controls.summary());
            StringBuilder done = new StringBuilder();
            for (String shownLine : controls.screenLines(SystemClock.uptimeMillis())) {
                done.append(shownLine).append('\n');
            }
            done.append('\n').append(controls.summary()).append('\n').append(saveNote).append('\n');
            done.append(KEYS);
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
        List<File> cards = new ArrayList<>();
        for (File d : context.getExternalFilesDirs(null)) {
            if (d == null) continue;
            try {
                // These calls may throw for storage they cannot classify, and such directories are
                // skipped.
                if (Environment.isExternalStorageRemovable(d)
                        && !Environment.isExternalStorageEmulated(d)) cards.add(d);
            } catch (Throwable ignored) {
                // storage that cannot be classified is not offered as a card
            }
        }
        // No card: root, marker and reports are all null.
        if (cards.isEmpty()) return new CardLocation(null, null, null);
        File report = cards.get(0);
        // For a directory like <card>/Android/data/<package>/files, four parent steps give <card>.
        File root = report.getParentFile().getParentFile().getParentFile().getParentFile();
        // Two or more cards give a STOP verdict with the first card's root and no reports
        // directory.
        if (cards.size() > 1) {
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

    /** Detects the cab from build, package and input identity. The card's
     * marker wins, then a manual pick, then the profile remembered on the
     * card for this cab, then one remembered on this device, then the
     * detection. */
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
        // Below the card's marker and the card's memory, the cab comes from resolveCabProfile
        // given the session pick, the stored profile and the detected cab.
        String manual = ReleaseAuth.resolveCabProfile(
                sessionPick, ReleaseStore.getCabProfile(this), runtimeTruth.cab);
        // The reason follows the same order: pick UNKNOWN, remembered SF2, detection SONIC gives
        // "cab-local remembered".
        String reason = "SONIC".equals(sessionPick) || "SF2".equals(sessionPick)
                ? "manual override"
                : ("SONIC".equals(remembered) || "SF2".equals(remembered)
                ? "cab-local remembered" : runtimeTruth.reason);
        detectedCab = Logic.resolveProfile(cab, sessionPick,
                Logic.rememberedCab(readCabMemory(), cabIdentityKey),
                new Logic.Detection(manual, reason));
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
            Log.w(TAG, "cab memory read failed");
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
            Log.w(TAG, "cab memory write failed");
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
                step("14 Self-test", this::selfTest);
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
            Log.i(TAG, "done: " + (reportSaved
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
                        + KEYS);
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
                            QUIET_STEP_TOTAL);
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
        int current = Math.min(++quietStepIndex, QUIET_STEP_TOTAL);
        ui.post(() -> setQuietStatus(
                "Setting up your cab... " + current + "/" + QUIET_STEP_TOTAL, current));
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
                "Setting up your cab... " + current + "/" + QUIET_STEP_TOTAL, current));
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

    /**
     * Thrown to end the run, with the message as the reason shown.
     */
    static final class Stop extends Exception {
        Stop(String message) { super(message); }
    }

    /** What is installed of P2Bridge: version (negative if none), signer and exact pin. */
    static final class BridgeState {
        final long version;
        final boolean signerCompatible;
        final boolean pinned;

        BridgeState(long version, boolean signerCompatible, boolean pinned) {
            this.version = version;
            this.signerCompatible = signerCompatible;
            this.pinned = pinned;
        }
    }

    /** Writes section 0 of the report from the identity gathered earlier. */
    private void identity() {
        line(""); line("=== 0 Identity");
        // Logged only; nothing here gates the run.
        line("Cab identity SHA-256 = " + (cabIdentityKey == null ? "(unavailable)" : cabIdentityKey));
        line("Cab detection = " + detectedCab.cab + " (" + detectedCab.reason + ")");
        // A null ABI array is passed on as null rather than as an empty list.
        for (String l : Logic.buildLines(identityBuild, Build.SUPPORTED_ABIS == null ? null
                : Arrays.asList(Build.SUPPORTED_ABIS))) line(l);
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            line(Logic.displayLine(dm.widthPixels, dm.heightPixels, dm.densityDpi));
        } catch (Throwable t) { line("Display: unavailable (" + t + ")"); }
        List<String> pkgs = Logic.packageLines(identityPackages);
        // The first entry from packageLines goes to line() and the rest to record(), so this
        // relies on packageLines returning at least one entry.
        line(pkgs.get(0));
        for (String p : pkgs.subList(1, pkgs.size())) record(p);
        for (String l : identityInputs) line(l);
    }

    // ---- Section-0 gathering (never fails) ------------------------------

    private static Map<String, String> buildIdentity() {
        // LinkedHashMap keeps insertion order, so the build fields appear in the report in this
        // order.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("DISPLAY", Build.DISPLAY);
        m.put("FINGERPRINT", Build.FINGERPRINT);
        m.put("ID", Build.ID);
        m.put("VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL);
        m.put("VERSION.RELEASE", Build.VERSION.RELEASE);
        m.put("VERSION.SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
        m.put("MODEL", Build.MODEL);
        m.put("DEVICE", Build.DEVICE);
        m.put("PRODUCT", Build.PRODUCT);
        m.put("BOARD", Build.BOARD);
        m.put("HARDWARE", Build.HARDWARE);
        m.put("MANUFACTURER", Build.MANUFACTURER);
        m.put("BRAND", Build.BRAND);
        return m;
    }

    /** Every installed package with its version; best-effort. */
    private Map<String, String[]> packageIdentity() {
        Map<String, String[]> m = new LinkedHashMap<>();
        try {
            // With flags 0 only basic package data is filled in; versionName can be null and is
            // stored as it is.
            for (PackageInfo p : getPackageManager().getInstalledPackages(0))
                m.put(p.packageName, new String[]{ p.versionName, String.valueOf(p.getLongVersionCode()) });
        } catch (Throwable t) { Log.w(TAG, "package identity unavailable", t); }
        return m;
    }

    /** Device identity only, never an input state. */
    private static List<String> inputIdentity() {
        List<String> out = new ArrayList<>();
        try {
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice d = InputDevice.getDevice(id);
                // A device can disappear between getDeviceIds and getDevice; its id is still
                // reported.
                if (d == null) { out.add("input " + id + ": (gone)"); continue; }
                out.add(Logic.inputLine(id, d.getName(), d.getVendorId(), d.getProductId(),
                        d.getSources(), d.isVirtual(), d.isExternal()));
            }
        } catch (Throwable t) { out.add("Input devices: unavailable (" + t + ")"); }
        return out;
    }

    /**
     * Turns the WifiManager state constant into report text; any other value is reported as
     * unknown.
     */
    private static String wifiState(int s) {
        switch (s) {
            case WifiManager.WIFI_STATE_ENABLED:  return "ON";
            case WifiManager.WIFI_STATE_ENABLING: return "turning on";
            case WifiManager.WIFI_STATE_DISABLED: return "off";
            case WifiManager.WIFI_STATE_DISABLING:return "turning off";
            default:                              return "unknown";
        }
    }

    /** Turns Wi-Fi off, waiting up to 10 s; stops the run if it is not off afterwards. */
    private void wifi() throws Exception {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int before = wm.getWifiState();
        line("Wi-Fi before: " + wifiState(before));
        // Network names are never written to the report; only the count.
        try {
            List<WifiConfiguration> saved = wm.getConfiguredNetworks();
            line("Saved Wi-Fi networks: " + (saved == null ? "unknown (unreadable)" : saved.size())
                    + " (names not recorded)");
        } catch (SecurityException e) {
            line("Saved Wi-Fi networks: unknown (" + e.getMessage() + ")");
        }
        // The disable call and the wait happen only when Wi-Fi is not already fully off, so
        // "turning off" also goes through this path.
        if (before != WifiManager.WIFI_STATE_DISABLED) {
            boolean ok = wm.setWifiEnabled(false);
            line("setWifiEnabled(false) returned " + ok);
            // Polls every 250 ms for at most 10,000 ms, which is roughly 40 checks, then reads the
            // final state once more below.
            long deadline = SystemClock.elapsedRealtime() + 10_000;
            while (wm.getWifiState() != WifiManager.WIFI_STATE_DISABLED
                    && SystemClock.elapsedRealtime() < deadline) Thread.sleep(250);
        }
        int after = wm.getWifiState();
        line("Wi-Fi after: " + wifiState(after));
        // Anything other than fully disabled, including still "turning off" after the timeout,
        // ends the run here.
        if (after != WifiManager.WIFI_STATE_DISABLED)
            throw new Stop("Wi-Fi is " + wifiState(after) + ", not off; nothing else was changed");
        sum("Wi-Fi: " + (before == WifiManager.WIFI_STATE_DISABLED ? "already off" : "turned OFF"));
    }

    // ---- cab install (exact pin) ---------------------------------------

    /**
     * BaseCase's own update (pure decision in ReleaseAuth).
     *
     * The card's BaseCase.apk is staged in the app cache after verification against the manifest
     * SHA-256. When ReleaseAuth decides INSTALL, a resume token is saved so the new version
     * continues this run, the report is saved, and the staged file is installed.
     */
    private void selfUpdateIfNeeded() throws Exception {
        // Without an admitted manifest there is nothing to compare against, so the self-update is
        // skipped silently.
        if (admittedManifest == null) return;
        String shaCab = admittedManifest.files.get("BASECASE/BaseCase.apk");
        if (shaCab == null) { line("BaseCase self-update: no BaseCase.apk in manifest."); return; }
        File card = new File(cardRoot, "BASECASE/BaseCase.apk");
        // When the manifest lists BaseCase.apk but the card lacks it, the run stops instead of
        // skipping.
        if (!card.isFile()) throw new Stop("BaseCase.apk missing from card");
        File stageDir = new File(getCacheDir(), "v03-stage");
        if (!stageDir.isDirectory() && !stageDir.mkdirs())
            throw new Stop("cannot create staging dir");
        // Copies the card APK into the cache and checks it against the manifest hash; the size cap
        // is 64 × 1024 × 1024 = 67,108,864 bytes.
        File staged = ReleaseStage.stageVerified(card, stageDir, shaCab, 64L * 1024 * 1024);
        // The staged APK is deleted on every path out of here.
        try {
            PackageInfo pi = getPackageManager()
                    .getPackageArchiveInfo(staged.getPath(), PackageManager.GET_SIGNATURES);
            if (pi == null) throw new Stop("staged BaseCase.apk unreadable");
            List<String> signers = new ArrayList<>();
            if (pi.signatures != null)
                for (Signature s : pi.signatures) {
                    // Each signer is recorded as the hex SHA-256 of its certificate bytes, and
                    // ReleaseAuth compares that form.
                    signers.add(hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())));
                }
            int own = ReleaseStore.ownVersionCode(this);
            // The long version code is cast to int to match the int ownVersionCode.
            int cand = (int) pi.getLongVersionCode();
            String decision = ReleaseAuth.selfUpdate(own, pi.packageName, getPackageName(),
                    pi.sharedUserId, signers, cand, admittedManifest.basecaseVersionCode);
            line("BaseCase self-update: own " + own + ", card " + cand + " -> " + decision);
            if ("INSTALL".equals(decision)) {
                // Resuming and still being asked to install means the previous install did not
                // replace this version; stopping here prevents a loop.
                if (resumedRun) throw new Stop("self-update did not take");
                // The token holds the card name, manifest hash, target version, boot count and
                // elapsed time, so the new version can check that it continues this same run.
                if (!ReleaseStore.saveResumeToken(this, new ReleaseAuth.ResumeToken(
                        cardRoot.getName(), admittedManifest.manifestSha256, cand,
                        ReleaseStore.currentBootCount(this), SystemClock.elapsedRealtime(),
                        closeYes)))
                    throw new Stop("BaseCase self-update: could not persist resume token");
                line("BaseCase " + own + " -> " + cand + " committed; BaseCase restarts and the run continues in the new version");
                // When the report cannot be saved, the token is taken back so that no later start
                // resumes a run without its report.
                if (!save()) {
                    ReleaseStore.takeResumeToken(this);
                    throw new Stop("Report: cannot save before BaseCase self-update");
                }
                // Reaching the next line means the update did not restart BaseCase.
                String result = install(staged, shaCab, getPackageName());
                // The token is cleared because the restart it was meant for never happened.
                ReleaseStore.takeResumeToken(this);
                throw new Stop("BaseCase update failed: " + result
                        + "; nothing else changed");
            }
            // Decisions starting with ALREADY or SKIP let the run continue; any other non-INSTALL
            // decision stops it.
            if (decision.startsWith("ALREADY") || decision.startsWith("SKIP")) return;
            throw new Stop("BaseCase self-update refused: " + decision);
        } finally {
            // A failed delete is ignored so that it cannot hide the Stop or the result above.
            try { Files.deleteIfExists(staged.toPath()); } catch (IOException ignore) {}
        }
    }

    /**
     * Before this run installs anything, reconciles what the previous run left: records the outcome
     * of a pending install session, stops while a session is still active or unresolved, and
     * abandons the rest.
     */
    private void reconcileInstallSessions() throws Exception {
        // (a) The pending install session recorded by an earlier run.
        int sid = ReleaseStore.getPendingSessionId(this);
        // A negative id means no pending session was recorded.
        if (sid >= 0) {
            ReleaseStore.InstallOutcome o = ReleaseStore.getInstallOutcome(this, sid);
            // With no outcome yet, the record is kept, and the session loop below stops the run if
            // that session still exists.
            if (o != null) {
                line("Reconciled prior install session " + sid + " (" + ReleaseStore.getPendingSessionPkg(this)
                        + "): status " + o.status + " " + o.message);
                ReleaseStore.clearPendingSession(this);
            }
        }
        // (b) Every session this app still owns.
        PackageInstaller pi = getPackageManager().getPackageInstaller();
        // Only sessions created by this app are visited, and each one ends up causing a stop or
        // being abandoned.
        for (PackageInstaller.SessionInfo s : pi.getMySessions()) {
            // An active session stops the run before any other session is abandoned.
            if (s.isActive()) throw new Stop("an earlier install (" + s.getAppPackageName()
                    + ") is still in progress; finish its confirm screen or reboot, then run BaseCase again");
            if (s.getSessionId() == sid && ReleaseStore.getInstallOutcome(this, sid) == null) {
                throw new Stop("pending install session " + sid + " is still unresolved; reboot or run BaseCase again");
            }
            line("Abandoned a leftover install session " + s.getSessionId());
            // Inactive sessions, and the pending one once it has an outcome, are abandoned so that
            // new installs start clean.
            pi.abandonSession(s.getSessionId());
        }
    }

    /** Installs RetroArch from the card when needed and seeds an empty config when it is missing. */
    private void installRetroArchAndConfig() throws Exception {
        // An installed RetroArch with an unapproved signer is left alone.
        String signerRa = installedSigner(RA);
        // Checked before any card file is read, so an unapproved installed copy is never changed.
        if (signerRa != null && !Logic.signerOk(RA, signerRa))
            throw new Stop("com.retroarch.ra32 is installed with signer " + signerRa.trim()
                    + ", not the approved one; not touched");
        File raCard = new File(cardRoot, "BASECASE/" + "RetroArch_ra32.apk");
        PackageInfo cardPi = raCard.isFile()
                ? getPackageManager().getPackageArchiveInfo(raCard.getPath(), 0) : null;
        // Pinned only when Logic.allowed returns exactly "OK" for the file name, its package and
        // its SHA-256; an unreadable APK is never pinned.
        boolean raPinMatch = cardPi != null
                && Logic.allowed("RetroArch_ra32.apk", cardPi.packageName, sha256(raCard)).equals("OK");
        // Whether RetroArch is running is checked only when it is installed.
        boolean retroarch = signerRa != null && retroArchRunning();
        File cfg = new File(RA_CFG);
        // 0 = missing, 1 = not a file, 2 = file
        int cfgState = !cfg.exists() ? 0 : (cfg.isFile() ? 2 : 1);
        // Logic decides from these four inputs whether to install and whether to create the
        // config; nothing here overrides that.
        Logic.RetroArchSetup setup = Logic.retroArchSetup(signerRa != null, raPinMatch, retroarch, cfgState);
        line("RetroArch " + (signerRa != null ? "installed" : "NOT INSTALLED") + (retroarch ? " (running)" : "")
                + "; card " + "RetroArch_ra32.apk" + " " + (raPinMatch ? "is the pin" : "missing or not the pin")
                + "; retroarch.cfg " + (cfgState == 0 ? "MISSING" : "present"));
        if (setup.install) {
            String installResult = installCardApk("RetroArch_ra32.apk", raCard, RA);
            // Any install result that does not start with INSTALLED ends the run before the config
            // is touched.
            if (!installResult.startsWith("INSTALLED"))
                throw new Stop("RetroArch install did not finish: " + installResult);
        }
        if (setup.createCfg) {
            // The config and its .part file must already be canonical paths, so a symlinked or
            // indirect path stops the run before anything is written.
            for (File part : new File[]{ cfg, new File(cfg.getPath() + ".part") })
                if (!part.getCanonicalPath().equals(part.getPath()))
                    throw new Stop(part + " resolves to " + part.getCanonicalPath() + "; nothing written");
            // An empty config, never a guessed one.
            replace(cfg, null, "");
            line("Seeded an empty /storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg.");
        }
        sum("RetroArch: " + (setup.install ? "installed from the card" : (signerRa != null ? "already installed" : "NOT INSTALLED"))
                + (setup.createCfg ? "; empty config seeded" : ""));
    }

    /**
     * Checks every SF2 P1 dependency (card P2Bridge, installed P2Bridge, installed RetroArch and
     * its config) before anything is written, and returns the plan the later steps follow.
     */
    private Sf2RunPlan sf2Preflight(String key) throws Exception {
        // Keys other than SF2 still get a plan, built from fixed inputs and with no config text.
        if (!"SF2".equals(key)) {
            line("Sonic: SF2 P1 convergence is not applicable.");
            return new Sf2RunPlan(Logic.sf2Convergence(key, true, true, true,
                    -1L, Logic.CFG_READABLE, false, false, true, true), null);
        }
        PackageManager pm = getPackageManager();
        File bridge = new File(cardRoot, "BASECASE/P2Bridge.apk");
        PackageInfo card = bridge.isFile()
                ? pm.getPackageArchiveInfo(bridge.getPath(), PackageManager.GET_SIGNATURES) : null;
        // The hash is taken whenever the file exists, even if the package manager cannot parse it.
        String cardSha = bridge.isFile() ? sha256(bridge) : "(missing)";
        String cardPackage = card == null ? "(unreadable)" : card.packageName;
        String cardSigner = card == null ? "(none)" : signer(card.signatures).trim();
        long cardVersion = card == null ? -1 : card.getLongVersionCode();
        // All four checks must pass: allowed pin, versionCode exactly 10, and approved signer. For
        // example, a card APK with the pinned hash but versionCode 9 reports MISMATCH.
        boolean cardMatch = card != null
                && Logic.allowed("P2Bridge.apk", cardPackage, cardSha).equals("OK")
                && cardVersion == Logic.P2BRIDGE_VERSION_CODE
                && Logic.signerOk(P2, cardSigner);
        line("SF2 preflight card P2Bridge.apk: package " + cardPackage
                + ", versionCode " + cardVersion + ", sha256 " + cardSha + ", signer " + cardSigner
                + ": " + (cardMatch ? "MATCH" : "MISMATCH"));

        BridgeState installed = bridgeState();
        line("SF2 preflight installed P2Bridge: versionCode "
                + (installed.version < 0 ? "none" : installed.version)
                + ", signer " + (installed.signerCompatible ? "compatible" : "NOT COMPATIBLE")
                + ", exact pin " + (installed.pinned ? "MATCH" : "not installed/mismatch"));
        String raSigner = installedSigner(RA);
        boolean raKnown = raSigner != null;
        // A RetroArch that is not installed counts as signer-compatible, since there is no signer
        // to reject.
        boolean raSignerOk = !raKnown || Logic.signerOk(RA, raSigner);
        line("SF2 preflight installed RetroArch: " + (raKnown ? "installed" : "NOT INSTALLED")
                + ", signer " + (raSignerOk ? "compatible/not applicable" : "NOT COMPATIBLE"));
        File cfg = new File(RA_CFG);
        int cfgState = !cfg.exists() ? Logic.CFG_MISSING
                : cfg.isFile() ? Logic.CFG_READABLE : Logic.CFG_UNREADABLE;
        String cfgText = null;
        if (cfgState == Logic.CFG_READABLE) {
            // A read failure lowers the state to unreadable, so bindsMatch below stays false.
            try { cfgText = read(cfg); } catch (IOException e) { cfgState = Logic.CFG_UNREADABLE; }
        }
        boolean bindsMatch = cfgState == Logic.CFG_READABLE && Logic.sf2BindsMatch(cfgText);
        line("SF2 preflight RetroArch cfg: "
                + (cfgState == Logic.CFG_MISSING ? "MISSING"
                : cfgState == Logic.CFG_UNREADABLE ? "UNREADABLE" : "readable")
                + ", 0.6.3 P1 binds " + (bindsMatch ? "MATCH" : "not yet matched"));
        // The first two boolean inputs are fixed to true for SF2; every block or go-ahead comes
        // from this single decision.
        Logic.Sf2Convergence decision = Logic.sf2Convergence(key, true, cardMatch,
                installed.signerCompatible, installed.version, cfgState, bindsMatch,
                installed.pinned, raKnown, raSignerOk);
        if (!decision.proceed) {
            String blocked = decision.blocked;
            // Only this exact signer message is rewritten to name the installed signer; raSigner
            // is non-null here because raSignerOk can be false only when RetroArch is installed.
            if (!raSignerOk && "SF2 P1 upgrade NOT FINISHED: installed RetroArch signer is not compatible".equals(blocked))
                blocked = "SF2 P1 upgrade NOT FINISHED: com.retroarch.ra32 is installed with signer " + raSigner.trim()
                        + ", not the approved one; not touched";
            // The not-finished report is written before Stop, so it is recorded even though the
            // run ends.
            reportSf2NotFinished(blocked);
            throw new Stop(blocked);
        }
        line("SF2 P1 convergence preflight: READY; binds "
                + (decision.writeBinds ? "will be written" : "already match")
                + "; P2Bridge " + (decision.installBridge ? "will install 0.6.3" : "already exact 0.6.3"));
        // Keeps the config text the decision was based on; convergeSf2Binds edits and replaces
        // that text without reading the file again first.
        return new Sf2RunPlan(decision, cfgText);
    }

    /**
     * Writes the SF2 P1 binds into RetroArch's config when the preflight plan says so, syncs the
     * config directory before a pending P2Bridge install, and verifies the result.
     */
    private void convergeSf2Binds(String key) throws Exception {
        if (!"SF2".equals(key)) { line("Sonic: no SF2 P1 bind write."); return; }
        // Refuses to write when the preflight has not run or did not clear the run.
        if (sf2RunPlan == null || !sf2RunPlan.decision.proceed) {
            throw new Stop("SF2 P1 preflight was not completed");
        }
        // Checked again at write time, because RetroArch may have been opened since the preflight.
        if (keptOpen || retroArchRunning()) {
            reportSf2NotFinished("SF2 P1 upgrade NOT FINISHED: RetroArch is open");
            throw new Stop("SF2 P1 upgrade NOT FINISHED: RetroArch is open");
        }
        File cfg = new File(RA_CFG);
        for (File p : new File[]{ cfg, new File(cfg.getPath() + ".part") })
            if (!p.getCanonicalPath().equals(p.getPath()))
                throw new Stop(p + " resolves to " + p.getCanonicalPath() + "; nothing written");
        if (sf2RunPlan.decision.writeBinds) {
            // The edit is built from the preflight text, so the replace is made against what the
            // decision saw.
            Logic.Edit edit = Logic.sf2ConvergenceEdit(sf2RunPlan.cfgText);
            for (String c : edit.changes) line("  " + c);
            replace(cfg, sf2RunPlan.cfgText, edit.text);
        } else {
            line("SF2 P1 convergence binds already match; no write.");
        }
        // The directory is synced only when a P2Bridge install is pending, so the written binds
        // are on disk before that install.
        if (sf2RunPlan.decision.installBridge) {
            try {
                fsyncDirectory(cfg.getParentFile());
                sf2RunPlan.bindDirectorySynced = true;
                line("SF2 P1 convergence config directory sync: VERIFIED before pending P2Bridge install.");
            } catch (Exception syncFailure) {
                reportSf2NotFinished("SF2 P1 upgrade NOT FINISHED: RetroArch config directory was not synced; P2Bridge was not installed");
                throw new Stop("SF2 P1 upgrade NOT FINISHED: RetroArch config directory was not synced; P2Bridge was not installed");
            }
        }
        // Reads the file back to verify it; on failure the newly written content stays in place.
        if (!Logic.sf2BindsMatch(read(cfg))) {
            throw new Stop("SF2 P1 convergence bind verification failed; old binds were not restored");
        }
        // Refreshes the plan text to what is now on disk for any step that uses it afterwards.
        sf2RunPlan.cfgText = read(cfg);
        line("SF2 P1 convergence settings VERIFIED: Virtual keyboard, native digital binds masked, menu swap and touch pointer off.");
        sum("SF2 P1 binds: verified before P2Bridge install");
    }

    // Installs the card's pinned APKs in order, each after its sha256 and
    // signer checks.
    private void installs(String mode) throws Exception {
        File directory = new File(cardRoot, "BASECASE");
        PackageManager manager = getPackageManager();
        int installed = 0;
        int prompted = 0;
        int failed = 0;
        int skipped = 0;
        // Names are taken in Logic.installOrder() order; each name's package comes from the first
        // element of its Logic.ALLOWED entry, and the installed signer is read before the card
        // file is looked at.
        for (String name : Logic.installOrder()) {
            String packageName = Logic.ALLOWED.get(name)[0];
            final String currentSigner = installedSigner(packageName);
            // A null signer is treated as not installed, giving -1 so Logic.preInstall sees
            // absence without a getPackageInfo call that would throw NameNotFoundException.
            long installedVersion = currentSigner == null
                    ? -1L
                    : manager.getPackageInfo(packageName, 0).getLongVersionCode();
            String preMode = Logic.preInstall(name, installedVersion,
                    currentSigner);
            // STOP means another signer holds the package name; throwing instead of skipping also
            // ends every later install in the order.
            if (preMode.equals("STOP")) {
                throw new Stop(packageName + " is installed with signer "
                        + currentSigner.trim() + ", not the approved one; not touched");
            }
            // Any mode other than CHECK, KEEP for example, leaves the installed package alone and
            // adds to none of the totals.
            if (!preMode.equals("CHECK")) {
                line(name + ": installed version " + installedVersion + ", signer "
                        + currentSigner.trim() + ": " + preMode
                        + (preMode.equals("KEEP") ? " (not the pinned 416)" : "")
                        + "; installed only when absent, not touched");
                continue;
            }
            File file = new File(directory, name);
            if (!file.isFile()) {
                line(name + ": not on the card");
                skipped++;
                continue;
            }
            // A null archive means Android could not parse the file; the name then reaches
            // Logic.allowed as the package "(unreadable)".
            PackageInfo archive = manager.getPackageArchiveInfo(file.getPath(), 0);
            String sha = sha256(file);
            String packageOnCard = archive == null
                    ? "(unreadable)" : archive.packageName;
            String verdict = Logic.allowed(name, packageOnCard, sha);
            line(name + ": " + packageOnCard
                    + (archive == null ? "" : " v" + archive.versionName
                    + " (" + archive.getLongVersionCode() + ")")
                    + ", sha256 " + sha + ", " + verdict);
            // Only the verdict "OK" goes on; any other verdict counts as skipped.
            if (!verdict.equals("OK")) {
                line("  not installed");
                skipped++;
                continue;
            }
            // The decision reads the installed version of the package the archive
            // really holds, never the filename.
            long current;
            try {
                current = manager.getPackageInfo(packageOnCard, 0).getLongVersionCode();
            } catch (PackageManager.NameNotFoundException notInstalled) {
                current = -1;
            }
            String decision;
            // For the bridge in SF2 mode the decision comes from sf2RunPlan, not from version
            // codes: installBridge false counts as skipped, and an unsynced config directory ends
            // the run before anything is installed.
            if (packageOnCard.equals(P2) && "SF2".equals(mode)) {
                if (!sf2RunPlan.decision.installBridge) {
                    line("  installed exact 0.6.3 pin: ALREADY");
                    skipped++;
                    continue;
                }
                if (!sf2RunPlan.bindDirectorySynced) {
                    reportSf2NotFinished("SF2 P1 upgrade NOT FINISHED: RetroArch config directory was not synced; P2Bridge was not installed");
                    throw new Stop("SF2 P1 upgrade NOT FINISHED: RetroArch config directory was not synced; P2Bridge was not installed");
                }
                decision = "INSTALL";
            } else {
                // Logic.install compares the installed version code, -1 when absent, with the
                // archive's; only "INSTALL" goes on to the RetroArch checks and the install.
                decision = Logic.install(current, archive.getLongVersionCode());
            }
            line("  installed version " + (current < 0 ? "none" : current)
                    + ": " + decision);
            if (!decision.equals("INSTALL")) {
                continue;
            }
            // keptOpen is set by closeRetroArch when the close was declined, so RetroArch is not
            // updated after that answer.
            if (packageOnCard.equals(RA) && keptOpen) {
                // Left open this run: RetroArch is not updated.
                line("  deferred: RetroArch was left open this run.");
                skipped++;
                continue;
            }
            if (packageOnCard.equals(RA) && retroArchRunning()) {
                // Do not update RetroArch while it runs.
                line("  deferred: RetroArch is running. Main Menu > Quit RetroArch, then run BaseCase again.");
                skipped++;
                continue;
            }
            // Outcomes start with INSTALLED or FAILED here; an UNRESOLVED outcome never returns,
            // because installCardApk throws Stop on it.
            String outcome = installCardApk(name, file, packageOnCard);
            if (packageOnCard.equals(P2) && "SF2".equals(mode)) {
                // Further attempts replace the outcome, so only the last attempt's result is
                // counted.
                outcome = retrySf2Bridge(name, file, outcome);
            }
            if (outcome.contains("(prompted)")) {
                prompted++;
            }
            // Any outcome not starting with INSTALLED, including sessions abandoned before commit,
            // counts as failed.
            if (outcome.startsWith("INSTALLED")) {
                installed++;
            } else {
                failed++;
            }
        }
        // Checked after the loop whatever happened inside it, so an SF2 run also ends here when
        // the bridge was skipped, deferred or failed and the pin is still missing.
        if ("SF2".equals(mode) && !bridgeState().pinned) {
            reportSf2NotFinished("SF2 P1 upgrade NOT FINISHED: P2Bridge 0.6.3 install did not complete");
            throw new Stop("SF2 P1 upgrade NOT FINISHED: P2Bridge 0.6.3 install did not complete");
        }
        // Only failures mark the run NOT FINISHED; skipped and kept entries do not.
        if (failed > 0) {
            requiredStepFailed = true;
        }
        sum("Installs: " + installed + " installed (" + prompted + " prompted), "
                + failed + " failed, " + skipped + " skipped");
    }

    /** Installs one card APK after matching it to the signed release manifest and staging it. */
    private String installCardApk(String card, File source, String packageOnCard)
            throws Exception {
        // The allowlist hash must equal the hash the admitted manifest lists under "BASECASE/"
        // plus the card name; with no admitted manifest the comparison is against null, which a
        // non-null String never equals, so the install is refused.
        String expectedSha = Logic.ALLOWED.get(card)[1];
        if (!expectedSha.equals(admittedManifest == null
                ? null
                : admittedManifest.files.get("BASECASE/" + card))) {
            throw new Stop(card + " is not signed in RELEASE.txt or does not match pinned allowlist");
        }
        File workDirectory = new File(getCacheDir(), "v03-stage");
        if (!workDirectory.isDirectory() && !workDirectory.mkdirs()) {
            throw new Stop("cannot create staging dir");
        }
        // The staged file returned by ReleaseStage.stageVerified, not the card file, is what
        // install streams into the session.
        File staged = ReleaseStage.stageVerified(source, workDirectory, expectedSha,
                268435456L);
        String outcome;
        try {
            outcome = install(staged, expectedSha, packageOnCard);
        } finally {
            // The staged copy is deleted whether install returns or throws; a failed delete is
            // ignored so it cannot hide the outcome.
            try { Files.deleteIfExists(staged.toPath()); } catch (IOException ignored) {}
        }
        line("  " + outcome);
        // The signer is read again after installing; an INSTALLED outcome with a missing or
        // unapproved signer ends the run.
        String signerAfter = installedSigner(packageOnCard);
        if (outcome.startsWith("INSTALLED")
                && (signerAfter == null || !Logic.signerOk(packageOnCard, signerAfter))) {
            throw new Stop(packageOnCard + " installed but its signer is "
                    + signerAfter + "; check it before going on");
        }
        // UNRESOLVED ends the run here; install keeps the pending-session record for that outcome
        // so a later run can reconcile it.
        if (outcome.startsWith("UNRESOLVED")) {
            sum("Installs: " + card + " unresolved");
            throw new Stop(card + " install has no result; check Settings > Apps, then run BaseCase again");
        }
        // The report is saved after every card install; if the card cannot be written, the run
        // stops.
        if (!save()) {
            throw new Stop("Report: cannot save to the card after installing " + card);
        }
        return outcome;
    }

    /** Reconciles and reinstalls while the exact 0.6.3 bridge pin is still missing. */
    private String retrySf2Bridge(String card, File source, String outcome) throws Exception {
        // Attempt 1 is the caller's own install, so the first message reads 1/3;
        // Logic.sf2BridgeNext decides from the attempt number and the pinned flag. Example:
        // attempt 1 with no pin gives RETRY, sessions are reconciled, the bridge is installed
        // again, and the next check uses attempt 2.
        int attempt = 1;
        while (Logic.sf2BridgeNext(attempt, bridgeState().pinned)
                == Logic.Sf2BridgeNext.RETRY) {
            line("  SF2 P2Bridge attempt " + attempt
                    + "/3 did not leave the exact 0.6.3 pin installed; reconciling and installing again.");
            reconcileInstallSessions();
            outcome = installCardApk(card, source, P2);
            attempt++;
        }
        return outcome;
    }

    // One confirmed install: stream the verified, already-staged bytes into a
    // session, then hand the commit prompt to the user.
    private String install(File file, String expectedSha,
                                  String packageName) throws Exception {
        // The session is created before anything is written; any exception up to the commit
        // abandons it and clears the pending record.
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = null;
        try {
            session = installer.openSession(sessionId);
            // Writes one entry named base.apk sized to the staged file, and streams no more than
            // that size; streamVerified returning false means the streamed bytes did not hash to
            // the pin.
            try (OutputStream output = session.openWrite("base.apk", 0, file.length())) {
                if (!ReleaseStage.streamVerified(file, output, expectedSha, file.length())) {
                    session.abandon();
                    return "FAILED: streamed bytes do not match the pin; abandoned";
                }
                session.fsync(output);   // trust no writeback before commit
            }
            // On this early return the pending record has not been saved yet, so only the session
            // needs abandoning.
            if (packageName.equals(RA)
                    && retroArchRunning()) {
                // Late check before the commit: if RetroArch has started since
                // the earlier check, do not show a confirm-install prompt behind it.
                session.abandon();
                return "FAILED: RetroArch started; abandoned before commit";
            }
            // Old result intents are dropped before the commit so none from an earlier session is
            // waiting; await also matches the session id.
            results.clear();
            // The session id is saved before the commit so a later run can find it if no result
            // arrives; without that record the session is abandoned and never committed.
            if (!ReleaseStore.savePendingSession(this, sessionId, packageName)) {
                session.abandon();
                return "FAILED: could not persist pending install session; abandoned";
            }
            // The session id is the request code, so each session gets its own PendingIntent to
            // InstallResultReceiver.
            PendingIntent result = PendingIntent.getBroadcast(this, sessionId,
                    new Intent(this, InstallResultReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(result.getIntentSender());
        } catch (Exception e) {
            // openSession may have failed, so the session is abandoned through the installer by id
            // when no Session object exists.
            try {
                if (session != null) session.abandon();
                else installer.abandonSession(sessionId);
            } catch (Exception closeFailure) {
                // Do not hide the original install-path failure.
            }
            ReleaseStore.clearPendingSession(this);
            throw e;
        } finally {
            // The session handle is closed on every path; the commit already handed the session to
            // the installer.
            if (session != null) {
                try { session.close(); } catch (Exception ignored) {}
            }
        }
        try {
            String outcome = await(sessionId);
            // An UNRESOLVED outcome keeps the saved pending session; every resolved outcome clears
            // it.
            if (!outcome.startsWith("UNRESOLVED")) ReleaseStore.clearPendingSession(this);
            return outcome;
        } catch (Stop pending) {
            throw pending;
        } catch (Exception e) {
            // Any failure after commit leaves the outcome unknown; it is never
            // treated as a success.
            throw new Stop("install outcome unknown after commit (" + e
                    + "); run BaseCase again to reconcile");
        }
    }

    /**
     * Polls one second at a time until 300000 ms of elapsedRealtime have passed, which the
     * UNRESOLVED text reports as 5 min.
     */
    private String await(int sessionId) throws Exception {
        boolean prompted = false;
        long deadline = SystemClock.elapsedRealtime() + 300000L;
        while (SystemClock.elapsedRealtime() < deadline) {
            Intent result = results.poll(1, TimeUnit.SECONDS);
            // Results for other session ids are taken off the queue and dropped.
            if (result == null
                    || result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) {
                continue;
            }
            // A result without a status counts as STATUS_FAILURE.
            int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            // A confirm request is not the final status: the report is saved, Android's confirm
            // screen is started in a new task, and waiting goes on for the same session.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                line("  Android asks for a confirm tap (prompted): press Install on the screen.");
                if (!save()) {
                    // Without a saved report there is no record of the prompt;
                    // do not show it.
                    throw new Stop("Report: cannot save the prompt to the card; confirm screen not shown");
                }
                Intent prompt = result.getParcelableExtra(Intent.EXTRA_INTENT);
                if (prompt != null) startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                prompted = true;
                continue;
            }
            // Example: STATUS_SUCCESS after a confirm tap gives "INSTALLED (prompted)"; a
            // STATUS_FAILURE result with no prompt gives "FAILED (no prompt): status " followed by
            // the code and Android's status message.
            return (status == PackageInstaller.STATUS_SUCCESS
                    ? "INSTALLED"
                    : "FAILED")
                    + (prompted ? " (prompted)" : " (no prompt)")
                    + (status == PackageInstaller.STATUS_SUCCESS ? ""
                    : ": status " + status + " "
                    + result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
        return "UNRESOLVED: no result within 5 min"
                + (prompted ? " (prompted)" : "");
    }

    // ANDROIDPORTS.

    private void androidPorts() throws Exception {
        File folder = new File(cardRoot, "ANDROIDPORTS");
        if (!folder.isDirectory()) {
            line("Android ports: no ANDROIDPORTS/ folder on card.");
            sum("Android ports: none on card");
            return;
        }
        // Gather what is installed now, by package.
        List<String> present = new ArrayList<>();
        Map<String, Long> installed = new LinkedHashMap<>();
        // Only catalog ports whose file is on the card are listed; the map holds installed version
        // codes by package for those ports alone.
        for (AndroidPorts.PortSpec spec : AndroidPorts.CATALOG) {
            if (!new File(folder, spec.fileName).isFile()) continue;
            present.add(spec.fileName);
            try {
                installed.put(spec.packageName,
                        getPackageManager().getPackageInfo(spec.packageName, 0).getLongVersionCode());
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // not installed: absent from the map
            }
        }
        int installedCount = 0;
        int already = 0;
        int skipped = 0;
        int failed = 0;
        // The first plan uses free internal space sampled once at the start.
        for (AndroidPorts.PlanEntry entry : AndroidPorts.plan(
                new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes(),
                present, installed)) {
            AndroidPorts.PortSpec spec = entry.spec;
            if ("ALREADY".equals(entry.action)) {
                already++;
                line("Port " + spec.displayName + ": already installed (vc "
                        + installed.get(spec.packageName) + ")");
                continue;
            }
            // Re-plan this one port against a fresh free-space sample before installing.
            long freeNow = new StatFs(Environment.getDataDirectory().getPath())
                    .getAvailableBytes();
            File staged = new File(folder, spec.fileName);
            List<AndroidPorts.PlanEntry> secondPlan = AndroidPorts.plan(freeNow,
                    Collections.singletonList(spec.fileName), installed);
            // The port is skipped when the one-port plan no longer says INSTALL or the real file
            // length does not fit in the free space.
            if (secondPlan.isEmpty() || !"INSTALL".equals(secondPlan.get(0).action)
                    || !AndroidPorts.hasEnoughSpace(freeNow, staged.length())) {
                skipped++;
                // Sizes are printed in whole MB by integer division, so 524288000 free bytes
                // prints as 500; the requirement uses the larger of the catalog size and the
                // file's length.
                line("Port " + spec.displayName + ": SKIPPED (low internal space: "
                        + (freeNow / (1024 * 1024)) + " MB free; needs "
                        + (AndroidPorts.requiredBytes(Math.max(spec.apkBytes,
                        staged.length())) / (1024 * 1024)) + " MB)");
                continue;
            }
            // Ports are streamed from the card file and checked against the catalog sha256.
            String outcome = install(staged, spec.sha256, spec.packageName);
            line("Port " + spec.displayName + ": " + outcome);
            if (outcome.startsWith("INSTALLED")) {
                installedCount++;
                // Recording the new version code keeps later plans in this loop consistent with
                // the installed state.
                installed.put(spec.packageName, spec.versionCode);
            } else if (outcome.startsWith("UNRESOLVED")) {
                // An UNRESOLVED session still has a saved pending record, so no further port
                // session is started this run.
                failed++;
                line("Android ports: stopping remaining port installs until pending session settles.");
                break;
            } else {
                failed++;
            }
        }
        if (installedCount > 0 || already > 0) {
            line("Installed Android ports appear automatically in Daijisho > Apps tab.");
        }
        sum("Android ports: " + installedCount + " installed, " + already
                + " already, " + skipped + " skipped (space), " + failed + " failed");
        // Set only when the loop completes; a Stop thrown above leaves the earlier value.
        portsSkippedForSpace = skipped;
    }

    // Pinned RetroArch cores: report-only verdict plus the install recipe.
    private void core() throws Exception {
        Map<String, String> verdicts = new LinkedHashMap<>();
        List<String> ok = new ArrayList<>();
        // A core file is hashed only when it is on the card; otherwise Logic.coreVerdict receives
        // null.
        for (String file : Logic.corePins().keySet()) {
            File candidate = new File(cardRoot, "BASECASE/" + file);
            String verdict = Logic.coreVerdict(file,
                    candidate.isFile() ? sha256(candidate) : null);
            verdicts.put(file, verdict);
            line(Logic.coreLine(file, verdict));
            if (verdict.equals("OK")) {
                ok.add(file);
            }
        }
        String summary = Logic.coreSummary(verdicts);
        line("Pinned cores on the card (BASECASE): " + summary);
        line("BaseCase cannot see or install RetroArch cores (RetroArch's private folder).");
        // Only cores whose verdict is OK are offered in the menu instructions.
        if (!ok.isEmpty()) {
            line("Once per cab, for each core not yet installed, in RetroArch: Main Menu > Load Core"
                    + " > Install or Restore a Core > the card > BASECASE"
                    + " > <core>: " + String.join(", ", ok));
        }
        sum("RetroArch cores: " + summary + "; Marta's menu step (see report)");
    }

    // RetroArch: questioned close.

    // RetroArch processes, one line each, for the report.
    private List<String> retroArchProcesses() {
        List<String> found = new ArrayList<>();
        ActivityManager manager = (ActivityManager)
                getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes
                = manager.getRunningAppProcesses();
        // A null list yields one placeholder line, so the result is never empty when the list
        // cannot be read, and forceStopRetroArch then treats RetroArch as still running.
        if (processes == null) {
            found.add("(process list unavailable)");
            return found;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (Logic.isRetroArch(process.processName)) {
                found.add("pid " + process.pid + " importance " + process.importance
                        + " " + process.processName
                        + " reason " + process.importanceReasonCode
                        + " " + process.importanceReasonComponent
                        + " pid " + process.importanceReasonPid);
            }
        }
        return found;
    }

    private void closeRetroArch() throws Exception {
        if (!retroArchRunning()) {
            line("RetroArch is not running.");
            return;
        }
        // Check the installed RetroArch signer before asking to close it.
        String signer = installedSigner(RA);
        // A null signer passes this check, but forceStopRetroArch refuses to stop without an
        // approved signer.
        if (signer != null && !Logic.signerOk(RA, signer)) {
            throw new Stop("com.retroarch.ra32 is installed with signer "
                    + signer.trim() + ", not the approved one; not touched");
        }
        // Only a declined or unanswered close sets keptOpen; a yes or a RetroArch that quit by
        // itself lets its update go ahead.
        if (askAndCloseRetroArch()) {
            sum("RetroArch: closed on request");
        } else {
            keptOpen = true;
            sum("RetroArch: left open (its update and config are skipped this run)");
        }
    }

    // Ask to close and, on a yes, force-stop RetroArch. Returns whether it is
    // closed. A reappearance after one yes is closed without asking again.
    private boolean askAndCloseRetroArch() throws Exception {
        // After one yes in this run, a RetroArch that reappears is force-stopped at once and the
        // process list is recorded.
        if (closeYes) {
            record("RetroArch is open again: " + retroArchProcesses());
            line("  RetroArch reappeared; closed again without asking (yes given earlier this run).");
            forceStopRetroArch();
            return true;
        }
        record("RetroArch is open: " + retroArchProcesses());
        // The report is saved before the question so the open RetroArch is on record whatever
        // happens next.
        if (!save()) {
            throw new Stop("Report: cannot save to the card before asking");
        }
        // The last argument is a check that RetroArch is gone.
        boolean answered = askHoldConfirm("RetroArch is open. Close it to finish setup? (or quit the game yourself)\nUnsaved RetroArch menu changes and unsaved game progress are lost.",
                "YES (close RetroArch)", "NO (leave it open)", 120000L,
                () -> !retroArchRunning());
        // RetroArch is checked again after the question because it may have been quit by hand
        // while the question was open.
        if (!retroArchRunning()) {
            // Closed meanwhile: whatever was answered does not matter now.
            line("  RetroArch closed; continuing setup.");
            return true;
        }
        if (!answered) {
            line("  Not closed (answered no or no answer).");
            return false;
        }
        closeYes = true;
        forceStopRetroArch();
        return true;
    }

    private void forceStopRetroArch() throws Exception {
        // Re-check the signer and the uid right before force-stopping.
        final String signer;
        final int runtimeUid;
        // Any Throwable from either lookup, including a missing package, ends the run without
        // stopping anything.
        try {
            signer = installedSigner(RA);
            runtimeUid = getPackageManager().getPackageUid(RA, 0);   // current user only
        } catch (Throwable signatureFailure) {
            // Without a signer and a uid there is no stop.
            throw new Stop("RetroArch signer/uid lookup failed (" + signatureFailure
                    + "); not stopped");
        }
        if (signer == null || !Logic.signerOk(RA, signer)) {
            throw new Stop("com.retroarch.ra32 signer check failed before force-stop; not stopped");
        }
        // Refuses the system uid and every uid below FIRST_APPLICATION_UID.
        if (runtimeUid == Process.SYSTEM_UID || runtimeUid < Process.FIRST_APPLICATION_UID) {
            // Only an app uid is force-stopped.
            throw new Stop("com.retroarch.ra32 runtime uid " + runtimeUid
                    + " is not an app uid; refusing force-stop");
        }
        ActivityManager manager = (ActivityManager)
                getSystemService(ACTIVITY_SERVICE);
        stopRaPackage(manager);
        // Waits up to 5 s, checking every 200 ms, for the processes to go.
        long deadline = SystemClock.elapsedRealtime() + 5000L;
        while (retroArchRunning() && SystemClock.elapsedRealtime() < deadline) {
            Thread.sleep(200L);
        }
        List<String> after = retroArchProcesses();
        line("  Force-stopped RetroArch; processes now: "
                + (after.isEmpty() ? "none" : after));
        if (!after.isEmpty()) {
            // A surviving process means the close failed.
            throw new Stop("RetroArch did not close; nothing written");
        }
    }

    /**
     * Static and package-private; any reflection failure propagates to the caller as
     * ReflectiveOperationException.
     */
    static void stopRaPackage(ActivityManager manager)
            throws ReflectiveOperationException {
        // forceStopPackage is not public API, so it is called through reflection.
        Class<?>[] types = { String.class };
        ActivityManager.class.getMethod("forceStopPackage", types)
                .invoke(manager, RA);
    }

    // Whether any RetroArch process is running.
    private boolean retroArchRunning() {
        ActivityManager manager = (ActivityManager)
                getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes
                = manager.getRunningAppProcesses();
        // Returning true on a null list makes callers defer the RetroArch update and ask before
        // closing.
        if (processes == null) {
            // An unreadable process list is not proof that RetroArch is closed.
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (Logic.isRetroArch(process.processName)) {
                return true;
            }
        }
        return false;
    }

    // Self-test: runs only when the card holds SelfTestLauncher.MANIFEST; one table row per launch.
    private void selfTest() throws Exception {
        if (!new File(cardRoot, SelfTestLauncher.MANIFEST).isFile()) {
            line("Self-test: no " + SelfTestLauncher.MANIFEST + " on the card.");
            return;
        }
        String table = SelfTestLauncher.run(cardRoot.toPath(), new File(RA_CFG).toPath(),
                new File(RA_LOG).toPath(), new RetroArchRun(this));
        String[] rows = table.split("\n");
        for (String row : rows) line(row);
        sum("Self-test: " + (rows.length - 1) + " launch(es), see report");
    }

    // retroarch.log under the log_dir that Logic's config sets (log_to_file_timestamp false).
    static final String RA_LOG = "/storage/emulated/0/RetroArch/logs/retroarch.log";

    /**
     * The program's RetroArch for the self-test: starts the launch's activity with its extras,
     * waits up to 30 s for a RetroArch process to appear and then until none is left.
     */
    static final class RetroArchRun implements SelfTestLauncher.RetroArch {
        private final Context context;

        RetroArchRun(Context context) {
            this.context = context;
        }

        @Override
        public void launchAndWait(SelfTestLauncher.Launch launch)
                throws IOException, InterruptedException {
            Intent intent = new Intent().setClassName(launch.packageName, launch.activityName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            for (Map.Entry<String, String> extra : launch.extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                throw new IOException("RetroArch not installed", e);
            }
            long deadline = SystemClock.elapsedRealtime() + 30000L;
            while (!running() && SystemClock.elapsedRealtime() < deadline) Thread.sleep(200L);
            while (running()) Thread.sleep(200L);
        }

        private boolean running() {
            List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager)
                    context.getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses();
            if (processes == null) return false;
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (Logic.isRetroArch(process.processName)) return true;
            }
            return false;
        }
    }

    // Helpers.

    private static String read(File file) throws IOException {
        // ISO_8859_1 maps each byte to one char, so any file content decodes without error or
        // loss.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

	// ── Setup flow ───────────────────────────────────────────────

	/** Writes retroarch.cfg's settings for the profile, the core aspect overrides and the FBNeo override. */
	private void config(final String profile, final boolean touchOverlay) throws Exception {
		final File cfgFile = new File(RA_CFG);
		// The user is asked only once: after one refusal keptOpen stays true, and both this step
		// and closedForWrite() skip without asking again.
		if (!keptOpen && retroArchRunning() && !askAndCloseRetroArch()) {
			keptOpen = true;
		}
		// Also covers a keptOpen set by an earlier step, so the step is marked failed without
		// prompting.
		if (keptOpen) {
			requiredStepFailed = true;
			sum("RetroArch config: NOT WRITTEN (RetroArch left open)");
			return;
		}
		final boolean present = cfgFile.isFile();
		// A null oldConfig means there is no file. write() then edits from an empty base, so every
		// wanted setting counts as a change.
		final String oldConfig = present ? read(cfgFile) : null;
		if (oldConfig == null) {
			line("/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg is absent: a new one with only the Port 2 binds and the cab defaults (touch overlay off) is written; RetroArch fills in the rest at its next start.");
		}
		// The folder comes from the existing file's rgui_config_directory. With no file,
		// Logic.configFolder receives null.
		final String folderPath = Logic.configFolder(oldConfig == null ? null : Logic.utf8(Logic.value(oldConfig, "rgui_config_directory")));
		final File fbnOut = folderPath == null ? null : new File(folderPath, "FinalBurn Neo/FinalBurn Neo.cfg");
		// The override path must pass Logic.overrideAllowed, so a folder outside the allowed tree
		// aborts the step before retroarch.cfg is touched.
		if (fbnOut == null || !Logic.overrideAllowed(fbnOut.getPath())) {
			throw new Stop("RetroArch's config folder is '" + folderPath + "', not /storage/emulated/0/RetroArch/config/; nothing written");
		}
		// Each target and its .part staging file must already be in canonical form. A path through
		// a symbolic link or with ".." segments canonicalises differently and aborts the step
		// before any write.
		for (final File file : new File[]{ cfgFile, new File(cfgFile.getPath() + ".part"), fbnOut, new File(fbnOut.getPath() + ".part") }) {
			if (file.getCanonicalPath().equals(file.getPath())) {
				continue;
			}
			throw new Stop(file + " resolves to " + file.getCanonicalPath() + "; nothing written");
		}
		// The fill-screen choice from ReleaseStore goes to both the main config settings and the
		// core aspect overrides.
		final int changed = write(cfgFile, oldConfig, Logic.retroarchCfg(profile, touchOverlay, cab, ReleaseStore.isFillScreen(this)));
		applyCoreAspectOverrides(folderPath, ReleaseStore.isFillScreen(this));
		line("FBNeo override: " + fbnOut + (fbnOut.isFile() ? "" : " (new)"));
		// The current text becomes replace()'s expected content, so a change made to the override
		// during the run blocks the move.
		final String existing = fbnOut.isFile() ? read(fbnOut) : null;
		final boolean wrote = write(fbnOut, existing, Logic.fbneoOverride()) != 0;
		// Example: touchOverlay true and 7 changes gives "7 settings written (Port 2 binds, touch
		// overlay off, P1 keys)".
		sum("RetroArch config: " + (changed == 0 ? "already" : changed + " settings written (Port 2 binds, touch overlay off" + (touchOverlay ? ", P1 keys" : "") + ")") + "; FBNeo override " + (wrote ? "written" : "already"));
	}

	/**
	 * Applies a config edit, printing each change. Returns the change count; an edit with no
	 * changes writes nothing.
	 */
	private int write(final File cfg, final String old, final Map<String, String> wanted) throws Exception {
		// A missing file is edited from an empty base, while old itself, possibly null, goes to
		// replace() as the expected content.
		final String base = old == null ? "" : old;
		final Logic.Edit edit = Logic.edit(base, wanted);
		// With no changes there is no backup, no staging file and no RetroArch check.
		if (edit.changes.isEmpty()) {
			line(cfg.getName() + ": already set");
			return 0;
		}
		for (final String change : edit.changes) {
			line("  " + change);
		}
		replace(cfg, old, edit.text);
		return edit.changes.size();
	}

	/** Crash-safe, change-aware rewrite: temp file, fsync, recheck, atomic move; backup once first. */
	private void replace(final File file, final String expected, final String updated) throws Exception {
		// A file is copied only if no copy exists yet in backupDir/before. A later rewrite of the
		// same file therefore keeps the earliest copy, which holds the content from before any
		// rewrite.
		if (file.isFile() && backupDir != null) {
			final File backup = new File(backupDir, "before/" + Logic.backupName(file.getName()));
			if (!backup.exists()) {
				copy(file, backup);
			} else if (!backup.isFile()) {
				throw new IOException("backup path is not a file: " + backup);
			}
		}
		final File parent = file.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("cannot create " + parent);
		}
		// The temp file is staged beside the target, so the final move stays in one directory, as
		// an atomic rename needs.
		final File temp = new File(parent, file.getName() + ".part");
		try (FileOutputStream stream = new FileOutputStream(temp)) {
			// ISO-8859-1 turns each char in the range 0..255 into exactly one byte.
			stream.write(updated.getBytes(StandardCharsets.ISO_8859_1));
			// Syncing before the move means the renamed file never refers to data that is not yet
			// on storage.
			stream.getFD().sync();
		}
		boolean changed;
		try {
			// Rechecks after staging. With expected null the target must still be absent;
			// otherwise it must still be a file holding exactly the expected text. A read failure
			// counts as a change.
			changed = expected == null ? file.exists() : !(file.isFile() && read(file).equals(expected));
		} catch (final IOException e) {
			changed = true;
		}
		// Either condition discards the staged file and aborts, leaving the target as it was.
		if (retroArchRunning() || changed) {
			if (!temp.delete()) {
				line("  could not remove " + temp);
			}
			throw new Stop(file.getName() + " not written: RetroArch started or the file changed during the run");
		}
		// ATOMIC_MOVE with REPLACE_EXISTING swaps the content in one step, so a reader sees either
		// the old file or the new one, never a partial file.
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	private static void fsyncDirectory(final File target) throws Exception {
		final FileDescriptor descriptor = Os.open(target.getPath(), OsConstants.O_RDONLY, 0);
		try {
			Os.fsync(descriptor);
		} finally {
			Os.close(descriptor);
		}
	}

	// ── P2Bridge ─────────────────────────────────────────────────

	private boolean bridgeRunning() {
		final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Returns true at the first listed service from the bridge package; at most 200 running
		// services are examined.
		for (final ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(200)) {
			if (service.service.getPackageName().equals(P2)) {
				return true;
			}
		}
		return false;
	}

	/** Checks the SF2 pairing, then starts P2Bridge in mode B with the profile. */
	private void bridge(final String profile) throws Exception {
		// Only the SF2 profile checks the pinned bridge install and the Port 2 binds in
		// retroarch.cfg. For other profiles both inputs are false, and Logic.sf2Pair decides from
		// the profile alone.
		final boolean sf2 = "SF2".equals(profile);
		final boolean pinnedInstalled;
		final boolean bindsMatch;
		if (sf2) {
			pinnedInstalled = p2BridgePinnedInstalled();
			final File cfgFile = new File(RA_CFG);
			bindsMatch = cfgFile.isFile() && Logic.sf2BindsMatch(read(cfgFile));
		} else {
			pinnedInstalled = false;
			bindsMatch = false;
		}
		final Logic.Sf2Pair decision = Logic.sf2Pair(profile, pinnedInstalled, bindsMatch);
		// A refused pairing is reported and aborts the step before any start request.
		if (!decision.startBridge) {
			reportSf2NotFinished(decision.warning);
			throw new Stop(decision.warning);
		}
		sf2PairVerified = decision.verified;
		final long versionCode;
		// A missing package fails the step without throwing, so the steps after it still run.
		try {
			versionCode = getPackageManager().getPackageInfo(P2, 0).getLongVersionCode();
		} catch (final PackageManager.NameNotFoundException notInstalled) {
			requiredStepFailed = true;
			line("P2Bridge not installed.");
			sum("P2Bridge: NOT INSTALLED");
			return;
		}
		// Example: version code 4 prints both warnings, 5 prints only the autostart one, and 6 or
		// higher prints neither.
		if (versionCode < 5) {
			line("P2Bridge is versionCode " + versionCode + " (before v0.4): it ignores the profile; three buttons only.");
		}
		if (versionCode < 6) {
			line("P2Bridge is versionCode " + versionCode + " (before v0.5): autostart is not turned on; press T on P2Bridge.");
		}
		// Sampled before the start request, so the report can say "Start" or "Restart".
		final boolean wasRunning = bridgeRunning();
		startForegroundService(new Intent().setClassName(P2, "com.fenrodor.p2bridge.BridgeService")
				.putExtra("mode", "B").putExtra("profile", profile).putExtra("autostart", true));
		boolean answered = false;
		// Polls up to 12 times at 250 ms, about 3 s in all. answered holds the last check, so it
		// is true only if the service showed up in the list.
		for (int i = 0; i < 12 && !(answered = bridgeRunning()); i++) {
			Thread.sleep(250);
		}
		line((wasRunning ? "Restart" : "Start") + " requested: P2Bridge mode B, profile " + profile
				+ (versionCode < 5 ? " (not applied: old P2Bridge)" : "")
				+ (versionCode < 6 ? "" : ", autostart ON requested") + "; service " + (answered ? "listed" : "NOT listed")
				+ ". BaseCase cannot see whether it opened the controls; test P2 in RetroArch.");
		// An unlisted service marks the run failed even though the start request was sent.
		if (!answered) {
			requiredStepFailed = true;
		}
		sum("P2Bridge: " + (answered ? (wasRunning ? "restart" : "start") + " requested, mode B, profile " + profile
				+ (versionCode < 5 ? " NOT applied (old P2Bridge)" : "")
				+ (versionCode < 6 ? ", autostart NOT turned on (old P2Bridge)" : ", autostart ON requested") : "NOT running"));
		line("FINAL STEP (Robin): test Port 2 in RetroArch (Settings > Input > Port 2 Controls).");
		line("Check on P2Bridge's screen: \"Autostart at boot (mode B): ON\" and no \"NOT SAVED\" line.");
		sum("MANUAL: test Port 2 in RetroArch");
	}

	// ── Backups, overrides, BIOS ─────────────────────────────────

	/** Copies the files the next steps are about to touch. */
	private void backups() throws IOException {
		final File cfgFile = new File(RA_CFG);
		// Without retroarch.cfg no folder paths are known. Nothing is copied and the recorded
		// folders stay null, so the later override steps refuse to write.
		if (!cfgFile.isFile()) {
			line("No RetroArch config to read.");
			sum("Backups: none (no RetroArch config)");
			return;
		}
		final String config = read(cfgFile);
		copy(cfgFile, new File(backupDir, "retroarch.cfg"));
		// Running count of copied files, retroarch.cfg included; tree() adds to it.
		final int[] copied = { 1 };
		final String remapPath = Logic.utf8(Logic.value(config, "input_remapping_directory"));
		// A relative or unset remap path is reported and not copied.
		if (Remaps.absolute(remapPath)) {
			final File remapDir = new File(remapPath);
			// Listability is sampled before the copy. A missing folder counts as listable, since
			// there is nothing to copy, while an existing folder that cannot be listed is not
			// recorded as backed up.
			final boolean listable = !remapDir.exists() || remapDir.listFiles() != null;
			tree(remapDir, new File(backupDir, "remaps"), 0, copied, ".rmp");
			if (listable) {
				remapsBackedUpFrom = remapPath;
			} else {
				line("Cannot list " + remapPath + ": remaps not copied");
			}
		} else {
			final String shown = remapPath == null ? "(not set)" : "'" + remapPath + "'";
			line("input_remapping_directory is " + shown + ", not an absolute path: remaps not copied");
			sum("Backups: remaps NOT copied (input_remapping_directory " + shown + " is not an absolute path)");
		}
		// The override steps write only into a config folder whose .opt/.cfg files were copied here.
		final String configFolder = Logic.configFolder(Logic.utf8(Logic.value(config, "rgui_config_directory")));
		// A missing or unlistable config folder leaves optionsBackedUpFrom null, so
		// backedUpConfigFolder() later refuses every override write.
		if (configFolder != null && configFolder.startsWith("/")) {
			final boolean listable = new File(configFolder).listFiles() != null;
			// Only .opt and .cfg files are copied, into backupDir/config, where overrideTarget()
			// later looks for each core's copy.
			tree(new File(configFolder), new File(backupDir, "config"), 0, copied, ".opt", ".cfg");
			if (listable) {
				optionsBackedUpFrom = configFolder;
			}
		}
		line("Backed up " + copied[0] + " files to " + backupDir);
		sum("Backups: " + copied[0] + " files");
	}

	/** The input-lag overrides, only after backups() copied the config folder. */
	private void latencyOverrides() throws Exception {
		if (!closedForWrite()) {
			requiredStepFailed = true;
			line("RetroArch is open: no input-lag override written.");
			sum("Input-lag overrides: NOT WRITTEN (RetroArch open)");
			return;
		}
		final String root = backedUpConfigFolder("Input-lag overrides");
		if (root == null) {
			return;
		}
		// Every core's target is checked before any write. If one is refused, the method returns
		// having written nothing. LinkedHashMap keeps the order of CORES.
		final Map<String, String> existing = new LinkedHashMap<>();
		for (final String core : LatencyOverrides.CORES) {
			final File target = overrideTarget(root, core, "Input-lag overrides");
			if (target == null) {
				return;
			}
			existing.put(core, target.isFile() ? read(target) : null);
		}
		line("Input-lag override folder " + root);
		int files = 0;
		int kept = 0;
		// An action with null text only reports. action.before is the text the file must still
		// hold when replace() runs.
		for (final LatencyOverrides.Action action : LatencyOverrides.plan(existing)) {
			for (final String report : action.lines) {
				line("  " + report);
			}
			kept += action.kept;
			if (action.text == null) {
				continue;
			}
			replace(new File(root, action.core + "/" + action.name), action.before, action.text);
			files++;
		}
		sum("Input-lag overrides: " + files + " files written, " + kept + " values KEPT (see report)");
	}

	/**
	 * The config folder the backup copied overrides from, or null (with a report) if this
	 * run's backup did not cover it; override steps must never write outside it.
	 */
	private String backedUpConfigFolder(final String label) throws Exception {
		// rgui_config_directory is read again here, so a folder that changed since backups() no
		// longer matches and nothing is written.
		final File cfgFile = new File(RA_CFG);
		final String folder = cfgFile.isFile()
				? Logic.configFolder(Logic.utf8(Logic.value(read(cfgFile), "rgui_config_directory"))) : null;
		// A null folder also covers a missing retroarch.cfg.
		if (folder == null || !folder.equals(optionsBackedUpFrom)) {
			requiredStepFailed = true;
			line(label + " not written: the config folder " + folder + " was not backed up this run.");
			sum(label + ": NOT WRITTEN (config folder not backed up this run)");
			return null;
		}
		return folder;
	}

	/**
	 * The core override file BaseCase would change. Stops when its path is outside the allowed
	 * folder or resolves elsewhere; returns null with a report when it exists without a backup
	 * from this run.
	 */
	private File overrideTarget(final String root, final String core, final String label) throws Exception {
		// The override path has the form <root>/<core>/<core>.cfg.
		final File target = new File(root, core + "/" + core + ".cfg");
		if (!Logic.overrideAllowed(target.getPath())) {
			throw new Stop(target + " is outside /storage/emulated/0/RetroArch/config/; nothing written");
		}
		for (final File file : new File[]{ target, new File(target.getPath() + ".part") }) {
			if (!file.getCanonicalPath().equals(file.getPath())) {
				throw new Stop(file + " resolves to " + file.getCanonicalPath() + "; nothing written");
			}
		}
		// Mirrors the layout backups() copied into. A target that does not exist yet needs no copy
		// and is allowed.
		final File backup = new File(backupDir, "config/" + core + "/" + Logic.backupName(target.getName()));
		if (target.exists() && !backup.isFile()) {
			requiredStepFailed = true;
			line(label + " not written: " + core + "/" + target.getName() + " has no backup copy from this run (" + backup + ").");
			sum(label + ": NOT WRITTEN (" + core + "/" + target.getName() + " not backed up this run)");
			return null;
		}
		return target;
	}

	/**
	 * Step 8b: each core that a verified pinned BIOS calls for gets its own override pointing at
	 * /storage/emulated/0/RetroArch/system; then every BIOS entry is checked where its core looks.
	 */
	private void biosFolders() throws Exception {
		final File cfgFile = new File(RA_CFG);
		// null when retroarch.cfg is missing; Logic.biosOverrideCores and Logic.biosLookPath then
		// receive null.
		final String systemDir = cfgFile.isFile() ? Logic.utf8(Logic.value(read(cfgFile), "system_directory")) : null;
		final Set<String> pinned = new HashSet<>();
		// A BIOS counts as pinned only if the file exists in the system folder and its SHA-256
		// equals the pin value.
		for (final Map.Entry<String, String> pin : Logic.biosPins().entrySet()) {
			final File file = new File(Logic.SYSTEM_DIR, pin.getKey());
			if (file.isFile() && pin.getValue().equals(sha256(file))) {
				pinned.add(pin.getKey());
			}
		}
		final Set<String> override = Logic.biosOverrideCores(systemDir, pinned);
		final Set<String> redirected = new LinkedHashSet<>();
		if (override.isEmpty()) {
			sum("BIOS folders: no override (" + (Logic.SYSTEM_DIR.equals(systemDir)
					? "RetroArch's own /storage/emulated/0/RetroArch/system"
					: "no pinned BIOS verified in /storage/emulated/0/RetroArch/system") + ")");
		} else if (!closedForWrite()) {
			requiredStepFailed = true;
			biosDeferred = true;
			line("RetroArch is open: BIOS folder overrides not written (step 13b retries once RetroArch quits).");
			sum("BIOS folders: NOT WRITTEN (RetroArch open)");
		} else {
			final String root = backedUpConfigFolder("BIOS folders");
			if (root != null) {
				// Unlike latencyOverrides(), a refused target here skips only that core, and the
				// other cores are still written.
				for (final String core : override) {
					final File target = overrideTarget(root, core, "BIOS folders");
					if (target == null) {
						continue;
					}
					final String old = target.isFile() ? read(target) : null;
					final Logic.Edit edit = Logic.systemOverride(old);
					for (final String change : edit.changes) {
						line("  " + core + "/" + target.getName() + ": " + change);
					}
					// The file is rewritten only when the edit changes something, but the core is
					// added to redirected either way.
					if (!edit.changes.isEmpty()) {
						replace(target, old, edit.text);
					}
					redirected.add(core);
				}
				sum("BIOS folders: " + redirected + " override -> /storage/emulated/0/RetroArch/system");
			}
		}
		// With the writes decided, report the path each core really looks in.
		final String canonical = new File(cardRoot, "system").getPath();
		final List<String> verdicts = new ArrayList<>();
		for (final Logic.Bios entry : Logic.biosTable()) {
			final String path = Logic.biosLookPath(systemDir, redirected, entry, canonical);
			final File file = new File(path);
			// MD5 is computed only for entries without a pin; pinned entries are judged by SHA-256
			// alone.
			final String verdict = Logic.biosVerdict(entry, file.isFile() ? sha256(file) : null,
					file.isFile() && entry.pin == null ? digest(file, "MD5") : null);
			verdicts.add(verdict);
			line(Logic.biosLine(entry, path, verdict));
		}
		sum(Logic.biosSummary(verdicts));
	}

	/** Whether RetroArch is closed for a write, asking to close it when the user agreed to that. */
	private boolean closedForWrite() throws Exception {
		// A refusal earlier in the run is final: no further prompt is shown.
		if (keptOpen) {
			return false;
		}
		if (!retroArchRunning()) {
			return true;
		}
		// An open RetroArch is closed only when the user agreed earlier; otherwise the write is
		// refused.
		return closeYes && askAndCloseRetroArch();
	}

	/**
	 * A run that deferred the BIOS steps because RetroArch was open resumes here:
	 * wait for the user to quit, three stable seconds, then redo the BIOS steps (re-install
	 * plus folder overrides).
	 */
	private void biosRerun() throws Exception {
		line("Waiting up to 120 s for RetroArch to quit, to finish the BIOS.");
		ui.post(() -> setQuietStatus("Quit the game to finish the BIOS setup...", quietStepIndex));
		// One deadline covers all waits and reruns together, not each attempt.
		final long deadline = SystemClock.elapsedRealtime() + 120_000;
		while (biosDeferred && SystemClock.elapsedRealtime() < deadline) {
			// The inner loop resets closedSince whenever RetroArch is seen and leaves once it has
			// stayed closed for 3 s. Example: first seen closed at 10.0 s, then polled every 500
			// ms until 13.0 s, where 3000 ms have passed.
			long closedSince = -1;
			while (SystemClock.elapsedRealtime() < deadline) {
				final long now = SystemClock.elapsedRealtime();
				if (retroArchRunning()) {
					closedSince = -1;
				} else if (closedSince < 0) {
					closedSince = now;
				} else if (now - closedSince >= 3_000) {
					break;
				}
				Thread.sleep(500);
			}
			// Reaching the deadline without a stable 3 s close leaves biosDeferred true and ends
			// the wait.
			if (closedSince < 0 || SystemClock.elapsedRealtime() - closedSince < 3_000) {
				break;
			}
			line("RetroArch quit; rerunning the BIOS steps.");
			// Clears the earlier choices so the rerun's checks see only the current state. With
			// closeYes false, a reopened RetroArch is never asked to close.
			keptOpen = false;
			closeYes = false;
			biosDeferred = false;
			bios();
			try {
				biosFolders();
			} catch (final Stop cleanAbort) {
				if (!retroArchRunning()) {
					throw cleanAbort;
				}
				line("RetroArch started during the BIOS folder overrides; waiting again.");
				biosDeferred = true;
			}
		}
		// Still deferred here means the deadline passed or RetroArch reopened during the last
		// attempt.
		if (biosDeferred) {
			line("RetroArch is still open: BIOS not finished.");
			sum("BIOS rerun: NOT RUN (RetroArch still open)");
		}
	}

	/** Installs the card's approved BIOS files into /storage/emulated/0/RetroArch/system. */
	private void bios() throws Exception {
		final File source = new File(cardRoot, "BASECASE/BIOS");
		// With no BIOS folder on the card the step ends without being marked failed.
		if (!source.isDirectory()) {
			line(source + " is not on the card.");
			sum("BIOS: none on the card");
			return;
		}
		// biosDeferred is set so that biosRerun() retries this install once RetroArch quits.
		if (!closedForWrite()) {
			requiredStepFailed = true;
			biosDeferred = true;
			line("RetroArch is open: no BIOS written (step 13b retries once RetroArch quits).");
			sum("BIOS: NOT WRITTEN (RetroArch open)");
			return;
		}
		line("BIOS folder /storage/emulated/0/RetroArch/system, " + Logic.biosPins().size() + " approved files from " + source);
		// retroArchRunning is passed as a callback, so the install can stop partway through if
		// RetroArch starts.
		final Remaps.Result bios = Remaps.install(source, new File(Logic.SYSTEM_DIR), Logic.biosPins(), this::retroArchRunning, 4194304);
		// An install stopped because RetroArch appeared is retried by the BIOS rerun.
		if (bios.stopped && bios.lines.stream().anyMatch(report -> report.startsWith("STOPPED at ") && report.endsWith(": RetroArch is open"))) {
			biosDeferred = true;
		}
		// The per-file report lines are printed after the deferral check, whether or not the
		// install was stopped.
		for (final String report : bios.lines) {
			line("  " + report);
		}
		sum("BIOS: " + bios.summary);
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
        Map<?, ?> pins = Remaps.pins(profile);
        File cardRemaps = new File(cardRoot, "BASECASE/REMAPS/" + profile);
        // With no pins for the profile, nothing is written and the step does not count as failed.
        if (pins.isEmpty()) {
            line("No approved remaps for profile " + profile + ".");
            sum("Remaps: none approved for " + profile);
            return;
        }
        if (!cardRemaps.isDirectory()) {
            line(cardRemaps + " is not on the card.");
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
        File cfg = new File(RA_CFG);
        // remapFolder stays null when retroarch.cfg is missing; that case is reported as "no
        // retroarch.cfg" before remapFolder is used.
        String remapFolder = null, cfgText = cfg.isFile() ? read(cfg) : null;
        if (cfgText != null) remapFolder = Logic.utf8(Logic.value(cfgText, "input_remapping_directory"));
        String why;
        if (cfgText == null) why = "no retroarch.cfg";
        else why = Remaps.folderProblem(remapFolder, Logic.value(cfgText, "input_remap_sort_by_controller_enable"));
        // A remap folder this run did not back up is never written.
        if (why == null && !remapFolder.equals(remapsBackedUpFrom))
            why = "the remap folder was not backed up this run";
        if (why != null) {
            requiredStepFailed = true;
            line("Remaps not written: " + why + ".");
            sum("Remaps: NOT WRITTEN (" + why + ")");
            return;
        }
        // Only a note: the remaps are still installed when automatic loading is off.
        if (Remaps.off(Logic.value(cfgText, "auto_remaps_enable")))
            line("Note: auto_remaps_enable is false, so RetroArch will not load remaps on its own.");
        line("Remap folder " + remapFolder + ", " + pins.size() + " approved files for " + profile + " from " + cardRemaps);
        // retroArchRunning goes in as a check so the install can stop part way; r.stopped then
        // marks the step failed.
        Remaps.Result r = Remaps.installProfile(cardRemaps, new File(remapFolder),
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
        File rc = new File(RA_CFG);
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
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        int currentId = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
        int ourId = prefs.getInt(WALLPAPER_ID, -1);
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
            if (!prefs.edit().putInt(WALLPAPER_ID, id).commit())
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
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String saved = prefs.getString(HOME_STOCK, "");
        boolean already = prefs.getBoolean(HOME_SET, false);
        String step = Logic.homeStep(packageInstalled(DAIJISHO), before, already);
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
        SharedPreferences.Editor edit = prefs.edit().putBoolean(HOME_SET, true);
        // The stock holder is stored only when none is saved yet, so the first recorded stock Home
        // is kept.
        if (saved.isEmpty()) edit.putString(HOME_STOCK, stock);
        if (!edit.commit()) {
            requiredStepFailed = true;
            line("Home NOT SET: stock Home and one-shot state were not saved.");
            sum("Home: NOT SET (state not saved)");
            return;
        }
        line("Stock Home saved: " + stock);
        HomeResult result = setHome(DAIJISHO);
        reportHomeResult(result, true);
        // Success is judged by the actual holders. Callback true with another holder reports
        // FAILED, and a false or missing callback reports UNCONFIRMED.
        if (oneHome(result.holders, DAIJISHO))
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
        final String question = text + "\n\n"
                + ("SF2".equals(detectedCab.cab) ? "Hold P1 confirm for 2 seconds"
                    : "SONIC".equals(detectedCab.cab)
                    ? "Hold P1 stick UP for 2 seconds"
                    : "Hold P1 stick UP (Sonic) or P1 confirm (SF2) for 2 seconds") + " = " + yesLabel + "\n"
                + "Any other button, or wait " + (timeoutMs >= 60_000
                    ? (timeoutMs / 60_000) + " min" : (timeoutMs / 1000) + " s")
                + " = " + noLabel;
        // Newlines are flattened so the question fits on one record line.
        record("QUESTION: " + question.replace("\n\n", " ").replace("\n", "; "));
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
            setQuietStatus(question, quietStepIndex);
            out.setText(question);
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
        Consumer<Boolean> callback = result::offer;
        // addRoleHolderAsUser is looked up and called through reflection for the current user,
        // with the callback run on the main executor.
        Method addHolder = RoleManager.class.getMethod("addRoleHolderAsUser",
                String.class, String.class, int.class, UserHandle.class,
                Executor.class, Consumer.class);
        addHolder.invoke(rm, RoleManager.ROLE_HOME, pkg, MANAGE_HOLDERS_FLAG_DONT_KILL_APP,
                Process.myUserHandle(), getMainExecutor(), callback);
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

  /**
   * Null and empty lists both print as "(none)".
   */
  private static String homeNames(List<String> h) {
    return h == null || h.isEmpty() ? "(none)" : String.join(", ", h);
  }

  /**
   * True only for exactly one holder equal to pkg, so [pkg, other] gives false.
   */
  private static boolean oneHome(List<String> h, String pkg) {
    return h.size() == 1 && pkg.equals(h.get(0));
  }

  private boolean packageInstalled(String pkg) {
    try {
      getPackageManager().getPackageInfo(pkg, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  private void reportHomeResult(HomeResult result, boolean visibleToUser) {
    homeResultLine("callback: "
        + (result.callback == null ? "unconfirmed at 30 s" : result.callback.toString()),
        visibleToUser);
    homeResultLine("Home after: " + homeNames(result.holders), visibleToUser);
    homeResultLine("Home resolves to: " + result.resolves, visibleToUser);
  }

  private void homeResultLine(String message, boolean visibleToUser) {
    if (visibleToUser) line(message);
    else record(message);
  }

  /**
   * Gives a non-empty hint only while Daijisho is the sole Home; any failure yields "" so the hint
   * can never break the screen text it is appended to.
   */
  private String homeHint() {
    try {
      if (!oneHome(homeHolders(), DAIJISHO)) return "";
      String stock = getSharedPreferences(PREFS, MODE_PRIVATE)
          .getString(HOME_STOCK, "");
      return "Hold P1 stick DOWN 3 s = restore the stock Home"
          + (stock.isEmpty() ? "" : " (" + stock + ")") + "\n";
    } catch (Throwable t) {
      return "";
    }
  }

  /**
   * Offers to give the Home role back to the saved stock launcher and, on a yes,
   * hands it over and records the outcome.
   */
  private void restoreHome() {
    // Decides whether the save outcome is appended to the result; only the NO STOCK SAVED branch
    // sets it false.
    boolean report = true;
    String result;
    try {
      beginHomeReport();
      List<String> homes = homeHolders();
      String stockHome =
          getSharedPreferences(PREFS, MODE_PRIVATE).getString(HOME_STOCK, "");
      // The gate string selects the branch below; any value other than the three compared ones
      // leads to asking the question.
      String gate = Logic.homeKey(homes, stockHome, packageInstalled(stockHome));
      record("Home before: " + homeNames(homes));
      record("Stock Home saved: " + (stockHome.isEmpty() ? "(none)" : stockHome));
      if ("NO STOCK SAVED".equals(gate)) {
        result = "No stock Home is saved. Use a USB keyboard: Settings > Apps & notifications"
            + " > Default apps > Home app.";
        report = false;
      } else if ("STOCK MISSING".equals(gate)) {
        result = "The saved stock Home is not installed: " + stockHome + ". Nothing changed.";
        record("Home restore: STOCK MISSING; no role call.");
      } else if ("NOT DAIJISHO".equals(gate)) {
        result = "Home is not solely Daijisho (" + homeNames(homes) + "). Nothing to restore.";
        record("Home restore: NOT DAIJISHO; no role call.");
      } else {
        String question = "Home is Daijisho. Give Home back to " + stockHome + "?\n\n"
            + "P1 button or ENTER = yes\nESC or wait 30 s = no";
        record("QUESTION: " + question.replace("\n\n", " ").replace("\n", "; "));
        // Saving before the wait keeps the question on the card even if the run goes no further.
        if (outDir != null) save();
        Boolean answer = askHomeQuestion(question);
        // A timeout (null) and an explicit no both leave Home unchanged and differ only in the
        // wording.
        if (!Boolean.TRUE.equals(answer)) {
          result = "Home restore: " + (answer == null ? "no answer in 30 s" : "answered no")
              + ". Nothing changed.";
          record(result);
          report = true;
        } else {
          SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
          SharedPreferences.Editor consumed = preferences.edit();
          // The one-shot flag is committed synchronously before any role change, and setHome is
          // skipped if the commit fails.
          consumed.putBoolean(HOME_SET, true);
          if (!consumed.commit()) {
            result = "Home restore NOT RUN: one-shot state was not saved.";
            record(result);
            report = true;
          } else {
            HomeResult home = setHome(stockHome);
            reportHomeResult(home, false);
            // Success is judged by the actual holder list, not the callback: a true callback with
            // a different holder is FAILED, anything else is UNCONFIRMED.
            if (oneHome(home.holders, stockHome)) result = "Home restore: SET to " + stockHome + ".";
            else if (Boolean.TRUE.equals(home.callback))
              result = "Home restore: FAILED (callback " + home.callback + ", holder "
                  + homeNames(home.holders) + ").";
            else
              result = "Home restore: UNCONFIRMED (callback "
                  + (home.callback == null ? "unconfirmed at 30 s" : "false")
                  + ", holder " + homeNames(home.holders) + ").";
            record(result);
            report = true;
          }
        }
      }
    } catch (Throwable t) {
      report = true;
      result = "Home restore: FAILED (" + t + ").";
      record(result);
    }
    String reportText;
    // Short-circuit order means save runs only when report is true and a folder exists.
    if (report && outDir != null && save()) {
      reportText = "Report SAVED to the SD card.";
    } else if (outDir == null) {
      reportText = "Report NOT SAVED (" + Logic.noCardReason(cardRoot != null, cab) + ").";
    } else {
      reportText = "Report NOT SAVED.";
    }
    String finalReport = result + (report ? "\n" + reportText : "");
    // Screen updates must run on the main thread, and the finally block makes sure RUNNING is
    // cleared once the final text is posted.
    ui.post(() -> {
      try {
        out.setText(finalReport + "\n\n" + homeHint()
            + KEYS);
      } finally {
        RUNNING.set(false);
      }
    });
  }

  /**
   * Resets summary and both buffers, then calls findCard before outDir, cardRoot and cab are read.
   */
  private void beginHomeReport() {
    summary.clear();
    synchronized (report) { report.setLength(0); }
    synchronized (visible) { visible.setLength(0); }
    findCard();
    String[] existing = outDir == null ? null : outDir.list();
    // The stamp is the next run label derived from the names already in outDir, plus
    // "-yyyyMMdd-HHmmss"; an unreadable or missing folder counts as empty.
    stamp = Logic.runLabel(Logic.nextRun(existing == null
        ? new ArrayList<>() : Arrays.asList(existing)))
        + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    keyRunId = Logic.runIdOf(stamp);
    record("BaseCase1Up 0.3.1 Home restore " + stamp
        + " (the date is the cab clock, which resets on power loss)");
    record("Card: " + (cardRoot == null ? "none" : cardRoot + " marker " + cab));
  }

  /** On-screen yes/no question; null when it is not shown or not answered within 30 s. */
  private Boolean askHomeQuestion(String question) throws InterruptedException {
    // Released only after the question has been laid out, two frames have passed and 300 ms more
    // have elapsed, so that presses made before the text was visible are not taken as answers.
    CountDownLatch shown = new CountDownLatch(1);
    AtomicReference<CharSequence> prevStatus = new AtomicReference<>();
    ui.post(() -> {
      prevStatus.set(statusLine.getText());
      setQuietStatus(question, -1);
      out.setText(question);
      ((ScrollView) out.getParent()).scrollTo(0, 0);
      // On the ready screen the log panel is hidden, so the status line shows and arms it.
      View vantage = panel.getVisibility() == View.VISIBLE ? out : statusLine;
      vantage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        @Override public boolean onPreDraw() {
          // The listener removes itself so that arming happens once per question.
          vantage.getViewTreeObserver().removeOnPreDrawListener(this);
          Choreographer.getInstance().postFrameCallback(t ->
              Choreographer.getInstance().postFrameCallback(f ->
                  ui.postDelayed(() -> {
                    answers.clear();
                    armedAt = SystemClock.uptimeMillis();
                    asking = true;
                    shown.countDown();
                  }, 300L)));
          return true;
        }
      });
      vantage.invalidate();
    });
    try {
      // Up to 30 s to show and then up to 30 s to answer, so the worst case is about 60 s before
      // null is returned.
      if (!shown.await(30L, TimeUnit.SECONDS)) return null;
      return answers.poll(30L, TimeUnit.SECONDS);
    } finally {
      asking = false;
      armedAt = Long.MAX_VALUE;
      ui.post(() -> {
        if (prevStatus.get() != null) statusLine.setText(prevStatus.get());
      });
    }
  }

  /** Copies files with the given extensions, up to depth 4, under backup names. */
  private void tree(File src, File dst, int depth, int[] n, String... exts) throws IOException {
    // listFiles is null for non-directories or unreadable ones; depth counts from the caller's
    // value and recursion stops past 4.
    File[] kids = src.listFiles();
    if (kids == null || depth > 4) return;
    for (File k : kids) {
      if (k.isDirectory()) {
        // Directories are recreated under their backup names so that copied paths mirror the
        // source tree.
        tree(k, new File(dst, Logic.backupName(k.getName())), depth + 1, n, exts);
      } else {
        // Names are lowercased before matching, so an extension only matches if it is given in
        // lowercase; each file is copied once even if several extensions match.
        String lower = k.getName().toLowerCase(Locale.ROOT);
        for (String e : exts) {
          if (lower.endsWith(e)) {
            copy(k, new File(dst, Logic.backupName(k.getName())));
            // n is a one-element array so that the copy count accumulates across the recursive
            // calls.
            n[0]++;
            break;
          }
        }
      }
    }
  }

  /**
   * Creates missing parent folders, copies in 64 KiB chunks and syncs before closing so the data
   * reaches the card.
   */
  private static void copy(File src, File dst) throws IOException {
    File parent = dst.getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs())
      throw new IOException("cannot create " + parent);
    try (InputStream in = new FileInputStream(src);
         FileOutputStream os = new FileOutputStream(dst)) {
      byte[] buf = new byte[65536];
      for (int r; (r = in.read(buf)) > 0; ) os.write(buf, 0, r);
      os.getFD().sync();
    }
  }

  /**
   * Returns null when the package is not installed and the signer string otherwise.
   */
  private String installedSigner(String pkg) throws Exception {
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
      return signer(pi.signatures);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /**
   * Pinned requires versionCode 10, an APK hash equal to the second entry of Logic.ALLOWED for
   * P2Bridge.apk, and an accepted signer. A missing package yields version -1 with the signer
   * treated as compatible. Any other failure yields Long.MAX_VALUE with the signer incompatible.
   */
  private BridgeState bridgeState() {
    try {
      PackageInfo p = getPackageManager().getPackageInfo(P2,
          PackageManager.GET_SIGNATURES);
      long versionCode = p.getLongVersionCode();
      String apkSha = sha256(new File(p.applicationInfo.sourceDir));
      // trim drops the trailing space that signer() leaves after each hash.
      String signer = signer(p.signatures).trim();
      boolean signerOk = Logic.signerOk(P2, signer);
      boolean pinned = versionCode == Logic.P2BRIDGE_VERSION_CODE
          && Logic.ALLOWED.get("P2Bridge.apk")[1].equals(apkSha) && signerOk;
      line("Installed P2Bridge pin: versionCode " + versionCode + ", APK sha256 "
          + apkSha + ", signer " + signer + ": " + (pinned ? "MATCH" : "MISMATCH"));
      return new BridgeState(versionCode, signerOk, pinned);
    } catch (PackageManager.NameNotFoundException e) {
      line("Installed P2Bridge pin: NOT INSTALLED");
      return new BridgeState(-1, true, false);
    } catch (Throwable t) {
      line("Installed P2Bridge pin: UNVERIFIED (" + t + ")");
      return new BridgeState(Long.MAX_VALUE, false, false);
    }
  }

  private boolean p2BridgePinnedInstalled() {
    return bridgeState().pinned;
  }

  /** SHA-256 of each signing certificate, space-separated; "(none)" when there are none. */
  static String signer(Signature[] sigs) throws Exception {
    if (sigs == null || sigs.length == 0) return "(none)";
    StringBuilder s = new StringBuilder();
    // Each certificate gets a fresh digest instance, and a space follows every hash, including the
    // last.
    for (Signature sig : sigs)
      s.append(hex(MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()))).append(' ');
    return s.toString();
  }

  private static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    // Two lowercase hex digits per byte, so a 32-byte SHA-256 gives 64 characters.
    for (byte x : b) s.append(String.format("%02x", x));
    return s.toString();
  }

  private static String sha256(File f) throws Exception { return digest(f, "SHA-256"); }

  private static String digest(File f, String algorithm) throws Exception {
    MessageDigest d = MessageDigest.getInstance(algorithm);
    try (InputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[65536];
      // The file is streamed in 64 KiB chunks, so its size does not affect memory use.
      for (int r; (r = in.read(buf)) > 0; ) d.update(buf, 0, r);
    }
    return hex(d.digest());
  }

  private void sum(String s) { summary.add(s); }

  /**
   * Null reasons are ignored, and a reason already in summary is neither shown nor added again.
   */
  private void reportSf2NotFinished(String reason) {
    if (reason != null && !summary.contains(reason)) {
      line(reason);
      sum(reason);
    }
  }

  /** Appends to the report and the log, not to the screen. */
  private void record(String s) {
    synchronized (report) { report.append(s).append('\n'); }
    Log.i(TAG, s);
  }

  /** Record and surface a message for the current operator action. */
  private void line(String s) {
    synchronized (report) { report.append(s).append('\n'); }
    synchronized (visible) { visible.append(s).append('\n'); }
    Log.i(TAG, s);
    // The append is posted to the main thread, and the scroll is posted after it so that it runs
    // once the new text is laid out.
    ui.post(() -> {
      out.append(s + "\n");
      if (logScroll != null) logScroll.post(() -> logScroll.fullScroll(View.FOCUS_DOWN));
    });
  }

  private boolean save() {
    // Without a folder or a stamp from beginHomeReport there is no file name, so nothing is
    // written.
    if (outDir == null || stamp == null) return false;
    final String body;
    // The report is snapshotted under its lock so that concurrent record calls cannot change it
    // mid-write.
    synchronized (report) { body = report.toString(); }
    File out = new File(outDir, "basecase-" + stamp + ".txt");
    File tmp = new File(outDir, "basecase-" + stamp + ".txt.part");
    try {
      outDir.mkdirs();
      // The report is written and synced to a .part file first and renamed afterwards, so the .txt
      // name only appears with complete contents; the result is the rename's success.
      try (FileOutputStream f = new FileOutputStream(tmp)) {
        f.write(body.getBytes(StandardCharsets.UTF_8));
        f.getFD().sync();
      }
      return tmp.renameTo(out);
    } catch (IOException e) {
      Log.w(TAG, "save failed: " + e);
      return false;
    }
  }}
