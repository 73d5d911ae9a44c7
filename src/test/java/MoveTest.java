import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest extends GameHarness {
    @Test
    public void walksBothWaysJumpsUpLeftAndRightAndStaysOnScreen() {
        startToMenu();
        startRound(0);
        calm();
        final int start = canvas.playerX;
        holdUntil(52, () -> canvas.playerX <= start - 30);
        assertEquals(0, canvas.playerFlip);
        holdUntil(54, () -> canvas.playerX >= start - 10);
        assertEquals(-1, canvas.playerFlip);

        // Standing, half his 24 px is the closest he comes to either edge.
        assertEquals(12, pushAgainstEdge(52));
        assertEquals(228, pushAgainstEdge(54));

        int x = canvas.playerX;
        assertTrue(312 - jump(50) > 70);
        assertEquals(x, canvas.playerX);
        jump(49);
        assertTrue(canvas.playerX < x - 40);
        x = canvas.playerX;
        jump(51);
        assertTrue(canvas.playerX > x + 40);
        assertEquals(312, canvas.playerY);
    }

    // Walks into the edge, goes on pushing, lets go and returns where he stands.
    static int pushAgainstEdge(int key) {
        canvas.keyPressed(key);
        waitFor(() -> key == 52 ? canvas.playerX < 16 : canvas.playerX > 224);
        sleep(500);
        canvas.keyReleased(key);
        waitFor(() -> canvas.playerState == 4);
        sleep(200);
        return canvas.playerX;
    }

    // Jumps with the key and returns the highest point reached before landing.
    static int jump(int key) {
        waitFor(() -> canvas.playerState == 4 && canvas.keyCode == 0);
        tap(key);
        assertEquals(14, canvas.playerState);
        int top = 312;

        while (canvas.playerState == 14) {
            top = Math.min(top, canvas.playerY);
            sleep(1);
        }

        assertEquals(4, canvas.playerState);
        return top;
    }
}
