/*
 * Shows a confirmation screen that switches the running game between its 1P and 2P remap. onCreate
 * accepts only a fresh launch intent and takes the shared RUNNING flag. inspect then builds a
 * Session on a worker thread from the emulator config, play history and log, which includes a
 * prepared ModeSwitch.Change. The user confirms by holding both players' down keys once the screen
 * is armed. switchMode then rebuilds the session to check that nothing changed, stops the
 * emulator, applies the change and relaunches the same game. RUNNING is released in onDestroy
 * before applying starts, and by switchMode after that.
 */
package com.fenrodor.basecase;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

public final class ModeSwitchActivity extends Activity {
	private static final String RA_SHARED = "/storage/emulated/0/RetroArch/",
			RA = "com.retroarch.ra32",
			PLAYER = "com.retroarch.browser.retroactivity.RetroActivityFuture";
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final ReleaseAuth.DualHold hold = new ReleaseAuth.DualHold(2_000);
	private final Runnable holdTick = this::onHoldTick;
	private TextView screen;
	private File reportDir;
	private Session session;
	/**
	 * locked records that this instance took RUNNING. applying blocks keys, the timeout and the
	 * release in onDestroy once a switch has begun.
	 */
	private boolean locked, applying;
	/**
	 * Key presses count only after this uptime. Long.MAX_VALUE means disarmed.
	 */
	private long armAt = Long.MAX_VALUE;

	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		long requested = getIntent().getLongExtra("requested", -1);
		long age = SystemClock.uptimeMillis() - requested;
		String profile = getIntent().getStringExtra("profile");
		int pid = getIntent().getIntExtra("pid", -1);
		// The intent must be at most 2 s old and carry a positive pid and known pins. The
		// compareAndSet comes last, so RUNNING is taken only when every other check passes. A
		// failed check never leaves the flag set without locked.
		if (saved != null || age < 0 || age > 2_000 || pid <= 0 || Remaps.pins(profile).isEmpty()
				|| !MainActivity.RUNNING.compareAndSet(false, true)) { finish(); return; }
		locked = true;
		try { reportDir = MainActivity.cardLocation(this).reports; }
		catch (IllegalStateException | SecurityException ignored) { }
		screen = new TextView(this);
		screen.setGravity(Gravity.CENTER); screen.setPadding(24, 16, 24, 16); screen.setTextSize(22);
		screen.setText("Checking the running game…"); setContentView(screen);
		// The prompt closes after 30 s unless a switch is already running.
		ui.postDelayed(() -> { if (!applying) finish(); }, 30_000);
		new Thread(() -> inspect(profile, pid), "basecase-mode-check").start();
	}
	private void inspect(String profile, int pid) {
		try {
			Session next = session(profile, pid);
			ui.post(() -> {
				if (isFinishing() || isDestroyed()) return;
				session = next;
				screen.setText("Switch " + next.title + " to " + next.mode() + "?\n\n"
						+ "This closes RetroArch without its usual final save. Recent in-game saves may be lost.\n"
						+ "Cancel if you need to make a RetroArch save state first.\n\n"
						+ "Hold P1 DOWN + P2 DOWN 2 s = switch    Back = cancel");
				// The 750 ms delay keeps a key already held when the prompt appears from counting.
				armAt = hasWindowFocus() ? SystemClock.uptimeMillis() + 750 : Long.MAX_VALUE;
			});
		} catch (Exception exception) { ui.post(() -> failed(exception)); }
	}
	@Override public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		armAt = focus && session != null ? SystemClock.uptimeMillis() + 750 : Long.MAX_VALUE;
		// A focus change restarts the arm delay and drops any partial hold, so presses made before
		// focus returned are not counted.
		hold.reset(); ui.removeCallbacks(holdTick);
	}
	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		int key = event.getKeyCode(), meta = event.getMetaState();
		// Only a first press counts, not a repeat. Back cancels only once the screen is armed.
		boolean bridge = Logic.bridgeKey(event.getDeviceId(), meta),
				down = !applying && event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0,
				back = down && (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE)
						&& event.getEventTime() > armAt;
		InputDevice source = event.getDevice();
		MainActivity.captureKey(reportDir, "modeswitch", event, source == null ? "" : source.getName(),
				false, bridge, back ? "NO" : null, back);
		if (back) { ui.removeCallbacks(holdTick); finish(); return true; }
		boolean p1 = ReleaseAuth.isP1DownHoldKey(key, bridge),
				p2 = ReleaseAuth.isP2DownHoldKey(key, bridge);
		// Every key is consumed, so nothing reaches the emulator or the default back handling.
		if (!p1 && !p2) return true;
		if (applying) return true;
		if (down && session != null && hasWindowFocus()) {
			long time = event.getDownTime();
			boolean changed = p1 ? hold.pressA(time, armAt) : hold.pressB(time, armAt);
			// Each new press restarts the 2 s timer. Releasing either key cancels it.
			if (changed) { ui.removeCallbacks(holdTick); ui.postDelayed(holdTick, 2_000); }
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			if (p1) hold.releaseA(); else hold.releaseB(); ui.removeCallbacks(holdTick);
		}
		return true;
	}
	private void onHoldTick() {
		// Every condition is checked again at fire time, since focus or the session may have
		// changed while the timer was pending.
		if (isFinishing() || isDestroyed() || applying || session == null || !hasWindowFocus()
				|| !hold.fire(SystemClock.uptimeMillis())) return;
		applying = true; Session selected = session;
		screen.setText("Switching to " + selected.mode() + "…");
		new Thread(() -> switchMode(selected), "basecase-mode-switch").start();
	}
	private void switchMode(Session selected) {
		try {
			Session current = session(selected.profile, selected.pid);
			// Compares the fresh session with the one shown. apply later compares bytes again
			// against the earlier snapshot.
			if (!selected.rom.equals(current.rom) || !selected.core.equals(current.core)
					|| !selected.effective.equals(current.effective)
					|| !selected.mode().equals(current.mode())) throw new IOException(
					"The running game changed. Try the hold again.");
			MainActivity.stopRaPackage(getSystemService(ActivityManager.class));
			long deadline = SystemClock.elapsedRealtime() + 5_000;
			while (retroArchRunning() && SystemClock.elapsedRealtime() < deadline) Thread.sleep(100);
			selected.change.apply(this::retroArchRunning);
			ui.post(() -> {
				try {
					if (retroArchRunning()) throw new IllegalStateException("RetroArch reopened.");
					startActivity(new Intent().setClassName(RA, PLAYER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra("ROM", selected.rom).putExtra("LIBRETRO", selected.core)
							.putExtra("CONFIGFILE", MainActivity.RA_CFG));
					Toast.makeText(this, selected.mode() + " selected", Toast.LENGTH_SHORT).show();
					finish();
				} catch (RuntimeException exception) { failed(new IOException(
						"The new layout is saved. Reopen " + selected.title + " from the library.")); }
				finally { MainActivity.RUNNING.set(false); }
			});
		} catch (Exception exception) { ui.post(() -> { MainActivity.RUNNING.set(false); failed(exception); }); }
	}
	private Session session(String profile, int pid) throws Exception {
		verifyProcess(pid);
		String cfg = readText(new File(MainActivity.RA_CFG), 1 << 20,
				StandardCharsets.ISO_8859_1),
				remapRoot = Logic.utf8(Logic.value(cfg, "input_remapping_directory"));
		// A missing history item or key throws a JSON exception and not an IOException, so failed
		// shows the generic message.
		if (Remaps.folderProblem(remapRoot, Logic.value(cfg, "input_remap_sort_by_controller_enable")) != null
				|| Remaps.off(Logic.value(cfg, "auto_remaps_enable")))
			throw new IOException("Set up the controls in BaseCase first.");
		String history = Logic.utf8(Logic.value(cfg, "content_history_path"));
		if (history == null || !history.startsWith(RA_SHARED + "playlists/")
				|| !history.endsWith("/content_history.lpl")) throw new IOException(
				"The RetroArch play history is unavailable.");
		JSONObject item = new JSONObject(readText(new File(history), 2 << 20, StandardCharsets.UTF_8))
				.getJSONArray("items").getJSONObject(0);
		String rom = item.getString("path"), corePath = item.getString("core_path"),
				library = new File(corePath).getName();
		if (!library.endsWith("_libretro_android.so")) throw new IOException("This RetroArch core cannot switch layouts.");
		// For example, pcsx_rearmed_libretro_android.so gives logCore pcsx_rearmed, which maps to
		// the PSX name.
		String logCore = library.substring(0, library.length() - "_libretro_android.so".length()),
				core = ModeSwitch.coreName(logCore),
				title = ModeSwitch.title(rom, logCore);
		if (core == null || title == null) throw new IOException("The running PlayStation or N64 game could not be identified.");
		if (!new File(rom).isFile()) throw new IOException("The game file is unavailable for relaunch.");
		// Only the log in the shared RetroArch folder is read.
		if (!(RA_SHARED + "logs").equals(Logic.value(cfg, "log_dir")))
			throw new IOException("The RetroArch launch log is unavailable.");
		String current = ModeSwitch.currentRemap(readText(new File(RA_SHARED + "logs/retroarch.log"),
				2 << 20, StandardCharsets.UTF_8), logCore, rom);
		File directory = new File(remapRoot, core), titleFile = new File(directory, title + ".rmp"),
				coreFile = new File(directory, core + ".rmp"),
				folderFile = new File(directory, new File(rom).getParentFile().getName() + ".rmp"),
				logFile = current == null ? null : new File(current);
		// The reported remap must be the game, core or folder file for this title. A null logFile
		// matches none of them and throws.
		if (!titleFile.equals(logFile) && !coreFile.equals(logFile)
				&& !folderFile.equals(logFile)) throw new IOException(
				"Run BaseCase setup, then reopen the game before switching.");
		String key = ModeSwitch.stateKey(profile, logCore, rom);
		File stateRoot = new File(getFilesDir().getCanonicalFile(),
				new File("controller-modes", key).getPath());
		String single = ModeSwitch.singleTemplate(profile, core, title),
				two = ModeSwitch.versusTemplate(profile, core);
		ModeSwitch.Change change = ModeSwitch.prepare(titleFile, logFile, stateRoot,
				template(profile, core, single), template(profile, core, two));
		// Checking again after the slow reads confirms the pid still belongs to the verified
		// emulator.
		verifyProcess(pid);
		return new Session(profile, pid, rom, corePath, title, logFile, change);
	}
	private byte[] template(String profile, String core, String title) throws IOException {
		// The asset is found as <core>/<title>.rmp under the profile. Its SHA-256 must equal the
		// pin stored for that relative path.
		String relative = core + '/' + title + ".rmp", expected = Remaps.pins(profile).get(relative);
		byte[] active;
		try (InputStream input = getAssets().open("controller-modes/" + profile + '/' + relative);
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[1024];
			for (int read; (read = input.read(buffer)) != -1;) {
				// The size is checked before each write, so no more than 64 KiB is ever buffered.
				if (output.size() + read > 65536) throw new IOException(
						"The controller preset is too big.");
				output.write(buffer, 0, read);
			}
			active = output.toByteArray();
			if (expected == null || !expected.equals(Remaps.sha256(active))) throw new IOException(
					"The controller preset failed verification.");
		}
		return active;
	}
	private static String readText(File file, int maxBytes, Charset charset)
			throws IOException {
		Remaps.same(file); byte[] data = Remaps.readBounded(file, maxBytes);
		if (data == null) throw new IOException("The RetroArch launch information is unavailable.");
		return new String(data, charset);
	}
	private void verifyProcess(int pid) throws Exception {
		PackageInfo packageInfo = getPackageManager().getPackageInfo(RA, PackageManager.GET_SIGNATURES);
		int uid = packageInfo.applicationInfo.uid;
		// The package must have an app uid and an accepted signer, and the pid must run under that
		// uid with the package's own process name.
		if (uid < Process.FIRST_APPLICATION_UID
				|| !Logic.signerOk(RA, MainActivity.signer(packageInfo.signatures)))
			throw new IOException("The installed RetroArch cannot be switched.");
		List<ActivityManager.RunningAppProcessInfo> processes = processes();
		if (processes != null) for (ActivityManager.RunningAppProcessInfo process : processes)
			if (process.pid == pid && process.uid == uid && RA.equals(process.processName)) return;
		throw new IOException("The game is no longer running.");
	}
	private List<ActivityManager.RunningAppProcessInfo> processes() {
		ActivityManager manager = getSystemService(ActivityManager.class);
		return manager == null ? null : manager.getRunningAppProcesses();
	}
	private boolean retroArchRunning() {
		List<ActivityManager.RunningAppProcessInfo> processes = processes();
		if (processes == null) return true; // Fail safe if the list is unavailable.
		for (ActivityManager.RunningAppProcessInfo process : processes)
			if (Logic.isRetroArch(process.processName)) return true;
		return false;
	}
	private void failed(Exception exception) {
		if (isFinishing() || isDestroyed()) return;
		Toast.makeText(this, exception instanceof IOException ? exception.getMessage()
				: "The controller mode could not be switched.", Toast.LENGTH_LONG).show();
		finish();
	}
	@Override protected void onDestroy() {
		// While applying, the worker thread owns the release of RUNNING and the posted callbacks
		// are kept.
		if (!applying) { ui.removeCallbacksAndMessages(null); if (locked) MainActivity.RUNNING.set(false); }
		super.onDestroy();
	}
	private static final class Session {
		final String profile, rom, core, title;
		final int pid;
		final File effective;
		final ModeSwitch.Change change;
		Session(String profile, int pid, String rom, String core, String title, File effective,
				ModeSwitch.Change change) {
			this.profile = profile; this.pid = pid; this.rom = rom; this.core = core; this.title = title;
			this.effective = effective; this.change = change;
		}
		/**
		 * singlePlayer is the mode the switch moves to, not the current one.
		 */
		String mode() { return change.singlePlayer ? "1P" : "2P"; }
	}
}
