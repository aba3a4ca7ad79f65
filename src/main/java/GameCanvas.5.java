import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public final class GameCanvas extends Canvas implements ResultListener, RecordListener {
  private int phase;
  public static Font font;
  private int screenState;
  private int logoTimer;
  private int selection;
  private String[] menuItems2 = { "\u65B0\u5EFA\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u8BBE\u7F6E", "\u5E2E\u52A9",
      "\u5173\u4E8E", "\u9000\u51FA\u6E38\u620F" };
  private int menuIndex3;
  private boolean needsRedraw;
  private AnimationCursor[] cursors;
  private boolean isBossBattle;
  private String versionLabel = "天罚水浒传\n版本号：";
  private short[][] mapTiles;
  private int scriptIndex;
  private int frameCount;
  private int pageIndex;
  private int currentMap2;
  private int mapY;
  private int cursor;
  public Vector menuItems = new Vector();
  private int pageCount;
  private int pageStart;
  private String[] itemNames;
  private int[][] itemTable;
  private int[][] eventTable;
  public static TileMap map;
  public Actor player;
  public Actor[] enemies;
  public Actor[] actors2;
  public Vector actors;
  private Vector dialogLines;
  private int animFrame;
  private int currentEvent;
  private boolean inTaskMode;
  public static AnimationData[] effects;
  public static AnimationData[] spriteSheets;
  public static AnimationCursor[] spriteAnimators;
  public static Image[] images;
  public int actionMode;
  private int tickCount;
  private boolean animating;
  private boolean battleOver;
  private Vector textLines;
  private int charLine;
  private int charIndex;
  private int lastLineIndex;
  private int mode;
  private int linesPerPage;
  private int lastKey;
  private int confirmState;
  private int shakeTimer;
  private int frameDelay;
  private SoundPlayer soundPlayer;
  private int menuCursor;
  private int actionIndex;
  private int currentNode;
  private int scrollOffset;
  private int cursorY;
  private int anchorX;
  private Vector actionQueue;
  private int abortFlag;
  private long lastTickTime;
  private long elapsedTime;
  private int[] effectTimers = new int[3];
  private int effectDuration;
  private SmsPayScreen dialog = null;
  private boolean gameEnding;
  
  private void handleSoundInput(int key) throws Exception {
    if (((keyMask(key) & 1) != 0) || ((keyMask(key) & 2) != 0)) {
      soundPlayer.enabled = (!soundPlayer.enabled);
    } else if (((keyMask(key) & 32) != 0) || ((keyMask(key) & 16) != 0)) {
      saveOptions();
      startMenuMusic();
    }
  }
  
  private void paintSoundSettings(Graphics g) {
    g.setColor(1448503);
    g.fillRect(0, 0, 240, 320);
    effects[0].drawGroup(g, 120, 160, false, false, 0);
    effects[0].drawGroup(g, 120 + (soundPlayer.enabled ? 0 : 35), 160, false, false, 1);
    drawString(g, "声音", 76, 108, 17, 16777215);
    drawString(g, "开", 145, 108, 17, 16777215);
    drawString(g, "关", 180, 108, 17, 16777215);
    drawPairedString(g, "确定", null, 28, 314, 184, 16777215);
  }
  
  private void openSaveSlots(boolean isBossBattle) {
    this.isBossBattle = isBossBattle;
    menuItems = describeItem(this.isBossBattle ? 9 : 10, -1, 230);
    pageStart = 0;
    pageCount = countPages(menuItems.size(), 1, 9);
    screenState = 19;
  }
  
  private void tickListScreen(int key, int heldKey, Graphics g) throws Exception {
    handleListScroll(key);
    paintListScreen(g);
  }
  
  private void handleListScroll(int key) throws Exception {
    if ((keyMask(key) & 4) != 0) {
      if (pageStart > 0) {
        pageStart -= 9;
      }
    } else if ((keyMask(key) & 8) != 0) {
      // Pages hold 9 rows. Moving down only happens when the next page starts inside the list, so
      // pageStart stays a multiple of 9.
      if (pageStart + 9 < menuItems.size()) {
        pageStart += 9;
      }
    } else if ((keyMask(key) & 64) != 0) {
      startMenuMusic();
    }
  }
  
  private void paintListScreen(Graphics g) {
    if (screenState != 19) {
      return;
    }
    g.setColor(1448503);
    g.fillRect(0, 0, 240, 320);
    effects[0].drawGroup(g, 120, 160, false, false, 2);
    drawString(g, menuItems2[menuIndex3], 120, 13, 17, 16777215);
    for (int i = pageStart;; i++) {
      if (i >= pageStart + 9) {
        break;
      }
      if (i >= menuItems.size()) {
        break;
      }
      drawString(g, menuItems.elementAt(i).toString(), 9, 50 + (i - pageStart) * 25, 20, 16777215);
    }
    if (menuItems.size() > 9) {
      drawString(g, "" + (pageStart / 9 + 1) + "/" + pageCount, 120, 285, 33, 16777215);
    }
    drawPairedString(g, null, "返回", 28, 314, 184, 16777215);
  }
  
  private void enterBattleScreen() {
    this.currentEvent = -1;
    this.screenState = 5;
  }
  
  private void tickBattleScreen(int key, int heldKey, Graphics g) throws Exception {
    handleBattleInput(key, heldKey);
    updateBattleLogic();
    paintBattle(g);
  }
  
  private void handleBattleInput(int key, int heldKey) throws Exception {
    // While a confirmation menu is open, it takes all input before any movement or action is
    // handled.
    if (this.actionQueue != null) {
      handleMenuAction(key);
      return;
    }
    if (!this.animating) {
      if (this.mapTiles != null) {
        return;
      }
      // Movement uses the held-key mask and is checked first, so direction keys take priority over
      // menu and fire keys in the same frame. Facing and moveDir codes are 0 left, 1 right, 2 up,
      // 3 down.
      if ((keyMask(heldKey) & 0x4) != 0) {
        if (isIdleState()) {
          this.player.action = 1;
          this.player.targetX -= this.player.moveSpeed;
          this.player.facing = this.player.moveDir = 0;
        }
        return;
      }
      if ((keyMask(heldKey) & 0x8) != 0) {
        if (isIdleState()) {
          this.player.action = 1;
          this.player.targetX += this.player.moveSpeed;
          this.player.facing = this.player.moveDir = 1;
        }
        return;
      }
      if ((keyMask(heldKey) & 0x1) != 0) {
        if (isIdleState()) {
          this.player.action = 1;
          this.player.targetY -= this.player.moveSpeed;
          this.player.facing = this.player.moveDir = 2;
        }
        return;
      }
      if ((keyMask(heldKey) & 0x2) != 0) {
        if (isIdleState()) {
          this.player.action = 1;
          this.player.targetY += this.player.moveSpeed;
          this.player.facing = this.player.moveDir = 3;
        }
        return;
      }
      if ((keyMask(key) & 0x40) != 0) {
        openMainMenu();
        return;
      }
      if ((keyMask(key) & 0x20) != 0) {
        resetMenu();
        return;
      }
      if ((keyMask(key) & 0x10) != 0) {
        if (isIdleState()) {
          if (this.actionMode == 100) {
            if (((SceneSprite)this.actors.elementAt(this.tickCount)).kind == 0) {
              rollRandomReward();
              return;
            }
            this.player.action = getSelectedCost();
          } else if (this.actionMode == 101) {
            if (this.player.stats[13] != 1) {
              setScriptId(70);
            } else if (((SceneSprite)this.actors.elementAt(this.tickCount)).kind == 4) {
              rollRandomReward();
            } else if (((SceneSprite)this.actors.elementAt(this.tickCount)).kind == 3) {
              this.player.action = getSelectedCost();
            }
          } else {
            int ev;
            if ((ev = findTriggeredEvent()) >= 0) {
              setScriptId(ev);
            } else if ((this.lastKey != 0) && (this.lastKey != 1) && (this.lastKey != 2)) {
              // A plain attack has a 33 in 100 chance of setting altMode.
              this.player.action = getSelectedCost();
              if (randomInt(1, 100) <= 33) {
                ((PlayerState)this.player).altMode = true;
              } else {
                ((PlayerState)this.player).altMode = false;
              }
            }
          }
          return;
        }
      } else if ((key & 0x2) != 0) {
        // The raw key bits are tested here, not keyMask. listCursor points at an item id in
        // potionPairs, and the count follows at listCursor+1.
        if ((isIdleState()) && (((PlayerState)this.player).listCursor >= 0)) {
          applyRewards(Integer.parseInt(((PlayerState)this.player).potionPairs.elementAt(((PlayerState)this.player).listCursor).toString()));
          return;
        }
      } else if ((key & 0x80) != 0) {
        // Skill 15 costs 30 from stats[3] and skill 16 costs 80. Both are refused while lastKey is
        // 0, 1 or 2, which is the same gate as a plain attack.
        if ((isIdleState()) && (this.player.stats[3] >= 30) && (this.lastKey != 0) && (this.lastKey != 1) && (this.lastKey != 2))
        {
          this.player.stats[3] -= 30;
          this.player.action = 15;
        }
        return;
      } else if ((key & 0x200) != 0) {
        if ((isIdleState()) && (this.player.stats[3] >= 80) && (this.lastKey != 0) && (this.lastKey != 1) && (this.lastKey != 2))
        {
          this.player.stats[3] -= 80;
          this.player.action = 16;
          ((PlayerState)this.player).turnCounter = 0;
          // The shake lasts shakeTimer frames with an amplitude of frameDelay pixels.
          // updateBattleLogic reads both when it offsets the camera.
          shakeTimer = 27;
          frameDelay = 8;
          ((PlayerState)this.player).gameOver = true;
        }
        return;
      } else if ((key & 0x8) != 0) {
        return;
      }
    } else if ((keyMask(key) & 0x10) != 0) {
      // During text playback, fire completes the current line first. When the page is complete, it
      // turns to the next page, then runs the script's end action, or finishes the battle.
      if (this.charLine < this.lastLineIndex) {
        this.charLine = this.lastLineIndex;
        this.charIndex = textLines.elementAt(pageStart + this.charLine - 1).toString().length();
      } else if (this.charLine == this.lastLineIndex) {
        if (this.charIndex < textLines.elementAt(pageStart + this.charLine - 1).toString().length()) {
          this.charIndex = textLines.elementAt(pageStart + this.charLine - 1).toString().length();
        } else if (pageStart < textLines.size() - this.linesPerPage) {
          pageStart += this.linesPerPage;
          // The last page holds the remainder of the lines, e.g. 11 lines at 4 per page leaves 3
          // on the final page. When the line count is an exact multiple, this expression gives 0.
          this.lastLineIndex = (pageStart + this.linesPerPage > textLines.size() ? textLines.size() % this.linesPerPage
              : this.linesPerPage);
          this.charLine = (this.charIndex = 1);
          highlightLines(pageStart, this.linesPerPage);
        } else if (mapTiles[scriptIndex][1] != 0) {
          this.animating = false;
          if ((mapTiles[scriptIndex][1] == 5) || (mapTiles[scriptIndex][1] == 2)) {
            frameCount = mapTiles[scriptIndex][0];
          }
          if (pageIndex == 68) {
            openActionMenu(2, 5);
          }
          if (pageIndex == 70) {
            gameEnding = true;
            resetDialog();
            dialog.begin(GameMIDlet.instance, dialogTexts[4], 2);
          }
        } else {
          this.battleOver = true;
        }
      }
    }
  }
  
  private void updateBattleLogic() throws Exception {
    if (this.screenState != 5) {
      return;
    }
    this.soundPlayer.playLoop(1);
    if (mapTiles != null) {
      runScript();
    }
    updateSprites();
    checkEnemyHits();
    processEnemyAttacks();
    ((PlayerState)this.player).nextRound();
    if ((this.actors2 != null) && (this.player.action != 16)) {
      for (int i = 0; i < this.actors2.length; i++) {
        ((Enemy)this.actors2[i]).updateTarget(this.player.posX, this.player.posY, this.player.radius);
      }
    }
    if ((this.player.action == 4) && (this.player.flags.values[4] == 1)) {
      this.gameEnding = true;
      resetDialog();
      dialog.begin(GameMIDlet.instance, dialogTexts[0], 0);
    }
    checkExitTriggers();
    // checkExitTriggers may switch to another screen. In that case the rest of the battle update
    // is skipped so that actors are not moved on the new screen.
    if (this.screenState != 5) {
      return;
    }
    for (int i = 0; i < this.actors.size(); i++) {
      moveWithCollision((Actor)this.actors.elementAt(i), ((Actor)this.actors.elementAt(i)).facing, true);
      ((Actor)this.actors.elementAt(i)).tick();
    }
    detectEventHit();
    currentMap2 = this.player.posX;
    mapY = this.player.posY;
    // while the screen shakes, every other frame offsets the camera randomly
    updateCamera(currentMap2 + ((shakeTimer != 0) && (shakeTimer % 2 != 1) ? randomInt(-frameDelay, frameDelay) : 0),
        mapY + ((shakeTimer != 0) && (shakeTimer % 2 != 1) ? randomInt(-frameDelay, frameDelay) : 0));
          
    updateEffectTimers();
  }
  
  private void paintBattle(Graphics g) throws Exception {
    if (this.screenState != 5) {
      return;
    }
    map.drawLayer(g, map.layers.length - 1);
    drawSprites(g);
    paintBattleHud(g);
    drawMessages(g);
    drawIntro(g);
    drawPathAnimation(g);
    paintEffects(g);
    paintAnimation(g);
    drawMenu(g);
    drawDialog(g);
  }
  
  private void paintBattleHud(Graphics g) {
    g.drawImage(images[12], 0, 0, 20);
    // Bars are scaled to their pixel width, e.g. stats[1]=50 of stats[2]=100 gives 40 of 81
    // pixels. A maximum of zero would raise ArithmeticException.
    drawImageRegion(g, images[8], 0, 0, player.stats[1] * 81 / player.stats[2], 3, 0, 45, 8, 20);
    drawImageRegion(g, images[8], 0, 3, player.stats[3] * 81 / player.stats[4], 3, 0, 45, 16, 20);
    drawImageRegion(g, images[8], 0, 6, player.stats[10] * 48 / player.stats[11], 1, 0, 78, 24, 20);
    drawImageText(g, images[4], "0123456789-", String.valueOf(player.stats[0]), 66, 23, 0, 2);
    if (((PlayerState)this.player).listCursor >= 0) {
      drawImageRegion(
          g,
          images[7],
          itemTable[Integer.parseInt(((PlayerState)this.player).potionPairs.elementAt(((PlayerState)this.player).listCursor).toString())][3] * 16,
          0, 16, 16, 0, 222, 20, 3);
      drawImageText(
          g,
          images[5],
          "0123456789/",
          String.valueOf(Integer.parseInt(((PlayerState)this.player).potionPairs.elementAt(((PlayerState)this.player).listCursor + 1).toString())),
          222, 2, 0, 2);
    }
    
    drawImageRegion(g, images[11], 0, 0, images[11].getWidth() / 2, images[11].getHeight(), 0, 0,
        320, 36);
    drawImageRegion(g, images[11], images[11].getWidth() / 2, 0, images[11].getWidth() / 2, images[11].getHeight(), 0,
        240, 320, 40);
  }
  
  private void updateEffectTimers() {
    if (!((PlayerState)this.player).spellList.isEmpty()) {
      this.elapsedTime = (System.currentTimeMillis() - this.lastTickTime);
      // Time is deducted in whole 1000 ms steps, only once at least a second has passed. A pause
      // of several seconds still costs just one step, and the remainder past 1000 ms is dropped
      // when lastTickTime is reset.
      if (this.elapsedTime > 1000L) {
        // Elements are read in strides of 5, so spellList must always hold whole groups. Removing
        // a group inside this loop shifts the next group down into index i, and the i += 5 step
        // then skips it until the following second.
        for (int i = 0; i < ((PlayerState)this.player).spellList.size(); i += 5)
          if (Integer.parseInt(((PlayerState)this.player).spellList.elementAt(i + 1).toString()) > 0) {
            int remaining = Integer.parseInt(((PlayerState)this.player).spellList.elementAt(i + 1).toString());
            remaining -= 1000;
            if (remaining <= 0) {
              applyItemEffect(i);
            } else
              ((PlayerState)this.player).spellList.setElementAt(String.valueOf(remaining), i + 1);
          }
        this.lastTickTime = System.currentTimeMillis();
      }
    }
  }
  
  private void paintEffects(Graphics g) {
    // The blink rate follows the remaining time. At or below the fast limit (i+4), the icon shows
    // for 4 of every 8 frames. At or below the slow limit (i+3), it shows for 5 of every 15. Above
    // both, it is always drawn. The per-slot counter is decremented only while the effect is
    // blinking.
    for (int i = 0; i < ((PlayerState)this.player).spellList.size(); i += 5) {
      if (Integer.parseInt(((PlayerState)this.player).spellList.elementAt(i + 1).toString()) <= Integer
          .parseInt(((PlayerState)this.player).spellList.elementAt(i + 4).toString())) {
        if (this.effectTimers[(i / 5)] > 4) {
          drawImageRegion(
              g,
              images[9],
              Integer.parseInt(((PlayerState)this.player).spellList.elementAt(i + 2).toString()) * 16,
              0, 16, 16, 0, 10 + i / 5 * 16 + 3, 45, 20);
        }
        if (--this.effectTimers[(i / 5)] == 0) {
          this.effectTimers[(i / 5)] = 8;
        }
      } else {
        if (Integer.parseInt(((PlayerState)this.player).spellList.elementAt(i + 1).toString()) <= Integer
            .parseInt(((PlayerState)this.player).spellList.elementAt(i + 3).toString())) {
          if (this.effectTimers[(i / 5)] > 10) {
            drawImageRegion(
                g,
                images[9],
                Integer.parseInt(((PlayerState)this.player).spellList.elementAt(i + 2).toString()) * 16,
                0, 16, 16, 0, 10 + i / 5 * 16 + 3, 45, 20);
          }
          if (--this.effectTimers[(i / 5)] == 0) {
            this.effectTimers[(i / 5)] = 15;
          }
        } else {
          drawImageRegion(
              g,
              images[9],
              Integer.parseInt(((PlayerState)this.player).spellList.elementAt(i + 2).toString()) * 16,
              0, 16, 16, 0, 10 + i / 5 * 16 + 3, 45, 20);
        }
      }
    }
  }
  
  private void paintAnimation(Graphics g) {
    if (this.player.action == 14) {
      spriteAnimators[3].setAnimation(0, spriteSheets[3]);
    } else
      spriteAnimators[3].setAnimation(1, spriteSheets[3]);
    spriteSheets[3].drawGroup(g, 120, 160, false, false, spriteAnimators[3].state[0]);
    spriteAnimators[3].advance(spriteSheets[3]);
  }
  
  // each effect takes five entries: id, remaining time in ms, icon index and two blink thresholds
  private void addEffect(int id, int durationMs, int iconIndex, int slowBlinkLimit, int fastBlinkLimit) {
    // A matching id only resets the remaining time and blink timer. The icon and the thresholds
    // stored when the effect was first added are kept.
    for (int i = 0; i < ((PlayerState)this.player).spellList.size(); i += 5) {
      if (Integer.parseInt(((PlayerState)this.player).spellList.elementAt(i).toString()) == id) {
        ((PlayerState)this.player).spellList.setElementAt(String.valueOf(durationMs), i + 1);
        this.effectTimers[(i / 5)] = 10;
        return;
      }
    }
    
    ((PlayerState)this.player).spellList.addElement(String.valueOf(id));
    ((PlayerState)this.player).spellList.addElement(String.valueOf(durationMs));
    ((PlayerState)this.player).spellList.addElement(String.valueOf(iconIndex));
    ((PlayerState)this.player).spellList.addElement(String.valueOf(slowBlinkLimit));
    ((PlayerState)this.player).spellList.addElement(String.valueOf(fastBlinkLimit));
    // The slot for a new effect is its group number, e.g. a spellList size of 10 gives slot 1.
    this.effectTimers[(((PlayerState)this.player).spellList.size() / 5 - 1)] = 10;
  }
  
  private void applyItemEffect(int offset) {
    int id = Integer.parseInt(((PlayerState)this.player).spellList.elementAt(offset).toString());
    // From index 4, itemTable[id] is read as (kind, value) pairs. Kinds 4 and 6 set the level
    // flags to 1, and kind 8 takes value away from moveSpeed when the effect ends.
    for (int i = 4; i < itemTable[id].length; i += 2)
      switch (itemTable[id][i]) {
      case 4:
        ((PlayerState)this.player).minLevel = 1;
        break;
      case 6:
        ((PlayerState)this.player).maxLevel = 1;
        break;
      case 8:
        ((PlayerState)this.player).moveSpeed -= itemTable[id][(i + 1)];
        break;
      }
    // The group's own index is removed five times in a row. Each removal shifts the rest down, so
    // this deletes exactly the five entries of this effect.
    for (int i = 0; i < 5; i++)
      ((PlayerState)this.player).spellList.removeElementAt(offset);
  }
  
  private void enterTaskMenu(int taskMode, boolean inTaskMode) {
    this.inTaskMode = inTaskMode;
    if (!this.inTaskMode) {
      dialogLines = getAvailableOptions(taskMode);
      // When nothing is offered, the mode chooses a fallback: modes 6, 7 and 8 open sub menus 0 to
      // 2, mode 17 opens the shop, and any other mode returns to the battle screen.
      if (dialogLines.isEmpty()) {
        if (taskMode == 6)
          openSubMenu(0);
        else if (taskMode == 7)
          openSubMenu(1);
        else if (taskMode == 8)
          openSubMenu(2);
        else if (taskMode == 17)
          openShop(true, false, true);
        else
          enterBattleScreen();
      } else {
        this.animFrame = (this.pageStart = this.scrollOffset = 0);
        menuItems = wrapText(itemNames[eventTable[Integer.parseInt(dialogLines.elementAt(this.animFrame).toString())][7]],
            170, font);
        pageCount = countPages(dialogLines.size(), 1, 4);
        screenState = 6;
      }
    } else {
      resetTaskView();
      dialogLines = ((PlayerState)this.player).skillList;
      this.animFrame = (this.pageStart = this.scrollOffset = 0);
      if (dialogLines.isEmpty())
        menuItems = null;
      else
        menuItems = wrapText(
            itemNames[eventTable[Integer.parseInt(dialogLines.elementAt(this.animFrame * 2).toString())][7]],
            170, font);
      pageCount = countPages(dialogLines.size(), 2, 4);
      screenState = 6;
    }
  }
  
  private void tickTaskScreen(int key, int heldKey, Graphics g) throws Exception {
    handleTaskInput(key, heldKey);
    refreshTaskList();
    drawTaskList(g);
  }
  
  private void handleTaskInput(int key, int heldKey) throws Exception {
    if (this.actionQueue != null) {
      handleMenuAction(key);
      return;
    }
    if ((keyMask(key) & 0x4) != 0) {
      if (--this.animFrame < 0) {
        this.animFrame = 3;
      }
      this.scrollOffset = 0;
    } else if ((keyMask(key) & 0x8) != 0) {
      if (++this.animFrame >= 4) {
        this.animFrame = 0;
      }
      this.scrollOffset = 0;
    } else if ((keyMask(key) & 0x1) != 0) {
      this.pageStart -= 4;
      if (this.pageStart < 0) {
        // Vertical keys move by whole pages of 4 and wrap around at both ends. Horizontal keys
        // move the row within the page and wrap over 0 to 3, even on a short last page.
        this.pageStart = ((this.pageCount - 1) * 4);
      }
      this.animFrame = 0;
      this.scrollOffset = 0;
    } else if ((keyMask(key) & 0x2) != 0) {
      this.pageStart += 4;
      if (this.pageStart > (this.pageCount - 1) * 4) {
        this.pageStart = 0;
      }
      this.animFrame = 0;
      this.scrollOffset = 0;
    } else if ((keyMask(key) & 0x40) != 0) {
      if (this.inTaskMode) {
        this.dialogLines = null;
        resetMenu();
      } else if (eventTable[Integer.parseInt(dialogLines.elementAt(0).toString())][2] == 0) {
        this.dialogLines = null;
        enterBattleScreen();
      }
    } else if ((keyMask(key) & 32) != 0 || (keyMask(key) & 16) != 0) {
      if (!this.inTaskMode) {
        // The selected row can fall past the end of a short last page. Confirm does nothing there,
        // and refreshTaskList clears the detail text.
        if (this.pageStart + this.animFrame >= this.dialogLines.size()) {
          return;
        }
        showMenu("确定接受此任务？", 2, 2, 120, 140, 17);
      }
    } else {
      scrollList(key, this.menuItems, 5);
    }
  }
  
  private void refreshTaskList() {
    if (this.dialogLines == null) {
      return;
    }
    if (this.inTaskMode) {
      if (this.dialogLines.isEmpty()) {
        this.menuItems = null;
        return;
      }
      // In task mode, skillList stores two entries per task, so the task id is found at twice the
      // row index.
      if ((this.pageStart + this.animFrame) * 2 >= this.dialogLines.size()) {
        menuItems = null;
      } else {
        this.menuItems = describeItem(11,
            Integer.parseInt(dialogLines.elementAt((this.pageStart + this.animFrame) * 2).toString()),
            170);
      }
      
    } else if (this.dialogLines.isEmpty()) {
      this.menuItems = null;
    } else if (this.pageStart + this.animFrame >= this.dialogLines.size()) {
      this.menuItems = null;
    } else {
      this.menuItems = describeItem(4,
          Integer.parseInt(dialogLines.elementAt(this.pageStart + this.animFrame).toString()),
          170);
    }
  }
}
