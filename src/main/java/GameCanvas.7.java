import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public final class GameCanvas extends Canvas implements ResultListener, RecordListener {

    private int currentStage;
    private int cursorAnchor;
    public static Font font;
    private int screenState;
    private Image[] iconImages;
    private String[] logoFileNames = {"logo_CP.png"};//LOGO文件名

    private int selection;
    private boolean needsRedraw;
    private short[][] mapTiles;
    private int loadStep;
    private int cursorX;
    private int cursorY;

    public Vector menuItems = new Vector();
    private int pageCount;
    private int pageStart;
    private String[] itemNames;
    private int[][] armorTable;
    private int[][] itemTable;
    private int[][] dataTable5;
    private int[][] dataTable7;


    public Actor player;
    public Actor[] enemies;
    public Vector actors;

    public static AnimationData[] spriteSheets;
    public static Image[] images;
    private int tickCount;
    private int charIndex;
    private int linesPerPage;
    private int lastKey;
    private int currentNode;
    private int cursorSteps;
    private int cellWidth;
    private int cellGap;
    private String[] menuLabels2 = {"道具", "素材", "装备", "礼品", "任务", "状态"};
    private int menuIndex2;
    private boolean buyingFromPlayer;
    private int row;
    private String[] actionLabels = {"使用", "装备", "丢弃"};
    private int cursorRow;
    private boolean sellMode;
    private boolean buyMode;
    private int actionIndex;
    private int menuCursor;
    private int confirmState;
    private int scrollOffset;
    private Vector eventLines;
    private int cursor;
    private int mode;
    private Vector actionQueue;
    private int effectDuration;
    private void drawHelp(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        spriteSheets[2].drawGroup(g, 120, 160, false, false, 2);
        drawString(g, "帮助", 120, 13, 17, 0xFFFFFF);
        // The help screen shows nine lines per page, and the page number is pageStart / 9 + 1; the
        // page counter appears only when there are more than nine lines.
        for (int i = this.pageStart; i < this.pageStart + 9; i++) {
            if (i < menuItems.size()) {
                drawString(g, menuItems.elementAt(i).toString(), 9, 50 + (i - this.pageStart) * 25, 20, 0xFFFFFF);
            }
        }
        if (menuItems.size() > 9) drawString(g, (pageStart / 9 + 1) + "/" + pageCount, 120, 285, 33, 0xFFFFFF);
        drawPairedString(g, null, "返回", 28, 314, 184, 0xFFFFFF);
    }

    private void resetMenu() {
        menuIndex2 = 0;
        screenState = 12;
    }

    private void updateMenu(int keyCode, int keyState, Graphics g) {
        handleMenuKey(keyCode);
        drawMenu3(g);
    }

    private void handleMenuKey(int keyCode) {
        // Bit 4 and bit 8 of keyFlags move the cursor up and down, 1 and 2 page left and right, 64
        // goes back, and 32 or 16 confirm. The other screens use the same bits.
        if ((keyFlags(keyCode) & 4) != 0) {
            // The cursor wraps at both ends of the six menu labels.
            if (--menuIndex2 < 0) {
                menuIndex2 = menuLabels2.length - 1;
                return;
            }
        } else if ((keyFlags(keyCode) & 8) != 0) {
            if (++menuIndex2 >= menuLabels2.length) {
                menuIndex2 = 0;
                return;
            }
        } else {
            if ((keyFlags(keyCode) & 64) != 0) {
                enterBattleScreen();
                return;
            }
            if ((keyFlags(keyCode) & 32) != 0 || (keyFlags(keyCode) & 16) != 0) {
                switch (menuIndex2) {
                    case 0:
                        openShop(false, false, true);
                        return;
                    case 1:
                        openShop(false, false, false);
                        return;
                    case 2:
                        openReplace();
                        return;
                    case 3:
                        openActionMenu(0,12);
                        return;
                    case 4:
                        enterTaskMenu(-1, true);
                        return;
                    case 5:
                        initShopList();
                        break;
                }
                return;
            }
        }
    }

    private void drawMenu3(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        spriteSheets[2].drawGroup(g, 120, 160, false, false, 3);
        // The highlight moves 40 pixels per entry, the same spacing used for the label text below.
        spriteSheets[2].drawGroup(g, 120, 160 + menuIndex2 * 40, false, false, 4);
        for (int i = 0; i < menuLabels2.length; i++) drawString(g, menuLabels2[i], 120, 37 + i * 40, 17, 0xFFFFFF);
        drawPairedString(g, "确定", "返回", 28, 314, 184, 0xFFFFFF);
    }

    private void openShop(boolean sell, boolean buy, boolean potions) {
        this.sellMode = sell;
        this.buyMode = buy;
        this.buyingFromPlayer = potions;
        this.row = 0;
        this.pageStart = 0;
        this.scrollOffset = 0;
        // the player's inventories hold (id, count) pairs, so each entry takes two elements
        if (buy) this.pageCount = countPages(itemTable.length, 1, 4);
        else
            this.pageCount = countPages(buyingFromPlayer ? ((PlayerState) player).potionPairs.size() : ((PlayerState) player).itemPairs.size(), 2, 4);
        this.menuCursor = 0;
        this.screenState = 13;
    }

    private void updateShop(int keyCode, int keyState, Graphics g) throws Exception {
        handleShopKey(keyCode, keyState);
        refreshShopItems();
        drawShop2(g);
    }

    private void handleShopKey(int keyCode, int keyState) throws Exception {
        // While a queued action dialog is open it takes every key, so the shop cursor doesn't move
        // underneath it.
        if (actionQueue != null) {
            handleMenuAction(keyCode);
            return;
        }
        switch (menuCursor) {
            case 0:
                if ((keyFlags(keyCode) & 4) != 0) {
                    if (--row < 0) row = 3;
                    scrollOffset = 0;
                    return;
                }
                if ((keyFlags(keyCode) & 8) != 0) {
                    if (++row >= 4) row = 0;
                    scrollOffset = 0;
                    return;
                }
                if ((keyFlags(keyCode) & 1) != 0) {
                    pageStart -= 4;
                    // Paging wraps: back from the first page goes to the last page, which starts
                    // at (pageCount - 1) * 4. With 3 pages that is 8.
                    if (pageStart < 0) pageStart = (pageCount - 1) * 4;
                    row = 0;
                    scrollOffset = 0;
                    return;
                }
                if ((keyFlags(keyCode) & 2) != 0) {
                    pageStart += 4;
                    if (pageStart > (pageCount - 1) * 4) pageStart = 0;
                    row = 0;
                    scrollOffset = 0;
                    return;
                }
                if ((keyFlags(keyCode) & 64) != 0) {
                    if (buyMode || sellMode) {
						openSubMenu(2);
					} else {
						resetMenu();
					}
					return;
                }
                if ((keyFlags(keyCode) & 32) != 0 || (keyFlags(keyCode) & 16) != 0) {
                    if (buyMode) {
                        // Buy mode indexes the shop table directly, one entry per row, so the
                        // bound is the table length rather than a pair count.
                        if (pageStart + row < itemTable.length) {
                            confirmState = 1;
                            menuCursor = 2;
                        }
                        return;
                    }
                    if (sellMode) {
                        // Sell mode needs a real inventory entry under the cursor: entries are
                        // (id, count) pairs, so row r of the page starts at element (pageStart +
                        // row) * 2, and an empty slot past the end opens nothing.
                        if ((pageStart + row) * 2 < (buyingFromPlayer ? ((PlayerState) player).potionPairs.size() : ((PlayerState) player).itemPairs.size()))  {
                            confirmState = 1;
                            menuCursor = 2;
                        }
                        return;
                    }
                    if ((pageStart + row) * 2 < (buyingFromPlayer ? ((PlayerState) player).potionPairs.size() : ((PlayerState) player).itemPairs.size())) {
                        // Potions open the action popup on the first action; other items can only
                        // be dropped, so the cursor starts on the last label, which is index 2.
                        actionIndex = buyingFromPlayer ? 0 : 2;
                        menuCursor = 1;
                    }
                    return;
                }
                // Any key not handled above scrolls the description text, with 5 lines visible.
                scrollList(keyCode, menuItems, 5);
                return;
            case 1:
                if ((keyFlags(keyCode) & 4) != 0) {
                    // Only potions can move through the actions; for other items the cursor stays
                    // on the drop entry.
                    if (buyingFromPlayer && --actionIndex < 0) {
                        actionIndex = actionLabels.length - 1;
                        return;
                    }
                    return;
                }
                if ((keyFlags(keyCode) & 8) != 0) {
                    if (buyingFromPlayer && ++actionIndex >= actionLabels.length) actionIndex = 0;
                    return;
                }
                if ((keyFlags(keyCode) & 64) != 0) {
                    menuCursor = 0;
                    return;
                }
                if ((keyFlags(keyCode) & 32) == 0 && (keyFlags(keyCode) & 16) == 0) return;
                switch (actionIndex) {
                    case 0:
                        applyRewards(Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + row) * 2).toString()));
                        enterBattleScreen();
                        return;
                    case 1:
                        // Equipping is allowed only when column 3 of the item's row is not
                        // negative; the popup greys out the label in that case, and here the key
                        // does nothing.
                        if (itemTable[Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + row) * 2).toString())][3] >= 0) {
                            ((PlayerState) player).listCursor = (pageStart + row) * 2;
                            enterBattleScreen();
                        }
                        return;
                    case 2:
                        confirmState = 1;
                        menuCursor = 2;
                        return;
                }
                return;
            case 2:
                if ((keyFlags(keyCode) & 1) != 0) {
                    // Buying has no upper limit here and stops at 1 going down; affordability is
                    // checked only when the purchase is confirmed.
                    if (buyMode) {
                        if (confirmState > 1) confirmState--;
                        return;
                    }
                    if (--confirmState < 1) {
                        // Outside buy mode the quantity wraps within 1..count of the selected
                        // stack; the count is the second element of the pair, at index (pageStart
                        // + row) * 2 + 1. With a stack of 5, stepping down from 1 gives 5.
                        confirmState = buyingFromPlayer ? Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + row) * 2 + 1).toString()) : Integer.parseInt(((PlayerState) player).itemPairs.elementAt((pageStart + row) * 2 + 1).toString());
                    }
                    return;
                }
                if ((keyFlags(keyCode) & 2) != 0) {
                    if (buyMode) {
                        confirmState++;
                        return;
                    }
                    // Stepping up past the stack count wraps back to 1, so the quantity never
                    // exceeds what the player holds.
                    if (++confirmState > (buyingFromPlayer ? Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + row) * 2 + 1).toString()) : Integer.parseInt(((PlayerState) player).itemPairs.elementAt((pageStart + row) * 2 + 1).toString()))) {
                        confirmState = 1;
                    }
                    return;
                }
                if ((keyFlags(keyCode) & 64) != 0) {
                    // Backing out of the quantity dialog goes to the action popup only for plain
                    // inventory use, because buy and sell reach the dialog straight from the list.
                    menuCursor = !sellMode && !buyMode ? 1 : 0;
                    return;
                }
                if ((keyFlags(keyCode) & 32) == 0 && (keyFlags(keyCode) & 16) == 0) return;
                if (buyMode) {
                    // The total cost is unit price times quantity, e.g. a price of 30 with a
                    // quantity of 4 needs 120 gold; if the player can't afford it a message is
                    // shown and the dialog stays open.
                    if (!((PlayerState) player).canAfford(itemTable[pageStart + row][1] * confirmState)) {
                        showMenu("金钱不足！", 1, 1, 120, 140, 17);
                        return;
                    }
                    ((PlayerState) player).usePotion(pageStart + row, confirmState, itemTable);
                } else {
                    if (sellMode) {
                        if (buyingFromPlayer) {
                            ((PlayerState) player).sellPotion(Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + row) * 2).toString()), confirmState, itemTable);
                        } else {
                            ((PlayerState) player).sellItem(Integer.parseInt(((PlayerState) player).itemPairs.elementAt((pageStart + row) * 2).toString()), confirmState, dataTable5);
                        }
                        menuCursor = 0;
                        return;
                    }
                    if (buyingFromPlayer) {
                        ((PlayerState) player).consumePotion(Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + row) * 2).toString()), confirmState);
                        break;
                    }
                    ((PlayerState) player).consumeItem(Integer.parseInt(((PlayerState) player).itemPairs.elementAt((pageStart + row) * 2).toString()), confirmState);
                    break;
                }
                break;
            default:
                return;
        }
        // Buy and drop fall through to here and go back to the list; sell returns earlier after
        // resetting the cursor itself.
        this.menuCursor = 0;
    }

    private void refreshShopItems() {
        if (screenState != 13) return;
        if (buyMode) {
            // A cursor past the end of the list clears the description, so the panel draws nothing
            // instead of showing a stale entry.
            if (pageStart + row >= itemTable.length) menuItems = null;
            else menuItems = describeItem(0, pageStart + row, 170);
        } else if (buyingFromPlayer) {
            if (((PlayerState) player).potionPairs.isEmpty()) menuItems = null;
            else if ((pageStart + row) * 2 >= ((PlayerState) player).potionPairs.size())
                menuItems = null;
            else
                menuItems = describeItem(0, Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + row) * 2).toString()), 170);
        } else {
            if (((PlayerState) player).itemPairs.isEmpty()) {
                menuItems = null;
            } else {
                // This return leaves the method early; it has the same effect as the other
                // branches, which clear the description and finish.
                if ((pageStart + row) * 2 >= ((PlayerState) player).itemPairs.size()) {
                menuItems = null;
                return;
            }
            menuItems = describeItem(1, Integer.parseInt(((PlayerState) player).itemPairs.elementAt((pageStart + row) * 2).toString()), 170);
        }}
    }

    private void drawShop2(Graphics g) {
        if (screenState != 13) return;
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        spriteSheets[2].drawGroup(g, 120, 160, false, false, 5);
        spriteSheets[2].drawGroup(g, 120, 160 + row * 31, false, false, 6);
        // images[4] is a digit strip whose glyphs follow the character order given here, so the
        // string must match the strip's layout.
        drawImageText(g, images[4], "0123456789-", String.valueOf(player.stats[9]), 124, 17, 0, 1);
        // This strip has a slash in place of the minus sign, so the page indicator is drawn as
        // "n/total".
        drawImageText(g, images[5], "0123456789/", String.valueOf((pageStart / 4 + 1) + "/" + pageCount), 182, 18, 0, 2);
        int j;
        if (buyMode) {
            for (j = pageStart; j < pageStart + 4; j++)
                if (j < itemTable.length)
                    drawString(g, itemNames[itemTable[j][0]], 120, 44 + (j - pageStart) * 31, 17, 0xFFFFFF);
        } else if (buyingFromPlayer) {
            for (j = pageStart; j < pageStart + 4; j++)
                if (j * 2 < ((PlayerState) player).potionPairs.size()) {
                    int potionIndex = Integer.parseInt(((PlayerState) player).potionPairs.elementAt(j * 2).toString());
                    drawString(g, itemNames[itemTable[potionIndex][0]], 120, 44 + (j - pageStart) * 31, 17, 0xFFFFFF);
                    drawString(g, "X" + ((PlayerState) player).potionPairs.elementAt(j * 2 + 1).toString(), 202, 44 + (j - pageStart) * 31, 24, 0xFFFFFF);
                }
        } else {
            for (j = pageStart; j < pageStart + 4; j++)
                if (j * 2 < ((PlayerState) player).itemPairs.size()) {
                    int itemIndex = Integer.parseInt(((PlayerState) player).itemPairs.elementAt(j * 2).toString());
                    drawString(g, itemNames[dataTable5[itemIndex][0]], 120, 44 + (j - pageStart) * 31, 17, 0xFFFFFF);
                    drawString(g, "X" + ((PlayerState) player).itemPairs.elementAt(j * 2 + 1).toString(), 202, 44 + (j - pageStart) * 31, 24, 0xFFFFFF);
                }
        }
        drawItemList(g, menuItems, 5, 40, 171, 20, 0);
        drawPairedString(g, buyMode ? "购买" : sellMode ? "出售" : "确定", "返回", 28, 314, 184, 0xFFFFFF);
        if (menuCursor == 1) {
            if (buyingFromPlayer) {
                spriteSheets[2].drawGroup(g, 120, 160, false, false, 7);
                spriteSheets[2].drawGroup(g, 120, 160 + actionIndex * 33, false, false, 8);
                for (j = 0; j < actionLabels.length; j++)
                    if (j == 1 && itemTable[Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + row) * 2).toString())][3] < 0)
                        drawString(g, actionLabels[j], 120, 108 + j * 33, 17, 8947848);
                    else
                        drawString(g, actionLabels[j], 120, 108 + j * 33, 17, 0xFFFFFF);
            } else {
                spriteSheets[2].drawGroup(g, 120, 160, false, false, 9);
                drawString(g, actionLabels[actionLabels.length - 1], 120, 141, 17, 0xFFFFFF);
            }
            drawPairedString(g, "确定", "返回", 46, 230, 148, 0xFFFFFF);
        } else if (menuCursor == 2) {
            spriteSheets[2].drawGroup(g, 120, 160, false, false, 10);
            if (buyMode) {
                j = pageStart + row;
                drawString(g, "购买多少个？", 120, 110, 17, 0xFFFFFF);
                drawString(g, "需要" + (itemTable[j][1] * confirmState) + "金", 120, 185, 17, 0xFFFFFF);
            } else if (sellMode) {
                if (buyingFromPlayer) {
                    j = Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + row) * 2).toString());
                    drawString(g, "出售多少个？", 120, 110, 17, 0xFFFFFF);
                    // The sell price is one twentieth of the listed price, but never less than 1
                    // gold; a price of 30 gives 1 and a price of 100 gives 5.
                    int potionCost = itemTable[j][1] / 20 == 0 ? 1 : itemTable[j][1] / 20;
                    drawString(g, potionCost * confirmState + "金", 120, 185, 17, 0xFFFFFF);
                } else {
                    j = Integer.parseInt(((PlayerState) player).itemPairs.elementAt((pageStart + row) * 2).toString());
                    drawString(g, "出售多少个？", 120, 110, 17, 0xFFFFFF);
                    int itemCost = dataTable5[j][1] / 20 == 0 ? 1 : dataTable5[j][1] / 20;
                    drawString(g, itemCost * confirmState + "金", 120, 185, 17, 0xFFFFFF);
                }
            } else drawString(g, "丢弃多少个？", 120, 110, 17, 0xFFFFFF);
            drawImageText(g, images[4], "0123456789-", String.valueOf(confirmState), 120, 166, 0, 2);
            drawPairedString(g, "确定", "返回", 46, 230, 148, 0xFFFFFF);
        }
		drawMenu(g);
    }

    private void openReplace() {
        this.cursorRow = 0;
        this.screenState = 14;
    }

    private void updateReplace(int keyCode, int keyState, Graphics g) {
        handleReplaceKey(keyCode, keyState);
        refreshReplaceList();
        drawReplace(g);
    }

    private void handleReplaceKey(int keyCode, int keyState) {
        if ((keyFlags(keyCode) & 4) != 0) {
            if (--cursorRow < 0) cursorRow = ((PlayerState) player).equipSlots.length - 1;
            scrollOffset = 0;
            return;
        }
        if ((keyFlags(keyCode) & 8) != 0) {
            if (++cursorRow >= ((PlayerState) player).equipSlots.length) cursorRow = 0;
            scrollOffset = 0;
            return;
        }
        if ((keyFlags(keyCode) & 64) != 0) {
            resetMenu();
            return;
        }
        if ((keyFlags(keyCode) & 32) != 0 || (keyFlags(keyCode) & 16) != 0) {
            buildReplaceList(cursorRow);
            return;
        }
        // Keys that the slot list doesn't use scroll the item description instead.
        scrollList(keyCode, menuItems, 5);
    }

    private void refreshReplaceList() {
        // Slot 0 always holds the weapon and uses the weapon tables; every other slot holds armor
        // and is described from the armor list.
        if (cursorRow == 0) menuItems = describeItem(2, Integer.parseInt(((PlayerState) player).weaponSlots.elementAt(((PlayerState) player).equipSlots[cursorRow]).toString()), 170);
        else
            menuItems = describeItem(3, Integer.parseInt(((PlayerState) player).armorSlots.elementAt(((PlayerState) player).equipSlots[cursorRow]).toString()), 170);
    }

    private void drawReplace(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        spriteSheets[2].drawGroup(g, 120, 160, false, false, 11);
        spriteSheets[2].drawGroup(g, 120, 160 + cursorRow * 31, false, false, 6);
        // Each equipSlots value is a pair offset into its list; the id found at that offset picks
        // the row of the name table.
        for (int i = 0; i < ((PlayerState) player).equipSlots.length; i++) {
            if (i == 0) {
                int weaponIndex = Integer.parseInt(((PlayerState) player).weaponSlots.elementAt(((PlayerState) player).equipSlots[i]).toString());
                drawString(g, itemNames[dataTable7[weaponIndex][0]], 120, 44 + i * 31, 17, 0xFFFFFF);
                continue;
            }
            int armorIndex = Integer.parseInt(((PlayerState) player).armorSlots.elementAt(((PlayerState) player).equipSlots[i]).toString());
            drawString(g, itemNames[armorTable[armorIndex][0]], 120, 44 + i * 31, 17, 0xFFFFFF);
        }
        // The last argument selects the description style: 2 for weapons and 3 for armor, matching
        // the kinds passed to describeItem.
        drawItemList(g, menuItems, 5, 40, 171, 20, cursorRow == 0 ? 2 : 3);
        drawPairedString(g, "更换", "返回", 28, 314, 184, 0xFFFFFF);
    }

    private void buildReplaceList(int mode) {
        eventLines = new Vector();
        this.mode = mode;
        switch (this.mode) {
            default:
                break;

            case 0:
            case 5:
                // Candidate weapons are stored by their pair offset, 0, 2, 4, ..., which is the
                // same form that equipSlots uses. The one already equipped is left out.
                for (int i = 0; i < ((PlayerState) player).weaponSlots.size(); i += 2) {
					if (i != ((PlayerState) player).equipSlots[0]) {
						eventLines.addElement(String.valueOf(i));
					}
				}

                break;

            case 1:
                // Armor id modulo 3 picks the slot class: 0, 1 and 2 go to equipSlots 1, 2 and 3
                // in the cases below. An item already worn in that slot is skipped.
                for (int i = 0; i < ((PlayerState) player).armorSlots.size(); i += 2)
                    if (Integer.parseInt(((PlayerState) player).armorSlots.elementAt(i).toString()) % 3 == 0 && i != ((PlayerState) player).equipSlots[1])
                        eventLines.addElement(String.valueOf(i));

                break;

            case 2:
                for (int j = 0; j < ((PlayerState) player).armorSlots.size(); j += 2)
                    if (Integer.parseInt(((PlayerState) player).armorSlots.elementAt(j).toString()) % 3 == 1 && j != ((PlayerState) player).equipSlots[2])
                        eventLines.addElement(String.valueOf(j));

                break;

            case 3:
                for (int k = 0; k < ((PlayerState) player).armorSlots.size(); k += 2)
                    if (Integer.parseInt(((PlayerState) player).armorSlots.elementAt(k).toString()) % 3 == 2 && k != ((PlayerState) player).equipSlots[3])
                        eventLines.addElement(String.valueOf(k));

                break;

            case 4:
                // Mode 4 lists every armor piece that isn't worn in any of the three armor slots,
                // whatever its class.
                for (int l = 0; l < ((PlayerState) player).armorSlots.size(); l += 2)
                    if (l != ((PlayerState) player).equipSlots[1] && l != ((PlayerState) player).equipSlots[2] && l != ((PlayerState) player).equipSlots[3])
                        eventLines.addElement(String.valueOf(l));

                break;
        }
        cursor = 0;
        pageStart = 0;
        scrollOffset = 0;
        // Each entry in eventLines is a single offset, so pages are counted one element per entry,
        // four to a page.
        pageCount = countPages(eventLines.size(), 1, 4);
        screenState = 16;
    }

    private void updateSubmenu(int keyCode, int keyState, Graphics g) throws Exception {
        handleShopInput(keyCode, keyState);
        updateShopSelection();
        drawShopList(g);
    }

}
