/*
 * Walks the title menu through the shared GameDriver, waiting for each screen number after a
 * press. Sound is toggled in settings and checked in the options record; the help and about pages
 * are read through page(); exit must leave the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title menu's settings, help and about pages, and exit. */
public class TitleMenuTest {
    @Test
    public void soundIsToggledAndKeptHelpAndAboutShowTheirPagesExitLeavesTheGame() throws Exception {
        GameDriver.toTitle();
        SoundPlayer sound = (SoundPlayer) GameDriver.get("soundPlayer");
        assertTrue(sound.enabled);

        GameDriver.select(2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(18, 2000);
        // LEFT flips the flag at once, before FIRE confirms.
        GameDriver.press(GameDriver.LEFT);
        assertFalse(sound.enabled);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(4, 2000);
        RecordStoreWrapper store = RecordStoreWrapper.open("WM_0_0_1");
        byte[] options = store.readRecord(1);
        store.close();
        // Byte 0 of record 1 holds the sound setting, 0 once sound is off.
        assertEquals(0, options[0]);

        GameDriver.select(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(19, 2000);
        assertTrue(page().startsWith("\u6e38\u620f\u7b80\u4ecb"));
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(4, 2000);

        GameDriver.select(4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(19, 2000);
        // The whole page is the failure message, so a miss shows what was drawn.
        assertTrue(page(), page().contains("1.0.0"));
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(4, 2000);

        GameDriver.select(5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(4);
        // Four frames let the exit run; afterwards the emulator's current MIDlet is no longer the
        // game's.
        assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }

    private static String page() throws Exception {
        // Joins each label line with a newline so startsWith and contains test the page as one
        // string.
        Vector lines = (Vector) GameDriver.get("labelStrings");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i)).append('\n');
        }
        return text.toString();
    }
}
