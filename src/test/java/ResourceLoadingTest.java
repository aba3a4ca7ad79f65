import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The loaders that need no running game, on the real resources: /d.dat, and a .dat animation played by a cursor. */
public class ResourceLoadingTest {
    @Test
    public void dataFileReadsItsNineRaggedTablesThenTheNamesToItsEnd() throws Exception {
        DataTableReader r = DataTableReader.open("/d.dat");
        // Reads the nine tables and then the names from the same stream, in that order.
        r.readTables(r.stream, 9);
        String[] names = r.readStrings(0);
        // -1 shows the names run to the very end of the file.
        assertEquals(-1, r.stream.read());
        r.close();
        int[][][] t = r.tables;
        assertEquals(9, t.length);
        // t0 row 0 = enemy 200: its name, and its attack box (x, y, w, h in columns 8..11) with a negative y
        int[] wolf = t[0][0];
        assertEquals("\u91ce\u72fc", names[wolf[0]]);
        // copyOfRange(8, 12) takes columns 8 to 11.
        assertArrayEquals(new int[] {4, -10, 20, 20}, Arrays.copyOfRange(wolf, 8, 12));
        // rows differ in length: t1 holds a row per map id, t3 an empty row for NPC id 0
        assertEquals(83, t[1].length);
        assertArrayEquals(new int[] {0, 0}, t[1][0]);
        assertArrayEquals(new int[] {2, 3, 60, 0, 100, 2}, t[1][4]);
        assertEquals(0, t[3][0].length);
        assertEquals(36, t[6].length);
        assertEquals(21, t[6][35].length);
        assertArrayEquals(new int[] {3, 100, 0, 2, 1, 1}, t[8][0]);
        assertEquals("\u793c\u5238", names[t[5][45][0]]);
    }

    @Test
    public void heroAnimationLoadsItsSequencesGroupPartsAndHitBoxes() throws Exception {
        AnimationData hero = new AnimationData();
        hero.loadFromResource("/a/hero.dat");
        assertArrayEquals(new String[] {"hero.png", "heroHurt.png", "heroFx.png"}, hero.imagePaths);
        assertEquals(9, hero.frameCounts.length);
        // skill 1 (sequence 7) hits in 64x64 on its middle frame
        int hit = hero.getFrameGroup(7, 1);
        assertArrayEquals(new int[] {-8, -8, 16, 16}, hero.getGroupBounds(hit));
        assertEquals(1, hero.getBoxCount(hit));
        assertArrayEquals(new int[] {-32, -32, 64, 64}, hero.getBox(hit, 0));
        // the level-up group draws two parts (frame, flags, dx, dy): the hero and a 24x4 flash of heroFx.png above it
        short[] parts = hero.partTable[hero.getFrameGroup(6, 0)];
        // Four shorts per part: the first part is 0..3 and the second is 4..7, whose first value
        // (parts[4]) is the region read below.
        assertArrayEquals(new short[] {0, 0, -8, -8}, Arrays.copyOfRange(parts, 0, 4));
        assertArrayEquals(new short[] {0, -12, -14}, Arrays.copyOfRange(parts, 5, 8));
        // Five shorts per region, so the region parts[4] starts at parts[4] × 5. Its last value,
        // 2, is image index 2, heroFx.png.
        assertArrayEquals(new short[] {0, 0, 24, 4, 2}, Arrays.copyOfRange(hero.imageRegions, parts[4] * 5, parts[4] * 5 + 5));
    }

    @Test
    public void cursorHoldsEachFrameForItsDurationFlagsTheEndAndRestartsOnlyWhenForced() throws Exception {
        AnimationData hero = new AnimationData();
        hero.loadFromResource("/a/hero.dat");
        int dead1 = hero.getFrameGroup(5, 0);
        int dead2 = hero.getFrameGroup(5, 1);
        AnimationCursor c = new AnimationCursor();
        // the death sequence: dead1 for 4 ticks, dead2 for 8
        c.setAnimation(5, hero);
        // The state is group, sequence, frame index, ticks in the frame, and the end flag.
        assertArrayEquals(new int[] {dead1, 5, 0, 0, 0}, c.state);
        advance(c, hero, 2);
        // Setting the same sequence again keeps the 2 ticks counted so far.
        c.setAnimation(5, hero);
        assertArrayEquals(new int[] {dead1, 5, 0, 2, 0}, c.state);
        advance(c, hero, 1);
        assertEquals(dead1, c.state[0]);
        advance(c, hero, 1);
        // After 4 ticks on dead1, the cursor moves to dead2 with its tick count reset.
        assertArrayEquals(new int[] {dead2, 5, 1, 0, 0}, c.state);
        advance(c, hero, 7);
        assertEquals(0, c.state[4]);
        advance(c, hero, 1);
        // 8 ticks on dead2 wrap back to dead1 with the end flag set.
        assertArrayEquals(new int[] {dead1, 5, 0, 0, 1}, c.state);
        // the end stays flagged while the same sequence is set again, until -1 forces a restart
        advance(c, hero, 1);
        c.setAnimation(5, hero);
        assertArrayEquals(new int[] {dead1, 5, 0, 1, 1}, c.state);
        // A sequence of -1 makes the next setAnimation of 5 count as new, which resets the frame,
        // the ticks and the flag.
        c.state[1] = -1;
        c.setAnimation(5, hero);
        assertArrayEquals(new int[] {dead1, 5, 0, 0, 0}, c.state);
    }

    private static void advance(AnimationCursor c, AnimationData data, int n) {
        for (int i = 0; i < n; i++) {
            c.advance(data);
        }
    }
}
