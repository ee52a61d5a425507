/*
 * Holds the Android-free decisions of a cab setup tool. It reads and checks the card marker,
 * detects the cab profile from a printed build and package report, and keeps the chosen profile in
 * a keyed text store. It builds and edits key = "value" config text, rewriting the first line of
 * each key in place and keeping line endings, and derives button binds, aspect index and BIOS
 * paths from the chosen marker. Install steps compare file names, SHA-256 pins and signers against
 * the ALLOWED, core and BIOS tables and return short verdict strings for callers to print. Only
 * HomeHold keeps mutable state between calls; every other member is static or an immutable holder
 * of a decision.
 */
package com.fenrodor.basecase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pure decisions and data of the app. Nothing here uses Android classes, so host tests
 * can cover every decision.
 */
public final class Logic {

  private Logic() {}

  /**
   * preInstall never checks the signer of this file: an installed copy is reported ALREADY or KEEP
   * from its version code alone.
   */
  static final String ABSENT_ONLY = "Daijisho.apk";
  /**
   * retroarchCfg picks this aspect_ratio_index value through aspectRatioForCore when widescreen is
   * off, and coreAspectOverrides writes it for excepted cores in that case.
   */
  public static final String ASPECT_RATIO_CORE = "22";
  /**
   * Picked when widescreen is on; cabDefaults also writes the same string, and the four-argument
   * retroarchCfg then replaces it with the aspectRatioForCore result.
   */
  public static final String ASPECT_RATIO_FULL = "24";
  public static final long BIOS_RERUN_SETTLE_MS = 3000L;
  public static final long BIOS_RERUN_WAIT_MS = 120000L;
  /**
   * Config states passed to sf2Convergence as its config argument; only CFG_READABLE lets it
   * proceed, CFG_MISSING gets its own message and any other value is reported as not readable.
   */
  public static final int CFG_MISSING = 0;
  public static final int CFG_READABLE = 2;
  public static final int CFG_UNREADABLE = 1;
  private static final String DAIJISHO = "com.magneticchen.daijishou";
  /**
   * Steps 3 to 8 that daijishoChecklist appends after the profile-specific steps; the doubled
   * backslashes in the literal print as single backslashes in card paths.
   */
  private static final String DAIJISHO_APPEARANCE = "3. Settings > Appearance > turn on Dark theme.\n4. Settings > Appearance > Set wallpaper > pick SD card DAIJISHO\\ike.jpg.\n5. Daijisho > Settings > Navigation > Home page > Library.\n6. For each platform: Edit platform > Wallpaper settings > Select > DAIJISHO\\media\\platforms\\<Platform>-wallpaper.*.\n7. Settings > Library > Options > \"Do not scrape preview media\" ON; sync PlayStation.\n8. PlayStation > Edit > Platform actions > Import preview media > box art > DAIJISHO\\media\\psx\\boxart; repeat for snapshot > DAIJISHO\\media\\psx\\snapshot.\n";
  /**
   * preInstall reports ALREADY only when the installed version code equals this exactly; any other
   * installed version, higher or lower, gives KEEP.
   */
  public static final long DAIJISHO_VERSION_CODE = 416L;
  /**
   * First line of the cab memory text; rememberedCab answers UNKNOWN for text without it, and
   * rememberCab drops all old entries from such text.
   */
  private static final String MEMORY_HEADER = "BASECASE-CAB-DETECTIONS-1";
  /**
   * sf2Convergence blocks only when the installed bridge version is above this value; an equal or
   * lower installed version passes that check.
   */
  static final long P2BRIDGE_VERSION_CODE = 10L;
  /**
   * The trailing slash makes the prefix test in overrideAllowed reject a sibling such as a folder
   * named "configX"; configFolder strips it when returning the default folder.
   */
  static final String RA_CONFIG_ROOT = "/storage/emulated/0/RetroArch/config/";
  /**
   * sf2BridgeNext compares the attempts used against this with a strict less-than.
   */
  public static final int SF2_BRIDGE_INSTALL_ATTEMPTS = 3;
  /**
   * Per-folder access steps used only for the SONIC checklist; the SF2 checklist inlines its two
   * steps.
   */
  private static final String SONIC_DAIJISHO_PATHS = "Sonic Genesis: + Paths > SD card > roms > md > Use this folder > Allow; + Paths > SD card > roms > genesis > Use this folder > Allow.\nSonic TurboGrafx16: + Paths > SD card > roms > pce > Use this folder > Allow; + Paths > SD card > roms > pce_homebrew > Use this folder > Allow.\nSonic FinalBurn Neo: + Paths > SD card > roms > fbneo > Use this folder > Allow; + Paths > SD card > roms > arcade > Use this folder > Allow.\nSonic Neo Geo: + Paths > SD card > roms > neogeo > Use this folder > Allow; + Paths > SD card > roms > neogeo_real > Use this folder > Allow.\nSonic SNES: + Paths > SD card > roms > snes > Use this folder > Allow.\nSonic Nintendo 64: + Paths > SD card > roms > n64 > Use this folder > Allow.\nSonic NES: + Paths > SD card > roms > nes > Use this folder > Allow.\nSonic Game Boy: + Paths > SD card > roms > gb > Use this folder > Allow.\nSonic Game Boy Color: + Paths > SD card > roms > gbc > Use this folder > Allow.\nSonic Game Boy Advance: + Paths > SD card > roms > gba > Use this folder > Allow.\nSonic Sega 32X: + Paths > SD card > roms > 32x > Use this folder > Allow.\nSonic Sega CD: + Paths > SD card > roms > segacd > Use this folder > Allow.\nSonic Master System: + Paths > SD card > roms > sms > Use this folder > Allow.\nSonic Game Gear: + Paths > SD card > roms > gg > Use this folder > Allow.\nSonic PlayStation: + Paths > SD card > roms > psx > Use this folder > Allow.\nSonic MAME: + Paths > SD card > roms > mame2003plus > Use this folder > Allow.\n";
  /**
   * Elapsed time after attachment at which splashFinished reports true.
   */
  public static final long SPLASH_MILLIS = 2000L;
  /**
   * Compared by exact string equality in biosOverrideCores and biosLookPath, so the same folder
   * spelled with a trailing slash counts as a different folder.
   */
  public static final String SYSTEM_DIR = "/storage/emulated/0/RetroArch/system";

  /** APK file name -> {package, pinned APK SHA-256, pinned signer SHA-256}, in install order. */
  static final Map<String, String[]> ALLOWED;
  /**
   * Matches a whole file name case-insensitively; group 1 is the kind, which markerCheck
   * upper-cases, so "card-sf2.TXT" yields SF2.
   */
  private static final Pattern MARKER = Pattern.compile("(?i)^CARD-(DEV|SONIC|SF2)\\.txt$");
  /**
   * Used only to word the error: a name of the CARD-<letters or digits>.txt shape that MARKER
   * rejects is an unknown marker, anything else is not a marker.
   */
  private static final Pattern CARD_TXT = Pattern.compile("(?i)^CARD-[A-Z0-9]+\\.txt$");
  /**
   * One key = value line: spaces around the key and the value are ignored and the lazy value group
   * stops before trailing spaces, so '  video_vsync = "true"  ' gives key video_vsync and value
   * "true" with its quotes, which unquote then strips. A line starting with '#' never matches
   * because the key class has no '#'.
   */
  private static final Pattern LINE = Pattern.compile("^\\s*([A-Za-z0-9_]+)\\s*=\\s*(.*?)\\s*$");
  /**
   * An entry is exactly 64 lowercase hex digits, one space and SONIC or SF2; rememberedCab and
   * rememberCab skip lines of any other shape.
   */
  private static final Pattern MEMORY_LINE = Pattern.compile("^([0-9a-f]{64}) (SONIC|SF2)$");
  /**
   * Core name to aspect index that takes precedence over the widescreen choice; read only through
   * aspectRatioForCore and the one-argument coreAspectOverrides.
   */
  private static final Map<String, String> CORE_ASPECT_EXCEPTIONS = Collections.emptyMap();
  /**
   * Library names biosOverrideCores never redirects, so their BIOS is looked up in the card folder
   * unless the system directory is already SYSTEM_DIR.
   */
  public static final Set<String> BIOS_KEEPS_CARD_FOLDER = Collections.singleton("FinalBurn Neo");
  /**
   * "basecase-r007-x" gives run 7; at least three digits and a dash after them are needed, so
   * "basecase-r07-x" or "basecase-r007" do not count.
   */
  private static final Pattern RUN = Pattern.compile("^basecase-r(\\d{3,})-.*");
  /**
   * Cab code to the key codes coinKey accepts from that cab; a cab missing from the map gets an
   * empty set.
   */
  private static final Map<String, Set<Integer>> NATIVE_COIN_KEYS_BY_CAB = Collections.emptyMap();

  static {
    // Insertion order is kept because installOrder returns these keys as the install order.
    Map<String, String[]> apks = new LinkedHashMap<>();
    // Each value is {package, APK SHA-256, signer SHA-256}: allowed reads indexes 0 and 1,
    // signerOk and preInstall read indexes 0 and 2.
    apks.put("RetroArch_ra32.apk", new String[] {"com.retroarch.ra32",
        "9e964f53089a302401a6d5b1451d7ce5539f39b85eb0a305d8d77e6edcbf803f",
        "d7a5eab30902c9b2775af6fb4eac2d294a64634fb47dd1382bc3ac5bf669982e"});
    apks.put("P2Bridge.apk", new String[] {"com.fenrodor.p2bridge",
        "67cf3ef4accf39b8a4ff92792e2e272b8966f9ae31c6038ef17e1ef7ca861b6f",
        "c8a2e9bccf597c2fb6dc66bee293fc13f2fc47ec77bc6b2b0d52c11f51192ab8"});
    apks.put("Daijisho.apk", new String[] {DAIJISHO,
        "c09989b5d938f41cc1d53d2f38fa3b1261a40bc4d8dcf8367cce83353457df51",
        "c1dc929edf4c062eaeee609ec009c7859e34050e62058282d1eaf5e8b2c22f51"});
    // Wrapped unmodifiable so no caller can add or remove an allowed file.
    ALLOWED = Collections.unmodifiableMap(apks);
  }

  /**
   * Zero or negative gives an empty line; 1 gives "1 Android port was not installed", 3 gives "3
   * Android ports were not installed".
   */
  public static String lowSpaceLine(int skipped) {
    if (skipped <= 0) return "";
    return "Internal storage is full: " + skipped + " Android port"
        + (skipped == 1 ? " was" : "s were")
        + " not installed. Free space on the cab, then run setup again.";
  }

  /**
   * Returns the text before the first dash: "r012-sonic" gives "r012"; a name with no dash, or one
   * starting with a dash, comes back whole.
   */
  public static String runIdOf(String name) {
    int dash = name.indexOf('-');
    return dash > 0 ? name.substring(0, dash) : name;
  }

  /**
   * A stop ends the splash at once; otherwise it ends when at least SPLASH_MILLIS have passed, so
   * attached at 1000 and now 3000 gives true while now 2999 gives false.
   */
  public static boolean splashFinished(long attachedAt, long nowAt, boolean stopped) {
    return stopped || nowAt - attachedAt >= SPLASH_MILLIS;
  }

  /**
   * An arm time equal to the command time still counts as before.
   */
  public static boolean beforeCommandArm(long armedAt, long commandAt) {
    return armedAt <= commandAt;
  }

  /**
   * Exact equality of the two generation values; any difference gives false.
   */
  public static boolean splashGenerationMatches(long active, long requested) {
    return active == requested;
  }

  /**
   * The intro runs only when no app was launched.
   */
  public static boolean launchSplashNeedsIntro(boolean launchedApp) {
    return !launchedApp;
  }

  /**
   * Two flags that splashStop returns together so the caller acts on both at once.
   */
  public static final class SplashStop {
    public final boolean cancelPending;
    public final boolean releaseSetupLock;

    private SplashStop(boolean cancelPending, boolean releaseSetupLock) {
      this.cancelPending = cancelPending;
      this.releaseSetupLock = releaseSetupLock;
    }
  }

  /**
   * With no stop request both flags are false; with one, pending work is cancelled and the setup
   * lock is released only when askingCab is also true.
   */
  public static SplashStop splashStop(boolean stopRequested, boolean askingCab) {
    return stopRequested ? new SplashStop(true, askingCab) : new SplashStop(false, false);
  }

  /** Reads at most two marker names from the card root; more than one is an error anyway. */
  public static String markerNameIn(Path root) {
    // At most two names are collected, because markerName stops at the second match and the folder
    // may hold many files.
    List<String> names = new ArrayList<>();
    // The filter keeps only MARKER names; the null check covers paths that have no file name, such
    // as a file system root.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(root,
        p -> p.getFileName() != null && MARKER.matcher(p.getFileName().toString()).matches())) {
      for (Path p : stream) {
        names.add(p.getFileName().toString());
        if (names.size() > 1) break;
      }
    } catch (IOException | SecurityException e) {
      // Read and permission failures become a STOP verdict instead of an exception, matching the
      // string verdicts the rest of the marker checks return.
      return "STOP: card root unreadable";
    }
    // The filtered list goes through markerName so one rule decides between none, one and several
    // markers.
    return markerName(names);
  }

  /**
   * Non-marker names are skipped; a second match gives the more-than-one STOP, no match gives the
   * STOP naming the three expected files, and ["notes.txt", "card-sonic.TXT"] gives
   * "card-sonic.TXT" in its own case.
   */
  public static String markerName(List<String> names) {
    String found = null;
    for (String name : names) {
      if (!MARKER.matcher(name).matches()) continue;
      if (found != null) return "STOP: more than one marker";
      found = name;
    }
    return found == null ? "STOP: no CARD-DEV.txt, CARD-SONIC.txt, or CARD-SF2.txt marker" : found;
  }

  /**
   * Returns the upper-cased kind (DEV, SONIC or SF2) when the name is a marker and its body holds
   * the serial; every failure is a STOP string.
   */
  public static String markerCheck(String name, String body, String serial) {
    Matcher m = MARKER.matcher(name);
    if (!m.matches()) {
      // "CARD-FOO.txt" gives "STOP: unknown marker CARD-FOO.txt", while "notes.txt" gives "STOP:
      // not a marker notes.txt".
      return (CARD_TXT.matcher(name).matches() ? "STOP: unknown marker " : "STOP: not a marker ") + name;
    }
    String kind = m.group(1).toUpperCase(Locale.ROOT);
    // The serial must stand alone, not as part of a longer token.
    Pattern serialPattern = Pattern.compile("(?i)(?<![0-9A-Z-])" + Pattern.quote(serial) + "(?![0-9A-Z-])");
    // A null body gives the serial STOP rather than an exception.
    if (body != null && serialPattern.matcher(body).find()) return kind;
    return "STOP: marker does not hold this card's serial " + serial;
  }

  /**
   * A non-DEV marker comes back unchanged; a DEV marker takes devChoice only when it is SONIC or
   * SF2, so profile("DEV", "SF2") is "SF2" and profile("DEV", "OTHER") is null.
   */
  public static String profile(String marker, String devChoice) {
    if (!"DEV".equals(marker)) return marker;
    return "SONIC".equals(devChoice) || "SF2".equals(devChoice) ? devChoice : null;
  }

  /**
   * A cab code (SONIC, SF2 or UNKNOWN) with the reason printed next to it.
   */
  public static final class Detection {
    public final String cab;
    public final String reason;

    public Detection(String cab, String reason) { this.cab = cab; this.reason = reason; }
  }

  public static Detection unknownDetection() {
    return new Detection("UNKNOWN", "no known signature");
  }

  /**
   * Each profile needs MODEL P71, DEVICE tb8168p1_bsp, a DISPLAY substring, a com.arcade version
   * and its own stock app; the SONIC version is matched by substring, the SF2 one must be equal.
   */
  public static Detection detectCab(Map<String, String> build, Map<String, String> packages,
      List<String> inputs) {
    boolean sonicApp = packages.containsKey("com.umido.oneupsonicmd17");
    boolean sf2App = packages.containsKey("com.umido.oneupsfs19");
    // An emulator build, or both stock apps installed at once, answers UNKNOWN before any
    // signature is checked.
    if (emulatorIdentity(build) || (sonicApp && sf2App)) return unknownDetection();
    boolean sonic = "P71".equals(build.get("MODEL"))
        && "tb8168p1_bsp".equals(build.get("DEVICE"))
        && valueContains(build.get("DISPLAY"), "GT68_V1.0.2")
        && valueContains(packages.get("com.arcade"), "V1.1.8-mod19")
        && sonicApp;
    boolean sf2 = "P71".equals(build.get("MODEL"))
        && "tb8168p1_bsp".equals(build.get("DEVICE"))
        && valueContains(build.get("DISPLAY"), "GT68W_")
        && "V1.2.8".equals(packages.get("com.arcade"))
        && sf2App;
    // Equal flags cover both outcomes that cannot name one cab: no signature matched, or both did.
    if (sonic == sf2) return unknownDetection();
    return sonic ? new Detection("SONIC", "Sonic stock image") : new Detection("SF2", "SF2 stock image");
  }

  /**
   * A missing value counts as not containing the part.
   */
  private static boolean valueContains(String value, String part) {
    return value != null && value.contains(part);
  }

  /**
   * Fields are lower-cased first, and a missing field becomes an empty string that matches none of
   * the parts; a fingerprint containing "generic" or hardware "ranchu" gives true.
   */
  private static boolean emulatorIdentity(Map<String, String> build) {
    String fingerprint = lower(build.get("FINGERPRINT"));
    String product = lower(build.get("PRODUCT"));
    String hardware = lower(build.get("HARDWARE"));
    return containsAny(fingerprint, "sdk_", "emulator", "generic")
        || containsAny(product, "sdk_", "emulator", "generic")
        || containsAny(hardware, "goldfish", "ranchu");
  }

  private static String lower(String s) {
    return s == null ? "" : s.toLowerCase(Locale.ROOT);
  }

  /**
   * s must not be null; every caller passes the output of lower.
   */
  private static boolean containsAny(String s, String... parts) {
    for (String part : parts) {
      if (s.contains(part)) return true;
    }
    return false;
  }

  /** Parses a printed device report (see buildLines and packageLines) and detects the cab from it. */
  public static Detection detectReport(String report) {
    Map<String, String> build = new LinkedHashMap<>();
    Map<String, String> packages = new LinkedHashMap<>();
    List<String> inputs = new ArrayList<>();
    boolean inPackages = false;
    // Splits on LF or CRLF; inPackages tracks whether an indented line belongs to the block after
    // a "Packages: " header.
    for (String line : report.split("\\r?\\n")) {
      if (line.startsWith("Build.")) {
        int eq = line.indexOf(" = ");
        // "Build." is six characters, so "Build.MODEL = P71" stores MODEL -> P71; an empty field
        // name or a line without " = " is dropped.
        if (eq > 6) build.put(line.substring(6, eq), line.substring(eq + 3));
        inPackages = false;
      } else if (line.startsWith("Packages: ")) {
        // The count in the header is not read; entries are taken from the indented lines that
        // follow.
        inPackages = true;
      } else if (inPackages && line.startsWith("  ")) {
        String entry = line.substring(2);
        int space = entry.indexOf(' ');
        if (space > 0) {
          // The version is everything after the first space, so a version name with spaces stays
          // whole.
          String version = entry.substring(space + 1);
          int code = version.lastIndexOf(" (");
          // Drops the " (code)" suffix written by packageLines: "  com.arcade V1.2.8 (42)" stores
          // com.arcade -> "V1.2.8"; a version without that suffix is kept as is.
          if (code >= 0 && version.endsWith(")")) version = version.substring(0, code);
          packages.put(entry.substring(0, space), version);
        }
      } else if (line.startsWith("input ")) {
        // An input line also ends the package block.
        inputs.add(line);
        inPackages = false;
      } else if (!line.startsWith("  ")) {
        inPackages = false;
      }
    }
    return detectCab(build, packages, inputs);
  }

  /**
   * Priority is card marker, then manual choice, then memory, then detection; at the first three
   * levels only SONIC and SF2 count, so a DEV marker or an UNKNOWN memory falls through, and a
   * null detection gives UNKNOWN.
   */
  public static Detection resolveProfile(String marker, String manual, String remembered,
      Detection detection) {
    if ("SONIC".equals(marker) || "SF2".equals(marker)) return new Detection(marker, "card marker");
    if ("SONIC".equals(manual) || "SF2".equals(manual)) return new Detection(manual, "manual override");
    if ("SONIC".equals(remembered) || "SF2".equals(remembered)) return new Detection(remembered, "remembered");
    return detection == null ? unknownDetection() : detection;
  }

  /**
   * Null or empty identity gives null, which rememberCab rejects; otherwise SHA-256 of a fixed
   * prefix line plus the identity in UTF-8, as 64 lowercase hex digits.
   */
  public static String identityKey(String identity) {
    if (identity == null || identity.isEmpty()) return null;
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(("BaseCase cab identity v1\n" + identity).getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      // The & 0xff turns the signed byte into 0 to 255 so each byte prints as exactly two hex
      // digits.
      for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns the cab stored for key, taking the first matching line; null inputs, a missing header
   * or no matching line give UNKNOWN.
   */
  public static String rememberedCab(String memory, String key) {
    if (key == null || memory == null) return "UNKNOWN";
    String[] lines = memory.split("\\r?\\n");
    if (lines.length == 0 || !MEMORY_HEADER.equals(lines[0])) return "UNKNOWN";
    for (int i = 1; i < lines.length; i++) {
      Matcher m = MEMORY_LINE.matcher(lines[i]);
      if (m.matches() && m.group(1).equals(key)) return m.group(2);
    }
    return "UNKNOWN";
  }

  /**
   * The key must be 64 lowercase hex digits and the cab SONIC or SF2, or IllegalArgumentException
   * is thrown before the memory is read.
   */
  public static String rememberCab(String memory, String key, String cab) {
    if (key == null || !key.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("cab key must be SHA-256");
    }
    if (!"SONIC".equals(cab) && !"SF2".equals(cab)) throw new IllegalArgumentException("profile");
    // TreeMap collapses duplicate keys to the last valid line and writes entries sorted by key, so
    // the same entries always give the same text.
    Map<String, String> entries = new TreeMap<>();
    if (memory != null) {
      String[] lines = memory.split("\\r?\\n");
      // Text without the header is dropped whole, and lines of any other shape are dropped one by
      // one.
      if (lines.length > 0 && MEMORY_HEADER.equals(lines[0])) {
        for (int i = 1; i < lines.length; i++) {
          Matcher m = MEMORY_LINE.matcher(lines[i]);
          if (m.matches()) entries.put(m.group(1), m.group(2));
        }
      }
    }
    // The new cab replaces any stored value for the same key.
    entries.put(key, cab);
    // Output is the header and one line per entry, each ending in a single "\n" whatever the input
    // used.
    StringBuilder out = new StringBuilder(MEMORY_HEADER).append('\n');
    for (Map.Entry<String, String> e : entries.entrySet()) {
      out.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
    }
    return out.toString();
  }

  /**
   * The order feeds port2Binds: the first button goes to keypad7, the second to keypad9, the third
   * to keypad3; SONIC gives b, a, y and any other marker y, b, a.
   */
  public static List<String> p1ButtonRows(String marker) {
    return "SONIC".equals(marker) ? Arrays.asList("b", "a", "y") : Arrays.asList("y", "b", "a");
  }

  /**
   * Directions use keypad 8, 2, 4 and 6; for SONIC the face buttons come out as b -> keypad7, a ->
   * keypad9, y -> keypad3, for SF2 as y -> keypad7, b -> keypad9, a -> keypad3.
   */
  public static Map<String, String> port2Binds(String marker) {
    Map<String, String> binds = new LinkedHashMap<>();
    binds.put("input_player2_up", "keypad8");
    binds.put("input_player2_down", "keypad2");
    binds.put("input_player2_left", "keypad4");
    binds.put("input_player2_right", "keypad6");
    List<String> rows = p1ButtonRows(marker);
    binds.put("input_player2_" + rows.get(0), "keypad7");
    binds.put("input_player2_" + rows.get(1), "keypad9");
    binds.put("input_player2_" + rows.get(2), "keypad3");
    binds.put("input_player2_start", "keypad0");
    binds.put("input_player2_x", "keypad1");
    binds.put("input_player2_l", "keypad5");
    binds.put("input_player2_r", "subtract");
    return binds;
  }

  /**
   * A null core skips the exception table; otherwise an excepted core returns its own index
   * whatever widescreen says.
   */
  public static String aspectRatioForCore(String core, boolean widescreen) {
    if (core != null && CORE_ASPECT_EXCEPTIONS.containsKey(core)) return CORE_ASPECT_EXCEPTIONS.get(core);
    return widescreen ? ASPECT_RATIO_FULL : ASPECT_RATIO_CORE;
  }

  public static Map<String, Map<String, String>> coreAspectOverrides(boolean widescreen) {
    return coreAspectOverrides(CORE_ASPECT_EXCEPTIONS, widescreen);
  }

  /**
   * One config map per excepted core, skipping entries with a null or empty core or ratio;
   * widescreen writes the exception's ratio and non-widescreen writes ASPECT_RATIO_CORE, both with
   * integer scaling off. A null or empty table gives an empty map.
   */
  public static Map<String, Map<String, String>> coreAspectOverrides(Map<String, String> exceptions,
      boolean widescreen) {
    Map<String, Map<String, String>> overrides = new LinkedHashMap<>();
    if (exceptions == null || exceptions.isEmpty()) return overrides;
    for (Map.Entry<String, String> e : exceptions.entrySet()) {
      String core = e.getKey();
      String ratio = e.getValue();
      if (core == null || core.isEmpty() || ratio == null || ratio.isEmpty()) continue;
      Map<String, String> cfg = new LinkedHashMap<>();
      cfg.put("aspect_ratio_index", widescreen ? ratio : ASPECT_RATIO_CORE);
      cfg.put("video_scale_integer", "false");
      overrides.put(core, cfg);
    }
    return overrides;
  }

  public static String aspectLabel(boolean widescreen) {
    return widescreen ? "FILL (Full screen)" : "ORIGINAL (Core aspect)";
  }

  /**
   * Fixed cab settings; in retroarchCfg they are applied over the port-2 binds, whose
   * input_player2 keys they never share.
   */
  public static Map<String, String> cabDefaults() {
    Map<String, String> c = new LinkedHashMap<>();
    c.put("input_overlay_enable", "false");
    c.put("input_overlay_enable_autopreferred", "false");
    c.put("input_overlay_hide_in_menu", "true");
    c.put("input_overlay_hide_when_gamepad_connected", "true");
    c.put("framecount_show", "false");
    c.put("memory_show", "false");
    c.put("statistics_show", "false");
    c.put("video_threaded", "false");
    c.put("video_vsync", "true");
    c.put("video_max_swapchain_images", "2");
    c.put("video_hard_sync", "true");
    c.put("video_hard_sync_frames", "0");
    c.put("input_poll_type_behavior", "2");
    c.put("run_ahead_enabled", "false");
    c.put("audio_sync", "true");
    c.put("aspect_ratio_index", ASPECT_RATIO_FULL);
    c.put("video_scale_integer", "false");
    c.put("auto_remaps_enable", "true");
    c.put("input_remap_sort_by_controller_enable", "false");
    c.put("history_list_enable", "true");
    c.put("log_verbosity", "true");
    c.put("log_to_file", "true");
    c.put("log_to_file_timestamp", "false");
    c.put("log_dir", "/storage/emulated/0/RetroArch/logs");
    c.put("input_exit_emulator", "escape");
    c.put("input_menu_toggle", "f1");
    c.put("input_enable_hotkey", "nul");
    c.put("quit_press_twice", "false");
    c.put("input_quit_gamepad_combo", "0");
    c.put("input_volume_down", "nul");
    return c;
  }

  /**
   * Player-1 keyboard binds, merged into the SF2 convergence binds after the physical keyboard
   * entry.
   */
  public static Map<String, String> p1KeyboardBinds() {
    Map<String, String> binds = new LinkedHashMap<>();
    binds.put("input_player1_up", "f10");
    binds.put("input_player1_down", "f12");
    binds.put("input_player1_left", "insert");
    binds.put("input_player1_right", "pause");
    binds.put("input_player1_y", "a");
    binds.put("input_player1_b", "z");
    binds.put("input_player1_a", "x");
    binds.put("input_player1_x", "s");
    binds.put("input_player1_l", "q");
    binds.put("input_player1_r", "w");
    binds.put("input_player1_start", "enter");
    return binds;
  }

  /** SF2 P1 runs on the keyboard binds; every P1 joypad button is unbound with 4095. */
  public static Map<String, String> sf2ConvergenceBinds() {
    // The result has 30 entries in a fixed order: the keyboard setting, 11 keyboard binds, 16
    // joypad unbinds and two menu settings.
    Map<String, String> binds = new LinkedHashMap<>();
    binds.put("input_android_physical_keyboard", "Virtual");
    binds.putAll(p1KeyboardBinds());
    for (String button : Arrays.asList("a", "b", "x", "y", "l", "r", "l2", "r2", "l3", "r3", "up",
        "down", "left", "right", "start", "select")) {
      binds.put("input_player1_" + button + "_btn", "4095");
    }
    binds.put("menu_swap_ok_cancel_buttons", "false");
    binds.put("menu_pointer_enable", "false");
    return binds;
  }

  /** Every occurrence of every SF2 key must hold its value. */
  public static boolean sf2BindsMatch(String cfg) {
    // A null config never matches.
    if (cfg == null) return false;
    for (Map.Entry<String, String> es : sf2ConvergenceBinds().entrySet()) {
      boolean seen = false;
      // Each of the 30 keys is checked against every line, so one matching key is not enough: any
      // occurrence with another unquoted value fails, and a key with no line fails.
      for (String raw : split(cfg)) {
        Matcher lm = LINE.matcher(body(raw));
        if (lm.matches() && lm.group(1).equals(es.getKey())) {
          if (!es.getValue().equals(unquote(lm.group(2)))) return false;
          seen = true;
        }
      }
      if (!seen) return false;
    }
    return true;
  }

  /** Like edit, and also rewrites later duplicate lines of each SF2 key. */
  public static Edit sf2ConvergenceEdit(String cfg) {
    // edit rewrites only the first line of each key and appends absent keys; the loop below leaves
    // that first line alone and rewrites any later line whose value differs.
    Edit edit = edit(cfg, sf2ConvergenceBinds());
    List<String> lines = split(edit.text);
    // The change list starts with edit's entries, then adds one "key duplicate: old -> new" entry
    // per rewritten later line.
    List<String> changes = new ArrayList<>(edit.changes);
    for (Map.Entry<String, String> es : sf2ConvergenceBinds().entrySet()) {
      boolean seen = false;
      for (int i = 0; i < lines.size(); i++) {
        String line = lines.get(i);
        Matcher lm = LINE.matcher(body(line));
        if (!lm.matches() || !lm.group(1).equals(es.getKey())) continue;
        if (!seen) {
          seen = true;
          continue;
        }
        String prior = unquote(lm.group(2));
        if (!es.getValue().equals(prior)) {
          String item = es.getKey() + " = \"" + es.getValue() + "\"";
          // The rewritten line takes the normalized key = "value" form and keeps the original
          // line's own ending, whether LF, CRLF or none.
          lines.set(i, item + line.substring(body(line).length()));
          changes.add(es.getKey() + " duplicate: " + prior + " -> " + es.getValue());
        }
      }
    }
    StringBuilder result = new StringBuilder();
    for (String line : lines) result.append(line);
    return new Edit(result.toString(), changes);
  }

  /**
   * A null config is treated as empty, giving just the system_directory line ending in "\n" and an
   * "(absent)" change.
   */
  public static Edit systemOverride(String cfg) {
    Map<String, String> keys = new LinkedHashMap<>();
    keys.put("system_directory", SYSTEM_DIR);
    return edit(cfg == null ? "" : cfg, keys);
  }

  /**
   * The list is rebuilt on each call, and each Bios looks up its pin at construction; the Sega CD
   * loop adds the same three files once for each of the two cores, under different library names.
   */
  public static List<Bios> biosTable() {
    List<Bios> table = new ArrayList<>();
    table.add(new Bios("pcsx_rearmed", "PCSX-ReARMed", "PSXONPSP660.bin", false,
        "c53ca5908936d412331790f4426c6c33", "libretro docs"));
    table.add(new Bios("pcsx_rearmed", "PCSX-ReARMed", "scph101.bin", false,
        "6e3735ff4c7dc899ee98981385f6f3d0", "libretro docs"));
    table.add(new Bios("pcsx_rearmed", "PCSX-ReARMed", "scph7001.bin", false,
        "1e68c231d0896b7eadcad1d7d8e76129", "libretro docs"));
    table.add(new Bios("pcsx_rearmed", "PCSX-ReARMed", "scph5501.bin", false,
        "490f666e1afb15b7362b406ed1cea246", "libretro docs"));
    table.add(new Bios("pcsx_rearmed", "PCSX-ReARMed", "scph1001.bin", false,
        "924e392ed05558ffdb115408c263dccf", "libretro docs"));
    String[][] segaCdCores = {{"genesis_plus_gx", "Genesis Plus GX"}, {"picodrive", "PicoDrive"}};
    for (String[] core : segaCdCores) {
      table.add(new Bios(core[0], core[1], "bios_CD_U.bin", false, "2efd74e3232ff260e371b99f84024f7f", "System.dat"));
      table.add(new Bios(core[0], core[1], "bios_CD_E.bin", false, "e66fa1dc5820d254611fdcdba0662372", "System.dat"));
      table.add(new Bios(core[0], core[1], "bios_CD_J.bin", false, "278a9397d192149e84e820ac621a8edd", "System.dat"));
    }
    table.add(new Bios("mgba", "mGBA", "gba_bios.bin", false, "a860e8c0b6d573d191e4ec7db1b1e4f6", "System.dat"));
    table.add(new Bios("fceumm", "FCEUmm", "disksys.rom", false, "ca30b50f880eb660a320674ed365ef7a", "System.dat"));
    table.add(new Bios("handy", "Handy", "lynxboot.img", false, "fcd403db69f54290b51035d82f835e7b", "System.dat"));
    table.add(new Bios("fbneo", "FinalBurn Neo", "neogeo.zip", false, "00dad01abdbf8ea9e79ad2fe11bdb182",
        "System.dat (zip md5 depends on packing)"));
    table.add(new Bios("mednafen_pce_fast", "Beetle PCE Fast", "syscard3.pce", false,
        "38179df8f4ac870017db21ebcbf53114", "System.dat"));
    table.add(new Bios("prboom", "PrBoom", "prboom.wad", true, "72ae1b47820fcc93cc0df9c428d0face", "System.dat"));
    table.add(new Bios("ecwolf", "ecwolf", "ecwolf.pk3", true, "c011b428819eea4a80b455c245a5a04d",
        "ecwolf_libretro.info notes"));
    return table;
  }

  /** Cores whose pinned BIOS sits in the RetroArch system folder, so they are pointed there. */
  public static Set<String> biosOverrideCores(String systemDir, Set<String> filesInSystem) {
    // Returned empty when the system directory already is SYSTEM_DIR, since biosLookPath then uses
    // it for every core anyway.
    Set<String> overridden = new LinkedHashSet<>();
    if (SYSTEM_DIR.equals(systemDir)) return overridden;
    for (Bios bios : biosTable()) {
      // With systemDir "/sdcard/x" and filesInSystem {"gba_bios.bin"} the result is {"mGBA"};
      // {"neogeo.zip"} gives nothing because FinalBurn Neo keeps the card folder, and ecwolf.pk3
      // has no pin so it never qualifies.
      if (bios.pin != null
          && filesInSystem.contains(bios.file)
          && !BIOS_KEEPS_CARD_FOLDER.contains(bios.libraryName)) {
        overridden.add(bios.libraryName);
      }
    }
    return overridden;
  }

  /**
   * The file name is joined with "/", so cardBios should have no trailing slash: not overridden
   * with cardBios "/x/BIOS" gives "/x/BIOS/scph1001.bin".
   */
  public static String biosLookPath(String systemDir, Set<String> overridden,
      Bios bios, String cardBios) {
    boolean systemDirectory = SYSTEM_DIR.equals(systemDir)
        || overridden.contains(bios.libraryName);
    return (systemDirectory ? SYSTEM_DIR : cardBios) + "/" + bios.file;
  }

  /** A pinned BIOS is checked by SHA-256, any other by md5. */
  public static String biosVerdict(Bios bios, String present, String presentMd5) {
    // present is the found file's SHA-256 when the entry is pinned; for unpinned entries it only
    // signals that the file exists and presentMd5 decides.
    if (present == null) return "MISSING";
    if (bios.pin != null) return bios.pin.equals(present) ? "FOUND" : "MISSING (not the pinned file)";
    return bios.md5.equals(presentMd5) ? "FOUND" : "MISSING (md5 is not " + bios.md5 + ")";
  }

  /**
   * For example "BIOS mGBA gba_bios.bin: FOUND at <path>"; entries marked required add "
   * (required)" after the file name.
   */
  public static String biosLine(Bios bios, String look, String verdict) {
    return "BIOS " + bios.libraryName + " " + bios.file
        + (bios.required ? " (required)" : "") + ": " + verdict + " at " + look;
  }

  /**
   * Every verdict other than exactly FOUND counts as missing, including "MISSING (md5 is not
   * ...)"; three verdicts with one FOUND give "3 BIOS: 1 FOUND, 2 MISSING".
   */
  public static String biosSummary(Collection<String> verdicts) {
    int found = Collections.frequency(verdicts, "FOUND");
    return verdicts.size() + " BIOS: " + found + " FOUND, " + (verdicts.size() - found) + " MISSING";
  }

  /** Pinned SHA-256 of BIOS files by file name. */
  public static Map<String, String> biosPins() {
    // Rebuilt on each call; the Bios constructor calls it once per entry, and a file without an
    // entry here gets a null pin.
    Map<String, String> pins = new LinkedHashMap<>();
    pins.put("PSXONPSP660.bin", "cbe758e1c8ece593c8e14ce1e8b3436428a01c608032a02613b3a4b442b4d712");
    pins.put("scph101.bin", "aca9cbfa974b933646baad6556a867eca9b81ce65d8af343a7843f7775b9ffc8");
    pins.put("scph7001.bin", "39dcc1a0717036c9b6ac52fefd1ee7a57d3808e8cfbc755879fa685a0a738278");
    pins.put("scph5501.bin", "11052b6499e466bbf0a709b1f9cb6834a9418e66680387912451e971cf8a1fef");
    pins.put("scph1001.bin", "71af94d1e47a68c11e8fdb9f8368040601514a42a5a399cda48c7d3bff1e99d3");
    pins.put("bios_CD_U.bin", "807384678ef259494d943eddb6954dfc7069693d0dde0c424e2028488d88e81a");
    pins.put("bios_CD_E.bin", "16735df92fcc1d0fc6a1eced244867e95281c5006340926082b74e363e073dc4");
    pins.put("gba_bios.bin", "fd2547724b505f487e6dcb29ec2ecff3af35a841a77ab2e85fd87350abd36570");
    pins.put("disksys.rom", "99c18490ed9002d9c6d999b9d8d15be5c051bdfa7cc7e73318053c9a994b0178");
    pins.put("lynxboot.img", "c26a36c1990bcf841155e5a6fea4d2ee1a4d53b3cc772e70f257a962ad43b383");
    pins.put("neogeo.zip", "36a47cf50a585cafc812e19ef7646ad1556a5de90440d9dcb06f373926cd68ea");
    pins.put("syscard3.pce", "e11527b3b96ce112a037138988ca72fd117a6b0779c2480d9e03eaebece3d9ce");
    pins.put("bios_CD_J.bin", "923eb9da740f98ab1572085e3d351e2c0982df0906b0b99efb68a9997c94cf8f");
    pins.put("prboom.wad", "b4dd3642932193cc42bca0ee98bf30004888ca4850d69e85023b8baacfba1d1d");
    return pins;
  }

  /** The FPS counter is shown only on DEV cards. */
  public static boolean fpsCounterForCard(String marker) {
    return "DEV".equals(marker);
  }

  public static Map<String, String> retroarchCfg(String marker, boolean useP2Bridge) {
    // Port-2 binds come first, then cabDefaults; later putAll calls overwrite same keys while the
    // LinkedHashMap keeps each key at its first position.
    Map<String, String> c = new LinkedHashMap<>(port2Binds(marker));
    c.putAll(cabDefaults());
    c.put("fps_show", "false");
    // The convergence binds replace the matching player-1 keys only for an SF2 marker that uses
    // the bridge.
    if ("SF2".equals(marker) && useP2Bridge) {
      c.putAll(sf2ConvergenceBinds());
    }
    return c;
  }

  public static Map<String, String> retroarchCfg(String marker, boolean useP2Bridge, String card) {
    // Defaults to widescreen on.
    return retroarchCfg(marker, useP2Bridge, card, true);
  }

  public static Map<String, String> retroarchCfg(String marker, boolean useP2Bridge,
      String card, boolean widescreen) {
    // The card argument decides only the FPS counter, separately from the marker that picks the
    // binds; the aspect comes from aspectRatioForCore with a null core, so the exception table is
    // not read, and widescreen off gives ASPECT_RATIO_CORE.
    Map<String, String> c = retroarchCfg(marker, useP2Bridge);
    c.put("fps_show", fpsCounterForCard(card) ? "true" : "false");
    c.put("aspect_ratio_index", aspectRatioForCore(null, widescreen));
    c.put("video_scale_integer", "false");
    return c;
  }

  public static Map<String, String> fbneoOverride() {
    return Collections.singletonMap("input_block_timeout", "2");
  }

  static String unquote(String value) {
    // Strips one pair of quotes only when both ends hold one: a lone '"' or '"a' comes back
    // unchanged.
    return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
        ? value.substring(1, value.length() - 1) : value;
  }

  /** Splits into lines that keep their line endings. */
  static List<String> split(String text) {
    List<String> lines = new ArrayList<>();
    int start = 0;
    // Splits only on '\n', so a '\r' stays in its line for body to strip; text after the last
    // newline becomes a final line, and empty text gives an empty list.
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        lines.add(text.substring(start, i + 1));
        start = i + 1;
      }
    }
    if (start < text.length()) lines.add(text.substring(start));
    return lines;
  }

  /** A line without its line ending. */
  static String body(String line) {
    // Only one line ending is removed; a lone '\r' at the end is kept.
    if (line.endsWith("\r\n")) return line.substring(0, line.length() - 2);
    if (line.endsWith("\n")) return line.substring(0, line.length() - 1);
    return line;
  }

  /**
   * Sets each key in a RetroArch config text. The first existing line of a key is rewritten in
   * place; absent keys are appended with the text's own line ending.
   */
  public static Edit edit(String cfg, Map<String, String> keys) {
    List<String> lines = split(cfg);
    // One CRLF anywhere in the text makes every appended line use CRLF.
    String eol = cfg.contains("\r\n") ? "\r\n" : "\n";
    // Appends can start right after the text only when it is empty or ends with a newline.
    boolean endsClean = cfg.isEmpty() || cfg.endsWith("\n");
    List<String> changes = new ArrayList<>();
    StringBuilder appended = new StringBuilder();
    for (Map.Entry<String, String> es : keys.entrySet()) {
      String item = es.getKey() + " = \"" + es.getValue() + "\"";
      int at = -1;
      String prior = null;
      for (int i = 0; i < lines.size(); i++) {
        Matcher lm = LINE.matcher(body(lines.get(i)));
        if (lm.matches() && lm.group(1).equals(es.getKey())) {
          at = i;
          prior = unquote(lm.group(2));
          break;
        }
      }
      if (at < 0) {
        // A separator goes before the first appended key only when the text lacks a final newline;
        // later keys are always separated.
        if (appended.length() > 0 || !endsClean) appended.append(eol);
        appended.append(item);
        changes.add(es.getKey() + ": (absent) -> " + es.getValue());
      } else if (!prior.equals(es.getValue())) {
        String line = lines.get(at);
        // The rewritten line takes the normalized key = "value" form and keeps its own ending.
        lines.set(at, item + line.substring(body(line).length()));
        changes.add(es.getKey() + ": " + prior + " -> " + es.getValue());
      }
    }
    StringBuilder result = new StringBuilder();
    for (String line : lines) result.append(line);
    // "a = \"1\"\n" with key b -> 2 gives "a = \"1\"\nb = \"2\"\n", while "a = \"1\"" without a
    // newline gives "a = \"1\"\nb = \"2\"" and still ends without one.
    if (appended.length() > 0) result.append(appended).append(endsClean ? eol : "");
    return new Edit(result.toString(), changes);
  }

  /**
   * The first line of the key wins and its value is unquoted; an absent key gives null and an
   * empty value gives an empty string. cfg must not be null.
   */
  public static String value(String cfg, String key) {
    for (String raw : split(cfg)) {
      Matcher lm = LINE.matcher(body(raw));
      if (lm.matches() && lm.group(1).equals(key)) return unquote(lm.group(2));
    }
    return null;
  }

  /** Re-reads text that was decoded as ISO-8859-1 as UTF-8. */
  public static String utf8(String text) {
    // ISO-8859-1 encodes each char 0 to 255 back to its byte, so the original bytes are recovered
    // before UTF-8 decodes them; null stays null.
    return text == null ? null : new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
  }

  public static String configFolder(String folder) {
    // A null folder or "default" gives RA_CONFIG_ROOT without its trailing slash.
    if (folder != null && !folder.equals("default")) return folder;
    return RA_CONFIG_ROOT.substring(0, RA_CONFIG_ROOT.length() - 1);
  }

  /** Only normalized paths inside the RetroArch config folder may be written. */
  public static boolean overrideAllowed(String path) {
    // The path must already equal its normalized form and sit under the root, so
    // ".../config/a/../b.cfg" fails even though it resolves inside, and relative paths fail the
    // prefix test.
    String normalized = Paths.get(path).normalize().toString();
    return normalized.startsWith(RA_CONFIG_ROOT) && normalized.equals(path);
  }

  public static String daijishoChecklist(String cab) {
    boolean sonic = "SONIC".equals(cab);
    // Any cab other than SONIC or SF2 gets an empty checklist.
    if (!sonic && !"SF2".equals(cab)) return "";
    return "Daijisho checklist:\n1. Settings > Library > \"Update players automatically\" OFF.\n2. For each platform with a core: Import > Import platform > DAIJISHO\\"
        + (sonic ? "platforms-ra32-sonic" : "platforms")
        + "\\< file>.json > Replace, then Edit platform > Default player \"<system> - RetroArch 32 - <core>\".\n"
        + (sonic ? SONIC_DAIJISHO_PATHS
            : "SF2 PlayStation: + Paths > SD card > ROMS > psx > Use this folder > Allow.\nSF2 FinalBurn Neo: + Paths > SD card > ROMS > fbneo > Use this folder > Allow.\n")
        + DAIJISHO_APPEARANCE;
  }

  public static boolean isRetroArch(String process) {
    // Matches the main process of the package and any of its ':'-named extra processes, but not
    // another package that merely starts with the same name.
    return process.equals("com.retroarch.ra32") || process.startsWith("com.retroarch.ra32:");
  }

  public static String allowed(String file, String packageName, String sha256) {
    // Checked in order: unknown file, hash mismatch, then package mismatch; a null hash gives
    // MISMATCH, which shows the first 12 hex digits of the pin and an ellipsis.
    String[] pin = ALLOWED.get(file);
    if (pin == null) return "NOT ALLOWED";
    if (!pin[1].equals(sha256)) return "MISMATCH (pinned " + pin[1].substring(0, 12) + "\u2026)";
    if (!pin[0].equals(packageName)) return "WRONG PACKAGE (want " + pin[0] + ")";
    return "OK";
  }

  /**
   * The first ALLOWED entry for the package decides, and the signer is trimmed first so
   * surrounding whitespace or a trailing newline still matches; an unknown package gives false.
   */
  public static boolean signerOk(String packageName, String signer) {
    for (String[] pin : ALLOWED.values()) {
      if (pin[0].equals(packageName)) return pin[2].equals(signer.trim());
    }
    return false;
  }

  /**
   * No installed signer gives CHECK; otherwise file must be a key of ALLOWED, since its package is
   * read from that table.
   */
  public static String preInstall(String file, long installedVersion, String installedSigner) {
    if (installedSigner == null) return "CHECK";
    if (ABSENT_ONLY.equals(file)) return installedVersion == DAIJISHO_VERSION_CODE ? "ALREADY" : "KEEP";
    return signerOk(ALLOWED.get(file)[0], installedSigner) ? "CHECK" : "STOP";
  }

  public static List<String> installOrder() {
    // A new list each call, in ALLOWED insertion order, so callers may change it.
    return new ArrayList<>(ALLOWED.keySet());
  }

  /** Pinned SHA-256 of the libretro cores BaseCase ships. */
  public static Map<String, String> corePins() {
    Map<String, String> pins = new LinkedHashMap<>();
    pins.put("fbneo_libretro_android.so", "820bb8772abd17b59e05af7c82c0fd4ed8f0b88681c63d2c094431e7b0b6d437");
    pins.put("nxengine_libretro_android.so", "868a87c2e7b246987ca54fc4326bf671ab9964d4b6a1df684dc9271f2d0ee1ea");
    pins.put("prboom_libretro_android.so", "8d85df39bb4635a7682947771681e4cb22f064866ce4bea7a46856433e269f43");
    pins.put("tyrquake_libretro_android.so", "aaffd37ebdd47ecff2ea8ebe3afd176a3c0e5d4c15b423c1032c748f17d67a8c");
    pins.put("scummvm_libretro_android.so", "2cf96dd7cf7ac88bc7a30d1c169b7d2b9916f490d075115ec2e47bfe84243b00");
    pins.put("dosbox_pure_libretro_android.so", "434be3fe61fbe82847d3186ae2f7c83d2ef5dbcdd75ba2ff91a3463eafc84daf");
    pins.put("retro8_libretro_android.so", "7c835ffcfc68eb4e306d3f5587be940510be77f0fa37ec6530c4cdc265caf478");
    pins.put("dinothawr_libretro_android.so", "d68f43d5aa2e3dca3bd88432f1b43cd8e7ecedb13d08727e0da2edea92a3784b");
    pins.put("reminiscence_libretro_android.so", "dcdc51f2ee9701c70b349d24241259e22e7d4e65bb2ae3cb8d7d689ddbf93731");
    pins.put("cannonball_libretro_android.so", "68abe657ae2f33b84c08d4f49dc65c40f608fd46e58134e5ba60553d962de742");
    pins.put("ecwolf_libretro_android.so", "d71599b6c3ed25fd5abe6b69c0573cfb1fe1955961efa00b228affe51310e729");
    pins.put("xrick_libretro_android.so", "3083a9181f178220cfaa4f5b64a6002507d207da38fb58dd9567969238c0649f");
    return pins;
  }

  public static String coreVerdict(String core, String sha256) {
    // An unpinned name gives NOT PINNED even when the hash is null; a pinned name with a null hash
    // gives MISSING.
    String pin = corePins().get(core);
    if (pin == null) return "NOT PINNED";
    if (sha256 == null) return "MISSING";
    return pin.equals(sha256) ? "OK" : "MISMATCH";
  }

  public static String coreLine(String core, String verdict) {
    // OK and MISSING get their own wording; MISMATCH, NOT PINNED and any other verdict get the
    // do-not-install warning.
    if ("OK".equals(verdict)) return core + ": OK (pinned)";
    if ("MISSING".equals(verdict)) return core + ": MISSING from BASECASE on the card";
    return core + ": " + verdict + ", not the pinned core. DO NOT install this core.";
  }

  /**
   * {a: OK, b: MISSING, c: MISSING} gives "3 cores: 1 OK, 2 MISSING (b, c)"; kinds are listed in a
   * fixed order, names in map order, and other verdicts count only in the total.
   */
  public static String coreSummary(Map<String, String> verdicts) {
    StringBuilder out = new StringBuilder(verdicts.size() + " cores: ");
    out.append(Collections.frequency(verdicts.values(), "OK")).append(" OK");
    for (String kind : new String[] {"MISSING", "MISMATCH", "NOT PINNED"}) {
      List<String> cores = new ArrayList<>();
      for (Map.Entry<String, String> e : verdicts.entrySet()) {
        if (kind.equals(e.getValue())) cores.add(e.getKey());
      }
      if (!cores.isEmpty()) {
        out.append(", ").append(cores.size()).append(' ').append(kind).append(" (")
            .append(String.join(", ", cores)).append(')');
      }
    }
    return out.toString();
  }

  public static String install(long installedVersion, long cardVersion) {
    // A negative installed version means not installed; installed 9 against card 10 gives INSTALL,
    // 10 gives ALREADY and 11 gives SKIP.
    if (installedVersion < 0L || installedVersion < cardVersion) return "INSTALL";
    return installedVersion == cardVersion ? "ALREADY (same version)" : "SKIP (newer installed)";
  }

  public static final class RetroArchSetup {
    public final boolean install;
    public final boolean createCfg;

    RetroArchSetup(boolean install, boolean createCfg) {
      this.install = install;
      this.createCfg = createCfg;
    }
  }

  public static RetroArchSetup retroArchSetup(boolean installed, boolean apkOnCard,
      boolean cfgPresent, int skipped) {
    // Installs only when the app is absent and its APK is on the card; the config is created only
    // when the app is or will be installed, no config exists and no port was skipped for space.
    boolean install = !installed && apkOnCard;
    boolean createCfg = (installed || install) && !cfgPresent && skipped == 0;
    return new RetroArchSetup(install, createCfg);
  }

  public enum Sf2BridgeNext { DONE, RETRY, GIVE_UP }

  /**
   * Verified always gives DONE; otherwise attempts used 0, 1 and 2 give RETRY and 3 or more give
   * GIVE_UP.
   */
  public static Sf2BridgeNext sf2BridgeNext(int attemptsUsed, boolean verified) {
    if (verified) return Sf2BridgeNext.DONE;
    return attemptsUsed < SF2_BRIDGE_INSTALL_ATTEMPTS ? Sf2BridgeNext.RETRY : Sf2BridgeNext.GIVE_UP;
  }

  public static final class Sf2Convergence {
    public final boolean proceed;
    public final boolean writeBinds;
    public final boolean installBridge;
    public final String blocked;

    Sf2Convergence(boolean proceed, boolean writeBinds, boolean installBridge, String blocked) {
      this.proceed = proceed;
      this.writeBinds = writeBinds;
      this.installBridge = installBridge;
      this.blocked = blocked;
    }
  }

  /**
   * Decides whether the SF2 P1 setup may go on. A non-SF2 card passes; an SF2 card passes only
   * when installs are settled, P2Bridge and RetroArch are the pinned ones and the config is readable.
   */
  public static Sf2Convergence sf2Convergence(String marker,
      boolean pendingSettled, boolean cardPinnedBridge, boolean signerOkBridge,
      long installedBridge, int config, boolean binds, boolean installedBridgeStatus,
      boolean installedRetroArch, boolean signerOkRetroArch) {
    // A non-SF2 card proceeds without writing binds and with installBridge set, whatever the other
    // arguments say.
    if (!"SF2".equals(marker)) {
      return new Sf2Convergence(true, false, true, null);
    }
    String blocked = null;
    // Checks run in a fixed order and only the first failure is reported, so a pending install
    // session is named before any signer or version problem.
    if (!pendingSettled) blocked = "pending install session was not reconciled";
    else if (!cardPinnedBridge) blocked = "card P2Bridge.apk is not the pinned 0.6.3 versionCode 10";
    else if (!signerOkBridge) blocked = "installed P2Bridge signer is not compatible";
    else if (installedBridge > P2BRIDGE_VERSION_CODE) {
      blocked = "installed P2Bridge versionCode " + installedBridge + " is newer than " + P2BRIDGE_VERSION_CODE;
    }
    else if (!signerOkRetroArch) blocked = "installed RetroArch signer is not compatible";
    else if (!installedRetroArch) blocked = "RetroArch is not installed; check BASECASE\\RetroArch_ra32.apk on the card, then run BaseCase again";
    else if (config == CFG_MISSING) blocked = "RetroArch config is missing; quit RetroArch, then run BaseCase again";
    else if (config != CFG_READABLE) blocked = "RetroArch config is not readable";
    // binds and installedBridgeStatus never block; they only decide whether binds are written and
    // the bridge installed once the checks pass.
    boolean proceed = blocked == null;
    return new Sf2Convergence(proceed,
        proceed && !binds,
        proceed && !installedBridgeStatus,
        proceed ? null : "SF2 P1 upgrade NOT FINISHED: " + blocked);
  }

  public static final class Sf2Pair {
    public final boolean verified;
    public final boolean startBridge;
    public final String warning;

    Sf2Pair(boolean verified, boolean startBridge, String warning) {
      this.verified = verified;
      this.startBridge = startBridge;
      this.warning = warning;
    }
  }

  public static Sf2Pair sf2Pair(String marker, boolean verified, boolean signerOk) {
    // A non-SF2 card is treated as verified and starts the bridge; SF2 needs both verification and
    // a compatible signer, otherwise neither happens and a warning is returned.
    if (!"SF2".equals(marker)) {
      return new Sf2Pair(true, true, null);
    }
    boolean ok = verified && signerOk;
    return new Sf2Pair(ok, ok, ok ? null : "SF2 P1 upgrade NOT FINISHED: run BaseCase again");
  }

  /**
   * Returns one above the highest run found: "basecase-r003-a" and "basecase-r010-b" give 11, no
   * matching name gives 1, and a run number beyond int range makes parseInt throw.
   */
  public static int nextRun(List<String> names) {
    int highest = 0;
    for (String name : names) {
      Matcher m = RUN.matcher(name);
      if (m.matches()) highest = Math.max(highest, Integer.parseInt(m.group(1)));
    }
    return highest + 1;
  }

  public static String runLabel(int run) {
    // Zero-pads to three digits: 7 gives "r007", while 1234 gives "r1234".
    return String.format(Locale.ROOT, "r%03d", run);
  }

  /** A bridge key comes from the virtual device (-1) with the num-lock meta flag set. */
  public static boolean bridgeKey(int deviceId, int flags) {
    return deviceId == -1 && (flags & ControlsCheck.META_NUM_LOCK_ON) != 0;
  }

  public static boolean panelAfterSplash(boolean splashShown, boolean done) {
    // The panel shows at once when no splash was shown, or after the splash is done.
    return !splashShown || done;
  }

  public static boolean coinKey(String cab, int keyCode, int deviceId, int flags, String source) {
    // Only a non-bridge key from the robot source whose code is in the cab's set counts as a coin.
    return !bridgeKey(deviceId, flags) && "robot".equals(source)
        && NATIVE_COIN_KEYS_BY_CAB.getOrDefault(cab, Collections.emptySet()).contains(keyCode);
  }

  /** Bridge keys are ignored, except ENTER (66) and NUMPAD_0 (144) on SF2 and NUMPAD_0 on SONIC. */
  public static boolean ignoreBridgeCommand(String cab, int keyCode, int deviceId, int flags,
      boolean busy) {
    // Keys that are not bridge keys are never ignored here; a busy state ignores every bridge key,
    // including the allowed ones, and an unknown cab ignores them all.
    if (!bridgeKey(deviceId, flags)) return false;
    if (busy) return true;
    if ("SF2".equals(cab)) return keyCode != 66 && keyCode != 144;
    return !"SONIC".equals(cab) || keyCode != 144;
  }

  public static boolean readyIgnoresSetupStart(int keyCode, String source, boolean immediate,
      boolean ready, boolean setupStarted) {
    // Only applies once ready and setup has started; then immediate keys, and key 104 from the
    // robot source, are ignored.
    if (!ready || !setupStarted) return false;
    return immediate || "robot".equals(source) && keyCode == 104;
  }

  public static String cabAnswer(int code, boolean immediateOk, String source,
      boolean boundaryReady) {
    // && binds tighter than ||, so either 144 with boundaryReady or 104 from the robot source
    // answers YES, before answer would return null for 104.
    if (boundaryReady && code == 144 || "robot".equals(source) && code == 104) {
      return "YES";
    }
    return answer(code, immediateOk);
  }

  /** 104 and 109 never answer; ENTER (66), DPAD_CENTER (23) and SPACE (62) say yes, ESCAPE (111) no. */
  public static String answer(int code, boolean immediateOk) {
    // The 104 and 109 check runs first, so immediateOk cannot turn them into YES, but it does turn
    // ESCAPE (111) and any other code into YES.
    if (code == 104 || code == 109) return null;
    if (code == 66 || code == 23 || code == 62 || immediateOk) return "YES";
    return code == 111 ? "NO" : null;
  }

  /**
   * Writes "Build.KEY = value" lines in map order, the shape detectReport parses back; a null
   * value prints as "(null)" and an absent or empty ABI list as "(none)".
   */
  public static List<String> buildLines(Map<String, String> build, List<String> abis) {
    List<String> lines = new ArrayList<>();
    for (Map.Entry<String, String> e : build.entrySet()) {
      lines.add("Build." + e.getKey() + " = " + (e.getValue() == null ? "(null)" : e.getValue()));
    }
    lines.add("Build.SUPPORTED_ABIS = "
        + (abis != null && !abis.isEmpty() ? String.join(", ", abis) : "(none)"));
    return lines;
  }

  /** Package name -> {versionName, versionCode}, printed sorted by package. */
  public static List<String> packageLines(Map<String, String[]> packages) {
    // The header and the two-space indented entries match what detectReport reads; the TreeMap
    // gives a sorted order whatever the input map's order.
    List<String> lines = new ArrayList<>();
    lines.add("Packages: " + packages.size());
    for (Map.Entry<String, String[]> e : new TreeMap<>(packages).entrySet()) {
      String versionName = e.getValue()[0];
      lines.add("  " + e.getKey() + " "
          + (versionName == null ? "(no versionName)" : oneLine(versionName))
          + " (" + e.getValue()[1] + ")");
    }
    return lines;
  }

  private static String oneLine(String s) {
    return s.replace('\n', ' ').replace('\r', ' ');
  }

  /**
   * Vendor and product print as four hex digits and sources as eight, as in "input 3: 'Pad'
   * 1234:0001 sources 0x00000101 virtual=false external=true".
   */
  public static String inputLine(int id, String name, int vendor, int product, int sources,
      boolean virtual, boolean external) {
    return String.format(Locale.ROOT, "input %d: %s %04x:%04x sources 0x%08x virtual=%b external=%b",
        id, name == null ? "(no name)" : "'" + oneLine(name) + "'", vendor, product, sources,
        virtual, external);
  }

  public static String displayLine(int width, int height, int dpi) {
    return String.format(Locale.ROOT, "Display: %dx%d px, %d dpi", width, height, dpi);
  }

  /** Lists a folder tree as indented names, up to the given depth and entry count. */
  public static List<String> directoryNames(File dir, int maxDepth, int maxEntries) {
    List<String> names = new ArrayList<>();
    Path root = dir.toPath();
    // A missing root gives the single line "absent"; a root that is not a directory, or a limit
    // below 1, gives an empty list; symbolic links are not followed.
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
      names.add("absent");
      return names;
    }
    if (maxDepth < 1 || maxEntries < 1 || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
      return names;
    }
    // Names are collected as slash-joined relative paths and sorted with the slash before every
    // other character, so each folder comes right before its contents.
    directoryNamesInto(root, "", 1, maxDepth, maxEntries, names);
    names.sort(Comparator.comparing((String name) -> name.replace('/', '\0')));
    List<String> indented = new ArrayList<>(names.size());
    for (String name : names) {
      int slash = name.lastIndexOf('/');
      StringBuilder line = new StringBuilder();
      // Two spaces per slash, then the last segment: "roms/md/a.bin" becomes "    a.bin".
      for (int i = 0; i <= slash; i++) {
        if (name.charAt(i) == '/') line.append("  ");
      }
      indented.add(line.append(slash >= 0 ? name.substring(slash + 1) : name).toString());
    }
    return indented;
  }

  /**
   * Walks depth-first, adding each child before descending into it, and recurses only while depth
   * is below maxDepth, so maxDepth 1 lists the root's children only.
   */
  private static void directoryNamesInto(Path dir, String prefix, int depth, int maxDepth,
      int maxEntries, List<String> names) {
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
      for (Path child : stream) {
        // The limit is checked both before and after each add, so the list never grows past
        // maxEntries even inside nested folders.
        if (names.size() >= maxEntries) return;
        // Links are skipped entirely, neither listed nor followed.
        if (Files.isSymbolicLink(child)) continue;
        String name = prefix + oneLine(child.getFileName().toString());
        names.add(name);
        if (names.size() >= maxEntries) return;
        if (depth < maxDepth && Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
          directoryNamesInto(child, name + "/", depth + 1, maxDepth, maxEntries, names);
        }
      }
    } catch (IOException | DirectoryIteratorException | SecurityException e) {
      // An unreadable folder is listed as far as it could be read.
    }
  }

  public static boolean shouldSetWallpaper(int current, int saved) {
    // The decision rests only on saved being negative.
    return saved < 0;
  }

  public static String homeStep(boolean visible, List<String> home, boolean coexist) {
    // Checked in order: not visible, DAIJISHO already the sole home holder, one other holder kept
    // when coexisting, one holder to replace, and otherwise the holder count, so an empty list
    // gives "NOT SET (0 holders)".
    if (!visible) return "NOT INSTALLED";
    if (home.size() == 1 && DAIJISHO.equals(home.get(0))) return "ALREADY";
    if (coexist && home.size() == 1) return "LEFT ALONE";
    return home.size() == 1 ? "SET" : "NOT SET (" + home.size() + " holders)";
  }

  public static String homeStock(String saved, String current) {
    // A saved stock home wins unless null or empty, in which case the current holder is taken.
    return saved == null || saved.isEmpty() ? current : saved;
  }

  public static String homeKey(List<String> home, String stock, boolean stockInstalled) {
    // Restores only when a stock home was saved, DAIJISHO is the sole home holder and the stock
    // app is still installed.
    if (stock == null || stock.isEmpty()) return "NO STOCK SAVED";
    if (home.size() != 1 || !DAIJISHO.equals(home.get(0))) return "NOT DAIJISHO";
    return stockInstalled ? "RESTORE " + stock : "STOCK MISSING";
  }

  /**
   * The Boolean is three-way: null prints "(unreadable)", true "yes", false "no".
   */
  public static String cryptoLine(String state, String type, Boolean secure) {
    return "Device encryption: ro.crypto.state=" + cryptoValue(state)
        + ", ro.crypto.type=" + cryptoValue(type)
        + ", lock-screen credential=" + (secure == null ? "(unreadable)" : secure ? "yes" : "no");
  }

  private static String cryptoValue(String value) {
    if (value == null) return "(unreadable)";
    // Control characters, newlines included, are removed before trimming, so each value stays on
    // one line; a blank result prints "(empty)".
    String clean = value.replaceAll("[\\p{Cntrl}]", "").trim();
    return clean.isEmpty() ? "(empty)" : clean;
  }

  public static String noCardReason(boolean cardPresent, String reason) {
    // A missing card always wins over the given reason.
    return !cardPresent ? "No SD card found" : reason;
  }

  /** Names a re-dropped update file so the device does not pick it up again. */
  public static String backupName(String name) {
    // The zip test runs first: "Update.ZIP" becomes "bak-Update.ZIP.bak", "update.bin" becomes
    // "bak-update.bin", and any other name is unchanged.
    String lower = name.toLowerCase(Locale.ROOT);
    if (lower.endsWith(".zip")) return "bak-" + name + ".bak";
    if (lower.startsWith("update")) return "bak-" + name;
    return name;
  }

  /**
   * New text plus one readable entry per change; edit returns an empty list exactly when the text
   * is unchanged.
   */
  public static final class Edit {
    public final String text;
    public final List<String> changes;
    Edit(String text, List<String> changes) { this.text = text; this.changes = changes; }
  }

  /**
   * One BIOS entry per core and file; libraryName keys the override set and the printed line, and
   * md5Source says where the md5 came from.
   */
  public static final class Bios {
    public final String core;
    public final String libraryName;
    public final String file;
    public final boolean required;
    public final String md5;
    public final String md5Source;
    public final String pin;

    Bios(String core, String libraryName, String file, boolean required, String md5, String source) {
      this.core = core;
      this.libraryName = libraryName;
      this.file = file;
      this.required = required;
      this.md5 = md5;
      this.md5Source = source;
      /* null when the file has no pinned SHA-256. */
      this.pin = biosPins().get(file);
    }
  }

  /** Tracks a held key that fires after MS milliseconds. */
  public static final class HomeHold {
    public static final long MS = 3000L;
    /**
     * -1 means no hold is armed; deviceId ties the release to the device that pressed.
     */
    private long downAt = -1L;
    private int deviceId = -1;

    /**
     * A press is taken only when strictly after armedAt, from a real device (id 0 or more), not a
     * repeat, not busy and from the robot source; a newer accepted press replaces the one held.
     */
    public boolean press(long downAt, long armedAt, int deviceId, String source, boolean repeated,
        boolean busy) {
      if (downAt > armedAt && deviceId >= 0 && !repeated && !busy && "robot".equals(source)) {
        this.downAt = downAt;
        this.deviceId = deviceId;
        return true;
      }
      return false;
    }

    /**
     * Only the device holding the key can release it; the result says whether a hold was active.
     */
    public boolean release(int deviceId) {
      if (downAt >= 0L && this.deviceId == deviceId) {
        cancel();
        return true;
      }
      return false;
    }

    public void cancel() {
      downAt = -1L;
      deviceId = -1;
    }

    public boolean fire(long now) {
      // Fires once and then disarms, so later polls return false: pressed at 1000, now 3999 gives
      // false and now 4000 gives true.
      if (downAt >= 0L && now - downAt >= MS) {
        cancel();
        return true;
      }
      return false;
    }
  }
}
