import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Effects 0..7 are single tones; 8 is the music, a looping MIDI resource. Every call swallows its
 * failures, as a phone without sound must still play the game.
 */
final class SoundPlayer {
    // Note and length in ms of each effect: 0 catch, 1 knocked down, 2 tackled, 3 hit by type 54,
    // 4 climb, 5 target reached, 6 target missed, 7 caught type 38.
    private static final int[] EFFECT_NOTES = { 76, 40, 43, 45, 67, 84, 36, 88 };
    private static final int[] EFFECT_LENGTHS = { 80, 250, 250, 200, 120, 600, 600, 120 };

    // The music player, null until init.
    static Player musicPlayer;

    static void init(MIDlet midlet) {
        try {
            musicPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/music.mid"), "audio/midi");
            musicPlayer.setLoopCount(-1);
        } catch (Exception ex) {
            ;
        }
    }

    static void play(int index) {
        try {
            if (index < 8) {
                Manager.playTone(EFFECT_NOTES[index], EFFECT_LENGTHS[index], 80);
            } else {
                musicPlayer.start();
            }
        } catch (Exception ex) {
            ;
        }
    }

    static void stop() {
        try {
            musicPlayer.stop();
        } catch (Exception ex) {
            ;
        }
    }

    static void release() {
        try {
            musicPlayer.close();
        } catch (Exception ex) {
            ;
        }

        musicPlayer = null;
    }

    // The canvas's second switch: the phone vibrates when the player is knocked down or tackled.
    static void vibrate() {
        Display.getDisplay(GameMidlet.instance).vibrate(200);
    }
}
