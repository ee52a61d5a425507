/*
 * Tests two guards that come before any remap is written. ModeSwitch.Change.apply must refuse
 * while RetroArch runs or after the remap on disk changed. Remaps.install must copy only files
 * whose SHA-256 matches their pin, and must report a stop when asked to stop.
 */
package com.fenrodor.basecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ModeSwitchTest {
    /**
     * The two remap bodies differ only in player 2's port. They are plain ASCII, so the bytes
     * written and the bytes hashed are the same.
     */
    private static final byte[] TWO = "input_remap_port_p1 = \"0\"\ninput_remap_port_p2 = \"1\"\n"
            .getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] SINGLE = "input_remap_port_p1 = \"0\"\ninput_remap_port_p2 = \"0\"\n"
            .getBytes(StandardCharsets.ISO_8859_1);

    /** Nothing is written while RetroArch runs or after the loaded remap changed. */
    @Test
    public void refusesWhileRunningOrChanged() throws Exception {
        File dir = Files.createTempDirectory("remaps").toFile().getCanonicalFile();
        File game = new File(dir, "g.rmp"), state = new File(dir, "state");
        Files.write(game.toPath(), TWO);
        ModeSwitch.Change change = ModeSwitch.prepare(game, game, state, SINGLE, TWO);
        // The supplier answers true, meaning RetroArch is running, so apply must throw before it
        // writes anything.
        try { change.apply(() -> true); fail(); } catch (IOException expected) { }
        // Rewriting the game remap makes it differ from the one prepare saw, so even with
        // RetroArch stopped the next apply must refuse.
        Files.write(game.toPath(), "input_remap_port_p2 = \"1\"\n".getBytes());
        try { change.apply(() -> false); fail(); } catch (IOException expected) { }
        // Neither refused attempt may leave the two-player remap in the state folder.
        assertFalse(new File(state, "two.rmp").exists());
    }

    /** Remaps.install writes only files whose SHA-256 matches the pin. */
    @Test
    public void installWritesPinnedFilesOnly() throws Exception {
        File source = Files.createTempDirectory("card").toFile().getCanonicalFile();
        File target = Files.createTempDirectory("system").toFile().getCanonicalFile();
        Files.write(new File(source, "good.bin").toPath(), SINGLE);
        Files.write(new File(source, "bad.bin").toPath(), TWO);
        java.util.Map<String, String> pins = new java.util.TreeMap<>();
        pins.put("good.bin", Remaps.sha256(SINGLE));
        // bad.bin holds TWO but is pinned to SINGLE's hash, and gone.bin has no source file, so
        // together they make the 2 rejected.
        pins.put("bad.bin", Remaps.sha256(SINGLE));
        pins.put("gone.bin", Remaps.sha256(SINGLE));
        Remaps.Result r = Remaps.install(source, target, pins, () -> false, 65536);
        assertEquals("1 written, 0 already, 2 rejected", r.summary);
        assertTrue(new File(target, "good.bin").isFile());
        assertFalse(new File(target, "bad.bin").exists());
        // A second run finds good.bin already in the target with the pinned content, so it counts
        // as already rather than written.
        assertEquals("0 written, 1 already, 2 rejected",
                Remaps.install(source, target, pins, () -> false, 65536).summary);
        // good.bin is given new content and a new pin so there is work to do, and the stop
        // supplier then answers true.
        Files.write(new File(source, "good.bin").toPath(), TWO);
        pins.put("good.bin", Remaps.sha256(TWO));
        assertTrue(Remaps.install(source, target, pins, () -> true, 65536).stopped);
    }
}
