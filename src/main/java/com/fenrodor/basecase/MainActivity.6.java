/*
 * Runs one setup pass over RetroArch's files on the device. It backs up retroarch.cfg and the
 * remap and config folders, rewrites retroarch.cfg and per-core override files, installs pinned
 * BIOS files, and starts the Port 2 bridge service for the chosen profile. Every file write goes
 * through write() and replace(), which stage a .part file and refuse to overwrite a file that
 * changed or while RetroArch runs. The override steps need backups() to have run first, because
 * they write only into the config folder it recorded. Shared flags carry the user's close decision
 * and the failure and deferral state between steps, and biosRerun() finishes deferred BIOS work
 * after RetroArch quits.
 */
package com.fenrodor.basecase;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Step methods report to both line() and sum(). A Stop ends the current step with its message.
 */
public final class MainActivity extends Activity {

	// ── records ──────────────────────────────────────────────────

	static final class Stop extends Exception {

		/**
		 * Thrown before any write when a path check fails, and from replace() after a staged file
		 * has been discarded.
		 */
		Stop(final String message) {
			super(message);
		}
	}

	// ── UI State ─────────────────────────────────────────────────

	private final Handler ui = new Handler(Looper.getMainLooper());
	// ── session state ────────────────────────────────────────────
	private File cardRoot;
	/**
	 * replace() makes its one-time "before/" copy here and skips that copy when this is null.
	 * overrideTarget() looks here for the config/ copies made by backups().
	 */
	private File backupDir;
	/**
	 * Passed with the profile into Logic.retroarchCfg when the wanted retroarch.cfg settings are
	 * built.
	 */
	private String cab;
	/** Config folder whose overrides were backed up this run, or null. */
	private String optionsBackedUpFrom;
	/** Remap folder backed up this run, or null. */
	private String remapsBackedUpFrom;
	/**
	 * closeYes means the user agreed that RetroArch may be closed for writes. keptOpen means it
	 * was left open, so later write steps skip until biosRerun() clears it. sf2PairVerified is
	 * taken from the SF2 pairing decision in bridge().
	 */
	private boolean closeYes, keptOpen, sf2PairVerified;
	// Set when a required step did not complete.
	private volatile boolean requiredStepFailed;
	// Set when a BIOS step needed RetroArch closed and RetroArch was open;
	// the rerun then waits for quit and redoes the BIOS steps.
	private volatile boolean biosDeferred;
	/** Step index passed to setQuietStatus. */
	private volatile int quietStepIndex;

	// ── Setup flow ───────────────────────────────────────────────

	/** Writes retroarch.cfg's settings for the profile, the core aspect overrides and the FBNeo override. */
	private void config(final String profile, final boolean touchOverlay) throws Exception {
		final File cfgFile = new File("/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg");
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
		for (final File fFile : new File[]{ cfgFile, new File(cfgFile.getPath() + ".part"), fbnOut, new File(fbnOut.getPath() + ".part") }) {
			if (fFile.getCanonicalPath().equals(fFile.getPath())) {
				continue;
			}
			throw new Stop(fFile + " resolves to " + fFile.getCanonicalPath() + "; nothing written");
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
			if (service.service.getPackageName().equals("com.fenrodor.p2bridge")) {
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
			final File cfgFile = new File("/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg");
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
			versionCode = getPackageManager().getPackageInfo("com.fenrodor.p2bridge", 0).getLongVersionCode();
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
		startForegroundService(new Intent().setClassName("com.fenrodor.p2bridge", "com.fenrodor.p2bridge.BridgeService")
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
		final File cfgFile = new File("/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg");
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
		final File cfgFile = new File("/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg");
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
	 * Step 13b: each core that a verified pinned BIOS calls for gets its own override pointing at
	 * /storage/emulated/0/RetroArch/system; then every BIOS entry is checked where its core looks.
	 */
	private void biosFolders() throws Exception {
		final File cfgFile = new File("/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg");
		// null when retroarch.cfg is missing; Logic.biosOverrideCores and Logic.biosLookPath then
		// receive null.
		final String systemDir = cfgFile.isFile() ? Logic.utf8(Logic.value(read(cfgFile), "system_directory")) : null;
		final Set<String> pinned = new HashSet<>();
		// A BIOS counts as pinned only if the file exists in the system folder and its SHA-256
		// equals the pin value.
		for (final Map.Entry<String, String> pin : Logic.biosPins().entrySet()) {
			final File file = new File("/storage/emulated/0/RetroArch/system", pin.getKey());
			if (file.isFile() && pin.getValue().equals(sha256(file))) {
				pinned.add(pin.getKey());
			}
		}
		final Set<String> override = Logic.biosOverrideCores(systemDir, pinned);
		final Set<String> redirected = new LinkedHashSet<>();
		if (override.isEmpty()) {
			sum("BIOS folders: no override (" + ("/storage/emulated/0/RetroArch/system".equals(systemDir)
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
		final Remaps.Result bios = Remaps.install(source, new File("/storage/emulated/0/RetroArch/system"), Logic.biosPins(), this::retroArchRunning, 4194304);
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
}
