import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New Game loads, plays the intro script and leaves the player walking in the village. */
public class NewGameTest {
    /**
     * Runs the new-game path from the title to free walking, checks the intro script and the start
     * tile, then checks that walking down stops on the solid tile.
     */
    @Test
    public void newGameLoadsPlaysTheIntroAndWalksUpToTheSolidTile() throws Exception {
        GameDriver.toTitle();
        // FIRE is pressed and released as two separate steps, so the key is still held while the
        // game switches to screen 0.
        GameDriver.canvas.keyPressed(GameDriver.FIRE);
        GameDriver.waitScreen(0, 2000);
        GameDriver.canvas.keyReleased(GameDriver.FIRE);
        GameDriver.waitScreen(25, 20000);
        assertEquals(122, ((Integer) GameDriver.get("currentScriptId")).intValue());
        int pages = 0;
        // Pages through the intro with at most ten presses. A script that never ends then fails at
        // the wait below instead of looping here.
        while (GameDriver.screen() == 25 && pages++ < 10) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitScreen(5, 5000);
        assertEquals(0, ((Integer) GameDriver.get("targetMapId")).intValue());
        assertEquals("/s/village.mid", GameDriver.get("currentMusicPath"));
        Actor p = GameDriver.player();
        assertEquals(40, p.posX);
        assertEquals(160, p.posY);

        // Walking down from the start stops with the hero's box flush on the solid tile (y 208..223);
        // walking right from there goes on.
        GameDriver.canvas.keyPressed(GameDriver.DOWN);
        // Polls in real time, not in frames. The loop stops once y reaches 200 or after 8 seconds.
        for (long end = System.currentTimeMillis() + 8000; p.posY < 200 && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        // Eight more frames with DOWN held show that y 200 is a hard stop and not a position the
        // hero was passing through.
        GameDriver.frames(8);
        GameDriver.canvas.keyReleased(GameDriver.DOWN);
        GameDriver.frames(2);
        assertEquals(40, p.posX);
        assertEquals(200, p.posY);
        GameDriver.hold(GameDriver.RIGHT, 4);
        assertTrue(p.posX > 40);
    }
}
