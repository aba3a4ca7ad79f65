import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public final class GameCanvas extends Canvas implements ResultListener, RecordListener {
	private int frameCount;
	private int tickCount;
	public static Font font;
	private int keyState;
	private int keyJustPressed;
	private int keyReleased;
	private int screenState;
	private Image[] logoImages;
	private int logoTimer;
	private String[] logoFiles = {"logo_CP.png"};
	private AnimationData cgResource;
	private AnimationCursor cgState;
	private int menuIndex;
	private String[] mainMenuItems = {"\u65b0\u5efa\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9",
			"\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
	private int menuIndex2;
	private boolean initDone;
	private AnimationData[] titleAnimations;
	private AnimationCursor[] titleCursors;
	private boolean musicEnabled;
	private String helpText = "\u6e38\u620f\u7b80\u4ecb\uff1a\n\u5929\u7f61\u6c34\u6d52\u4f20\u662f\u4e00\u6b3e\u52a8\u4f5c\u89d2\u8272\u626e\u6f14\u6e38\u620f\uff0c\u73a9\u5bb6\u626e\u6f14\u6d6a\u5b50\u71d5\u9752\uff0c\u4e3a\u4e86\u6253\u5012\u9b54\u738b\u9ad8\u4fc5\u6551\u51fa\u7389\u9e92\u9e9f\u5362\u4fca\u4e49\u800c\u5c55\u5f00\u4e00\u7cfb\u5217\u5192\u9669\u3002\u968f\u7740\u5267\u60c5\u7684\u6df1\u5165\uff0c\u73a9\u5bb6\u5c06\u9010\u6b65\u5b66\u5230\u65b0\u7684\u80fd\u529b\uff0c\u7834\u89e3\u9ad8\u4fc5\u7528\u5996\u6cd5\u6bc1\u706d\u6881\u5c71\u7684\u9634\u8c0b\u3002\n\u64cd\u4f5c\u6307\u5357\uff1a\n";
	private String aboutText = "\u5929\u7f61\u6c34\u6d52\u4f20\n\u7248\u672c\u53f7\uff1a";
	private String contactText = "\n\u8054\u7cfb\u90ae\u7bb1\uff1a\nsupport@studio.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\n\u7248\u6743\u6240\u6709";
	private short[][] stateTable;
	private String[] dialogLines;
	private byte[] saveBuffer;
	private int scrollX;
	private int scrollY;
	private int scrollLimitX;
	private int scrollLimitY;
	public static short originX;
	public static short originY;
	private int cursorX;
	private int cursorY;
	private int loadTick;
	private int loadStep;
	private String loadingText;
	private int loadTarget;
	private boolean startingGame;
	public Vector labelStrings = new Vector();
	private int pageCount;
	private int pageStart;
	private String[] itemNames;
	private int[][] weaponTable;
	private int[][] armorTable;
	private int[][] itemTable;
	private int[][] materialTable;
	private int[][] giftTable;
	private int[][] questTable;
	private int[][] skillTable;
	private int[][] gearTable;
	private int[][] recipeTable;
	public static TileMap map;
	public Actor player;
	public Actor[] enemies;
	public Actor[] eventUnits;
	public Actor[] actors2;
	public Vector actors;
	private int[] enemyIds;
	private int[] enemyCounts;
	private Vector effectList;
	private int battleTimer;
	private int battleType;
	private boolean battleOver;
	public static AnimationData[] menuAnimations;
	public static AnimationCursor[] menuCursors;
	public static String[] menuAnimationFiles;
	public static AnimationData[] effectAnimations;
	public static AnimationCursor[] effectCursors;
	public static String[] effectAnimationFiles;
	public AnimationData[] bossIces;
	public AnimationCursor[] bossIceStates;
	public static boolean ambushTriggered;
	public static boolean eventTriggered;
	public int[][] eventTable;
	public int actionMode;
	public int actionMode2;
	public int currentMapId;
	public static Image[] images;
	public static String[] imageFiles;
	public int money;
	private int animationStep;
	private boolean followTicking;
	private boolean suspended;
	private Vector eventRecords;
	private int mapCellCount;
	private int currentNode;
	private int lastKey;
	private int cursorSteps;
	private int previewMapId;
	private int finishedEventStep;
	private int highestBossAnimStep;
	private AnimationData animation;
	private AnimationCursor animState;
	private Image[] worldMapImages;
	private String[] worldMapFiles = {"worldMap.png"};
	private int[] nodePositions = new int[12];
	// x, y and node index, three bytes per world map node
	private static byte[] nodeMarks;
	private String[] nodeNames = {null, null, null, "\u5c71\u524d\u5927\u9053", "\u98de\u4e91\u5cad", "\u72ec\u9f99\u5c97",
			"\u795d\u5bb6\u5e84", "\u7cae\u4ed3", "\u767b\u4e91\u5c71", "\u82b1\u77f3\u5cad", "\u796d\u5929\u53f0",
			null};
	public WorldMapView[] cells;
	/**
	 * Per-node pairs indexed like nodeNames. Nodes with no name have empty arrays.
	 */
	private int[][] nodeOffsets = {new int[0], new int[0], new int[0], {2, 3}, {2, 3}, {2, 4}, {0, 2}, {3, 3}, {2, 3}, {2, 4},
			{2, 4}, new int[0]};
	private int[][] hudTriggers;
	private int currentTileIndex;
	private int scrollOffset2;
	private int postDeltaDelay;
	private int screenKind;
	private byte[][] layerData;
	private static Vector messageQueue;
	private int menuIndex3;
	private int menuIndex4;
	private int tplHeroX;
	private int tplHeroY;
	private String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u8ff7\u5bab\u5730\u56fe", "\u53cc\u500d\u7ecf\u9a8c",
			"\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
	private SoundPlayer soundPlayer;
	private String currentMusicPath;
	private String[] musicFiles = {"main.mid", "village.mid", "battle.mid", "boss.mid", "over.mid", "cg.mid"};
	private String[] inventoryTabs = {"\u9053\u5177", "\u7d20\u6750", "\u88c5\u5907", "\u793c\u54c1", "\u4efb\u52a1",
			"\u72b6\u6001"};
	private int inventoryTab;
	private boolean isTaskMode;
	private int inventoryCursor;
	private String[] itemActions = {"\u4f7f\u7528", "\u88c5\u5907", "\u4e22\u5f03"};
	private int cursorRow;
	private boolean sellMode;
	private boolean storyAbort;
	private int hoveredEventIndex;
	private int error;
	private int error2;
	private int listScroll;
	private Vector listEntries;
	private int loadingAction;
	private int actionType;
	private boolean containerMode;
	private AnimationData popupAnimation;
	private String userName;
	private boolean isConsumableShop;
	private boolean craftMode;
	private boolean freeMode;
	private Vector actionQueue;
	private int shopIndex;
	private int shopCursor;
	private int shopPage;
	private int painterCount;
	private int lastRequestId;
	private int dialogIndex;
	private int battleEnemyCount;
	private String[][] shopMenus = {{"\u8d2d\u4e70\u6b66\u5668", "\u6253\u9020\u6b66\u5668", "\u51fa\u552e\u6b66\u5668"},
			{"\u8d2d\u4e70\u9632\u5177", "\u51fa\u552e\u9632\u5177"},
			{"\u8d2d\u4e70\u836f\u54c1", "\u51fa\u552e\u836f\u54c1", "\u51fa\u552e\u7d20\u6750"}};
	/**
	 * Each layout row holds three numbers per panel.
	 */
	private int[][] panelLayouts = {{16, 82, 224}, {30, 59, 225}, {34, 61, 226}, {8, 16, 201}, {24, 51, 219}, {33, 61, 225}};
	public static int[][] buttonRects;
	private int[] hotspotRect = {40, 125, 180, 70};
	private boolean gamePaused;
	private long lastTickTime;
	private long pauseStartTime;
	private int[] effectTimers = new int[3];
	private int cameraX;
	private int cameraY;
	private int cameraMode;
	private BookInfo pendingDialog = null;
	private InfoEntry noticeInfo = null;
	private Vector inventory = new Vector();
	private GiftManager httpClient = new GiftManager(inventory);
	private GameInfoRequester actionHandler = new GameInfoRequester();
	private boolean userJustLoggedIn;
	private int requestCode;
	private int requestState;
	private String userId;
	private static String connectingText;
	private int requestRetry;
	private AccountInfo purchaseHandler = null;
	private AccountLoginScreen saveManager = new AccountLoginScreen();
	private ItemInfo saveChecker = new ItemInfo();
	private SmsPayScreen smsSender = null;
	public SmsProduct[] smsProducts;
	private boolean gameEnding;
	private String[] smsPrompts = {"\u5927\u82f1\u96c4\u5c82\u80fd\u5c31\u6b64\u5012\u4e0b\uff1f\u662f\u5426\u4f7f\u7528\u539f\u5730\u590d\u6d3b\u529f\u80fd\uff1f\u9009\u62e9\u8fd4\u56de\u6e38\u620f\u5c06\u8bfb\u53d6\u60a8\u4e0a\u4e00\u6b21\u4fdd\u5b58\u7684\u6e38\u620f\u8fdb\u5ea6\u3002",
			"\u539f\u5730\u590d\u6d3b",
			"\u60f3\u52a0\u5feb\u5347\u7ea7\u901f\u5ea6\u5417\uff1f\u662f\u5426\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\u529f\u80fd\uff1f",
			"\u53cc\u500d\u7ecf\u9a8c",
			"\u6253\u5f00\u795e\u79d8\u5b9d\u7bb1\u9700\u8981\u201c\u5f00\u9501\u201d\u6280\u80fd\uff1f\u662f\u5426\u5b66\u4e60\u201c\u5f00\u9501\u6280\u80fd\u201d\uff1f",
			"\u5f00\u9501\u6280\u80fd",
			"\u9a6c\u4e0a\u8fdb\u5165\u7cbe\u5f69\u7684BOSS\u6218\u6597\uff0c\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f",
			"\u65b0\u6e38\u620f\u7ae0\u8282",
			"\u5927\u6218\u9ad8\u8859\u5185\uff0c\u8425\u6551\u674e\u5e08\u5e08\uff0c\u51b3\u6218\u9ad8\u4fc5\u7b49\u6545\u4e8b\u5373\u5c06\u5c55\u73b0\uff0c\u7cbe\u5f69\u5185\u5bb9\u4e0d\u5bb9\u9519\u8fc7\u3002\u662f\u5426\u5f00\u542f\u540e\u9762\u5168\u90e8\u7684\u6e38\u620f\u5185\u5bb9\uff1f",
			"\u65b0\u6e38\u620f\u7ae0\u8282", "", ""};

	static {
		new Bootstrap();
		font = Font.getFont(0, 0, 8);
		menuAnimationFiles = new String[]{"menuM.dat"};
		effectAnimationFiles = new String[]{"emote.dat", "heroPower.dat", "menuP.dat", "heroLevelup.dat"};
		imageFiles = new String[]{"num1.png", "num2.png", "num3.png", "num4.png", "num5.png", "num6.png", "num7.png",
				"itemIcon.png", "blood.png", "buff.png", "miniMaze.png", "button.png", "bar.png"};
		// Each triple gives x, y and the node index 0..11, matching the twelve slots of
		// nodePositions and nodeNames.
		nodeMarks = new byte[]{41, 45, 0, 49, 12, 1, 41, 9, 2, 49, 52, 3, 55, 20, 4, 31, 36, 5, 23, 28, 6, 15, 43, 7, 18, 69,
				8, 52, 64, 9, 34, 50, 10, 21, 58, 11};
		// Two button rectangles given as x, y, width and height, placed relative to an origin,
		// which is why they have negative offsets.
		buttonRects = new int[][]{{-90, -10, 60, 60}, {30, -10, 60, 60}};
		connectingText = "\u7f51\u7edc\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u5019\uff01";
	}

	public GameCanvas(GameMIDlet midlet) {
		setFullScreenMode(true);
		soundPlayer = new SoundPlayer();
		smsSender = new SmsPayScreen(this);
		((PayScreenBase) smsSender).listener = this;
		this.loadAnimations(midlet);
		this.initNetwork();
		this.openLoadingState(1, false);
	}

	private static void exitApp() {
		GameMIDlet.instance.destroyApp(true);
		GameMIDlet.instance.notifyDestroyed();
	}

	public final void paint(Graphics graphics) {
		try {
			long nowMs = System.currentTimeMillis();
			graphics.setFont(font);
			int keyState = this.takeKeyState();
			runScreen(this.takeJustPressed(), keyState, graphics);
			long elapsed;
			// keep roughly 70 ms per frame
			if ((elapsed = 70L - (System.currentTimeMillis() - nowMs)) > 0L) {
				Thread.sleep(elapsed);
			}
			// Requesting the next repaint from inside paint drives the game loop, so each paint
			// call is one frame.
			this.repaint();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void keyPressed(int keyCode) {
		int mask = keyMask(keyCode);
		if (mask == 0) return;
		keyState |= mask;
		// A fresh press cancels a pending release of the same key, so a quick release-then-press
		// between two frames keeps the key held.
		keyReleased &= ~mask;
		keyJustPressed |= mask;
	}

	public final void keyReleased(int keyCode) {
		int mask = keyMask(keyCode);
		if (mask == 0) return;
		keyReleased |= mask;
	}

	/**
	 * Edge-triggered input: a press is reported to exactly one frame and then cleared, however
	 * long the key stays down.
	 */
	private int takeJustPressed() {
		int v = keyJustPressed;
		keyJustPressed = 0;
		return v;
	}

	/**
	 * Returns the held mask as it was before applying releases, so the caller sees the state at
	 * the start of this frame.
	 */
	private int takeKeyState() {
		int v = keyState;
		// Each poll releases exactly the keys reported released since the last poll. A key is
		// pressed and released within one frame still reads as held for that frame, and is cleared
		// on the next poll.
		keyState ^= keyReleased;
		keyReleased = 0;
		return v;
	}

	private final void clearKeys() {
		keyJustPressed = 0;
		keyState = 0;
		keyReleased = 0;
	}

	/**
	 * Each key maps to a single distinct bit, so several keys held together combine into one mask.
	 * Unknown codes give 0, and the press and release handlers ignore them.
	 */
	private int keyMask(int keyCode) {
		// soft keys
		if (keyCode == -6) return 0x20000;
		if (keyCode == -7) return 0x40000;
		if (keyCode == -10) return 0x80000;
		if (keyCode == -11) return 0x100000;
		if (keyCode == '0') return 0x1;
		if (keyCode == '1') return 0x2;
		if (keyCode == '2') return 0x4;
		if (keyCode == '3') return 0x8;
		if (keyCode == '4') return 0x10;
		if (keyCode == '5') return 0x20;
		if (keyCode == '6') return 0x40;
		if (keyCode == '7') return 0x80;
		if (keyCode == '8') return 0x100;
		// The or-ing with 0 leaves 0x200 unchanged.
		if (keyCode == '9') return 0x200 | 0;
		if (keyCode == '#') return 0x800;
		if (keyCode == '*') return 0x400;
		// Game actions are checked only after the literal digit, '#' and '*' codes. On devices
		// where a digit also reports a game action, the digit bit wins.
		if (getGameAction(keyCode) == 2) return 0x1000;
		if (getGameAction(keyCode) == 5) return 0x2000;
		if (getGameAction(keyCode) == 1) return 0x4000;
		if (getGameAction(keyCode) == 6) return 0x8000;
		if (getGameAction(keyCode) == 8) return 0x10000;
		return 0;
	}

	// folds the direction keys and their number pad twins into compact bits
	private static int countFlags(int flags) {
		int bits = 0;
		if ((flags & 0x1000) != 0 || (flags & 16) != 0) bits += 1;
		if ((flags & 0x2000) != 0 || (flags & 64) != 0) bits += 2;
		if ((flags & 0x4000) != 0 || (flags & 4) != 0) bits += 4;
		if ((flags & 0x8000) != 0 || (flags & 256) != 0) bits += 8;
		if ((flags & 0x10000) != 0 || (flags & 32) != 0) bits += 16;
		if ((flags & 0x20000) != 0) bits += 32;
		if ((flags & 0x40000) != 0) bits += 64;
		return bits;
	}

	/**
	 * Losing focus mid-game with no pending action queue and no ending in progress drops back to
	 * the main menu. Held keys are cleared first so a key whose release was never delivered does
	 * not stay stuck.
	 */
	public final void hideNotify() {
		if (screenState == 5 && actionQueue == null && !gameEnding) {
			this.clearKeys();
			this.openMainMenu();
			return;
		}
		soundPlayer.stopPlayer();
	}

	public final void showNotify() {
	}

	/**
	 * screenState selects the per-frame handler. Values outside 0..25 draw nothing for that frame.
	 */
	private void runScreen(int pressed, int held, Graphics graphics) throws Exception {
		switch (screenState) {
		case 0:
			updateLoading(pressed, held, graphics);
			return;
		case 1:
			updateScreen1(pressed, held, graphics);
			return;
		case 2:
			updateScreen2(pressed, held, graphics);
			return;
		case 3:
			updateScreen3(pressed, held, graphics);
			return;
		case 4:
			updateScreen4(pressed, held, graphics);
			return;
		case 5:
			updateGameplay(pressed, held, graphics);
			return;
		case 6:
			updateScreen6(pressed, held, graphics);
			return;
		case 7:
			updateScreen7(pressed, held, graphics);
			return;
		case 8:
			updateScreen8(pressed, held, graphics);
			return;
		case 9:
			updateScreen9(pressed, held, graphics);
			return;
		case 10:
			updateScreen10(pressed, held, graphics);
			return;
		case 11:
			updateScreen11(pressed, held, graphics);
			return;
		case 12:
			updateScreen12(pressed, held, graphics);
			return;
		case 13:
			updateScreen13(pressed, held, graphics);
			return;
		case 14:
			updateScreen14(pressed, held, graphics);
			return;
		case 15:
			updateScreen15(pressed, held, graphics);
			return;
		case 16:
			updateScreen16(pressed, held, graphics);
			return;
		case 17:
			updateItemList(pressed, held, graphics);
			return;
		case 18:
			updateScreen18(pressed, held, graphics);
			return;
		case 19:
			updateScreen19(pressed, held, graphics);
			return;
		case 20:
			updateScreen20(pressed, held, graphics);
			return;
		case 21:
			updateScreen21(pressed, held, graphics);
			return;
		case 22:
			updateScreen22(pressed, held, graphics);
			return;
		case 23:
			updateScreen23(pressed, held, graphics);
			return;
		case 24:
			updateScreen24(pressed, held, graphics);
			return;
		case 25:
			updateScreen25(pressed, held, graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Wraps the loading text once here to the 240 px width rather than every frame. A null
	 * loadingText leaves labelStrings null, which makes drawLoading show its default label.
	 */
	private void openLoadingState(int target, boolean startingGame) {
		if (loadingText == null) {
			labelStrings = null;
		} else {
			labelStrings = wrapText(loadingText, 240, font);
		}
		loadTick = 0;
		loadStep = 0;
		loadTarget = target;
		this.startingGame = startingGame;
		// Setting state 0 last means the next frame runs the loader with the fields above already
		// set.
		screenState = 0;
	}

	private void updateLoading(int pressed, int held, Graphics graphics) throws Exception {
		this.handleLoadingInput(loadTarget);
		this.drawLoading(graphics);
	}

	/**
	 * Loader targets 1 and 4 differ only in the argument passed to onLoadStage0. Target 5
	 * continues a normal load unless a new game is starting, in which case the world map is
	 * released and migrateOldSave(true) runs instead. Other targets do nothing.
	 */
	private void handleLoadingInput(int target) throws Exception {
		switch (target) {
		case 1:
			this.onLoadStage0(0);
			return;
		case 4:
			this.onLoadStage0(-1);
			return;
		case 5:
			if (!this.startingGame) {
				this.onLoadStage2();
				return;
			}
			this.releaseWorldMap();
			this.migrateOldSave(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Drawing assumes a 240x320 screen. The bar width scales loadStep as a percentage: at 50 it
	 * fills 50 * 240 / 100 = 120 px.
	 */
	private void drawLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (labelStrings == null) {
			drawString(graphics, "加载中…", 120, 160 - font.getHeight(), 17, 16777215);
		}
		drawString(graphics, "" + loadStep + "%", 120, 312, 33, 16777215);
		graphics.setColor(16104960);
		graphics.fillRect(0, 314, loadStep * 240 / 100, 6);
		graphics.setColor(16739840);
		// Two 1 px lines at y 314 and 319 draw the lighter top and bottom edges over the 6 px bar.
		for (int i = 0; i < 2; i++) {
			graphics.fillRect(0, 314 + i * 5, loadStep * 240 / 100, 1);
		}
	}

	/**
	 * Resets cursor, paging and scroll so a list never opens at a position left over from an
	 * earlier list. listEntries is reused when it already exists.
	 */
	private void openItemList(boolean isConsumableShop, boolean craftMode, boolean freeMode) {
		this.isConsumableShop = isConsumableShop;
		this.craftMode = craftMode;
		this.freeMode = freeMode;
		containerMode = false;
		cursorRow = 0;
		pageStart = 0;
		listScroll = 0;
		if (listEntries == null) {
			listEntries = new Vector();
		} else {
			listEntries.removeAllElements();
		}
		// Craft mode pages directly over every recipe and leaves listEntries empty. The other
		// modes collect qualifying row indices as strings and page over those.
		if (this.craftMode) {
			pageCount = countPages(recipeTable.length, 1, 4);
		} else {
			if (this.isConsumableShop) {
				// In free mode, gear rows with column 2 at 50 or more are listed. Otherwise only
				// gear rows whose column 3 equals 1 are listed.
				if (this.freeMode) {
					for (int i = 0; i < gearTable.length; i++) {
						if (gearTable[i][2] >= 50) {
							listEntries.addElement(String.valueOf(i));
						}
					}
				} else {
					for (int i = 0; i < gearTable.length; i++) {
						if (gearTable[i][3] == 1) {
							listEntries.addElement(String.valueOf(i));
						}
					}
				}
			} else {
				for (int i = 0; i < itemTable.length; i++) {
					if (itemTable[i][3] == 1) {
						listEntries.addElement(String.valueOf(i));
					}
				}
			}
			// Paging uses 4 entries per page. An empty filter result still passes a size of 0 to
			// countPages.
			pageCount = countPages(listEntries.size(), 1, 4);
		}
		screenState = 17;
	}

	private void updateItemList(int pressed, int held, Graphics graphics) throws Exception {
		this.handleItemListKeys(pressed, held);
		this.tickItemList();
		this.drawItemList(graphics);
	}
}
