import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bosses: a quest's map (the stage trigger) brings its boss, the boss fights by its kind, its defeat runs its
 * script. Quests, stats and world-map cells are set directly; walks and fights run through the game. The tests share
 * one game in name order: the first talks to NPC 5, whose offer the later quests (done, not handed in) would change.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
    /**
     * '9' is the key code of the 9 key, used for the screen-wide skill in the ice test.
     */
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            FIRE = GameDriver.FIRE, SKILL2 = '9';

    @Test
    public void boss224ComesWithItsQuestFleesAfterItsHitsAndItsDefeatRunsItsScript() throws Exception {
        // No cell and no quest: this only starts the game if needed and raises stats 1 to 4.
        enter(0, -1);
        PlayerState p = (PlayerState) GameDriver.player();
        p.stats[14] = 1; // the paid chapter quest 16 asks for
        GameDriver.walkTo(184, 144); // along the lane y = 160, then up to NPC 5
        for (int i = 0; i < 5 && GameDriver.screen() != 6; i++) {
            GameDriver.press(FIRE); // NPC 5: script 5, then his quest list
        }
        GameDriver.press(DOWN); // quest 16, second in the list
        GameDriver.press(FIRE);
        GameDriver.press(FIRE); // "确定接受此任务？"
        assertTrue(p.questList.contains("16"));
        enter(6, -1);
        walk(RIGHT, 77, UP, 81, UP, 82);
        final Enemy boss = (Enemy) enemies()[0];
        assertEquals(224, boss.typeId);
        assertTrue(Math.abs(boss.posX - 120) + Math.abs(boss.posY - 160) < 30); // at the map centre
        assertEquals(2, ((Vector) GameDriver.get("actors")).size()); // the doors are gone: player and boss
        p.stats[5] = 5; // weak blows: it takes its 13 hits (hitLimit at full HP) and lives
        fight(FIRE, () -> boss.escapesLeft > 0);
        assertTrue(boss.stats[2] > 0 && boss.escapesLeft >= 5);
        // At most 30 frames for the boss to return in state 10.
        for (int i = 0; i < 30 && boss.state != 10; i++) {
            GameDriver.frames(1); // it vanishes (state 11, no blow lands) ...
        }
        assertEquals(10, boss.state); // ... and comes back stunned, 80 px beyond the player's reach
        assertTrue(Math.abs(boss.posX - p.posX) >= 100);
        p.stats[5] = 1000;
        fight(FIRE, () -> GameDriver.screen() == 25);
        endScript(124);
        assertEquals("1", p.questList.elementAt(p.questList.indexOf("16") + 1)); // the kill counted
    }

    @Test
    public void boss225SplitsWhenHitAndItsLastCopyRunsTheMazeScript() throws Exception {
        enter(11, 33);
        walk(UP, 60, UP, 61);
        final Actor[] e = enemies();
        // Only the first of the four copies is active at the start.
        assertTrue(e.length == 4 && e[0].active && !e[1].active && !e[2].active && !e[3].active);
        GameDriver.player().stats[5] = 40; // any blow takes it under 80% of its 200 HP, none kills it
        // stats[2] is the enemy's HP; the fight stops at the first blow that lands.
        fight(FIRE, () -> e[0].stats[2] < 200);
        GameDriver.frames(3);
        assertTrue(e[1].active && e[0].stats[2] < 80); // the first hidden copy steps out with half the HP
        assertEquals(e[0].stats[2], e[1].stats[2]);
        GameDriver.player().stats[5] = 1000;
        fight(FIRE, () -> GameDriver.screen() == 25);
        endScript(129); // 125 on map 59
    }

    @Test
    public void boss226TakesNoPlainBlowsUntilTheScreenWideSkillBreaksItsIce() throws Exception {
        enter(11, 34);
        walk(UP, 60, UP, 61);
        final Enemy ice = (Enemy) enemies()[0];
        final int[] n = {0};
        // About forty steps of plain attacks; the HP check after them shows none hurt the boss.
        fight(FIRE, () -> ++n[0] > 40);
        assertEquals(200, ice.stats[2]);
        fight(SKILL2, () -> ice.stats[2] < 200);
        assertTrue(ice.state == 23 || ice.state == 19);
        GameDriver.player().stats[5] = 1000;
        fight(SKILL2, () -> GameDriver.screen() == 25);
        endScript(126);
    }

    @Test
    public void boss227GuardsFlankHimAndFallWithHim() throws Exception {
        enter(7, 20);
        walk(UP, 36, LEFT, 37, UP, 38, UP, 39);
        assertEquals(1, ((Vector) GameDriver.get("actors")).size()); // the doors are gone while quest 20 is open
        GameDriver.walkTo(120, 200);
        GameDriver.hold(UP, 3); // into the hotspot: script 123 brings 227 and his two guards
        GameDriver.waitScreen(25, 3000);
        pages();
        final Actor[] e = enemies();
        assertEquals(227, ((Enemy) e[0]).typeId);
        GameDriver.walkTo(240, 440); // out of the guards' reach, so they keep to their posts beside him
        for (int i = 0; i < 30; i++) {
            GameDriver.frames(3);
            assertTrue(e[2].posX < e[0].posX && e[0].posX < e[1].posX); // the variant guard holds the left side
        }
        fight(FIRE, () -> e[0].stats[2] == 0);
        // Both guards must already be in state 4 when the boss's HP reaches 0.
        assertTrue(e[1].state == 4 && e[2].state == 4);
        GameDriver.waitScreen(25, 5000);
        endScript(127);
    }

    @Test
    public void everyEnemyBlowReachesAsFarAsItsAttackRange() throws Exception {
        // Only makes sure a game runs, so the enemy table can be read from it.
        enter(-1, -1);
        int[][] t0 = (int[][]) GameDriver.get("enemyTable");
        // Ids 200 to 228 use rows 0 to 28 of enemyTable.
        for (int id = 200; id <= 228; id++) {
            Enemy e = new Enemy();
            e.load(id, 1, t0[id - 200]);
            int reach = 0;
            for (short[][] group : e.animData.hitBoxes) {
                for (short[] b : group) {
                    // b[0] + b[2] is taken as how far a box reaches; 10 and 30 give 40.
                    reach = Math.max(reach, b[0] + b[2]);
                }
            }
            e.unload();
            // With stats[8] of 20 and stats[10] of 15, some box must reach 35.
            assertTrue(id + " reaches " + reach, reach >= e.stats[8] + e.stats[10]); // t0 cols 8-11: the range
        }
    }

    /** Walks up to the first living enemy and presses key beside it, until done (at most 300 steps). */
    static void fight(int key, Callable<Boolean> until) throws Exception {
        Actor p = GameDriver.player();
        for (int i = 0; i < 300 && !until.call(); i++) {
            Actor t = null;
            for (Actor a : enemies()) {
                // Keeps the first active enemy that still has HP.
                t = t == null && a.active && a.stats[2] > 0 ? a : t;
            }
            // Moves and attacks only on screen 5; elsewhere, or with no living enemy, one frame
            // passes.
            if (t == null || GameDriver.screen() != 5) {
                GameDriver.frames(1);
            } else if (Math.abs(t.posY - p.posY) > 24) {
                GameDriver.hold(t.posY > p.posY ? DOWN : UP, 1);
            } else if (Math.abs(t.posX - p.posX) > 24) {
                GameDriver.hold(t.posX > p.posX ? RIGHT : LEFT, 1);
            } else {
                GameDriver.press(key);
            }
        }
        Actor e = enemies()[0];
        assertTrue("boss state " + e.state + ", HP " + e.stats[2] + ", player MP " + p.stats[3], until.call());
    }

    /** The boss's script plays on screen 25; its page ends in the world map. */
    static void endScript(int id) throws Exception {
        assertEquals(id, ((Integer) GameDriver.get("currentScriptId")).intValue());
        pages();
        // Screen 8 is the world map.
        GameDriver.waitScreen(8, 5000);
    }

    static void pages() throws Exception {
        // At most five presses to page through the script.
        for (int i = 0; i < 5 && GameDriver.screen() == 25; i++) {
            GameDriver.press(FIRE);
        }
    }

    static Actor[] enemies() throws Exception {
        return (Actor[]) GameDriver.get("enemies");
    }

    /**
     * Starts a new game if none runs, accepts quest q (as acceptTask does; -1 none) and enters world-map cell c
     * (-1 none; 0, the village, also when already there) from the village or the world map.
     */
    static void enter(int c, int q) throws Exception {
        if (GameDriver.canvas == null) {
            GameDriver.toTitle();
            GameDriver.newGame();
        }
        PlayerState p = (PlayerState) GameDriver.player();
        // HP and MP are among stats 1 to 4, set to 9999 so the player survives these fights.
        p.stats[1] = p.stats[2] = p.stats[3] = p.stats[4] = 9999;
        if (q >= 0) {
            p.questList.addElement(String.valueOf(q));
            // Quest entries are (id, count) string pairs, the count starting at "0".
            p.questList.addElement("0");
            ((int[]) GameDriver.get("taskProgress"))[q] = 0;
        }
        // && binds tighter than ||: returns for c < 0, or for c 0 when the village map is already
        // loaded on screen 5.
        if (c < 0 || c == 0 && GameDriver.screen() == 5 && ((Integer) GameDriver.get("loadedMapId")) == 0) {
            return;
        }
        // From the map view (screen 5), the village's left door is taken to reach the world map.
        if (GameDriver.screen() == 5) { // the village's left door leads to the world map
            GameDriver.walkTo(40, 160);
            GameDriver.hold(LEFT, 8);
            GameDriver.press(FIRE);
            GameDriver.waitScreen(8, 5000);
        }
        // stage picks the cell, and FIRE on the world map enters it.
        p.stage = c;
        GameDriver.press(FIRE);
        GameDriver.waitScreen(5, 10000);
    }

    /** For each (key, map): walks to the middle of that edge and through its door into the map. */
    static void walk(int... steps) throws Exception {
        Actor p = GameDriver.player();
        for (int i = 0; i < steps.length; i += 2) {
            TileMap map = (TileMap) GameDriver.get("map");
            boolean v = steps[i] == UP || steps[i] == DOWN;
            // Up and down doors are at the middle of the width, left and right doors at the middle
            // of the height.
            GameDriver.walkTo(v ? map.pixelWidth / 2 : p.posX, v ? p.posY : map.pixelHeight / 2);
            // The key is held until the screen leaves 5, at most 800 waits of 10 ms, then
            // released.
            GameDriver.canvas.keyPressed(steps[i]);
            for (int k = 0; k < 800 && GameDriver.screen() == 5; k++) {
                Thread.sleep(10);
            }
            GameDriver.canvas.keyReleased(steps[i]);
            GameDriver.waitScreen(5, 10000);
            // Each step must land on the expected map id.
            assertEquals(steps[i + 1], ((Integer) GameDriver.get("loadedMapId")).intValue());
        }
    }
}
