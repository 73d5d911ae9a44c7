/*
 * Calls SoundPlayer before init, across every sound from 0 to 8, and after release. Any exception
 * thrown along the way fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundPlayerTest extends GameHarness {
    @Test
    public void neverThrowsBeforeInitWithoutASoundDeviceOrAfterRelease() {
        startMidlet("memory");
        SoundPlayer.play(8);
        SoundPlayer.stop();
        SoundPlayer.release();
        SoundPlayer.vibrate();

        SoundPlayer.init(GameMidlet.instance);
        assertEquals("audio/midi", SoundPlayer.musicPlayer.getContentType());

        for (int i = 0; i <= 8; i++) {
            SoundPlayer.play(i);
        }

        SoundPlayer.stop();
        SoundPlayer.release();
        // release clears the music player, and play and stop called afterwards must still return
        // quietly.
        assertNull(SoundPlayer.musicPlayer);
        SoundPlayer.play(8);
        SoundPlayer.stop();
    }
}
