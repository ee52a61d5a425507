package com.fenrodor.basecase;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Signed-release admission: manifest signature and parsing, the rollback
 * floor, the self-update decision and the key/hold helpers used around a
 * flash.
 */
public final class ReleaseAuth {
    private ReleaseAuth() {}

    public static final String BASECASE_PACKAGE = "com.fenrodor.basecase";
    public static final String DEV_PACKAGE = "com.fenrodor.basecase.dev";
    public static final String SYSTEM_UID = "android.uid.system";

    /** Lowercase SHA-256 of the Android platform signing certificate. */
    public static final String PLATFORM_CERT_SHA256 =
            "c8a2e9bccf597c2fb6dc66bee293fc13f2fc47ec77bc6b2b0d52c11f51192ab8";

    public static final String BASECASE_MANIFEST_PATH = "BASECASE/BaseCase.apk";

    /** Manifest entry carrying the digest of this card's serial line. */
    public static final String SERIAL_MANIFEST_PATH = "BASECASE/CARD-SERIAL.txt";

    /** How long an overwrite key must be held. */
    public static final long OVERWRITE_HOLD_MS = 2000;

    /** Maximum age of a resume token. */
    public static final long RESUME_WINDOW_MS = 600000L;

    // Android key codes, plus the raw scan code that confirms on SF2 cabs.
    public static final int KEYCODE_DPAD_UP = 19;
    public static final int KEYCODE_DPAD_DOWN = 20;
    public static final int KEYCODE_DPAD_CENTER = 23;
    public static final int KEYCODE_ESCAPE = 111;
    public static final int KEYCODE_NUMPAD_2 = 146;
    public static final int KEYCODE_F10 = 140;
    public static final int KEYCODE_F12 = 142;
    public static final int KEYCODE_NUMPAD_8 = 152;
    public static final int SF2_CONFIRM_SCAN_CODE = 306;

    /** DEV flavor accepts only DEV cards; production accepts DEV, SONIC and SF2. */
    public static boolean cardTypeAllowedForFlavor(boolean devFlavor, String cardType) {
        if(cardType == null || cardType.isEmpty()
                || cardType.startsWith("STOP") || "UNKNOWN".equals(cardType)) return false;
        return devFlavor ? "DEV".equals(cardType)
                : "DEV".equals(cardType) || "SONIC".equals(cardType) || "SF2".equals(cardType);
    }

    /**
     * First known profile (SONIC or SF2) among, in order: card type,
     * bootconfig SKU and command line SKU; otherwise UNKNOWN.
     */
    public static String resolveCabProfile(String cardType, String bootconfigSku,
            String cmdlineSku) {
        if("SONIC".equals(cardType) || "SF2".equals(cardType)) return cardType;
        if("SONIC".equals(bootconfigSku) || "SF2".equals(bootconfigSku))
            return bootconfigSku;
        if("SONIC".equals(cmdlineSku) || "SF2".equals(cmdlineSku)) return cmdlineSku;
        return "UNKNOWN";
    }

    /** A run is complete once the worker has stopped and a terminal status is seen. */
    public static boolean isRunComplete(boolean workerRunning, boolean terminalStatus) {
        return !workerRunning && terminalStatus;
    }

    /**
     * D-pad Up confirms on Sonic, D-pad Center with the SF2 scan code on SF2,
     * and either one when the profile is unknown.
     */
    public static boolean isBootstrapConfirmKey(String cabProfile, int keyCode,
            int scanCode, boolean wizardFinished) {
        if(wizardFinished) return false;
        boolean dpadUp = keyCode == KEYCODE_DPAD_UP;
        boolean sf2DpadCenter =
                keyCode == KEYCODE_DPAD_CENTER && scanCode == SF2_CONFIRM_SCAN_CODE;
        if("SONIC".equals(cabProfile)) return dpadUp;
        if("SF2".equals(cabProfile)) return sf2DpadCenter;
        return dpadUp || sf2DpadCenter;
    }

    public static boolean isBootstrapExitKey(int keyCode, boolean wizardFinished) {
        return !wizardFinished && keyCode == KEYCODE_ESCAPE;
    }

    public static final class ApkManifestPath {
        public final String value;
        public ApkManifestPath(String value) { this.value = value; }
    }

    /** Admission with the BaseCase APK digest looked up at {@link #BASECASE_MANIFEST_PATH}. */
    public static Admission admit(
            boolean keyConfirmed, byte[] spki, byte[] manifest, byte[] sig,
            Floor floor, int cardReleaseN, boolean forceRetry,
            int bundledBaseCaseVersionCode, String installedBaseCaseSha256) {
        return admit(keyConfirmed, spki, manifest, sig, floor, cardReleaseN,
                forceRetry, bundledBaseCaseVersionCode, installedBaseCaseSha256,
                new ApkManifestPath(BASECASE_MANIFEST_PATH));
    }

    /**
     * Full admission decision. Inputs are already-read bytes:
     * {@code spki} is the trust root's X.509 SubjectPublicKeyInfo.
     *
     * @param cardReleaseN      release recorded on this card
     * @param forceRetry        admit the floored release again even if this
     *                          card already has it
     * @param installedBaseCaseSha256 64 lowercase hex digits of the running
     *                          BaseCase APK; required while the floor is unset
     * @param apkPath           manifest entry holding the BaseCase APK digest
     */
    public static Admission admit(
            boolean keyConfirmed, byte[] spki, byte[] manifest, byte[] sig,
            Floor floor, int cardReleaseN, boolean forceRetry,
            int bundledBaseCaseVersionCode, String installedBaseCaseSha256,
            ApkManifestPath apkPath) {
        if(!keyConfirmed)
            return new Admission(Decision.NEED_KEY_CONFIRM, null,
                    "release key not confirmed");
        if(!verifySignature(spki, manifest, sig))
            return new Admission(Decision.BAD_SIGNATURE, null,
                    "manifest signature invalid");
        Manifest m = parseManifest(manifest);
        if(m == null)
            return new Admission(Decision.MALFORMED, null, "manifest malformed");

        if(floor == null) { // the one offline bootstrap
            if(bundledBaseCaseVersionCode <= 0
                    || installedBaseCaseSha256 == null
                    || !HEX_64.matcher(installedBaseCaseSha256).matches())
                return new Admission(Decision.REFUSE_BOOTSTRAP, m,
                        "own APK hash unavailable");
            if(m.basecaseVersionCode != bundledBaseCaseVersionCode)
                return new Admission(Decision.REFUSE_BOOTSTRAP, m,
                        "bootstrap basecase version mismatch");
            String basecaseSha256 = m.files.get(apkPath.value);
            if(!installedBaseCaseSha256.equals(basecaseSha256))
                return new Admission(Decision.REFUSE_BOOTSTRAP, m,
                        "bootstrap APK digest mismatch");
            return new Admission(Decision.ADMIT_BOOTSTRAP, m,
                    "bootstrap manifest admitted");
        }

        if(m.releaseN < floor.releaseN)
            return new Admission(Decision.REFUSE_ROLLBACK, m,
                    "release " + m.releaseN + " below floor " + floor.releaseN);
        if(m.releaseN == floor.releaseN) {
            if(!m.manifestSha256.equals(floor.manifestSha256))
                return new Admission(Decision.REFUSE_EQUIVOCATION, m,
                        "release " + m.releaseN + " digest conflicts with floor");
            if(!forceRetry && cardReleaseN == m.releaseN)
                return new Admission(Decision.ALREADY_APPLIED, m,
                        "release " + m.releaseN + " already applied to this card");
            return new Admission(Decision.ADMIT_RETRY, m,
                    "release " + m.releaseN + " admitted");
        }
        return new Admission(Decision.ADMIT_UPGRADE, m,
                "release " + m.releaseN + " upgrades floor " + floor.releaseN);
    }

    /**
     * In an unattended run without a known floor only an upgrade proceeds;
     * every other decision reads as already applied.
     */
    public static Decision unattendedDecision(
            boolean unattended, boolean floorKnown, Decision decision) {
        return (unattended && !floorKnown && decision != Decision.ADMIT_UPGRADE)
                ? Decision.ALREADY_APPLIED : decision;
    }

    /**
     * DEV unattended serial gate. A card serial is never an independent
     * trust root: it only matches a SHA-256 digest listed in the signed
     * manifest.
     */
    public static Admission serialGate(
            boolean serialRequired, String cardSerial, Admission admission) {
        if(!serialRequired || !admission.admitted() || admission.manifest == null)
            return admission;
        String expected =
                admission.manifest.files.get(SERIAL_MANIFEST_PATH);
        String actual = cardSerial == null ? null : sha256Hex(
                (cardSerial + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if(expected != null && expected.equals(actual)) return admission;
        return new Admission(Decision.REFUSE_SERIAL, admission.manifest,
                "release " + admission.manifest.releaseN
                        + (expected == null
                        ? " names no card" : " is signed for another card")
                        + " (this card " + cardSerial + ")");
    }

    /** Applies {@link #unattendedDecision} to an admission, explaining any change. */
    public static Admission unattendedGate(
            boolean unattended, boolean floorKnown, Admission admission) {
        Decision decision = unattendedDecision(unattended, floorKnown, admission.decision);
        if(decision == admission.decision) return admission;
        return new Admission(decision, admission.manifest,
                "DEV: unattended run only for a newer signed release ("
                        + admission.decision + ")");
    }

    /**
     * Self-update decision for the BaseCase APK on the card: package name,
     * shared uid, a single platform signer and the version codes.
     */
    public static String selfUpdate(
            int currentVersion, String target, String expected,
            String sharedUid, List<String> signerSha256s,
            int cardVersion, int manifestVersion)
    {
        // The card must carry exactly the running package.
        if((BASECASE_PACKAGE.equals(expected)
                || DEV_PACKAGE.equals(expected))
                && expected.equals(target))
        {
            if(!SYSTEM_UID.equals(sharedUid))
                return "NOT SYSTEM UID";
            if(signerSha256s == null || signerSha256s.size() != 1
                    || !PLATFORM_CERT_SHA256.equals(signerSha256s.get(0)))
                return "WRONG SIGNER";
        } else return "WRONG PACKAGE";
        if(cardVersion != manifestVersion)
            return "VERSION MISMATCH";
        if(cardVersion == currentVersion) return "ALREADY (same version)";
        if(cardVersion < currentVersion) return "SKIP (older on card)";
        return "INSTALL";
    }

    /**
     * Resume token validity: same target, same boot count, saved within
     * {@link #RESUME_WINDOW_MS}, and bound to this card volume and manifest.
     */
    public static boolean resumeOk(
            ResumeToken token, int releaseN, int bootCount, long nowMs,
            String cardVolumeId, String manifestSha256) {
        if(token == null || cardVolumeId == null || manifestSha256 == null) return false;
        if(token.targetVersionCode != releaseN) return false;
        if(token.bootCount != bootCount) return false;
        long age = nowMs - token.savedAtMs;
        if(age < 0 || age >= RESUME_WINDOW_MS) return false;
        return cardVolumeId.equals(token.volumeId)
                && manifestSha256.equals(token.manifestSha256);
    }

    /**
     * Overwrite key action: IGNORE once the wizard is finished, HOLD for a
     * confirm key, NO otherwise.
     */
    public static String overwriteKeyAction(
            String cabProfile, int keyCode, int scanCode, boolean wizardFinished) {
        if(wizardFinished) return "IGNORE";
        return isBootstrapConfirmKey(cabProfile, keyCode, scanCode, false)
                ? "HOLD" : "NO";
    }

    public static final class Floor {
        public final int releaseN;
        public final String manifestSha256;
        public Floor(int releaseN, String manifestSha256) {
            this.releaseN = releaseN;
            this.manifestSha256 = manifestSha256;
        }
    }

    /**
     * Resume ticket fields. {@code bootCount} binds the ticket to the boot
     * in which it was written.
     */
    public static final class ResumeToken {
        public final String volumeId;
        public final String manifestSha256;
        public final int targetVersionCode;
        public final int bootCount;
        public final long savedAtMs;
        /** The final screen's explicit close confirmation. */
        public final boolean closeYes;

        public ResumeToken(String volumeId, String manifestSha256,
                int targetVersionCode, int bootCount, long savedAtMs,
                boolean closeYes) {
            this.volumeId = volumeId;
            this.manifestSha256 = manifestSha256;
            this.targetVersionCode = targetVersionCode;
            this.bootCount = bootCount;
            this.savedAtMs = savedAtMs;
            this.closeYes = closeYes;
        }
    }

    // ---- implementation ---------------------

    private static final java.util.regex.Pattern RELEASE_LINE =
            java.util.regex.Pattern.compile("^release ([1-9][0-9]*)$");
    private static final java.util.regex.Pattern BASECASE_LINE =
            java.util.regex.Pattern.compile("^basecase ([1-9][0-9]*)$");
    private static final java.util.regex.Pattern FILE_LINE =
            java.util.regex.Pattern.compile("^([0-9a-f]{64})  (.+)$");
    private static final java.util.regex.Pattern DRIVE_PREFIX =
            java.util.regex.Pattern.compile("^[A-Za-z]:.*");
    private static final java.util.regex.Pattern HEX_64 =
            java.util.regex.Pattern.compile("^[0-9a-f]{64}$");

    // Hold keys per player: the D-pad always counts for P1; the extra
    // F-key and numpad codes count only inside the overwrite window.
    public static boolean isP1DownHoldKey(int keyCode, boolean overwriteWindow) {
        return keyCode == KEYCODE_DPAD_DOWN
                || (overwriteWindow && keyCode == KEYCODE_F12);
    }

    public static boolean isP2DownHoldKey(int keyCode, boolean overwriteWindow) {
        return overwriteWindow && keyCode == KEYCODE_NUMPAD_2;
    }

    public static boolean isP1UpHoldKey(int keyCode, boolean overwriteWindow) {
        return keyCode == KEYCODE_DPAD_UP
                || (overwriteWindow && keyCode == KEYCODE_F10);
    }

    public static boolean isP2UpHoldKey(int keyCode, boolean overwriteWindow) {
        return overwriteWindow && keyCode == KEYCODE_NUMPAD_8;
    }

    public static final class DualHold {
        private final long holdMs;
        private boolean aDown;
        private boolean bDown;
        private boolean fired;
        private long bothSince = -1;

        public DualHold(long holdMs) {
            this.holdMs = holdMs;
        }

        public boolean pressA(long now, long boot) {
            if(now <= boot || fired) return false;
            aDown = true;
            if(bDown && bothSince < 0) bothSince = now;
            return bDown;
        }

        public boolean pressB(long now, long boot) {
            if(now <= boot || fired) return false;
            bDown = true;
            if(aDown && bothSince < 0) bothSince = now;
            return aDown;
        }

        public void releaseA() {
            aDown = false;
            bothSince = -1;
        }

        public void releaseB() {
            bDown = false;
            bothSince = -1;
        }

        public boolean fire(long now) {
            if(!aDown || !bDown || fired || bothSince < 0
                    || now - bothSince < holdMs) return false;
            fired = true;
            return true;
        }

        public void reset() {
            aDown = false;
            bDown = false;
            bothSince = -1;
            fired = false;
        }
    }

    /**
     * One owned hold. Android key repeats have the same device/code and
     * must not reset the timer; a second press, or a key-up from another
     * device, is ignored until the owner releases.
     */
    public static final class SingleHold {
        private final long holdMs;
        private int deviceId = Integer.MIN_VALUE;
        private long downAt = -1;
        private boolean fired;

        public SingleHold(long holdMs) {
            this.holdMs = holdMs;
        }

        public boolean press(long now, long boot, int sourceDevice) {
            if(now <= boot || fired) return false;
            if(downAt < 0) {
                downAt = now;
                deviceId = sourceDevice;
                return true;
            }
            return false;
        }

        public void release(int sourceDevice) {
            if(deviceId != sourceDevice) return;
            downAt = -1;
            deviceId = Integer.MIN_VALUE;
        }

        public boolean fire(long now) {
            if(downAt < 0 || fired || now - downAt < holdMs) return false;
            fired = true;
            return true;
        }

        public void reset() {
            downAt = -1;
            deviceId = Integer.MIN_VALUE;
            fired = false;
        }
    }

    /** X.509 SubjectPublicKeyInfo of a single-PEM trust root. */
    public static byte[] spkiFromPem(String pem) {
        if(pem == null) return null;
        final String BEGIN = "-----BEGIN PUBLIC KEY-----";
        final String END = "-----END PUBLIC KEY-----";
        int b = pem.indexOf(BEGIN);
        int e = pem.indexOf(END);
        if(b < 0 || e <= b) return null;
        String body = pem.substring(b + BEGIN.length(), e).replaceAll("\\s+", "");
        if(body.isEmpty()) return null;
        try {
            return java.util.Base64.getDecoder().decode(body);
        } catch(IllegalArgumentException bad) {
            return null;
        }
    }

    public static String sha256Hex(byte[] bytes) {
        if(bytes == null) return null;
        java.security.MessageDigest sha;
        try { sha = java.security.MessageDigest.getInstance("SHA-256"); }
        catch(java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        StringBuilder hex = new StringBuilder(64);
        for(byte b : sha.digest(bytes)) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    /** SHA-256 fingerprint (64 lowercase hex digits) of a trust root. */
    public static String spkiFingerprint(byte[] spki) {
        return (spki == null || spki.length == 0) ? null : sha256Hex(spki);
    }

    public static boolean verifySignature(byte[] spki, byte[] manifest, byte[] sig) {
        if(spki == null || spki.length == 0
                || manifest == null || manifest.length == 0
                || sig == null || sig.length == 0) return false;
        try {
            java.security.PublicKey key =
                    java.security.KeyFactory.getInstance("EC")
                            .generatePublic(new java.security.spec.X509EncodedKeySpec(spki));
            if(!(key instanceof java.security.interfaces.ECPublicKey)) return false;
            java.security.interfaces.ECPublicKey ec = (java.security.interfaces.ECPublicKey) key;
            if(ec.getParams().getCurve().getField().getFieldSize() != 256) return false;
            java.security.Signature s =
                    java.security.Signature.getInstance("SHA256withECDSA");
            s.initVerify(ec);
            s.update(manifest);
            return s.verify(sig);
        } catch(Exception rejected) {
            return false; // any verify failure is simply "not trusted"
        }
    }

    /**
     * Parse a manifest under a strict UTF-8 + LF contract: malformed UTF-8
     * and NUL are refused, a CR is tolerated only as the stripped trailer
     * of a CRLF line, and a duplicate path — exact or case-folded — is
     * malformed.
     */
    public static Manifest parseManifest(byte[] raw) {
        if(raw == null || raw.length == 0) return null;
        final String text; // strict decode: malformed UTF-8 -> null
        try {
            text = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    .decode(java.nio.ByteBuffer.wrap(raw)).toString();
        } catch(java.nio.charset.CharacterCodingException bad) {
            return null;
        }
        if(text.indexOf('\u0000') >= 0) return null;
        String[] lines = text.split("\n", -1);
        int count = lines.length;
        // A file ends with a line terminator: drop the one final empty
        // segment this produces. Any *other* empty line is malformed
        // (CRLF blank lines therefore still refuse).
        if(count > 0 && lines[count - 1].isEmpty()) count--;
        if(count < 3) return null; // release + basecase + >= 1 file
        String releaseLine = stripTrailingCr(lines[0]);
        String basecaseLine = stripTrailingCr(lines[1]);
        if(releaseLine == null || basecaseLine == null) return null;
        java.util.regex.Matcher releaseMatch = RELEASE_LINE.matcher(releaseLine);
        java.util.regex.Matcher basecaseMatch = BASECASE_LINE.matcher(basecaseLine);
        if(!releaseMatch.matches() || !basecaseMatch.matches()) return null;
        final int releaseN, basecaseVersionCode;
        try {
            releaseN = Integer.parseInt(releaseMatch.group(1));
            basecaseVersionCode = Integer.parseInt(basecaseMatch.group(1));
        } catch(NumberFormatException tooBig) {
            return null; // overflow is malformed, not an exception
        }
        if(releaseN <= 0) return null;
        if(basecaseVersionCode <= 0) return null;
        Map<String, String> files = new LinkedHashMap<>();
        java.util.Set<String> folded = new java.util.HashSet<>();
        for(int i = 2; i < count; i++) {
            String line = stripTrailingCr(lines[i]);
            if(line == null || line.isEmpty()) return null;
            java.util.regex.Matcher file = FILE_LINE.matcher(line);
            if(!file.matches()) return null;
            String digest = file.group(1);
            String path = file.group(2);
            if(!isSafeRelativePath(path)) return null;
            if(!folded.add(path.toLowerCase(Locale.ROOT))) return null; // exact dup too
            files.put(path, digest);
        }
        if(files.isEmpty()) return null;
        return new Manifest(releaseN, basecaseVersionCode, files, sha256Hex(raw));
    }

    /** Strips one trailing CR; null if any other control character remains. */
    private static String stripTrailingCr(String line) {
        if(line.endsWith("\r"))
            line = line.substring(0, line.length() - 1);
        for(int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if(c < 0x20 || c == 0x7f) return null; // interior control byte
        }
        return line;
    }

    /** Relative, drive-less, dot-free paths; '/' is the only separator. */
    private static boolean isSafeRelativePath(String path) {
        if(path == null || path.isEmpty()) return false;
        if(path.startsWith("/") || path.endsWith("/")) return false;
        if(path.indexOf('\\') >= 0) return false;
        if(DRIVE_PREFIX.matcher(path).matches()) return false; // C:, C:foo
        for(String segment : path.split("/", -1)) {
            if(segment.isEmpty() || ".".equals(segment) || "..".equals(segment))
                return false;
        }
        return true;
    }

    public enum Decision {
        NEED_KEY_CONFIRM, BAD_SIGNATURE, MALFORMED, REFUSE_BOOTSTRAP,
        REFUSE_ROLLBACK, REFUSE_EQUIVOCATION, REFUSE_SERIAL, ALREADY_APPLIED,
        ADMIT_BOOTSTRAP, ADMIT_RETRY, ADMIT_UPGRADE
    }

    public static final class Admission {
        public final Decision decision;
        public final Manifest manifest;
        public final String reason;
        Admission(Decision decision, Manifest manifest, String reason) {
            this.decision = decision;
            this.manifest = manifest;
            this.reason = reason;
        }
        public boolean admitted() {
            return decision == Decision.ADMIT_BOOTSTRAP
                    || decision == Decision.ADMIT_RETRY
                    || decision == Decision.ADMIT_UPGRADE;
        }
    }

    public static final class Manifest {
        public final int releaseN;
        public final int basecaseVersionCode;
        public final Map<String, String> files;
        public final String manifestSha256;
        Manifest(int releaseN, int basecaseVersionCode,
                Map<String, String> files, String manifestSha256) {
            this.releaseN = releaseN;
            this.basecaseVersionCode = basecaseVersionCode;
            this.files = Collections.unmodifiableMap(files);
            this.manifestSha256 = manifestSha256;
        }
    }
}
