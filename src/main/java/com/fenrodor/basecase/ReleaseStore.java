/*
 * Keeps the app's release and install state in one private SharedPreferences file and runs the
 * admission of a card update against that state. findValidatedCard picks the single removable
 * volume and checks its marker. admitCard reads the manifest and signature from the card under
 * byte caps and hands them to ReleaseAuth. Along with them it passes the pinned key, its
 * confirmation, the stored floor, the per-card applied release, and this APK's version and hash.
 * Every write uses commit, so state is on disk before the method returns. saveFloor marks a
 * release pending and saveCardApplied clears it again.
 */
package com.fenrodor.basecase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistent release state for the app.
 *
 * Storage: one SharedPreferences file (basecase_v03, MODE_PRIVATE).
 *
 * Pinned key: the release-signing public key (X.509 SubjectPublicKeyInfo PEM).
 * A build without a pinned key never treats the key as confirmed.
 */
public final class ReleaseStore {

    /**
     * Pinned release public key (SPKI PEM). An empty value means the build is
     * un-pinned.
     */
    static final String RELEASE_PUB_SPKI_PEM = "";

    /** Upper bound for a card marker file. */
    static final long MAX_MARKER_BYTES = 4_096L;
    /**
     * Caps for the card's manifest and signature used by readBounded; a larger or unreadable file
     * is passed to ReleaseAuth.admit as null.
     */
    private static final long MAX_MANIFEST_BYTES = 1_048_576L;
    private static final long MAX_SIG_BYTES = 4_096L;

    private static final String TAG = "BaseCase";
    private static final String PREFS = "basecase_v03";
    /**
     * The confirmation is stored with the fingerprint of the key it confirmed, so a build with a
     * different pinned key does not inherit it.
     */
    private static final String KEY_CONFIRMED = "key_confirmed";
    private static final String KEY_CONFIRMED_FP = "key_confirmed_fp";
    private static final String FLOOR_N = "floor_release_n";
    private static final String FLOOR_DIGEST = "floor_manifest_sha256";
    private static final String DAIJISHO_ROM_HASH = "daijisho_rom_hash";
    private static final String ASPECT_FILL = "aspect_fill_screen";

    // Local cab profile: SONIC, SF2 or UNKNOWN.
    private static final String CAB_LOCAL_PROFILE = "cab_local_profile";
    /**
     * Id and package of an install session in progress; the readers return -1 and an empty string
     * when none is stored.
     */
    private static final String PENDING_SESSION_ID = "pending_session_id";
    private static final String PENDING_SESSION_PKG = "pending_session_pkg";
    /** Result of the last install session: session id, status and message. */
    private static final String OUTCOME_SESSION_ID = "outcome_session_id";
    private static final String OUTCOME_STATUS = "outcome_status";
    private static final String OUTCOME_MESSAGE = "outcome_message";
    /** Release number and digest stored with the floor; cleared once a card
     * records its applied release. */
    private static final String PENDING_RELEASE_N = "pending_release_n";
    private static final String PENDING_RELEASE_DIGEST = "pending_release_digest";
    /**
     * The resume token is spread over seven keys. RESUME_PRESENT is the flag every reader tests
     * first, and every removal drops all seven keys together.
     */
    private static final String RESUME_PRESENT = "resume_present";
    private static final String RESUME_VOLUME = "resume_volume";
    private static final String RESUME_DIGEST = "resume_digest";
    private static final String RESUME_TARGET_VC = "resume_target_vc";
    private static final String RESUME_BOOT = "resume_boot";
    private static final String RESUME_AT = "resume_at";
    private static final String RESUME_CLOSE_YES = "resume_close_yes";

    private ReleaseStore() { }

    /**
     * Goes through the application context, so every caller reaches the same preferences file.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The pinned public key (SPKI DER) or null in an un-pinned build. */
    @Nullable
    public static byte[] pinnedSpki() {
        return ReleaseAuth.spkiFromPem(RELEASE_PUB_SPKI_PEM);
    }

    /** Short fingerprint of the pinned key for on-screen confirmation. */
    @NonNull
    public static String pinnedFingerprint() {
        byte[] spki = pinnedSpki();
        // Without a pinned key, a placeholder text is shown instead of a fingerprint.
        return spki == null ? "UNCONFIGURED (awaiting basecase-release-pub.pem)"
                : ReleaseAuth.spkiFingerprint(spki);
    }

    /**
     * Is the pinned key confirmed on the device — and does the stored
     * confirmation belong to the CURRENT pinned key?
     * An un-pinned build (null) is NEVER confirmed.
     */
    public static boolean isKeyConfirmed(@NonNull Context ctx) {
        byte[] spki = pinnedSpki();
        if (spki == null) return false;
        SharedPreferences sp = prefs(ctx);
        // Both the flag and a stored fingerprint equal to the current key's are required; a
        // confirmation stored for a different key fails here.
        if (!sp.getBoolean(KEY_CONFIRMED, false)) return false;
        return ReleaseAuth.spkiFingerprint(spki).equals(sp.getString(KEY_CONFIRMED_FP, ""));
    }

    /** Records the confirmation; only takes effect with a valid pinned key. */
    public static boolean confirmKey(@NonNull Context ctx) {
        // Writes nothing and returns false when the build has no pinned key; otherwise returns the
        // commit result.
        byte[] spki = pinnedSpki();
        if (spki == null) return false;
        return prefs(ctx).edit()
                .putBoolean(KEY_CONFIRMED, true)
                .putString(KEY_CONFIRMED_FP, ReleaseAuth.spkiFingerprint(spki))
                .commit();
    }

    @NonNull
    public static String getCabProfile(@NonNull Context ctx) {
        // Any stored value other than SONIC or SF2, or no value, reads as UNKNOWN; saveCabProfile
        // refuses every other value, so UNKNOWN itself is never written.
        String v = prefs(ctx).getString(CAB_LOCAL_PROFILE, "UNKNOWN");
        if ("SONIC".equals(v) || "SF2".equals(v)) return v;
        return "UNKNOWN";
    }

    public static boolean saveCabProfile(@NonNull Context ctx, @NonNull String profile) {
        if (!"SONIC".equals(profile)
                && !"SF2".equals(profile)) return false;
        return prefs(ctx).edit().putString(CAB_LOCAL_PROFILE, profile).commit();
    }

    @Nullable
    public static String getDaijishoRomHash(@NonNull Context ctx) {
        return prefs(ctx).getString(DAIJISHO_ROM_HASH, null);
    }

    public static boolean saveDaijishoRomHash(@NonNull Context ctx, @NonNull String romHash) {
        // An empty hash is refused, so getDaijishoRomHash returns either null or a non-empty
        // stored value.
        if (romHash == null || romHash.isEmpty()) return false;
        return prefs(ctx).edit().putString(DAIJISHO_ROM_HASH, romHash).commit();
    }

    /**
     * Display mode: TRUE = stretch the image to fill the screen. Defaults to
     * TRUE.
     */
    public static boolean isFillScreen(@NonNull Context ctx) {
        return prefs(ctx).getBoolean(ASPECT_FILL, true);
    }

    /** Saves the display mode choice. */
    public static boolean setFillScreen(@NonNull Context ctx, boolean fill) {
        return prefs(ctx).edit().putBoolean(ASPECT_FILL, fill).commit();
    }

    /** The current anti-rollback floor, or null when nothing is applied. */
    @Nullable
    public static ReleaseAuth.Floor getFloor(@NonNull Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // A floor exists only with a positive release number and a non-empty digest; the defaults
        // 0 and null both mean no floor.
        int n = sp.getInt(FLOOR_N, 0);
        String digest = sp.getString(FLOOR_DIGEST, null);
        if (n <= 0 || digest == null || digest.isEmpty()) return null;
        return new ReleaseAuth.Floor(n, digest);
    }

    /**
     * Saves the floor SYNCHRONOUSLY (commit) and records the same release as
     * pending.
     */
    public static boolean saveFloor(@NonNull Context ctx, int n, @NonNull String manifestSha256) {
        // The floor and the pending release are written in one edit and one commit, so both are
        // saved together or neither is.
        if (n <= 0 || manifestSha256 == null) return false;
        return prefs(ctx).edit()
                .putInt(FLOOR_N, n)
                .putString(FLOOR_DIGEST, manifestSha256)
                .putInt(PENDING_RELEASE_N, n)
                .putString(PENDING_RELEASE_DIGEST, manifestSha256)
                .commit();
    }

    /** Highest applied release on THIS volume (0 = none). */
    public static int getCardApplied(@NonNull Context ctx, @Nullable String volumeId) {
        // The key is derived from the hashed volume id; a null or empty id reads as 0.
        String k = ReleaseStage.cardVolumeKey(volumeId);
        return k == null ? 0 : prefs(ctx).getInt(k, 0);
    }

    /**
     * Saves the per-volume applied release SYNCHRONOUSLY (commit) and clears
     * the pending release.
     */
    public static boolean saveCardApplied(@NonNull Context ctx, @Nullable String volumeId, int releaseN) {
        String k = ReleaseStage.cardVolumeKey(volumeId);
        // Storing the applied number and removing the pending release happen in one edit; a null
        // or empty id or a non-positive number writes nothing.
        if (k == null || releaseN <= 0) return false;
        return prefs(ctx).edit().putInt(k, releaseN)
                .remove(PENDING_RELEASE_N).remove(PENDING_RELEASE_DIGEST).commit();
    }

    /**
     * Saves the pending PackageInstaller session SYNCHRONOUSLY; a null package
     * name is stored as empty.
     */
    public static boolean savePendingSession(@NonNull Context ctx, int sessionId,
            @Nullable String packageName) {
        return prefs(ctx).edit()
                .putInt(PENDING_SESSION_ID, sessionId)
                .putString(PENDING_SESSION_PKG, packageName == null ? "" : packageName)
                .commit();
    }

    public static int getPendingSessionId(@NonNull Context ctx) {
        return prefs(ctx).getInt(PENDING_SESSION_ID, -1);
    }

    @NonNull
    public static String getPendingSessionPkg(@NonNull Context ctx) {
        return prefs(ctx).getString(PENDING_SESSION_PKG, "");
    }

    public static boolean clearPendingSession(@NonNull Context ctx) {
        // Removes id and package together, so later reads return -1 and an empty string.
        return prefs(ctx).edit().remove(PENDING_SESSION_ID).remove(PENDING_SESSION_PKG).commit();
    }

    /** Stores the install result synchronously; a null message is stored
     *  as empty. */
    public static boolean recordInstallOutcome(@NonNull Context ctx, int sessionId,
            int status, @NonNull String message) {
        return prefs(ctx).edit()
                .putInt(OUTCOME_SESSION_ID, sessionId)
                .putInt(OUTCOME_STATUS, status)
                .putString(OUTCOME_MESSAGE, message == null ? "" : message)
                .commit();
    }

    @Nullable
    public static InstallOutcome getInstallOutcome(@NonNull Context ctx, int sessionId) {
        SharedPreferences preferences = prefs(ctx);
        // Only one outcome is kept, and each recordInstallOutcome overwrites the previous one; a
        // query for a different session id returns null.
        if (preferences.getInt(OUTCOME_SESSION_ID, -1) != sessionId) return null;
        return new InstallOutcome(sessionId, preferences.getInt(OUTCOME_STATUS, -1),
                preferences.getString(OUTCOME_MESSAGE, ""));
    }

    /** Synchronously saves the resume token. */
    public static boolean saveResumeToken(@NonNull Context ctx,
            @Nullable ReleaseAuth.ResumeToken t) {
        // All fields and the presence flag go in one commit; a null token writes nothing.
        if (t == null) return false;
        return prefs(ctx).edit()
                .putBoolean(RESUME_PRESENT, true)
                .putString(RESUME_VOLUME, t.volumeId)
                .putString(RESUME_DIGEST, t.manifestSha256)
                .putInt(RESUME_TARGET_VC, t.targetVersionCode)
                .putInt(RESUME_BOOT, t.bootCount)
                .putLong(RESUME_AT, t.savedAtMs)
                .putBoolean(RESUME_CLOSE_YES, t.closeYes)
                .commit();
    }

    /** Cheap presence check; does not read the token itself. */
    public static boolean hasResumeToken(@NonNull Context ctx) {
        return prefs(ctx).getBoolean(RESUME_PRESENT, false);
    }

    @Nullable
    public static ReleaseAuth.ResumeToken peekResumeToken(@NonNull Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // Reads without clearing; absent fields come back as the defaults null, -1 or false.
        if (!sp.getBoolean(RESUME_PRESENT, false)) return null;
        return new ReleaseAuth.ResumeToken(
                sp.getString(RESUME_VOLUME, null),
                sp.getString(RESUME_DIGEST, null),
                sp.getInt(RESUME_TARGET_VC, -1),
                sp.getInt(RESUME_BOOT, -1),
                sp.getLong(RESUME_AT, -1L),
                sp.getBoolean(RESUME_CLOSE_YES, false));
    }

    /** Clears the resume token only if the stored token still equals
     *  expected in every field. */
    public static boolean consumeResumeTokenIfMatches(@NonNull Context ctx,
            @Nullable ReleaseAuth.ResumeToken expected) {
        // Every field of the stored token is compared with expected, strings through eqStr. All
        // seven keys are removed only on a full match, so a token saved after expected was read
        // survives.
        if (expected == null) return false;
        ReleaseAuth.ResumeToken current = peekResumeToken(ctx);
        if (current == null
                || current.targetVersionCode != expected.targetVersionCode
                || current.bootCount != expected.bootCount
                || current.savedAtMs != expected.savedAtMs
                || current.closeYes != expected.closeYes
                || !eqStr(current.volumeId, expected.volumeId)
                || !eqStr(current.manifestSha256, expected.manifestSha256)) return false;

        // Returns the commit result; a mismatch returned false above without writing.
        return prefs(ctx).edit()
                .remove(RESUME_PRESENT)
                .remove(RESUME_VOLUME)
                .remove(RESUME_DIGEST)
                .remove(RESUME_TARGET_VC)
                .remove(RESUME_BOOT)
                .remove(RESUME_AT)
                .remove(RESUME_CLOSE_YES)
                .commit() ? true : false;
    }

    private static boolean eqStr(@Nullable String a, @Nullable String b) {
        // Null-safe equality: two nulls are equal, while null and a string are not.
        return a == null ? b == null : a.equals(b);
    }

    @Nullable
    public static ReleaseAuth.ResumeToken takeResumeToken(@NonNull Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // Reads and clears in one call; unlike peekResumeToken, the token does not stay stored.
        if (!sp.getBoolean(RESUME_PRESENT, false)) return null;
        ReleaseAuth.ResumeToken t = new ReleaseAuth.ResumeToken(
                sp.getString(RESUME_VOLUME, null),
                sp.getString(RESUME_DIGEST, null),
                sp.getInt(RESUME_TARGET_VC, -1),
                sp.getInt(RESUME_BOOT, -1),
                sp.getLong(RESUME_AT, -1L),
                sp.getBoolean(RESUME_CLOSE_YES, false));
        SharedPreferences.Editor ed = sp.edit()
                .remove(RESUME_PRESENT)
                .remove(RESUME_VOLUME)
                .remove(RESUME_DIGEST)
                .remove(RESUME_TARGET_VC)
                .remove(RESUME_BOOT)
                .remove(RESUME_AT)
                .remove(RESUME_CLOSE_YES);
        // The token is returned only if the removal committed. If the write fails the result is
        // null, so the caller does not act on a token that is still stored.
        return ed.commit() ? t : null;
    }

    /** The current Android boot_count; -1 = unreadable. */
    public static int currentBootCount(@NonNull Context ctx) {
        try {
            // BOOT_COUNT is read from global settings; a missing value or any thrown error both
            // yield -1.
            return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** The installed version code fresh from the PackageManager; -1 on error. */
    public static int ownVersionCode(@NonNull Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return (int) pi.getLongVersionCode();
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * SHA-256 of the own installed APK via `getPackageCodePath()`; null when
     * unavailable.
     */
    @Nullable
    public static String ownApkSha256(@NonNull Context ctx) {
        try {
            String codePath = ctx.getPackageCodePath();
            if (codePath == null) return null;
            // The whole APK is read into memory at once and hashed. Any Throwable, including
            // running out of memory, logs a warning and yields null.
            return ReleaseAuth.sha256Hex(Files.readAllBytes(
                    new File(codePath).toPath()));
        } catch (Throwable t) {
            Log.w(TAG, "own APK hash unavailable");
            return null;
        }
    }

    /** A card root together with the cab name returned by the marker check. */
    public static final class ValidatedCard {
        /**
         * The volume root, four directory levels above the app's files dir.
         */
        @NonNull public final File root;
        /**
         * The value returned by Logic.markerCheck; findValidatedCard only builds this when the
         * value does not start with STOP.
         */
        @NonNull public final String cab;
        ValidatedCard(@NonNull File root, @NonNull String cab) {
            this.root = root; this.cab = cab;
        }
    }

    /**
     * Admission pipeline for one card: flavor check of the marker, then the
     * verifier admission wrapped by the unattended and serial gates.
     */
    @NonNull
    public static ReleaseAuth.Admission admitCard(@NonNull Context ctx, @Nullable File cardRoot,
            @Nullable String marker, boolean unattended) {
        // The marker is checked against the build flavor before any card file is read; a rejected
        // marker yields a MALFORMED admission at once.
        if (!ReleaseAuth.cardTypeAllowedForFlavor(false, marker)) {
            return new ReleaseAuth.Admission(ReleaseAuth.Decision.MALFORMED, null,
                    "card marker '" + marker + "' not allowed for this build flavor");
        }
        byte[] pinnedKey = pinnedSpki();
        boolean confirmed = isKeyConfirmed(ctx);

        // A null card root leaves manifest and signature null, and also makes cardId null, so
        // getCardApplied gives 0.
        byte[] manifestBytes = null;
        byte[] signatureBytes = null;
        if (cardRoot != null) {
            manifestBytes = readBounded(new File(cardRoot, "BASECASE/RELEASE.txt"), MAX_MANIFEST_BYTES);
            signatureBytes = readBounded(new File(cardRoot, "BASECASE/RELEASE.sig"), MAX_SIG_BYTES);
        }

        // The card id is the volume directory name, the same id that keys the applied release and
        // is passed to serialGate.
        String cardId = cardRoot == null ? null : cardRoot.getName();
        // admit runs first; its result is wrapped by unattendedGate and that result by serialGate,
        // so the serial gate sees the outcome of the other two.
        return ReleaseAuth.serialGate(false, cardId,
               ReleaseAuth.unattendedGate(false, unattended,
               ReleaseAuth.admit(
                confirmed, pinnedKey, manifestBytes, signatureBytes,
                getFloor(ctx),
                getCardApplied(ctx, cardId),
                unattended,
                ownVersionCode(ctx), ownApkSha256(ctx),
                new ReleaseAuth.ApkManifestPath("BASECASE/BaseCase.apk"))));
    }

    /**
     * True when a validated card is present and its admission either needs
     * key confirmation or is admitted.
     */
    public static boolean shouldTriggerUi(@NonNull Context ctx) {
        ValidatedCard card = findValidatedCard(ctx);
        if (card == null) {
            return false;
        }

        // Admission is checked as attended (unattended false), with the cab name from the marker
        // check passed as the marker.
        ReleaseAuth.Admission a = ReleaseStore.admitCard(ctx, card.root, card.cab, false);
        // The UI is wanted either to confirm the key or to proceed with an admitted release; any
        // other decision stays silent.
        return a.decision == ReleaseAuth.Decision.NEED_KEY_CONFIRM || a.admitted();
    }

    /**
     * Finds the single removable, non-emulated volume and returns it with the
     * cab name when its marker passes the check; null otherwise.
     */
    @Nullable
    public static ValidatedCard findValidatedCard(@NonNull Context ctx) {
        List<File> eligibleRoots = new ArrayList<>();
        // Keeps roots that are removable and not emulated; a volume whose query throws is skipped.
        for (File root : ctx.getExternalFilesDirs(null)) {
            try {
                if (root != null && Environment.isExternalStorageRemovable(root)
                        && !Environment.isExternalStorageEmulated(root)) {
                    eligibleRoots.add(root);
                }
            } catch (Throwable ignored) {
                // An unavailable volume is not usable.
            }
        }
        // Zero or several candidate cards both give null, so the code never has to choose between
        // cards.
        if (eligibleRoots.size() != 1) return null;

        // getExternalFilesDirs(null) returns app-specific files, not the volume.
        File volume = eligibleRoots.get(0).getParentFile().getParentFile()
                .getParentFile().getParentFile();
        // The files dir has the form <volume>/Android/data/<package>/files, so four getParentFile
        // steps reach the volume root. For example, /storage/ABCD-1234/Android/data/pkg/files
        // gives /storage/ABCD-1234, and its name ABCD-1234 becomes the card id.
        if (volume == null) return null;
        String name = Logic.markerNameIn(volume.toPath());
        // A marker name starting with STOP ends the search before any content is read.
        if (name.startsWith("STOP")) return null;
        // The marker file is read under MAX_MARKER_BYTES; an unreadable or oversized file is
        // passed to markerCheck as null content.
        byte[] markerBytes = readBounded(new File(volume, name), MAX_MARKER_BYTES);
        String cab = Logic.markerCheck(name,
                markerBytes == null ? null : new String(markerBytes, StandardCharsets.UTF_8),
                volume.getName());
        // markerCheck also signals rejection with a STOP prefix; any other result becomes the cab
        // of the validated card.
        return cab.startsWith("STOP") ? null : new ValidatedCard(volume, cab);
    }

    /** Reads a file completely into memory, but only up to max bytes. */
    @Nullable
    private static byte[] readBounded(File file, long max) {
        // A null file gives null, as does any path that ReleaseStage.readCappedNoFollow rejects.
        if (file == null) return null;
        return ReleaseStage.readCappedNoFollow(file.toPath(), max);
    }

    /** Stored PackageInstaller result. */
    public static final class InstallOutcome {
        /**
         * Values as read back from the single stored outcome, for the session id that was queried.
         */
        public final int sessionId;
        public final int status;
        public final String message;
        InstallOutcome(int sessionId, int status, String message) {
            this.sessionId = sessionId; this.status = status;
            this.message = message;
        }
    }
}
