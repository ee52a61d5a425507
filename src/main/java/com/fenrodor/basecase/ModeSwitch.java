/*
 * Finds the remap file the emulator loaded for the running game and prepares a toggle between a
 * merged single-player layout and a two-player one. title and currentRemap check the content path
 * and the emulator log to find the remap in effect. prepare reads that remap, classifies it with
 * merged, and picks the opposite preset, either from the game's state folder or from a bundled
 * template. The returned Change keeps byte snapshots, so apply refuses to write if anything moved
 * since prepare or if the emulator is still running.
 */
package com.fenrodor.basecase;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModeSwitch {
	static final String PSX = "PCSX-ReARMed", N64 = "Mupen64Plus-Next";
	private static final String CORE_LOG = "[Core] Loading dynamic libretro core from:";
	/**
	 * Both patterns use multiline mode and capture the quoted path from a whole log line, allowing
	 * any prefix and an optional trailing carriage return.
	 */
	private static final Pattern CONTENT = Pattern.compile("(?m)^.*?\\[Content\\] Loading content file: \"([^\\r\\n\"]+)\"\\.\\r?$"),
			REMAP = Pattern.compile("(?m)^.*?\\[Remap\\] (?:Game|Content-dir|Core)-specific remap found at \"([^\\r\\n\"]+)\"\\.\\r?$");
	private ModeSwitch() {}
	/**
	 * Any core other than these ids gives null, which callers treat as an unsupported game.
	 */
	static String coreName(String core) {
		if ("pcsx_rearmed".equals(core)) return PSX;
		if ("mupen64plus_next".equals(core) || "mupen64plus_next_gles3".equals(core)) return N64;
		return null;
	}
	/**
	 * Hashes profile, core and path, one per line, to name the folder that holds this game's saved
	 * presets. For the SONIC profile an extra first line is added, so its key differs from other
	 * profiles' keys for the same game.
	 */
	public static String stateKey(String profile, String core, String path) {
		String input = ("SONIC".equals(profile) ? "rows-v2\n" : "") + profile + '\n' + core + '\n'
				+ path;
		return Remaps.sha256(input.getBytes(StandardCharsets.UTF_8));
	}
	/**
	 * Only titles on these fixed lists have their own single-player asset. Other PSX games fall
	 * back to the PSX name under SONIC or to a shared default, and other cores fall back to one
	 * default title.
	 */
	public static String singleTemplate(String profile, String core, String game) {
		if (PSX.equals(core)) {
			boolean sonic = "SONIC".equals(profile);
			if ("Rayman".equals(game) || "Rayman 2 - The Great Escape".equals(game)
					|| "Ape Escape".equals(game) || "Alien Resurrection".equals(game)
					|| (sonic && ("Crash Bandicoot".equals(game)
							|| "Crash Bandicoot 2 - Cortex Strikes Back".equals(game)
							|| "Crash Bandicoot - Warped".equals(game)))) return game;
			return sonic ? PSX : "Rayman";
		}
		if ("GoldenEye 007 (U) [!]".equals(game) || "Turok 2 - Seeds of Evil (U) [!]".equals(game)) return game;
		return "Super Mario 64 (U) [!]";
	}
	public static String versusTemplate(String profile, String core) {
		return PSX.equals(core) && "SONIC".equals(profile) ? "Tekken 3" : core;
	}
	/**
	 * Returns null unless the path is a plain file under /storage/ with an extension known for the
	 * core and a title in a restricted character set, so callers treat the game as unidentified.
	 */
	public static String title(String content, String logCore) {
		if (content == null || !content.startsWith("/storage/") || content.length() > 4096
				|| content.indexOf('\\') >= 0 || content.chars().anyMatch(Character::isISOControl)) return null;
		// A split limit of -1 keeps trailing empty parts, so a trailing slash or a double slash is
		// rejected.
		for (String part : content.substring(1).split("/", -1))
			if (part.isEmpty() || part.equals(".") || part.equals("..")) return null;
		String name = content.substring(content.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 1) return null;
		String title = name.substring(0, dot), extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
		String core = coreName(logCore), extensions = PSX.equals(core) ? "cue|chd|pbp|m3u|img|iso|bin|ccd"
						: N64.equals(core) ? "n64|z64|v64|zip|7z" : "";
		// Takes the folder name above the file. For example, /storage/emulated/0/roms/Foo.cue
		// gives parent roms, title Foo and extension cue.
		String parent = content.substring(content.lastIndexOf('/', content.lastIndexOf('/') - 1) + 1,
				content.lastIndexOf('/'));
		// A title equal to the core or folder name would make the game, core and folder remap
		// files in session the same path, so such titles are refused.
		if (extensions.isEmpty() || !extension.matches(extensions) || title.equalsIgnoreCase(core)
				|| title.equalsIgnoreCase(parent)
				|| !title.matches("[\\p{L}\\p{N} .,_()\\[\\]'!&+\u2013-]{1,180}") || title.equals(".")
				|| title.equals("..")) return null;
		return title;
	}
	public static String currentRemap(String log, String logCore, String content) {
		// Only the log after the last core load counts, so an earlier session in the same log
		// cannot supply the remap.
		int start = log.lastIndexOf(CORE_LOG);
		String title = title(content, logCore);
		if (start < 0 || title == null) return null;
		String block = log.substring(start);
		String first = block.split("\\r?\\n", 2)[0], library = logCore + "_libretro_android.so",
				library32 = "com.retroarch.ra32/cores/" + library;
		if (!first.endsWith("\"/data/data/" + library32 + "\".")
				&& !first.endsWith("\"/data/user/0/" + library32 + "\".")) return null;
		// Any failed load or unload after the last core load means the log no longer describes a
		// running game.
		if (block.contains("Failed to load content") || block.contains("[Core] Unloading game")
				|| block.contains("[Core] Unloading core") || block.contains("Loading dummy core")) return null;
		Matcher contentMatch = CONTENT.matcher(block);
		while (contentMatch.find()) {
			String loaded = contentMatch.group(1);
			// Another file with the same title would share the title-named remap and save state,
			// so it makes the result ambiguous.
			if (title.equals(title(loaded, logCore)) && !content.equals(loaded)) return null;
		}
		if (!Pattern.compile("(?m)^.*?\\[Override\\] Redirecting save state to \"[^\\r\\n\"]*/"
				+ Pattern.quote(title) + "\\.state\"\\.\\r?$").matcher(block).find()) return null;
		Matcher matcher = REMAP.matcher(block);
		String remap = null;
		while (matcher.find()) remap = matcher.group(1);
		return remap;
	}
	public static Change prepare(File game, File current, File stateFolder, byte[] singleTemplate,
			byte[] twoTemplate) throws IOException {
		Remaps.same(game); Remaps.same(current);
		byte[] before = Remaps.readBounded(game, 65536);
		// A game remap on disk must be readable and must be the one the log reported.
		if (game.exists() && (before == null || !game.equals(current))) throw new IOException(
				"The active game remap changed. Reopen the game and try again.");
		byte[] loadedBefore = game.equals(current) ? before : Remaps.readBounded(current, 65536);
		if (loadedBefore == null || loadedBefore.length == 0) throw new IOException("The active remap could not be read.");
		// When the loaded layout is merged, it is backed up as single.rmp and two.rmp becomes the
		// target. Otherwise the roles swap. Because of this, a layout saved by one switch is what
		// the next switch restores.
		boolean two = merged(loadedBefore);
		File loadedState = new File(stateFolder, two ? "single.rmp" : "two.rmp"),
				target = new File(stateFolder, two ? "two.rmp" : "single.rmp");
		Remaps.same(loadedState); Remaps.same(target);
		byte[] targetBytes = target.exists() ? Remaps.readBounded(target, 65536)
				: two ? twoTemplate : singleTemplate;
		// The target must classify as the opposite layout, or the toggle would not change modes.
		if (targetBytes == null || merged(targetBytes) == two) throw new IOException(
				"The other preset could not be read. Run BaseCase setup and try again.");
		return new Change(!two, game, current, loadedState, loadedBefore, before, targetBytes);
	}
	/**
	 * ISO-8859-1 maps every byte to one char, so decoding cannot fail. Any port value other than
	 * the ones accepted throws. Only p2 set to "0" counts as merged: a missing p2 or p2 set to "1"
	 * gives false.
	 */
	private static boolean merged(byte[] data) throws IOException {
		String value = new String(data, StandardCharsets.ISO_8859_1),
				port1 = Logic.value(value, "input_remap_port_p1"), port2 = Logic.value(value, "input_remap_port_p2");
		if ((port1 != null && !"0".equals(port1)) || (port2 != null && !"0".equals(port2)
				&& !"1".equals(port2))) throw new IOException("This remap uses a different port layout.");
		return "0".equals(port2);
	}
	public static final class Change {
		public final boolean singlePlayer;
		private final File game, current, loadedState;
		private final byte[] loadedBefore, before, target;
		private Change(boolean single, File game, File current, File loadedState, byte[] loadedBefore,
				byte[] before, byte[] target) {
			singlePlayer = single; this.game = game; this.current = current; this.loadedState = loadedState;
			this.loadedBefore = loadedBefore; this.before = before; this.target = target;
		}
		public void apply(BooleanSupplier retroArchRunning) throws IOException {
			if (retroArchRunning.getAsBoolean()) throw new IOException("RetroArch is still open.");
			Remaps.same(game); Remaps.same(current);
			// Refuses to write if the loaded remap's bytes differ from the snapshot, or if a game
			// remap appeared where none existed at prepare.
			if (!Arrays.equals(loadedBefore, Remaps.readBounded(current, 65536))
					|| (before == null && game.exists())) throw new IOException(
					"The remap changed. Reopen the game and try again.");
			Remaps.same(loadedState);
			// Write the loaded remap to a temporary file, then move it over the backup atomically.
			Path temp = Files.createTempFile(Files.createDirectories(loadedState.getParentFile().toPath()),
					".mode-", ".part");
			try {
				try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
					Remaps.writeAndSync(channel, loadedBefore);
				}
				Files.move(temp, loadedState.toPath(), StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
			} finally {
				// After a successful move this does nothing; after a failure it removes the
				// partial file.
				Files.deleteIfExists(temp);
			}
			if (before == null) {
				// A false result from createNew is reported as the game remap having appeared
				// meanwhile.
				if (retroArchRunning.getAsBoolean() || !Remaps.createNew(game, target))
					throw new IOException("The game remap appeared or RetroArch reopened.");
			} else Remaps.replaceBackedUp(game, loadedState, before, target, retroArchRunning);
		}
	}
}
