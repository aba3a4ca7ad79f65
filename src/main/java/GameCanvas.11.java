import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordListener;

public final class GameCanvas extends Canvas implements ResultListener, RecordListener{

    private int currentStage;
    //字体
    public static Font font;

    private int screenState;
    private int select;
    private boolean refreshFlag;

    private short[][] shortTable;
    private byte[] byteTable;

    private int pageIndex;

    public static short cameraX;
    public static short cameraY;

    private int currentMap2;
    private String[] itemNames;
    private int[][] itemTable;
    private int[][] dataTable5;
    private int[][] eventTable;

    public Actor player;
    public Actor[] actors;
    public Actor[] enemies;
    public Vector sceneObjects;

    private int[] counters;
    private int slotIndex;
    public EventUnit[] eventUnits;

    public static boolean bossEventActive;
    public static boolean bossEventPending;
    public int actionMode;

    private int actionIndex;
    private int pageCount;
    private int tickCount;
    private int mapId;
    private SoundPlayer soundPlayer;
    private String[] musicFiles = new String[] {
            "main.mid",
            "village.mid",
            "battle.mid",
            "boss.mid",
            "over.mid",
            "cg.mid" };

    private int resultValue;

    private int menuCursor;

    private int confirmState;

    private int scrollOffset;

    private int cursor;

    private int frameCount;
    private int[] hotspotRect = {40,125,180,70};

    private int effectDuration;

    private int effectStep;

    // Updates the completion flag stored after each event id in the pair list
    private void refreshEventFlags() {
        if (((PlayerState) this.player).skillList.isEmpty()) {
            return;
        }
        for (int i = 0; i < ((PlayerState) this.player).skillList.size(); i+=2) {
            switch (eventTable[Integer.parseInt(((PlayerState) this.player).skillList.elementAt(i).toString())][17]) {
            case 0:
                if (isCounterFull(Integer.parseInt(((PlayerState) this.player).skillList
                        .elementAt(i).toString()))) {
                    ((PlayerState) this.player).skillList
                            .setElementAt("1", i+1);
                } else {
                    ((PlayerState) this.player).skillList
                            .setElementAt("0", i+1);
                }
                break;
            case 1:
                if (refreshCounterFromStore(Integer.parseInt(((PlayerState) this.player).skillList
                        .elementAt(i).toString()))) {
                    ((PlayerState) this.player).skillList
                            .setElementAt("1", i+1);
                } else {
                    ((PlayerState) this.player).skillList
                            .setElementAt("0", i+1);
                }
                break;
            case 2:
                if (matchesCounterTarget(Integer.parseInt(((PlayerState) this.player).skillList
                        .elementAt(i).toString()))) {
                    ((PlayerState) this.player).skillList
                            .setElementAt("1", i+1);
                } else {
                    ((PlayerState) this.player).skillList
                            .setElementAt("0", i+1);
                }
                break;
            case 3:
                if (hasReachedTarget(Integer.parseInt(((PlayerState) this.player).skillList
                        .elementAt(i).toString()))) {
                    ((PlayerState) this.player).skillList
                            .setElementAt("1", i+1);
                } else {
                    ((PlayerState) this.player).skillList
                            .setElementAt("0", i+1);
                }
                // Each event id at an even index is followed by its completion flag ("1" or "0")
                // at the next index, so the loop steps by two and writes to i+1. Column 17 of the
                // event row picks which check decides the flag; any other value leaves the flag
                // unchanged.
                break;
            }
        }
    }
    //完成
    private void completeEvent(int i3) {
        int j = 0;
        for (int i = 0; i < ((PlayerState) this.player).skillList.size(); i+=2) {
            if (((PlayerState) this.player).skillList.elementAt(i)
                    .equals(String.valueOf(i3))) {
                // If the id is not found, j stays 0 and the first pair in the list is removed
                // instead, so callers must pass an id that is present.
                j = i;
                break;
            }
        }
        ((PlayerState) this.player).skillList.removeElementAt(j);
        ((PlayerState) this.player).skillList.removeElementAt(j);
        // Only type 1 events take the required goods back from the player. Column 18 picks the
        // store, column 20 is the entry id, and column 19 is the amount.
        if (eventTable[i3][17] == 1) {
            switch (eventTable[i3][18]) {
            case 0:
                ((PlayerState) this.player).consumePotion(eventTable[i3][20],
                                eventTable[i3][19]);
                break;
            case 1:
                ((PlayerState) this.player).consumeItem(eventTable[i3][20],
                                eventTable[i3][19]);
                break;
            case 2:
                ((PlayerState) this.player).removeWeapon(eventTable[i3][20],
                                eventTable[i3][19]);
                break;
            case 3:
                ((PlayerState) this.player).removeArmor(eventTable[i3][20],
                                eventTable[i3][19]);
                break;
            }
        }
        // Column 12 is added to stat 9 for every completed event. Column 13 picks the reward
        // store, with a negative value meaning no goods reward.
        this.player.stats[9] += eventTable[i3][12];
        if (eventTable[i3][13] >= 0) {
            switch (eventTable[i3][13]) {
            case 0:
                ((PlayerState) this.player).addPotion(eventTable[i3][14],
                                eventTable[i3][15]);
                break;
            case 1:
                ((PlayerState) this.player).addItem(eventTable[i3][14],
                                eventTable[i3][15]);
                break;
            case 2:
                ((PlayerState) this.player).addWeaponSlots(eventTable[i3][14],
                                eventTable[i3][15]);
                break;
            case 3:
                ((PlayerState) this.player).addArmorSlots(eventTable[i3][14],
                                eventTable[i3][15]);
                break;
            }
        }
        // Column 16 is added to stat 10 only while stat 0 is below 99, so no gain accrues once
        // stat 0 reaches 99.
        if (this.player.stats[0] < 99) {
            final Actor actor = this.player;
            actor.stats[10] += eventTable[i3][16];
        }
    }

    private boolean isCounterFull(final int n) {
        // The counter is clamped to the required amount in column 19, so a counter that overshoots
        // (for example 7 against 5) reads back as exactly 5.
        if (this.counters[n] >= eventTable[n][19]) {
            this.counters[n] = eventTable[n][19];
            return true;
        }
        return false;
    }

    /**
     * This rebuilds the counter from the player's stores instead of keeping a running count.
     * Column 18 picks the store and column 20 is the id to look for. Stores 0 and 1 are (id,
     * count) pairs; stores 2 and 3 count slots holding the id whose paired value is "-2".
     */
    private boolean refreshCounterFromStore(final int n) {
        switch (eventTable[n][18]) {
            case 0: {
                for (int i = 0;
                     i < ((PlayerState) this.player).potionPairs.size();
                     i += 2) {
                    if (((PlayerState) this.player).potionPairs.elementAt(i)
                            .equals(String.valueOf(eventTable[n][20]))) {
                        this.counters[n] = Integer.parseInt(
                                ((PlayerState) this.player).potionPairs
                                        .elementAt(i + 1).toString());
                        if (this.counters[n] >= eventTable[n][19]) {
                            this.counters[n] = eventTable[n][19];
                            return true;
                        }
                    }
                }
                // If the id is absent or short of the target, the counter keeps its previous value
                // for stores 0 and 1; it is not reset.
                break;
            }
            case 1: {
                for (int i = 0;
                     i < ((PlayerState) this.player).itemPairs.size();
                     i += 2) {
                    if (((PlayerState) this.player).itemPairs.elementAt(i)
                            .equals(String.valueOf(eventTable[n][20]))) {
                        this.counters[n] = Integer.parseInt(
                                ((PlayerState) this.player).itemPairs
                                        .elementAt(i + 1).toString());
                        if (this.counters[n] >= eventTable[n][19]) {
                            this.counters[n] = eventTable[n][19];
                            return true;
                        }
                    }
                }
                break;
            }
            case 2: {
                // The counter is reset before counting so that slots counted on an earlier call
                // are not added twice.
                this.counters[n] = 0;
                for (int i = 0;
                     i < ((PlayerState) this.player).weaponSlots.size();
                     i += 2) {
                    if (((PlayerState) this.player).weaponSlots.elementAt(i)
                            .equals(String.valueOf(eventTable[n][20]))
                            && ((PlayerState) this.player).weaponSlots
                            .elementAt(i + 1).equals("-2")) {
                        final int[] counters = this.counters;
                        final int n2 = n;
                        ++counters[n2];
                    }
                }
                if (this.counters[n] >= eventTable[n][19]) {
                    this.counters[n] = eventTable[n][19];
                    return true;
                }
                break;
            }
            case 3: {
                this.counters[n] = 0;
                for (int i = 0;
                     i < ((PlayerState) this.player).armorSlots.size();
                     i += 2) {
                    if (((PlayerState) this.player).armorSlots.elementAt(i)
                            .equals(String.valueOf(eventTable[n][20]))
                            && ((PlayerState) this.player).armorSlots.elementAt(i + 1)
                            .equals("-2")) {
                        final int[] counters2 = this.counters;
                        final int n3 = n;
                        ++counters2[n3];
                    }
                }
                if (this.counters[n] >= eventTable[n][19]) {
                    this.counters[n] = eventTable[n][19];
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private boolean matchesCounterTarget(final int n) {
        // This compares the counter with column 18 for equality, so a counter that passes the
        // target never matches.
        if (this.counters[n] == eventTable[n][18]) {
            return true;
        }
        return false;
    }

    private boolean hasReachedTarget(final int n) {
        if (this.counters[n] == eventTable[n][18]) {
            return true;
        }
        return false;
    }

    //使用药水
    private void applyRewards(int i3) {
        ((PlayerState) this.player).consumePotion(i3, 1);
        int i2 = 0;
        int i4 = 0;
        // entries from index 4 on are (effect type, value) pairs
        for (int i = 4; i < itemTable[i3].length; i+=2) {
            switch (itemTable[i3][i]) {
            case 0:
                // Stat 1 is capped at stat 2 and stat 3 at stat 4, so a restore never exceeds its
                // maximum, while types 1 and 3 raise the maximum itself.
                this.player.stats[1] += itemTable[i3][i + 1];
                if (this.player.stats[1] > this.player.stats[2]) {
                    this.player.stats[1] = this.player.stats[2];
                }
                this.player.floatType = 0;
                this.player.floatTime = 10;
                this.player.floatAnchor = 17;
                this.player.floatFrame = 0;
                this.player.floatText = new StringBuffer().append("+").append(itemTable[i3][i + 1])
                        .toString();
                break;
            case 1:
                this.player.stats[2] += itemTable[i3][i + 1];
                break;
            case 2:
                this.player.stats[3] += itemTable[i3][i + 1];
                if (this.player.stats[3] > this.player.stats[4]) {
                    this.player.stats[3] = this.player.stats[4];
                }
                this.player.floatType = 2;
                this.player.floatTime = 10;
                this.player.floatAnchor = 17;
                this.player.floatFrame = 0;
                this.player.floatText = new StringBuffer().append("+").append(itemTable[i3][i + 1])
                        .toString();
                break;
            case 3:
                this.player.stats[4] += itemTable[i3][i + 1];
                break;
            case 4:
                ((PlayerState) this.player).minLevel = itemTable[i3][i + 1];
                break;
            case 5:
                this.player.stats[5] += itemTable[i3][i + 1];
                this.player.stats[7] += itemTable[i3][i + 1];
                break;
            case 6:
                ((PlayerState) this.player).maxLevel = itemTable[i3][i + 1];
                break;
            case 7:
                this.player.stats[6] += itemTable[i3][i + 1];
                this.player.stats[8] += itemTable[i3][i + 1];
                break;
            case 8:
                this.player.bonus += itemTable[i3][i + 1];
                break;
            case 9:
                // Type 9 gives a duration in seconds and is stored as milliseconds; type 10 gives
                // the value passed along with it. Both keep the last pair seen.
                i4 = itemTable[i3][i + 1] * 1000;
                break;
            case 10:
                i2 = itemTable[i3][i + 1];
                break;
            }
        }

        // A timed effect is added only when a positive duration was found. The duration is split
        // into thirds, and each third into thirds again: for example, 9 gives 9000 ms, then 3000,
        // then 1000.
        if (i4 > 0) {
            this.effectDuration = i4 / 3;
            this.effectStep = this.effectDuration / 3;
            addEffect(i3, i4, i2, this.effectDuration, this.effectStep);
        }
    }

    // Finds the scene object of kind 1 the player is touching
    private void detectEventHit() {
        // Both fields are reset to -1 first, so no action is left over once the player walks away.
        // If several objects touch, the last one in the list wins.
        actionMode = -1;
        actionIndex = -1;
        for (int i = 0; i < sceneObjects.size(); i++) {
            if (((Actor) sceneObjects.elementAt(i)).kind == 1) {
                ((Actor) sceneObjects.elementAt(i)).interactable = false;
                // Only scene kinds 0 to 101 take part. Kinds below 100 are marked interactable on
                // contact; kind 100 never is.
                if (((SceneSprite) sceneObjects.elementAt(i)).sceneKind >= 0 && ((SceneSprite) sceneObjects.elementAt(i)).sceneKind <= 101) {
                    if (isInCircle(((Actor) sceneObjects.elementAt(i)).posX, ((Actor) sceneObjects.elementAt(i)).posY, ((Actor) sceneObjects.elementAt(i)).radius,
                            ((Actor) sceneObjects.elementAt(sceneObjects.indexOf(this.player))).posX, ((Actor) sceneObjects.elementAt(sceneObjects.indexOf(this.player))).posY,
                            ((Actor) sceneObjects.elementAt(sceneObjects.indexOf(this.player))).radius)) {
                        actionMode = ((SceneSprite) sceneObjects.elementAt(i)).sceneKind;
                        actionIndex = i;
                        if (((SceneSprite) sceneObjects.elementAt(i)).sceneKind < 100) {
                            ((Actor) sceneObjects.elementAt(i)).interactable = true;
                        }
                        if (((SceneSprite) sceneObjects.elementAt(i)).sceneKind == 101) {
                            // A kind 101 object becomes interactable only while stat 13 is not 1.
                            if (this.player.stats[13] != 1) {
                                ((Actor) sceneObjects.elementAt(i)).interactable = true;
                            }
                            // State 3 is final for kind 101, so it stops switching between 4 on
                            // contact and 2 off contact.
                            if (((SceneSprite) sceneObjects.elementAt(i)).sceneState != 3) {
                                ((SceneSprite) sceneObjects.elementAt(i)).sceneState = 4;
                                ((SceneSprite) sceneObjects.elementAt(i)).listener.notifyState(((SceneSprite) sceneObjects.elementAt(i)).sceneState, ((SceneSprite) sceneObjects.elementAt(i)).sceneId);
                            }
                        }
                    } else {
                        if (((SceneSprite) sceneObjects.elementAt(i)).sceneKind == 101) {
                            if (((SceneSprite) sceneObjects.elementAt(i)).sceneState != 3) {
                                ((SceneSprite) sceneObjects.elementAt(i)).sceneState = 2;
                                ((SceneSprite) sceneObjects.elementAt(i)).listener.notifyState(((SceneSprite) sceneObjects.elementAt(i)).sceneState, ((SceneSprite) sceneObjects.elementAt(i)).sceneId);
                            }
                        }
                    }
                }
            }
        }
    }

    // Grants a random drop from the object the player is touching
    private void rollRandomReward() {
        String message = null;
        int i;
        // Kind 101 always yields a drop, split evenly between the two tables, and then moves to
        // state 3. Other objects give nothing 30% of the time and move to state 1.
        if (actionMode == 101) {
            if ((i = randomInt(1, 100)) <= 50) {
                int dropIndex = randomInt(0, dataTable5.length - 1);
                // The drop is added to the store by its row index, while the displayed name comes
                // from column 0 of that row.
                message = new StringBuffer().append("获得").append(itemNames[dataTable5[dropIndex][0]]).toString();
                ((PlayerState) this.player).addItem(dropIndex, 1);
            } else {
                // Drops from this table use indices 8 to length-5; the other branch uses 0 to 7,
                // so the two sources never overlap.
                int dropIndex = randomInt(8, itemTable.length - 5);
                message = new StringBuffer().append("获得").append(itemNames[itemTable[dropIndex][0]]).toString();
                ((PlayerState) this.player).addPotion(dropIndex, 1);
            }
            ((SceneSprite) sceneObjects.elementAt(actionIndex)).sceneState = 3;
        } else {
            if (randomInt(1, 100) <= 30) {
                message = "啥都没有！";
            } else {
                if ((i = randomInt(1, 100)) <= 70) {
                    int dropIndex = randomInt(0, dataTable5.length - 1);
                    message = new StringBuffer().append("获得").append(itemNames[dataTable5[dropIndex][0]]).toString();
                    ((PlayerState) this.player).addItem(dropIndex, 1);
                } else {
                    int dropIndex = randomInt(0, 7);
                    message = new StringBuffer().append("获得").append(itemNames[itemTable[dropIndex][0]]).toString();
                    ((PlayerState) this.player).addPotion(dropIndex, 1);
                }
            }
            ((SceneSprite) sceneObjects.elementAt(actionIndex)).sceneState = 1;
        }

        addMessage(message);
        ((SceneSprite) sceneObjects.elementAt(actionIndex)).listener.notifyState(((SceneSprite) sceneObjects.elementAt(actionIndex)).sceneState, ((SceneSprite) sceneObjects.elementAt(actionIndex)).sceneId);
    }

    //判定接触
    private void processEnemyAttacks() {
        // State 4 and state 16 skip all contact checks, as does a missing enemy array. A missing
        // hit-box set skips them only when the screen-wide flag is off.
        if (this.player.state == 4) {
            return;
        }
        if ((this.player.hitBoxes == null) && !((PlayerState) this.player).gameOver) {
            return;
        }
        if (enemies == null) {
            return;
        }
        if (this.player.state == 16) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].stats[2] != 0 && enemies[i].state != 9 && enemies[i].active) {
                int hit = 0;
                int guardHit = 0;
                int screenHit = 0;
                // Normally one overlap between a player hit box and the enemy box settles the hit.
                // Kind 5 in state 1 and kind 4 in state 11 are immune, and kind 6 is hit only in
                // states 19 or 23.
                if (!((PlayerState) this.player).gameOver) {
                    for (int k = 0; k < this.player.hitBoxes.length; k++) {
                        if (isOverlapping(this.player.posX + this.player.hitBoxes[k][0],
                                this.player.posY + this.player.hitBoxes[k][1], this.player.hitBoxes[k][2],
                                this.player.hitBoxes[k][3], enemies[i].posX
                                        + ((Enemy) enemies[i]).enemyBox[0], enemies[i].posY
                                        + ((Enemy) enemies[i]).enemyBox[1], ((Enemy) enemies[i]).enemyBox[2],
                                ((Enemy) enemies[i]).enemyBox[3])) {
                            if (enemies[i].kind == 5 && enemies[i].state == 1) {
                                hit = 0;
                                break;
                            }
                            if (enemies[i].kind == 4 && enemies[i].state == 11) {
                                hit = 0;
                                break;
                            }
                            // While the player is in state 15, an overlap counts as a guard hit
                            // and is handled like a normal hit below.
                            if (this.player.state == 15) {
                                guardHit = 1;
                                break;
                            }
                            if (enemies[i].kind == 6) {
                                if (enemies[i].state != 19 && enemies[i].state != 23) {
                                    break;
                                }
                                hit = 1;
                                break;
                            }
                            hit = 1;
                            break;
                        }
                    }
                } else if (isOverlapping(0, 0, 240, 320, enemies[i].posX
                                - cameraX + ((Enemy) enemies[i]).enemyBox[0],
                        enemies[i].posY - cameraY + ((Enemy) enemies[i]).enemyBox[1],
                        ((Enemy) enemies[i]).enemyBox[2], ((Enemy) enemies[i]).enemyBox[3])) {
                    // with the flag set, every enemy on screen is hit
                    if (enemies[i].kind == 5 && enemies[i].state == 1) {
                        hit = 0;
                    } else if (enemies[i].kind == 4 && enemies[i].state == 11) {
                        hit = 0;
                    } else {
                        screenHit = 1;
                    }
                }

                if (hit != 0 || guardHit != 0 || screenHit != 0) {
                    if (enemies[i].kind != 6) {
                        for (int k = 0; k < enemies[i].flags.length; k++) {
                            if (enemies[i].flags[k] == 3) {
                                enemies[i].state = 3;
                                break;
                            }
                        }
                    } else if (screenHit != 0) {
                        // A screen-wide hit on kind 6 forces state 23, ends the boss event flags
                        // and sets state[1] of every event unit to -1.
                        enemies[i].state = 23;
                        bossEventActive = false;
                        bossEventPending = false;
                        for (int k = 0; k < eventUnits.length; k++) {
                            eventUnits[k].state[1] = -1;
                        }
                    } else if (enemies[i].state != 23) {
                        enemies[i].state = 3;
                    }
                    // Damage scales with minLevel and is never less than 1, so even a zero result
                    // still costs 1.
                    int damage = computeAttackDamage((Enemy) enemies[i])
                            * ((PlayerState) this.player).minLevel;
                    if (damage <= 0) {
                        damage = 1;
                    }
                    final Actor actor = enemies[i];
                    actor.stats[2] -= damage;
                    enemies[i].floatTime = 10;
                    enemies[i].floatAnchor = 17;
                    enemies[i].floatFrame = 0;
                    enemies[i].floatText = new StringBuffer().append("-").append(damage)
                            .toString();
                    ((Enemy) enemies[i]).hitCount++;
                    if (enemies[i].stats[2] <= 0) {
                        enemies[i].stats[2] = 0;
                        enemies[i].state = 4;
                        if (enemies[i].kind == 7) {
                            // A kind 7 enemy takes down the next two entries with it, so it must
                            // never sit in the last two slots of the array.
                            enemies[i + 1].state = 4;
                            enemies[i + 2].state = 4;
                        }
                        for (int k = 0; k < ((PlayerState) this.player).skillList.size(); k+=2) {
                            int i3 = Integer.parseInt(((PlayerState) this.player).skillList.elementAt(k).toString());
                            // An enemy id minus 200 is matched against column 18 of type 0 events.
                            // For example, enemy 203 counts for events whose column 18 is 3.
                            if (eventTable[i3][17] == 0 && ((Enemy) enemies[i]).enemyId - 200 == eventTable[i3][18]) {
                                if (enemies[i].kind == 5) {
                                    // counts only once the whole group is down
                                    int allDead = 1;
                                    for (int k2 = 0; k2 < enemies.length; k2++) {
                                        if (enemies[k2].stats[2] > 0) {
                                            allDead = 0;
                                            break;
                                        }
                                    }
                                    if (allDead != 0) {
                                        final int[] counters = this.counters;
                                        ++counters[i3];
                                    }
                                    // The continue only moves on to the next event in the list.
                                    // For kind 5, the counter is raised only once the last member
                                    // of the group falls.
                                    continue;
                                }
                                final int[] counters2 = this.counters;
                                ++counters2[i3];
                            }
                        }
                        if (enemies[i].kind == 5) {
                            int allDead = 1;
                            for (int k2 = 0; k2 < enemies.length; k2++) {
                                if (enemies[k2].stats[2] > 0) {
                                    allDead = 0;
                                    break;
                                }
                            }
                            if (allDead != 0 && this.player.stats[0] < 99) {
                                final Actor actor2 = this.player;
                                actor2.stats[10] += computeStepCount(enemies[i].stats[1],
                                        enemies[i].stats[5]);
                            }
                        } else if (this.player.stats[0] < 99) {
                            final Actor actor3 = this.player;
                            actor3.stats[10] += computeStepCount(enemies[i].stats[1], enemies[i].stats[5]);
                        }
                        assignEncounter((Enemy) enemies[i]);
                    } else {
                        spawnSplitEnemy((Enemy) enemies[i]);
                    }
                }
            }
        }
        // The screen-wide flag lasts for a single pass and is cleared after it.
        if (((PlayerState) this.player).gameOver) {
            ((PlayerState) this.player).gameOver = false;
        }
    }

    // Starts the follow-up script once the exit area is reached or the battle is won
    private void checkExitTriggers() throws Exception {
        int i;
        // On map 39, entering the hotspot rectangle (x 40 to 220, y 125 to 195, edges excluded)
        // while event 20 is still incomplete starts script 123.
        if (mapId == 39 && this.player.posX > hotspotRect[0] && this.player.posX < hotspotRect[0] + hotspotRect[2]
                && this.player.posY > hotspotRect[1] && this.player.posY < hotspotRect[1] + hotspotRect[3]) {
            for (i = 0; i < ((PlayerState) this.player).skillList.size(); i+=2) {
                if (Integer.parseInt(((PlayerState) this.player).skillList.elementAt(i).toString()) == 20
                        && ((PlayerState) this.player).skillList.elementAt(i + 1).equals("0")) {
                    soundPlayer.setResource(new StringBuffer().append("/s/").append(musicFiles[0]).toString());
                    setScriptId(123);
                    resetAfterScene();
                    return;
                }
            }
        }

        if (enemies == null) {
            return;
        }
        if (enemies[0].kind >= 4) {
            // k stays 1 only if no enemy up to and including the first kind 7 entry is active.
            // Entries after it are not checked.
            int k = 1;
            for (i = 0; i < enemies.length; i++) {
                if (enemies[i].active) {
                    k = 0;
                }
                if (enemies[i].kind == 7) {
                    break;
                }
            }
            // The battle counts as won only when the player is not in state 14. The script is
            // chosen by the kind of the first enemy, and kind 5 on map 59 uses a different script
            // from other maps.
            if ((k != 0) && (this.player.state != 14)) {
                switch (enemies[0].kind) {
                    case 4:
                        soundPlayer.setResource(new StringBuffer().append("/s/").append(musicFiles[0]).toString());
                        setScriptId(124);
                        resetAfterScene();
                        return;
                    case 5:
                        soundPlayer.setResource(new StringBuffer().append("/s/").append(musicFiles[0]).toString());
                        if (mapId == 59) {
                            i = 125;
                        } else {
                            i = 129;
                        }
                        setScriptId(i);
                        resetAfterScene();
                        return;
                    case 6:
                        soundPlayer.setResource(new StringBuffer().append("/s/").append(musicFiles[0]).toString());
                        setScriptId(126);
                        resetAfterScene();
                        return;
                    case 7:
                        soundPlayer.setResource(new StringBuffer().append("/s/").append(musicFiles[0]).toString());
                        setScriptId(127);
                        resetAfterScene();
                        return;
                }
            }
        }
    }
}
