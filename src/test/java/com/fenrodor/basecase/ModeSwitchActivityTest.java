/*
 * Tests ModeSwitchActivity, started by an intent carrying a request time, a profile and a pid. An
 * intent older than 2000 ms closes the activity at once; a fresh one sets RUNNING and reaches the
 * RetroArch signer check, which refuses the test package and shows a toast. The last test uses a
 * closed activity only to load templates, then switches a game's remap file to one player and back
 * through ModeSwitch.prepare and apply.
 */
package com.fenrodor.basecase;

import static com.fenrodor.basecase.StartExample.call;
import static com.fenrodor.basecase.StartExample.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the mode switch, its own activity started by an intent. */
@RunWith(RobolectricTestRunner.class)
public class ModeSwitchActivityTest {
    private static ActivityController<ModeSwitchActivity> start(long age) {
        // requested is set age ms in the past, so age is how old the intent looks to the activity.
        Intent intent = new Intent().putExtra("requested", SystemClock.uptimeMillis() - age)
                .putExtra("profile", "SONIC").putExtra("pid", 4321);
        // Only create() runs, so any check starts from onCreate.
        return Robolectric.buildActivity(ModeSwitchActivity.class, intent).create();
    }

    @Test
    public void intentOlderThanTwoSecondsCloses() {
        // 2001 ms is just past the limit; the activity finishes and never sets RUNNING.
        assertTrue(start(2_001).get().isFinishing());
        assertFalse(MainActivity.RUNNING.get());
    }

    /** A fresh intent reaches the RetroArch signer check, which refuses a stand-in RetroArch. */
    @Test
    public void freshIntentReachesTheSignerCheck() throws Exception {
        PackageInfo ra = new PackageInfo();
        ra.packageName = MainActivity.RA;
        ra.applicationInfo = new ApplicationInfo();
        ra.applicationInfo.packageName = MainActivity.RA;
        ra.applicationInfo.uid = 10_123;
        // A package with a uid and a test signature that the signer check refuses.
        ra.signatures = new Signature[] {new Signature("c0ffee")};
        // Installed before the start, since the check runs on the activity's own thread.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ra);
        ActivityController<ModeSwitchActivity> c = start(0);
        // A fresh intent sets RUNNING before the check ends.
        assertTrue(MainActivity.RUNNING.get());
        // Polls up to 100 times, idling the looper, until the refusal finishes the activity.
        for (int i = 0; i < 100 && !c.get().isFinishing(); i++) {
            Thread.sleep(20);
            idle(Duration.ofMillis(50));
        }
        assertEquals("The installed RetroArch cannot be switched.", ShadowToast.getTextOfLatestToast());
        c.destroy();
        // Destroying the activity clears RUNNING.
        assertFalse(MainActivity.RUNNING.get());
    }

    /** Behind that check, the presets it loads switch a running game's remap to 1P and back. */
    @Test
    public void presetsSwitchAGameToOnePlayerAndBack() throws Exception {
        // A stale intent is enough here, since only the template method is called.
        ModeSwitchActivity a = start(2_001).get();
        String core = ModeSwitch.PSX;
        byte[] single = (byte[]) call(a, "template", "SONIC", core,
                ModeSwitch.singleTemplate("SONIC", core, "Crash Bandicoot"));
        byte[] two = (byte[]) call(a, "template", "SONIC", core, ModeSwitch.versusTemplate("SONIC", core));
        File dir = Files.createTempDirectory("remaps").toFile().getCanonicalFile();
        File game = new File(dir, core + "/Crash Bandicoot.rmp"), state = new File(dir, "state");
        game.getParentFile().mkdirs();
        // The game file starts out holding the versus bytes.
        Files.write(game.toPath(), two);
        ModeSwitch.Change change = ModeSwitch.prepare(game, game, state, single, two);
        // prepare finds the versus content and chooses single player.
        assertTrue(change.singlePlayer);
        change.apply(() -> false);
        // After apply, the file holds exactly the single-player bytes.
        assertArrayEquals(single, Files.readAllBytes(game.toPath()));
        ModeSwitch.Change back = ModeSwitch.prepare(game, game, state, single, two);
        // Run again on the single-player file, prepare chooses the way back, and apply restores
        // the versus bytes.
        assertFalse(back.singlePlayer);
        back.apply(() -> false);
        assertArrayEquals(two, Files.readAllBytes(game.toPath()));
    }
}
