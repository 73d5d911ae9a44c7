/*
 * Starts each of the three levels in turn and watches the loading progress until play begins. It
 * then checks where the level's points lie and samples the drawn screen. The progress must rise
 * strictly to 100 in more than five steps. The head, arrow, arrow top and scene point must all lie
 * on screen. The screen must show the field colour, the head, the arrow, the HUD and the score
 * text. Each level ends by pausing and returning to the main menu, which is where the next level
 * starts from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class RoundStartTest extends GameHarness {
    @Test
    public void eachLevelLoadsToAHundredPercentThenShowsSceneScoreAndTime() {
        startToMenu();
        int[] fieldColours = { 0x2E4A2E, 0x2E3A5A, 0x4A2E4A };

        for (int level = 0; level < 3; level++) {
            final Vector<Integer> percents = new Vector<Integer>();
            // A separate thread samples loadPercent while the round loads, because startRound only
            // returns once play has begun.
            Thread watcher = new Thread(() -> {
                while (!canvas.playing) {
                    // Only a value different from the last one recorded is added, so the ascending
                    // check below means strictly rising.
                    if (canvas.loading && (percents.isEmpty() || percents.lastElement() != canvas.loadPercent)) {
                        percents.addElement(canvas.loadPercent);
                    }

                    sleep(1);
                }
            });
            watcher.start();
            startRound(level);
            calm();

            for (int i = 1; i < percents.size(); i++) {
                assertTrue(percents.get(i) > percents.get(i - 1));
            }

            assertTrue(percents.size() > 5);
            assertEquals(100, (int) percents.lastElement());
            assertEquals(level, canvas.levelIndex);
            assertNotNull(canvas.sceneImage);

            // Head, climbable arrow, its top and the scene point lie on the screen, and an item
            // leaving the scene point passes through a standing player.
            int[] points = { canvas.headX, canvas.headY, canvas.arrowLeft, canvas.arrowTop, canvas.tailX, canvas.tailY, canvas.sceneX, canvas.sceneY };

            for (int i = 0; i < points.length; i += 2) {
                assertTrue(points[i] >= 0 && points[i] < 240 && points[i + 1] >= 0 && points[i + 1] <= 312);
            }

            // The standing frame's height is used to test the item's path. An item starting 20
            // pixels above the scene point must fall within the standing player's span above the
            // floor at 312. For example, with a height of 40, sceneY − 20 must lie between 275,
            // exclusive, and 312.
            int standing = canvas.animTable[canvas.animData[4]][1];
            assertTrue(canvas.sceneY - 20 > 312 - standing + 2 && canvas.sceneY - 20 <= 312);

            int[] screen = screen();
            assertEquals(fieldColours[level], pixel(screen, 120, 120));
            assertEquals(0x6B4A2A, pixel(screen, canvas.headX + 2, canvas.headY + 20));
            assertEquals(0x707070, pixel(screen, canvas.arrowLeft + 2, canvas.arrowTop + 20));
            // The HUD icon and the time bar on the left, the score over the target at the right.
            assertEquals(0x40E040, pixel(screen, 5, 7));
            assertEquals(0x40E040, pixel(screen, 5, 40));
            // The score text is right-aligned, so it begins at 240 minus the width of "0/60".
            assertTrue(hasText(screen, 240 - canvas.textRenderer.stringWidth("0/60"), 2));

            tap(RIGHT_SOFT);
            // Pausing and choosing item 0 returns to the main menu, ready for the next level.
            choose(0);
        }
    }

    /**
     * Looks for any white pixel in a band one line high, from left to the screen's right edge.
     */
    static boolean hasText(int[] screen, int left, int top) {
        for (int y = top; y < top + canvas.textRenderer.lineHeight(); y++) {
            for (int x = left; x < 240; x++) {
                if (pixel(screen, x, y) == 0xFFFFFF) {
                    return true;
                }
            }
        }

        return false;
    }
}
