import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest extends GameHarness {
    @Test
    public void itemsRiseFromTheScenePointFallAndAreCaughtForPointsOrLost() {
        startToMenu();
        startRound(0);
        calm();
        // Let the round spawn until an item (not a harmful object) rises from the scene point.
        while (true) {
            canvas.lastSpawnTime = 0;
            waitFor(() -> canvas.objectActive[0]);
            canvas.lastSpawnTime = Long.MAX_VALUE >> 1;

            if (canvas.objectSlots[0][0] <= 50) {
                break;
            }

            canvas.objectActive[0] = false;
        }

        assertEquals(canvas.sceneX + 7, canvas.objectSlots[0][2]);
        assertTrue(canvas.objectSlots[0][3] <= canvas.sceneY - 20);
        assertEquals(-8, canvas.objectSlots[0][4]);
        assertEquals(2, canvas.sceneState);
        waitFor(() -> canvas.objectSlots[0][4] > 0 || !canvas.objectActive[0]);
        canvas.objectActive[0] = false;

        // One that falls past the player is lost.
        drop(40, canvas.playerX > 120 ? 20 : 220, 200, 8);
        waitFor(() -> !canvas.objectActive[0]);
        assertEquals(1, canvas.lostCount);
        assertEquals(0, canvas.currentScore);

        // Each type caught: its points, and sparkles for the three larger ones.
        int[] types = { 38, 40, 42, 44, 46, 48, 50 };
        int[] points = { 2, 1, 3, 1, 5, 1, 1 };

        for (int i = 0; i < types.length; i++) {
            waitFor(() -> !canvas.effectActive);
            int score = canvas.currentScore;
            drop(types[i], canvas.playerX, 282, 8);
            waitFor(() -> !canvas.objectActive[0]);
            assertEquals(score + points[i], canvas.currentScore);
            assertEquals(points[i] > 1, canvas.effectActive);
        }

        assertEquals(7, canvas.caughtCount);
        assertEquals(1, canvas.lostCount);
    }
}
