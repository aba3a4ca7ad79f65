import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The item menu (LSK in play). Use a potion and a timed buff, drop, equip a weapon and armour, the status page. */
public class InventoryTest {
    private static final int F = GameDriver.FIRE, LSK = GameDriver.LSK, RSK = GameDriver.RSK, DOWN = GameDriver.DOWN;

    @Test
    public void usePotionsDropEquipAndReadTheStatusPage() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
        PlayerState p = (PlayerState) GameDriver.player();
        // HP 40 plus the potion's 50 gives 90, later shown on the status page as 90 of 100.
        p.stats[1] = 40;
        p.addPotion(6, 1); // 虎骨酒: damage x2 for 30 s, buff icon 0
        p.addItem(2, 3); // 铁矿 x3
        p.addWeapon(1, 1); // 钢刀, level 2
        p.addArmor(3, 1); // 皮甲, level 2, body slot
        GameDriver.press(LSK, F, F, F); // 道具, 小还丹, 使用: HP +50
        assertEquals(5, GameDriver.screen());
        assertEquals(90, p.stats[1]);
        // Id, count pairs; the trailing 6, 1 is the buff potion added above.
        assertEquals("[0, 9, 5, 10, 6, 1]", p.potionPairs.toString());
        GameDriver.press(LSK, F, DOWN, DOWN, F, F); // 虎骨酒, 使用
        assertEquals(2, p.attackMultiplier);
        assertEquals("6 0", p.buffList.elementAt(0) + " " + p.buffList.elementAt(2)); // potion, icon
        assertTrue(Integer.parseInt(p.buffList.elementAt(1).toString()) > 27000); // ms left
        assertEquals("[0, 9, 5, 10]", p.potionPairs.toString());
        // Counts are stored as strings; frames(30) is about 2.25 s, well past the 1000 ms left.
        p.buffList.setElementAt("1000", 1); // the last second of the buff
        GameDriver.frames(30);
        assertEquals(1, p.attackMultiplier);
        assertTrue(p.buffList.isEmpty());
        GameDriver.press(LSK, DOWN, F, F, F, GameDriver.RIGHT, F); // 素材, 铁矿: the popup offers only 丢弃; drop 2
        assertEquals("[2, 1]", p.itemPairs.toString());
        GameDriver.press(RSK, DOWN, DOWN, F, F, F); // 装备, weapon slot: 钢刀 at level 1
        assertEquals("等级不够！", GameDriver.get("actionQueue").toString().replaceAll("[\\[\\]]", ""));
        assertEquals(0, p.equipSlots[0]);
        // Raising the level to the blade's level 2 lets the next equip pass the check that just
        // refused it.
        p.stats[0] = 2;
        GameDriver.press(F, F); // close the note, equip 钢刀
        assertEquals(14, GameDriver.screen());
        assertEquals("[0, -2, 1, -1]", p.weaponSlots.toString());
        assertEquals("weapon1.dat", p.overlayName);
        GameDriver.press(DOWN, F, F); // body slot: 皮甲
        assertEquals(6, p.equipSlots[1]);
        assertEquals("[0, -2, 1, -1, 2, -1, 3, -1]", p.armorSlots.toString());
        GameDriver.press(RSK, GameDriver.UP, F); // 状态
        assertEquals(15, GameDriver.screen());
        String status = GameDriver.get("labelStrings").toString();
        assertTrue(status, status.contains("等级: 2, 经验: 0/80, 生命: 90/100, 神力: 200/200"));
        assertTrue(status, status.contains("武器攻击: 10-15, 防具防御: 6"));
        // A quest hand-in takes the unequipped 朴刀 and 布衣 stored before the worn gear, whose
        // offsets move down with them.
        p.removeWeapon(0, 1);
        // Each removal takes the entry at index 0, so later entries shift forward.
        p.removeArmor(0, 1);
        assertEquals("[1, -1] [1, -1, 2, -1, 3, -1]", p.weaponSlots + " " + p.armorSlots);
        assertEquals("[0, 4, 0, 2]", java.util.Arrays.toString(p.equipSlots));
    }
}
