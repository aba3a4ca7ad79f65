import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The village shops. Buy, sell and craft; too little gold is refused. Prices are from /d.dat: weapons, armor and recipes. */
public class ShopTest {
    private static final int F = GameDriver.FIRE, LSK = GameDriver.LSK, RSK = GameDriver.RSK, DOWN = GameDriver.DOWN;

    @Test
    public void buySellAndCraftAtTheThreeShops() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
        PlayerState p = (PlayerState) GameDriver.player();
        GameDriver.walkTo(152, 160); // down the free lane, then left along the row below the shopkeepers
        GameDriver.walkTo(152, 256);
        GameDriver.walkTo(64, 256);
        talk(); // 铁匠: 购买武器 / 打造武器 / 出售武器
        // Each press of the listed keys is made in turn: open the list, then buy with LSK.
        GameDriver.press(F, LSK); // buy 钢刀 (200) with no gold
        // Brackets are stripped from the queue's toString.
        assertEquals("金钱不足！", GameDriver.get("actionQueue").toString().replaceAll("[\\[\\]]", ""));
        assertEquals(2, p.weaponSlots.size());
        p.stats[9] = 1000;
        GameDriver.press(F, LSK);
        assertEquals(800, p.stats[9]);
        assertEquals("1", p.weaponSlots.elementAt(2));
        GameDriver.press(F, RSK, DOWN, F, LSK); // 打造武器, 宝剑 without its materials
        assertEquals(800, p.stats[9]);
        p.addItem(0, 2); // 狼皮 x2 and 狼牙 x1 for recipe 0; 猪鬃 (62 gold) to sell later
        p.addItem(1, 1);
        p.addItem(6, 1);
        GameDriver.press(F, LSK); // craft: 100 gold and the materials
        assertEquals(700, p.stats[9]);
        assertEquals("3", p.weaponSlots.elementAt(4));
        // The recipe took both pelts and the fang; only 猪鬃 x1 remains.
        assertEquals("[6, 1]", p.itemPairs.toString());
        GameDriver.press(F, RSK, DOWN, DOWN, F); // 出售武器: 钢刀 first, the worn 朴刀 is not listed
        // 200 / 15 = 13 with integer division.
        assertEquals("出售：13金", label());
        GameDriver.press(LSK); // 200 / 15
        assertEquals(713, p.stats[9]);
        // The 钢刀 pair is gone, and the crafted weapon's pair moves up.
        assertEquals("[0, -1, 3, -2]", p.weaponSlots.toString());
        GameDriver.press(RSK, RSK);
        GameDriver.walkTo(120, 256);
        talk(); // 裁缝: 购买防具 / 出售防具
        GameDriver.press(F, LSK); // 皮甲 150
        assertEquals(563, p.stats[9]);
        GameDriver.press(F, RSK, DOWN, F); // 出售防具: only the unworn 皮甲
        // 150 / 5 = 30.
        assertEquals("出售：30金", label());
        GameDriver.press(LSK); // 150 / 5
        assertEquals(593, p.stats[9]);
        assertEquals(6, p.armorSlots.size());
        GameDriver.press(RSK, RSK);
        GameDriver.walkTo(168, 256);
        talk(); // 药师: 购买药品 / 出售药品 / 出售素材
        // 2 × 60 = 120, and 593 − 120 = 473.
        GameDriver.press(F, DOWN, F, GameDriver.RIGHT, F); // 大还丹 x2 at 60
        assertEquals(473, p.stats[9]);
        assertEquals("[0, 10, 5, 10, 1, 2]", p.potionPairs.toString());
        GameDriver.press(RSK, DOWN, F, DOWN, DOWN); // 出售药品: 大还丹
        // 60 / 20 = 3.
        assertEquals("出售：3金", label());
        GameDriver.press(F, F); // one, 60 / 20
        assertEquals(476, p.stats[9]);
        GameDriver.press(RSK, DOWN, DOWN, F, F, F); // 出售素材: 猪鬃, 62 / 20
        // 62 / 20 = 3, and 476 + 3 = 479.
        assertEquals(479, p.stats[9]);
        assertEquals(0, p.itemPairs.size());
    }

    /** Sale prices never drop under 1 gold, and a sale listed before the worn piece keeps that piece worn. */
    @Test
    public void cheapSalesPayOneAndTheWornPieceStaysWorn() throws Exception {
        GameDriver.start();
        DataTableReader r = DataTableReader.open("/d.dat");
        r.readTables(r.stream, 9);
        r.close();
        PlayerState p = new PlayerState();
        // 15 / 20 = 0, raised to 1 gold each, so two sold give 2.
        p.addPotion(5, 3); // 止血草, 15 / 20 = 0
        p.sellPotion(5, 2, r.tables[4]);
        assertEquals(2, p.stats[9]);
        p.addWeapon(0, 1);
        p.addWeapon(1, 1);
        p.equipWeapon(2);
        // 50 / 15 = 3, and 2 + 3 = 5.
        p.sellWeapon(0, r.tables[7]); // 朴刀 50 / 15
        assertEquals(5, p.stats[9]);
        // equipSlots[0] is the pair's index; +1 is its second value, which stays -1 after the
        // sale.
        assertEquals("-1", p.weaponSlots.elementAt(p.equipSlots[0] + 1));
        p.addArmor(0, 1);
        p.addArmor(3, 1);
        p.equipArmor(2);
        // 50 / 5 = 10, and 5 + 10 = 15.
        p.sellArmor(0, r.tables[2]); // 布衣 50 / 5
        assertEquals(15, p.stats[9]);
        assertEquals("3", p.armorSlots.elementAt(p.equipSlots[1]));
    }

    private static void talk() throws Exception {
        for (int i = 0; i < 6 && GameDriver.screen() == 5; i++) {
            GameDriver.press(F);
        }
        // Screen 20 is the shop's menu.
        assertEquals(20, GameDriver.screen());
    }

    private static String label() throws Exception {
        return ((java.util.Vector) GameDriver.get("labelStrings")).elementAt(0).toString();
    }
}
