import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class RestartTest extends GameHarness {
    @Test
    public void exitFromThePauseListSavesTheRoundAndContinueResumesItAfterARestart() {
        // Records go to files under this home, kept from one start of the game to the next.
        File home = new File("target", "restart-home");
        deleteAll(home);
        System.setProperty("user.home", home.getAbsolutePath());
        startToMenu("file");
        startRound(1);
        calm();
        holdUntil(52, () -> canvas.playerX < 150);
        drop(42, canvas.playerX, 282, 8);
        waitFor(() -> !canvas.objectActive[0]);
        int x = canvas.playerX;
        int time = canvas.timeLeft;
        int variant = canvas.levelVariant;

        tap(RIGHT_SOFT);
        choose(9);
        tap(50);
        tap(FIRE);
        final GameCanvas first = canvas;
        waitFor(() -> !first.gameThread.isAlive());

        // Started again in a fresh VM, GameMidlet has no instance yet.
        GameMidlet.instance = null;
        startToMenu("file");
        assertTrue(canvas != first);
        // Continue is on the very first main menu.
        assertEquals(2, canvas.menuItems[1]);
        choose(2);
        assertTrue(canvas.playing);
        assertFalse(canvas.inMenu);
        assertEquals(1, canvas.levelIndex);
        assertEquals(variant, canvas.levelVariant);
        assertEquals(3, canvas.currentScore);
        assertEquals(x, canvas.playerX);
        assertEquals(312, canvas.playerY);
        assertTrue(canvas.timeLeft >= time - 1);
    }

    static void deleteAll(File file) {
        File[] children = file.listFiles();

        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }

        file.delete();
    }
}
