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

import java.time.Duration;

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
        assertTrue(text, text.startsWith("BaseCase1Up") && !text.contains("Bootstrap"));
        idle(Duration.ofSeconds(5));
        drawFrame(a);
        String bootstrap = screen(a.getWindow().getDecorView());
        assertTrue(bootstrap, bootstrap.contains("Release Key Bootstrap")
                && bootstrap.contains("Hold P1 stick UP for 3 seconds")); // the card's SONIC marker
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0));
        idle(Duration.ofMillis(3100));
        assertTrue(screen(a.getWindow().getDecorView()).contains("Setup is disabled"));
        key(a, KeyEvent.KEYCODE_1);
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_ESCAPE);
        assertTrue(a.isFinishing());
    }

    /** Job 2, step 11: the first run sets Ike and saves its id; the next leaves it alone. */
    @Test
    public void wallpaperIsSetOnceThenKept() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartExample.step(a, "wallpaper");
        StartExample.step(a, "wallpaper");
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
        assertEquals("SONIC card marker", cab.cab + " " + cab.reason);
        assertTrue(screen(a.getWindow().getDecorView()).contains("Controls check SONIC"));
    }

    /** Job 5: each 3 s P1+P2 UP hold on the ready screen swaps the log panel and the quiet view. */
    @Test
    public void debugHoldSwapsAndSwapsBack() throws Exception {
        StartExample.sdCard("CARD-SONIC.txt");
        MainActivity a = StartExample.pastTheKeyCheck();
        StartExample.step(a, "runAll");
        idle(Duration.ofMillis(100));
        View panel = (View) StartExample.field(a, "panel");
        assertEquals(View.GONE, panel.getVisibility());
        debugHold(a);
        assertEquals(View.VISIBLE, panel.getVisibility());
        debugHold(a);
        assertEquals(View.GONE, panel.getVisibility());
    }

    private static void debugHold(MainActivity a) {
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_8, 0,
                0x00200000, -1, 0));
        idle(Duration.ofMillis(3100));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_NUMPAD_8, 0,
                0x00200000, -1, 0));
    }

    /** Job 5: the home-restore question shows on the ready screen, and ENTER answers it. */
    @Test
    public void homeQuestionShowsOnTheReadyScreen() throws Exception {
        StartExample.sdCard("CARD-SONIC.txt");
        MainActivity a = StartExample.pastTheKeyCheck();
        StartExample.step(a, "runAll");
        idle(Duration.ofMillis(100));
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_HOME, MainActivity.DAIJISHO, Process.myUserHandle());
        a.getSharedPreferences("basecase", 0).edit().putString("home_stock", "com.stock.home").commit();
        PackageInfo stock = new PackageInfo();
        stock.packageName = "com.stock.home";
        shadowOf(a.getPackageManager()).installPackage(stock);
        MainActivity.RUNNING.set(true);
        Thread restore = new Thread(() -> {
            try {
                StartExample.step(a, "restoreHome");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        restore.start();
        for (int i = 0; i < 100 && !(Boolean) StartExample.field(a, "asking"); i++) {
            Thread.sleep(20);
            idle(Duration.ofMillis(100));
        }
        String shown = screen(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Give Home back to com.stock.home?"));
        key(a, KeyEvent.KEYCODE_ENTER);
        restore.join(2000);
        restore.interrupt(); // no role service answers the call that follows
        restore.join();
        idle(Duration.ofMillis(100));
        assertFalse(MainActivity.RUNNING.get());
        assertTrue(StartExample.field(a, "report").toString().contains("\n  key 66 from ?: YES\n"));
    }

    /** Job 6's start: a fresh switch intent closes at once while no profile has approved remaps. */
    @Test
    public void modeSwitchIntentWithoutApprovedRemapsCloses() {
        Intent intent = new Intent().putExtra("requested", SystemClock.uptimeMillis())
                .putExtra("profile", "SONIC").putExtra("pid", 4321);
        ModeSwitchActivity a = Robolectric.buildActivity(ModeSwitchActivity.class, intent).create().get();
        assertTrue(a.isFinishing());
        assertFalse(MainActivity.RUNNING.get());
    }
}
