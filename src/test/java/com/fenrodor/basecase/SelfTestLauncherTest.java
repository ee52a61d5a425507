/*
 * Drives SelfTestLauncher.run on a temporary card through MainActivity.RetroArchRun. The run
 * happens on its own thread while the test thread plays RetroArch. For each launch it reads, the
 * test lists a RetroArch process, writes a log that depends on whether the ROM exists, then
 * removes the process. A second test expects a bad manifest row to throw before any launch.
 */
package com.fenrodor.basecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelfTestLauncherTest {
    /**
     * Robolectric's application records started activities, and its ActivityManager shadow
     * supplies the process list the test edits.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a temporary card with BASECASE and roms folders, one one-byte ROM at roms/good.sfc,
     * and the given manifest text at SelfTestLauncher.MANIFEST.
     */
    private Path card(String manifest) throws IOException {
        Path card = Files.createTempDirectory("card");
        Files.createDirectories(card.resolve("BASECASE"));
        Files.createDirectories(card.resolve("roms"));
        Files.write(card.resolve("roms/good.sfc"), new byte[] {1});
        Files.write(card.resolve(SelfTestLauncher.MANIFEST), manifest.getBytes(StandardCharsets.UTF_8));
        return card;
    }

    /** Job 7: each manifest row is launched through the program's RetroArch and graded. */
    @Test
    public void gradesOneRowPerLaunch() throws Exception {
        // Tab-separated rows of system, content and core after a comment line. The first ROM
        // exists; the second does not.
        Path card = card("# system, content, core\nSNES\troms/good.sfc\tsnes9x\n"
                + "MD\troms/missing.md\tgenesis_plus_gx\n");
        Path log = Files.createTempDirectory("logs").resolve("retroarch.log");
        AtomicReference<Object> out = new AtomicReference<>();
        // run blocks while it waits on each launch, so it needs its own thread while this one
        // answers the launches.
        Thread run = new Thread(() -> {
            try {
                out.set(SelfTestLauncher.run(card, card.resolve("retroarch.cfg"), log,
                        new MainActivity.RetroArchRun(app)));
            } catch (Exception e) {
                // An exception is kept in the same reference, so a failed run shows up in the row
                // assertions below instead of being lost on the thread.
                out.set(e);
            }
        });
        run.start();
        // The RetroArch stand-in: for each started launch, a process appears, writes the log as
        // RetroArch would for its content, and exits.
        while (run.isAlive()) {
            Intent launch = shadowOf(app).getNextStartedActivity();
            // Polls every 50 ms until the launcher starts its next activity.
            if (launch == null) { Thread.sleep(50); continue; }
            assertEquals("com.retroarch.ra32", launch.getComponent().getPackageName());
            // The ROM extra carries the content path, and the log written below depends on whether
            // that file exists.
            String rom = launch.getStringExtra("ROM");
            ActivityManager.RunningAppProcessInfo ra = new ActivityManager.RunningAppProcessInfo();
            ra.processName = "com.retroarch.ra32";
            // Listing a RetroArch process makes the launch look started to anything that reads the
            // running processes.
            shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(ra));
            Files.write(log, (new File(rom).isFile()
                    ? "[Core] Version of libretro API: 1\n[Core] Geometry: 256x224\n"
                    : "[Content] Could not read content file: " + rom + "\n[Content] Failed to load content.\n")
                    .getBytes(StandardCharsets.UTF_8));
            // The process stays listed for 400 ms with its log in place. Then the list is emptied,
            // which stands for RetroArch exiting.
            Thread.sleep(400);
            shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        }
        String[] rows = out.get().toString().split("\n");
        // One first row, which is not checked, then one row per manifest row. The manifest's
        // comment line gives no row.
        assertEquals(3, rows.length);
        assertTrue(rows[1], rows[1].startsWith("SNES | good.sfc | PASS"));
        // The missing ROM, whose log reports that content could not be read, must be graded FAIL
        // with the reason content missing.
        assertTrue(rows[2], rows[2].startsWith("MD | missing.md | FAIL | content missing"));
    }

    /** A row with a bad field stops the run before anything is launched. */
    @Test
    public void badRowLaunchesNothing() throws Exception {
        Path card = card("SNES\troms/good.sfc\tsnes9x\nMD\troms/x.md\tbad-core\n");
        try {
            SelfTestLauncher.run(card, card.resolve("retroarch.cfg"), card.resolve("log"),
                    new MainActivity.RetroArchRun(app));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 2"));
        }
        // No activity was started, so the rows must be checked before the first launch.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
