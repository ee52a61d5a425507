/*
 * Runs the BaseCase setup steps and writes a report of what each step saw and changed. Section-0
 * identity is gathered into fields and printed by identity(). The remaining steps run against the
 * card at cardRoot: Wi-Fi off, BaseCase's own update, cleanup of leftover install sessions,
 * RetroArch install and config, SF2 preflight, and the SF2 bind write. Each step writes through
 * line() and sum() and ends the run by throwing Stop with a reason. sf2Preflight produces the
 * Sf2RunPlan that convergeSf2Binds requires, so the preflight must run first for the SF2 key.
 */
package com.fenrodor.basecase;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Run state lives in these fields and is shared by the step methods below, so they depend on the
 * order they are called in.
 */
public final class MainActivity extends Activity {
    /**
     * When true, an INSTALL decision from the self-update check means the new version did not
     * take, and the run stops instead of installing again.
     */
    private volatile boolean resumedRun;
    /**
     * Stored in the resume token so that the updated version keeps the same choice.
     */
    private boolean closeYes;
    /**
     * In convergeSf2Binds this counts the same as RetroArch running, so no bind write happens.
     */
    private boolean keptOpen;

    // Section-0 inputs, gathered without a shell.
    private String cabIdentityKey;
    /**
     * Starts from the unknown detection so identity() can always print a cab and reason without a
     * null check.
     */
    private Logic.Detection detectedCab = Logic.unknownDetection();
    private Map<String, String> identityBuild = new LinkedHashMap<>();
    private Map<String, String[]> identityPackages = new LinkedHashMap<>(); // package -> { versionName, versionCode }
    private List<String> identityInputs = new ArrayList<>();

    /**
     * Base of every card path under BASECASE/; its name also goes into the resume token.
     */
    private File   cardRoot;

    /**
     * Null means no self-update is attempted; its files map gives the expected SHA-256 for each
     * card path.
     */
    private volatile ReleaseAuth.Manifest admittedManifest;

    /**
     * Must hold a plan whose decision proceeds before convergeSf2Binds will write anything.
     */
    private Sf2RunPlan sf2RunPlan;

    /**
     * Thrown to end the run, with the message as the reason shown.
     */
    static final class Stop extends Exception {
        Stop(String message) { super(message); }
    }

    /** The SF2 preflight decision and the config text it was made on. */
    static final class Sf2RunPlan {
        /**
         * Set to true only after the config directory fsync succeeds in convergeSf2Binds.
         */
        boolean bindDirectorySynced;
        final Logic.Sf2Convergence decision;
        /**
         * Not final: convergeSf2Binds replaces it with the verified text after the write.
         */
        String cfgText;

        Sf2RunPlan(Logic.Sf2Convergence decision, String cfgText) {
            this.decision = decision;
            this.cfgText = cfgText;
        }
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
        } catch (Throwable t) { Log.w("BaseCase", "package identity unavailable", t); }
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
        String signerRa = installedSigner("com.retroarch.ra32");
        // Checked before any card file is read, so an unapproved installed copy is never changed.
        if (signerRa != null && !Logic.signerOk("com.retroarch.ra32", signerRa))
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
        File cfg = new File("/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg");
        // 0 = missing, 1 = not a file, 2 = file
        int cfgState = !cfg.exists() ? 0 : (cfg.isFile() ? 2 : 1);
        // Logic decides from these four inputs whether to install and whether to create the
        // config; nothing here overrides that.
        Logic.RetroArchSetup setup = Logic.retroArchSetup(signerRa != null, raPinMatch, retroarch, cfgState);
        line("RetroArch " + (signerRa != null ? "installed" : "NOT INSTALLED") + (retroarch ? " (running)" : "")
                + "; card " + "RetroArch_ra32.apk" + " " + (raPinMatch ? "is the pin" : "missing or not the pin")
                + "; retroarch.cfg " + (cfgState == 0 ? "MISSING" : "present"));
        if (setup.install) {
            String installResult = installCardApk("RetroArch_ra32.apk", raCard, "com.retroarch.ra32");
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
                    -1L, 2, false, false, true, true), null);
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
                && cardVersion == 10L
                && Logic.signerOk("com.fenrodor.p2bridge", cardSigner);
        line("SF2 preflight card P2Bridge.apk: package " + cardPackage
                + ", versionCode " + cardVersion + ", sha256 " + cardSha + ", signer " + cardSigner
                + ": " + (cardMatch ? "MATCH" : "MISMATCH"));

        BridgeState installed = bridgeState();
        line("SF2 preflight installed P2Bridge: versionCode "
                + (installed.version < 0 ? "none" : installed.version)
                + ", signer " + (installed.signerCompatible ? "compatible" : "NOT COMPATIBLE")
                + ", exact pin " + (installed.pinned ? "MATCH" : "not installed/mismatch"));
        String raSigner = installedSigner("com.retroarch.ra32");
        boolean raKnown = raSigner != null;
        // A RetroArch that is not installed counts as signer-compatible, since there is no signer
        // to reject.
        boolean raSignerOk = !raKnown || Logic.signerOk("com.retroarch.ra32", raSigner);
        line("SF2 preflight installed RetroArch: " + (raKnown ? "installed" : "NOT INSTALLED")
                + ", signer " + (raSignerOk ? "compatible/not applicable" : "NOT COMPATIBLE"));
        File cfg = new File("/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg");
        // 0 = missing, 1 = unreadable, 2 = readable
        int cfgState = !cfg.exists() ? 0
                : cfg.isFile() ? 2 : 1;
        String cfgText = null;
        if (cfgState == 2) {
            // A read failure lowers the state to unreadable, so bindsMatch below stays false.
            try { cfgText = read(cfg); } catch (IOException e) { cfgState = 1; }
        }
        boolean bindsMatch = cfgState == 2 && Logic.sf2BindsMatch(cfgText);
        line("SF2 preflight RetroArch cfg: "
                + (cfgState == 0 ? "MISSING"
                : cfgState == 1 ? "UNREADABLE" : "readable")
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
        File cfg = new File("/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg");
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
}
