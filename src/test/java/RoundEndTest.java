/*
 * Plays a level 0 round twice and follows each ending. The first round catches twelve items and
 * reaches its target. It passes through the win image, the stats screen and name entry, then saves
 * a high score and starts again from the score list. The second round ends below its target. It
 * shows the lose image and the stats, then goes straight to the list, and the right soft key
 * returns to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RoundEndTest extends GameHarness {
    @Test
    public void resultStatsNameEntryScoreListThenPlayAgainOrMainMenu() throws Exception {
        startToMenu();
        startRound(0);
        calm();

        // Twelve items worth 5 reach the target of 60; then the time runs out.
        for (int i = 0; i < 12; i++) {
            drop(46, canvas.playerX, 282, 8);
            waitFor(() -> !canvas.objectActive[0]);
        }

        // Setting timeLeft to zero ends the round at once instead of waiting for the clock.
        canvas.timeLeft = 0;
        waitFor(() -> canvas.winImage != null);
        assertTrue(canvas.targetReached);
        // The colour at the screen centre tells the win image from the lose image checked later.
        assertEquals(0x2A6A2A, pixel(screen(), 120, 160));

        tap(LEFT_SOFT);
        assertEquals(2, canvas.menuMode);
        // Twelve items were caught, three other counts stayed at zero, and the score is 12 × 5 =
        // 60.
        assertArrayEquals(new int[] { 12, 0, 0, 0, 60 }, canvas.statValues);
        assertEquals("Caught", canvas.statLabels[0]);
        assertEquals("Score", canvas.statLabels[4]);
        int[] screen = screen();

        for (int row = 0; row < 5; row++) {
            // Rows start below a header one line high and are spaced one line plus 6 pixels apart.
            // With a 14-pixel line, for instance, rows sit at 54, 74, 94 and so on, and each row's
            // green icon is sampled 6 pixels down at x 5.
            int rowY = 40 + canvas.textRenderer.lineHeight() + row * (canvas.textRenderer.lineHeight() + 6);
            assertEquals(0x40E040, pixel(screen, 5, rowY + 6));
        }

        // The score qualifies: name entry, and the next target is 10 higher.
        tap(FIRE);
        assertEquals(5, canvas.menuMode);
        assertEquals(70, canvas.targetScore);
        // With no letters entered, the right soft key stays in name entry instead of opening the
        // list.
        tap(RIGHT_SOFT);
        assertEquals(5, canvas.menuMode);
        tap(FIRE);
        tap(54);
        tap(FIRE);
        // Select adds the cell under the cursor, 54 moves one column right, and a second Select
        // adds another letter.
        assertEquals(2, canvas.nameLength);
        // The delete cell, bottom row, fourth column, takes the last letter back.
        taps(56, 56, 56, 56, 56, 54, 54);
        assertEquals('\u009c', canvas.letterGrid[canvas.selectedRow][canvas.selectedColumn]);
        tap(FIRE);
        assertEquals(1, canvas.nameLength);
        tap(RIGHT_SOFT);
        assertEquals(4, canvas.menuMode);
        // trim strips the padding stored after the name.
        assertEquals("\u0410", canvas.highScoreNames[0].trim());
        assertEquals(60, canvas.highScoreValues[0]);
        byte[] record = RecordStore.openRecordStore("score", false).getRecord(1);
        assertEquals(200, record.length);
        // The letter U+0410 is stored as the two big-endian bytes 4 and 16, and the padding after
        // it is zero.
        assertArrayEquals(new byte[] { 4, 16, 0, 0 }, java.util.Arrays.copyOf(record, 4));
        // The score 60 is stored as a big-endian int at offset 160.
        assertArrayEquals(new byte[] { 0, 0, 0, 60 }, java.util.Arrays.copyOfRange(record, 160, 164));

        // Select on the list plays again at the same level.
        tap(FIRE);
        assertTrue(canvas.playing);
        assertEquals(0, canvas.levelIndex);
        assertEquals(0, canvas.currentScore);
        // Playing again resets the score to zero and the clock to 100.
        assertEquals(100, canvas.timeLeft);

        // Below the target: the other image, the stats, then straight to the list.
        calm();
        canvas.timeLeft = 0;
        waitFor(() -> canvas.loseImage != null);
        assertFalse(canvas.targetReached);
        assertEquals(0x6A2A2A, pixel(screen(), 120, 160));
        // Below the target there is no name entry: one tap leaves the lose screen and the next
        // leaves the stats.
        taps(LEFT_SOFT, LEFT_SOFT);
        assertEquals(4, canvas.menuMode);
        tap(RIGHT_SOFT);
        assertEquals(0, canvas.menuMode);
        assertEquals(0, canvas.menuChoice);
        assertEquals(1, canvas.menuItems[0]);
    }
}
