import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    static GameMidlet display;
    static MIDlet midletRef;

    protected void startApp() {
        // startApp runs again after each pauseApp; the canvas is created and started only once.
        if (display == null) {
            display = this;
            midletRef = this;
            new GameCanvas().start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exitApp() {
        display.notifyDestroyed();
    }
}
