import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Leave the village by its door, choose an open cell, enter its map, walk between its maps, the node map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest {
    private static int intField(String name) throws Exception {
        return ((Integer) GameDriver.get(name)).intValue();
    }

    @Test
    public void a_leaveTheVillageEnterAnOpenCellWalkItsMapsAndSeeTheNodeMap() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
        // Accept quest 0 at NPC 1 (宋江): it opens cell 3.
        GameDriver.walkTo(152, 160);
        GameDriver.walkTo(152, 80);
        GameDriver.walkTo(120, 80);
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.walkTo(152, 80);
        GameDriver.walkTo(152, 160);
        QuestTest.door(GameDriver.LEFT); // the village's left door asks "前往大地图？"
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(8, 3000);
        int[] open = (int[]) GameDriver.get("cellUnlockFlags");
        assertEquals(1, open[0]);
        assertEquals(1, open[3]);
        // DOWN moves the selection to cell 3, which is stored as the player's stage.
        GameDriver.press(GameDriver.DOWN); // selection moves to cell 3, the nearest open cell below
        assertEquals(3, ((PlayerState) GameDriver.player()).stage);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(5, 5000);
        assertEquals(4, intField("targetMapId")); // row 0 of cell 3 is map 4
        assertEquals(120, GameDriver.player().posX); // at its world-map door (bottom)
        assertEquals(280, GameDriver.player().posY);

        QuestTest.door(GameDriver.UP); // map 4's top door leads to row 1, map 5
        GameDriver.waitScreen(5, 5000);
        assertEquals(1, intField("currentNodeIndex"));
        assertEquals(5, intField("targetMapId"));

        GameDriver.press(GameDriver.RSK); // pause menu → 迷宫地图: the node map of cell 3
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(21, 2000);
        // The node map positions for the five rows of cell 3.
        assertArrayEquals(new int[][] {{106, 202}, {106, 154}, {106, 106}, {154, 106}, {154, 58}},
                (int[][]) GameDriver.get("nodeMapPositions"));
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(9, 2000);
    }

    /** Every cell a quest can open has a loadable map for each row of its adjacency table, its four doors last, on their edges. */
    @Test
    public void b_everyOpenableCellHasItsMapsAndDoors() throws Exception {
        int[][] quests = (int[][]) GameDriver.get("taskTable");
        PlayerState player = (PlayerState) GameDriver.player();
        int stage = player.stage;
        Method table = GameCanvas.class.getDeclaredMethod("getAdjacencyTable");
        table.setAccessible(true);
        // Twelve cells. Cell 0 is open from the start.
        boolean[] openable = new boolean[12];
        openable[0] = true;
        for (int q = 0; q < quests.length; q++) {
            // Columns 9 and 10 of a quest row hold the cells it opens; a negative value opens
            // none.
            for (int c = 9; c <= 10; c++) {
                if (quests[q][c] >= 0) {
                    openable[quests[q][c]] = true;
                }
            }
        }
        try {
            for (int cell = 0; cell < openable.length; cell++) {
                if (!openable[cell]) {
                    continue;
                }
                // getAdjacencyTable uses player.stage, so stage is set for each cell and restored
                // in finally.
                player.stage = cell;
                byte[][] rows = (byte[][]) table.invoke(GameDriver.canvas);
                for (int r = 0; r < rows.length; r++) {
                    TileMap map = new TileMap();
                    // The first byte of a row is the map id, loaded as "<id>.m".
                    map.load(rows[r][0] + ".m");
                    String at = "cell " + cell + " map " + rows[r][0];
                    int last = map.sceneFiles.length - 1;
                    assertEquals(at, "door.dat", map.sceneFiles[last]);
                    int[] d = map.sceneRecords[last];
                    // Four door records of five ints: each door's own index comes first, and 102
                    // is fourth.
                    assertEquals(at, 20, d.length);
                    for (int k = 0; k < 4; k++) {
                        assertEquals(at, k, d[k * 5]);
                        assertEquals(at, 102, d[k * 5 + 3]);
                    }
                    // Door 0's y (index 2) lies in the first tile row and door 1's (index 7) in
                    // the last. Doors 2 and 3 are checked the same way by x.
                    assertTrue(at, d[2] < map.tileHeight && d[7] > map.pixelHeight - map.tileHeight);
                    assertTrue(at, d[11] < map.tileWidth && d[16] > map.pixelWidth - map.tileWidth);
                    map.unload();
                }
            }
        } finally {
            player.stage = stage;
        }
    }
}
