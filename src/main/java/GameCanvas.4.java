import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

// 游戏主界面: 状态机与游戏循环
public final class GameCanvas extends Canvas implements ResultListener, RecordListener {
    private int counter;
    private int step;
    public static Font font;
    // 当前界面
    private int screen;

    // ---- Logo开场 ----
    private Image[] iconImages;
    private int logoTimer;
    private String[] logoFileNames = {"logo_CP.png"};

    // ---- CG开场 ----
    private AnimationData cgResource;
    private AnimationCursor cgState;
    // blink counter of the "press any key" prompt
    private int selection;

    // ---- 主菜单 ----
    private String[] menuItems = {"\u65b0\u5efa\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9",
            "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
    private int menuIndex;
    // whether a saved game can be continued
    private boolean needsRedraw;
    private AnimationData[] arrResources;
    private AnimationCursor[] arrStates;

    private String versionLabel = "\u5929\u7f61\u6c34\u6d52\u4f20\n\u7248\u672c\u53f7\uff1a";

    // ---- 脚本 ----
    private short[][] scriptNodes;
    private String[] scriptTexts;
    private byte[] scriptData;
    private int scriptNode;
    private int frameCount;
    private int scriptId;
    private int scriptResult;

    public static short cameraX;
    private int level;
    private int levelTimer;
    private int levelX;
    private int levelY;

    // ---- 数据表 (/d.dat) ----
    private String[] itemNames;
    private int[][] npcNames;
    private int[][] magicNames;
    private int[][] itemConfig;
    private int[][] equipData;
    private int[][] mapMagic;
    private int[][] blockData;
    private int[][] recipes;
    private int[][] effectData;
    private int[][] craftRecipes;

    public static TileMap map;
    public Actor player;
    public Actor[] actors;
    public Vector actorList;
    private int[] eventFlags;
    private int[] eventCounts;
    private int currentEvent;
    public AnimationData[] bossIces;
    public static boolean ambushTriggered;
    public static boolean eventTriggered;
    public int[][] eventRecords;
    public int eventCount;
    public int actionMode;

    // ---- 对话框 ----
    private boolean animating;
    private boolean battleOver;
    private Vector wrappedLines;
    private int currentLine;
    private int textX;
    private int anchorX;
    private AnimationData animation;
    private AnimationCursor animState;

    private int currentNode;
    private int cursorSteps;
    private int cellWidth;
    private byte[][] layerData;
    private int shakeTimer;
    private int frameDelay;

    // ---- 音频 ----
    private SoundPlayer soundPlayer;
    private String currentMusicPath;
    private String[] musicFiles = {
            "main.mid", "village.mid", "battle.mid", "boss.mid", "over.mid", "cg.mid"
    };

    private Vector actionQueue;
    // regions relative to actors[0], indexed by its mirroring
    public static int[][] collisionBoxes;
    private boolean continueGame;
    private int effectDuration;


    private void updateSprites() {
        if (actors == null) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            // While the player is in state 16 every actor is hidden and skips its AI update for
            // this tick.
            if (player.state == 16) {
                actors[i].hidden = true;
                continue;
            }
            actors[i].hidden = false;
            ((Enemy) actors[i]).mode = (actionQueue == null && player.state != 4) || (actors[i].stats[2] <= 0) ? (player.hitBox == null ? -1 : ((Enemy) actors[i]).chooseMode(player.posX, player.posY, ((PlayerState) player).weaponLevel, player.hitBox)) : 0;
            switch (actors[i].kind) {
                case 3:
                    switch (((Enemy) actors[i]).mode) {
                        case 0:
                            updateWander((Enemy) actors[i]);
                            break;
                        case 1:
                            updateChase((Enemy) actors[i]);
                            break;
                        case 2:
                            updateStateMachine((Enemy) actors[i]);
                            break;
                        case 6:
                            resetState((Enemy) actors[i]);
                            break;
                    }
                    break;
                case 4:
                    switch (((Enemy) actors[i]).mode) {
                        case 1:
                            updateChase((Enemy) actors[i]);
                            break;
                        case 2:
                            updateStateMachine((Enemy) actors[i]);
                            break;
                        case 3:
                            setAlertState((Enemy) actors[i]);
                            break;
                    }
                    break;
                case 5:
                    switch (((Enemy) actors[i]).mode) {
                        case 1:
                            updateChase((Enemy) actors[i]);
                            break;
                        case 2:
                            updateStateMachine((Enemy) actors[i]);
                            break;
                        case 4:
                            updateRecovery((Enemy) actors[i]);
                            break;
                    }
                    break;
                case 6:
                case 7:
                    switch (((Enemy) actors[i]).mode) {
                        case 1:
                            updateChase((Enemy) actors[i]);
                            break;
                        case 2:
                            updateStateMachine((Enemy) actors[i]);
                            break;
                    }
                    break;
                case 8:
                    switch (((Enemy) actors[i]).mode) {
                        case 1:
                            updateChase((Enemy) actors[i]);
                            break;
                        case 2:
                        case 7:
                            updateStateMachine((Enemy) actors[i]);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Random wander AI.
     * 30% idle, 70% move in random direction.
     */
    private static void updateWander(Enemy e) {
        if (e.timer == 0) {
            // The roll lands in 1..100, so a result of 30 or less (30%) means idle. Every decision
            // then lasts 30 ticks.
            if (randomInt(1, 100) <= 30) {
                e.state = 0; // idle
            } else {
                e.facing = e.direction = randomInt(0, 3);
                e.state = 1; // move
            }
            e.timer = 30;
        } else {
            e.timer--;
            if (e.turnPending) {
                e.turnPending = false;
                // A pending turn flips to the opposite direction of the same axis, so 0 and 1 swap
                // and 2 and 3 swap.
                e.facing = e.direction = (e.facing % 2 == 0) ? e.facing + 1 : e.facing - 1;
            }
        }
    }

    /**
     * Chase AI.
     * Moves toward random target near player.
     */
    private void updateChase(Enemy e) {
        if (e.kind == 7) {
            // Kind 7 only turns to face the player and never moves. Facing 3 is used when its
            // centre is left of the player and facing 2 when its left hit box edge is right of the
            // player. When its timer expires it switches to mode 2.
            if (e.posX + e.hitBox[2] / 2 < player.posX) {
                e.facing = 3;
            } else if (e.posX + e.hitBox[0] > player.posX) {
                e.facing = 2;
            }
            if (e.timer == 0) {
                e.mode = 2;
            } else {
                e.timer--;
            }
            return;
        }
        e.direction = facingToward(e.posX);
        if (e.timer == 0) {
            do {
                if (e.kind == 8) {
                    // Kind 8 aims at a region next to actors[0]: collisionBoxes row 0 when
                    // actors[0]... is mirrored, row 1 otherwise, each read as x, y, width, height
                    // offsets.
                    int boxIdx = e.mirrored ? 0 : 1;
                    e.targetX = randomInt(actors[0].posX + collisionBoxes[boxIdx][0], actors[0].posX + collisionBoxes[boxIdx][0] + collisionBoxes[boxIdx][2]);
                    e.targetY = randomInt(actors[0].posY + collisionBoxes[boxIdx][1], actors[0].posY + collisionBoxes[boxIdx][1] + collisionBoxes[boxIdx][3]);
                } else {
                    e.targetX = randomInt(player.posX - 40, player.posX + 40);
                    e.targetY = randomInt(player.posY - 40, player.posY + 40);
                }
            } while ((e.targetX > player.posX - 10) && (e.targetX < player.posX + 10) && (e.targetY > player.posY - 10) && (e.targetY < player.posY + 10));
            switch (e.kind) {
                case 3:
                    e.state = 1;
                    e.animIndex = e.stats[6];
                    break;
                case 4:
                    if (e.state != 11) {
                        e.state = 1;
                        e.animIndex = e.stats[6];
                    }
                    break;
                case 5:
                    if (e.state != 1) {
                        e.state = 18;
                    }
                    break;
                default:
                    break;
            }
            e.timer = randomInt(8, 15);
        } else {
            int deltaX = e.targetX - e.posX;
            int deltaY = e.targetY - e.posY;
            int dir = -1;
            if (deltaX < 0) {
                // The enemy stops turning once it is within half the player's hit box width of the
                // target, so small gaps do not cause jitter. For example, with a 20-wide hit box
                // it only steers left while more than 10 pixels right of the target.
                if (e.posX > e.targetX + player.hitBox[2] / 2) {
                    e.facing = 2;
                    dir = 2;
                }
            } else if (deltaX > 0) {
                if (e.posX < e.targetX - player.hitBox[2] / 2) {
                    e.facing = 3;
                    dir = 3;
                }
            }
            if (deltaY < 0) {
                if (e.posY > e.targetY + player.hitBox[3] / 2) {
                    e.facing = 0;
                    dir = 0;
                }
            } else if (deltaY > 0) {
                if (e.posY < e.targetY - player.hitBox[3] / 2) {
                    e.facing = 1;
                    dir = 1;
                }
            }
            e.timer--;
            // When the chase timer runs out near the player (within 40 on both axes), movement is
            // cancelled so the enemy can switch behaviour next tick.
            if (e.timer == 0 && e.posX >= player.posX - 40 && e.posX <= player.posX + 40 && e.posY >= player.posY - 40 && e.posY <= player.posY + 40) {
                dir = -1;
            }
            if (dir == -1) {
                if (e.kind == 5) {
                    if (e.state != 1) {
                        e.state = 18;
                    }
                } else if (e.kind == 6 || e.kind == 8) {
                    if (e.kind == 8) {
                        int boxidx = e.mirrored ? 0 : 1;
                        // A kind-8 enemy switches to mode 7 with its timer cleared only when the
                        // player stands below the actors[0] region and horizontally inside it.
                        if (player.posY > actors[0].posY + collisionBoxes[boxidx][1] + collisionBoxes[boxidx][3] && player.posX > actors[0].posX + collisionBoxes[boxidx][0] && player.posX < actors[0].posX + collisionBoxes[boxidx][0] + collisionBoxes[boxidx][2]) {
                            e.timer = 0;
                            e.mode = 7;
                        }
                    }
                } else {
                    e.state = 0;
                }
            }
        }
    }

    /** Puts the enemy back into state 0. */
    private static void resetState(Enemy e) {
        e.state = 0; // idle
    }

    /**
     * Attack state machine.
     * Decides attack type and timing based on enemy kind.
     */
    private void updateStateMachine(Enemy e) {
        if (e.timer == 0) {
            e.facing = e.direction = facingToward(e.posX);
            // stats[12] sets the number of ticks before the next attack decision.
            e.timer = e.stats[12];
            switch (e.kind) {
                case 3:
                case 4:
                    e.state = 2;
                    break;
                case 5:
                    if (e.state == 1) {
                        e.state = 17;
                    } else if (e.state == 0) {
                        e.state = 2;
                    }
                    break;
                case 6:
                    // This boss starts at most one of the two events at a time. Event records get
                    // one row per boss ice except the last.
                    if (!eventTriggered && !ambushTriggered) {
                        if (randomInt(1, 100) <= 50) {
                            if (!eventTriggered) {
                                eventCount = 0;
                                eventRecords = new int[bossIces.length - 1][2];
                            }
                            eventTriggered = true;
                        } else {
                            ambushTriggered = true;
                        }
                    }
                    e.state = 2;
                    break;
                case 7:
                    if (e.state == 1) {
                        if (e.stats[2] < e.maxHp / 3) {
                            // The chance of state 10 shrinks as HP falls, and the check runs only
                            // below a third of max HP. For example, with hp 20 and max 90 the
                            // chance is 20*100/90/2+10 = 21%.
                            int pro = e.stats[2] * 100 / e.maxHp / 2 + 10;
                            if (randomInt(1, 100) <= pro) {
                                e.state = 10;
                            } else {
                                e.state = 2;
                            }
                        } else {
                            e.state = 2;
                        }
                    }
                    break;
                case 8:
                    if (e.state == 1) {
                        if (e.mode == 2) {
                            e.state = 2;
                            // Mode 2 of kind 8 shakes the screen, and the method returns without
                            // resetting anything else.
                            shakeTimer = 5;
                            frameDelay = 8;
                            return;
                        } else {
                            e.state = 10;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            e.timer--;
        }
    }

    /** Switches to state 11 unless the enemy is in state 10 or 2. */
    private static void setAlertState(Enemy e) {
        if (e.state != 10 && e.state != 2) {
            e.state = 11;
        }
    }

    /**
     * Freezes the enemy facing down for 8 ticks, then clears its mode.
     */
    private static void updateRecovery(Enemy e) {
        if (e.timer == 0) {
            e.frozen = true;
            e.state = 1;
            e.direction = 1;
            e.facing = 1;
            e.timer = 8;
        } else {
            e.timer--;
            // The mode is cleared on the tick the countdown reaches zero, so chooseMode picks
            // again on the next update.
            if (e.timer == 0) {
                e.mode = -1;
            }
        }
    }

    /**
     * Determine facing direction toward the player from an X position.
     * @return 2=left, 3=right
     */
    private int facingToward(int targetX) {
        return targetX > player.posX ? 2 : 3;
    }

    /**
     * Load game data tables.
     */
    private void loadData() throws Exception {
        DataTableReader r = DataTableReader.open("/d.dat");
        r.readTables(r.stream, 9);
        itemNames = r.readStrings(0);
        npcNames = r.tables[0];
        magicNames = r.tables[1];
        itemConfig = r.tables[2];
        equipData = r.tables[3];
        mapMagic = r.tables[4];
        blockData = r.tables[5];
        recipes = r.tables[6];
        effectData = r.tables[7];
        craftRecipes = r.tables[8];
        r.close();
        // The event flag and count arrays are sized to match the recipes table row count, so they
        // must be reallocated whenever that table is reloaded.
        eventFlags = new int[recipes.length];
        eventCounts = new int[recipes.length];
    }

    /**
     * Switches to a script, loading it unless it is already current.
     */
    private void setScriptId(int id) throws Exception {
        // Asking for the script that is already loaded keeps its position and frame counter.
        // clearScript sets scriptId to -1 so the next request always reloads.
        if (scriptId == id) {
            return;
        }
        scriptId = id;
        scriptNode = 1;
        frameCount = 0;
        loadScript(scriptId);
        // Node 0 is a header whose first value is the result used when the script ends. Execution
        // starts at node 1.
        scriptResult = scriptNodes[0][0];
    }

    /**
     * Load script file from resources.
     */
    private void loadScript(int id) throws Exception {
        String tmp = "/script/" + id;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(tmp));
        int i;
        short[] script;
        // Script layout: a short node count, then for each node a byte length and that many
        // shorts; then a short count of UTF strings; then a short count of raw bytes.
        scriptNodes = new short[stream.readShort()][];
        for (i = 0; i < scriptNodes.length; i++) {
            script = new short[stream.readByte()];
            for (int j = 0; j < script.length; j++) {
                script[j] = stream.readShort();
            }
            scriptNodes[i] = script;
        }
        scriptTexts = new String[stream.readShort()];
        for (i = 0; i < scriptTexts.length; i++) {
            scriptTexts[i] = stream.readUTF();
        }
        scriptData = new byte[stream.readShort()];
        for (i = 0; i < scriptData.length; i++) {
            scriptData[i] = stream.readByte();
        }
    }

    /**
     * Execute current script node.
     * Processes dialog, spawning, actor states and the script's end.
     */
    private void runScript() throws Exception {
        int i;
        // A node fires when the frame counter equals its first value. The remaining values are
        // opcodes, and each opcode consumes its operands by advancing i.
        if (scriptNodes[scriptNode][0] == frameCount) {
            for (i = 1; i < scriptNodes[scriptNode].length; i++) {
                if (scriptNodes[scriptNode][i] == 0) {
                    if (animation != null) {
                        // The portrait animation file number is the dialog kind minus 99, so kind
                        // 104 maps to /a/iAni5.dat.
                        ResourceCache.removeMap("/a/iAni" + (anchorX - 100 + 1) + ".dat");
                        animation.releaseImages();
                        animation = null;
                        animState = null;
                    }
                    // Dialog kinds of 100 and above wrap at 170 pixels to leave room for a
                    // portrait; the others wrap at 230.
                    wrappedLines = wrapText(scriptTexts[scriptNodes[scriptNode][++i]], scriptData[scriptNodes[scriptNode][i]] >= 100 ? 170 : 230, font);
                    startDialog(scriptData[scriptNodes[scriptNode][i]]);
                } else if (scriptNodes[scriptNode][i] == 1) {
                    actorList.removeElement((Enemy) actors[0]);
                    if (actors != null) {
                        for (int i2 = 0; i2 < actors.length; i2++) {
                            ((Enemy) actors[i2]).release();
                        }
                        actors = null;
                    }
                } else if (scriptNodes[scriptNode][i] == 2) {
                    spawnLevelSprites(scriptNodes[scriptNode][++i]);
                } else if (scriptNodes[scriptNode][i] == 3) {
                    actors[0].frozen = scriptNodes[scriptNode][++i] == 1;
                    actors[0].state = scriptNodes[scriptNode][++i];
                    placeSprite((Enemy) actors[0]);
                } else if (scriptNodes[scriptNode][i] == 4) {
                    actors[1].frozen = scriptNodes[scriptNode][++i] == 1;
                    // Opcode 4 applies the same frozen flag to actors 1 and 2, and then the same
                    // state to both.
                    actors[2].frozen = scriptNodes[scriptNode][i] == 1;
                    actors[1].state = scriptNodes[scriptNode][++i];
                    actors[2].state = scriptNodes[scriptNode][i];
                    placeSprite((Enemy) actors[1]);
                    placeSprite((Enemy) actors[2]);
                } else if (scriptNodes[scriptNode][i] == 5) {
                    clearScript();
                    switch (scriptResult) {
                        case 0:
                            if (animation != null) {
                                ResourceCache.removeMap("/a/iAni" + (anchorX - 100 + 1) + ".dat");
                                animation.releaseImages();
                                animation = null;
                                animState = null;
                            }
                            // The kind of the last dialog shown decides where an ended script
                            // leads.
                            if (anchorX == 104 || anchorX == 105 || anchorX == 106 || anchorX == 112) {
                                loadWorldMap();
                                return;
                            } else if (anchorX == 110) {
                                if (actors != null) {
                                    for (int i2 = 0; i2 < actors.length; i2++) {
                                        ((Enemy) actors[i2]).release();
                                    }
                                    actors = null;
                                }
                                setScreen(4, false);
                                return;
                            } else if (anchorX == 111) {
                                ((PlayerState) player).stage = 0;
                                player.state = 0;
                                player.frozen = true;
                                player.stats[1] = player.stats[2];
                                layerData = getAdjacencyTable();
                                cellWidth = 0;
                                cursorSteps = -2;
                                currentNode = layerData[cellWidth][0];
                                if (loadGame(false)) {
                                    setScreen(5, true);
                                } else {
                                    setScreen(4, false);
                                }
                                return;
                            } else if (anchorX == 103) {
                                currentMusicPath = "/s/" + musicFiles[1];
                                soundPlayer.setResource(currentMusicPath);
                                enterBattleScreen();
                                return;
                            }
                            if (currentEvent == -1) {
                                if (actionMode == 2) {
                                    player.stats[1] = player.stats[2];
                                    player.stats[3] = player.stats[4];
                                    saveGame(0);
                                } else {
                                    enterTaskMenu(actionMode, false);
                                }
                            } else {
                                openTaskDetail();
                            }
                            return;
                        default:
                            break;
                    }
                    return;
                }
            }
            scriptNode++;
        }
        // Frames stop advancing while a dialog is animating, unless the battle is over, so
        // scripted timing waits for the text.
        if (!animating || battleOver) {
            frameCount++;
        }
    }

    /**
     * Clear script data.
     */
    private void clearScript() {
        scriptNodes = (short[][]) null;
        scriptTexts = null;
        scriptData = null;
        scriptId = -1;
    }

    /**
     * Load logo images.
     */
    private void loadLogoImages() throws IOException {
        if (iconImages == null) {
            iconImages = new Image[logoFileNames.length];
            for (int i = 0; i < iconImages.length; i++) {
                iconImages[i] = ResourceCache.loadImage("/" + logoFileNames[i]);
            }
            logoTimer = 0;
        }
        screen = 1;
    }

    /**
     * Render logo screen.
     */
    private void renderLogo(int keyCode, int keyState, Graphics g) throws IOException {
        drawLogo(g);
    }

    /** Draw the logo, then release it and start the CG after 20 frames. */
    private void drawLogo(Graphics g) throws IOException {
        // The logo stays up for 21 frames (timer values 0 to 20), and on the next frame its images
        // are released and the CG begins.
        if (logoTimer <= 20) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            drawImageRegion(g, iconImages[0], 0, 0, iconImages[0].getWidth(), iconImages[0].getHeight(), 0, 120, 160, 3);
        } else {
            for (int i = 0; i < iconImages.length; i++) {
                ResourceCache.removeImage("/" + logoFileNames[i]);
            }
            iconImages = null;
            startCgMusic();
        }
        logoTimer++;
    }

    /**
     * Play CG intro music.
     */
    private void startCgMusic() {
        soundPlayer.setResource("/s/" + musicFiles[5]);
        screen = 2;
    }

    /**
     * Render CG intro.
     */
    private void renderCgScreen(int keyCode, int keyState, Graphics g) throws IOException {
        updateCgScreen();
        drawCgScreen(g);
    }

    /** Update CG intro. */
    private void updateCgScreen() throws IOException {
        if (screen != 2) {
            return;
        }
        soundPlayer.playLoop(1);
        // state[4] of the CG cursor becoming 1 marks the end of the intro animation.
        if (cgState.state[4] == 1) {
            beginPressKeyPrompt();
        }
    }

    /** Render CG intro. */
    private void drawCgScreen(Graphics g) {
        if (screen != 2) {
            return;
        }
        cgResource.drawGroup(g, 120, 160, false, false, cgState.state[0]);
        cgState.advance(cgResource);
    }

    /**
     * Transition to "press any key" prompt.
     */
    private void beginPressKeyPrompt() throws IOException {
        selection = 0;
        screen = 3;
    }

    /**
     * Render "press any key" prompt.
     */
    private void renderPressKeyPrompt(int keyCode, int keyState, Graphics g) throws Exception {
        handlePressKey(keyCode);
        drawPressKeyPrompt(g);
    }

    /** Handle any-key event. */
    private void handlePressKey(int keyCode) throws Exception {
        if (keyCode != 0) {
            startMenuMusic();
        }
    }

    /** Draw "press any key" prompt. */
    private void drawPressKeyPrompt(Graphics g) {
        cgResource.drawGroup(g, 120, 160, false, false, cgResource.partTable.length - 2);
        // The prompt is hidden on counter values 5 and 6 of each 7-frame cycle, which makes it
        // blink.
        if (selection != 5 && selection != 6) {
            drawOutlinedString(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 310, 33, 0, 16777215);
        }
        selection++;
        if (selection > 6) {
            selection = 0;
        }
    }

    /**
     * Start main menu BGM.
     */
    private void startMenuMusic() throws Exception {
        soundPlayer.setResource("/s/" + musicFiles[0]);
        menuIndex = 0;
        // Continuing is allowed only if loadGame(true) finds a save; menu item 1 stays grey and
        // inactive otherwise.
        needsRedraw = loadGame(true);
        screen = 4;
    }

    /**
     * Render main menu.
     */
    private void renderMenu(int keyCode, int keyState, Graphics g) {
        handleMenuInput(keyCode);
        updateMenuMusic();
        drawMenu2(g);
    }

    /** Handle main menu keys. */
    private void handleMenuInput(int keyCode) {
        // Bit 1 moves the menu up and bit 2 moves it down, both wrapping around; bit 0x10
        // confirms.
        if (((keyAction(keyCode) & 1) != 0)) {
            if (--menuIndex < 0) {
                menuIndex = menuItems.length - 1;
            }
        } else if (((keyAction(keyCode) & 2) != 0)) {
            if (++menuIndex >= menuItems.length) {
                menuIndex = 0;
            }
        } else if (((keyAction(keyCode) & 0x10) != 0)) {
            switch (menuIndex) {
                case 0:
                    soundPlayer.stopPlayer();
                    continueGame = false;
                    setScreen(5, false);
                    return;
                case 1:
                    if (needsRedraw) {
                        soundPlayer.stopPlayer();
                        continueGame = true;
                        setScreen(5, false);
                    }
                    return;
                case 2:
                    soundPlayer.stopPlayer();
                    // 设置页
                    openSubScreen();
                    return;
                case 3:
                    soundPlayer.stopPlayer();
                    openSaveSlots(true);
                    return;
                case 4:
                    soundPlayer.stopPlayer();
                    openSaveSlots(false);
                    return;
                case 5:
                    soundPlayer.stopPlayer();
                    exitGame();
                    return;
                default:
                    return;
            }
        }

    }

    /**
     * Keeps the menu music playing while on the menu screen.
     */
    private void updateMenuMusic() {
        if (screen != 4) {
            return;
        }
        soundPlayer.playLoop(1);
    }

    /** Render main menu. */
    private void drawMenu2(Graphics g) {
        cgResource.drawGroup(g, 120, 160, false, false, cgResource.partTable.length - 2);
        drawOutlinedString(g, menuItems[menuIndex], 120, 310, 33, 0, menuIndex == 1 && !needsRedraw ? 8947848 : 16777215);
        for (int i = 0; i < arrResources.length; i++) {
            // Two arrows are drawn 50 pixels to each side of the item text, and the right one is
            // mirrored.
            arrResources[i].drawGroup(g, 120 + (i == 0 ? -50 : 50), 303, i == 0 ? false : true, false, arrStates[i].state[0]);
            arrStates[i].advance(arrResources[i]);
        }
    }

    /**
     * 进入设置
     */
    private void openSubScreen() {
        screen = 18;
    }

    /**
     * Render sound options.
     */
    private void renderOptions(int keyCode, int keyState, Graphics g) throws Exception {
        handleSoundInput(keyCode);
        paintSoundSettings(g);
    }
}
