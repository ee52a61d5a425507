/*
 * Runs one setup pass from the card: it installs pinned APKs from BASECASE after allowlist, hash,
 * signer and signed-manifest checks, installs Android ports from ANDROIDPORTS when internal space
 * allows, reports pinned RetroArch cores, and closes RetroArch on request. Every install ends in
 * install, which streams verified bytes into a PackageInstaller session, commits it, and waits in
 * await for the result intent InstallResultReceiver puts on the shared queue. The fields closeYes
 * and keptOpen carry the RetroArch close answer into the install step, so a RetroArch left open is
 * not updated later in the same run. Failures that must end the run are thrown as Stop, whose
 * message is meant for the report.
 */
package com.fenrodor.basecase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Everything that touches the screen, the card, packages, or RetroArch. */
public final class MainActivity extends Activity {

    // Root of the card.
    private File cardRoot;

    // Set when closing RetroArch has been answered yes; later reappearances
    // close without asking (one yes covers the run).
    private boolean closeYes;

    // Set when RetroArch was left open this run.
    private boolean keptOpen;

    // Set when an install step fails so the run ends NOT FINISHED.
    private volatile boolean requiredStepFailed;

    // Number of Android ports skipped for low internal space.
    private volatile int portsSkippedForSpace;

    // The one approved release manifest admitted for this run, if any.
    private volatile ReleaseAuth.Manifest admittedManifest;

    /**
     * In SF2 mode installs reads its decision.installBridge and bindDirectorySynced flags, so it
     * must be set before installs is called with that mode.
     */
    private Sf2RunPlan sf2RunPlan;

    // Install results handed over by InstallResultReceiver.
    private final LinkedBlockingQueue<Intent> results = MainActivity.LIVE_RESULTS;

    /**
     * Checked exception carrying a report message; install and await rethrow it unchanged where
     * they catch it, so it ends the run instead of counting as one failed install.
     */
    static final class Stop extends Exception {
        Stop(String message) {
            super(message);
        }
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
            if (packageOnCard.equals("com.fenrodor.p2bridge") && "SF2".equals(mode)) {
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
            if (packageOnCard.equals("com.retroarch.ra32") && keptOpen) {
                // Left open this run: RetroArch is not updated.
                line("  deferred: RetroArch was left open this run.");
                skipped++;
                continue;
            }
            if (packageOnCard.equals("com.retroarch.ra32") && retroArchRunning()) {
                // Do not update RetroArch while it runs.
                line("  deferred: RetroArch is running. Main Menu > Quit RetroArch, then run BaseCase again.");
                skipped++;
                continue;
            }
            // Outcomes start with INSTALLED or FAILED here; an UNRESOLVED outcome never returns,
            // because installCardApk throws Stop on it.
            String outcome = installCardApk(name, file, packageOnCard);
            if (packageOnCard.equals("com.fenrodor.p2bridge") && "SF2".equals(mode)) {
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
            outcome = installCardApk(card, source, "com.fenrodor.p2bridge");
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
            // Writes one entry named base.apk sized to the staged file; streamVerified returning
            // false means the streamed bytes did not hash to the pin.
            try (OutputStream output = session.openWrite("base.apk", 0, file.length())) {
                if (!ReleaseStage.streamVerified(file, output, expectedSha)) {
                    session.abandon();
                    return "FAILED: streamed bytes do not match the pin; abandoned";
                }
                session.fsync(output);   // trust no writeback before commit
            }
            // On this early return the pending record has not been saved yet, so only the session
            // needs abandoning.
            if (packageName.equals("com.retroarch.ra32")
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
        String signer = installedSigner("com.retroarch.ra32");
        // A null signer passes this check, but forceStopRetroArch refuses to stop without an
        // approved signer.
        if (signer != null && !Logic.signerOk("com.retroarch.ra32", signer)) {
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
            signer = installedSigner("com.retroarch.ra32");
            runtimeUid = getPackageManager().getPackageUid("com.retroarch.ra32", 0);   // current user only
        } catch (Throwable signatureFailure) {
            // Without a signer and a uid there is no stop.
            throw new Stop("RetroArch signer/uid lookup failed (" + signatureFailure
                    + "); not stopped");
        }
        if (signer == null || !Logic.signerOk("com.retroarch.ra32", signer)) {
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
                .invoke(manager, "com.retroarch.ra32");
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

    // Helpers.

    private static String read(File file) throws IOException {
        // ISO_8859_1 maps each byte to one char, so any file content decodes without error or
        // loss.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

}
