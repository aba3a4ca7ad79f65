import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Runs the real game in MicroEmulator's headless host, in this JVM (--appclassloader system), with
 * the server stand-in on 127.0.0.1, and plays it by key presses.
 * Surefire gives every test class a JVM of its own, so each class starts a fresh game.
 */
public final class GameDriver {
    /**
     * Digit keys use their character codes; the soft keys use the negative codes of the emulated
     * device.
     */
    public static final int LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8', FIRE = '5', LSK = -6, RSK = -7;
    public static GameServer server;
    public static GameCanvas canvas;

    /**
     * Runs once per JVM; later calls return the same canvas.
     */
    public static GameCanvas start() throws Exception {
        if (canvas != null) {
            return canvas;
        }
        // The stand-in takes free ports, and a copy of host/game.jad points the game at them.
        server = GameServer.start(0);
        int gateway = server.listen(0);
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("host/game.jad")), "UTF-8");
        text = text.replace("127.0.0.1:8183", "127.0.0.1:" + server.port()).replace("127.0.0.1:8080", "127.0.0.1:" + gateway);
        Files.write(jad.toPath(), text.getBytes("UTF-8"));
        // The system class loader makes GameMIDlet and GameCanvas here the same classes the game
        // runs, so their statics and fields can be read directly.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--device", "game/device.xml",
                "GameMIDlet", "--propertiesjad", jad.getPath()});
        // Polls for up to 20 s; if the MIDlet never shows up, the canvas stays null and null is
        // returned.
        long end = System.currentTimeMillis() + 20000;
        while (canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            if (GameMIDlet.instance != null) {
                canvas = (GameCanvas) get(GameMIDlet.instance, "canvas");
            }
        }
        return canvas;
    }

    /** Starts the game and plays logo, CG and "press any key" up to the title menu. */
    public static GameCanvas toTitle() throws Exception {
        start();
        // Logo and CG take a while, so this wait is longer than the others.
        waitScreen(3, 30000);
        press(FIRE);
        waitScreen(4, 10000);
        return canvas;
    }

    /** From the title menu: New Game, the intro script, up to play in the village. */
    public static void newGame() throws Exception {
        select(0);
        press(FIRE);
        waitScreen(25, 20000);
        // FIRE pages through the intro script for as long as it is on screen.
        while (screen() == 25) {
            press(FIRE);
        }
        waitScreen(5, 5000);
    }

    /** Steps the title menu to item i. */
    public static void select(int i) throws Exception {
        // There is no bound here, so i must be an item the menu can reach with RIGHT.
        while (((Integer) get("mainMenuIndex")).intValue() != i) {
            press(RIGHT);
        }
    }

    public static int screen() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    public static void waitScreen(int s, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms; on timeout the error names the screen actually shown.
        while (screen() != s) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + ", waited for " + s);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases each key in turn, each held for a few frames so the game sees it. */
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            // Two frames between press and release, so the game loop sees the key held at least
            // once.
            frames(2);
            canvas.keyReleased(key);
            frames(2);
        }
    }

    /** The command with this label on a form, or null. */
    public static Command findCommand(Displayable d, String label) throws Exception {
        // MIDP's Displayable has no public getter for its commands, so they are reached by
        // reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d)) {
            // Labels are compared exactly, and the first match wins.
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        return null;
    }

    /** Presses the soft key with this label on a form, as the host does. */
    public static void command(Displayable d, String label) throws Exception {
        Command c = findCommand(d, label);
        if (c == null) {
            throw new AssertionError("no command " + label + " on " + d);
        }
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(d)).commandAction(c, d);
    }

    /** Holds a key for n frames. */
    public static void hold(int key, int n) throws Exception {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    public static void frames(int n) throws InterruptedException {
        // A frame is taken as 75 ms of real time; this does not sync with the game loop.
        Thread.sleep(75L * n);
    }

    public static Object get(String name) throws Exception {
        return get(canvas, name);
    }

    public static void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    public static Object get(Object o, String name) throws Exception {
        // Given a Class, the field is read as a static field, with no receiver.
        return field(o instanceof Class ? (Class) o : o.getClass(), name).get(o instanceof Class ? null : o);
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        // Walks up the superclass chain, so inherited fields are found; a subclass field shadows
        // one of the same name.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object current() {
        return Display.getDisplay(GameMIDlet.instance).getCurrent();
    }
    public static Actor player() throws Exception {
        return (Actor) get("player");
    }

    /** Walks along x, then along y, to about (x, y): it stops on the first frame at or past the target. */
    public static void walkTo(int x, int y) throws Exception {
        walkAxis(true, x);
        walkAxis(false, y);
    }

    private static void walkAxis(boolean horizontal, int to) throws Exception {
        Actor p = player();
        // Moves one axis only, holding the key down the whole time rather than tapping.
        int from = horizontal ? p.posX : p.posY;
        if (from == to) {
            return;
        }
        int key = horizontal ? (from < to ? RIGHT : LEFT) : (from < to ? DOWN : UP);
        canvas.keyPressed(key);
        // After 10 s the key is released without failing; callers check the position themselves.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            int at = horizontal ? p.posX : p.posY;
            // The walk may overshoot by one frame's step, since it stops only at or past the
            // target.
            if (from < to ? at >= to : at <= to) {
                break;
            }
            Thread.sleep(5);
        }
        canvas.keyReleased(key);
        frames(2);
    }
}
