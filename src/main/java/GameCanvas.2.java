import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

// The game's main canvas. It holds the key handling and drawing for the shops,
// the craft and weapon helpers, the load stages and the release of loaded resources.
public final class GameCanvas extends Canvas implements ResultListener,
		RecordListener {
	private int screenMode;

	private int lastInput;

	public static Font font;

	private int menuCursor;

	private String[] logoFileNames = { "logo_CP.png" };

	private AnimationData cgResource;

	private AnimationCursor cgState;

	private int currentStage;

	private boolean needsRedraw;

	private AnimationData[] arrResources;

	private AnimationCursor[] arrStates;

	private String versionLabel = "天罡水浒传\n版本号：";

	private short[][] mapTiles;

	private int frameCount;

	private int pageIndex;

	public static short cameraX;

	public static short cameraY2;

	private int loadStep;

	private int cursorX;

	private int cursorY;

	public Vector menuItems = new Vector();

	private int pageCount;

	private int pageStart;

	private String[] itemNames;

	private int[][] dataTable0;

	private int[][] dataTable1;

	private int[][] armorTable;

	private int[][] dataTable3;

	private int[][] itemTable;

	private int[][] dataTable5;

	private int[][] eventTable;

	private int[][] dataTable7;

	private int[][] craftRecipes;

	public static TileMap map;

	public Actor player;

	public Actor[] enemies;

	public Actor[] eventUnits;

	public Actor[] actors2;

	public Vector actors;

	private int[] flags;

	private int[] counters;

	private int animFrame;

	public static AnimationData[] effects;

	public static AnimationCursor[] tiles;

	public static String[] weaponFiles;

	public static AnimationData[] spriteSheets;

	public static AnimationCursor[] spriteAnimators;

	public static String[] spriteFiles;

	public static Image[] images;

	public static String[] imageFiles;

	public int actionMode;

	private int tickCount;

	private int currentNode;

	private int cursorSteps;

	private int cellWidth;

	private byte[][] layerData;

	private static Vector messageQueue;

	private int cellGap;

	private SoundPlayer soundPlayer;

	private String[] musicFiles = { "main.mid", "village.mid", "battle.mid",
			"boss.mid", "over.mid", "cg.mid" };

	private int scrollTop;

	private int cursorRow;

	private int scrollOffset;

	private Vector eventLines;

	private boolean detailOpen;

	private AnimationData detailImage;

	private String weaponFile;

	private boolean buyMode2;

	private boolean craftMode;

	private boolean freeMode;

	private Vector actionQueue;

	private int hoverIndex;

	private int effectDuration2;

	private boolean continueGame;

	private int effectDuration;

	private SmsPayScreen dialog = null;

	public SmsProduct[] animations;

	/**
	 * Shop key handling. A pending action queue takes all input first. While the detail view is
	 * open, only key bit 64 (close) and list scrolling are handled. Otherwise the list cursor
	 * covers 4 rows per page.
	 */
	private void handleKeyInput(int ki, int action) throws Exception {
		if (this.actionQueue != null) {
			handleMenuAction(ki);
			return;
		}
		if (!this.detailOpen) {
			// Each branch calls getKeyBits again and tests a single bit. When several bits are
			// set, only the first matching branch in this chain runs.
			if ((getKeyBits(ki) & 4) != 0) {
				this.cursorRow--;
				// Row movement wraps within one page of 4, so 0 moving up goes to 3. It does not
				// check how many entries the page really has, so the cursor can land on an empty
				// row. Code that reads a row guards this with pageStart + cursorRow < size.
				if (this.cursorRow < 0) {
					this.cursorRow = 3;
				}
				this.scrollOffset = 0;
			} else if ((getKeyBits(ki) & 8) != 0) {
				this.cursorRow++;
				if (this.cursorRow >= 4) {
					this.cursorRow = 0;
				}
				this.scrollOffset = 0;
			} else if ((getKeyBits(ki) & 1) != 0) {
				this.pageStart -= 4;
				if (this.pageStart < 0) {
					// Paging back from the first page wraps to the last one. For example, with
					// pageCount 3 the start becomes 8. If pageCount is 0 the result is -4, and the
					// later bounds checks keep every row empty.
					this.pageStart = (this.pageCount - 1) * 4;
				}
				this.cursorRow = 0;
				this.scrollOffset = 0;
			} else if ((getKeyBits(ki) & 2) != 0) {
				this.pageStart += 4;
				// Paging forward past the last page start wraps to 0. For example, with pageCount
				// 3, 8 + 4 = 12 is greater than 8, so the start resets to 0.
				if (this.pageStart > (this.pageCount - 1) * 4) {
					this.pageStart = 0;
				}
				this.cursorRow = 0;
				this.scrollOffset = 0;
			} else if ((getKeyBits(ki) & 64) != 0) {
				if (this.buyMode2) {
					if (this.freeMode)
						enterBattleScreen();
					else
						openSubMenu(0);
				} else
					openSubMenu(1);
			} else if ((getKeyBits(ki) & 32) != 0) {
				if (this.buyMode2) {
					if (this.craftMode) {
						// In craft mode, rows index craftRecipes directly. In the other modes,
						// rows index eventLines, whose elements are table indices stored as
						// strings.
						if (this.pageStart + this.cursorRow < this.craftRecipes.length)
							switch (tryCraft(this.pageStart + this.cursorRow)) {
							case 0:
								showMenu("金钱不足！", 1, 1, 120, 140,
										17);
								break;
							case 1:
								showMenu("素材不足！", 1, 1, 120, 140,
										17);
								break;
							case 2:
								// The crafted item name comes from a chain of lookups. Column 0 of
								// the recipe row is a dataTable7 row, and column 0 of that row is
								// an itemNames index.
								showMenu("打造成功！\n获得"
										+ this.itemNames[this.dataTable7[this.craftRecipes[this.pageStart
												+ this.cursorRow][0]][0]], 1,
										1, 120, 125, 17);
								break;
							}
					} else if (this.freeMode) {
						if (this.pageStart + this.cursorRow < this.eventLines
								.size()) {
							int ti = Integer.parseInt(this.eventLines
									.elementAt(this.pageStart + this.cursorRow)
									.toString());
							// The product command is set before the dialog opens, so it names the
							// chosen item when the purchase runs.
							animations[5].command = itemNames[dataTable7[ti][0]];
							resetSelection();
							this.dialog.begin(GameMIDlet.instance, "是否想要获得"
									+ this.itemNames[this.dataTable7[ti][0]], 5);
						}
					} else if (this.pageStart + this.cursorRow < this.eventLines
							.size()) {
						int ti = Integer.parseInt(this.eventLines
								.elementAt(this.pageStart + this.cursorRow)
								.toString());
						// Column 1 of a dataTable7 row is the price in game money. It is checked
						// here and charged by purchaseWeapon.
						if (!((PlayerState) this.player).canAfford(this.dataTable7[ti][1]))
							showMenu("金钱不足！", 1, 1, 120, 140, 17);
						else {
							((PlayerState) this.player).purchaseWeapon(ti,
									this.dataTable7, false);
							showMenu("购买成功！", 1, 1, 120, 140, 17);
						}
					}
				} else if (this.pageStart + this.cursorRow < this.eventLines
						.size()) {
					int ti = Integer.parseInt(this.eventLines.elementAt(
							this.pageStart + this.cursorRow).toString());
					if (!((PlayerState) this.player).canAfford(this.armorTable[ti][1]))
						showMenu("金钱不足！", 1, 1, 120, 140, 17);
					else {
						((PlayerState) this.player).purchaseArmor(ti,
								this.armorTable);
						showMenu("购买成功！", 1, 1, 120, 140, 17);
					}
				}
			} else if ((getKeyBits(ki) & 16) != 0)
				if (this.buyMode2) {
					if (this.craftMode) {
						if (this.pageStart + this.cursorRow < this.craftRecipes.length) {
							this.detailOpen = true;
							// loadWeapon returns null if the file fails to load. drawShop checks
							// detailImage for null before drawing it.
							this.detailImage = loadWeapon(this.craftRecipes[this.pageStart
									+ this.cursorRow][0]);
							this.menuItems = describeItem(2,
									this.craftRecipes[this.pageStart
											+ this.cursorRow][0], 170);
						}
					} else if (this.pageStart + this.cursorRow < this.eventLines
							.size()) {
						this.detailOpen = true;
						int ti = Integer.parseInt(this.eventLines.elementAt(
								this.pageStart + this.cursorRow).toString());
						this.detailImage = loadWeapon(ti);
						this.menuItems = describeItem(2, ti, 170);
					}
				} else if (this.pageStart + this.cursorRow < this.eventLines
						.size()) {
					int ti = Integer.parseInt(this.eventLines.elementAt(
							this.pageStart + this.cursorRow).toString());
					if (!((PlayerState) this.player).canAfford(this.armorTable[ti][1]))
						showMenu("金钱不足！", 1, 1, 120, 140, 17);
					else {
						((PlayerState) this.player).purchaseArmor(ti,
								this.armorTable);
						showMenu("购买成功！", 1, 1, 120, 140, 17);
					}
				}
		} else if ((getKeyBits(ki) & 64) != 0) {
			// The weapon file is released before the detail view closes. weaponFile still holds
			// the name of the last one loaded, so the matching map is removed.
			removeWeaponFile();
			this.detailOpen = false;
			this.menuItems = (Vector) null;
		} else
			scrollList(ki, this.menuItems, 5);

	}

	/**
	 * Rebuilds the description of the highlighted row. In buy mode with craftMode off, and in
	 * craft mode while the detail view is open, menuItems is left unchanged.
	 */
	private void refreshMenuItems() {
		if (!this.buyMode2) {
			if (this.pageStart + this.cursorRow >= this.eventLines.size())
				this.menuItems = (Vector) null;
			else
				this.menuItems = describeItem(3, Integer
						.parseInt(this.eventLines.elementAt(
								this.pageStart + this.cursorRow).toString()),
						170);
		} else if (this.craftMode && !this.detailOpen) {
			if (this.pageStart + this.cursorRow >= this.craftRecipes.length)
				this.menuItems = (Vector) null;
			else
				this.menuItems = describeItem(6, this.pageStart + this.cursorRow,
						170);
		}
	}

	/**
	 * Draws the 240x320 shop screen. The list view shows 4 rows spaced 31 px apart, starting at y
	 * 44. The detail view shows the selected item.
	 */
	private void drawShop(Graphics g) {
		g.setColor(1448503);
		g.fillRect(0, 0, 240, 320);
		if (!this.detailOpen) {
			spriteSheets[2].drawGroup(g, 120, 160, false, false,
					this.buyMode2 ? 15 : 5);
			spriteSheets[2].drawGroup(g, 120, 160 + this.cursorRow * 31,
					false, false, 6);
			// Index 9 of stats is the player's money. The same value is charged in
			// consumeCraftCost.
			drawImageText(g, images[4], "0123456789-", String
					.valueOf(this.player.stats[9]), 124, 17, 0, 1);
			drawImageText(g, images[5],
					"0123456789/",
					String.valueOf(this.pageStart / 4 + 1 + "/"
							+ this.pageCount), 182, 18, 0, 2);
			if (this.buyMode2) {
				if (this.craftMode) {
					for (int i = this.pageStart; i < this.pageStart + 4; i++)
						if (i < this.craftRecipes.length) {
							int recipeIdx = this.craftRecipes[i][0];
							drawString(
									g,
									this.itemNames[this.dataTable7[recipeIdx][0]],
									120, 44 + (i - this.pageStart) * 31, 17,
									16777215);
						}
					drawItemList(g, this.menuItems, 5, 40, 171, 20, 6);
					drawPairedString(g, "打造", "返回", 28, 314, 184,
							16777215);
				} else {
					for (int i = this.pageStart; i < this.pageStart + 4; i++)
						if (i < this.eventLines.size()) {
							int si = Integer.parseInt(this.eventLines
									.elementAt(i).toString());
							drawString(g,
									this.itemNames[this.dataTable7[si][0]], 120,
									44 + (i - this.pageStart) * 31, 17,
									16777215);
						}
					if (this.pageStart + this.cursorRow < this.eventLines
							.size())
						if (this.freeMode)
							drawString(g, "价格：2元", 120, 210, 17,
									16777215);
						else
							drawString(
									g,
									"价格："
											+ this.dataTable7[Integer
													.parseInt(this.eventLines
															.elementAt(
																	this.pageStart
																			+ this.cursorRow)
															.toString())][1]
											+ "金", 120, 210, 17, 16777215);
					drawPairedString(g, "购买", "返回", 28, 314, 184,
							16777215);
				}
			} else {
				for (int i = this.pageStart; i < this.pageStart + 4; i++)
					if (i < this.eventLines.size()) {
						int si = Integer.parseInt(this.eventLines
								.elementAt(i).toString());
						drawString(g,
								this.itemNames[this.armorTable[si][0]], 120,
								44 + (i - this.pageStart) * 31, 17, 16777215);
					}
				drawItemList(g, this.menuItems, 5, 40, 171, 20, 3);
				drawPairedString(g, "购买", "返回", 28, 314, 184,
						16777215);
			}
			if (this.buyMode2)
				drawString(g, "查看", 120, 314, 33, 16777215);
		} else {
			spriteSheets[2].drawGroup(g, 120, 160, false, false, 16);
			if (this.detailImage != null)
				this.detailImage.drawGroup(g, 120, 105, false, false,
						this.detailImage.partTable.length - 2);
			drawString(
					g,
					this.craftMode ? this.itemNames[this.dataTable7[this.craftRecipes[this.pageStart
							+ this.cursorRow][0]][0]]
							: this.itemNames[this.dataTable7[Integer
									.parseInt(this.eventLines.elementAt(
											this.pageStart + this.cursorRow)
											.toString())][0]], 120, 55, 33,
					16777215);
			drawItemList(g, this.menuItems, 5, 40, 171, 20, 2);
			drawPairedString(g, null, "返回", 28, 314, 184, 16777215);
		}
		drawMenu(g);
	}

	/**
	 * Remembers the file name in weaponFile so removeWeaponFile can release the same map later.
	 * Any load failure is swallowed and returns null.
	 */
	private AnimationData loadWeapon(int num) {
		try {
			this.weaponFile = "weapon" + num + ".dat";
			this.detailImage = ResourceCache.loadMap("/a/" + this.weaponFile);
			return this.detailImage;
		} catch (Exception e) {
			return null;
		}
	}

	private void removeWeaponFile() {
		ResourceCache.removeMap("/a/" + this.weaponFile);
	}

	// Returns 0 when money is short, 1 when materials are short, 2 on success.
	private int tryCraft(int id) {
		// Money is checked before materials, so a player short of both sees the money message.
		if (!((PlayerState) this.player).canAfford(this.craftRecipes[id][1]))
			return 0;
		// A recipe row is laid out as result, cost, then optional (item, count) pairs from index
		// 2. A row of length 2 needs money only. The pairs loop assumes an even length, because an
		// odd length would read past the end of the row.
		if (this.craftRecipes[id].length == 2) {
			consumeCraftCost(id);
			return 2;
		}
		for (int i = 2; i < this.craftRecipes[id].length; i += 2)
			if (!((PlayerState) this.player).hasEnough(
					this.craftRecipes[id][i],
					this.craftRecipes[id][i + 1])) {
				return 1;
			}
		// Cost is only consumed after every pair passes the check, so a failed craft takes
		// nothing.
		consumeCraftCost(id);
		return 2;
	}

	private void consumeCraftCost(int id) {
		// The check and the charge use the same cost column, and canAfford was checked just before
		// in tryCraft.
		this.player.stats[9] -= this.craftRecipes[id][1];
		if (this.craftRecipes[id].length > 2)
			for (int i = 2; i < this.craftRecipes[id].length; i += 2)
				((PlayerState) this.player).consumeItem(this.craftRecipes[id][i],
						this.craftRecipes[id][i + 1]);
		((PlayerState) this.player).addWeaponSlots(this.craftRecipes[id][0], 1);
	}

	// Runs one loading step per call and advances the progress value.
	private void runLoadStage(int scriptId) throws Exception {
		if (this.loadStep == 0) {
			// Game data and sprites are released before the weapon maps are loaded, so both sets
			// are not held at once.
			releaseResources();
			this.cursorX = 20;
			this.loadStep++;
		} else if (this.loadStep == 1) {
			effects = new AnimationData[this.weaponFiles.length];
			tiles = new AnimationCursor[this.weaponFiles.length];
			for (int i = 0; i < effects.length; i++) {
				effects[i] = ResourceCache.loadMap("/a/"
						+ this.weaponFiles[i]);
				tiles[i] = new AnimationCursor();
			}
			this.cursorX += 20;
			this.loadStep++;
		} else if (this.loadStep == 2) {
			// If saved options cannot be read, sound is turned on and the defaults are written
			// back.
			if (!loadOptions()) {
				this.soundPlayer.enabled = true;
				saveOptions();
			}
			this.cursorX += 20;
			this.loadStep++;
		} else if (this.loadStep == 3) {
			this.cursorX += 20;
			this.loadStep++;
		} else if (this.loadStep == 4) {
			this.cursorX += 20;
			this.loadStep++;
		} else {
			if (scriptId >= 0)
				setScriptId(scriptId);
			switch (this.cursorY) {
			case 1:
				loadLogoImages();
				break;
			case 4:
				startMenuMusic();
			}
			// These null checks make the final stage safe to repeat on every call, so cg.dat and
			// arr.dat are each loaded only once.
			if (this.cgResource == null) {
				this.cgResource = ResourceCache.loadMap("/a/cg.dat");
				this.cgState = new AnimationCursor();
			}
			if (this.arrResources == null) {
				this.arrResources = new AnimationData[2];
				this.arrStates = new AnimationCursor[this.arrResources.length];
				for (int i = 0; i < this.arrResources.length; i++) {
					// Both entries load the same path. releaseWeapons removes that path once per
					// entry.
					this.arrResources[i] = ResourceCache
							.loadMap("/a/arr.dat");
					this.arrStates[i] = new AnimationCursor();
				}
			}
		}
	}

	// Runs one step of the game start per call and advances the progress value.
	private void runInitStage() throws Exception {
		if (this.loadStep == 0) {
			releaseWeapons();
			GameCanvas.messageQueue = new Vector();
			this.actors = new Vector();
			this.cellGap = 20;
			this.cursorX = 20;
			this.loadStep++;
		} else if (this.loadStep == 1) {
			loadData();
			this.cursorX += 20;
			this.loadStep++;
		} else if (this.loadStep == 2) {
			initPlayer();
			// A continued game restores saved state after the player exists. A new game instead
			// marks the first entry as unlocked.
			if (this.continueGame)
				loadGame(false);
			else
				markFirstUnlocked();
			this.cursorX += 20;
			this.loadStep++;
		} else if (this.loadStep == 3) {
			this.layerData = getAdjacencyTable();
			this.cellWidth = 0;
			this.cursorSteps = -2;
			// Navigation starts at row 0 of the adjacency table. It needs the data loaded in step
			// 1.
			this.currentNode = this.layerData[this.cellWidth][0];
			advanceStage(false);
			this.cursorX += 20;
			this.loadStep++;
		} else if (this.loadStep == 4) {
			GameCanvas.images = new Image[this.imageFiles.length];
			for (int i = 0; i < GameCanvas.images.length; i++)
				GameCanvas.images[i] = ResourceCache.loadImage("/"
						+ this.imageFiles[i]);
			this.cursorX += 20;
			this.loadStep++;
		} else if (this.loadStep == 5) {
			// loadStep is advanced before the loads. If a loadMap throws, the next call goes on to
			// the final stage with the sprite arrays partly filled.
			this.loadStep++;
			GameCanvas.spriteSheets = new AnimationData[spriteFiles.length];
			spriteAnimators = new AnimationCursor[spriteFiles.length];
			for (int i = 0; i < spriteSheets.length; i++) {
				GameCanvas.spriteSheets[i] = ResourceCache.loadMap("/a/"
						+ spriteFiles[i]);
				spriteAnimators[i] = new AnimationCursor();
			}
			this.actionMode = -1;
		} else {
			this.mapTiles = (short[][]) null;
			this.pageIndex = -1;
			if (!this.continueGame) {
				this.soundPlayer.setResource("/s/" + this.musicFiles[0]);
				setScriptId(122);
				startMainMusic();
			} else {
				this.soundPlayer.setResource("/s/" + this.musicFiles[1]);
				switch (this.cursorY) {
				case 5:
					enterBattleScreen();
					break;

				}
			}
		}
	}

	/**
	 * Frees what runLoadStage loaded. Each map is removed from the cache and its images are
	 * released, and then the arrays are set to null so the load stage will reload them.
	 */
	private void releaseWeapons() {
		if (effects != null) {
			for (int index = 0; index < effects.length; index++) {
				ResourceCache.removeMap("/a/" + this.weaponFiles[index]);
				effects[index].releaseImages();
			}
			effects = null;
			tiles = null;
		}
		if (this.cgResource != null) {
			ResourceCache.removeMap("/a/cg.dat");
			this.cgResource.releaseImages();
			this.cgResource = null;
			this.cgState = null;
		}
		if (this.arrResources != null) {
			for (int i = 0; i < this.arrResources.length; i++) {
				ResourceCache.removeMap("/a/arr.dat");
				this.arrResources[i].releaseImages();
			}
			this.arrResources = null;
			this.arrStates = null;
		}
	}

	/**
	 * Frees the game-session state that runInitStage built. It must run before reloading, because
	 * the image and sprite loops rebuild the cache entries by path.
	 */
	private void releaseResources() {
		if (GameCanvas.map != null) {
			GameCanvas.map.unload();
		}
		if (this.actors != null) {
			this.actors.removeAllElements();
		}
		if (this.enemies != null) {
			for (int index = 0; index < this.enemies.length; index++) {
				((SceneSprite) this.enemies[index]).unload();
			}
			this.enemies = null;
		}
		if (this.eventUnits != null) {
			this.eventUnits = null;
		}
		if (this.actors2 != null) {
			for (int index = 0; index < this.actors2.length; index++) {
				((Enemy) this.actors2[index]).release();
			}
			this.actors2 = null;
		}
		if (GameCanvas.images != null) {
			for (int index = 0; index < GameCanvas.images.length; index++) {
				ResourceCache.removeImage("/" + this.imageFiles[index]);
			}
			GameCanvas.images = null;
		}
		if (GameCanvas.spriteSheets != null) {
			for (int i = 0; i < spriteSheets.length; i++) {
				ResourceCache.removeMap("/a/" + spriteFiles[i]);
				GameCanvas.spriteSheets[i].releaseImages();
			}
			GameCanvas.spriteSheets = null;
			spriteAnimators = null;
		}
		GameCanvas.messageQueue = null;
		this.itemNames = null;
		this.dataTable0 = null;
		this.dataTable1 = null;
		this.armorTable = null;
		this.dataTable3 = null;
		this.itemTable = null;
		this.dataTable5 = null;
		this.eventTable = null;
		this.dataTable7 = null;
		this.craftRecipes = (int[][]) null;
		this.flags = null;
		this.counters = null;
		this.layerData = (byte[][]) null;
	}

}
