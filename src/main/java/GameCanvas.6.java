import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

/**
 * This canvas drives the menu, world-map, node-map, task and settings screens. Each screen has an
 * open method that sets screenState, an update method that handles a key and then draws, and
 * separate handle and draw methods.
 */
public final class GameCanvas extends Canvas implements ResultListener, RecordListener {

    // Screen / scene state constants
    private static final int STATE_MAIN_MENU = 9;

    private static final int STATE_WORLD_MAP = 8;


    private static final int STATE_TASK_DETAIL = 7;

    private static final int STATE_SUBMENU = 20;
    private static final int STATE_NODE_MAP = 21;    // node map

    private static final int STATE_HELP_LIST = 11;
    private static final int STATE_SOUND_SETTINGS = 10;

    private int currentStage;

    public static Font font;

    private int screenState; // game state (switch value)
    private int selection;
    private int menuIndex3;

    private AnimationCursor[] arrStates;

    private String versionLabel = "天罡水浒传\n版本号："; // version label string

    private int scriptIndex;
    private int frameCount;
    private int pageIndex;
    private int scriptResult;

    public static short cameraX;
    private int currentMap2;
    private int loadStep;

    private int cursorX;
    private int cursorY;

    public Vector menuItems = new Vector();

    // Paged list
    private int pageCount; // total page count
    private int pageStart; // page scroll start offset
    private String[] itemNames;

    private int[][] eventTable; // event table

    public static TileMap map;
    public Actor player; // player
    public Actor[] enemies;
    public Actor[] eventUnits;
    public Actor[] actors2;

    public Vector actors;

    private int[] flags; // event completion flags

    private Vector dialogLines;

    private int animFrame;
    private int currentEvent; // active event index
    private boolean inTaskMode; // task mode active flag

    public static AnimationData[] spriteSheets;
    public static Image[] images;

    private int tickCount;
    private int battleCount;
    private int charLine;

    private int charIndex;
    private int lastLineIndex;
    private int textY;
    private int anchorX;
    private Image[] backgroundImages;

    private String[] imageNames = {
            "worldMap.png"
    };

    private int[] unlockFlags = new int[12]; // map-cell unlock flags

    private static byte[] colorTable;

    public WorldMapView[] cells; // world-map cell array

    private int[][] nodeOffsets = {
            new int[0], new int[0], new int[0],
            {2, 3}, {2, 3}, {2, 4},
            {0, 2}, {3, 3}, {2, 3},
            {2, 4}, {2, 4}, new int[0]
    };

    private int[][] nodePositions;
    private int currentNode;
    private int cursorSteps;

    private int cellWidth;

    private byte[][] layerData;

    private int menuIndex;

    private String[] menuLabels = {
            "继续游戏", "迷宫地图", "双倍经验", "设置", "帮助", "返回主菜单"
    };

    private SoundPlayer soundPlayer;
    private int actionIndex;

    private int abortFlag;
    private int submenuIndex;
    private int menuId; // menu type identifier
    private int effectDuration;

    private SmsPayScreen dialog = null;


    private void drawTaskList(Graphics g) {
        if (dialogLines == null) {
            return;
        }
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);

        // Row highlight moves 31 px per row, which matches the 31 px row pitch used for the names
        // below, so the four visible rows start at y=44.
        spriteSheets[2].drawGroup(g, 120, 160, false, false, inTaskMode ? 13 : 12);
        spriteSheets[2].drawGroup(g, 120, 160 + animFrame * 31, false, false, 6);

        // The page label is 1-based and assumes four rows per page. For example, pageStart 8 gives
        // "3/" followed by pageCount.
        drawImageText(g, images[5], "0123456789/", String.valueOf(((pageStart / 4) + 1)) + "/" + pageCount, 182, 18, 0, 2);

        int i;
        if (!inTaskMode) {
            for (i = pageStart; i < (pageStart + 4); i++) {
                if (i < dialogLines.size()) {
                    int eventIdx = Integer.parseInt(dialogLines.elementAt(i).toString());
                    drawString(g, itemNames[eventTable[eventIdx][0]], 120, 44 + ((i - pageStart) * 31), 17, 0xffffff);
                }
            }

            // The soft-key labels depend only on the first entry of dialogLines. When column 2 of
            // that event is 1, the right soft key is blanked by painting over its area.
            int eventIdx1stRow = Integer.parseInt(dialogLines.elementAt(0).toString());
            if (eventTable[eventIdx1stRow][2] == 1) {
                drawPairedString(g, "接受", null, 28, 314, 184, 0xffffff);
                g.setColor(0x161A37);
                g.fillRect(184, 290, 56, 30);
            } else {
                drawPairedString(g, "接受", "返回", 28, 314, 184, 0xffffff);
            }
        } else {
            // In task mode dialogLines holds pairs of an event index and a 0/1 state, so row i
            // reads elements 2i and 2i+1. The bound check is on 2i, so it requires the list to
            // hold complete pairs.
            for (i = pageStart; i < (pageStart + 4); i++) {
                if ((i * 2) < dialogLines.size()) {
                    int lb = eventTable[Integer.parseInt(dialogLines.elementAt(i * 2).toString())][2];
                    int lv = Integer.parseInt(dialogLines.elementAt(i * 2 + 1).toString());

                    int eventIdx = Integer.parseInt(dialogLines.elementAt(i * 2).toString());
                    drawString(g, itemNames[eventTable[eventIdx][0]], 120, 44 + ((i - pageStart) * 31), 17, 0xffffff);

                    // The left badge marks events whose column 2 is 1, and the right badge marks
                    // entries whose paired value is 1. The right badge sits 3 px lower because it
                    // is shorter (13 px against 18 px).
                    if (lb == 1) {
                        drawImageRegion(g, spriteSheets[2].images[0], 80, 26, 16, 18, 0, 45, 44 + ((i - pageStart) * 31), 17);
                    }
                    if (lv == 1) {
                        drawImageRegion(g, spriteSheets[2].images[0], 130, 69, 18, 13, 0, 195, 44 + ((i - pageStart) * 31) + 3, 17);
                    }
                }
            }

            drawPairedString(g, null, "返回", 28, 314, 184, 0xffffff);
        }

        drawItemList(g, menuItems, 5, 40, 171, 20, 4);
        drawMenu(g);
    }

    private void openSubMenu(int menu) {
        submenuIndex = 0;
        menuId = menu;
        screenState = STATE_SUBMENU;
    }

    private void updateSubMenu(int key, int keyHeld, Graphics g) {
        handleSubMenuKey(key);
        drawSubMenu(g);
    }

    private void handleSubMenuKey(int key) {

        // Bit 4 steps the selection back and bit 8 steps it forward, and both wrap around the
        // label list of the current menuId. Bit 0x40 leaves the menu, and bits 0x20 and 0x10
        // confirm.
        if ((getKeyState(key) & 4) != 0) {
            submenuIndex--;
            if (submenuIndex < 0) {
                submenuIndex = subMenuLabels[menuId].length - 1;
            }
        } else if ((getKeyState(key) & 8) != 0) {
            submenuIndex++;
            if (submenuIndex >= subMenuLabels[menuId].length) {
                submenuIndex = 0;
            }
        } else if ((getKeyState(key) & 0x40) != 0) {
            enterBattleScreen();
        } else if (((getKeyState(key) & 0x20) != 0 || (getKeyState(key) & 0x10) != 0)) {
            switch (menuId) {
                case 0:
                    switch (submenuIndex) {
                        case 0:
                            openShop(true, false, false);
                            break;
                        case 1:
                            openShop(true, true, false);
                            break;
                        case 2:
                            buildReplaceList(5);

                            break;
                    }
                    break;
                case 1:
                    switch (submenuIndex) {
                        case 0:
                            openShop(false, false, false);
                            break;
                        case 1:
                            buildReplaceList(4);

                            break;
                    }
                    break;
                case 2:
                    switch (submenuIndex) {
                        case 0:
                            openSettingsPrompt(false, true, true);
                            break;
                        case 1:
                            openSettingsPrompt(true, false, true);
                            break;
                        case 2:
                            openSettingsPrompt(true, false, false);
                            break;
                    }
                    break;
            }
        }
    }

    private void drawSubMenu(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);


        spriteSheets[2].drawGroup(g, 120, 160, false, false, menuId == 1 ? 17 : 19);
        // Menu 1 uses a 57 px row pitch and its own background groups. The other menus use a 49 px
        // pitch, and the label loop below uses the same pitches.
        spriteSheets[2].drawGroup(g, 120, 160 + submenuIndex * (menuId == 1 ? 57 : 49), false, false, menuId == 1 ? 18 : 20);

        for (int i = 0; i < subMenuLabels[menuId].length; i++) {
            drawString(g, subMenuLabels[menuId][i], 120, (menuId == 1 ? 103 : 87) + i * (menuId == 1 ? 57 : 49), 17, 0xffffff);
        }

        drawPairedString(g, "确定", "返回", 28, 314, 184, 0xffffff);

    }

    private void loadWorldMap() throws Exception {
        int i;

        // The previous scene's map, actors and sound are released before the world-map images are
        // loaded.
        if (map != null) {
            map.unload();
        }
        if (actors != null) {
            actors.removeAllElements();
        }
        if (enemies != null) {
            for (int i2 = 0; i2 < enemies.length; i2++) {
                Actor a = enemies[i2];
                ((SceneSprite) a).unload();
            }
            enemies = null;
        }
        if (eventUnits != null) {
            eventUnits = null;
        }
        if (actors2 != null) {
            for (int i22 = 0; i22 < actors2.length; i22++) {
                Actor a2 = actors2[i22];
                ((Enemy) a2).unload();
            }
            actors2 = null;
        }
        soundPlayer.stopPlayer();
        layerData = (byte[][]) null;
        // Images are loaded under "/" plus the name, and releaseWorldMap removes them under the
        // same key.
        backgroundImages = new Image[imageNames.length];
        for (int i3 = 0; i3 < backgroundImages.length; i3++) {
            backgroundImages[i3] = ResourceCache.loadImage("/" + imageNames[i3]);
        }

        cells = new WorldMapView[unlockFlags.length];
        for (i = 0; i < cells.length; i++) {
            cells[i] = new WorldMapView();
            // colorTable holds three bytes per cell, so cell i reads entries 3i, 3i+1 and 3i+2.
            // The table must therefore have at least 3 * unlockFlags.length entries.
            cells[i].init(colorTable[i * 3], colorTable[(i * 3) + 1], colorTable[(i * 3) + 2]);
            // Mode 2 is the default for cells not yet unlocked. It is lowered to 0 when
            // unlockFlags already records the cell.
            cells[i].mode = 2;

            if (unlockFlags[i] == 1) {
                cells[i].mode = 0;
            }


        }

        for (i = 0; i < eventTable.length; i++) {
            int firstCell = eventTable[i][9];
            // Columns 9 and 10 of an event row are world-map cell indices, and a negative value
            // means there is no cell. A completed event (flags[i] == 1) opens both of its cells. A
            // cell opened during this load gets mode 1, while one already opened before keeps mode
            // 0.
            if (firstCell >= 0 && flags[i] == 1 && unlockFlags[firstCell] == 0) {
                cells[firstCell].mode = 1;
                unlockFlags[firstCell] = 1;
            }
            int secondCell = eventTable[i][10];
            if (secondCell >= 0 && flags[i] == 1 && unlockFlags[secondCell] == 0) {
                cells[secondCell].mode = 1;
                unlockFlags[secondCell] = 1;
            }
        }

        refreshEventFlags();

        // skillList is read as pairs of an event index and a flag, stepping by 2. A nonzero flag
        // opens both cells of the event, and a zero flag opens only the column-9 cell.
        for (i = 0; i < ((PlayerState) player).skillList.size(); i += 2) {
            int eventIdx = Integer.parseInt(((PlayerState) player).skillList.elementAt(i).toString());
            boolean flag = Integer.parseInt(((PlayerState) player).skillList.elementAt(i + 1).toString()) != 0;
            int cell;
            if (flag) {
                int firstCell = eventTable[eventIdx][9];
                if (firstCell >= 0 && unlockFlags[firstCell] == 0) {
                    cells[firstCell].mode = 1;
                    unlockFlags[firstCell] = 1;
                }
                cell = eventTable[eventIdx][10];
                if (cell >= 0 && unlockFlags[cell] == 0) {
                    cells[cell].mode = 1;
                    unlockFlags[cell] = 1;
                }
            } else {
                cell = eventTable[eventIdx][9];

                if (cell >= 0 && unlockFlags[cell] == 0) {
                    cells[cell].mode = 1;
                    unlockFlags[cell] = 1;
                }
            }

            // The event marker goes on whichever cell was checked last: column 10 when the flag is
            // set, otherwise column 9.
            if (eventTable[eventIdx][2] == 1) {
                cells[cell].hasEvent = true;
            }
        }
        // The player's current stage is used directly as a cell index, so it must lie within
        // 0..cells.length-1.
        cells[((PlayerState) player).stage].hasBattle = true;
        screenState = STATE_WORLD_MAP;
    }

    private void releaseWorldMap() {
        if (cells == null) {
            return;
        }
        for (int i = 0; i < imageNames.length; i++) {
            // The cache keys must match the "/" plus name keys that loadWorldMap used to load the
            // images.
            ResourceCache.removeImage("/" + imageNames[i]);
        }
        for (int i2 = 0; i2 < cells.length; i2++) {
            if (cells[i2] != null) {
                cells[i2].release();
            }
        }
        backgroundImages = (Image[]) null;

        cells = (WorldMapView[]) null;
    }

    private void updateWorldMap(int key, int keyHeld, Graphics g) throws Exception {
        handleWorldMapKey(key);
        updateMapNodes();
        drawWorldMap(g);

    }

    private void handleWorldMapKey(int key) throws Exception {
        if ((getKeyState(key) & 4) != 0) {

            moveSelectionToNearest(0);
        } else if ((getKeyState(key) & 8) != 0) {

            moveSelectionToNearest(1);
        } else if ((getKeyState(key) & 1) != 0) {

            moveSelectionToNearest(2);
        } else if ((getKeyState(key) & 2) != 0) {

            moveSelectionToNearest(3);
        } else if ((getKeyState(key) & 0x20) != 0 || (getKeyState(key) & 0x10) != 0) {
            // Selecting a cell builds the adjacency table and selects node 0. currentNode is taken
            // from column 0 of row 0, and cursorSteps starts at -2.
            layerData = getAdjacencyTable();
            cellWidth = 0;
            cursorSteps = -2;
            currentNode = layerData[cellWidth][0];

            enterSubMenu(5, true);
        }
    }

    private void updateMapNodes() {
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null) {
                    cells[i].update();
                }
            }
        }
    }

    private void drawWorldMap(Graphics g) {
        int i;

        if (backgroundImages != null) {
            g.drawImage(backgroundImages[0], 0, 0, 20);
        }

        if (cells != null) {
            for (i = 0; i < cells.length; i++) {
                if (cells[i] != null) {
                    cells[i].render(g);
                }
            }
        }
    }

    private void openTaskDetail() {
        menuItems = describeItem(7, -1, 230);
        screenState = STATE_TASK_DETAIL;
    }

    private void updateTaskDetail(int key, int keyHeld, Graphics g) throws Exception {
        handleTaskDetailKey(key);
        drawTaskDetail(g);
    }

    private void handleTaskDetailKey(int key) throws Exception {
        if ((getKeyState(key) & 0x20) != 0 || (getKeyState(key) & 0x10) != 0) {
            // completeEvent runs before the flag is set, and only afterwards is a triggered script
            // looked up for events whose column 2 is 1. currentEvent is then reset to -1 before
            // leaving, so this screen must not be drawn again without a new event.
            completeEvent(currentEvent);
            flags[currentEvent] = 1;

            if (eventTable[currentEvent][2] == 1) {
                int scId = findTriggeredEvent();
                if (scId >= 0) {
                    setScriptId(scId);
                }
            }

            currentEvent = -1;
            enterBattleScreen();
        }

    }

    private void drawTaskDetail(Graphics g) {
        // This method reads eventTable[currentEvent], so it draws only while still in the
        // task-detail state. Otherwise currentEvent may already be -1.
        if (screenState != 7) {
            return;
        }
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        spriteSheets[2].drawGroup(g, 120, 160, false, false, 25);
        drawPairedString(g, "确定", null, 28, 314, 184, 0xffffff);

        drawString(g, itemNames[eventTable[currentEvent][0]], 120, 40, 17, 0xffffff);
        drawString(g, "任务完成", 120, 70, 17, 0xffffff);

        int i = 0;
        while (i < menuItems.size()) {
            drawString(g, menuItems.elementAt(i).toString(), 10, 100 + i * 30, 20, 0xffffff);

            i++;
        }
    }

    private void openMainMenu() {
        menuIndex = 0;
        soundPlayer.stopPlayer();
        screenState = STATE_MAIN_MENU;
    }

    private void updateMainMenu(int key, int keyHeld, Graphics g) {
        handleMainMenuKey(key);
        drawMainMenu(g);
    }

    private void handleMainMenuKey(int key) {
        if ((getKeyState(key) & 4) != 0) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuLabels.length - 1;
            }
        } else if ((getKeyState(key) & 8) != 0) {
            menuIndex++;
            if (menuIndex >= menuLabels.length) {
                menuIndex = 0;
            }
        } else if ((getKeyState(key) & 0x40) != 0) {
            enterBattleScreen();
        } else if ((getKeyState(key) & 0x20) != 0 || (getKeyState(key) & 0x10) != 0) {
            switch (menuIndex) {
                case 0:
                    enterBattleScreen();
                    break;
                case 1:
                    // The maze map cannot be opened for stages without node offsets. Returning
                    // here keeps the player on the menu.
                    if (((PlayerState) player).stage != 0 && ((PlayerState) player).stage != 1 && ((PlayerState) player).stage != 2 && ((PlayerState) player).stage != 11) {
                        layoutNodes();
                        break;
                    } else {

                        return;
                    }
                case 2:
                    // The double-experience entry is only available while unlockState[12] is 0.
                    // Once it is 1, the item is greyed out and ignored.
                    if (player.unlockState[12] == 0) {

                        openInventoryMenu();
                        dialog.begin(GameMIDlet.instance, confirmLabels[2], 1);
                        break;
                    } else {

                        return;
                    }
                case 3:
                    openSoundSettings();
                    break;
                case 4:
                    openHelpList();
                    break;
                case 5:
                    enterSubMenu(4, false);
                    break;
            }
        }
    }

    private void drawMainMenu(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);


        spriteSheets[2].drawGroup(g, 120, 160, false, false, 3);
        spriteSheets[2].drawGroup(g, 120, 160 + menuIndex * 40, false, false, 4);

        for (int i = 0; i < menuLabels.length; i++) {
            int color = 0xffffff;
            if (i == 1 && (((PlayerState) player).stage == 0 || ((PlayerState) player).stage == 1 || ((PlayerState) player).stage == 2 || ((PlayerState) player).stage == 11)) {
                // 8947848 is 0x888888, the grey used for disabled items. The conditions here
                // mirror the ones checked in handleMainMenuKey.
                color = 8947848;
            } else if (i == 2 && player.unlockState[12] == 1) {
                color = 8947848;
            }

            drawString(g, menuLabels[i], 120, 37 + i * 40, 17, color);
        }

        drawPairedString(g, "确定", "返回", 28, 314, 184, 0xffffff);

    }

    private void layoutNodes() {
        // Nodes sit on a 48 px grid. Node 0 is placed from nodeOffsets for the current stage. For
        // example, {2, 3} gives x = 10 + 2*48 = 106 and y = 58 + 3*48 = 202.
        nodePositions = new int[layerData.length][2];

        for (int i = 0; i < layerData.length; i++) {
            if (i == 0) {
                // Stages 0, 1, 2 and 11 have empty offset entries. The main menu refuses to open
                // this screen for exactly those stages and greys the item out.
                nodePositions[i][0] = 10 + nodeOffsets[((PlayerState) player).stage][0] * 48;
                nodePositions[i][1] = 58 + nodeOffsets[((PlayerState) player).stage][1] * 48;
            } else {
                // Every other node is placed next to a neighbour listed in columns 1 to 4, where
                // -1 and -2 are not links. A neighbour whose x or y is still 0 counts as not yet
                // placed and is skipped, so a node only gets a position if some linked node was
                // placed before it in row order.
                for (int j = 1; j < layerData[i].length; j++) {
                    if (layerData[i][j] != -1 && layerData[i][j] != -2) {
                        if (nodePositions[layerData[i][j]][0] == 0 || nodePositions[layerData[i][j]][1] == 0) {
                            continue;
                        }
                        // The column decides the offset from the linked neighbour. Column 1 places
                        // the node 48 px below it, column 2 48 px above, column 3 48 px to the
                        // right, and column 4 48 px to the left.
                        switch (j) {
                            case 1:
                                nodePositions[i][0] = nodePositions[layerData[i][j]][0];
                                nodePositions[i][1] = nodePositions[layerData[i][j]][1] + 48;
                                break;
                            case 2:
                                nodePositions[i][0] = nodePositions[layerData[i][j]][0];
                                nodePositions[i][1] = nodePositions[layerData[i][j]][1] - 48;
                                break;
                            case 3:
                                nodePositions[i][0] = nodePositions[layerData[i][j]][0] + 48;
                                nodePositions[i][1] = nodePositions[layerData[i][j]][1];
                                break;
                            case 4:
                                nodePositions[i][0] = nodePositions[layerData[i][j]][0] - 48;
                                nodePositions[i][1] = nodePositions[layerData[i][j]][1];
                                break;
                        }
                    }
                }
            }
        }


        screenState = STATE_NODE_MAP;
    }

    private void updateNodeMap(int key, int keyHeld, Graphics g) {
        handleNodeMapKey(key);
        drawNodeMap(g);


    }

    private void handleNodeMapKey(int key) {
        if ((getKeyState(key) & 0x40) != 0) {
            nodePositions = (int[][]) null;

            openMainMenu();
        }
    }

    private void drawNodeMap(Graphics g) {
        if (screenState != STATE_NODE_MAP) {
            return;
        }
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        spriteSheets[2].drawGroup(g, 120, 160, false, false, 2);
        drawString(g, locationNames[((PlayerState) player).stage], 120, 13, 17, 0xffffff);

        for (int i = 0; i < layerData.length; i++) {
            // The node frame is chosen by column: 28 px frames taken from x = dir * 28. Frame 1 is
            // the default, a -2 entry switches to frame 0, and the selected node always uses frame
            // 2.
            int dir = 1;
            for (int j = 1; j < layerData[i].length; j++) {
                if (layerData[i][j] == -2) {
                    dir = 0;
                } else if (layerData[i][j] != -1) {
                    switch (j) {
                        case 1:
                            // Link markers are 10 px tiles starting at x = 84, one tile per
                            // column. Each marker is drawn on the side of the 28 px node box that
                            // faces its link.
                            drawImageRegion(g, images[10], 84 + (j - 1) * 10, 0, 10, 10, 0, nodePositions[i][0] + 28 / 2, nodePositions[i][1] - 10, 33);
                            continue;
                        case 2:
                            drawImageRegion(g, images[10], 84 + (j - 1) * 10, 0, 10, 10, 0, nodePositions[i][0] + 28 / 2, nodePositions[i][1] + 28 + 10, 17);
                            continue;
                        case 3:
                            drawImageRegion(g, images[10], 84 + (j - 1) * 10, 0, 10, 10, 0, nodePositions[i][0] - 10, nodePositions[i][1] + 28 / 2, 10);
                            continue;
                        case 4:
                            drawImageRegion(g, images[10], 84 + (j - 1) * 10, 0, 10, 10, 0, nodePositions[i][0] + 28 + 10, nodePositions[i][1] + 28 / 2, 6);
                            break;
                    }
                }
            }
            // the selected node always uses the highlighted frame
            if (this.cellWidth == i) {
                dir = 2;
            }
            drawImageRegion(g, images[10], dir * 28, 0, 28, 28, 0, nodePositions[i][0], nodePositions[i][1], 20);
        }

        drawPairedString(g, null, "返回", 28, 314, 184, 0xffffff);

    }

    private void openSoundSettings() {
        screenState = STATE_SOUND_SETTINGS;
    }

    private void updateSoundSettings(int key, int keyHeld, Graphics g) throws Exception {
        handleSoundSettingsKey(key);
        drawSoundSettings(g);
    }

    private void handleSoundSettingsKey(int key) throws Exception {
        // Bits 1 and 2 both toggle sound. The choice is saved only on confirm, when saveOptions
        // runs before returning to the main menu.
        if ((getKeyState(key) & 1) != 0 || (getKeyState(key) & 0x2) != 0) {
            soundPlayer.enabled = !soundPlayer.enabled;
        } else if ((getKeyState(key) & 0x20) != 0 || (getKeyState(key) & 0x10) != 0) {
            saveOptions();

            openMainMenu();
        }
    }

    private void drawSoundSettings(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        spriteSheets[2].drawGroup(g, 120, 160, false, false, 0);
        // The selector box shifts 35 px right when sound is off, which moves it from the "开" label
        // to the "关" label.
        spriteSheets[2].drawGroup(g, 120 + (soundPlayer.enabled ? 0 : 35), 160, false, false, 1);
        drawString(g, "声音", 76, 108, 17, 0xffffff);
        drawString(g, "开", 145, 108, 17, 0xffffff);
        drawString(g, "关", 180, 108, 17, 0xffffff);
        drawPairedString(g, "确定", null, 28, 314, 184, 0xffffff);

    }

    private void openHelpList() {
        menuItems = describeItem(8, -1, 230);
        // The help text is paged nine lines at a time, and pageStart moves in steps of 9 to match.
        pageCount = countPages(menuItems.size(), 1, 9);
        pageStart = 0;
        screenState = STATE_HELP_LIST;
    }

    private void updateHelpList(int key, int keyHeld, Graphics g) {
        handleHelpListKey(key);
        drawHelp(g);
    }

    private void handleHelpListKey(int key) {
        if ((getKeyState(key) & 4) != 0) {
            if (pageStart > 0) {
                pageStart -= 9;
            }
        } else if ((getKeyState(key) & 8) != 0) {
            // Paging forward stops once the next page would start at or past the last line, so
            // pageStart stays a multiple of 9 within the list.
            if (pageStart + 9 < menuItems.size()) {
                pageStart += 9;
            }
        } else if ((getKeyState(key) & 0x40) != 0) {

            openMainMenu();
        }
    }

}
