import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * Key masks, toActionBits and the press / held / release handling of the running game's canvas. The
 * frames are played by hand on the game's event thread, so the game loop takes no key meanwhile.
 */
public class KeyInputTest {
    @Test
    public void digitsAndTheDeviceKeysFoldIntoTheSameDirectionFireAndSoftKeyBits() throws Throwable {
        GameCanvas c = GameDriver.start();
        int[][] keys = {{'4', Canvas.LEFT, 1}, {'6', Canvas.RIGHT, 2}, {'2', Canvas.UP, 4}, {'8', Canvas.DOWN, 8},
                {'5', Canvas.FIRE, 16}};
        for (int[] k : keys) {
            // A digit key and the device key for the same game action must yield the same bit.
            assertEquals(k[2], call("toActionBits", call("keyMask", k[0])));
            // getKeyCode gives the device's key code for a game action, which may differ from the
            // digit.
            assertEquals(k[2], call("toActionBits", call("keyMask", c.getKeyCode(k[1]))));
        }
        assertEquals(32, call("toActionBits", call("keyMask", GameDriver.LSK)));
        assertEquals(64, call("toActionBits", call("keyMask", GameDriver.RSK)));
        // quick potion '1' and the skills '7' and '9' keep bits of their own, outside toActionBits
        int digits = call("keyMask", '1') | call("keyMask", '7') | call("keyMask", '9');
        // Only the OR of the three bits is checked, not which key owns which.
        assertEquals(0x2 | 0x80 | 0x200, digits);
        assertEquals(0, call("toActionBits", digits));
        // keys held together add up
        assertEquals(1 | 4 | 16, call("toActionBits", call("keyMask", '4') | call("keyMask", '2') | call("keyMask", '5')));
    }

    @Test
    public void aPressIsSeenOnceAndTheKeyStaysHeldUpToTheFrameOfItsRelease() throws Throwable {
        final GameCanvas c = GameDriver.start();
        final int right = call("keyMask", '6');
        final int up = call("keyMask", '2');
        // Running everything in one serial call keeps the game's own paint from taking keys
        // between the steps.
        onGameThread(() -> {
            // The first frame drains any input left over from before.
            frame();
            c.keyPressed('6');
            assertArrayEquals(new int[] {right, right}, frame());
            assertArrayEquals(new int[] {0, right}, frame());
            c.keyReleased('6');
            // A release shows one frame late: the key still counts as held in the frame where it
            // is released.
            assertArrayEquals(new int[] {0, right}, frame());
            assertArrayEquals(new int[] {0, 0}, frame());
            // a tap between two frames is still seen, for one frame
            c.keyPressed('6');
            c.keyReleased('6');
            assertArrayEquals(new int[] {right, right}, frame());
            assertArrayEquals(new int[] {0, 0}, frame());
            // released and pressed again before the next frame: the key stays held
            c.keyPressed('6');
            frame();
            c.keyReleased('6');
            c.keyPressed('6');
            // A release followed by a new press before the frame counts as a fresh press.
            assertArrayEquals(new int[] {right, right}, frame());
            assertArrayEquals(new int[] {0, right}, frame());
            c.keyPressed('2');
            assertArrayEquals(new int[] {up, right | up}, frame());
            c.keyReleased('6');
            c.keyReleased('2');
            frame();
            assertArrayEquals(new int[] {0, 0}, frame());
            // a release whose press was cleared away (clearKeys before a pay form) holds nothing
            c.keyPressed('6');
            // clearKeys drops the held key, so the later release has nothing to clear.
            call("clearKeys");
            c.keyReleased('6');
            frame();
            assertArrayEquals(new int[] {0, 0}, frame());
        });
    }

    /** One frame's input as paint takes it: {just pressed, held}. */
    private static int[] frame() throws Exception {
        // Held state is taken before just-pressed, the order paint takes them in.
        int held = call("takeKeyState");
        return new int[] {call("takeJustPressed"), held};
    }

    private static int call(String name, int... args) throws Exception {
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = Integer.valueOf(args[i]);
        }
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        Object result = m.invoke(GameDriver.canvas, values);
        // Void methods return null, which reads as 0 here.
        return result == null ? 0 : ((Integer) result).intValue();
    }

    interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps between two of the game's frames (paint runs on the same event thread). */
    private static void onGameThread(final Steps steps) throws Throwable {
        // A throw on the event thread would not reach JUnit, so it is kept here and rethrown on
        // the test thread.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
            try {
                steps.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        // Fails if the steps have not finished within 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
