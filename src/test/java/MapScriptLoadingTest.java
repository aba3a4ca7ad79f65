import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** TileMap and loadScript on real maps and scripts (they need the running game's device and canvas). */
public class MapScriptLoadingTest {
    @Test
    public void mapsLoadTheirLayersRowByRowTheirSceneGroupsAndDrawAtTheCamera() throws Exception {
        // Only the device and canvas are needed; no game is started.
        GameDriver.start();
        TileMap map = new TileMap();
        map.load("4.m");
        // 15 tiles across (widthInTiles) and 20 down (heightInTiles), so layers[layer][0..19][0..14]
        assertEquals(15, map.widthInTiles);
        assertEquals(20, map.heightInTiles);
        // 20 rows of 16 px each gives 320 px.
        assertEquals(320, map.pixelHeight);
        assertEquals(20, map.layers[0].length);
        assertEquals(15, map.layers[0][0].length);
        // the logic layer bars spawning (3) round the arrival point of the left door (40,160), not across from it
        assertEquals(3, map.getTile(0, 10, 2));
        assertEquals(0, map.getTile(0, 2, 10));

        map.load("0.m");
        assertArrayEquals(new String[] {"npc.dat", "chest.dat", "door.dat"}, map.sceneFiles);
        // The record counts of the scene files, in sceneFiles order.
        assertEquals(9 + 2 + 4, map.sceneRecordCount);
        // Fields 5 to 9 of the first record.
        assertArrayEquals(new int[] {0, 120, 64, 1, 1}, Arrays.copyOfRange(map.sceneRecords[0], 5, 10));
        assertArrayEquals(new int[] {2, 8, 160, 102, 1}, Arrays.copyOfRange(map.sceneRecords[2], 10, 15));
        // the drawn layer, shifted by the negated camera (8, 0): the map's right edge ends 8 px early
        Image screen = Image.createImage(240, 320);
        map.offsetX = -8;
        map.drawLayer(screen.getGraphics(), map.layers.length - 1);
        // The reference ground colour is the pixel at (16, 0) of the village tile sheet.
        int ground = pixel(Image.createImage("/tVillage.png"), 16, 0);
        assertEquals(ground, pixel(screen, 0, 0));
        // 15 tiles of 16 px make 240 px; shifted left by 8, the last map column ends at x 231.
        assertEquals(ground, pixel(screen, 231, 319));
        // A mutable MIDP image starts white, so pixels past the map keep that colour.
        assertEquals(0xffffff, pixel(screen, 232, 0));

        map.load("39.m");
        // 480 / 16 gives 30 tiles each way.
        assertEquals(480, map.pixelWidth);
        assertEquals(480, map.pixelHeight);
    }

    @Test
    public void scriptLoadsItsNodesTextsAndDialogKinds() throws Exception {
        // at the title no script runs, so the canvas's script fields are free
        GameDriver.toTitle();
        loadScript(123);
        short[][] nodes = (short[][]) GameDriver.get("scriptNodes");
        assertEquals(4, nodes.length);
        assertArrayEquals(new short[] {0}, nodes[0]);
        assertArrayEquals(new short[] {1, 2, -1, 3, 1, 1, 4, 1, 1}, nodes[2]);
        assertArrayEquals(new short[] {2, 5}, nodes[3]);
        assertArrayEquals(new String[] {"\u9ad8\u4fc5\uff1a\u71d5\u9752\uff0c\u4f60\u7ec8\u4e8e\u6765\u4e86\uff01\u62a4\u536b\uff0c\u4e0a\uff01"},
                (String[]) GameDriver.get("scriptTexts"));
        // One speaker kind per text, stored as bytes.
        assertArrayEquals(new byte[] {107}, (byte[]) GameDriver.get("scriptTextSpeakers"));
        // kind -1 (the hero's name banner) is a signed byte
        loadScript(70);
        assertArrayEquals(new byte[] {-1}, (byte[]) GameDriver.get("scriptTextSpeakers"));
    }

    private static void loadScript(int id) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("loadScript", int.class);
        m.setAccessible(true);
        m.invoke(GameDriver.canvas, Integer.valueOf(id));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha, so colours compare as plain RGB.
        return rgb[0] & 0xffffff;
    }
}
