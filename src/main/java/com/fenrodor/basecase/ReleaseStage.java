/*
 * Reads card files under a byte cap without following symlinks, and copies or streams them while
 * computing SHA-256 over the very bytes it writes out, so a caller receives exactly the bytes that
 * were hashed. readVerifiedBytes, stageVerified and streamVerified run validateExpected first.
 * Each then runs one read loop that counts, hashes and writes every chunk. Only after the stream is
 * closed do they compare the lowercase hex digest with the expected value. stageVerified owns the
 * temp file it creates until it returns it. cardVolumeKey derives the per-card preference keys
 * that ReleaseStore reads and writes.
 */
package com.fenrodor.basecase;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Bounded, hash-verified reading and staging of files from a card.
 *
 * Every read of card content is size-capped and does not follow symlinks.
 * Staging copies a file into a device-internal directory while hashing the
 * same bytes, compares the hash with the expected value and only then hands
 * out the staged copy; on any failure the staged copy is deleted.
 */
public final class ReleaseStage {

    /**
     * Chunk size for the hashing loops; the size checks run once per read, so a file is rejected
     * at the first read that pushes the total past maxBytes.
     */
    private static final int BUF_SIZE = 65536;

    private ReleaseStage() { }

    /**
     * Reads at most maxBytes from path without following symlinks.
     *
     * Returns null when the path is not a regular file, cannot be read, or
     * holds more than maxBytes bytes.
     */
    @androidx.annotation.Nullable
    public static byte[] readCappedNoFollow(@androidx.annotation.NonNull Path path, long maxBytes) {
        // The regular-file check with NOFOLLOW_LINKS rejects a symlink, directory or missing path
        // before any stream is opened. IO and security errors collapse into the same null result
        // as an oversized file.
        try {
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return null;
            try (InputStream in = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                long total = 0;
                int n;
                // Each read asks for at most maxBytes + 1 - total bytes, so the loop can overshoot
                // the cap by one byte but never more. With maxBytes 10 and 10 already read, the
                // request is 1 byte; getting it makes total 11 and returns null, while end of file
                // (-1) returns the 10 bytes.
                while ((n = in.read(buf, 0, (int) Math.min(buf.length, maxBytes + 1 - total))) > 0) {
                    out.write(buf, 0, n);
                    total += n;
                    if (total > maxBytes) return null; // too large: stop, do not buffer further
                }
                return out.toByteArray();
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Preference key for the applied state of one card, derived from its
     * volume id; null for a missing or empty id.
     */
    @androidx.annotation.Nullable
    public static String cardVolumeKey(@androidx.annotation.Nullable String volumeId) {
        // A null or empty id yields no key, so getCardApplied falls back to 0 and saveCardApplied
        // refuses to write.
        if (volumeId == null || volumeId.isEmpty()) return null;
        // The fixed prefix line is hashed together with the id, so the raw volume id never appears
        // in a key name; the key is "applied_" followed by the hex hash.
        return "applied_" + ReleaseAuth.sha256Hex(
                ("BaseCase card v1\n" + volumeId).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Reads source completely into memory, hashing the SAME bytes while
     * reading. Returns the bytes only when the SHA-256 equals expectedSha256
     * (and the size stays within maxBytes).
     *
     * @throws IOException when the size is exceeded or the hash does not match
     */
    @NonNull
    public static byte[] readVerifiedBytes(@NonNull File source, @NonNull String expectedSha256,
            long maxBytes) throws IOException {
        // Rejects a null source, a malformed expected hash, a non-positive cap or a non-regular
        // source before anything is opened.
        validateExpected(source, expectedSha256, maxBytes);
        Path src = source.toPath();
        MessageDigest md = sha256();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[BUF_SIZE];
        long total = 0;
        // No symlink follow: only a plain file is read.
        try (InputStream in = Files.newInputStream(src, LinkOption.NOFOLLOW_LINKS)) {
            int n;
            // total is checked before the chunk is hashed or buffered, so the output buffer never
            // holds more than maxBytes bytes.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > maxBytes) {
                    throw new IOException("file exceeds maxBytes (" + maxBytes + ")");
                }
                md.update(buf, 0, n);
                out.write(buf, 0, n);
            }
        }
        // Plain string equality is enough because validateExpected forces the expected value to
        // lowercase hex and toHex also emits lowercase.
        String got = toHex(md.digest());
        if (!got.equals(expectedSha256)) {
            throw new IOException("SHA-256 mismatch: want " + expectedSha256 + " got " + got);
        }
        return out.toByteArray();
    }

    /**
     * Copies source into stagingDir, hashing the copy in the same read,
     * compares with expectedSha256 and returns the staged file on a match.
     *
     * Callers should use the returned file, not source. On any failure the
     * staged file is deleted.
     *
     * @param source         source file on the card
     * @param stagingDir     device-internal staging dir (no symlink)
     * @param expectedSha256 expected hash, lowercase hex
     * @param maxBytes       upper bound for the file size
     * @return the staged file whose bytes match the expected hash
     * @throws IOException on size exceeded, hash mismatch or IO error
     */
    @NonNull
    public static File stageVerified(@NonNull File source, @NonNull File stagingDir,
            @NonNull String expectedSha256, long maxBytes) throws IOException {
        // Same precondition checks as readVerifiedBytes; the staging dir must then itself be a
        // real directory, not a link to one.
        validateExpected(source, expectedSha256, maxBytes);
        if (stagingDir == null) throw new IOException("stagingDir is null");
        Path staging = stagingDir.toPath();
        // path has no symlink and is a real dir
        if (Files.isSymbolicLink(staging) || !Files.isDirectory(staging, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("stagingDir is not a regular directory");
        }
        Path src = source.toPath();

        // The staged name keeps .apk only when the source name ends in .apk; any other name is
        // staged with .bin, e.g. update.zip becomes stage-<random>.bin.
        String suffix = source.getName().endsWith(".apk") ? ".apk" : ".bin";
        // createTempFile creates a new file with a unique name, so a staged file from an earlier
        // call is never overwritten.
        Path staged = Files.createTempFile(staging, "stage-", suffix);
        // ok becomes true only after the hash matched; every other exit, including a thrown size
        // or IO error, leaves it false so the finally block deletes the staged file.
        boolean ok = false;
        try {
            MessageDigest md = sha256();
            byte[] buf = new byte[BUF_SIZE];
            long total = 0;

            // No symlink follow: a link on the card is rejected here.
            try (InputStream in = Files.newInputStream(src, LinkOption.NOFOLLOW_LINKS);
                 OutputStream out = Files.newOutputStream(staged)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > maxBytes) {
                        throw new IOException("file exceeds maxBytes (" + maxBytes + ")");
                    }
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
                out.flush();
            }

            // The output stream is closed before the digest is compared, so the returned file
            // already holds the complete hashed content.
            String got = toHex(md.digest());
            if (!got.equals(expectedSha256)) {
                throw new IOException("SHA-256 mismatch: want " + expectedSha256 + " got " + got);
            }
            ok = true;
            return staged.toFile();
        } finally {
            if (!ok) {
                try {
                    // deleteIfExists also succeeds quietly when the staged file is already gone.
                    Files.deleteIfExists(staged);
                } catch (IOException ignore) {
                    // nichts mehr; Hauptexception bleibt die wahre Ursache
                }
            }
        }
    }

    /**
     * Streams source through a buffer into output and hashes the same bytes
     * in the same read.
     *
     * @return true if the hash of the streamed bytes equals expectedSha256;
     *         false for a missing or malformed expected hash
     * @throws IOException on size exceeded, a source that is not a regular file, or IO error
     */
    public static boolean streamVerified(@NonNull File source, @NonNull OutputStream output,
            @NonNull String expectedSha256, long maxBytes) throws IOException {
        // A missing or malformed expected hash is reported as false rather than thrown, unlike
        // validateExpected.
        if (expectedSha256 == null || !HEX_64.matcher(expectedSha256).matches()) {
            // an invalid expected hash never counts as a match
            return false;
        }
        validateExpected(source, expectedSha256, maxBytes);
        MessageDigest md = sha256();
        // Within each loop step the chunk is counted, written to output and then hashed. output is
        // not closed here and stays owned by the caller. If an IOException occurs partway, output
        // already holds the bytes streamed so far.
        try (InputStream in = Files.newInputStream(source.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            byte[] buf = new byte[BUF_SIZE];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > maxBytes) {
                    throw new IOException("file exceeds maxBytes (" + maxBytes + ")");
                }
                output.write(buf, 0, n);
                md.update(buf, 0, n);
            }
        }
        return expectedSha256.equals(toHex(md.digest()));
    }

    /**
     * Exactly 64 lowercase hex digits, the form toHex produces for a 32-byte SHA-256 digest;
     * uppercase input is rejected.
     */
    private static final java.util.regex.Pattern HEX_64 =
            java.util.regex.Pattern.compile("^[0-9a-f]{64}$");

    /**
     * Shared preconditions for the verified reads; every failure is thrown as IOException so
     * callers handle it like a read error.
     */
    private static void validateExpected(File source, String expected, long maxBytes)
            throws IOException {
        if (source == null) throw new IOException("source file is null");
        if (expected == null || !HEX_64.matcher(expected).matches()) {
            throw new IOException("expectedSha256 must be 64 lowercase hex chars");
        }
        if (maxBytes <= 0) throw new IOException("maxBytes must be positive");
        Path src = source.toPath();
        if (Files.isSymbolicLink(src) || !Files.isRegularFile(src, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("source is missing, symlink, or not a regular file");
        }
    }

    /**
     * A fresh digest per call, since a MessageDigest keeps internal state and each method needs
     * its own.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // spec sagt: auf jeder Plattform da
        }
    }

    private static String toHex(byte[] in) {
        StringBuilder sb = new StringBuilder(64);
        // Masking with 0xff maps a negative byte into 0..255 so %02x always gives two digits, e.g.
        // byte -1 becomes ff instead of a sign-extended value.
        for (byte b : in) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }
}
