/*
 * Walks the player left past the arrow's middle and checks the climb. There, 8 starts state 16 and
 * snaps the player's x to the middle, and state 18 leaves him on top, two pixels above the arrow,
 * which is hidden. Fire or 8 from the top brings him back to y 312, and fire on the ground at the
 * arrow climbs again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ClimbTest extends GameHarness {
    @Test
    public void climbsTheArrowStandsOnTopAndComesDownAgain() {
        startToMenu();
        startRound(0);
        calm();
        waitFor(() -> canvas.playerState == 4);
        // Away from the arrow, 8 does nothing.
        tap(56);
        assertEquals(4, canvas.playerState);

        final int middle = canvas.arrowLeft + (canvas.arrowWidth >> 1);
        // The walk stops as soon as the player is left of the middle, and the climb then snaps him
        // back to it.
        holdUntil(52, () -> canvas.playerX < middle);
        waitFor(() -> canvas.playerState == 4);
        tap(56);
        assertEquals(16, canvas.playerState);
        assertEquals(middle, canvas.playerX);
        waitFor(() -> canvas.playerState == 18);
        assertEquals(canvas.arrowTop - 2, canvas.playerY);
        assertFalse(canvas.arrowVisible);
        tap(FIRE);
        waitFor(() -> canvas.playerState == 4);
        assertEquals(312, canvas.playerY);

        tap(FIRE);
        assertEquals(16, canvas.playerState);
        waitFor(() -> canvas.playerState == 18);
        tap(56);
        waitFor(() -> canvas.playerState == 4);
        assertEquals(312, canvas.playerY);
    }
}
