/*
 * Holds the clock still and drops each harmful type on the player, checking the state he falls
 * into and the time each hit costs. Type 56 does not knock him down: it rests at y 312 while he
 * goes to state 30, and the round ends with the time at or below zero and the player hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HarmTest extends GameHarness {
    @Test
    public void fallingObjectsKnockHimDownForTimeAndTheWaitingOneEndsTheRound() {
        startToMenu();
        startRound(0);
        calm();
        // The clock stands still, so only the hits change the time.
        canvas.lastTickTime = Long.MAX_VALUE >> 1;
        // Type, his state on the ground, time lost.
        int[][] cases = { { 52, 26, 4 }, { 54, 20, 1 }, { 58, 24, 2 }, { 60, 28, 4 }, { 62, 22, 2 } };

        for (int i = 0; i < cases.length; i++) {
            // Each drop waits for the player to stand again and for slot 0 to be free, so each
            // knock-down is counted alone.
            waitFor(() -> canvas.playerState == 4 && !canvas.objectActive[0]);
            final int knocks = canvas.knockDownCount;
            int time = canvas.timeLeft;
            // Starting at y 0 above the player's x, the object falls onto him at 16 per step.
            drop(cases[i][0], canvas.playerX, 0, 16);
            waitFor(() -> canvas.knockDownCount == knocks + 1);
            assertEquals(312, canvas.playerY);
            assertEquals(cases[i][1], canvas.playerState);
            assertEquals(time - cases[i][2], canvas.timeLeft);
        }

        waitFor(() -> canvas.playerState == 4 && !canvas.objectActive[0]);
        drop(56, canvas.playerX, 0, 16);
        waitFor(() -> canvas.playerState == 30);
        assertEquals(312, canvas.objectSlots[0][3]);
        waitFor(() -> !canvas.playing);
        assertTrue(canvas.timeLeft <= 0);
        assertFalse(canvas.playerVisible);
    }
}
