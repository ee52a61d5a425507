/*
 * Checks three pieces of input timing with no activity: ControlsCheck.Session scoring presses row
 * by row, with timeout, skip and abort; ReleaseAuth.DualHold; and Logic.HomeHold. Every call takes
 * an explicit millisecond stamp, so each result depends only on the numbers passed, never on the
 * clock.
 */
package com.fenrodor.basecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsAndHoldsTest {
    /** Job 4: every SONIC control pressed in turn passes the check; learned keys count once. */
    @Test
    public void sonicControlsCheckPassesEveryRow() {
        // The final assertion expects 16/16, so a SONIC session must hold sixteen rows.
        ControlsCheck.Session s = new ControlsCheck.Session("SONIC", "", 0);
        // Codes handed in order to rows that learn their key; learned indexes this array, so a
        // fourth learn row would run past its end.
        int[] learn = {97, 99, 108};
        int learned = 0;
        // t grows on every onKey call, so each press carries a later stamp than the one before.
        long t = 1;
        while (!s.done()) {
            ControlsCheck.Row row = s.current();
            // The second onKey argument is -1 for BRIDGE rows and 1 for the rest.
            boolean bridge = row.source == ControlsCheck.Source.BRIDGE;
            int code = row.learn() ? learn[learned++] : row.keyCode;
            // Before a learn row takes its code, a press of code 19 must be answered OTHER rather
            // than PASS.
            if (row.learn()) assertEquals(ControlsCheck.Match.OTHER,
                    s.onKey(19, 1, 0, "robot", 103, "UP", t++));
            // The row's full name is the failure message, so a broken row is named.
            assertEquals(row.fullName(), ControlsCheck.Match.PASS,
                    s.onKey(code, bridge ? -1 : 1, 0, "robot", 0, "k", t++));
        }
        assertTrue(s.summary(), s.summary().startsWith("Controls check SONIC: 16/16 PASS"));
    }

    /** A row with no press fails after 20 s, a skip fails the next, abort leaves the rest. */
    @Test
    public void timeoutSkipAndAbortFailRows() {
        ControlsCheck.Session s = new ControlsCheck.Session("SF2", "", 0);
        // The limit is inclusive: 19 999 is not a timeout and 20 000 is.
        assertFalse(s.timeout(19_999));
        assertTrue(s.timeout(20_000));
        assertTrue(s.skip(20_001));
        // The press right after the skip is answered IGNORE.
        assertEquals(ControlsCheck.Match.IGNORE, s.onKey(124, 1, 0, "robot", 0, "k", 20_002));
        s.abort();
        assertTrue(s.done());
        assertTrue(s.screenLines(0).get(0), s.screenLines(0).get(0).contains("FAIL no press in 20 s"));
        // Row 2, never reached before abort, reads "not checked".
        assertTrue(s.screenLines(0).get(2).endsWith("not checked"));
    }

    /** Job 5: the debug toggle fires once both keys are held 3000 ms; a release restarts it. */
    @Test
    public void debugDualHoldAndHomeHold() {
        ReleaseAuth.DualHold debug = new ReleaseAuth.DualHold(3000);
        // Repeated A presses alone never report true; the B press at 300 does, once both are down.
        assertFalse(debug.pressA(100, 100));
        assertFalse(debug.pressA(200, 100));
        assertTrue(debug.pressB(300, 100));
        debug.releaseB();
        // Releasing B and pressing it again at 1000 restarts the count, so 1000 + 3000 = 4000 is
        // the first firing stamp.
        assertTrue(debug.pressB(1000, 100));
        assertFalse(debug.fire(3999));
        assertTrue(debug.fire(4000));
        // It fires once per hold; 5000 is false.
        assertFalse(debug.fire(5000));

        Logic.HomeHold home = new Logic.HomeHold();
        assertFalse(home.press(100, 100, 1, "robot", false, false));
        // Only the second press reports true; the home hold then fires at 1000 + 3000 = 4000 and
        // not again at 4001.
        assertTrue(home.press(1000, 100, 1, "robot", false, false));
        assertFalse(home.release(2));
        assertFalse(home.fire(3999));
        assertTrue(home.fire(4000));
        assertFalse(home.fire(4001));
    }
}
