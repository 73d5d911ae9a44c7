/*
 * Checks that leaving a round through the pause list and then the main menu keeps that round
 * resumable. The round is played on level 2 until one item has been dropped and finished. The
 * player's position and the time left are then recorded, and Continue must bring all of it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuContinueTest extends GameHarness {
    @Test
    public void mainMenuFromThePauseListOffersContinueWhichResumesTheRound() {
        startToMenu();
        startRound(2);
        calm();
        holdUntil(52, () -> canvas.playerX < 200);
        drop(46, canvas.playerX, 282, 8);
        waitFor(() -> !canvas.objectActive[0]);
        int x = canvas.playerX;
        int time = canvas.timeLeft;

        tap(RIGHT_SOFT);
        choose(0);
        assertFalse(canvas.inGame);
        assertEquals(0, canvas.menuMode);
        // The main menu opened from a running round puts item 2, Continue, in slot 1.
        assertEquals(2, canvas.menuItems[1]);

        choose(2);
        assertTrue(canvas.playing);
        assertEquals(2, canvas.levelIndex);
        // One caught item is worth 5, so the score shows that the round was restored rather than
        // restarted.
        assertEquals(5, canvas.currentScore);
        assertEquals(x, canvas.playerX);
        assertTrue(canvas.timeLeft >= time - 1);
        assertTrue(canvas.sceneImage != null);
    }
}
