import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Job 13: the pay screen. Each paid item a new game offers (double experience in the pause menu,
 * the chapter of quest 16 at NPC 5, the unlock skill at the locked chest) answers unpaid with the
 * SmsSender stand-in, offers to resend, and grants nothing. (The revive item is job 6's.)
 */
public class PayScreenTest {
    @Test
    public void doubleExpChapterAndUnlockSkillStayUnpaid() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
        Actor p = GameDriver.player();

        GameDriver.press(GameDriver.RSK);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        decline("双倍经验");
        assertEquals(9, GameDriver.screen());
        GameDriver.press(GameDriver.RSK);

        GameDriver.walkTo(184, 160);
        GameDriver.walkTo(184, 144);
        for (int i = 0; i < 6 && GameDriver.screen() == 5; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitScreen(6, 2000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        decline("新游戏章节");
        assertEquals(5, GameDriver.screen());

        GameDriver.walkTo(184, 160);
        GameDriver.walkTo(216, 160);
        GameDriver.walkTo(216, 288);
        GameDriver.walkTo(192, 288);
        for (int i = 0; i < 6 && GameDriver.current() == GameDriver.canvas; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        decline("开锁技能");
        assertEquals(5, GameDriver.screen());
        assertFalse(((Boolean) GameDriver.get("gameEnding")).booleanValue());

        assertEquals(0, p.stats[12] + p.stats[13] + p.stats[14] + p.stats[15]);
        assertTrue(((PlayerState) p).skillList.isEmpty());
        assertEquals(6, SmsSender.attempts);
    }

    /** 是, 确定: the send fails and a resend is offered; 重发 fails the same way; 返回游戏. */
    private static void decline(String item) throws Exception {
        GameDriver.command(form("", "是"), "是");
        GameDriver.command(form(item, "确定"), "确定");
        GameDriver.command(form("短信发送失败，是否重新发送?", "重发"), "重发");
        GameDriver.command(form("短信发送失败，是否重新发送?", "重发"), "返回游戏");
        for (int i = 0; GameDriver.current() != GameDriver.canvas; i++) {
            assertTrue("still on the pay form", i < 250);
            Thread.sleep(20);
        }
        GameDriver.frames(3);
    }

    /** Waits for a new pay form whose text holds the words and which offers the command. */
    private static Form form(String words, String label) throws Exception {
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            Object d = GameDriver.current();
            if (d instanceof Form && d != last && ((StringItem) ((Form) d).get(0)).getText().contains(words)
                    && GameDriver.findCommand((Form) d, label) != null) {
                last = (Form) d;
                return last;
            }
        }
        throw new AssertionError("no form with " + words + " and " + label);
    }

    private static Form last;
}
