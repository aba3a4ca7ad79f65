import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/** The save-and-heal point writes the save; Continue restores stats, inventory and map. */
public class SaveContinueTest {
    /**
     * The state is changed, saved at the innkeeper, changed again, and then restored by Continue.
     * Only the saved part may come back.
     */
    @Test
    public void saveAtTheInnkeeperThenContinueFromTheTitle() throws Exception {
        GameDriver.toTitle();
        assertEquals(Boolean.FALSE, GameDriver.get("hasSaveGame"));
        GameDriver.newGame();
        PlayerState p = (PlayerState) GameDriver.player();
        // A state a new game does not have: hurt, 77 gold, 3 小还丹 used, 2 狼皮, 钢刀 bought and
        // equipped, quest 0 accepted with 2 wolves killed, so cell 3 is open.
        p.stats[1] = 20;
        p.stats[3] = 40;
        p.stats[9] = 77;
        // Element 1 is the first potion's count: 10 at the start, so 7 means 3 used.
        p.potionPairs.setElementAt("7", 1);
        p.itemPairs.addElement("0");
        p.itemPairs.addElement("2");
        p.weaponSlots.addElement("1");
        p.weaponSlots.addElement("-2");
        p.equipWeapon(2);
        int[] quests = (int[]) GameDriver.get("taskDoneFlags");
        int[] kills = (int[]) GameDriver.get("taskProgress");
        int[] cells = (int[]) GameDriver.get("cellUnlockFlags");
        quests[0] = 1;
        kills[0] = 2;
        cells[3] = 1;

        // The innkeeper (NPC 2 at (184,64)), reached by the lane x = 152.
        GameDriver.walkTo(152, 80);
        GameDriver.walkTo(184, 80);
        // Up to 8 FIREs, until the save message shows in actionQueue.
        for (int i = 0; i < 8 && GameDriver.get("actionQueue") == null; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals("\u8fdb\u5ea6\u4fdd\u5b58\u5b8c\u6bd5\uff01", ((Vector) GameDriver.get("actionQueue")).elementAt(0));
        assertEquals(100, p.stats[1]);
        assertEquals(200, p.stats[3]);
        GameDriver.press(GameDriver.FIRE);
        // The clone is taken after the heal, so it is the saved stats.
        int[] saved = (int[]) p.stats.clone();
        // Progress after the save is lost on Continue.
        p.stats[9] = 500;
        cells[4] = 1;

        // Pause menu → 返回主菜单 (the last item), then 继续游戏.
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(9, 2000);
        // UP from item 0 moves to the last item.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(4, 10000);
        assertEquals(Boolean.TRUE, GameDriver.get("hasSaveGame"));
        // Title item 1 is Continue.
        GameDriver.select(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(5, 10000);

        PlayerState q = (PlayerState) GameDriver.player();
        assertArrayEquals(saved, q.stats);
        assertEquals(p.potionPairs, q.potionPairs);
        assertEquals(p.itemPairs, q.itemPairs);
        assertEquals(p.weaponSlots, q.weaponSlots);
        assertEquals(p.armorSlots, q.armorSlots);
        assertArrayEquals(p.equipSlots, q.equipSlots);
        // Equip index 2 is the pair added above, weapon id 1, so its overlay has to come back too.
        assertEquals("weapon1.dat", q.overlayName);
        assertArrayEquals(quests, (int[]) GameDriver.get("taskDoneFlags"));
        assertArrayEquals(kills, (int[]) GameDriver.get("taskProgress"));
        int[] open = (int[]) GameDriver.get("cellUnlockFlags");
        assertEquals(1, open[3]);
        assertEquals(0, open[4]);
        // The save puts the player back at the village start, not at the innkeeper.
        assertEquals(0, ((Integer) GameDriver.get("targetMapId")).intValue());
        assertEquals(40, q.posX);
        assertEquals(160, q.posY);
    }

    /** Records are addressed by id: a write past the end pads with empty records, which read as absent. */
    @Test
    public void recordStoreWrapperPadsAndReadsPaddingAndMissingRecordsAsNull() throws Exception {
        // The record store needs the emulator started.
        GameDriver.start();
        RecordStoreWrapper store = RecordStoreWrapper.open("padding");
        store.writeRecord(3, new byte[] {3});
        assertNull(store.readRecord(1));
        assertNull(store.readRecord(2));
        assertArrayEquals(new byte[] {3}, store.readRecord(3));
        assertNull(store.readRecord(4));
        store.writeRecord(2, new byte[] {2});
        assertArrayEquals(new byte[] {2}, store.readRecord(2));
        // Next id 4: the write to id 2 filled the padding record instead of adding a new one.
        assertEquals(4, store.store.getNextRecordID());
        store.close();
    }
}
