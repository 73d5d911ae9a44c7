import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LooseItemTest extends GameHarness {
    @Test
    public void aLooseItemOnTheGroundDrawsTheEnemyWhoStopsOnItAndTakesIt() {
        startToMenu();
        startRound(0);
        calm();
        // On top of the arrow the player is out of the enemy's way.
        final int middle = canvas.arrowLeft + (canvas.arrowWidth >> 1);
        holdUntil(52, () -> canvas.playerX < middle);
        waitFor(() -> canvas.playerState == 4);
        tap(56);
        waitFor(() -> canvas.playerState == 18);

        // He comes in from the left; a type 44 item lies behind him once he is on screen.
        canvas.attackDelay = 0;
        canvas.enemyGoneTime = 0;
        waitFor(() -> canvas.attackActive && canvas.attackX >= 60);
        assertEquals(-1, canvas.facing);
        looseItem(44, canvas.attackX - 30);
        waitFor(() -> canvas.facing == 0);
        waitFor(() -> canvas.attackState == 34);
        assertFalse(canvas.dropActive);
        waitFor(() -> canvas.attackState == 32);
    }

    // An item flung loose with no speed: updateDrop lands it where it is.
    static void looseItem(int type, int x) {
        canvas.dropType = type;
        canvas.dropFrame = canvas.animData[type];
        canvas.dropStartX = x;
        canvas.dropSpeedX = 0;
        canvas.dropStartY = 312;
        canvas.dropSpeedY = 0;
        canvas.dropStartTime = System.currentTimeMillis();
        canvas.dropReady = false;
        canvas.dropActive = true;
    }
}
