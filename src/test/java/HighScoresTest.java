/*
 * Opens High scores on a new record and checks ten placeholder rows worth 0. All ten fit at
 * 240x320, so visibleRows is then set to 4: eight taps of 8 stop at 10 minus 4, which is 6, one
 * tap of 2 goes back to 5, and back returns to the High scores item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest extends GameHarness {
    @Test
    public void tenPlaceholderRowsScrollingWhereTheyDoNotFit() {
        startToMenu();
        choose(6);
        assertEquals(4, canvas.menuMode);

        for (int i = 0; i < 10; i++) {
            assertEquals("<------>", canvas.highScoreNames[i]);
            assertEquals(0, canvas.highScoreValues[i]);
        }

        // On 240x320 all ten fit, so 8 does not scroll.
        assertTrue(canvas.visibleRows >= 10);
        tap(56);
        assertEquals(0, canvas.scrollPosition);

        // Where only four fit, 8 and 2 scroll within the ten.
        canvas.visibleRows = 4;

        for (int i = 0; i < 8; i++) {
            tap(56);
        }

        assertEquals(6, canvas.scrollPosition);
        tap(50);
        assertEquals(5, canvas.scrollPosition);

        tap(RIGHT_SOFT);
        assertEquals(0, canvas.menuMode);
        assertEquals(6, canvas.menuItems[canvas.menuIndex]);
    }
}
