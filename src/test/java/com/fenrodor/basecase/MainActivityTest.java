package com.fenrodor.basecase;

import static com.fenrodor.basecase.StartExample.drawFrame;
import static com.fenrodor.basecase.StartExample.idle;
import static com.fenrodor.basecase.StartExample.key;
import static com.fenrodor.basecase.StartExample.screen;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(screen(a.getWindow().getDecorView()).contains("Release Key Bootstrap"));
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0));
        idle(Duration.ofMillis(3100));
        assertTrue(screen(a.getWindow().getDecorView()).contains("Setup is disabled"));
        key(a, KeyEvent.KEYCODE_1);
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_ESCAPE);
        assertTrue(a.isFinishing());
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
