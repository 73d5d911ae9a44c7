/*
 * Opens Exit from the main menu twice. The first time, fire on the preselected No returns to the
 * menu with the game still running. The second time, 2 moves up to Yes, and fire ends the game
 * thread and calls notifyDestroyed, after which the saved record is read back from the "game"
 * store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest extends GameHarness {
    @Test
    public void noGoesBackYesSavesTheRecordAndEndsTheMidlet() throws Exception {
        startToMenu();
        List<String> calls = recordHost(false);
        choose(9);
        assertEquals(1, canvas.menuIndex);
        tap(FIRE);
        assertEquals(0, canvas.menuChoice);
        assertTrue(canvas.running);

        choose(9);
        tap(50);
        tap(FIRE);
        waitFor(() -> !canvas.gameThread.isAlive());
        assertTrue(calls.contains("notifyDestroyed"));
        // The saved state: no round to continue, then the target of 60 after six counters.
        byte[] record = RecordStore.openRecordStore("game", false).getRecord(1);
        assertEquals(356, record.length);
        assertEquals(0, record[0]);
        assertArrayEquals(new byte[] { 0, 0, 0, 60 }, java.util.Arrays.copyOfRange(record, 25, 29));
    }
}
