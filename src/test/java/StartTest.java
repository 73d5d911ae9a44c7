/*
 * Starts the game and follows the splash, the title and the main menu. Along the way it checks the
 * minimum display time, that a key during the splash is dropped, and that the string table has
 * loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void splashThenTitleThenMenuWithSoundQuestion() {
        long started = System.currentTimeMillis();
        startMidlet("memory");
        assertTrue(canvas.splashShowing);
        waitFor(() -> canvas.splashImage != null);
        // A key pressed during the splash is dropped: the title stays until the next one.
        canvas.keyPressed(53);
        canvas.keyReleased(53);
        waitFor(() -> canvas.titleShowing);
        // The splash and the switch to the title together take at least 3000 ms.
        assertTrue(System.currentTimeMillis() - started >= 3000);
        // Waiting here shows that the key pressed during the splash did not leave the title.
        sleep(300);
        assertTrue(canvas.titleShowing);
        assertNotNull(canvas.titleImage);
        tap(49);
        assertFalse(canvas.titleShowing);
        assertTrue(canvas.inMenu);
        assertTrue(canvas.introActive);
        // The string table holds 32 entries, with "Main menu" first.
        assertEquals("Main menu", canvas.stringTable[0]);
        assertEquals(32, canvas.stringTable.length);
    }
}
