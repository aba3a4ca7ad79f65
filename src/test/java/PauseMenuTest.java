import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The pause menu (RSK in play): continue, maze map, double experience, settings, help, back to the title. */
public class PauseMenuTest {
    /**
     * Reads the game's pause-menu cursor field.
     */
    private static int index() throws Exception {
        return ((Integer) GameDriver.get("pauseMenuIndex")).intValue();
    }

    /** Moves the pause menu's cursor down to item i and chooses it. */
    private static void choose(int i) throws Exception {
        // Never ends if item i is unreachable. The calls here pass only 0 to 5.
        while (index() != i) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /** Answers the pay screen's form by its command held in field name. */
    private static void answer(String name) throws Exception {
        // The pay screen is the game's smsSender field. Its commands are read by field name and
        // fired straight at the current form, not sent as keys.
        SmsPayScreen pay = (SmsPayScreen) GameDriver.get("smsSender");
        Displayable form = (Displayable) GameDriver.current();
        assertTrue(form instanceof Form);
        pay.commandAction((Command) GameDriver.get(pay, name), form);
        GameDriver.frames(2);
    }

    @Test
    public void everyItemOfThePauseMenu() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(9, 2000);
        choose(0); // continue
        GameDriver.waitScreen(5, 2000);

        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(9, 2000);
        choose(1); // maze map: the village has no node map, the menu stays
        GameDriver.frames(2);
        assertEquals(9, GameDriver.screen());

        // Read first, so the check below demands exactly one send across the yes, ok and back
        // answers.
        int attempts = SmsSender.attempts;
        choose(2); // double experience: the pay form; sending fails, back to the game unpaid
        answer("yesCommand");
        answer("okCommand");
        answer("backCommand");
        assertSame(GameDriver.canvas, GameDriver.current());
        assertEquals(attempts + 1, SmsSender.attempts);
        // A failed send grants nothing, so stats[12] stays 0.
        assertEquals(0, GameDriver.player().stats[12]);
        assertEquals(9, GameDriver.screen());

        SoundPlayer sound = (SoundPlayer) GameDriver.get("soundPlayer");
        boolean on = sound.enabled;
        choose(3); // settings: toggle the sound, confirm, kept in the options record
        GameDriver.waitScreen(10, 2000);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(9, 2000);
        assertEquals(!on, sound.enabled);
        // Raw record 1 of the options store. Byte 0 is 1 with the sound on and 0 with it off, so
        // after the toggle it is the inverse of on.
        byte[] options = javax.microedition.rms.RecordStore.openRecordStore("WM_0_0_1", false).getRecord(1);
        assertEquals(on ? 0 : 1, options[0]);

        choose(4); // help, RSK back
        GameDriver.waitScreen(11, 2000);
        assertTrue(((java.util.Vector) GameDriver.get("labelStrings")).size() > 0);
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(9, 2000);

        choose(5); // back to the title
        GameDriver.waitScreen(4, 10000);
    }
}
