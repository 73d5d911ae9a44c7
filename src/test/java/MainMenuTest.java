import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends GameHarness {
    @Test
    public void arrowsMoveAndWrapSelectOpensBackReturns() {
        startToMenu();
        // New game, sound settings, high scores, help, about, exit: no Continue on a new record.
        assertArrayEquals(new int[] { 1, 5, 6, 7, 8, 9 }, canvas.menuItems);
        tap(50);
        assertEquals(5, canvas.menuIndex);
        tap(56);
        assertEquals(0, canvas.menuIndex);
        taps(56, 56);
        assertEquals(2, canvas.menuIndex);
        tap(50);
        assertEquals(1, canvas.menuIndex);
        tap(50);

        // Fire, 5 and the left soft key each open New game; the right soft key comes back.
        int[] openKeys = { FIRE, 53, LEFT_SOFT };

        for (int i = 0; i < openKeys.length; i++) {
            tap(openKeys[i]);
            assertEquals(1, canvas.menuChoice);
            assertArrayEquals(new int[] { 12, 13, 14 }, canvas.menuItems);
            tap(RIGHT_SOFT);
            assertEquals(0, canvas.menuChoice);
            assertEquals(1, canvas.menuItems[canvas.menuIndex]);
        }

        // At the root, back asks whether to exit, with No selected; back again returns.
        tap(RIGHT_SOFT);
        assertEquals(9, canvas.menuChoice);
        assertArrayEquals(new int[] { 10, 11 }, canvas.menuItems);
        assertEquals(1, canvas.menuIndex);
        tap(RIGHT_SOFT);
        assertEquals(0, canvas.menuChoice);
        assertEquals(6, canvas.menuItems.length);
    }
}
