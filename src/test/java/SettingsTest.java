/*
 * Opens the settings list, which holds the sound switch and then the vibration switch. Select
 * flips the highlighted switch, 52 (the 4 key) turns it off and 54 (the 6 key) turns it on.
 * Leaving the list returns to the main menu with the settings entry highlighted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest extends GameHarness {
    @Test
    public void eachSwitchFlipsWithSelectAnd4TurnsItOff6On() {
        startToMenu();
        choose(5);
        assertArrayEquals(new int[] { 15, 16 }, canvas.menuItems);
        assertFalse(GameCanvas.soundOn);

        tap(FIRE);
        assertTrue(GameCanvas.soundOn);
        // Turning sound on makes the music player load its MIDI resource.
        assertEquals("audio/midi", SoundPlayer.musicPlayer.getContentType());
        tap(52);
        assertFalse(GameCanvas.soundOn);
        tap(54);
        assertTrue(GameCanvas.soundOn);

        // Key 56 moves the cursor down to the vibration switch.
        tap(56);
        assertTrue(GameCanvas.vibrationOn);
        tap(FIRE);
        assertFalse(GameCanvas.vibrationOn);
        tap(54);
        assertTrue(GameCanvas.vibrationOn);
        tap(52);
        assertFalse(GameCanvas.vibrationOn);
        // Changing vibration left the sound setting as it was.
        assertTrue(GameCanvas.soundOn);

        tap(RIGHT_SOFT);
        assertEquals(0, canvas.menuChoice);
        assertEquals(5, canvas.menuItems[canvas.menuIndex]);
    }
}
