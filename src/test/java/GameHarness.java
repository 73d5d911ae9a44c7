import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in the headless emulator, as a phone would, and drives its canvas by key
 * codes. Each test class runs in a JVM of its own (see the pom), so each starts a fresh game.
 */
class GameHarness {
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    static GameCanvas canvas;

    static GameCanvas startMidlet(String rms, String... after) {
        String[] args = { "--rms", rms, "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMidlet" };
        String[] all = new String[args.length + after.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(after, 0, all, args.length, after.length);
        Headless.main(all);
        waitFor(() -> Display.getDisplay(GameMidlet.instance).getCurrent() != null);
        canvas = (GameCanvas) Display.getDisplay(GameMidlet.instance).getCurrent();
        return canvas;
    }

    // Starts the game and answers the opening sound question with No: the main menu is up.
    static GameCanvas startToMenu() {
        return startToMenu("memory");
    }

    static GameCanvas startToMenu(String rms, String... after) {
        startMidlet(rms, after);
        leaveTitle();
        tap(RIGHT_SOFT);
        return canvas;
    }

    // A key pressed while the splash ends is dropped, so this presses until the title is gone.
    static void leaveTitle() {
        waitFor(() -> canvas.titleShowing);

        while (canvas.titleShowing) {
            tap(53);
        }
    }

    // Moves down the current list to the item with this code and opens it with fire.
    static void choose(int item) {
        while (canvas.menuItems[canvas.menuIndex] != item) {
            tap(56);
        }

        tap(FIRE);
    }

    // From the main menu: New game, the level, Yes. The round is on when this returns.
    static void startRound(int level) {
        choose(1);
        choose(12 + level);
        choose(10);
        assertTrue(canvas.playing && !canvas.inMenu && !canvas.loading);
    }

    // Keeps the round quiet: no more spawns, no enemy, no idle animation.
    static void calm() {
        canvas.lastSpawnTime = Long.MAX_VALUE >> 1;
        canvas.attackDelay = 100000000;
        canvas.attackActive = false;
        canvas.idleDelay = Integer.MAX_VALUE;

        for (int i = 0; i < canvas.objectActive.length; i++) {
            canvas.objectActive[i] = false;
        }
    }

    // Puts an object of this type in slot 0, as updateObjects spawns one.
    static void drop(int type, int x, int y, int speed) {
        int[] slot = canvas.objectSlots[0];
        slot[0] = type;
        slot[1] = canvas.animData[type];
        slot[2] = x;
        slot[3] = y;
        slot[4] = speed;
        canvas.hitFlags[0] = false;
        canvas.fallingFlags[0] = false;
        canvas.objectActive[0] = true;
    }

    // The screen as the canvas paints it now.
    static int[] screen() {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * 240 + x] & 0xFFFFFF;
    }

    /**
     * Puts a recorder in front of the emulator: it notes each call by name and, when asked,
     * refuses platformRequest, as a phone does that cannot handle the URL.
     */
    static List<String> recordHost(final boolean refuseUrls) {
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        final List<String> calls = new Vector<String>();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameHarness.class.getClassLoader(), new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
            calls.add(method.getName());

            if (refuseUrls && method.getName().equals("platformRequest")) {
                throw new ConnectionNotFoundException((String) args[0]);
            }

            return method.invoke(host, args);
        }));
        return calls;
    }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 20000;

        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(2);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    // One press and release, handled once by the game thread before this returns.
    static void tap(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        waitFor(() -> canvas.keyCode == 0);
    }

    static void taps(int... codes) {
        for (int code : codes) {
            tap(code);
        }
    }

    // Holds a key down until the condition holds.
    static void holdUntil(int code, Condition condition) {
        canvas.keyPressed(code);
        waitFor(condition);
        canvas.keyReleased(code);
        waitFor(() -> canvas.keyCode == 0);
    }
}
