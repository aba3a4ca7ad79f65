import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Enemies spawn on 山前大道, hit the hero and are beaten by plain attacks for experience and drops (no
 * gold), and the hero levels up. His death offers the revive payment; unpaid, it ends in game over and the last save.
 */
public class BattleTest {
    static final int F = GameDriver.FIRE;

    @Test
    public void fightLevelUpDieAndGoBackToTheLastSave() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
        PlayerState pl = (PlayerState) GameDriver.player();
        GameDriver.walkTo(120, 160);
        GameDriver.walkTo(120, 144);
        QuestTest.fireUntil(6); // accept quest 2 of NPC 3, which opens cell 3
        GameDriver.press(F);
        GameDriver.press(F);
        GameDriver.walkTo(152, 144);
        GameDriver.walkTo(152, 80);
        GameDriver.walkTo(184, 80); // NPC 2 heals and saves
        // Up to 8 presses for the heal-and-save talk to put its message in actionQueue.
        for (int i = 0; i < 8 && GameDriver.get("actionQueue") == null; i++) {
            GameDriver.press(F);
        }
        assertEquals("[进度保存完毕！]", GameDriver.get("actionQueue").toString());
        GameDriver.press(F);
        GameDriver.walkTo(152, 160);
        QuestTest.travel(GameDriver.LEFT, GameDriver.DOWN); // map 4 of cell 3
        int exp = 0, kills = 0;
        // Stops once stats[0], the level, reaches 2, and after at most five maps.
        for (int i = 0; i < 5 && pl.stats[0] == 1; i++) {
            if (i > 0) {
                GameDriver.walkTo(120, 160);
                // Odd rounds take the up door, even rounds the down door.
                QuestTest.door(i % 2 == 1 ? GameDriver.UP : GameDriver.DOWN);
            }
            Actor[] enemies = (Actor[]) GameDriver.get("enemies");
            assertTrue(enemies.length >= 2);
            QuestTest.clearMap(false);
            for (int k = 0; k < enemies.length; k++) {
                assertEquals(0, enemies[k].stats[2]);
                exp += enemies[k].stats[5]; // wolves (level 1) and bandits (level 2) give all of it up to level 2
                kills++;
            }
        }
        assertEquals(2, pl.stats[0]);
        assertEquals(exp - 80, pl.stats[10]); // 80 to level 2, the rest carried over
        assertEquals(90, pl.stats[11]);
        assertEquals(105, pl.stats[2]);
        assertEquals(0, pl.stats[9]); // no gold from kills
        // Equipment drops are the armour pairs beyond the first three; item drops are the summed
        // counts at odd positions of itemPairs.
        int drops = pl.armorSlots.size() / 2 - 3;
        for (int i = 1; i < pl.itemPairs.size(); i += 2) {
            drops += Integer.parseInt((String) pl.itemPairs.elementAt(i));
        }
        assertEquals(kills, drops); // wolves and bandits always drop
        // Next map: stand by an enemy and take its blows, the second one with 1 HP left.
        GameDriver.walkTo(120, 160);
        QuestTest.door(pl.posY < 160 ? GameDriver.UP : GameDriver.DOWN);
        Actor enemy = ((Actor[]) GameDriver.get("enemies"))[0];
        int hp = pl.stats[1], taken = 0;
        long end = System.currentTimeMillis() + 20000;
        // Runs until the game leaves the canvas for the revive form, or for at most 20 seconds.
        while (GameDriver.current() == GameDriver.canvas && System.currentTimeMillis() < end) {
            if (Math.abs(enemy.posX - pl.posX) > 16 || Math.abs(enemy.posY - pl.posY) > 16) {
                QuestTest.step(pl, enemy);
            } else {
                GameDriver.frames(1);
            }
            if (taken == 0 && pl.stats[1] < hp) {
                taken = hp - pl.stats[1];
                // HP drops to 1 after the first blow, so the next blow kills.
                pl.stats[1] = 1;
            }
        }
        // attack - defence (5 at level 2) - three pieces of armour (1 each), tripled on a 2% roll
        int d = 0;
        for (Actor a : (Actor[]) GameDriver.get("enemies")) {
            // With an attack of 20, the accepted blow is 12, or 36 on the tripled roll.
            d = taken == a.stats[3] - 8 || taken == (a.stats[3] - 8) * 3 ? taken : d;
        }
        assertTrue("took " + taken, d > 0);
        assertEquals(0, pl.stats[1]);
        int sends = SmsSender.attempts;
        choose("是"); // the revive form (product 0)
        choose("确定");
        // Exactly one send is attempted for the revive purchase.
        assertEquals(sends + 1, SmsSender.attempts); // the stand-in bills nothing: the send fails
        choose("返回游戏");
        GameDriver.waitScreen(25, 2000); // script 128
        QuestTest.fireUntil(5);
        // Game over reloads the save made at NPC 2: map 0, level 1, no items, and quest 2 still
        // open with count 0.
        assertEquals(0, ((Integer) GameDriver.get("loadedMapId")).intValue());
        assertEquals(1, pl.stats[0]);
        assertEquals(0, pl.stats[10]);
        assertEquals(100, pl.stats[1]);
        assertEquals("[]", pl.itemPairs.toString());
        assertEquals("[2, 0]", pl.questList.toString());
    }

    /** Chooses a command of the form on show. */
    static void choose(String label) throws Exception {
        GameDriver.command((Displayable) GameDriver.current(), label);
        // Three frames let the game act on the command before the next step.
        GameDriver.frames(3);
    }
}
