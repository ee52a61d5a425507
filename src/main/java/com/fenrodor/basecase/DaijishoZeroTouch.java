/*
 * Plans a launcher library's player, platform and item rows from a card's signed platform JSON
 * files and ROM folders, decides whether and how a restore of that library may run, and writes and
 * reads the Android backup archive that carries its database. readSignedPlatformJsons checks every
 * platform JSON against signed SHA-256 digests and hands the bytes to buildLibraryPlan.
 * buildLibraryPlan checks each entry against fixed allowlists, walks ROM and media folders through
 * resolveConfined, and returns rows plus two fingerprints of what it read. withUserState carries
 * favorites and play history from an earlier library into a plan, and snapshotOf with
 * unattendedLoss compares two backups so mergeAction can tell whether a merge would drop anything.
 * The remaining decision helpers are pure functions over flags, ids and sizes, and the only shared
 * state is immutable constants.
 */
package com.fenrodor.basecase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Android-free logic for the Daijisho Zero-Touch provisioner: it plans the
 * player, platform and item rows of a Daijisho library from the card's signed
 * platform JSONs and ROM folders, decides whether a restore may run, and
 * packages and unpacks the Android backup archive that carries the database.
 */
public final class DaijishoZeroTouch {

    /**
     * Holds only static members and nested types, so no instance is ever made.
     */
    private DaijishoZeroTouch() {}

    // ---------------------------------------------------------------- DB meta
    public static final int DB_VERSION = 17;

    /** Room identity hash of the schema this class builds rows for. */
    public static final String DB_IDENTITY_HASH = "f60f1e7298a328e7aef8f70a5a947a3a";

    // Player and playable item type values: files = 1, activities = 2.
    public static final int FILES_PLAYER = 1, ACTIVITIES_PLAYER = 2;
    public static final int FILE_PLAYABLE_ITEM = 1, ACTIVITY_PLAYABLE_ITEM = 2;

    /** Header of an unencrypted, compressed version-5 Android backup. */
    public static final String AB_HEADER = "ANDROID BACKUP\n5\n1\nnone\n";

    /**
     * readCapped stops any platform JSON past 262144 bytes while reading it, before its digest is
     * checked, so an oversized file fails without being fully buffered.
     */
    public static final long PLATFORM_JSON_MAX_BYTES = 256 * 1024L;
    /**
     * App data of at most 65536 bytes counts as a fresh install: provisionDecision provisions
     * automatically and recoveryAction considers recovery only at or below it, while
     * autoMergeEligible needs strictly more.
     */
    public static final long FRESH_DATA_MAX_BYTES = 64 * 1024L;

    /** Verify a Room DB's identity hash and version against the schema this class targets. */
    public static boolean isExpectedRoomDb(String identityHash, int dbVersion) {
        return DB_IDENTITY_HASH.equals(identityHash) && dbVersion == DB_VERSION;
    }

    // ------------------------------------------------------------ host safety
    public static final int DAIJISHO_VERSION_CODE = 416;
    /**
     * The package name forms the archive path prefix apps/<package>/ that selectDaijishoDbFiles,
     * snapshotOf and buildAbArchive all use.
     */
    public static final String DAIJISHO_PKG = "com.magneticchen.daijishou";

    /** Recovery is only considered while the app's data is still fresh-install sized. */
    public static Recovery recoveryAction(boolean pending, boolean replayable, long dataBytes) {
        // A negative size means unknown and gives NONE, as does any size above the threshold.
        // Pending with 4096 bytes gives REPLAY when replayable and MISSING otherwise; pending with
        // 70000 bytes, or not pending at all, gives NONE.
        if (pending && dataBytes >= 0L && dataBytes <= FRESH_DATA_MAX_BYTES) {
            return replayable ? Recovery.REPLAY : Recovery.MISSING;
        }
        return Recovery.NONE;
    }

    /**
     * Opened for writing only so force(true) can flush both content and metadata; WRITE without
     * CREATE means the file must already exist, otherwise open throws.
     */
    public static void fsync(Path file) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    /** Copy through a synced temporary sibling, then move it atomically into place. */
    public static void durableCopy(Path source, Path target) throws IOException {
        // The temporary file is the target's name plus .tmp in the same folder, which keeps the
        // move on one file system so ATOMIC_MOVE can work; a leftover .tmp from an earlier run is
        // overwritten by the copy.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
            // Syncing before the rename means the file that appears under the target name already
            // has its full content on storage.
            fsync(tmp);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // something when the copy, sync or move threw.
            Files.deleteIfExists(tmp);
        }
    }

    /** Data bytes without cache; -1 when either size is unknown. */
    public static long nonCacheDataBytes(long dataBytes, long cacheBytes) {
        // Clamped at zero: data 100 with cache 150 gives 0, data 5000 with cache 1000 gives 4000,
        // and a -1 on either side gives -1.
        if (dataBytes >= 0L && cacheBytes >= 0L) {
            return Math.max(0L, dataBytes - cacheBytes);
        }
        return -1L;
    }

    /**
     * True only when a non-empty card id is recorded and differs from this card; a null or empty
     * record means nothing was provisioned, and a recorded id with a null thisCardId counts as
     * another card.
     */
    public static boolean provisionedForOtherCard(String provisionedCardId, String thisCardId) {
        return provisionedCardId != null && !provisionedCardId.isEmpty() && !provisionedCardId.equals(thisCardId);
    }

    /**
     * All must hold: data above the fresh threshold, the same install, a non-empty stored ROM
     * fingerprint equal to the current one, and a non-empty stored library fingerprint that
     * differs from the current one; so the ROM set is unchanged while some other input changed.
     */
    public static boolean autoMergeEligible(String fingerprint, String currentFingerprint, String romFingerprint,
                                            String currentRomFingerprint, boolean sameInstall, long dataBytes) {
        return dataBytes > FRESH_DATA_MAX_BYTES && sameInstall && fingerprint != null && !fingerprint.isEmpty()
                && romFingerprint != null && !romFingerprint.isEmpty() && romFingerprint.equals(currentRomFingerprint)
                && !fingerprint.equals(currentFingerprint);
    }

    /**
     * Only ASK_OVERWRITE turns into a merge when the user confirms; every other decision returns
     * false.
     */
    public static boolean mergeOnConfirm(ProvisionAction action) {
        return action == ProvisionAction.ASK_OVERWRITE;
    }

    /** A skipped restore becomes a merge only when nothing would be lost and all stateful items carry over. */
    public static ProvisionAction mergeAction(ProvisionAction action, Merge merge, List<String> loss) {
        // Without a merge result the earlier decision stands unchanged.
        if (merge == null) {
            return action;
        }
        // For SKIP_PRESERVE the merge is kept back when the loss list is null or non-empty or
        // fewer stateful items were carried than existed; any other action becomes MERGE_RESTORE
        // whenever a merge exists. Example: SKIP_PRESERVE, empty loss, 3 stateful before and 3
        // carried gives MERGE_RESTORE; with 2 carried it stays SKIP_PRESERVE.
        if (action == ProvisionAction.SKIP_PRESERVE
                && (loss == null || !loss.isEmpty() || merge.statefulCarried < merge.statefulBefore)) {
            return action;
        }
        return ProvisionAction.MERGE_RESTORE;
    }

    /**
     * An entry outside the package prefix aborts the whole selection instead of being skipped,
     * while entries inside it that are not one of the three database files are ignored.
     */
    public static Map<String, byte[]> selectDaijishoDbFiles(Map<String, byte[]> entries) throws IOException {
        String base = "apps/" + DAIJISHO_PKG + "/";
        Map<String, byte[]> dbFiles = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(base)) {
                throw new IOException("Backup entry outside Daijisho: " + key);
            }
            String rel = key.substring(base.length());
            if (!rel.equals("db/Daijishou.db") && !rel.equals("db/Daijishou.db-wal")
                    && !rel.equals("db/Daijishou.db-shm")) {
                continue;
            }
            // Keys lose their db/ prefix, so the result maps e.g. Daijishou.db-wal to its bytes,
            // in archive order because of the LinkedHashMap.
            dbFiles.put(rel.substring("db/".length()), entry.getValue());
        }
        // The WAL and SHM files are optional; only the main database file must be present.
        if (!dbFiles.containsKey("Daijishou.db")) {
            throw new IOException("Backup has no db/Daijishou.db");
        }
        return dbFiles;
    }

    /** Same install when the primary ids match, or, without a primary id, when the fallback ids match. */
    public static boolean isSameInstall(long installId, long recordedInstallId, long fallbackId,
                                        long recordedFallbackId) {
        // -1 marks a missing id. Install ids 7 and 7 give true whatever the fallbacks are; a
        // present install id that differs gives false without looking at the fallback; only
        // install id -1 compares the fallback ids, and a fallback of -1 never matches.
        return installId != -1L && installId == recordedInstallId
                || installId == -1L && fallbackId != -1L && fallbackId == recordedFallbackId;
    }

    /**
     * The checks run in order and the fresh-data rule comes first: a known size at or below the
     * threshold provisions automatically even with forceAsk set or another card recorded.
     */
    public static ProvisionAction provisionDecision(String provisionedCardId, boolean sameInstall, long dataBytes,
                                                    boolean canAsk, boolean forceAsk) {
        if (dataBytes >= 0L && dataBytes <= FRESH_DATA_MAX_BYTES) {
            return ProvisionAction.PROVISION_AUTO;
        }
        // A recorded provision on the same install is kept without asking unless forceAsk is set.
        if (provisionedCardId != null && !provisionedCardId.isEmpty() && sameInstall && !forceAsk) {
            return ProvisionAction.SKIP_PRESERVE;
        }
        // Otherwise the user is asked when that is possible and the data is preserved when it is
        // not; an unknown size (-1) also reaches this point.
        return canAsk ? ProvisionAction.ASK_OVERWRITE : ProvisionAction.SKIP_PRESERVE;
    }

    /**
     * Compares against DAIJISHO_VERSION_CODE (416): an equal code yields null, any other code
     * yields TRUE, so a caller gets three outcomes from one Boolean.
     */
    public static Boolean versionStepResult(long versionCode) {
        return versionCode == DAIJISHO_VERSION_CODE ? null : Boolean.TRUE;
    }

    /**
     * Same shape as versionStepResult: NONE yields null, REPLAY and MISSING yield FALSE.
     */
    public static Boolean recoveryStepResult(Recovery recovery) {
        return recovery == Recovery.NONE ? null : Boolean.FALSE;
    }

    /**
     * The supplier is called at most once and only when not null; a null supplier or a false
     * answer gives SKIP_PRESERVE.
     */
    public static ProvisionAction afterBackupFailure(BooleanSupplier confirm) {
        return confirm != null && confirm.getAsBoolean() ? ProvisionAction.ASK_OVERWRITE
                : ProvisionAction.SKIP_PRESERVE;
    }

    /**
     * PROVISION_AUTO and MERGE_RESTORE run without prompting; ASK_OVERWRITE runs only when the
     * supplier exists and returns true; SKIP_PRESERVE and a null action never run.
     */
    public static boolean shouldExecuteRestore(ProvisionAction action, BooleanSupplier confirm) {
        if (action == ProvisionAction.PROVISION_AUTO || action == ProvisionAction.MERGE_RESTORE) {
            return true;
        }
        if (action == ProvisionAction.ASK_OVERWRITE) {
            return confirm != null && confirm.getAsBoolean();
        }
        return false;
    }

    /**
     * True only when autoError is set and this very card is the one recorded; a null or empty
     * record never skips.
     */
    public static boolean shouldSkipRestore(String provisionedCardId, String thisCardId, boolean autoError) {
        return autoError && provisionedCardId != null && !provisionedCardId.isEmpty()
                && provisionedCardId.equals(thisCardId);
    }

    /** Provision again when there is no record of a provision or the seed is gone. */
    public static boolean shouldReprovision(String provisionedCardId, String thisCardId,
                                            boolean seedExists, boolean restoreError) {
        // True for a null or empty recorded card id or a missing seed; with a recorded id and an
        // existing seed the result is false.
        return provisionedCardId == null || provisionedCardId.isEmpty() || !seedExists;
    }

    // ------------------------------------------------------ platform policy

    // Shortnames a platform may take.
    public static final Set<String> ALLOWED_SHORTNAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "fbneo", "mame", "doom", "neogeo", "n64", "nes", "gb", "gba", "gbc", "snes",
            "quake", "sega32x", "32x", "segacd", "dreamcast", "dc", "gamegear", "gg",
            "genesis", "master", "mastersystem", "sms", "psx", "tg16", "pcengine")));

    // libretro cores a platform's player may select.
    public static final Set<String> ALLOWED_CORES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "fbneo", "mame2003_plus", "prboom", "mupen64plus_next_gles3", "fceumm", "gambatte",
            "mgba", "snes9x2005", "tyrquake", "picodrive", "genesis_plus_gx", "flycast",
            "pcsx_rearmed", "mednafen_pce_fast")));

    // Exact acceptedFilenameRegex values a player or platform may use.
    public static final Set<String> ALLOWED_FILENAME_REGEXES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "^(.*)\\.(?:32x|68k|bin|chd|cue|gen|gg|iso|m3u|md|pco|sgd|smd|sms|7z|zip)$",
            "^(.*)\\.(?:68k|bin|chd|cue|gen|gg|iso|md|mdx|sg|smd|sms|zip|7z)$",
            "^(.*)\\.(?:7z|bin|cdi|chd|cue|elf|gdi|lst|m3u|zip)$",
            "^(.*)\\.(?:7z|ccd|cue|zip)$",
            "^(.*)\\.(?:bin|cbn|ccd|chd|cue|img|m3u|mdf|pbp|toc)$",
            "^(.*)\\.(?:bin|n64|u1|v64|z64|zip|7z)$",
            "^(.*)\\.(?:bsx|dx2|fig|gd3|gd7|sfc|smc|swc|zip|7z)$",
            "^(.*)\\.(?:ccd|chd|cue|m3u|pce|toc|zip|7z)$",
            "^(.*)\\.(?:dmg|gb|gbc|zip|7z)$",
            "^(.*)\\.(?:fds|nes|unf|unif|zip|7z)$",
            "^(.*)\\.(?:gb|gba|gbc|zip|7z)$",
            "^(.*)\\.(?:iwad|pwad|wad|zip)$",
            "^(.*)\\.(?:pak)$",
            "^(.*)\\.(?:zip)$",
            "^(.*)\\.(?:zip|7z)$",
            "^(?!(?:\\._|\\.).*).*$",
            "^(?!(?:\\._|\\.).*).*(?<!bin)$",
            "^(?!(?:\\._|\\.).*).*(?<!bml)$")));

    /**
     * Membership is by exact string, so a pattern with the same meaning written differently, or
     * with extra spaces, is refused; buildLibraryPlan compiles a regex only after it passes here.
     */
    public static boolean isAllowedFilenameRegex(String regex) {
        return regex != null && ALLOWED_FILENAME_REGEXES.contains(regex);
    }

    /**
     * Captures the text between the quotes of a cue sheet FILE line, so names with spaces survive;
     * parseCueRefs tries this first.
     */
    private static final Pattern CUE_FILE_RE =
            Pattern.compile("^\\s*FILE\\s+\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    /**
     * Fallback for an unquoted FILE name, capturing up to the first whitespace.
     */
    private static final Pattern CUE_FILE_UNQUOTED_RE =
            Pattern.compile("^\\s*FILE\\s+(\\S+)", Pattern.CASE_INSENSITIVE);

    /**
     * Component and config path are fixed strings placed into EXACT_RA32_AM_START below.
     */
    private static final String RA32_COMPONENT =
            "com.retroarch.ra32/com.retroarch.browser.retroactivity.RetroActivityFuture";
    private static final String RA32_CONFIG =
            "/storage/emulated/0/Android/data/com.retroarch.ra32/files/retroarch.cfg";
    /**
     * The whole normalized argument string must match: the fixed component, the {file.path}
     * placeholder, one core name of letters, digits and underscores as group 1, the fixed config
     * path and both activity flags, in this order. Pattern.quote makes the dots and slashes in the
     * fixed parts match only themselves.
     */
    private static final Pattern EXACT_RA32_AM_START = Pattern.compile(
            "^-n " + Pattern.quote(RA32_COMPONENT)
            + " -e ROM \\{file\\.path\\} -e LIBRETRO ([A-Za-z0-9_]+) -e CONFIGFILE "
            + Pattern.quote(RA32_CONFIG) + " --activity-clear-task --activity-clear-top$");

    /**
     * buildLibraryPlan searches the psx items for exactly this name and lists a match a second
     * time under the ARCADE_BLITZ_PLATFORM platform.
     */
    static final String ARCADE_BLITZ_NAME = "NFL Blitz 2001";
    static final String ARCADE_BLITZ_PLATFORM = "fbneo";
    /**
     * Genre id that genrePairs gives every file item whose name matches its platform's TWO_PLAYER
     * pattern.
     */
    public static final String TWO_PLAYER_GENRE = "party";

    /**
     * Title patterns per lower-case shortname, searched with find() in an item name; a shortname
     * with no entry never matches.
     */
    private static final Map<String, Pattern> TWO_PLAYER;
    // Item columns that carry user state and are left out of the loss comparison.
    private static final Set<String> CARRIED_ITEM_COLUMNS;
    // Element names allowed in a shared-preferences XML file.
    private static final Set<String> PREF_TAGS;
    static {
        // The three arcade shortnames share one pattern. Most names in its ^(...) group only need
        // to start the item name, so "sf2ce" matches through sf2, but the mslug alternative ends
        // in $, so "mslug3" matches while "mslug3h" does not; ^nfl blitz is anchored on its own.
        Map<String, Pattern> m = new HashMap<>();
        for (String s : new String[]{"fbneo", "mame", "neogeo"})
            m.put(s, Pattern.compile(
                "^(tmnt|simpsons|xmen|captcomm|ffight|ssriders|punisher|dino|sf2|spf2|bublbobl|1943|btoads|mslug[0-9x]*$|kof98|wjammers|windjammers|samsho2)|^nfl blitz",
                Pattern.CASE_INSENSITIVE));
        // Console patterns are unanchored and case-insensitive, so a fragment anywhere counts;
        // "Super Mario Kart (USA)" matches through mario kart.
        m.put("snes", Pattern.compile(
            "mario kart|turtles in time|contra iii|super bomberman|nba jam|street fighter ii turbo|secret of mana",
            Pattern.CASE_INSENSITIVE));
        m.put("genesis", Pattern.compile(
            "streets of rage|sonic the hedgehog 2|gunstar heroes|toejam|mortal kombat ii|micro machines|contra.*hard corps|battletoads",
            Pattern.CASE_INSENSITIVE));
        // Only ^contra is anchored here, needing the name to start with it, but the unanchored
        // super c fragment matches any name containing those letters, whatever follows them.
        m.put("nes", Pattern.compile(
            "^contra|super c|double dragon ii|river city ransom|teenage mutant.*iii|tmnt iii|tecmo bowl|ice climber|battletoads",
            Pattern.CASE_INSENSITIVE));
        m.put("n64", Pattern.compile(
            "mario kart 64|smash bros|no mercy|goldeneye|mario tennis|bomberman 64|nfl blitz",
            Pattern.CASE_INSENSITIVE));
        m.put("psx", Pattern.compile(
            "crash team racing|ctr - crash|tekken 3|twisted metal 2|crash bash|street fighter alpha 3|tony hawk|bushido blade|cool boarders 2|gran turismo 2|jet moto 2|medal of honor|metal slug x|mortal kombat trilogy|need for speed iii|nfl blitz|ridge racer type 4|wipeout 3|smackdown",
            Pattern.CASE_INSENSITIVE));
        m.put("dreamcast", Pattern.compile(
            "soul ?calibur|marvel vs\\.? capcom 2|power stone 2|virtua tennis",
            Pattern.CASE_INSENSITIVE));
        // Wrapped unmodifiable so the shared patterns cannot be swapped after class
        // initialisation.
        TWO_PLAYER = Collections.unmodifiableMap(m);
        // These are the three columns withUserState changes, so canonicalRows leaves them out of
        // PlayableItemEntity rows and a carried favorite or play count does not show up as loss.
        CARRIED_ITEM_COLUMNS = new HashSet<>(Arrays.asList("is_favorite", "play_count", "last_played_timestamp"));
        // parsePrefs refuses any child element of <map> whose tag is not one of these seven.
        PREF_TAGS = new HashSet<>(Arrays.asList("string", "int", "long", "float", "boolean", "set", "null"));
    }

    /** Accepts only the exact RetroArch 32-bit launch command with an allowed core. */
    public static boolean isValidRa32AmStart(String arguments) {
        if (arguments == null || arguments.isEmpty()) return false;
        // CR and LF become spaces, the ends are trimmed and whitespace runs collapse to one space,
        // so a command split over lines with extra indentation is compared as a single spaced
        // line.
        String normalized = arguments.replace('\r', ' ').replace('\n', ' ')
                .trim().replaceAll("\\s+", " ");
        Matcher m = EXACT_RA32_AM_START.matcher(normalized);
        // The core must both fit the pattern's character class and be in ALLOWED_CORES; LIBRETRO
        // mgba passes, a core name outside the set is refused.
        return m.matches() && ALLOWED_CORES.contains(m.group(1));
    }

    /** ROM folders, relative to the card root, that hold a platform's games for a wrapper profile. */
    public static List<String> romSubdirs(String wrapper, String shortname) {
        // Null becomes an empty shortname, which yields just the bare roms/ or ROMS/ prefix; input
        // of any case is lowered before the switch.
        shortname = shortname == null ? "" : shortname.toLowerCase(Locale.US);
        // SONIC cards use a lowercase roms/ layout; every other profile uses ROMS/.
        if ("SONIC".equals(wrapper)) switch (shortname) {
            case "genesis": return Arrays.asList("roms/md", "roms/genesis");
            case "pcengine": case "tg16": return Arrays.asList("roms/pce", "roms/pce_homebrew");
            case "fbneo": return Arrays.asList("roms/fbneo", "roms/arcade");
            case "neogeo": return Arrays.asList("roms/neogeo", "roms/neogeo_real");
            case "mame": return Collections.singletonList("roms/mame2003plus");
            case "dreamcast": case "dc": return Arrays.asList("roms/dc", "roms/dreamcast");
            case "32x": case "sega32x": return Collections.singletonList("roms/32x");
            case "mastersystem": case "master": case "sms": return Collections.singletonList("roms/sms");
            case "gamegear": case "gg": return Collections.singletonList("roms/gg");
            case "segacd": return Collections.singletonList("roms/segacd");
            default: return Collections.singletonList("roms/" + shortname);
        }
        // Every wrapper other than SONIC, null included, uses this table. The listed order matters
        // because buildLibraryPlan walks the folders in it and assigns item ids as it goes.
        switch (shortname) {
            case "genesis": return Arrays.asList("ROMS/genesis", "ROMS/md");
            case "pcengine": case "tg16": return Arrays.asList("ROMS/tg16", "ROMS/pce", "ROMS/pce_homebrew");
            case "fbneo": return Arrays.asList("ROMS/fbneo", "ROMS/arcade");
            case "dreamcast": case "dc": return Arrays.asList("ROMS/dreamcast", "ROMS/dc");
            default: return Collections.singletonList("ROMS/" + shortname);
        }
    }

    // Media filename key: lowercase, extension stripped, and spaces removed.
    public static String mediaKey(String filename) {
        // A dot at index 0 is not taken as an extension, so ".hidden" keeps its whole name. "Sonic
        // 2.PNG" and "Sonic 2.zip" both give "sonic2", which is how a ROM finds its box art and
        // snapshot; only plain spaces are removed.
        int dot = filename.lastIndexOf('.');
        String stem = dot > 0 ? filename.substring(0, dot) : filename;
        return stem.toLowerCase(Locale.US).replace(" ", "");
    }

    /**
     * Same dot rule as mediaKey but keeping case and spaces: "Game.v1.zip" gives "Game.v1".
     */
    public static String stripExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot > 0 ? filename.substring(0, dot) : filename;
    }

    /**
     * -1 means no known count, for null and for any other wrapper.
     */
    public static int expectedPlatformCount(String wrapper) {
        if ("SONIC".equals(wrapper)) return 19;
        if ("SF2".equals(wrapper)) return 11;
        return -1;
    }

    /**
     * The shortname is lowered for the lookup; a null or unknown shortname, or a null filename,
     * gives false.
     */
    public static boolean isTwoPlayer(String shortname, String filename) {
        Pattern p = shortname == null ? null : TWO_PLAYER.get(shortname.toLowerCase(Locale.US));
        return p != null && filename != null && p.matcher(filename).find();
    }

    /**
     * One item of an earlier library; withUserState builds its match key from shortname, type, uri
     * and component and copies its favorite, play count and last-played values onto the single
     * matching plan item.
     */
    public static final class PriorItem {
        public final String platformShortname;
        public final int playableItemType;
        public final String uri;
        public final String activityComponentString;
        public final boolean isFavorite;
        public final long playCount;
        public final Long lastPlayedTimestamp;
        public PriorItem(String platformShortname, int playableItemType, String uri,
                         String activityComponentString, boolean isFavorite,
                         long playCount, Long lastPlayedTimestamp) {
            this.platformShortname = platformShortname;
            this.playableItemType = playableItemType;
            this.uri = uri;
            this.activityComponentString = activityComponentString;
            this.isFavorite = isFavorite;
            this.playCount = playCount;
            this.lastPlayedTimestamp = lastPlayedTimestamp;
        }
    }

    // -------------------------------------------------------- path confinement

    /**
     * Resolve {@code relPath} against {@code root}, enforcing that the result is
     * a descendant of root with no symlink aliasing. Rejects (SecurityException)
     * null/empty/absolute/rooted paths, ".", "..", any existing symlink segment
     * and any existing segment whose canonical path escapes root. The root itself
     * may be a symlink; it is resolved to its real path first.
     */
    public static Path resolveConfined(Path root, String relPath) throws IOException {
        // With a card root, "ROMS/snes" resolves under the root's real path, while "../x", "/x",
        // "C:x" or "a//b" throw SecurityException before the disk is touched.
        if (root == null || relPath == null || relPath.isEmpty()) {
            throw new SecurityException("Empty path refused");
        }
        // Zip-slip + absolute/rooted refusal on the raw string first.
        if (relPath.startsWith("/") || relPath.startsWith("\\") || relPath.contains(":")) {
            throw new SecurityException("Absolute or rooted path refused: " + relPath);
        }
        // Backslashes count as separators, so "a\b" is split into a and b. A doubled slash gives
        // an empty segment and is refused, while a trailing slash is dropped by split.
        String[] segs = relPath.replace('\\', '/').split("/");
        for (String s : segs) {
            if (s.isEmpty() || ".".equals(s) || "..".equals(s)) {
                throw new SecurityException("Invalid path segment refused: " + relPath);
            }
        }

        // toRealPath throws an IOException when the root does not exist.
        Path realRoot = root.toRealPath();
        Path p = realRoot;
        for (String s : segs) {
            p = p.resolve(s);
            // Refuse any existing symlink segment.
            if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(p)) {
                    throw new SecurityException("Symlink segment refused: " + relPath);
                }
                Path real = p.toRealPath();
                if (!real.startsWith(realRoot)) {
                    throw new SecurityException("Canonical path escapes card root: " + relPath);
                }
            }
        }
        // Segments that do not exist yet are never checked on disk; since none is "." or "..", the
        // normalized path stays under the real root, and this final test holds that on the string
        // form.
        Path resolved = p.normalize();
        if (!resolved.startsWith(realRoot)) {
            throw new SecurityException("Path escapes card root: " + relPath);
        }
        return resolved;
    }

    /**
     * Allowlist guard for a platform shortname, which becomes part of ROM and
     * media paths. Rejects separators, ".." and anything not in ALLOWED_SHORTNAMES.
     */
    public static boolean isAllowedShortname(String shortname) {
        if (shortname == null || shortname.isEmpty()) return false;
        // Separator and ".." checks run before the set lookup. The lookup ignores case, so "SNES"
        // passes, yet buildLibraryPlan keeps the spelling as given when it builds media and index
        // paths.
        if (shortname.contains("/") || shortname.contains("\\")
                || shortname.contains("..")) return false;
        return ALLOWED_SHORTNAMES.contains(shortname.toLowerCase(Locale.US));
    }

    /** RFC 3986 percent-encoded file:// URI of an absolute path. */
    public static String encodeFileUri(String absPath) {
        if (absPath == null || !absPath.startsWith("/")) {
            throw new IllegalArgumentException("absPath must start with '/': " + absPath);
        }
        StringBuilder sb = new StringBuilder(absPath.length() + 16);
        sb.append("file://");
        // Encode by BYTES (not code units) so each UTF-8 byte of a non-ASCII
        // filename is %XX'd individually.
        for (byte b : absPath.getBytes(StandardCharsets.UTF_8)) {
            // Masking maps the signed byte to 0..255, so a UTF-8 byte such as 0xC3 is compared and
            // printed as 195 rather than -61.
            int c = b & 0xFF;
            boolean unreserved =
                    (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '/' || c == '-' || c == '_' || c == '.' || c == '~'
                    || c == '(' || c == ')' || c == '!' || c == '\'' || c == ',';
            if (unreserved) {
                sb.append((char) c);
            } else {
                // %% prints a literal percent sign, followed by two upper-case hex digits.
                sb.append(String.format(Locale.US, "%%%02X", c));
            }
        }
        return sb.toString();
    }

    /**
     * Links an item id to a genre id; genrePairs builds these, and both the fingerprint and
     * romRows read them.
     */
    public static final class GenrePair {
        public final long itemId; public final String genreId;
        GenrePair(long itemId, String genreId) { this.itemId = itemId; this.genreId = genreId; }
    }

    /**
     * One player row; buildLibraryPlan makes one from the first playerList entry of each accepted
     * platform JSON, plus an activity player when apps are given.
     */
    public static final class PlayerRow {
        public final long id;
        public final String uniqueId;
        public final int player;
        public final String name, description;
        public final String amStartArguments;
        public final boolean killPackageProcesses, killPackageProcessesWarning;
        public final String acceptedFilenameRegex, extra;
        public PlayerRow(long id, String uniqueId, int player, String name,
                         String description, String amStartArguments,
                         boolean killPackageProcesses,
                         boolean killPackageProcessesWarning,
                         String acceptedFilenameRegex, String extra) {
            this.id = id; this.uniqueId = uniqueId; this.player = player;
            this.name = name; this.description = description;
            this.amStartArguments = amStartArguments;
            this.killPackageProcesses = killPackageProcesses;
            this.killPackageProcessesWarning = killPackageProcessesWarning;
            this.acceptedFilenameRegex = acceptedFilenameRegex;
            this.extra = extra;
        }
    }

    /**
     * playerIdList and the other list columns hold JSON array text such as "[3]" or "[]";
     * defaultPlayerId names the player built from the same platform JSON.
     */
    public static final class PlatformRow {
        public final long id, defaultPlayerId;
        public final String uniqueId, name, shortname;
        public final String description, wallpaperPath;
        public final String acceptFilenameRegex;
        public final String playerIdList, scraperSourceList;
        public final int boxArtAspectRatioId, screenAspectRatioId;
        public final String itemsSyncTreeUriList;
        public final String retroAchievementsConsoleIdList, extra;
        public PlatformRow(long id, String uniqueId, String name, String shortname,
                           String description, String wallpaperPath,
                           String acceptFilenameRegex, long defaultPlayerId,
                           String playerIdList, String scraperSourceList,
                           int boxArtAspectRatioId, int screenAspectRatioId,
                           String itemsSyncTreeUriList,
                           String retroAchievementsConsoleIdList, String extra) {
            this.id = id; this.uniqueId = uniqueId; this.name = name; this.shortname = shortname;
            this.description = description; this.wallpaperPath = wallpaperPath;
            this.acceptFilenameRegex = acceptFilenameRegex;
            this.defaultPlayerId = defaultPlayerId; this.playerIdList = playerIdList;
            this.scraperSourceList = scraperSourceList;
            this.boxArtAspectRatioId = boxArtAspectRatioId;
            this.screenAspectRatioId = screenAspectRatioId;
            this.itemsSyncTreeUriList = itemsSyncTreeUriList;
            this.retroAchievementsConsoleIdList = retroAchievementsConsoleIdList; this.extra = extra;
        }
        /**
         * Copy that differs only in playerIdList; rows are immutable, so the caller must put the
         * copy back into its list.
         */
        PlatformRow withPlayerIdList(String playerIdList) {
            return new PlatformRow(id, uniqueId, name, shortname, description, wallpaperPath,
                    acceptFilenameRegex, defaultPlayerId, playerIdList, scraperSourceList,
                    boxArtAspectRatioId, screenAspectRatioId, itemsSyncTreeUriList,
                    retroAchievementsConsoleIdList, extra);
        }
    }

    public enum SkipReason { HAND_SET_UP, UNCHANGED, ROMS_CHANGED, OTHER_CHANGED, UNKNOWN_CHANGE }

    /** Why a restore is skipped, from the stored and current fingerprints and markers. */
    public static SkipReason skipReason(String fingerprint, String currentFingerprint,
                                 String romFingerprint, String currentRomFingerprint,
                                 String marker, String currentMarker) {
        // Checked in order: no stored fingerprint gives HAND_SET_UP, an equal fingerprint
        // UNCHANGED, a missing ROM fingerprint or differing marker UNKNOWN_CHANGE, and then equal
        // ROM fingerprints OTHER_CHANGED, else ROMS_CHANGED. Stored A, current B, ROM R against R
        // with equal markers gives OTHER_CHANGED.
        if (fingerprint == null || fingerprint.isEmpty()) return SkipReason.HAND_SET_UP;
        if (fingerprint.equals(currentFingerprint)) return SkipReason.UNCHANGED;
        if (romFingerprint == null || romFingerprint.isEmpty()
                || marker == null || !marker.equals(currentMarker)) return SkipReason.UNKNOWN_CHANGE;
        return romFingerprint.equals(currentRomFingerprint) ? SkipReason.OTHER_CHANGED : SkipReason.ROMS_CHANGED;
    }

    /**
     * Reduced view of an item that romSetFingerprint reads: shortname, type, uri, md5 and genres.
     */
    public static final class RomRow {
        public final String platformShortname;
        public final int playableItemType;
        public final String uri, md5;
        /** Comma-separated genre ids; may be null. */
        public final String genres;
        public RomRow(String platformShortname, int playableItemType, String uri,
                      String md5, String genres) {
            this.platformShortname = platformShortname; this.playableItemType = playableItemType;
            this.uri = uri; this.md5 = md5; this.genres = genres;
        }
    }

    public static final class ItemRow {
        public final boolean useCustomPlayer;
        public final Long customPlayerId;
        public final long id;
        public final int playableItemType;
        public final String name, scraperKeywordListJson, previewMediaPath;
        public final long attachedPlatformId;
        public final String uri, syncTreeUri, md5, activityComponentString;
        public final long addedDateTimestamp;
        public final boolean isFavorite;
        public final long playCount;
        public final Long lastPlayedTimestamp;
        public ItemRow(long id, int playableItemType, String name,
                       String scraperKeywordListJson, String previewMediaPath,
                       long attachedPlatformId, String uri, String syncTreeUri,
                       String md5, String activityComponentString,
                       long addedDateTimestamp, boolean isFavorite,
                       long playCount, Long lastPlayedTimestamp) {
            // This shorter form leaves useCustomPlayer false and customPlayerId null.
            this(id, playableItemType, name, scraperKeywordListJson, previewMediaPath,
                    attachedPlatformId, uri, syncTreeUri, md5, activityComponentString,
                    addedDateTimestamp, isFavorite, playCount, lastPlayedTimestamp,
                    false, null);
        }
        public ItemRow(long id, int playableItemType, String name,
                       String scraperKeywordListJson, String previewMediaPath,
                       long attachedPlatformId, String uri, String syncTreeUri,
                       String md5, String activityComponentString,
                       long addedDateTimestamp, boolean isFavorite,
                       long playCount, Long lastPlayedTimestamp,
                       boolean useCustomPlayer, Long customPlayerId) {
            this.useCustomPlayer=useCustomPlayer; this.customPlayerId=customPlayerId;
            this.id=id; this.playableItemType=playableItemType; this.name=name;
            this.scraperKeywordListJson=scraperKeywordListJson; this.previewMediaPath=previewMediaPath;
            this.attachedPlatformId=attachedPlatformId; this.uri=uri; this.syncTreeUri=syncTreeUri;
            this.md5=md5; this.activityComponentString=activityComponentString;
            this.addedDateTimestamp=addedDateTimestamp; this.isFavorite=isFavorite;
            this.playCount=playCount; this.lastPlayedTimestamp=lastPlayedTimestamp;
        }
        /**
         * Copy with favorite, play count and last-played replaced; id, uri, custom player and
         * every other column stay the same.
         */
        ItemRow withUserState(boolean isFavorite, long playCount, Long lastPlayedTimestamp) {
            return new ItemRow(id, playableItemType, name, scraperKeywordListJson, previewMediaPath,
                    attachedPlatformId, uri, syncTreeUri, md5, activityComponentString,
                    addedDateTimestamp, isFavorite, playCount, lastPlayedTimestamp, useCustomPlayer, customPlayerId);
        }
        /**
         * Activity items show their component, file items their uri.
         */
        @Override public String toString() {
            return "ItemRow{" + name + " -> "
                    + (activityComponentString != null ? activityComponentString : uri) + "}";
        }
    }

    /**
     * Bundle returned by buildLibraryPlan: rows, index.json texts by card-relative path, extra
     * archive files by package-relative path, the preferences XML, the whole-input fingerprint,
     * the ROM-set fingerprint, which may be null, and the count of platforms built from JSON
     * files, which leaves out the Android platform.
     */
    public static final class LibraryPlan {
        public final List<PlayerRow> players; public final List<PlatformRow> platforms;
        public final List<ItemRow> items; public final Map<String,String> indexJsonByRelPath;
        public final Map<String,byte[]> extraFiles; public final String prefsXml, fingerprint, romFingerprint;
        public final int jsonPlatformCount;
        public LibraryPlan(List<PlayerRow> players, List<PlatformRow> platforms, List<ItemRow> items,
                           Map<String,String> indexJsonByRelPath, Map<String,byte[]> extraFiles, String prefsXml,
                           String fingerprint, String romFingerprint, int jsonPlatformCount) {
            this.players=players; this.platforms=platforms; this.items=items; this.indexJsonByRelPath=indexJsonByRelPath;
            this.extraFiles=extraFiles; this.prefsXml=prefsXml;
            this.fingerprint=fingerprint; this.romFingerprint=romFingerprint; this.jsonPlatformCount=jsonPlatformCount;
        }
    }

    public static SortedMap<String, byte[]> readSignedPlatformJsons(Path root, String dir,
                                                                    Map<String, String> signedDigests)
            throws IOException {
        if (signedDigests == null || signedDigests.isEmpty()) {
            throw new IOException("no signed RELEASE.txt file list");
        }
        String prefix = dir + "/";
        TreeMap<String, String> expected = new TreeMap<>();
        for (Map.Entry<String, String> entry : signedDigests.entrySet()) {
            // Only direct children of dir ending in .json are taken from the signed list: for dir
            // P, "P/snes.json" becomes snes.json, while "P/sub/x.json" and entries under other
            // folders are ignored.
            String name = entry.getKey().startsWith(prefix) ? entry.getKey().substring(prefix.length()) : null;
            if (name != null && name.indexOf('/') < 0 && name.endsWith(".json")) {
                expected.put(name, entry.getValue());
            }
        }
        if (expected.isEmpty()) {
            throw new IOException("no signed platform JSONs under " + prefix);
        }
        Path jsonDir;
        try {
            // A refused dir is rethrown as IOException, so every failure of this method has one
            // exception type.
            jsonDir = resolveConfined(root, dir);
        } catch (SecurityException e) {
            throw new IOException(prefix + " refused: " + e.getMessage());
        }
        // Every JSON present on the card must be one of the signed ones.
        if (Files.isDirectory(jsonDir, LinkOption.NOFOLLOW_LINKS)) {
            // The glob sees only names ending in .json; an extra unsigned JSON fails the whole
            // read instead of being ignored. A missing directory skips this scan and fails below
            // at the first signed name.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(jsonDir, "*.json")) {
                for (Path file : stream) {
                    // A directory whose name ends in .json is passed over here.
                    if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) continue;
                    String name = file.getFileName().toString();
                    if (!expected.containsKey(name)) {
                        throw new IOException(prefix + name + " is not in the signed RELEASE.txt");
                    }
                }
            }
        }
        SortedMap<String, byte[]> result = new TreeMap<>();
        // Iterating the TreeMap yields names in sorted order, and buildLibraryPlan assigns ids in
        // the order of the returned map.
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            String name = entry.getKey();
            Path file = jsonDir.resolve(name);
            // With NOFOLLOW_LINKS a symlink fails this test even when it points at a regular file.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException(prefix + name + " is signed but missing or not a regular file");
            }
            byte[] bytes = readCapped(file, PLATFORM_JSON_MAX_BYTES, prefix + name);
            // The signed value must equal sha256Hex output exactly, 64 lower-case hex digits.
            if (!sha256Hex(bytes).equals(entry.getValue())) {
                throw new IOException(prefix + name + " does not match its signed digest");
            }
            result.put(name, bytes);
        }
        return result;
    }

    private static byte[] readCapped(Path file, long maxBytes, String label) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            while (true) {
                int read = in.read(buf);
                // read returns -1 at the end; a return of 0 also ends the loop here.
                if (read <= 0) break;
                if ((long) out.size() + read > maxBytes) {
                    throw new IOException(label + " exceeds " + maxBytes + " bytes");
                }
                out.write(buf, 0, read);
            }
        }
        return out.toByteArray();
    }

    public static List<GenrePair> genrePairs(LibraryPlan plan) {
        return genrePairs(plan.platforms, plan.items);
    }

    private static List<GenrePair> genrePairs(List<PlatformRow> platforms, List<ItemRow> items) {
        Map<Long, String> shortnames = new HashMap<>();
        // Each item's platform comes from its attachedPlatformId; activity items never get the
        // genre, only FILE items.
        for (PlatformRow row : platforms) shortnames.put(row.id, row.shortname);
        List<GenrePair> pairs = new ArrayList<>();
        for (ItemRow row : items) {
            if (row.playableItemType == FILE_PLAYABLE_ITEM
                    && isTwoPlayer(shortnames.get(row.attachedPlatformId), row.name)) {
                pairs.add(new GenrePair(row.id, TWO_PLAYER_GENRE));
            }
        }
        return pairs;
    }

    // ---------------------------------------------------------------- library
    /** Build the full library plan from the card's platform JSONs, ROM folders and media. */
    public static LibraryPlan buildLibraryPlan(Path remoteRoot, String mountName, String wrapper,
                                        SortedMap<String,byte[]> platformJsons,
                                        byte[] wallpaperPng,
                                        List<AndroidApp> apps)
            throws IOException {
        // mountName may carry a trailing "/".
        String mount = mountName.endsWith("/") ? mountName.substring(0, mountName.length() - 1) : mountName;

        // mount is mountName without a trailing slash, e.g. "/mnt/card/" becomes "/mnt/card";
        // every card path in the plan is built as mount + "/" + a relative path.
        List<PlayerRow> players = new ArrayList<>();
        List<PlatformRow> platforms = new ArrayList<>();
        List<ItemRow> items = new ArrayList<>();
        Map<String,String> indexJson = new TreeMap<>();
        // Each input that shapes the plan is appended as one line, and the SHA-256 of the whole
        // text becomes the plan fingerprint, so a change to any JSON, ROM size, media file,
        // wallpaper, app or preference changes it.
        StringBuilder fp = new StringBuilder();
        fp.append("profile=").append(wrapper).append('\n');
        fp.append("mount=").append(mount).append('\n');
        // When present, the splash image is the fallback wallpaper for every platform and for the
        // Android platform; only its size enters the fingerprint.
        Path splash = remoteRoot.resolve("BASECASE/splash.jpg");
        String splashRef = null;
        if (Files.isRegularFile(splash, LinkOption.NOFOLLOW_LINKS)) {
            splashRef = mount + "/BASECASE/splash.jpg";
            fp.append("splash=").append(Files.size(splash)).append('\n');
        }

        // Kept lower-cased, so "snes" in one JSON and "SNES" in another count as a duplicate.
        Set<String> seenShortnames = new HashSet<>();
        // Next player, platform and item ids.
        long playerId = 1, platformId = 1, itemId = 1;
        // Each accepted JSON gets player playerId and platform platformId, which then both advance,
        // and each item takes the next itemId; ids therefore follow JSON name order, then folder
        // and file order, and JSONs skipped below use no ids.
        for (Map.Entry<String,byte[]> ent : platformJsons.entrySet()) {
            String jsonText = new String(ent.getValue(), StandardCharsets.UTF_8);
            fp.append("json:").append(ent.getKey()).append('=')
              .append(sha256Hex(jsonText.getBytes(StandardCharsets.UTF_8))).append('\n');
            // Each JSON's name and digest were already appended above, so even one skipped below
            // counts. JsonParser throws IllegalArgumentException on malformed text, which ends the
            // whole build.
            Map<String,Object> o = asMap(JsonParser.parse(jsonText));
            Map<String,Object> plat = asMap(o.get("platform"));
            List<Object> playerList = asList(o.get("playerList"));
            // A JSON without a platform object or without players is skipped silently; only the
            // first player in playerList is ever used.
            if (plat == null || playerList == null || playerList.isEmpty()) continue;
            Map<String,Object> ply = asMap(playerList.get(0));
            if (ply == null) continue;

            String shortname = str(plat.get("shortname"), "");
            // Reject anything outside the allowlists BEFORE it reaches path
            // construction or regex compilation.
            if (!isAllowedShortname(shortname))
                throw new SecurityException("Disallowed platform shortname in "
                        + ent.getKey() + ": " + shortname);
            if (!seenShortnames.add(shortname.toLowerCase(Locale.US)))
                throw new SecurityException("Duplicate platform shortname in "
                        + ent.getKey() + ": " + shortname);
            // Missing fields default to empty strings, which fail the launch and regex checks, so
            // in effect these fields are required.
            String amStart = str(ply.get("amStartArguments"), "");
            if (!isValidRa32AmStart(amStart))
                throw new SecurityException("Disallowed amStartArguments in "
                        + ent.getKey());
            String playerRegex = str(ply.get("acceptedFilenameRegex"), "");
            if (!isAllowedFilenameRegex(playerRegex))
                throw new SecurityException("Disallowed player acceptedFilenameRegex in "
                        + ent.getKey());
            // The player's name falls back to a fixed label and killPackageProcesses to true; the
            // warning flag is always written false.
            players.add(new PlayerRow(playerId, str(ply.get("uniqueId"), ""),
                    FILES_PLAYER, str(ply.get("name"), "RetroArch 32"),
                    str(ply.get("description"), ""), amStart,
                    bool(ply.get("killPackageProcesses"), true),
                    false, // killPackageProcessesWarning -> false
                    playerRegex,
                    str(ply.get("extra"), "")));
            String platformRegex = str(plat.get("acceptedFilenameRegex"), "");
            if (!isAllowedFilenameRegex(platformRegex))
                throw new SecurityException("Disallowed platform acceptedFilenameRegex in "
                        + ent.getKey());
            // Looks first by the JSON file stem, then by shortname; with nothing found the
            // platform gets the splash reference, which may be null.
            String wallpaper = findWallpaper(remoteRoot, mount, stripExtension(ent.getKey()), shortname,
                    splashRef, fp);
            // uniqueId and name fall back to the shortname; the default player is this JSON's
            // player, and playerIdList lists only that one, e.g. "[4]", until the fbneo step below
            // may widen it.
            platforms.add(new PlatformRow(platformId, str(plat.get("uniqueId"), shortname), str(plat.get("name"), shortname),
                    shortname, nullableStr(plat.get("description")), wallpaper,
                    platformRegex, playerId, "[" + playerId + "]",
                    encodeJsonStringList(asList(plat.get("scraperSourceList"))),
                    num(plat.get("boxArtAspectRatioId"), 0),
                    num(plat.get("screenAspectRatioId"), 0),
                    "[]", encodeJsonIntList(asList(plat.get("retroAchievementsConsoleIdList"))), str(plat.get("extra"), "")));

            // Media is indexed before the ROM walk; only image files directly in
            // DAIJISHO/media/<shortname>/boxart and .../snapshot are keyed, by mediaKey.
            Map<String,String> boxart = indexMediaDir(remoteRoot, shortname, "boxart", fp);
            Map<String,String> snaps = indexMediaDir(remoteRoot, shortname, "snapshot", fp);

            // Compiled only after both strings passed the exact allowlist; a file must fully match
            // both to become an item.
            Pattern platExt = Pattern.compile(platformRegex);
            Pattern validExt = Pattern.compile(playerRegex);

            for (String relRom : romSubdirs(wrapper, shortname)) {
                // resolveConfined throws on a symlinked or escaping ROM folder rather than
                // skipping it, while a folder that does not exist is just skipped.
                Path romDir = resolveConfined(remoteRoot, relRom);
                if (!Files.isDirectory(romDir, LinkOption.NOFOLLOW_LINKS)) continue;
                List<Path> files = listRegularFilesSorted(romDir);
                // Gather files referenced by playlists once; a playlist with a
                // missing reference is left out itself.
                Set<String> referenced = new HashSet<>();
                Set<String> brokenPlaylists = new HashSet<>();
                for (Path f : files) {
                    String base = f.getFileName().toString();
                    String low = base.toLowerCase(Locale.US);
                    // A playlist only counts when it would itself pass both regexes.
                    if (!platExt.matcher(base).matches() || !validExt.matcher(base).matches()) continue;
                    // A playlist is broken when it lists nothing or any listed file is missing;
                    // otherwise the files it lists are hidden from the item list. Example:
                    // game.cue naming game.bin makes game.bin skipped below, and game.cue becomes
                    // the item.
                    if (low.endsWith(".m3u")) {
                        List<String> refs = parseM3uRefs(f);
                        if (refs.isEmpty() || !allExist(romDir, refs)) brokenPlaylists.add(base);
                        else for (String r : refs) referenced.add(r.toLowerCase(Locale.US));
                    } else if (low.endsWith(".cue")) {
                        List<String> refs = parseCueRefs(f);
                        if (refs.isEmpty() || !allExist(romDir, refs)) brokenPlaylists.add(base);
                        else for (String r : refs) referenced.add(r.toLowerCase(Locale.US));
                    }
                }
                for (Path f : files) {
                    String base = f.getFileName().toString();
                    // Dot files are dropped even when both regexes would take them.
                    if (base.startsWith(".")) continue;
                    if (brokenPlaylists.contains(base)) continue;
                    // Names compare in lower case, so a cue naming GAME.BIN also hides game.bin.
                    if (referenced.contains(base.toLowerCase(Locale.US))) continue;
                    if (!platExt.matcher(base).matches() || !validExt.matcher(base).matches()) continue;
                    // romAbs is the device path under the mount; the uri and the fingerprint line
                    // are both built from it.
                    String romAbs = mount + "/" + relRom + "/" + base;
                    String uri = encodeFileUri(romAbs);
                    long sz = Files.size(f);
                    fp.append("rom:").append(shortname).append(':').append(romAbs).append(':').append(sz).append('\n');
                    String stem = mediaKey(base);
                    String box = boxart.get(stem), snp = snaps.get(stem);
                    String previewMediaPath = null;
                    if (box != null || snp != null) {
                        // Ship an index.json at DAIJISHO/index/<sys>/<itemId>/index.json.
                        String idxRel = "DAIJISHO/index/" + shortname + "/" + itemId;
                        // previewMediaPath is the item's own index folder with a trailing slash.
                        // The image paths in index.json climb three levels from
                        // DAIJISHO/index/<sys>/<id>/ to DAIJISHO and then go into
                        // media/<sys>/boxart or snapshot.
                        previewMediaPath = mount + "/" + idxRel + "/";
                        String bp = box == null ? null : "../../../media/" + shortname + "/boxart/" + box;
                        String sp = snp == null ? null : "../../../media/" + shortname + "/snapshot/" + snp;
                        indexJson.put(idxRel + "/index.json", "{\"boxArtPath\":" + jsonQuoteOrNull(bp)
                                + ",\"snapshotPath\":" + jsonQuoteOrNull(sp) + ",\"titlePath\":null}");
                    }
                    // The md5 column gets the first 32 hex digits of SHA-256 over
                    // shortname:name:size, e.g. "snes:Game.sfc:524288", so renaming or resizing a
                    // ROM changes it. addedDateTimestamp is a fixed base plus the item id, so a
                    // rebuild gives the same values.
                    items.add(new ItemRow(itemId, FILE_PLAYABLE_ITEM,
                            stripExtension(base),
                            "[]", previewMediaPath, platformId, uri, "",
                            sha256Hex((shortname + ":" + base + ":" + sz).getBytes(StandardCharsets.UTF_8)).substring(0, 32),
                            null, 1700000000000L + itemId, false, 0L, null));
                    itemId++;
                }
            }
            playerId++;
            platformId++;
        }
        // Shortnames are compared exactly here, so a platform written as "PSX" or "FBNEO" is not
        // found; with several matches the last one wins.
        int fbneoIndex = -1;
        PlatformRow psxPlatform = null;
        for (int i = 0; i < platforms.size(); i++) {
            if (ARCADE_BLITZ_PLATFORM.equals(platforms.get(i).shortname)) fbneoIndex = i;
            if ("psx".equals(platforms.get(i).shortname)) psxPlatform = platforms.get(i);
        }
        ItemRow blitz = null;
        // If several psx items carry exactly this name, the last one wins.
        for (ItemRow i : items)
            if (psxPlatform != null && i.attachedPlatformId == psxPlatform.id
                    && ARCADE_BLITZ_NAME.equals(i.name)) blitz = i;
        // The psx NFL Blitz disc is also listed under fbneo, launched with the psx player.
        if (fbneoIndex >= 0 && blitz != null) {
            // The fbneo platform then offers both its own and the psx player, e.g. "[1,7]", and
            // the copy replaces the old row at the same index.
            PlatformRow fb = platforms.get(fbneoIndex);
            platforms.set(fbneoIndex, fb.withPlayerIdList("["+fb.defaultPlayerId+","+psxPlatform.defaultPlayerId+"]"));
            fp.append("arcade:").append(fb.shortname).append(':').append(blitz.uri)
                    .append(':').append(psxPlatform.defaultPlayerId).append('\n');
            // The new item reuses the psx item's uri and preview folder but sits under fbneo with
            // useCustomPlayer and the psx player. Its md5 comes from the fbneo shortname and the
            // psx item's md5, so it differs from the psx entry's.
            items.add(new ItemRow(itemId, FILE_PLAYABLE_ITEM, blitz.name, "[]",
                    blitz.previewMediaPath, fb.id, blitz.uri, "",
                    sha256Hex((fb.shortname + ":" + blitz.md5).getBytes(StandardCharsets.UTF_8)).substring(0,32),
                    null, 1700000000000L + itemId, false, 0L, null,
                    true, psxPlatform.defaultPlayerId));
            itemId++;
        }
        // Taken before the Android platform is appended, so only JSON platforms are counted.
        int jsonPlatformCount = platforms.size();
        // The activity player and Android platform exist only when apps are given; the player's
        // regex ^$ accepts only an empty file name, and the platform takes the splash as its
        // wallpaper.
        if (apps != null && !apps.isEmpty()) {
            players.add(new PlayerRow(playerId, "android-activity-player", ACTIVITIES_PLAYER, "Android activity player",
                    "Android activity component player", "-n {android.activity}", false, false, "^$", ""));
            platforms.add(new PlatformRow(platformId, "android", "Android", "android", null, splashRef, "^.*$", playerId,
                    "[" + playerId + "]", "[]", 0, 0, "[]", "[]", ""));
            for (AndroidApp app : apps) {
                fp.append("app:").append(app.component).append('=').append(app.label).append('\n');
                // Activity items have an empty uri, syncTreeUri and md5, use the label as their
                // only scraper keyword, and get no preview.
                items.add(new ItemRow(itemId, ACTIVITY_PLAYABLE_ITEM, app.label,
                        encodeJsonStringList(Collections.singletonList(app.label)),
                        null, platformId, "", "", "", app.component, 1700000000000L + itemId, false, 0L, null));
                itemId++;
            }
        }
        // Genres are computed after the fbneo copy and apps exist, so the copied item also gets
        // the two-player genre through the fbneo pattern's ^nfl blitz.
        for (GenrePair pair : genrePairs(platforms, items)) {
            fp.append("genre:").append(pair.itemId).append(':').append(pair.genreId).append('\n');
        }
        Map<String,byte[]> extra = new TreeMap<>();
        // The wallpaper travels as f/wallpaper.png in the archive and its digest enters the
        // fingerprint; buildPreferencesXml writes wallpaper_hash_code for the same bytes.
        if (wallpaperPng != null) {
            extra.put("f/wallpaper.png", wallpaperPng);
            fp.append("wallpaper=").append(sha256Hex(wallpaperPng)).append('\n');
        }
        String prefs = buildPreferencesXml(wallpaperPng);
        fp.append("prefs=").append(sha256Hex(prefs.getBytes(StandardCharsets.UTF_8))).append('\n');
        // The preferences digest is the last line, so the fingerprint covers every line above in
        // the order they were appended.
        String fpHex = sha256Hex(fp.toString().getBytes(StandardCharsets.UTF_8));
        // This first plan, with no ROM fingerprint, feeds romRows; the returned plan carries
        // romSetFingerprint over the file items under mount, or null if any falls outside it.
        LibraryPlan stagePlan = new LibraryPlan(players, platforms, items, indexJson,
                extra, prefs, fpHex, null, jsonPlatformCount);
        return new LibraryPlan(players, platforms, items, indexJson,
                extra, prefs, fpHex, romSetFingerprint(wrapper, mount, romRows(stagePlan)), jsonPlatformCount);
    }

    /** Last path element of a (percent-encoded) URI, after any ':'; null if there is none. */
    public static String fileNameFromUri(String uri) {
        if (uri == null || uri.isEmpty()) return null;
        String decoded = percentDecode(uri.substring(uri.lastIndexOf('/') + 1));
        if (decoded == null) return null;
        String name = decoded.substring(decoded.lastIndexOf('/') + 1);
        name = name.substring(name.lastIndexOf(':') + 1);
        return name.isEmpty() ? null : name;
    }

    /** Decodes %XX escapes as UTF-8; null on a malformed escape. */
    private static String percentDecode(String text) {
        // Escapes are gathered as bytes so a multi-byte sequence such as %C3%A9 decodes to one
        // character; other characters are re-encoded to UTF-8 one at a time.
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%') {
                // An escape needs two more characters: in "ab%4" the escape at index 2 runs past
                // the end, so null is returned.
                if (i + 2 >= text.length()) return null;
                int hi = Character.digit(text.charAt(i + 1), 16);
                int lo = Character.digit(text.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) return null;
                out.write(hi << 4 | lo);
                i += 2;
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Key that matches an item across libraries: its activity, or platform plus file name. */
    private static String userStateKey(String shortname, int playableItemType, String uri,
                                       String activityComponentString) {
        // Keys carry a type tag and newlines, so an activity key can never equal a file key. File
        // keys ignore folder and case: "file\nsnes\ngame.sfc" matches the same file in another ROM
        // folder of the same platform.
        if (playableItemType == ACTIVITY_PLAYABLE_ITEM) {
            return activityComponentString != null ? "activity\n" + activityComponentString : null;
        }
        if (playableItemType == FILE_PLAYABLE_ITEM && shortname != null) {
            String name = fileNameFromUri(uri);
            return name != null ? "file\n" + shortname.toLowerCase(Locale.US) + "\n" + name.toLowerCase(Locale.US)
                    : null;
        }
        return null;
    }

    /**
     * Several genres of one item are joined with commas in pair order; an item whose platform id
     * is unknown gets a null shortname.
     */
    public static List<RomRow> romRows(LibraryPlan plan) {
        Map<Long, String> genres = new HashMap<>();
        for (GenrePair pair : genrePairs(plan)) {
            genres.merge(pair.itemId, pair.genreId, (a, b) -> a + "," + b);
        }
        Map<Long, String> shortnames = new HashMap<>();
        for (PlatformRow row : plan.platforms) shortnames.put(row.id, row.shortname);
        List<RomRow> rows = new ArrayList<>(plan.items.size());
        for (ItemRow row : plan.items) {
            rows.add(new RomRow(shortnames.get(row.attachedPlatformId), row.playableItemType, row.uri,
                    row.md5, genres.get(row.id)));
        }
        return rows;
    }

    /** Fingerprint of the file items below the mount; null if any lies outside it or is malformed. */
    public static String romSetFingerprint(String wrapper, String mount, List<RomRow> rows) {
        // The prefix is built the same way buildLibraryPlan builds item uris, so rows from a plan
        // built for another mount make this return null.
        String prefix = encodeFileUri(mount) + "/";
        List<String> lines = new ArrayList<>();
        for (RomRow row : rows) {
            // Activity items are skipped, so adding or removing apps leaves this fingerprint
            // alone.
            if (row.playableItemType != FILE_PLAYABLE_ITEM) continue;
            if (row.uri == null || !row.uri.startsWith(prefix)) return null;
            // The decoded mount-relative path, e.g. "ROMS/snes/Game.sfc", is what identifies the
            // file here.
            String rel = percentDecode(row.uri.substring(prefix.length()));
            if (rel == null) return null;
            String genreSuffix;
            if (row.genres != null && !row.genres.isEmpty()) {
                // Genres are sorted so the line does not depend on the order in which pairs were
                // found.
                List<String> sorted = new ArrayList<>(Arrays.asList(row.genres.split(",")));
                Collections.sort(sorted);
                genreSuffix = ":g=" + String.join(",", sorted);
            } else {
                genreSuffix = "";
            }
            lines.add("rom:" + row.platformShortname + ":" + rel + ":" + row.md5 + genreSuffix);
        }
        // Sorting the lines makes the hash independent of item order and ids; only wrapper,
        // shortname, relative path, md5 and genres count.
        Collections.sort(lines);
        StringBuilder sb = new StringBuilder("profile=").append(wrapper).append('\n');
        for (String line : lines) sb.append(line).append('\n');
        return sha256Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Carries favorites and play history of prior items into the plan where the match is one-to-one. */
    public static Merge withUserState(LibraryPlan plan, List<PriorItem> prior) {
        // Before-counts cover all prior items, keyed or not, so statefulBefore also counts items
        // that can never be matched.
        Map<String, Integer> priorCounts = new HashMap<>();
        Map<String, PriorItem> priorByKey = new HashMap<>();
        int favoritesBefore = 0, playedBefore = 0, statefulBefore = 0;
        for (PriorItem item : prior) {
            if (item.isFavorite) favoritesBefore++;
            if (item.playCount > 0L) playedBefore++;
            if (hasUserState(item.isFavorite, item.playCount, item.lastPlayedTimestamp)) statefulBefore++;
            String key = userStateKey(item.platformShortname, item.playableItemType, item.uri,
                    item.activityComponentString);
            if (key == null) continue;
            // Occurrences are counted on both sides so an ambiguous key is never carried; two
            // prior items with the same platform and file name both stay uncarried.
            priorCounts.merge(key, 1, Integer::sum);
            priorByKey.put(key, item);
        }
        Map<Long, String> shortnames = new HashMap<>();
        for (PlatformRow row : plan.platforms) shortnames.put(row.id, row.shortname);
        List<String> keys = new ArrayList<>();
        Map<String, Integer> planCounts = new HashMap<>();
        for (ItemRow row : plan.items) {
            String key = userStateKey(shortnames.get(row.attachedPlatformId), row.playableItemType, row.uri,
                    row.activityComponentString);
            keys.add(key);
            if (key != null) planCounts.merge(key, 1, Integer::sum);
        }
        List<ItemRow> merged = new ArrayList<>(plan.items.size());
        int favoritesCarried = 0, playedCarried = 0, statefulCarried = 0;
        for (int i = 0; i < plan.items.size(); i++) {
            ItemRow row = plan.items.get(i);
            String key = keys.get(i);
            PriorItem item = key == null ? null : priorByKey.get(key);
            // A key must occur exactly once among prior items and once in the plan; a game found
            // in two ROM folders of one platform gets no carried state.
            if (item != null && priorCounts.get(key) == 1 && planCounts.get(key) == 1) {
                ItemRow carried = row.withUserState(item.isFavorite, item.playCount, item.lastPlayedTimestamp);
                if (carried.isFavorite) favoritesCarried++;
                if (carried.playCount > 0L) playedCarried++;
                // Counts use the copied values, so a matched prior item with no state adds
                // nothing.
                if (hasUserState(carried.isFavorite, carried.playCount, carried.lastPlayedTimestamp)) {
                    statefulCarried++;
                }
                merged.add(carried);
            } else {
                merged.add(row);
            }
        }
        // The plan is rebuilt with the merged items and every other part, both fingerprints
        // included, left as it was.
        return new Merge(new LibraryPlan(plan.players, plan.platforms, merged, plan.indexJsonByRelPath,
                plan.extraFiles, plan.prefsXml, plan.fingerprint, plan.romFingerprint, plan.jsonPlatformCount),
                favoritesBefore, favoritesCarried, playedBefore, playedCarried, statefulBefore, statefulCarried);
    }

    /**
     * A non-null last-played time alone counts as state, even with zero plays and no favorite.
     */
    private static boolean hasUserState(boolean isFavorite, long playCount, Long lastPlayedTimestamp) {
        return isFavorite || playCount > 0L || lastPlayedTimestamp != null;
    }

    /** Snapshot of a backup's tables, preferences and other files, without manifest and DB files. */
    public static LibrarySnapshot snapshotOf(Map<String, byte[]> entries,
                                             Map<String, List<Map<String, Object>>> tables) throws IOException {
        // As in selectDaijishoDbFiles, an entry outside the package prefix aborts; manifest and
        // database files are left out because the tables arrive separately.
        String base = "apps/" + DAIJISHO_PKG + "/";
        Map<String, String> prefs = new TreeMap<>();
        Map<String, byte[]> files = new TreeMap<>();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (!entry.getKey().startsWith(base)) {
                throw new IOException("Backup entry outside Daijisho: " + entry.getKey());
            }
            String rel = entry.getKey().substring(base.length());
            if (rel.equals("_manifest") || rel.equals("db/Daijishou.db") || rel.equals("db/Daijishou.db-wal")
                    || rel.equals("db/Daijishou.db-shm")) {
                continue;
            }
            // Preference files become entries keyed "file:name", e.g.
            // "<package>_preferences.xml:home_page_id" mapping to "string:library", so XML layout
            // differences do not count as changes.
            if (rel.startsWith("sp/") && rel.endsWith(".xml")) {
                String file = rel.substring("sp/".length());
                for (Map.Entry<String, String> pref : parsePrefs(entry.getValue()).entrySet()) {
                    prefs.put(file + ":" + pref.getKey(), pref.getValue());
                }
                continue;
            }
            files.put(rel, entry.getValue());
        }
        return new LibrarySnapshot(tables, prefs, files);
    }

    /** Parses a shared-preferences XML file into name -> "tag:value". */
    private static Map<String, String> parsePrefs(byte[] xml) throws IOException {
        // DOCTYPE and ENTITY are refused three ways: this text scan, the parser feature when it is
        // supported, and the getDoctype check after parsing.
        String text = new String(xml, StandardCharsets.UTF_8);
        if (text.contains("<!DOCTYPE") || text.contains("<!ENTITY")) {
            throw new IOException("prefs XML has a DOCTYPE");
        }
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Parser without this feature: the DOCTYPE checks around the parse still apply.
            }
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("prefs XML unreadable: " + e.getMessage(), e);
        }
        if (document.getDoctype() != null) {
            throw new IOException("prefs XML has a DOCTYPE");
        }
        Element root = document.getDocumentElement();
        if (!"map".equals(root.getTagName())) {
            throw new IOException("prefs XML root is not <map>");
        }
        Map<String, String> prefs = new TreeMap<>();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Text and comment nodes between entries are skipped.
            if (!(children.item(i) instanceof Element)) continue;
            Element element = (Element) children.item(i);
            if (!PREF_TAGS.contains(element.getTagName())) {
                throw new IOException("prefs XML tag <" + element.getTagName() + ">");
            }
            String value;
            // Set members are length-prefixed, sorted and joined, so member order in the file does
            // not matter: {"ab","c"} gives "1:c2:ab" and {"a","bc"} gives "1:a2:bc", which stay
            // distinct.
            if ("set".equals(element.getTagName())) {
                List<String> members = new ArrayList<>();
                NodeList setChildren = element.getChildNodes();
                for (int j = 0; j < setChildren.getLength(); j++) {
                    if (setChildren.item(j) instanceof Element) {
                        members.add(lengthPrefixed(setChildren.item(j).getTextContent()));
                    }
                }
                Collections.sort(members);
                value = String.join("", members);
            } else {
                // The value attribute wins; entries without one, such as string tags, use their
                // text. A boolean named x with value true is stored as x -> "boolean:true".
                value = element.hasAttribute("value") ? element.getAttribute("value") : element.getTextContent();
            }
            // A missing name attribute gives the empty key, and a later entry with the same name
            // replaces an earlier one.
            prefs.put(element.getAttribute("name"), element.getTagName() + ":" + value);
        }
        return prefs;
    }

    /** Tables, preferences and files that differ between two snapshots, sorted. */
    public static List<String> unattendedLoss(LibrarySnapshot before, LibrarySnapshot after) {
        // A table, preference or file present on only one side counts as loss, as does any
        // difference in content.
        List<String> loss = new ArrayList<>();
        Set<String> tableNames = new TreeSet<>(before.tables.keySet());
        tableNames.addAll(after.tables.keySet());
        for (String table : tableNames) {
            List<Map<String, Object>> rowsBefore = before.tables.get(table);
            List<Map<String, Object>> rowsAfter = after.tables.get(table);
            // Rows compare as sorted canonical strings, so row order does not matter.
            if (rowsBefore != null && rowsAfter != null
                    && canonicalRows(table, rowsBefore).equals(canonicalRows(table, rowsAfter))) {
                continue;
            }
            loss.add(table);
        }
        Set<String> prefKeys = new TreeSet<>(before.prefs.keySet());
        prefKeys.addAll(after.prefs.keySet());
        for (String key : prefKeys) {
            if (!Objects.equals(before.prefs.get(key), after.prefs.get(key))) {
                loss.add("pref " + key);
            }
        }
        Set<String> fileNames = new TreeSet<>(before.files.keySet());
        fileNames.addAll(after.files.keySet());
        for (String name : fileNames) {
            byte[] bytesBefore = before.files.get(name);
            byte[] bytesAfter = after.files.get(name);
            if (bytesBefore != null && bytesAfter != null && Arrays.equals(bytesBefore, bytesAfter)) {
                continue;
            }
            loss.add("file " + name);
        }
        // The final sort is plain string order over all entries, mixing table names with the "file
        // " and "pref " entries.
        Collections.sort(loss);
        return loss;
    }

    /** Order-independent row encoding; the carried user-state columns of items are skipped. */
    private static List<String> canonicalRows(String table, List<Map<String, Object>> rows) {
        // Only PlayableItemEntity rows skip the carried columns; every other table compares all
        // columns.
        boolean itemTable = "PlayableItemEntity".equals(table);
        List<String> encoded = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            StringBuilder sb = new StringBuilder();
            // Copying into a TreeMap orders columns by name, so column order in the source map
            // does not matter.
            for (Map.Entry<String, Object> column : new TreeMap<>(row).entrySet()) {
                if (itemTable && CARRIED_ITEM_COLUMNS.contains(column.getKey())) continue;
                Object value = column.getValue();
                String cell;
                // Each cell is tagged by type, so the integer 1 (I1) and the text "1" (T1) differ;
                // blobs compare by digest.
                if (value == null) {
                    cell = "N";
                } else if (value instanceof byte[]) {
                    cell = "B" + sha256Hex((byte[]) value);
                } else if (value instanceof Long) {
                    cell = "I" + value;
                } else if (value instanceof Double) {
                    cell = "R" + value;
                } else {
                    cell = "T" + value;
                }
                // Length prefixes keep column and cell boundaries unambiguous: "ab" + "c" encodes
                // as "2:ab1:c" and "a" + "bc" as "1:a2:bc".
                sb.append(lengthPrefixed(column.getKey())).append(lengthPrefixed(cell));
            }
            encoded.add(sb.toString());
        }
        Collections.sort(encoded);
        return encoded;
    }

    private static String lengthPrefixed(String text) {
        return text.length() + ":" + text;
    }

    /**
     * Shows at most five entries: seven losses print the first five followed by " and 2 more"; an
     * empty list gives an empty string.
     */
    public static String lossSummary(List<String> loss) {
        int shown = Math.min(5, loss.size());
        String summary = String.join(", ", loss.subList(0, shown));
        return loss.size() > shown ? summary + " and " + (loss.size() - shown) + " more" : summary;
    }

    /** First four SHA-256 bytes as a big-endian int, with -1 mapped to 0. */
    public static int wallpaperHashCode(byte[] png) {
        // Digest bytes 12 34 56 78 (hex) give 0x12345678; the only input to -1 is four 0xFF bytes.
        byte[] digest = sha256(png);
        int hash = (digest[0] & 0xff) << 24 | (digest[1] & 0xff) << 16 | (digest[2] & 0xff) << 8
                | digest[3] & 0xff;
        return hash != -1 ? hash : 0;
    }

    /**
     * The output depends only on whether a wallpaper is given and on its hash, so equal inputs
     * give byte-equal XML and thus the same fingerprint line.
     */
    public static String buildPreferencesXml(byte[] wallpaperPng) {
        return "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <boolean name=\"do_not_scrap_preview_media\" value=\"true\" />\n"
                + "    <boolean name=\"update_platforms_automatically\" value=\"false\" />\n"
                + "    <boolean name=\"disable_player_kill_package_processes_warning\" value=\"true\" />\n"
                + "    <boolean name=\"detail_view_on_click\" value=\"false\" />\n"
                + "    <boolean name=\"clear_disjointed_items_on_sync\" value=\"false\" />\n"
                + "    <string name=\"use_dark_theme\">1</string>\n"
                + "    <string name=\"home_page_id\">library</string>\n"
                + (wallpaperPng == null ? ""
                : "    <int name=\"wallpaper_hash_code\" value=\"" + wallpaperHashCode(wallpaperPng) + "\" />\n")
                + "    <int name=\"upgraded_version\" value=\"" + DAIJISHO_VERSION_CODE + "\" />\n</map>\n";
    }

    /** Builds a compressed, unencrypted .ab archive holding the manifest, DB, preferences and extra files. */
    public static byte[] buildAbArchive(String certHex, int versionCode, byte[] dbBytes, byte[] prefsBytes,
                                        Map<String, byte[]> extraFiles) throws IOException {
        if (certHex == null || certHex.isEmpty()) {
            throw new IllegalArgumentException("certHex required");
        }
        if (dbBytes == null || dbBytes.length == 0) {
            throw new IllegalArgumentException("dbBytes required");
        }
        if (prefsBytes == null || prefsBytes.length == 0) {
            throw new IllegalArgumentException("prefsBytes required");
        }
        String base = "apps/" + DAIJISHO_PKG + "/";
        // Newline-separated text carrying the package, the given versionCode and certHex among
        // fixed fields.
        String manifest = "1\n" + DAIJISHO_PKG + "\n" + versionCode + "\n29\n\n0\n1\n" + certHex + "\n";
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        // The manifest comes first, then the database and the default preferences file; extra
        // files follow in the map's iteration order.
        writeTarEntry(tar, base + "_manifest", manifest.getBytes(StandardCharsets.UTF_8));
        writeTarEntry(tar, base + "db/Daijishou.db", dbBytes);
        writeTarEntry(tar, base + "sp/" + DAIJISHO_PKG + "_preferences.xml", prefsBytes);
        if (extraFiles != null) {
            for (Map.Entry<String, byte[]> entry : extraFiles.entrySet()) {
                String key = entry.getKey();
                // Extra keys are package-relative archive paths; an empty, absolute, backslashed
                // or ".."-containing key aborts the build, and a null value is skipped.
                if (key == null || key.isEmpty() || key.startsWith("/") || key.contains("..") || key.contains("\\")) {
                    throw new IllegalArgumentException("Invalid extra file path: " + key);
                }
                if (entry.getValue() != null) {
                    writeTarEntry(tar, base + key, entry.getValue());
                }
            }
        }
        // Two zero blocks end the tar stream.
        tar.write(new byte[1024]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header text is written raw; only the tar stream after it is deflated.
        out.write(AB_HEADER.getBytes(StandardCharsets.UTF_8));
        // Closing the deflater finishes the zlib stream and then closes out, which for a
        // ByteArrayOutputStream leaves its bytes readable.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(tar.toByteArray());
        }
        return out.toByteArray();
    }

    /** Regular-file entries of an unencrypted .ab archive (compressed or not), by tar name. */
    public static Map<String, byte[]> extractFromAbArchive(byte[] archive) throws IOException {
        // The two accepted headers differ only in the compression flag; any other header, or an
        // archive with nothing after the header, is refused.
        byte[] compressedHeader = AB_HEADER.getBytes(StandardCharsets.UTF_8);
        byte[] plainHeader = "ANDROID BACKUP\n5\n0\nnone\n".getBytes(StandardCharsets.UTF_8);
        int headerLength;
        boolean compressed;
        if (archive != null && archive.length > compressedHeader.length && startsWith(archive, compressedHeader)) {
            headerLength = compressedHeader.length;
            compressed = true;
        } else if (archive != null && archive.length > plainHeader.length && startsWith(archive, plainHeader)) {
            headerLength = plainHeader.length;
            compressed = false;
        } else {
            throw new IOException("Unsupported or truncated .ab header");
        }
        byte[] tar;
        if (compressed) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the zlib stream that buildAbArchive writes; damaged data throws an IOException
            // such as ZipException.
            try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(archive, headerLength,
                    archive.length - headerLength))) {
                byte[] buf = new byte[8192];
                while (true) {
                    int read = in.read(buf);
                    if (read == -1) break;
                    out.write(buf, 0, read);
                }
            }
            tar = out.toByteArray();
        } else {
            tar = Arrays.copyOfRange(archive, headerLength, archive.length);
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Walks 512-byte headers; the walk ends when a full header block no longer fits or an
        // all-zero block is found.
        int offset = 0;
        while (true) {
            int dataStart = offset + 512;
            if (dataStart > tar.length) return entries;
            boolean zeroBlock = true;
            for (int i = 0; i < 512; i++) {
                if (tar[offset + i] != 0) {
                    zeroBlock = false;
                    break;
                }
            }
            if (zeroBlock) return entries;
            // A non-empty ustar prefix at offset 345 is joined with a slash, undoing the split
            // writeTarEntry makes for long names.
            String name = readNullTerminated(tar, offset, 100);
            String prefix = readNullTerminated(tar, offset + 345, 155);
            if (!prefix.isEmpty()) name = prefix + "/" + name;
            // Size is octal text at offset 124, width 12; the type byte sits at offset 156.
            long size = parseOctal(tar, offset + 124, 12);
            byte type = tar[offset + 156];
            // An entry claiming more bytes than remain in the tar aborts the read.
            if (size < 0L || dataStart + size > tar.length) {
                throw new IOException("Corrupt tar entry: " + name);
            }
            // Regular files (type '0' or NUL) are kept, directories ('5') and pax headers ('x')
            // are skipped, any other type aborts; a later entry with the same name replaces an
            // earlier one.
            if (type == '0' || type == 0) {
                entries.put(name, Arrays.copyOfRange(tar, dataStart, dataStart + (int) size));
            } else if (type != '5' && type != 'x') {
                throw new IOException("Unsupported tar entry type '" + (char) type + "': " + name);
            }
            // Data is padded to 512: size 700 adds 324 padding bytes, so the next header starts at
            // dataStart + 1024; size 512 adds none.
            offset = dataStart + (int) size + (int) ((512L - size % 512L) % 512L);
        }
    }

    /**
     * Both callers first check that data is longer than prefix, which keeps every index in range.
     */
    private static boolean startsWith(byte[] data, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) return false;
        }
        return true;
    }

    /** Mount-relative path of the first existing platform wallpaper, else the fallback. */
    private static String findWallpaper(Path remoteRoot, String mount, String jsonStem, String shortname,
                                        String fallback, StringBuilder fp) throws IOException {
        // Order decides: a PNG named after the JSON stem beats a JPG of that stem, and both beat
        // the shortname files; stem "snes" first tries
        // DAIJISHO/media/platforms/snes-wallpaper.png.
        String[] candidates = {"DAIJISHO/media/platforms/" + jsonStem + "-wallpaper.png",
                "DAIJISHO/media/platforms/" + jsonStem + "-wallpaper.jpg", "DAIJISHO/wallpapers/" + shortname + ".png",
                "DAIJISHO/wallpapers/" + shortname + ".jpg"};
        for (String rel : candidates) {
            Path file = resolveConfined(remoteRoot, rel);
            if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                // Only the chosen file's path and size enter the fingerprint.
                fp.append("wp:").append(shortname).append('=').append(rel).append(':').append(Files.size(file))
                        .append('\n');
                return mount + "/" + rel;
            }
        }
        return fallback;
    }

    /** Media key -> image file name in DAIJISHO/media/<shortname>/<kind>. */
    private static Map<String, String> indexMediaDir(Path remoteRoot, String shortname, String kind,
                                                     StringBuilder fp) throws IOException {
        // The listing is sorted, so when two images share a media key, such as "Game 1.png" and
        // "game1.jpg", the first by name wins through putIfAbsent; every image still adds a
        // fingerprint line.
        Map<String, String> index = new HashMap<>();
        Path dir = resolveConfined(remoteRoot, "DAIJISHO/media/" + shortname + "/" + kind);
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return index;
        for (Path file : listRegularFilesSorted(dir)) {
            String name = file.getFileName().toString();
            String low = name.toLowerCase(Locale.US);
            if (!low.endsWith(".png") && !low.endsWith(".jpg") && !low.endsWith(".jpeg")) continue;
            index.putIfAbsent(mediaKey(name), name);
            fp.append("media:").append(shortname).append('/').append(kind).append('/').append(name).append(':')
                    .append(Files.size(file)).append('\n');
        }
        return index;
    }

    /**
     * Symlinks and directories are dropped; sorting by the plain name string is case-sensitive, so
     * upper-case names come before lower-case ones.
     */
    private static List<Path> listRegularFilesSorted(Path dir) throws IOException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path file : stream) {
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) files.add(file);
            }
        }
        files.sort(Comparator.comparing(p -> p.getFileName().toString()));
        return files;
    }

    /**
     * Blank lines and # lines are skipped; every other line, trimmed, is one file reference.
     */
    private static List<String> parseM3uRefs(Path m3u) throws IOException {
        List<String> refs = new ArrayList<>();
        for (String line : Files.readAllLines(m3u, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) refs.add(trimmed);
        }
        return refs;
    }

    /**
     * Only FILE lines count. The quoted form is tried first, so FILE "My Game.bin" BINARY yields
     * My Game.bin instead of the first word with its quote.
     */
    private static List<String> parseCueRefs(Path cue) throws IOException {
        List<String> refs = new ArrayList<>();
        for (String line : Files.readAllLines(cue, StandardCharsets.UTF_8)) {
            Matcher quoted = CUE_FILE_RE.matcher(line);
            if (quoted.find()) {
                refs.add(quoted.group(1).trim());
                continue;
            }
            Matcher unquoted = CUE_FILE_UNQUOTED_RE.matcher(line);
            if (unquoted.find()) refs.add(unquoted.group(1).trim());
        }
        return refs;
    }

    /** True when every reference is a relative, ".."-free path to a regular file in dir. */
    private static boolean allExist(Path dir, List<String> refs) {
        // References resolve against the playlist's folder after backslashes become slashes, so
        // "disc\track1.bin" looks in a subfolder; a symlinked target fails the regular-file test.
        for (String ref : refs) {
            if (ref.contains("..") || ref.startsWith("/") || ref.startsWith("\\")) return false;
            if (!Files.isRegularFile(dir.resolve(ref.replace('\\', '/')), LinkOption.NOFOLLOW_LINKS)) return false;
        }
        return true;
    }

    /** Writes one ustar entry; long names are split into prefix and name at the last '/'. */
    private static void writeTarEntry(OutputStream out, String name, byte[] data) throws IOException {
        // A 130-byte name splits at its last '/': the part before goes into the 155-byte prefix at
        // offset 345 and the leaf into the 100-byte name field. It fails with no usable slash, a
        // prefix past 155 or a leaf over 100 bytes.
        byte[] header = new byte[512];
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        if (nameBytes.length > 100) {
            int slash = name.lastIndexOf('/');
            if (slash <= 0 || slash > 155 || nameBytes.length - slash - 1 > 100) {
                throw new IOException("Tar entry name too long: " + name);
            }
            byte[] prefix = name.substring(0, slash).getBytes(StandardCharsets.UTF_8);
            byte[] leaf = name.substring(slash + 1).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(leaf, 0, header, 0, leaf.length);
            System.arraycopy(prefix, 0, header, 345, prefix.length);
        } else {
            System.arraycopy(nameBytes, 0, header, 0, nameBytes.length);
        }
        // Mode, uid and gid fill 8-byte fields, size and a fixed mtime 12-byte fields, each as
        // octal digits ending in NUL.
        writeOctal(header, 100, 8, 0600L);
        writeOctal(header, 108, 8, 0L);
        writeOctal(header, 116, 8, 0L);
        writeOctal(header, 124, 12, data.length);
        writeOctal(header, 136, 12, 1700000000L);
        // The checksum is computed with its own field filled with spaces.
        for (int i = 148; i < 156; i++) header[i] = ' ';
        // Type '0' marks a regular file, the only type extractFromAbArchive keeps.
        header[156] = '0';
        // ustar magic with its NUL at offset 257, then version "00" at 263.
        System.arraycopy("ustar\0".getBytes(StandardCharsets.US_ASCII), 0, header, 257, 6);
        System.arraycopy("00".getBytes(StandardCharsets.US_ASCII), 0, header, 263, 2);
        long checksum = 0L;
        for (int i = 0; i < 512; i++) checksum += header[i] & 0xff;
        // The checksum becomes six octal digits and a NUL, and the space at 155 completes the
        // 8-byte field; a byte sum of 5000 is written as "011610", NUL, space.
        writeOctal(header, 148, 7, checksum);
        header[155] = ' ';
        out.write(header);
        out.write(data);
        // Data is padded with zeros to a multiple of 512; 700 bytes get 324 padding bytes.
        int tail = data.length % 512;
        if (tail != 0) out.write(new byte[512 - tail]);
    }

    /** Zero-padded octal in width - 1 digits followed by a NUL. */
    private static void writeOctal(byte[] buf, int offset, int width, long value) {
        // The value must fit in width - 1 octal digits; width 12 with value 700 writes
        // "00000001274" and then NUL.
        String octal = Long.toOctalString(value);
        int pad = width - 1 - octal.length();
        for (int i = 0; i < pad; i++) buf[offset + i] = '0';
        for (int i = 0; i < octal.length(); i++) buf[offset + pad + i] = (byte) octal.charAt(i);
        buf[offset + width - 1] = 0;
    }

    /**
     * Stops at the first NUL or after maxLength bytes, so a 100-byte name with no NUL is still
     * read whole.
     */
    private static String readNullTerminated(byte[] buf, int offset, int maxLength) {
        int end = offset;
        while (end < offset + maxLength && buf[end] != 0) end++;
        return new String(buf, offset, end - offset, StandardCharsets.UTF_8);
    }

    /**
     * Trimming lets space-padded fields parse; an empty field counts as 0.
     */
    private static long parseOctal(byte[] buf, int offset, int width) {
        String text = readNullTerminated(buf, offset, width).trim();
        return text.isEmpty() ? 0L : Long.parseLong(text, 8);
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked.
     */
    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two lower-case hex digits per byte, 64 in all; this is the form compared against signed
     * digests.
     */
    private static String sha256Hex(byte[] data) {
        StringBuilder sb = new StringBuilder(64);
        for (byte b : sha256(data)) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** JSON string literal escaping only '"' and '\', or "null". */
    private static String jsonQuoteOrNull(String text) {
        if (text == null) return "null";
        StringBuilder sb = new StringBuilder(text.length() + 4);
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * String.valueOf renders any element: the number 3 becomes "3" in quotes, and a JSON null
     * element becomes the quoted text "null".
     */
    private static String encodeJsonStringList(List<Object> list) {
        if (list == null || list.isEmpty()) return "[]";
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(jsonQuoteOrNull(String.valueOf(list.get(i))));
        }
        return sb.append(']').toString();
    }

    /**
     * Elements must be numbers: a Double 2.9 is truncated to 2, and a non-number throws
     * ClassCastException.
     */
    private static String encodeJsonIntList(List<Object> list) {
        if (list == null || list.isEmpty()) return "[]";
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(((Number) list.get(i)).intValue());
        }
        return sb.append(']').toString();
    }

    /**
     * A wrong type becomes null instead of an exception, so callers test presence and type in one
     * step.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : null;
    }

    /**
     * Only real strings count; a number or boolean in a string field gives the fallback.
     */
    private static String str(Object o, String fallback) {
        return o instanceof String ? (String) o : fallback;
    }

    private static String nullableStr(Object o) {
        return o instanceof String ? (String) o : null;
    }

    private static boolean bool(Object o, boolean fallback) {
        return o instanceof Boolean ? (Boolean) o : fallback;
    }

    /**
     * intValue truncates, so 1.9 gives 1; a non-number gives the fallback.
     */
    private static int num(Object o, int fallback) {
        return o instanceof Number ? ((Number) o).intValue() : fallback;
    }

    /**
     * recoveryAction's result: NONE when no recovery applies, REPLAY when the pending step is
     * replayable, MISSING when it is not.
     */
    public enum Recovery { NONE, REPLAY, MISSING }

    /**
     * Produced by provisionDecision, mergeAction and afterBackupFailure, and turned into
     * run-or-not by shouldExecuteRestore.
     */
    public enum ProvisionAction { PROVISION_AUTO, SKIP_PRESERVE, ASK_OVERWRITE, MERGE_RESTORE }

    /**
     * Result of withUserState: the merged plan plus before and carried counts; mergeAction
     * compares statefulCarried with statefulBefore.
     */
    public static final class Merge {
        public final LibraryPlan plan;
        public final int favoritesBefore, favoritesCarried;
        public final int playedBefore, playedCarried;
        public final int statefulBefore, statefulCarried;

        public Merge(LibraryPlan plan, int favoritesBefore, int favoritesCarried, int playedBefore,
                     int playedCarried, int statefulBefore, int statefulCarried) {
            this.plan = plan;
            this.favoritesBefore = favoritesBefore;
            this.favoritesCarried = favoritesCarried;
            this.playedBefore = playedBefore;
            this.playedCarried = playedCarried;
            this.statefulBefore = statefulBefore;
            this.statefulCarried = statefulCarried;
        }

        /**
         * Reports favorites and played games only; the stateful counts are not shown.
         */
        public String reportLine() {
            return "Daijisho: carried " + favoritesCarried + " of " + favoritesBefore + " favorites, "
                    + playedCarried + " of " + playedBefore + " played games";
        }
    }

    /** Minimal JSON reader: objects keep key order, numbers are Long or Double. */
    static final class JsonParser {
        /**
         * Index of the next unread character; every reader method advances it past what it
         * consumed.
         */
        private int pos;
        private final String text;

        private JsonParser(String text) {
            this.text = text;
        }

        /**
         * Text after the first value is refused unless it is whitespace, so "{}x" fails while "{}
         * " passes.
         */
        static Object parse(String text) {
            JsonParser parser = new JsonParser(text);
            Object value = parser.value();
            parser.ws();
            if (parser.pos != parser.text.length()) {
                throw new IllegalArgumentException("Trailing JSON at " + parser.pos);
            }
            return value;
        }

        private void ws() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        /**
         * Anything not opening an object, array, string or literal goes to number(), which throws
         * NumberFormatException on text such as "x".
         */
        private Object value() {
            ws();
            if (pos >= text.length()) throw new IllegalArgumentException("Unexpected EOF");
            char c = text.charAt(pos);
            if (c == '{') return obj();
            if (c == '[') return arr();
            if (c == '"') return string();
            if (c == 't') {
                expect("true");
                return Boolean.TRUE;
            }
            if (c == 'f') {
                expect("false");
                return Boolean.FALSE;
            }
            // JSON null maps to Java null, so a key holding null and a missing key look the same
            // through Map.get.
            if (c == 'n') {
                expect("null");
                return null;
            }
            return number();
        }

        /**
         * A repeated key overwrites the earlier value but keeps the first key's position in the
         * LinkedHashMap.
         */
        private Map<String, Object> obj() {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            ws();
            if (pos < text.length() && text.charAt(pos) == '}') {
                pos++;
                return map;
            }
            char c;
            do {
                ws();
                String key = string();
                ws();
                if (pos >= text.length() || text.charAt(pos++) != ':') {
                    throw new IllegalArgumentException("Expected ':'");
                }
                map.put(key, value());
                ws();
                if (pos >= text.length()) throw new IllegalArgumentException("Unterminated object");
                c = text.charAt(pos++);
                if (c == '}') return map;
            } while (c == ',');
            throw new IllegalArgumentException("Expected ',' or '}'");
        }

        private List<Object> arr() {
            List<Object> list = new ArrayList<>();
            pos++;
            ws();
            if (pos < text.length() && text.charAt(pos) == ']') {
                pos++;
                return list;
            }
            char c;
            do {
                list.add(value());
                ws();
                if (pos >= text.length()) throw new IllegalArgumentException("Unterminated array");
                c = text.charAt(pos++);
                if (c == ']') return list;
            } while (c == ',');
            throw new IllegalArgumentException("Expected ',' or ']'");
        }

        private String string() {
            if (text.charAt(pos++) != '"') throw new IllegalArgumentException("Expected '\"'");
            StringBuilder sb = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c == '\\') {
                    char escape = text.charAt(pos++);
                    switch (escape) {
                        case '"':
                        case '/':
                        case '\\':
                            sb.append(escape);
                            continue;
                        case 'b':
                            sb.append('\b');
                            continue;
                        case 'f':
                            sb.append('\f');
                            continue;
                        case 'n':
                            sb.append('\n');
                            continue;
                        case 'r':
                            sb.append('\r');
                            continue;
                        case 't':
                            sb.append('\t');
                            continue;
                        case 'u':
                            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            continue;
                        default:
                            throw new IllegalArgumentException("Bad escape: \\" + escape);
                    }
                }
                sb.append(c);
            }
            throw new IllegalArgumentException("Unterminated string");
        }

        /**
         * A fraction or exponent makes a Double, otherwise a Long: "3" is Long 3, "3.0" and "3e0"
         * are Double 3.0. A leading '+' leaves an empty literal and throws NumberFormatException.
         */
        private Number number() {
            int start = pos;
            if (text.charAt(pos) == '-') pos++;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
            boolean isDouble = false;
            if (pos < text.length() && text.charAt(pos) == '.') {
                pos++;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
                isDouble = true;
            }
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                pos++;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
                isDouble = true;
            }
            String literal = text.substring(start, pos);
            return isDouble ? (Number) Double.valueOf(literal) : (Number) Long.valueOf(literal);
        }

        private void expect(String word) {
            if (!text.startsWith(word, pos)) throw new IllegalArgumentException("Expected " + word);
            pos += word.length();
        }
    }

    /**
     * label becomes the item name and its scraper keyword; component is the launch target and,
     * with the label, a fingerprint line.
     */
    public static final class AndroidApp {
        public final String label, component;
        public AndroidApp(String label, String component) {
            this.label = label;
            this.component = component;
        }
    }

    /**
     * tables map a table name to rows of column to value, prefs map "file:name" to "tag:value",
     * and files hold the remaining archive entries by package-relative path.
     */
    public static final class LibrarySnapshot {
        final Map<String, List<Map<String, Object>>> tables;
        final Map<String, String> prefs;
        final Map<String, byte[]> files;

        LibrarySnapshot(Map<String, List<Map<String, Object>>> tables, Map<String, String> prefs,
                        Map<String, byte[]> files) {
            this.tables = tables;
            this.prefs = prefs;
            this.files = files;
        }
    }
}
