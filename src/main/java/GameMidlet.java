import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    static GameMidlet instance;

    protected void startApp() {
        // startApp runs again after each pauseApp; the canvas is created and started only once.
        if (instance == null) {
            instance = this;
            new GameCanvas().start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exitApp() {
        instance.notifyDestroyed();
    }
}
