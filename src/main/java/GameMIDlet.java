import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class the host runs. It creates the game canvas once and shows it.
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    // Shown on the About page as substring(4, 9).
    public static String STR_GAMEVERSION = "ver 1.0.0";
    private GameCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after each resume from pause, so the canvas is made only once and
        // keeps its state.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
