package com.fenrodor.basecase;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start: MainActivity in Robolectric, its host. Makes the SD card from a temp folder,
 * builds the activity, delivers keys and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        sdCard("CARD-SONIC.txt");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        print("splash", a);
        idle(Duration.ofSeconds(5));
        print("first screen", a);
        // Hold P1 stick UP for 3 s: this build pins no release key, so the screen stays.
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0));
        idle(Duration.ofMillis(3100));
        a.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_DPAD_UP, 0));
        MainActivity.CardLocation found = MainActivity.cardLocation(a);
        print("after the 3 s UP hold (card " + found.root.getName() + ", marker " + found.marker + ")", a);
        key(a, KeyEvent.KEYCODE_ESCAPE);
        System.out.println("==== after Esc: finishing = " + a.isFinishing());
    }

    /** A temp folder standing for the removable card, with its marker naming its serial. */
    static File sdCard(String marker) throws Exception {
        File root = new File(Files.createTempDirectory("sd").toFile(), "ABCD-1234");
        root.mkdirs();
        Files.write(new File(root, marker).toPath(), "ABCD-1234\n".getBytes(StandardCharsets.UTF_8));
        // On SDK 35 the app's external files dir is <public dir>/Android/data/<package>, four
        // levels below <public dir>'s parent, which so stands for the card's root.
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(root, "ext").toPath());
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageRemovable(dir, true);
            ShadowEnvironment.setExternalStorageEmulated(dir, false);
        }
        return root;
    }

    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    static void key(MainActivity a, int code) {
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        idle(Duration.ofMillis(100));
    }

    /**
     * The host's frame: Robolectric lays views out but draws no frame, and MainActivity arms its
     * commands only after a frame is drawn.
     */
    static void drawFrame(MainActivity a) {
        a.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        idle(Duration.ofMillis(100));
    }

    /** Calls a method of the activity's own, such as a step that lies behind the release check. */
    static Object call(Object activity, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : activity.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            try {
                return m.invoke(activity, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw (Exception) e.getCause();
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(MainActivity a, String name) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    static void set(MainActivity a, String name, Object value) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(a, value);
    }

    /** The activity after its splash, on the screens behind the release key check. */
    static MainActivity pastTheKeyCheck() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(Duration.ofSeconds(5));
        drawFrame(a);
        set(a, "bootstrapScreenActive", false);
        return a;
    }

    /** Every visible text on the screen. */
    static String screen(View v) {
        StringBuilder b = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                b.append(screen(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static void print(String title, MainActivity a) {
        drawFrame(a);
        System.out.println("==== " + title + "\n" + screen(a.getWindow().getDecorView()));
    }
}
