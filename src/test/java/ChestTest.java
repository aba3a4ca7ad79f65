import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village chest gives its reward; the locked chest asks for the unlock skill (unpaid, stays locked). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChestTest {
    /** The scene sprite the player touches (the game's touchedObjectIndex). */
    private static Actor touched() throws Exception {
        // Looked up on every call, so it follows whichever scene sprite the player touches at that
        // moment.
        return (Actor) ((Vector) GameDriver.get("actors")).elementAt(((Integer) GameDriver.get("touchedObjectIndex")).intValue());
    }

    /** Number of items and potions the player carries. */
    private static int carried() throws Exception {
        PlayerState p = (PlayerState) GameDriver.player();
        int n = 0;
        // The list alternates id and count, so only the odd slots are added up; e.g. [2, 1] counts
        // one item.
        for (int i = 1; i < p.itemPairs.size(); i += 2) {
            n += Integer.parseInt(p.itemPairs.elementAt(i).toString());
        }
        for (int i = 1; i < p.potionPairs.size(); i += 2) {
            n += Integer.parseInt(p.potionPairs.elementAt(i).toString());
        }
        return n;
    }

    /** Talks to the locked chest: script 70's page, then the pay form for 开锁技能, answered yes, OK and the given last command. */
    private static void askToUnlock(String last) throws Exception {
        // Stops as soon as the canvas leaves the screen, which is when the pay form shows, and
        // never presses more than 4 times.
        for (int i = 0; i < 4 && GameDriver.current() == GameDriver.canvas; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        SmsPayScreen pay = (SmsPayScreen) GameDriver.get("smsSender");
        for (String name : new String[] {"yesCommand", "okCommand", last}) {
            // The commands are sent straight to the pay screen's listener, with the form that is
            // current as the source.
            pay.commandAction((Command) GameDriver.get(pay, name), (Displayable) GameDriver.current());
        }
        GameDriver.frames(3);
        assertSame(GameDriver.canvas, GameDriver.current());
    }

    @Test
    public void a_chestGivesItsRewardLockedChestStaysLockedUnpaid() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
        GameDriver.walkTo(192, 160);
        GameDriver.walkTo(192, 192);
        assertEquals(100, ((Integer) GameDriver.get("touchedObjectType")).intValue());
        assertEquals(0, touched().state);
        int before = carried();
        Vector messages = (Vector) GameDriver.get(GameCanvas.class, "messageQueue");
        messages.removeAllElements();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, touched().state); // opened
        String said = messages.elementAt(0).toString();
        int after = carried();
        // The chest gives at most one item, and only when the first message starts with 获得.
        assertEquals(said.startsWith("获得") ? before + 1 : before, after); // 30% of chests hold "啥都没有！"
        GameDriver.press(GameDriver.FIRE); // an open chest gives nothing more
        assertEquals(after, carried());

        GameDriver.walkTo(192, 288);
        assertEquals(101, ((Integer) GameDriver.get("touchedObjectType")).intValue());
        // Each ask at the pay form adds exactly one send attempt.
        int attempts = SmsSender.attempts;
        askToUnlock("backCommand");
        assertEquals(attempts + 1, SmsSender.attempts);
        assertEquals(0, GameDriver.player().stats[13]);
        assertEquals(4, touched().state); // still locked (3 is opened)
        // After the form is dismissed, the game must settle back into play (screen 5).
        GameDriver.frames(2);
        assertEquals(5, GameDriver.screen());
    }

    /** With the skill paid for, the touched locked chest opens and always gives its reward. */
    @Test
    public void b_paidUnlockSkillOpensTheLockedChest() throws Exception {
        // Relies on test a having run first in this JVM, with the player still touching the locked
        // chest.
        int before = carried();
        // Unlike test a, the pay form's sends are reported this time, and stats[13] becomes 1
        // after the ask.
        SmsSender.reportSends(2);
        askToUnlock("continueCommand");
        assertEquals(1, GameDriver.player().stats[13]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, touched().state);
        assertEquals(before + 1, carried());
    }
}
