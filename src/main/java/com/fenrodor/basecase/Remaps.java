package com.fenrodor.basecase;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Safe file work for RetroArch remaps and BIOS files: bounded reads, SHA-256 pins, fsynced writes
 * that never overwrite a file this run did not back up.
 */
final class Remaps {
	private Remaps() {}

	/** Report of one install: per-file lines, a one-line summary, and whether it stopped early. */
	static final class Result {
		final boolean stopped;
		final List<String> lines;
		final String summary;

		Result(boolean stopped, List<String> lines, String summary) {
			this.stopped = stopped;
			this.lines = lines;
			this.summary = summary;
		}
	}

	/**
	 * Approved remap files of a profile, relative path ("core/title.rmp") to SHA-256: this app's
	 * own presets (assets/controller-modes/<profile>, copied to the card's BASECASE/REMAPS), one
	 * for each title and fallback that ModeSwitch.singleTemplate and versusTemplate name. A
	 * single-player preset merges both players on port 0; a versus preset keeps player 2 on
	 * port 1. Any other profile gives an empty map.
	 */
	static Map<String, String> pins(String profile) {
		String single = "972674c66328d7012bda767f782ff2f656c23a1863a0be1cfb2fc0b21c2cb5f3",
				versus = "bdcabb8b04fe98292ce7fc5beca96fc53d16ad08f444f28c74f86aa65969f43d";
		Map<String, String> pins = new LinkedHashMap<>();
		if ("SONIC".equals(profile)) {
			pins.put("PCSX-ReARMed/Rayman.rmp", single);
			pins.put("PCSX-ReARMed/Rayman 2 - The Great Escape.rmp", single);
			pins.put("PCSX-ReARMed/Ape Escape.rmp", single);
			pins.put("PCSX-ReARMed/Alien Resurrection.rmp", single);
			pins.put("PCSX-ReARMed/Crash Bandicoot.rmp", single);
			pins.put("PCSX-ReARMed/Crash Bandicoot 2 - Cortex Strikes Back.rmp", single);
			pins.put("PCSX-ReARMed/Crash Bandicoot - Warped.rmp", single);
			pins.put("PCSX-ReARMed/PCSX-ReARMed.rmp", single);
			pins.put("PCSX-ReARMed/Tekken 3.rmp", versus);
		} else if ("SF2".equals(profile)) {
			pins.put("PCSX-ReARMed/Rayman.rmp", single);
			pins.put("PCSX-ReARMed/Rayman 2 - The Great Escape.rmp", single);
			pins.put("PCSX-ReARMed/Ape Escape.rmp", single);
			pins.put("PCSX-ReARMed/Alien Resurrection.rmp", single);
			pins.put("PCSX-ReARMed/PCSX-ReARMed.rmp", versus);
		} else {
			return pins;
		}
		pins.put("Mupen64Plus-Next/GoldenEye 007 (U) [!].rmp", single);
		pins.put("Mupen64Plus-Next/Turok 2 - Seeds of Evil (U) [!].rmp", single);
		pins.put("Mupen64Plus-Next/Super Mario 64 (U) [!].rmp", single);
		pins.put("Mupen64Plus-Next/Mupen64Plus-Next.rmp", versus);
		return pins;
	}

	static boolean absolute(String path) {
		return path != null && path.startsWith("/");
	}

	/** false is RetroArch's only "off" value for a boolean setting. */
	static boolean off(String value) {
		return "false".equals(value);
	}

	/** Why remaps cannot go into this folder, or null when they can. */
	static String folderProblem(String folder, String sortByController) {
		if (!absolute(folder)) return "input_remapping_directory is not an absolute path";
		if ("true".equals(sortByController))
			return "input_remap_sort_by_controller_enable is on";
		return null;
	}

	/** Refuses a path that resolves elsewhere, for example through a symlink. */
	static void same(File file) throws IOException {
		if (!file.getCanonicalPath().equals(file.getAbsolutePath()))
			throw new IOException(file + " resolves to " + file.getCanonicalPath());
	}

	/** The file's bytes, null when it is missing; a file over max bytes is refused. */
	static byte[] readBounded(File file, int max) throws IOException {
		if (!file.isFile()) return null;
		if (file.length() > max) throw new IOException(file + " is over " + max + " bytes");
		byte[] data = Files.readAllBytes(file.toPath());
		if (data.length > max) throw new IOException(file + " is over " + max + " bytes");
		return data;
	}

	static String sha256(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static void writeAndSync(FileChannel channel, byte[] data) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		while (buffer.hasRemaining()) channel.write(buffer);
		channel.force(true);
	}

	/** Writes a file that must not exist yet; false when it does. */
	static boolean createNew(File file, byte[] data) throws IOException {
		same(file);
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE_NEW,
				StandardOpenOption.WRITE)) {
			writeAndSync(channel, data);
			return true;
		} catch (FileAlreadyExistsException exists) {
			return false;
		}
	}

	/**
	 * Replaces file with data, only while its bytes are still before and a backup copy exists,
	 * through a synced temporary file moved over it.
	 */
	static void replaceBackedUp(File file, File backup, byte[] before, byte[] data,
			BooleanSupplier retroArchRunning) throws IOException {
		same(file);
		if (!backup.isFile()) throw new IOException(file + " has no backup copy");
		if (!Arrays.equals(before, readBounded(file, 65536)))
			throw new IOException(file + " changed since it was read");
		Path temp = Files.createTempFile(file.getParentFile().toPath(), ".remap-", ".part");
		try {
			try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
				writeAndSync(channel, data);
			}
			if (retroArchRunning.getAsBoolean()) throw new IOException("RetroArch is open");
			Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temp);
		}
	}

	/** Copies each pinned file from source to target; files already equal are left alone. */
	static Result install(File source, File target, Map<String, String> pins,
			BooleanSupplier retroArchRunning, int max) throws IOException {
		return copy(source, target, null, new TreeMap<>(pins), retroArchRunning, max);
	}

	/** Installs a profile's approved remaps; an existing remap is replaced only if backed up. */
	static Result installProfile(File source, File target, File backup, String profile,
			BooleanSupplier retroArchRunning) throws IOException {
		return copy(source, target, backup, new TreeMap<>(pins(profile)), retroArchRunning, 65536);
	}

	private static Result copy(File source, File target, File backup, Map<String, String> pins,
			BooleanSupplier retroArchRunning, int max) throws IOException {
		List<String> lines = new ArrayList<>();
		int written = 0, already = 0, rejected = 0;
		for (Map.Entry<String, String> pin : pins.entrySet()) {
			String name = pin.getKey();
			File from = new File(source, name), to = new File(target, name);
			byte[] data = readBounded(from, max);
			if (data == null || !pin.getValue().equals(sha256(data))) {
				rejected++;
				lines.add(name + ": " + (data == null ? "not on the card" : "REJECTED (sha256 mismatch)"));
				continue;
			}
			byte[] current = readBounded(to, max);
			if (Arrays.equals(current, data)) {
				already++;
				lines.add(name + ": already in place");
				continue;
			}
			if (retroArchRunning.getAsBoolean()) {
				lines.add("STOPPED at " + name + ": RetroArch is open");
				return new Result(true, lines, written + " written, " + already
						+ " already, " + rejected + " rejected, STOPPED (RetroArch open)");
			}
			to.getParentFile().mkdirs();
			if (current == null) createNew(to, data);
			else replaceBackedUp(to, backup == null ? to : new File(backup, name), current, data,
					retroArchRunning);
			written++;
			lines.add(name + ": " + (current == null ? "WRITTEN" : "REPLACED"));
		}
		return new Result(false, lines, written + " written, " + already + " already, "
				+ rejected + " rejected");
	}
}
