import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * NPC 3 吴用 gives a collect quest (2: bring three 狼皮) and a kill quest (3: beat three 山贼). Fights on
 * 山前大道 progress both, the task list shows the counts, and each hand-in shows the task detail and pays its reward.
 */
public class QuestTest {
    static final int F = GameDriver.FIRE;

    @Test
    public void acceptProgressAndHandInAKillQuestAndACollectQuest() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
        PlayerState pl = (PlayerState) GameDriver.player();
        GameDriver.walkTo(120, 160);
        GameDriver.walkTo(120, 144);
        // Two rounds: each takes the first quest the list offers and confirms it.
        for (int i = 0; i < 2; i++) { // script 3, then the list: FIRE takes the first quest, FIRE confirms
            fireUntil(6);
            GameDriver.press(F);
            GameDriver.press(F);
        }
        // Quest ids alternate with a value that is 0 on acceptance and 1 once the goal is met, as
        // the later check shows.
        assertEquals("[2, 0, 3, 0]", pl.questList.toString());
        GameDriver.walkTo(120, 160);
        travel(GameDriver.LEFT, GameDriver.DOWN); // cell 3, opened by the quests: map 4
        int[] counts = (int[]) GameDriver.get("taskProgress");
        // At most 8 rounds, ending when counts[3] and the pelts both reach 3.
        for (int i = 0; i < 8 && (counts[3] < 3 || count(pl.itemPairs, 0) < 3); i++) {
            if (i > 0) { // maps 4 and 5 spawn anew on each visit
                GameDriver.walkTo(120, 160);
                // Odd rounds go up and even rounds go down, moving between maps 4 and 5 so the
                // enemies spawn again.
                door(i % 2 == 1 ? GameDriver.UP : GameDriver.DOWN);
            }
            clearMap(true);
        }
        GameDriver.press(GameDriver.LSK); // item menu, 任务
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(F);
        GameDriver.waitScreen(6, 2000);
        assertEquals("[2, 1, 3, 1]", pl.questList.toString());
        assertEquals("[收集狼皮, 3/3, 给吴用带来三张狼皮。]", GameDriver.get("labelStrings").toString());
        GameDriver.press(GameDriver.DOWN);
        assertEquals("[杀死山贼, 3/3, 在山前大道打败三个山贼后回报吴用。]", GameDriver.get("labelStrings").toString());
        GameDriver.press(GameDriver.RSK);
        GameDriver.press(GameDriver.RSK);
        GameDriver.walkTo(120, 160);
        // The loop may end on map 5. Its lower door returns to map 4 before the trip to the
        // village.
        if (GameDriver.get("loadedMapId").equals(Integer.valueOf(5))) {
            door(GameDriver.DOWN);
        }
        travel(GameDriver.DOWN, GameDriver.UP); // map 4's lower door, the world map, the village
        GameDriver.walkTo(120, 160);
        GameDriver.walkTo(120, 144);
        // Counted first, since more than three pelts may have dropped. The hand-in takes exactly
        // 3.
        int pelts = count(pl.itemPairs, 0);
        fireUntil(7); // hand-in script 34, then the task detail
        assertEquals("[获得金钱：150, 获得物品：回气散X2, 获得经验：40]", GameDriver.get("labelStrings").toString());
        GameDriver.press(F);
        assertEquals(150, pl.stats[9]);
        assertEquals(pelts - 3, count(pl.itemPairs, 0));
        assertEquals(2, count(pl.potionPairs, 2));
        int tokens = count(pl.itemPairs, 45); // a 山贼 may drop one too
        fireUntil(7); // hand-in script 35
        assertEquals("[获得金钱：100, 获得物品：礼券X1, 获得经验：60]", GameDriver.get("labelStrings").toString());
        GameDriver.press(F);
        // 150 from the first hand-in plus 100 from the second gives 250.
        assertEquals(250, pl.stats[9]);
        assertEquals(tokens + 1, count(pl.itemPairs, 45));
        assertEquals("[]", pl.questList.toString());
        int[] done = (int[]) GameDriver.get("taskDoneFlags");
        // Both quests are flagged done.
        assertEquals(2, done[2] + done[3]);
    }

    /** Beats every enemy of the map (by skill 2, '9', while MP lasts if asked, else by plain attacks) and picks up the drops. */
    static void clearMap(boolean skill) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
            Actor t = null, pl = GameDriver.player();
            for (Actor a : (Actor[]) GameDriver.get("enemies")) {
                // Ends on the first active enemy with stats[2] > 0. If none is alive, it ends on
                // the last active one, whose drop is then collected.
                t = a != null && a.active && (t == null || t.stats[2] == 0) ? a : t;
            }
            if (t == null) {
                return;
            } else if (t.stats[2] > 0 && skill && pl.stats[3] >= 80) {
                GameDriver.press('9');
            } else if (t.stats[2] > 0 && Math.abs(t.posX - pl.posX) <= 20 && Math.abs(t.posY - pl.posY) <= 20) {
                GameDriver.press(F);
            } else if (t.stats[2] > 0) {
                step(pl, t);
            } else if (t.dropShown) { // walk into the drop, from the side (maps 4 and 5 have no side doors)
                // Approaches the drop from 32 px toward the middle (x 120), so the walk never
                // crosses the map's top or bottom door.
                GameDriver.walkTo(t.posX + (t.posX < 120 ? 32 : -32), t.posY);
                GameDriver.walkTo(t.posX, t.posY);
            } else {
                GameDriver.frames(1);
            }
        }
        // The 30-second cap ran out with enemies still active.
        throw new AssertionError("enemies left");
    }

    /** One step of the hero towards an actor, along the longer distance. */
    static void step(Actor pl, Actor t) throws Exception {
        int dx = t.posX - pl.posX, dy = t.posY - pl.posY;
        // Moves on the longer axis; a tie moves vertically.
        GameDriver.hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT)
                : (dy > 0 ? GameDriver.DOWN : GameDriver.UP), 1);
    }

    /** Leaves by the door that leads to the world map, confirms, and enters the cell the key selects. */
    static void travel(int doorKey, int cellKey) throws Exception {
        door(doorKey);
        GameDriver.press(F);
        GameDriver.waitScreen(8, 5000);
        GameDriver.press(cellKey);
        GameDriver.press(F);
        GameDriver.waitScreen(5, 10000);
    }

    /** Holds a key until the map changes or the world-map question shows. */
    static void door(int key) throws Exception {
        Object map = GameDriver.get("loadedMapId");
        GameDriver.canvas.keyPressed(key);
        // Stops when the map id changes or actionQueue is set (the world-map question), or after
        // 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; GameDriver.get("loadedMapId").equals(map)
                && GameDriver.get("actionQueue") == null && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        GameDriver.canvas.keyReleased(key);
        GameDriver.waitScreen(5, 10000);
        GameDriver.frames(2);
    }

    static void fireUntil(int screen) throws Exception {
        // At most 20 presses. A wrong end screen shows up in the caller's next check.
        for (int n = 0; n < 20 && GameDriver.screen() != screen; n++) {
            GameDriver.press(F);
        }
    }

    static int count(Vector pairs, int id) {
        int i = 0;
        // Pairs hold an id and then its count, both as strings, so the scan steps by 2 and
        // compares ids as text. An absent id gives 0. For example, in [0, 2, 1, 1], id 1 has count
        // 1.
        while (i < pairs.size() && !pairs.elementAt(i).equals(String.valueOf(id))) {
            i += 2;
        }
        return i < pairs.size() ? Integer.parseInt((String) pairs.elementAt(i + 1)) : 0;
    }
}
