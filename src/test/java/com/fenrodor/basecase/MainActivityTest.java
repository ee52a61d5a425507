/*
 * Drives MainActivity under Robolectric through several jobs: the splash and bootstrap screens,
 * the wallpaper step, card detection for the controls check, the debug hold, the home-restore
 * question and the remap presets. StartExample picks the card marker file, returns an activity
 * already past the key check, and reads, sets or calls private members by name. Timed holds and
 * posted work advance only when the test idles the main looper.
 */
package com.fenrodor.basecase;

import static com.fenrodor.basecase.StartExample.drawFrame;
import static com.fenrodor.basecase.StartExample.idle;
import static com.fenrodor.basecase.StartExample.key;
import static com.fenrodor.basecase.StartExample.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowRoleManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Job 1: splash, then the bootstrap screen; with no pinned key the hold confirms nothing. */
    @Test
    public void splashThenBootstrapWhichHoldsWithoutAPinnedKey() throws Exception {
        StartExample.sdCard("CARD-SONIC.txt");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String text = screen(a.getWindow().getDecorView());
        // The first frame is the splash alone.
        assertTrue(text, text.startsWith("BaseCase1Up") && !text.contains("Bootstrap"));
        idle(Duration.ofSeconds(5));
        // After 5 s of looper time the bootstrap screen is drawn before its text is read.
        drawFrame(a);
        String bootstrap = screen(a.getWindow().getDecorView());
        assertTrue(bootstrap, bootstrap.contains("Release Key Bootstrap")
                && bootstrap.contains("Hold P1 stick UP for 3 seconds")); // the card's SONIC marker
        long t = SystemClock.uptimeMillis();
        // Only the down event is sent, held 3100 ms; with no pinned key the hold yields "Setup is
        // disabled".
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0));
        idle(Duration.ofMillis(3100));
        assertTrue(screen(a.getWindow().getDecorView()).contains("Setup is disabled"));
        key(a, KeyEvent.KEYCODE_1);
        // Key 1 leaves the activity open, while Escape finishes it.
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_ESCAPE);
        assertTrue(a.isFinishing());
    }

    /** Job 2, step 11: the first run sets Ike and saves its id; the next leaves it alone. */
    @Test
    public void wallpaperIsSetOnceThenKept() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartExample.call(a, "wallpaper");
        StartExample.call(a, "wallpaper");
        // The second call finds the saved id and reports "already" instead of setting again.
        assertEquals("[Wallpaper: SET to Ike, Wallpaper: already Ike (id 1)]",
                StartExample.field(a, "summary").toString());
        assertEquals(1, WallpaperManager.getInstance(a).getWallpaperId(WallpaperManager.FLAG_LOCK));
    }

    /** Job 3, key 4: a SONIC card fixes the profile, and the controls check runs for it. */
    @Test
    public void sonicCardSetsTheProfileForTheControlsCheck() throws Exception {
        StartExample.sdCard("CARD-SONIC.txt");
        MainActivity a = StartExample.pastTheKeyCheck();
        key(a, KeyEvent.KEYCODE_4);
        Logic.Detection cab = (Logic.Detection) StartExample.field(a, "detectedCab");
        // The card marker, not the hardware, is the reason given for the SONIC cab.
        assertEquals("SONIC card marker", cab.cab + " " + cab.reason);
        assertTrue(screen(a.getWindow().getDecorView()).contains("Controls check SONIC"));
    }

    /** Job 5: each 3 s P1+P2 UP hold on the ready screen swaps the log panel and the quiet view. */
    @Test
    public void debugHoldSwapsAndSwapsBack() throws Exception {
        MainActivity a = readyScreen();
        View panel = (View) StartExample.field(a, "panel");
        // The log panel starts hidden on the ready screen, and each hold flips it.
        assertEquals(View.GONE, panel.getVisibility());
        debugHold(a);
        assertEquals(View.VISIBLE, panel.getVisibility());
        debugHold(a);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** The closing screen of a run, which the release check refuses on a SONIC card. */
    private static MainActivity readyScreen() throws Exception {
        StartExample.sdCard("CARD-SONIC.txt");
        MainActivity a = StartExample.pastTheKeyCheck();
        // runAll reaches the ready screen; idling lets its posted UI updates land.
        StartExample.call(a, "runAll");
        idle(Duration.ofMillis(100));
        return a;
    }

    private static void debugHold(MainActivity a) {
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0));
        // The second press, with its own meta state and device id -1, is the other UP key of the
        // pair.
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_8, 0,
                0x00200000, -1, 0));
        // 3100 ms passes the 3000 ms hold.
        idle(Duration.ofMillis(3100));
        // Both releases end the hold, so the next debugHold starts a fresh one.
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_NUMPAD_8, 0,
                0x00200000, -1, 0));
    }

    /** Job 5: the home-restore question shows on the ready screen, and ENTER answers it. */
    @Test
    public void homeQuestionShowsOnTheReadyScreen() throws Exception {
        MainActivity a = readyScreen();
        // Daijisho holds the home role, and a stored, installed stock home gives the question
        // something to offer.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_HOME, MainActivity.DAIJISHO, Process.myUserHandle());
        a.getSharedPreferences("basecase", 0).edit().putString("home_stock", "com.stock.home").commit();
        PackageInfo stock = new PackageInfo();
        stock.packageName = "com.stock.home";
        shadowOf(a.getPackageManager()).installPackage(stock);
        MainActivity.RUNNING.set(true);
        Thread restore = new Thread(() -> {
            try {
                StartExample.call(a, "restoreHome");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        restore.start();
        // Polls up to 100 times for the question to be armed, idling the looper between tries.
        for (int i = 0; i < 100 && !(Boolean) StartExample.field(a, "asking"); i++) {
            Thread.sleep(20);
            idle(Duration.ofMillis(100));
        }
        String shown = screen(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Give Home back to com.stock.home?"));
        // ENTER answers YES, which the report logs as key 66.
        key(a, KeyEvent.KEYCODE_ENTER);
        restore.join(2000);
        restore.interrupt(); // no role service answers the call that follows
        restore.join();
        idle(Duration.ofMillis(100));
        // RUNNING falls back to false once the restore has ended.
        assertFalse(MainActivity.RUNNING.get());
        assertTrue(StartExample.field(a, "report").toString().contains("\n  key 66 from ?: YES\n"));
    }

    /** Job 2, step 9: the card's copies of the presets go into the folder retroarch.cfg names. */
    @Test
    public void remapStepInstallsTheCardsPresets() throws Exception {
        File card = StartExample.sdCard("CARD-SONIC.txt");
        MainActivity a = StartExample.pastTheKeyCheck();
        Path presets = Paths.get("src/main/assets/controller-modes/SONIC");
        try (Stream<Path> files = Files.walk(presets)) {
            // Files.walk lists each directory before its contents, so folders are created before
            // files are copied into them.
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = card.toPath().resolve("BASECASE/REMAPS/SONIC").resolve(presets.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to);
            }
        }
        File remaps = Files.createTempDirectory("remaps").toFile().getCanonicalFile();
        // retroarch.cfg names the temp folder as the remap directory; the finally block removes
        // the file again.
        File cfg = new File(MainActivity.RA_CFG); // the device's fixed path, on this machine too
        cfg.getParentFile().mkdirs();
        Files.write(cfg.toPath(), ("input_remapping_directory = \"" + remaps + "\"\n").getBytes());
        try {
            StartExample.set(a, "remapsBackedUpFrom", remaps.getPath());
            StartExample.set(a, "backupDir", Files.createTempDirectory("backup").toFile());
            StartExample.call(a, "remaps", "SONIC");
        } finally {
            cfg.delete();
        }
        // 13 files are written and none rejected.
        assertEquals("[Remaps: 13 written, 0 already, 0 rejected]", StartExample.field(a, "summary").toString());
        assertTrue(new File(remaps, "PCSX-ReARMed/Tekken 3.rmp").isFile());
        // The N64 option file list built from SONIC's pins includes the Super Mario 64 profile.
        assertTrue(N64Opts.profileFiles(Remaps.pins("SONIC").keySet()).contains("Super Mario 64 (U) [!].opt"));
    }
}
