import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordListener;

public final class GameCanvas extends Canvas implements ResultListener,
        RecordListener {

    private static final int MENU_CHOICE = 0;

    private static final int HIGHLIGHT_RED = 0xFF0000;
    private static final int HIGHLIGHT_DEFAULT = 0xFFFFFF;

    public static Font font;

    private int selection;
    private int loadRequest;
    private String versionLabel = "天罡水浒传\n版本号：";
    public static short cameraX;
    public static short cameraY2;
    private int currentMap2;
    private int cursorY;
    private int pageStart;
    private String[] itemNames;
    private int[][] armorTable;
    private int[][] dataTable5;
    private int[][] eventTable;

    public static TileMap map;

    public Actor player;
    public Actor[] actors2;
    public Vector actors;

    private int[] flags;
    private int[] counters;

    private Vector dialogLines;
    private int animFrame;
    private int listOffset;

    public static SpriteSheet[] spriteSheets;
    public SpriteSheet[] bossIces;
    public AnimationCursor[] bossIceStates;
    public static boolean ambushTriggered;
    public static boolean eventTriggered;
    public int[][] eventRecords;
    public int eventCount;
    public int pathCount;
    public int currentMap;

    private int idleCounter;
    private Vector textLines;
    private int battleCount;
    private int time;
    private int flashLeft;
    private int flashRight;
    private int currentNode;
    private int cellWidth;

    private byte[][] layerData;
    private static Vector messageQueue;

    private int cellGap;

    private Vector actionQueue;
    private int hoverIndex;
    private int abortFlag;
    private int cameraX2;
    private int cameraY;
    private int menuMode;
    private int menuCursor;
    private SmsPayScreen dialog = null;

    // Picks the text colour from the first line in range that holds a '<' or '>' marker.
    private void highlightLines(int start, int count) {

        // Lines are scanned in order, and the first '<' or '>' sets the colour and stops the scan;
        // a run of lines without a marker leaves battleCount as it was.
        for (int line = start; line < start + count; line++) {
            // If the range runs past the end of textLines, the scan ends quietly.
            if (line > textLines.size() - 1)
                return;
            String text = textLines.elementAt(line).toString();
            boolean found = false;
            for (int ch = 0; ch < text.length(); ch++) {
                if (text.charAt(ch) == '<') {
                    battleCount = HIGHLIGHT_DEFAULT;
                    found = true;
                    break;
                }
                if (text.charAt(ch) == '>') {
                    battleCount = HIGHLIGHT_RED;
                    found = true;
                    break;
                }
            }
            if (found)
                return;
        }
    }

    private void drawMessages(Graphics graphics) {

        if (messageQueue.isEmpty())
            return;

        spriteSheets[2].drawGroup(graphics, 120, 160, false, false, 22);

        drawString(graphics, messageQueue.firstElement().toString(), 120, 105,
                17, HIGHLIGHT_DEFAULT);

        // Each message stays up for 21 frames: cellGap counts 20 down to 0, then the message is
        // removed and the count reset for the next one.
        if (cellGap <= 0) {
            cellGap = 20;
            messageQueue.removeElementAt(0);
        } else {
            cellGap--;
        }
    }

    private static void addMessage(String text) {
        messageQueue.addElement(text);
    }

    private void drawIntro(Graphics graphics) {
        // Runs only for player index 16; the frame advances once per draw until it has gone
        // through the partTable entries of sheet 1.
        if (player.index == 16 && ((PlayerState) player).effectFrame < spriteSheets[1].partTable.length) {
            spriteSheets[1].drawGroup(graphics, 120, 160, false, false, ((PlayerState) player).effectFrame);
            ((PlayerState) player).effectFrame++;
        }
    }

    private void drawPathAnimation(Graphics graphics) {

        if (eventTriggered) {
            // a new trail segment starts every 7 frames at the player's position
            if (eventCount % 7 == 0) {
                // eventCount 14 gives pathCount 3, so record 2 is set to the player's position
                // right then and its animation restarts.
                pathCount = (int) (eventCount / 7) + 1;

                eventRecords[pathCount - 1][0] = player.posX;
                eventRecords[pathCount - 1][1] = player.posY;
                bossIceStates[pathCount - 1].setAnimation(0, bossIces[pathCount - 1]);
            }

            // Cleared each frame so that only the first live segment that hits decides currentMap.
            actors2[0].hitResult = null;

            for (int pathIndex = 0; pathIndex < pathCount; pathIndex++) {
                if (bossIceStates[pathIndex].state[4] == 0) {
                    if (actors2[0].hitResult == null) {
                        actors2[0].hitResult = actors2[0].findHitBox(bossIces[pathIndex],
                                bossIceStates[pathIndex], 0);
                        if (actors2[0].hitResult != null)
                            currentMap = pathIndex;
                    }

                    bossIces[pathIndex].drawGroup(graphics, eventRecords[pathIndex][0] -
                                    cameraX,
                            eventRecords[pathIndex][1] - cameraY2, false, false,
                            bossIceStates[pathIndex].state[0]);

                    bossIceStates[pathIndex].advance(bossIces[pathIndex]);
                } else {
                    bossIceStates[pathIndex].state[1] = -1;
                }
            }

            // The sequence ends once the last trail slot is spawned and that slot's animation
            // reports finished (state[4] == 1).
            if (pathCount == (bossIces.length - 1) &&
                    bossIceStates[bossIces.length - 2].state[4] == 1) {
                bossIceStates[bossIces.length - 2].state[1] = -1;
                eventTriggered = false;
            }

            // Stops counting at 7*(length-1)-1, so pathCount never goes past length-1; the last
            // sheet is kept for the ambush.
            if (eventCount < 7 * (bossIces.length - 1) - 1) {
                eventCount++;
            }
        } else if (ambushTriggered) {
            // The ambush always uses the last sprite sheet and is drawn at the fixed point
            // (120,160) rather than at a world position.
            bossIceStates[bossIces.length - 1].setAnimation(0, bossIces[bossIces.length -
                    1]);
            if (bossIceStates[bossIces.length - 1].state[4] == 0) {
                actors2[0].hitResult =
                        actors2[0].findHitBox(bossIces[bossIces.length - 1],
                                bossIceStates[bossIces.length - 1], 0);
                bossIces[bossIces.length - 1].drawGroup(graphics, 120, 160, false,
                        false,
                        bossIceStates[bossIces.length - 1].state[0]);

                bossIceStates[bossIces.length - 1].advance(bossIces[bossIces.length -
                        1]);
            } else {
                bossIceStates[bossIces.length - 1].state[1] = -1;
                ambushTriggered = false;
            }
        }
    }

    private void showMenu(String text, int mode, int hover, int abort,
                          int x, int y) {
        // Null or empty text closes the menu, leaving the other menu fields unchanged.
        if (text == null || text.length() == 0) {
            actionQueue = null;

        } else {
            menuMode = mode;
            // The text is wrapped to a width of 230 pixels in the shared font, and each wrapped
            // line is drawn 30 pixels lower than the one before it.
            actionQueue = wrapText(text, 230, font);
            hoverIndex = hover;
            abortFlag = abort;
            cameraX2 = x;
            cameraY = y;
        }

    }

    private void handleMenuAction(int index) throws Exception {
        // Fires on key flag 0x20 or 0x10; the menu is closed before the switch, so a branch that
        // reopens a dialog starts from a cleared menu.
        if ((getKeyFlags(index) & 0x20) != 0 || (getKeyFlags(index) & 0x10) != 0) {
            actionQueue = null;
            switch (menuMode) {
                case 0:
                    cellWidth = -2;
                    loadWorldMap();
                    break;
                case 2:
                    // Row value 16 while player.stats[14] is 0, or 26 while stats[15] is 0, opens
                    // the pay dialog instead of granting the entry; any other row goes straight to
                    // markItemUsed and the battle screen.
                    if (Integer.parseInt(dialogLines.elementAt(pageStart + animFrame)
                            .toString()) == 16 && player.stats[14] == 0) {
                        clearPending();

                        dialog.begin(GameMIDlet.instance, optionStrings[6], 3);

                    } else if (Integer.parseInt(dialogLines.elementAt(pageStart +
                            animFrame).toString()) == 26 && player.stats[15] == 0) {
                        clearPending();

                        dialog.begin(GameMIDlet.instance, optionStrings[8], 4);

                    } else {

                        markItemUsed(Integer.parseInt(dialogLines
                                .elementAt(pageStart + animFrame).toString()));
                        enterBattleScreen();
                    }
                    break;
                default:
                    break;
            }

        } else if ((getKeyFlags(index) & 0x40) != 0 && hoverIndex == 2) {
            actionQueue = null;
        }
    }

    private void drawMenu(Graphics graphics) {
        if (actionQueue != null) {

            // Group 24 is the one-button frame (hoverIndex 1) and 23 is the two-button frame; with
            // one button the "返回" label is left out.
            spriteSheets[2].drawGroup(graphics, 120, 160, false, false, hoverIndex
                    == 1 ? 24 : 23);

            drawPairedString(graphics, "确定", hoverIndex == 1 ? null : "返回", 46,
                    230, 148, HIGHLIGHT_DEFAULT);

            for (int i = 0; i < actionQueue.size(); i++) {
                drawString(graphics, actionQueue.elementAt(i).toString(),
                        abortFlag, cameraX2 + i * 30, cameraY,
                        HIGHLIGHT_DEFAULT);
            }
        }
    }

    private boolean collectItem(Actor actor, Actor other) {
        if (actor.equals(player) && other.triggered) {
            String msg = null;

            // itemType 2 or below is armour, named through armorTable; other types use dataTable5.
            // Either way, column 0 indexes itemNames.
            if (other.itemType <= 2) {

                ((PlayerState) player).addArmorSlots(other.itemIndex, 1);

                msg = "获得 " + itemNames[armorTable[other.itemIndex][0]];
            } else {

                ((PlayerState) player).addItem(other.itemIndex, 1);

                msg = "获得 " + itemNames[dataTable5[other.itemIndex][0]];
            }

            // The pickup is switched off and its type set to -1, so it can't be collected a second
            // time.
            other.active = false;
            other.triggered = false;
            other.itemType = -1;

            addMessage(msg);
            return true;
        }
        return false;
    }

    // Moves an actor one step (0 up, 1 down, 2 left, 3 right), clipped by the map
    // edges and by solid actors; the player touching scene sprite 102 changes room.
    private void moveWithCollision(Actor actor, int direction,
                                   boolean runFlag) throws Exception {
        if (!actor.active)
            return;

        if (actor.velX == 0 && actor.velY == 0)
            return;

        // Each direction first sets the full step, then trims it against the map edge, then
        // against every blocking actor; the most restrictive of these wins.
        if (direction == 0) {
            actor.velX = 0;
            actor.velY = runFlag ? -actor.runSpeed : -actor.walkSpeedY;

            // The edge check uses runSpeed even on a walk, so it can still trim the step when the
            // actor is within one run step of the edge.
            if (actor.posY + actor.box[1] - actor.runSpeed < 0) {
                int limit = -(actor.posY + actor.box[1]);
                actor.velY = limit > actor.velY ? limit : actor.velY;
            }

            for (int i = 0; i < actors.size(); i++) {
                Actor other;
                if ((other = (Actor) (Actor) actors.elementAt(i)).active &&
                        !other.equals(actor)) {
                    // An actor whose box is 0 by 0 never blocks.
                    if (other.box[2] == 0 && other.box[3] == 0) {
                        continue;
                    }
                    // Group 3 is blocked only by groups 1 and 2. Group 0 is also blocked by any
                    // triggered actor.
                    if (actor.group == 3) {
                        if (other.group != 1 && other.group != 2)
                            continue;
                    } else if (actor.group == 0) {
                        if (other.group != 1 && other.group != 2 && !other.triggered)
                            continue;
                    }
                    // An index-4 actor outside group 1 blocks only after it has been triggered.
                    if (other.group != 1 && other.index == 4 && !other.triggered)
                        continue;

                    // The other box has to lie fully above, overlap the actor horizontally, and be
                    // within one run step of it.
                    if (other.posY + other.box[1] + other.box[3] <= actor.posY +
                            actor.box[1] &&
                            other.posX + other.box[0] + other.box[2] > actor.posX +
                                    actor.box[0] &&
                            other.posX + other.box[0] < actor.posX + actor.box[0] +
                                    actor.box[2] &&
                            actor.posY + actor.box[1] - actor.runSpeed < other.posY +
                                    other.box[1] + other.box[3]) {

                        int offset = -(actor.posY + actor.box[1] -
                                (other.posY + other.box[1] + other.box[3]));

                        actor.velY = offset > actor.velY ? offset : actor.velY;

                        // Only a move cut to exactly zero by a touching box counts as contact; the
                        // door, pickup and slide logic then runs only during a run step.
                        if (offset == actor.velY && actor.velY == 0) {
                            if (runFlag) {

                                // A scene sprite with id 102 touched by the player is a door. Its
                                // target is layerData[cellWidth][index+1]: -1 blocks, -2 asks to
                                // go to the world map, and anything else is the next cell, whose
                                // node is in column 0.
                                if (actor.equals(player) && other.group == 1 &&
                                        ((SceneSprite) (SceneSprite) other).spriteId == 102) {
                                    if (layerData != null) {
                                        if (layerData[cellWidth][other.index + 1] == -1) {

                                            return;
                                        }

                                        if (layerData[cellWidth][other.index + 1] == -2) {

                                            showMenu("前往大地图？",
                                                    GameCanvas.MENU_CHOICE, 2, 120,
                                                    140, 17);
                                            return;
                                        } else {
                                            cellWidth = layerData[cellWidth][other.index + 1];

                                            currentNode = layerData[cellWidth][0];
                                        }
                                        moveToNode(5, true);
                                        return;
                                    } else {
                                        loadWorldMap();
                                        return;
                                    }
                                } else {
                                    if (!collectItem(actor, other)) {
                                        // If the blocker covers only one edge of the actor, the
                                        // actor is pushed sideways by walkSpeedX and re-moved with
                                        // runFlag false. That move can't recurse again, which ends
                                        // the recursion.
                                        if (other.posX + other.box[0] < actor.posX +
                                                actor.box[0] &&
                                                other.posX + other.box[0] + other.box[2] > actor.posX + actor.box[0]) {
                                            actor.velX += actor.walkSpeedX;
                                        }

                                        if (other.posX + other.box[0] < actor.posX +
                                                actor.box[0] + actor.box[2] &&
                                                other.posX + other.box[0] + other.box[2] > actor.posX +
                                                        actor.box[0] + actor.box[2]) {
                                            actor.velX -= actor.walkSpeedX;
                                        }

                                        if (actor.velX < 0) {
                                            moveWithCollision(actor, 2, false);
                                        } else if (actor.velX > 0) {
                                            moveWithCollision(actor, 3, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (direction == 1) {
            actor.velX = 0;
            actor.velY = runFlag ? actor.runSpeed : actor.walkSpeedY;

            // This clamps against map.pixelHeight, so the box's bottom edge stops at the map's
            // last pixel row.
            if (actor.posY + actor.box[1] + actor.box[3] + actor.runSpeed >
                    map.pixelHeight) {
                int limit = map.pixelHeight -
                        (actor.posY + actor.box[1] + actor.box[3]);
                actor.velY = limit < actor.velY ? limit : actor.velY;
            }

            for (int i = 0; i < actors.size(); i++) {
                Actor other;
                if ((other = (Actor) (Actor) actors.elementAt(i)).active &&
                        !other.equals(actor)) {
                    if (other.box[2] == 0 && other.box[3] == 0) {
                        continue;
                    }
                    if (actor.group == 3) {
                        if (other.group != 1 && other.group != 2)
                            continue;
                    } else if (actor.group == 0) {
                        if (other.group != 1 && other.group != 2 && !other.triggered)
                            continue;
                    }
                    if (other.group != 1 && other.index == 4 && !other.triggered)
                        continue;
                    if (other.posY + other.box[1] >= actor.posY + actor.box[1] +
                            actor.box[3] &&
                            other.posX + other.box[0] + other.box[2] > actor.posX +
                                    actor.box[0] &&
                            other.posX + other.box[0] < actor.posX + actor.box[0] +
                                    actor.box[2] &&
                            actor.posY + actor.box[1] + actor.box[3] + actor.runSpeed > other.posY + other.box[1]) {
                        int offset = other.posY + other.box[1] -
                                (actor.posY + actor.box[1] + actor.box[3]);
                        actor.velY = offset < actor.velY ? offset : actor.velY;

                        if (offset == actor.velY && actor.velY == 0) {
                            if (runFlag) {

                                if (actor.equals(player) && other.group == 1 &&
                                        ((SceneSprite) (SceneSprite) other).spriteId == 102) {
                                    if (layerData != null) {
                                        if (layerData[cellWidth][other.index + 1] == -1) {

                                            return;
                                        }

                                        if (layerData[cellWidth][other.index + 1] == -2) {

                                            showMenu("前往大地图？",
                                                    GameCanvas.MENU_CHOICE, 2, 120,
                                                    140, 17);
                                            return;
                                        } else {
                                            cellWidth = layerData[cellWidth][other.index + 1];

                                            currentNode = layerData[cellWidth][0];
                                        }
                                        moveToNode(5, true);
                                        return;
                                    } else {
                                        loadWorldMap();
                                        return;
                                    }
                                } else {
                                    if (!collectItem(actor, other)) {
                                        if (other.posX + other.box[0] < actor.posX +
                                                actor.box[0] &&
                                                other.posX + other.box[0] + other.box[2] > actor.posX + actor.box[0]) {
                                            actor.velX += actor.walkSpeedX;
                                        }

                                        if (other.posX + other.box[0] < actor.posX +
                                                actor.box[0] + actor.box[2] &&
                                                other.posX + other.box[0] + other.box[2] > actor.posX +
                                                        actor.box[0] + actor.box[2]) {
                                            actor.velX -= actor.walkSpeedX;
                                        }

                                        if (actor.velX < 0) {
                                            moveWithCollision(actor, 2, false);
                                        } else if (actor.velX > 0) {
                                            moveWithCollision(actor, 3, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (direction == 2) {
            actor.velX = runFlag ? -actor.runSpeed : -actor.walkSpeedX;
            actor.velY = 0;

            if (actor.posX + actor.box[0] - actor.runSpeed < 0) {
                int limit = -(actor.posX + actor.box[0]);
                actor.velX = limit > actor.velX ? limit : actor.velX;
            }

            for (int i = 0; i < actors.size(); i++) {
                Actor other;
                if ((other = (Actor) (Actor) actors.elementAt(i)).active &&
                        !other.equals(actor)) {
                    if (other.box[2] == 0 && other.box[3] == 0) {
                        continue;
                    }
                    if (actor.group == 3) {
                        if (other.group != 1 && other.group != 2)
                            continue;
                    } else if (actor.group == 0) {
                        if (other.group != 1 && other.group != 2 && !other.triggered)
                            continue;
                    }
                    if (other.group != 1 && other.index == 4 && !other.triggered)
                        continue;
                    if (other.posX + other.box[0] + other.box[2] <= actor.posX +
                            actor.box[0] &&
                            other.posY + other.box[1] + other.box[3] > actor.posY +
                                    actor.box[1] &&
                            other.posY + other.box[1] < actor.posY + actor.box[1] +
                                    actor.box[3] &&
                            actor.posX + actor.box[0] - actor.runSpeed < other.posX +
                                    other.box[0] + other.box[2]) {
                        int offset = -(actor.posX + actor.box[0] -
                                (other.posX + other.box[0] + other.box[2]));

                        actor.velX = offset > actor.velX ? offset : actor.velX;

                        if (offset == actor.velX && actor.velX == 0) {
                            if (runFlag) {

                                if (actor.equals(player) && other.group == 1 &&
                                        ((SceneSprite) (SceneSprite) other).spriteId == 102) {
                                    if (layerData != null) {
                                        if (layerData[cellWidth][other.index + 1] == -1) {

                                            return;
                                        }

                                        if (layerData[cellWidth][other.index + 1] == -2) {

                                            showMenu("前往大地图？",
                                                    GameCanvas.MENU_CHOICE, 2, 120,
                                                    140, 17);
                                            return;
                                        } else {
                                            cellWidth = layerData[cellWidth][other.index + 1];

                                            currentNode = layerData[cellWidth][0];
                                        }
                                        moveToNode(5, true);
                                        return;
                                    } else {
                                        loadWorldMap();
                                        return;
                                    }
                                } else {
                                    if (!collectItem(actor, other)) {
                                        if (other.posY + other.box[1] < actor.posY +
                                                actor.box[1] &&
                                                other.posY + other.box[1] + other.box[3] > actor.posY + actor.box[1]) {
                                            actor.velY += actor.walkSpeedY;
                                        }

                                        if (other.posY + other.box[1] < actor.posY +
                                                actor.box[1] + actor.box[3] &&
                                                other.posY + other.box[1] + other.box[3] > actor.posY +
                                                        actor.box[1] + actor.box[3]) {
                                            actor.velY -= actor.walkSpeedY;
                                        }

                                        if (actor.velY < 0) {
                                            moveWithCollision(actor, 0, false);
                                        } else if (actor.velY > 0) {
                                            moveWithCollision(actor, 1, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (direction == 3) {
            actor.velX = runFlag ? actor.runSpeed : actor.walkSpeedX;
            actor.velY = 0;

            // map.pixelWidth limits how far right the box can go; if limit is negative, the actor
            // is pushed back inside the map.
            if (actor.posX + actor.box[0] + actor.box[2] + actor.runSpeed >
                    map.pixelWidth) {
                int limit = map.pixelWidth -
                        (actor.posX + actor.box[0] + actor.box[2]);
                actor.velX = limit < actor.velX ? limit : actor.velX;
            }

            for (int i = 0; i < actors.size(); i++) {
                Actor other;
                if ((other = (Actor) (Actor) actors.elementAt(i)).active &&
                        !other.equals(actor)) {
                    if (other.box[2] == 0 && other.box[3] == 0) {
                        continue;
                    }
                    if (actor.group == 3) {
                        if (other.group != 1 && other.group != 2)
                            continue;
                    } else if (actor.group == 0) {
                        if (other.group != 1 && other.group != 2 && !other.triggered)
                            continue;
                    }
                    if (other.group != 1 && other.index == 4 && !other.triggered)
                        continue;
                    if (other.posX + other.box[0] >= actor.posX + actor.box[0] +
                            actor.box[2] &&
                            other.posY + other.box[1] + other.box[3] > actor.posY +
                                    actor.box[1] &&
                            other.posY + other.box[1] < actor.posY + actor.box[1] +
                                    actor.box[3] &&
                            actor.posX + actor.box[0] + actor.box[2] + actor.runSpeed > other.posX + other.box[0]) {
                        int offset = other.posX + other.box[0] -
                                (actor.posX + actor.box[0] + actor.box[2]);
                        actor.velX = offset < actor.velX ? offset : actor.velX;

                        if (offset == actor.velX && actor.velX == 0) {
                            if (runFlag) {

                                if (actor.equals(player) && other.group == 1 &&
                                        ((SceneSprite) (SceneSprite) other).spriteId == 102) {
                                    if (layerData != null) {
                                        if (layerData[cellWidth][other.index + 1] == -1) {

                                            return;
                                        }

                                        if (layerData[cellWidth][other.index + 1] == -2) {

                                            showMenu("前往大地图？",
                                                    GameCanvas.MENU_CHOICE, 2, 120,
                                                    140, 17);
                                            return;
                                        } else {
                                            cellWidth = layerData[cellWidth][other.index + 1];

                                            currentNode = layerData[cellWidth][0];
                                        }
                                        moveToNode(5, true);
                                        return;
                                    } else {
                                        loadWorldMap();
                                        return;
                                    }
                                } else {
                                    if (!collectItem(actor, other)) {
                                        if (other.posY + other.box[1] < actor.posY +
                                                actor.box[1] &&
                                                other.posY + other.box[1] + other.box[3] > actor.posY + actor.box[1]) {
                                            actor.velY += actor.walkSpeedY;
                                        }

                                        if (other.posY + other.box[1] < actor.posY +
                                                actor.box[1] + actor.box[3] &&
                                                other.posY + other.box[1] + other.box[3] > actor.posY +
                                                        actor.box[1] + actor.box[3]) {
                                            actor.velY -= actor.walkSpeedY;
                                        }

                                        if (actor.velY < 0) {
                                            moveWithCollision(actor, 0, false);
                                        } else if (actor.velY > 0) {
                                            moveWithCollision(actor, 1, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Vector getAvailableOptions(int eventType) {
        Vector vector = new Vector();
        for (int row = 0; row < eventTable.length; row++) {
            // Column 4 has to match eventType, and player.stats[0] has to reach the level in
            // column 3.
            if (eventTable[row][4] == eventType && player.stats[0] >= eventTable[row][3]) {
                // A row with a prerequisite in column 11 is kept only once flags for that
                // prerequisite row equals 1; -1 means it has none.
                if (!(eventTable[row][11] == -1 ||
                        flags[eventTable[row][11]] == 1)) {
                    continue;
                }
                // A row whose flag is 0 is listed, and so is one whose flag is 1 when column 1
                // equals 1.
                if (flags[row] == 0 ||
                        (flags[row] == 1 && eventTable[row][1] == 1)) {
                    vector.addElement(String.valueOf(row));
                }
            }
        }

        // drop the entries the player already holds
        for (int row = 0; row < vector.size(); row++) {
            // skillList holds index/value pairs, so only even slots are compared against the row
            // numbers.
            for (int slot = 0; slot < ((PlayerState) player).skillList.size(); slot +=
                    2) {
                if (vector.elementAt(row).equals(((PlayerState) player).skillList
                        .elementAt(slot))) {
                    // After a removal the index steps back, so the entry that shifted into this
                    // slot is still checked.
                    vector.removeElementAt(row);
                    row--;

                    break;
                }
            }
        }
        return vector;
    }

    private void markItemUsed(int eventIndex) {

        // A skill row with column 2 equal to 1 is pushed to the front as the pair (index, "0");
        // any other row is appended at the end as the same pair. Both keep skillList in
        // index/counter pairs.
        if (eventTable[eventIndex][2] == 1) {
            ((PlayerState) player).skillList.insertElementAt(String.valueOf(0), 0);
            ((PlayerState) player).skillList.insertElementAt(String.valueOf(eventIndex), 0);
        } else {
            ((PlayerState) player).skillList.addElement(String.valueOf(eventIndex));
            ((PlayerState) player).skillList.addElement(String.valueOf(0));
        }

        // Column 17 picks the counter's start value: 0 or 1 resets it to 0, 2 or 3 sets it to -1,
        // and any other value leaves it alone.
        switch (eventTable[eventIndex][17]) {
            case 0:
            case 1:
                counters[eventIndex] = 0;
                break;
            case 2:
            case 3:
                counters[eventIndex] = -1;
                break;
            default:
                break;
        }
    }
}
