import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * The pay screen. Each paid item a new game offers (double experience in the pause menu,
 * the chapter of quest 16 at NPC 5, the unlock skill at the locked chest, a weapon at NPC 17's
 * shop, the chapter of quest 26 at NPC 4 in cell 1) answers unpaid with the SmsSender stand-in,
 * offers to resend, and grants nothing. (The revive item is job 6's.)
 */
public class PayScreenTest {
    /**
     * Each decline below sends twice, once on 确定 and once on 重发: five items give the 10 attempts
     * checked at the end.
     */
    @Test
    public void doubleExpChaptersUnlockSkillAndWeaponStayUnpaid() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
        Actor p = GameDriver.player();

        // RSK, DOWN, DOWN, FIRE reaches pause item 2 (double experience). This relies on the
        // cursor starting at item 0.
        GameDriver.press(GameDriver.RSK);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        decline("双倍经验功能", "双倍经验");
        assertEquals(9, GameDriver.screen());
        GameDriver.press(GameDriver.RSK);

        GameDriver.walkTo(184, 160);
        GameDriver.walkTo(184, 144);
        // Talks to NPC 5 with up to six FIREs, stopping as soon as the screen leaves 5.
        for (int i = 0; i < 6 && GameDriver.screen() == 5; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitScreen(6, 2000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        decline("BOSS战斗", "新游戏章节");
        assertEquals(5, GameDriver.screen());

        GameDriver.walkTo(184, 160);
        GameDriver.walkTo(216, 160);
        GameDriver.walkTo(216, 288);
        GameDriver.walkTo(192, 288);
        // The chest's question replaces the canvas without a screen change, so the loop watches
        // the current displayable.
        for (int i = 0; i < 6 && GameDriver.current() == GameDriver.canvas; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        decline("开锁", "开锁技能");
        assertEquals(5, GameDriver.screen());
        assertFalse(((Boolean) GameDriver.get("gameEnding")).booleanValue());

        GameDriver.walkTo(216, 288);
        GameDriver.walkTo(216, 160);
        GameDriver.walkTo(88, 160);
        GameDriver.walkTo(88, 176); // NPC 17 below: script 17, then his weapon list
        QuestTest.fireUntil(17);
        GameDriver.press(GameDriver.LSK);
        decline("是否想要获得青龙刀", "青龙刀");
        assertEquals(17, GameDriver.screen());
        GameDriver.press(GameDriver.RSK);

        ((int[]) GameDriver.get("taskDoneFlags"))[0] = 1; // quest 0 done: the world map opens its cells 3 and 1
        GameDriver.walkTo(88, 160);
        QuestTest.travel(GameDriver.LEFT, GameDriver.UP); // cell 1, map 1
        GameDriver.walkTo(120, 136); // NPC 4 above: script 4, then his quest list
        QuestTest.fireUntil(6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        decline("大战高衙内", "新游戏章节");
        assertEquals(5, GameDriver.screen());

        // The sum of stats 12 to 15 is 0, so none of them was granted.
        assertEquals(0, p.stats[12] + p.stats[13] + p.stats[14] + p.stats[15]);
        assertTrue(((PlayerState) p).questList.isEmpty());
        assertFalse(((PlayerState) p).weaponSlots.contains("5"));
        // Five items, each sent on 确定 and again on 重发: 5 × 2 = 10.
        assertEquals(10, SmsSender.attempts);
    }

    /** 是 to the question, 确定: the send fails and a resend is offered; 重发 fails the same way; 返回游戏. */
    private static void decline(String question, String item) throws Exception {
        GameDriver.command(form(question, "是"), "是");
        GameDriver.command(form(item, "确定"), "确定");
        GameDriver.command(form("短信发送失败，是否重新发送?", "重发"), "重发");
        GameDriver.command(form("短信发送失败，是否重新发送?", "重发"), "返回游戏");
        // Up to 250 polls of 20 ms, about five seconds, for the canvas to return.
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
            // d != last is needed because the resend form repeats the same text. Without it, the
            // wait for the second 重发 would match the form just answered.
            if (d instanceof Form && d != last && ((StringItem) ((Form) d).get(0)).getText().contains(words)
                    && GameDriver.findCommand((Form) d, label) != null) {
                last = (Form) d;
                return last;
            }
        }
        throw new AssertionError("no form with " + words + " and " + label);
    }

    /**
     * The form matched last. It is kept across calls so that each wait needs a new Form object.
     */
    private static Form last;
}
