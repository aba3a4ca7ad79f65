import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordListener;

public final class GameCanvas extends Canvas implements ResultListener,
                                                        RecordListener {
  public static Font font;                      // pengendali resource font

  // ==========================================================================
  // proses load yang lama
  // ==========================================================================
  private String[] logoFileNames = {"logo_CP.png"};
  private int screenState;                      // menyimpan kondisi layar saat ini
  private int selection;
  private int pageIndex;
  private int currentMap2;
  private int loadStep;

  private int cursorX;
  private int cursorY;
  private int pageCount;

  private int[][] dataTable0;
  private int[][] dataTable1;
  private int[][] eventTable;

  // ==========================================================================
  // proses manajemen map
  // ==========================================================================
  public static TileMap map;                    // texture map aktif
  public Actor player;                      // objek pemain
  public Actor[] actors2;
  public Actor[] eventUnits;                // icon
  public Actor[] enemies;                   // array untuk menyimpan objek monster yang dilawan
  public Vector actors;                     // array untuk menyimpan objek interaksi lain

  private int[] counters;
  private int animFrame;

  // ==========================================================================
  // proses rendering npc object animation
  // ==========================================================================
  public AnimationData[] bossIces;
  public AnimationCursor[] bossIceStates;
  private int lastKey;
  private int currentNode;
  private int cursorSteps;
  private int cellWidth;

  private byte[][] layerData;

  // ==========================================================================
  // proses manajemen sound
  // ==========================================================================
  private SoundPlayer soundPlayer;
  private String currentMusicPath;
  private String[] musicFiles = {"main.mid", "village.mid", "battle.mid",
                                 "boss.mid", "over.mid", "cg.mid"
                                };
  // trigger untuk stage spawn
  private int[][] stageTriggers = {{16, 82, 224}, {30, 59, 225}, {34, 61, 226},
                                   {8, 16, 201}, {24, 51, 219}, {33, 61, 225}
                                  };

  // ==========================================================================
  // proses collision detection
  // ==========================================================================
  public static int[][] collisionBoxes;

  // ==========================================================================
  // proses manajemen player
  // ==========================================================================
  private boolean continueGame;

  private int effectDuration;

  public SmsProduct[] animations;

  /**
   * Unloads the current node and loads node currentNode: the tile map, music, spawn markers,
   * access sprites, enemies and player placement. forward=true spreads the work over several
   * calls, and false does everything in one call. The steps must keep this order, because
   * placement reads actors2 and enemies that the earlier steps create.
   */
  private void advanceStage(boolean forward) throws Exception {
    player.state = 0;
    // muat bertahap, satu langkah per panggilan
    if (forward) {
      if (loadStep == 0) {
        if (map != null) {
          map.unload();
        }

        cursorX = 5;
        loadStep++;
      } else if (loadStep == 1) {
        // The player is the only actor that carries over between nodes, so it is put back first.
        if (actors != null) {
          actors.removeAllElements();
          actors.addElement(player);
        }

        cursorX += 10;
        loadStep++;
      } else if (loadStep == 2) {
        if (actors2 != null) {
          for (int idx = 0; idx < actors2.length; idx++) {
            ((SceneSprite) actors2[idx]).unload();
          }
          actors2 = null;
        }

        if (eventUnits != null) {
          eventUnits = null;
        }

        cursorX += 15;
        loadStep++;
      } else if (loadStep == 3) {
        if (enemies != null) {
          for (int idx = 0; idx < enemies.length; idx++) {
            ((Enemy) enemies[idx]).unload();
          }
          enemies = null;
        }

        cursorX += 10;
        loadStep++;
      } else if (loadStep == 4) {
        if (map == null) {
          map = new TileMap();
        }
        map.load((currentNode) + ".m");

        // Nodes 0 to 2 use the village theme, and every other node uses the battle theme.
        if (currentNode <= 2) {
          currentMusicPath = "/s/" + musicFiles[1];
        } else {
          currentMusicPath = "/s/" + musicFiles[2];
        }

        cursorX += 15;
        loadStep++;
      } else if (loadStep == 5) {
        loadSpawns();

        cursorX += 10;
        loadStep++;
      } else if (loadStep == 6) {
        spawnLevelSprites(currentNode);

        cursorX += 15;
        loadStep++;
      } else if (loadStep == 7) {
        // gerakan spawn
        boolean flag0 = false;
        {
          for (int idx0 = 0; idx0 < stageTriggers.length; idx0++) {
            if (stageTriggers[idx0][1] == currentNode) {
              // skillList holds (id, value) pairs, so the loop body's extra increment plus the
              // loop's own step the index by two. Only even indices are read as ids.
              for (int idx1 = 0; idx1 < ((PlayerState) player).skillList.
                   size(); idx1++) {
                if (Integer.parseInt(((PlayerState) player).skillList.
                                     elementAt(idx1).toString()) ==
                    stageTriggers[idx0][0]) {
                  // Only triggers 0, 1, 2 and 5 suppress the access points when the stage trigger
                  // is active. Triggers 3 and 4 leave the exits open.
                  if (idx0 < 3 || idx0 == 5) {
                    flag0 = true;
                    break;
                  }
                }
                idx1++;
              }
              break;
            }
          }

          // Id 20 is read together with the value that follows it. A value of "0" combined with
          // eventTable[20][18] equal to this node hides the four access sprites.
          for (int idx = 0; idx < ((PlayerState) player).skillList.size(); idx++) {
            if (Integer.parseInt(((PlayerState) player).skillList.elementAt(
                idx).
                toString()) == 20) {
              if (((PlayerState) player).skillList.elementAt(idx + 1).equals(
                  "0")) {
                if (eventTable[20][18] == currentNode) {
                  flag0 = true;
                  break;
                }
              }
            }
            idx++;
          }

          // The last four entries of actors2 are the access-point sprites, in order down, up,
          // right, left, matching layerData[cellWidth][1..4]. In this branch they are removed from
          // actors, so they are neither drawn nor hit.
          if (flag0) {
            for (int idx = 1; idx < layerData[cellWidth].length; idx++) {
              actors.removeElementAt(actors.indexOf((SceneSprite) actors2[
                  actors2.length - 4 + (idx - 1)]));
            }
          } else {
            for (int idx = 1; idx < layerData[cellWidth].length; idx++) {
              // An access slot holding -1 leads nowhere, so its sprite is dropped. Any other value
              // makes the sprite active.
              if (layerData[cellWidth][idx] != -1) {
                ((SceneSprite) actors2[actors2.length - 4 +
                                (idx - 1)]).active = true;
              } else {
                actors.removeElementAt(actors.indexOf((SceneSprite) actors2[
                    actors2.length - 4 + (idx - 1)]));
              }
            }
          }
        }
        cursorX += 10;
        loadStep++;
      } else if (loadStep == 8) {
        for (int idx = 1; idx < layerData[cellWidth].length; idx++) {
          // The player enters at the access point whose target equals the node just left
          // (cursorSteps). The player is placed two tiles away from it so that the exit is not
          // triggered again right away. For example, slot 3 puts the player 2 * tileWidth to the
          // right and facing direction 3.
          if (layerData[cellWidth][idx] == cursorSteps) {
            int offsetX = 0;
            int offsetY = 0;
            if (idx == 1) {
              offsetY += 2;
            } else if (idx == 2) {
              offsetY -= 2;
            } else if (idx == 3) {
              offsetX += 2;
              player.facing = player.direction = 3;
            } else if (idx == 4) {
              offsetX -= 2;
              player.facing = player.direction = 2;
            }

            player.posX = (((SceneSprite) actors2[actors2.length - 4 + (idx - 1)]).
                                          posX + (offsetX * map.tileWidth));
            player.posY = (((SceneSprite) actors2[actors2.length - 4 + (idx - 1)]).
                                          posY + (offsetY * map.tileHeight));
            break;
          }
        }
        // cursorSteps now records this node, so the next stage change can find the matching return
        // access point.
        cursorSteps = cellWidth;
        cursorX += 10;
        loadStep++;
      } else { // disable this node in next visit
        lastKey = currentNode;
        for (int idx = 0; idx < ((PlayerState) player).skillList.size(); idx++) {
          int val = Integer.parseInt(((PlayerState) player).skillList.
                                     elementAt(idx).toString());
          // An event of type 3 whose counter has not yet reached its end value (column 18) stores
          // the node being left, so the node is remembered for the next visit.
          if (eventTable[val][17] == 3) {
            if (counters[val] != eventTable[val][18]) {
              // The cast to byte wraps node ids above 127 into negative numbers.
              counters[val] = (byte) (lastKey);
            }
          }
          idx++;
        }

        // The music is set only after loading finishes. Boss spawns in spawnLevelSprites set their
        // own track earlier, but currentMusicPath, set during the spawn step, wins here.
        soundPlayer.setResource(currentMusicPath);

        enterBattleScreen();
      }
      // muat semua sekaligus
    } else {
      // clear previous map
      if (map != null) {
        map.unload();
      }

      // remove previous last location objects from previous node
      if (actors != null) {
        actors.removeAllElements();
        actors.addElement(player);
      }

      // clear 'trigger' objects
      if (actors2 != null) {
        for (int idx = 0; idx < actors2.length; idx++) {
          ((SceneSprite) actors2[idx]).unload();
        }
        actors2 = null;
      }

      // clear event unit object from previous node
      if (eventUnits != null) {
        eventUnits = null;
      }

      if (enemies != null) {
        for (int idx = 0; idx < enemies.length; idx++) {
          ((Enemy) enemies[idx]).unload();
        }
        enemies = null;
      }

      // load new map
      if (map == null) {
        map = new TileMap();
      }
      map.load((currentNode) + ".m");

      if (currentNode <= 2) {
        currentMusicPath = "/s/" + musicFiles[1];
      } else {
        currentMusicPath = "/s/" + musicFiles[2];
      }

      loadSpawns();

      // create moving objects
      spawnLevelSprites(currentNode);

      // gerakan spawn
      boolean flag = false;
      {
        for (int idx0 = 0; idx0 < stageTriggers.length; idx0++) {
          if (stageTriggers[idx0][1] == currentNode) {
            for (int idx1 = 0; idx1 < ((PlayerState) player).skillList.size(); idx1++) {
              if (Integer.parseInt(((PlayerState) player).skillList.
                                   elementAt(idx1).toString()) ==
                  stageTriggers[idx0][0]) {
                if (idx0 < 3 || idx0 == 5) {
                  flag = true;
                  break;
                }
              }
              idx1++;
            }
            break;
          }
        }

        for (int idx = 0; idx < ((PlayerState) player).skillList.size(); idx++) {
          if (Integer.parseInt(((PlayerState) player).skillList.elementAt(idx).
                               toString()) == 20) {
            if (((PlayerState) player).skillList.elementAt(idx + 1).equals(
                "0")) {
              if (eventTable[20][18] == currentNode) {
                flag = true;
                break;
              }
            }
          }
          idx++;
        }

        if (flag) {
          for (int idx = 1; idx < layerData[cellWidth].length; idx++) {
            actors.removeElementAt(actors.indexOf((SceneSprite) actors2[actors2.
                                                  length - 4 + (idx - 1)]));
          }
        } else {
          for (int idx = 1; idx < layerData[cellWidth].length; idx++) {
            // enable spawn
            if (layerData[cellWidth][idx] != -1) {
              ((SceneSprite) actors2[actors2.length - 4 +
                              (idx - 1)]).active = true;
            } else {
              actors.removeElementAt(actors.indexOf((SceneSprite) actors2[
                  actors2.length - 4 + (idx - 1)]));
            }
          }
        }
      }

      // place player on access point
      for (int idx = 1; idx < layerData[cellWidth].length; idx++) {
        if (layerData[cellWidth][idx] == cursorSteps) {
          int offsetX = 0;
          int offsetY = 0;
          if (idx == 1) {
            offsetY += 2;
          } else if (idx == 2) {
            offsetY -= 2;
          } else if (idx == 3) {
            offsetX += 2;
            player.facing = player.direction = 3;
          } else if (idx == 4) {
            offsetX -= 2;
            player.facing = player.direction = 2;
          }

          player.posX = (((SceneSprite) actors2[actors2.length - 4 + (idx - 1)]).
                                        posX + (offsetX * map.tileWidth));
          player.posY = (((SceneSprite) actors2[actors2.length - 4 + (idx - 1)]).
                                        posY + (offsetY * map.tileHeight));
          break;
        }
      }
      cursorSteps = cellWidth;

      // disable this node in next visit
      lastKey = currentNode;
      for (int idx = 0; idx < ((PlayerState) player).skillList.size(); idx++) {
        int val = Integer.parseInt(((PlayerState) player).skillList.
                                   elementAt(idx).toString());
        if (eventTable[val][17] == 3) {
          if (counters[val] != eventTable[val][18]) {
            counters[val] = (byte) (lastKey);
          }
        }
        idx++;
      }

      soundPlayer.setResource(currentMusicPath);
    }
  }

  /**
   * The player must be created after actors exists, and it is always the first element of actors.
   * A new game gives the starting potions and equipment, and a continued game skips that.
   */
  private void initPlayer() throws Exception {
    player = new PlayerState();
    actors.addElement(player);

    if (!continueGame) {
      ((PlayerState) player).addPotion(0, 10);
      ((PlayerState) player).addPotion(5, 10);
      ((PlayerState) player).addWeaponSlots(0, 1);
      ((PlayerState) player).addArmorSlots(0, 1);
      ((PlayerState) player).addArmorSlots(1, 1);
      ((PlayerState) player).addArmorSlots(2, 1);
      ((PlayerState) player).equipWeapon(0);
      ((PlayerState) player).equipArmor(0);
      ((PlayerState) player).equipArmor(2);
      ((PlayerState) player).equipArmor(4);
      updateUnlocks();
    }
  }

  /**
   * Copies unlock flags 1 to 4 from animations into player stats 12 to 15. It only ever sets a
   * flag and never clears one.
   */
  private void updateUnlocks() {
    if (animations[1].status == 1) {
      player.stats[12] = 1;
    }

    if (animations[2].status == 1) {
      player.stats[13] = 1;
    }

    if (animations[3].status == 1) {
      player.stats[14] = 1;
    }

    if (animations[4].status == 1) {
      player.stats[15] = 1;
    }
  }

  /**
   * Scans the tile map twice: once to size eventUnits by counting tiles of value 1 in layer 0,
   * then again to fill it. The two passes must use the same test, or the array and the count will
   * not match.
   */
  private void loadSpawns() throws Exception {
    int count = 0;
    {
      for (int idx0 = 0; idx0 < map.layers[0].length; idx0++) {
        for (int idx1 = 0; idx1 < map.layers[0][idx0].length; idx1++) {
          if ( (map.getTile(0, idx0, idx1) - 1) == 0) {
            count++;
          }
        }
      }
    }

    eventUnits = new Actor[count];
    count = 0;
    for (int idx0 = 0; idx0 < map.layers[0].length; idx0++) {
      for (int idx1 = 0; idx1 < map.layers[0][idx0].length; idx1++) {
        if ( (map.getTile(0, idx0, idx1) - 1) == 0) {
          eventUnits[count] = new CenteredSprite();
          ((CenteredSprite) eventUnits[count]).placeAt(idx1, idx0);
          actors.addElement(eventUnits[count]);
          count++;
        }
      }
    }

    actors2 = new Actor[map.totalAttributes];
    count = 0;
    for (int idx0 = 0; idx0 < map.attributes.length; idx0++) {
      // Each attribute record is five ints long. totalAttributes must equal the number of these
      // records, or actors2 will overflow or end with null entries.
      for (int idx1 = 0; idx1 < map.attributes[idx0].length; idx1 += 5) {
        actors2[count] = new SceneSprite();
        ((SceneSprite) actors2[count]).
            loadScene(map.strings[idx0],
                      map.attributes[idx0][idx1 + 0],
                      map.attributes[idx0][idx1 + 1],
                      map.attributes[idx0][idx1 + 2],
                      map.attributes[idx0][idx1 + 3],
                      map.attributes[idx0][idx1 + 4]
            );

        actors.addElement(actors2[count]);

        count++;
      }
    }
  }

  /**
   * Builds the enemies for a node. Node -1 is the special boss fight with three enemies that all
   * start inactive. A node that matches a stage trigger, with its skill id held by the player,
   * gets a fixed boss set. Any other node rolls random enemies from dataTable1.
   */
  private void spawnLevelSprites(int nodeId) throws Exception {

    // special spawns
    if (nodeId == -1) {
      enemies = new Actor[3];

      for (int idx = 0; idx < enemies.length; idx++) {
        enemies[idx] = new Enemy();
        if (idx == 0) {
          ((Enemy) enemies[idx]).init(227, 1, dataTable0[27]);
        } else {
          ( (Enemy) enemies[idx]).init( (228), 1,
                                    dataTable0[28]);

          if (idx == 2) {
            ((Enemy) enemies[idx]).variant = true;
          }
        }

        // These enemies start hidden and must be activated elsewhere.
        enemies[idx].active = false;
        actors.addElement(enemies[idx]);
      }

      currentMusicPath = "/s/" + musicFiles[3];
      soundPlayer.setResource(currentMusicPath);
      return;
    }

    for (int idx = 0; idx < stageTriggers.length; idx++) {
      if (stageTriggers[idx][1] == nodeId) { // active node
        for (int idx1 = 0; idx1 < ((PlayerState) player).skillList.size();
             idx1 += 2) {
          if (Integer.parseInt(((PlayerState) player).skillList.elementAt(idx1).
                               toString()) == stageTriggers[idx][0]) { // active skill
            // proses spawn

            currentMusicPath = "/s/" + musicFiles[3];
            soundPlayer.setResource(currentMusicPath);

            switch (idx) {
            case 2:
              enemies = new Actor[1];

              for (int idx2 = 0; idx2 < enemies.length; idx2++) {
                enemies[idx2] = new Enemy();
                ((Enemy) enemies[idx2]).init(stageTriggers[idx][2], 1,
                                          dataTable0[stageTriggers[idx][2] -
                                          200]);
                placeSprite((Enemy) enemies[idx2]);
                actors.addElement(enemies[idx2]);

                bossIces = new AnimationData[5];
                bossIceStates = new AnimationCursor[5];

                // Four ice animations plus a full one at the last index. Each has its own cursor
                // so they can animate independently.
                for (int idx3 = 0; idx3 < (bossIces.length - 1); idx3++) {
                  bossIces[idx3] = ResourceCache.loadMap("/a/bossIce.dat");
                  bossIceStates[idx3] = new AnimationCursor();
                }
                bossIces[bossIces.length - 1] = ResourceCache.loadMap(
                    "/a/bossIceFull.dat");
                bossIceStates[bossIces.length - 1] = new AnimationCursor();
              }
              return;
            case 5:
            case 1:
              enemies = new Actor[4];

              for (int idx2 = 0; idx2 < enemies.length; idx2++) {
                enemies[idx2] = new Enemy();
                ((Enemy) enemies[idx2]).init(stageTriggers[idx][2], 0,
                                          dataTable0[stageTriggers[idx][2] -
                                          200]);
                placeSprite((Enemy) enemies[idx2]);

                // hanya yang pertama aktif di awal
                if (idx2 > 0) {
                  enemies[idx2].active = false;
                  enemies[idx2].stats[2] = 0;
                }

                actors.addElement(enemies[idx2]);
              }
              return;

            case 3:
            case 4:
              enemies = new Actor[1];
              for (int idx2 = 0; idx2 < enemies.length; idx2++) {
                enemies[idx2] = new Enemy();
                ((Enemy) enemies[idx2]).init(stageTriggers[idx][2], 0,
                                          dataTable0[stageTriggers[idx][2] -
                                          200]);
                placeSprite((Enemy) enemies[idx2]);
                actors.addElement(enemies[idx2]);
              }
              return;
            case 0:
              enemies = new Actor[1];
              for (int idx2 = 0; idx2 < enemies.length; idx2++) {
                enemies[idx2] = new Enemy();
                ((Enemy) enemies[idx2]).init(stageTriggers[idx][2], 1,
                                          dataTable0[stageTriggers[idx][2] -
                                          200]);
                placeSprite((Enemy) enemies[idx2]);
                actors.addElement(enemies[idx2]);
              }
              return;
            }
          }
        }
      }
    }

    int[] spawnEntry;
    // A spawn entry of {0, 0, ...} means this node has no random encounters, and enemies keeps its
    // current value.
    if ( (spawnEntry = dataTable1[nodeId])[0] == 0 && spawnEntry[1] == 0) {
      return;
    }

    enemies = new Actor[GameCanvas.randomInt(spawnEntry[0], spawnEntry[1])];
    for (int idx0 = 0; idx0 < enemies.length; idx0++) {
      int val = GameCanvas.randomInt(1, 100);
      // The first pair whose threshold is at least the roll wins. If the last threshold is below
      // 100, a high roll matches nothing and leaves that slot null.
      for (int idx1 = 2; idx1 < spawnEntry.length; ) {
        if (val <= spawnEntry[idx1]) {
          enemies[idx0] = new Enemy();
          ( (Enemy) enemies[idx0]).init( (200 + spawnEntry[idx1 + 1]), 1,
                                     dataTable0[spawnEntry[idx1 + 1]]);

          placeSprite((Enemy) enemies[idx0]);
          actors.addElement(enemies[idx0]);
          break;
        }
        idx1 += 2;
      }
    }
  }

  /**
   * Positions an enemy according to its kind. Kind 4 goes to the map center. Kind 7 goes near the
   * top, and the player is placed 50 pixels below it. Kind 8 goes at a random point inside a box
   * relative to enemies[0], so enemies[0] must already be placed.
   */
  private void placeSprite(Enemy sprite) {
    if (sprite.kind == 4) {
      sprite.posX = map.pixelWidth / 2;
      sprite.posY = map.pixelHeight / 2;
      return;
    } else if (sprite.kind == 7) {
      sprite.posX = map.pixelWidth / 2;
      sprite.posY = map.tileHeight * 6;
      player.posX = sprite.posX;
      player.posY = sprite.posY + 50;
      return;
    } else if (sprite.kind == 8) {
      if (sprite.variant) {
        sprite.posX = GameCanvas.
            randomInt(enemies[0].posX + collisionBoxes[0][0],
                      enemies[0].posX + collisionBoxes[0][0] +
                      collisionBoxes[0][2]);
        sprite.posY = GameCanvas.
            randomInt(enemies[0].posY + collisionBoxes[0][1],
                      enemies[0].posY + collisionBoxes[0][1] +
                      collisionBoxes[0][3]);
      } else {
        sprite.posX = GameCanvas.
            randomInt(enemies[0].posX + collisionBoxes[1][0],
                      enemies[0].posX + collisionBoxes[1][0] +
                      collisionBoxes[1][2]);
        sprite.posY = GameCanvas.
            randomInt(enemies[0].posY + collisionBoxes[1][1],
                      enemies[0].posY + collisionBoxes[1][1] +
                      collisionBoxes[1][3]);
      }
      return;
    }

    // Retries until it finds a tile that is neither 1 nor 3 and whose pixel row and column are not
    // shared with any enemy already placed. If no such tile exists, this loop never ends.
    while (true) {
      // Tiles within two of the map edge are never chosen. The column index is drawn from mapRows
      // and the row index from mapCols, which only matches the layer array as long as those names
      // hold for it.
      int countX = GameCanvas.randomInt(2, map.mapRows - 3);
      int countY = GameCanvas.randomInt(2, map.mapCols - 3);
      if (map.layers[0][countY][countX] == 1 ||
          map.layers[0][countY][countX] == 3) {
        continue;
      }

      boolean check = true;
      // enemies is filled in order, so the first null ends the part that has been placed.
      for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
        if (enemies[idx].posX == (map.tileWidth * countX) +
            (sprite.bounds[2] / 2) ||
            enemies[idx].posY == (map.tileHeight * countY) +
            (sprite.bounds[3] / 2)) {
          check = false;
          break;
        }
      }

      if (check) {
        sprite.posX = (map.tileWidth * countX) + (sprite.bounds[2] / 2);
        sprite.posY = (map.tileHeight * countY) + (sprite.bounds[3] / 2);
        break;
      }
    }
  }
}
