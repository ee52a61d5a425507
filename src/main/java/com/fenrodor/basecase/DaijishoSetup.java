/*
 * Scans a memory card for the ROM folders of a fixed set of platforms, checks whether each
 * matching platform JSON file exists, and turns the result into prompt text and a sync decision.
 * inspectCard walks the card once into a Plan. The Plan's inventory hash covers platform names,
 * folder paths and sorted file names, and syncNeeded compares it with the last stored hash.
 * SyncConfirmState arms only after a launch is followed by a pause and a resume, and
 * shouldCommitSyncHash needs both that confirmation and a readable scan. The remaining helpers map
 * key codes to the open action and to focus targets.
 */
package com.fenrodor.basecase;

import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class DaijishoSetup {
    /**
     * Order matters: platforms are checked, listed in the prompt and written into the inventory
     * hash in this order. The trailing arguments are candidate ROM folder names, tried first to
     * last.
     */
    public static final List<PlatformSpec> CATALOG = Collections.unmodifiableList(Arrays.asList(
            new PlatformSpec("Sony PlayStation", "psx", "SonyPlayStation.json", "psx - RetroArch 32 - pcsx_rearmed", "psx"),
            new PlatformSpec("Arcade (FinalBurn Neo)", "fbneo", "ArcadeFinalBurnNeo.json", "fbneo - RetroArch 32 - fbneo", "fbneo", "arcade"),
            new PlatformSpec("Nintendo 64", "n64", "Nintendo64.json", "n64 - RetroArch 32 - mupen64plus_next_gles3", "n64"),
            new PlatformSpec("Super Nintendo", "snes", "NintendoSNES.json", "snes - RetroArch 32 - snes9x2005", "snes"),
            new PlatformSpec("Nintendo (NES)", "nes", "NintendoEntertainmentSystem.json", "nes - RetroArch 32 - fceumm", "nes"),
            new PlatformSpec("Game Boy Advance", "gba", "NintendoGameBoyAdvance.json", "gba - RetroArch 32 - mgba", "gba"),
            new PlatformSpec("Game Boy Color", "gbc", "NintendoGameBoyColor.json", "gbc - RetroArch 32 - gambatte", "gbc"),
            new PlatformSpec("Game Boy", "gb", "NintendoGameBoy.json", "gb - RetroArch 32 - gambatte", "gb"),
            new PlatformSpec("Sega Genesis", "md", "SegaGenesis.json", "md - RetroArch 32 - genesis_plus_gx", "md", "genesis"),
            new PlatformSpec("TurboGrafx-16", "pce", "TurboGrafx16.json", "pce - RetroArch 32 - mednafen_pce_fast", "pce", "pce_homebrew"),
            new PlatformSpec("Sega Dreamcast", "dc", "SegaDreamcast.json", "dc - RetroArch 32 - flycast", "dc", "dreamcast")));

    private DaijishoSetup() {
    }

    /**
     * Arms only after the sequence onLaunch(true), onPause, onResume. A resume without a pause
     * leaves it unarmed, and onLaunch(false) turns pause and resume into no-ops. Once armed it
     * stays armed until onLaunch or reset, and arming clears the pending flag so later
     * pause/resume pairs change nothing.
     */
    public static final class SyncConfirmState {
        private boolean launchPending;
        private boolean paused;
        private boolean armed;

        public void onLaunch(boolean importCurrentlyDetected) {
            launchPending = importCurrentlyDetected;
            paused = false;
            armed = false;
        }

        public void onPause() {
            if (launchPending) paused = true;
        }

        public void onResume() {
            if (launchPending && paused) {
                armed = true;
                launchPending = false;
                paused = false;
            }
        }

        public boolean isArmed() {
            return armed;
        }

        public void reset() {
            launchPending = false;
            paused = false;
            armed = false;
        }
    }

    public static final class PlatformSpec {
        public final String displayName;
        public final String shortName;
        public final String jsonFile;
        public final String playerName;
        public final List<String> romFolders;

        PlatformSpec(String displayName, String shortName, String jsonFile, String playerName, String... romFolders) {
            this.displayName = displayName;
            this.shortName = shortName;
            this.jsonFile = jsonFile;
            this.playerName = playerName;
            this.romFolders = Collections.unmodifiableList(Arrays.asList(romFolders));
        }
    }

    /**
     * A platform whose ROM folder holds at least one visible file. romFolderRel uses the names as
     * found on the card, e.g. ROMS/psx, and jsonPathRel is relative to the card root.
     */
    public static final class ActivePlatform {
        public final PlatformSpec spec;
        public final String romFolderRel;
        public final String jsonPathRel;
        public final boolean jsonPresent;
        public final int fileCount;

        ActivePlatform(PlatformSpec spec, String romFolderRel, String jsonPathRel, boolean jsonPresent, int fileCount) {
            this.spec = spec;
            this.romFolderRel = romFolderRel;
            this.jsonPathRel = jsonPathRel;
            this.jsonPresent = jsonPresent;
            this.fileCount = fileCount;
        }
    }

    /**
     * active is empty when the card, its roms directory or every ROM folder is missing or empty,
     * and romInventoryHash is then the hash of an empty inventory.
     */
    public static final class Plan {
        public final String platformsDirRel;
        public final List<ActivePlatform> active;
        public final String romInventoryHash;

        Plan(String platformsDirRel, List<ActivePlatform> active, String romInventoryHash) {
            this.platformsDirRel = platformsDirRel;
            this.active = Collections.unmodifiableList(active);
            this.romInventoryHash = romInventoryHash;
        }

        public int readyCount() {
            int count = 0;
            for (ActivePlatform p : active) if (p.jsonPresent) count++;
            return count;
        }

        public int missingJsonCount() {
            return active.size() - readyCount();
        }
    }

    /**
     * Only the exact value SONIC selects the alternate platforms directory; null or any other
     * flavor gets the default.
     */
    public static Plan inspectCard(File root, String familyFlavor) {
        String platformsRel = "SONIC".equals(familyFlavor)
                ? "DAIJISHO/platforms-ra32-sonic"
                : "DAIJISHO/platforms";
        if (root == null) return new Plan(platformsRel, Collections.emptyList(), sha256Hex(""));
        Path cardRoot = root.toPath();
        Path romsRoot = findRomsRoot(cardRoot);
        String romsRootName = romsRoot == null ? null : romsRoot.getFileName().toString();
        Path platformsRoot = cardRoot.resolve(platformsRel);
        // A platforms directory that is a symbolic link or not a real directory makes every JSON
        // count as missing.
        boolean jsonRootReady = !Files.isSymbolicLink(platformsRoot)
                && Files.isDirectory(platformsRoot, LinkOption.NOFOLLOW_LINKS);

        List<ActivePlatform> active = new ArrayList<>();
        StringBuilder inventory = new StringBuilder();
        if (romsRoot != null) {
            for (PlatformSpec spec : CATALOG) {
                // The folder is listed again after being chosen, and the platform is skipped if
                // this second walk finds nothing.
                String romFolder = findNonEmptyRomFolder(romsRoot, spec.romFolders);
                if (romFolder == null) continue;
                List<String> files = listVisibleFiles(romsRoot.resolve(romFolder));
                if (files.isEmpty()) continue;
                String romRel = romsRootName + "/" + romFolder;
                String jsonRel = platformsRel + "/" + spec.jsonFile;
                Path jsonPath = platformsRoot.resolve(spec.jsonFile);
                boolean jsonPresent = jsonRootReady
                        && !Files.isSymbolicLink(jsonPath)
                        && Files.isRegularFile(jsonPath, LinkOption.NOFOLLOW_LINKS);
                active.add(new ActivePlatform(spec, romRel, jsonRel, jsonPresent, files.size()));
                // Inventory text for two files reads psx:ROMS/psx, then '  a.cue' and '
                // sub/b.bin', one per line. Only names and paths enter the hash, so adding,
                // removing or renaming a file changes it, while rewriting a file under the same
                // name does not.
                inventory.append(spec.shortName).append(':').append(romRel).append('\n');
                for (String file : files) inventory.append("  ").append(file).append('\n');
            }
        }
        return new Plan(platformsRel, active, sha256Hex(inventory.toString()));
    }

    /**
     * With ROMs present, sync is needed when nothing was stored yet or the hash differs. With no
     * ROMs, it is needed only when a stored hash exists and differs, for example after every
     * synced ROM was removed, so a card that never had ROMs never asks. A null plan never needs
     * sync.
     */
    public static boolean syncNeeded(String lastSyncedHash, Plan plan) {
        if (plan == null) return false;
        return plan.active.isEmpty()
                ? lastSyncedHash != null && !lastSyncedHash.equals(plan.romInventoryHash)
                : lastSyncedHash == null || !lastSyncedHash.equals(plan.romInventoryHash);
    }

    public static boolean shouldCommitSyncHash(boolean romInventoryScanReadable, boolean syncConfirmed) {
        return romInventoryScanReadable && syncConfirmed;
    }

    public static String oneButtonPrompt(Plan plan) {
        return oneButtonPrompt(plan, false);
    }

    /**
     * Headers are chosen by priority: missing JSON first, then a changed inventory, then the plain
     * count. For example, 2 platforms with 1 missing JSON give 'Almost ready — 1 platform JSON
     * file is missing:' even after a change. The footer asks for a per-platform Sync after a
     * change, and otherwise for the import path under platformsDirRel.
     */
    public static String oneButtonPrompt(Plan plan, boolean inventoryChangedAfterSync) {
        if (plan == null || plan.active.isEmpty()) {
            if (inventoryChangedAfterSync) {
                return "Ready! Card ROMs changed (all ROMs removed) — press Open Daijisho and Sync to clear stale entries.\n"
                        + "[ Open Daijisho ]  (P1 button or ENTER)\n"
                        + "(Hold P1 UP + P2 UP 3 s for debug log)";
            }
            return "Ready! Press Open Daijisho to play.\n"
                    + "(Hold P1 UP + P2 UP 3 s for debug log)";
        }
        StringBuilder out = new StringBuilder();
        if (plan.missingJsonCount() > 0) {
            out.append("Almost ready — ").append(plan.missingJsonCount())
                .append(plan.missingJsonCount() == 1
                        ? " platform JSON file is missing:\n" : " platform JSON files are missing:\n");
        } else if (inventoryChangedAfterSync) {
            out.append("Ready! Card ROMs changed — Sync needed in Daijisho:\n");
        } else {
            out.append("Ready! ").append(plan.active.size())
                .append(plan.active.size() == 1
                        ? " platform found on this card:\n" : " platforms found on this card:\n");
        }
        // One bullet per platform, e.g. '  • Game Boy (ROMS/gb, 1 file -> NintendoGameBoy.json)',
        // with ' [JSON missing]' inside the parentheses when the file is absent.
        for (ActivePlatform p : plan.active) {
            out.append("  • ").append(p.spec.displayName)
                    .append(" (").append(p.romFolderRel).append(", ").append(p.fileCount)
                    .append(p.fileCount == 1 ? " file" : " files").append(" -> ")
                    .append(p.spec.jsonFile).append(p.jsonPresent ? ")" : " [JSON missing])")
                    .append('\n');
        }
        out.append("\nDaijisho 1.5.0 has no import/sync intent: press Open Daijisho, then ")
                .append(inventoryChangedAfterSync
                        ? "press Sync on each changed platform"
                        : "Settings > Library > Import platform (" + plan.platformsDirRel + ") > + Paths > Sync")
                .append(".\n");
        out.append("[ Open Daijisho ]  (P1 button or ENTER)\n");
        out.append("(Hold P1 UP + P2 UP 3 s for debug log)");
        return out.toString();
    }

    /**
     * With bridgeLayout only ENTER, A, Z, X, S, Q and W open, and anyKey is ignored.
     */
    public static boolean isOpenDaijishoKey(int keyCode, boolean anyKey, boolean bridgeLayout) {
        if (bridgeLayout) {
            return keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_A
                    || keyCode == KeyEvent.KEYCODE_Z
                    || keyCode == KeyEvent.KEYCODE_X
                    || keyCode == KeyEvent.KEYCODE_S
                    || keyCode == KeyEvent.KEYCODE_Q
                    || keyCode == KeyEvent.KEYCODE_W;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            return true;
        }
        // Any other key opens, except L2 and SELECT.
        return anyKey
                && keyCode != KeyEvent.KEYCODE_BUTTON_L2
                && keyCode != KeyEvent.KEYCODE_BUTTON_SELECT;
    }

    /**
     * Returns the first child named roms in any letter case that is a real directory. Directory
     * order is unspecified, so if both ROMS and roms exist either may win. A read error gives
     * null, which inspectCard treats as no ROMs.
     */
    private static Path findRomsRoot(Path root) {
        try (DirectoryStream<Path> children = Files.newDirectoryStream(root)) {
            for (Path child : children) {
                if ("roms".equalsIgnoreCase(child.getFileName().toString())
                        && !Files.isSymbolicLink(child)
                        && Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                    return child;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * For each candidate in order, tries the exact name and then a case-insensitive match, and the
     * first folder with a visible file wins. For Genesis, md with files beats genesis, while an
     * empty md falls through to genesis.
     */
    private static String findNonEmptyRomFolder(Path romsRoot, List<String> expectedNames) {
        for (String expected : expectedNames) {
            Path exact = romsRoot.resolve(expected);
            if (hasVisibleFile(exact)) return exact.getFileName().toString();
            String actual = findCaseInsensitiveChild(romsRoot, expected);
            if (actual != null && hasVisibleFile(romsRoot.resolve(actual))) return actual;
        }
        return null;
    }

    private static String findCaseInsensitiveChild(Path parent, String expected) {
        String expectedLower = expected.toLowerCase(Locale.ROOT);
        try (DirectoryStream<Path> children = Files.newDirectoryStream(parent)) {
            for (Path child : children) {
                String name = child.getFileName().toString();
                if (name.toLowerCase(Locale.ROOT).equals(expectedLower)) return name;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    private static boolean hasVisibleFile(Path root) {
        return !listVisibleFiles(root).isEmpty();
    }

    private static final int MAX_ROM_WALK_DEPTH = 3;

    /**
     * Sorting makes the list, and so the hash, independent of directory-stream order.
     */
    private static List<String> listVisibleFiles(Path root) {
        List<String> files = new ArrayList<>();
        collectVisibleFiles(root, "", 0, files);
        Collections.sort(files);
        return files;
    }

    /**
     * Skips dot-names and symbolic links at every level. Paths are slash-joined relative to the
     * walk root, and directories are entered at most three levels down. An unreadable directory
     * silently contributes nothing.
     */
    private static void collectVisibleFiles(
            Path dir, String relPrefix, int depth, List<String> sink) {
        if (depth > MAX_ROM_WALK_DEPTH) return;
        if (Files.isSymbolicLink(dir)
                || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return;
        try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
            for (Path child : children) {
                String name = child.getFileName().toString();
                if (name.startsWith(".") || Files.isSymbolicLink(child)) continue;
                String rel = relPrefix.isEmpty() ? name : relPrefix + "/" + name;
                if (Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)) {
                    sink.add(rel);
                } else if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)
                        && depth < MAX_ROM_WALK_DEPTH) {
                    collectVisibleFiles(child, rel, depth + 1, sink);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns 0 for DPAD_UP from a non-gamepad or F10 from a gamepad, 1 for DPAD_DOWN or F12 in
     * the same way, and -1 otherwise. So DPAD_UP from a gamepad gives -1.
     */
    public static int readyFocusTarget(int keyCode, boolean gamepad) {
        if ((!gamepad && keyCode == KeyEvent.KEYCODE_DPAD_UP)
                || (gamepad && keyCode == KeyEvent.KEYCODE_F10)) {
            return 0;
        }
        if ((!gamepad && keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                || (gamepad && keyCode == KeyEvent.KEYCODE_F12)) {
            return 1;
        }
        return -1;
    }

    /**
     * b & 0xff widens each signed byte to 0..255 so it prints as exactly two digits, giving 64 in
     * all.
     */
    private static String sha256Hex(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }
}
