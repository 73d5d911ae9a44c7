import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundQuestionTest extends GameHarness {
    @Test
    public void leftSoftKeyTurnsSoundOnRightSoftKeyAndHashTurnItOff() {
        startMidlet("memory");
        leaveTitle();
        assertTrue(canvas.introActive);
        // The list does not move while the question is up.
        taps(56, 52, 54);
        assertTrue(canvas.introActive);
        assertEquals(0, canvas.menuIndex);

        tap(LEFT_SOFT);
        assertFalse(canvas.introActive);
        assertTrue(GameCanvas.soundOn);
        // The music was asked for: its player holds the MIDI resource.
        assertEquals("audio/midi", SoundPlayer.musicPlayer.getContentType());

        canvas.introActive = true;
        tap(RIGHT_SOFT);
        assertFalse(canvas.introActive);
        assertFalse(GameCanvas.soundOn);
        // Answering did not open the exit question.
        assertEquals(0, canvas.menuChoice);

        GameCanvas.soundOn = true;
        canvas.introActive = true;
        tap(35);
        assertFalse(canvas.introActive);
        assertFalse(GameCanvas.soundOn);
    }
}
