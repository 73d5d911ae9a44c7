import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class EnemyTest extends GameHarness {
    @Test
    public void enemyWalksInStopsToAimChargesAndTacklesThenThePlayerBlinks() {
        startToMenu();
        startRound(0);
        calm();
        canvas.lastTickTime = Long.MAX_VALUE >> 1;
        // The player waits at x 100, so the enemy comes in from the right; every roll passes.
        holdUntil(52, () -> canvas.playerX <= 100);
        waitFor(() -> canvas.playerState == 4);
        canvas.hitChance = -1;
        final Vector<Integer> states = new Vector<Integer>();
        Thread watcher = new Thread(() -> {
            while (canvas.tackleCount == 0) {
                if (canvas.attackActive && (states.isEmpty() || states.lastElement() != canvas.attackState)) {
                    states.addElement(canvas.attackState);
                }

                sleep(1);
            }
        });
        watcher.start();
        int time = canvas.timeLeft;
        canvas.attackDelay = 0;
        canvas.enemyGoneTime = 0;
        waitFor(() -> canvas.tackleCount == 1);

        // Walk, aim (as often as he stops in the window), walk, charge, tackle.
        int charge = states.indexOf(36);
        assertEquals(32, (int) states.get(0));
        assertEquals(64, (int) states.get(1));
        assertEquals(32, (int) states.get(charge - 1));
        assertTrue(states.get(charge + 1) == 10 || states.get(charge + 1) == 12);
        // The tackle costs 5, and 1 to 5 more by the item knocked loose.
        assertTrue(canvas.timeLeft <= time - 6 && canvas.timeLeft >= time - 10);
        assertTrue(canvas.dropActive);
        assertTrue(canvas.dropType >= 38 && canvas.dropType <= 50);

        // He blinks, and meanwhile a falling object passes through him.
        waitFor(() -> !canvas.playerVisible);
        waitFor(() -> canvas.playerVisible);
        drop(52, canvas.playerX, 250, 16);
        waitFor(() -> !canvas.objectActive[0]);
        assertEquals(0, canvas.knockDownCount);
        assertTrue(canvas.cooldown >= 0);
    }
}
