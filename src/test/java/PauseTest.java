/*
 * Pauses a level 1 round in two ways: the right soft key resumed with Continue, and the # key
 * resumed with the right soft key. Each way must open the same pause list. Each of the six
 * timestamps returned by timers must then move forward by the paused time, and the clock's time
 * left must not change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameHarness {
    @Test
    public void pauseListAndResumeWithEveryTimerWhereItStood() {
        startToMenu();
        startRound(1);
        calm();
        // Right soft key to pause, Continue to resume; then # to pause, right soft key to resume.
        int[][] keys = { { RIGHT_SOFT, FIRE }, { 35, RIGHT_SOFT } };

        for (int i = 0; i < keys.length; i++) {
            // Restarting the tick clock now puts the countdown a full interval away from its next
            // step, so timeLeft can be compared exactly once play resumes.
            canvas.lastTickTime = System.currentTimeMillis();
            int time = canvas.timeLeft;
            tap(keys[i][0]);
            assertTrue(canvas.inMenu);
            assertFalse(canvas.playing);
            assertEquals(1, canvas.menuMode);
            // Both routes open the same list: Continue, the two settings switches, then items 0
            // and 9.
            assertArrayEquals(new int[] { 2, 15, 16, 0, 9 }, canvas.menuItems);
            long[] before = timers();
            sleep(2500);
            long resumed = System.currentTimeMillis();
            tap(keys[i][1]);
            long shift = System.currentTimeMillis() - resumed;
            assertTrue(canvas.playing);
            assertFalse(canvas.inMenu);
            long[] after = timers();

            for (int t = 0; t < before.length; t++) {
                // The shift must cover the 2500 ms sleep. It may also include up to 100 ms of
                // slack plus however long the resuming tap took; for example, a 30 ms tap allows a
                // shift of 2500 to 2630.
                assertTrue(i + " " + t + " " + (after[t] - before[t]) + " " + shift, after[t] - before[t] >= 2500 && after[t] - before[t] <= 2600 + shift);
            }

            assertEquals(time, canvas.timeLeft);
        }
    }

    static long[] timers() {
        return new long[] { canvas.jumpStartTime, canvas.dropStartTime, canvas.effectStart, canvas.lastTickTime, canvas.enemyGoneTime, canvas.aimStart };
    }
}
