/*
 * Runs the whole game on one full-screen canvas. Each paint is one frame: it reads the latched key
 * masks, dispatches on screenState to a method that handles keys, updates and draws one screen,
 * then sleeps out a 70 ms slot and asks for the next repaint. Staged loaders fill the shared
 * tables, animations and images a step per frame while loadPercent drives the progress bar. The
 * field scene moves actors with collision, runs enemy AI and scripted dialog, and hands off to the
 * menu, shop, task, world-map and request screens by changing screenState. Saves and options go to
 * a record store, and network and payment replies come back through onResult and the record
 * listener callbacks.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * onResult receives the asynchronous login, gift, notice and payment replies. The RecordListener
 * callbacks finish each save that saveGame starts.
 */
public final class GameCanvas extends Canvas implements ResultListener, RecordListener {
	/**
	 * saveGame sets this to 1 after writing a record, and recordAdded or recordChanged resets it
	 * to 0. While it is 1, saveGame returns at once. This means a save requested on several frames
	 * in a row, as applyRequestResult does, is written only once.
	 */
	private int saveInProgress;
	/**
	 * saveGame's caller chooses this value and the record callbacks read it. 0 shows the saved
	 * notice, and 1 opens noticeInfo's download link and exits. 2, which the payment handler
	 * passes, matches no case, so that save ends without a message.
	 */
	private int afterSaveAction;
	public static Font font;
	/**
	 * Bit masks built by keyMask. keyState holds the keys seen down since the last frame,
	 * keyJustPressed holds presses not yet consumed, and keyReleased holds releases that will
	 * clear keyState after the next read.
	 */
	private int keyState;
	private int keyJustPressed;
	private int keyReleased;
	/**
	 * runScreen uses this to pick the handler for the frame. The open and enter methods set it,
	 * and setting it is the only way screens change.
	 */
	private int screenState;
	private Image[] logoImages;
	/**
	 * Counts painted logo frames. drawLogo moves on once the count passes 20.
	 */
	private int logoTimer;
	private String[] logoFiles = {"logo_CP.png"};
	private AnimationData cgResource;
	private AnimationCursor cgState;
	/**
	 * Cycles from 0 to 6 on the prompt screen. The prompt text is hidden on counts 5 and 6, so it
	 * shows on five frames out of every seven.
	 */
	private int promptBlinkCounter;
	/**
	 * The six positions match the cases of handleTitleMenuKey: new game, continue, settings, help,
	 * about and exit. paintListScreen also uses the selected entry as the title of the help or
	 * about page.
	 */
	private String[] mainMenuItems = {"\u65b0\u5efa\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9",
			"\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
	private int mainMenuIndex;
	/**
	 * Result of loadGame(true), taken when the title menu opens. When false, the continue entry is
	 * drawn grey and choosing it does nothing.
	 */
	private boolean hasSaveGame;
	private AnimationData[] titleAnimations;
	private AnimationCursor[] titleCursors;
	private boolean showingHelp;
	/**
	 * Start of the page that describeItem mode 9 builds. The same control list that mode 8 shows
	 * on its own is appended after it.
	 */
	private String helpText = "\u6e38\u620f\u7b80\u4ecb\uff1a\n\u5929\u7f61\u6c34\u6d52\u4f20\u662f\u4e00\u6b3e\u52a8\u4f5c\u89d2\u8272\u626e\u6f14\u6e38\u620f\uff0c\u73a9\u5bb6\u626e\u6f14\u6d6a\u5b50\u71d5\u9752\uff0c\u4e3a\u4e86\u6253\u5012\u9b54\u738b\u9ad8\u4fc5\u6551\u51fa\u7389\u9e92\u9e9f\u5362\u4fca\u4e49\u800c\u5c55\u5f00\u4e00\u7cfb\u5217\u5192\u9669\u3002\u968f\u7740\u5267\u60c5\u7684\u6df1\u5165\uff0c\u73a9\u5bb6\u5c06\u9010\u6b65\u5b66\u5230\u65b0\u7684\u80fd\u529b\uff0c\u7834\u89e3\u9ad8\u4fc5\u7528\u5996\u6cd5\u6bc1\u706d\u6881\u5c71\u7684\u9634\u8c0b\u3002\n\u64cd\u4f5c\u6307\u5357\uff1a\n";
	/**
	 * Start of the about page built by describeItem mode 10. Five characters of the version string
	 * and then contactText follow it.
	 */
	private String aboutText = "\u5929\u7f61\u6c34\u6d52\u4f20\n\u7248\u672c\u53f7\uff1a";
	private String contactText = "\n\u8054\u7cfb\u90ae\u7bb1\uff1a\nsupport@studio.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\n\u7248\u6743\u6240\u6709";
	/**
	 * Filled by loadScript. Element 0 of row 0 holds the end result. Every later row starts with
	 * the frame on which it fires, followed by opcodes and their operands, which runScript
	 * decodes.
	 */
	private short[][] scriptNodes;
	/**
	 * Dialog strings of the loaded script. An opcode 0 operand indexes both this array and
	 * scriptTextSpeakers.
	 */
	private String[] scriptTexts;
	/**
	 * Speaker code for each text. Values of 100 or more are full-screen cutscenes with an iAni
	 * animation, 0 to 99 index itemNames for a name banner, and -1 shows the fixed name in
	 * drawBanner.
	 */
	private byte[] scriptTextSpeakers;
	/**
	 * The next script row to run. setScriptId starts it at 1 because row 0 is the header.
	 */
	private int scriptNodeIndex;
	/**
	 * Frames counted since the script started. runScript fires the current row when this equals
	 * the row's first element, and a showing dialog holds the count still.
	 */
	private int scriptFrame;
	/**
	 * Id of the loaded script, or -1 when none is loaded. setScriptId skips the reload when asked
	 * for the same id.
	 */
	private int currentScriptId;
	/**
	 * Copied from row 0 when a script loads. The end opcode runs its follow-up actions only when
	 * this is 0.
	 */
	private int scriptEndResult;
	/**
	 * World coordinates of the screen's top-left corner, set by updateCamera. A world position
	 * minus these gives a screen position, as drawPathAnimation and the screen-wide hit test use
	 * them.
	 */
	public static short originX;
	public static short originY;
	/**
	 * The point the camera centres on. updateBattleLogic sets it to the player every frame, before
	 * any shake offset is added.
	 */
	private int cameraFocusX;
	private int cameraFocusY;
	/**
	 * Step counter shared by the staged loaders. Each loading frame runs the step for the current
	 * value and then increments it.
	 */
	private int loadStage;
	/**
	 * Progress that drawLoading shows, as a percentage of a 240 px bar. Each loader step adds its
	 * share, so the last step reaches 100.
	 */
	private int loadPercent;
	/**
	 * Optional text that openLoadingState wraps into labelStrings. When it is null, the loading
	 * screen shows its default message instead.
	 */
	private String loadingText;
	/**
	 * Which loader runLoadingStep drives: 1 is the first start, 4 is the way back to the title,
	 * and 5 enters the game or another map node.
	 */
	private int loadTarget;
	/**
	 * For target 5, true means a node change loaded in steps by loadMapNode(true), and false runs
	 * the full game start in runInitStage.
	 */
	private boolean startingGame;
	/**
	 * Wrapped text lines shared by most screens: descriptions, help pages, task texts and request
	 * messages. Each screen rebuilds it on entry or on every frame, so its content always belongs
	 * to the current screen.
	 */
	public Vector labelStrings = new Vector();
	/**
	 * Page total of the current list. It is at least 1 (see pageCount), and page keys wrap
	 * pageStart between 0 and pageCount - 1 times the page size.
	 */
	private int pageCount;
	/**
	 * Index of the first entry on the current page. Lists step it by 4, help and about pages by 9,
	 * the status page by 8 and dialogs by linesPerPage, so every screen resets it when it opens.
	 */
	private int pageStart;
	/**
	 * All display names. The other tables hold indices into it, mostly in column 0.
	 */
	private String[] itemNames;
	/**
	 * One row per enemy. An enemy's type id is 200 plus its row, which is why the boss triggers
	 * and kill checks subtract 200.
	 */
	private int[][] enemyTable;
	/**
	 * One row per map node: the minimum and maximum enemy count, then pairs of a cumulative roll
	 * threshold and an enemyTable row, which spawnEnemies reads.
	 */
	private int[][] encounterTable;
	private int[][] armorTable;
	/**
	 * One row per touched object type, made of pairs of a taskTable row and a script id.
	 * findTriggeredEvent runs the script of the first pair whose task is not done yet.
	 */
	private int[][] defaultScriptTable;
	private int[][] potionTable;
	private int[][] itemTable;
	/**
	 * One row per task. The columns read here are 0 name, 1 repeatable, 2 must-accept flag, 3
	 * minimum level, 4 giver object, 5 hand-in object, 6 offer script, 7 description, 8 completion
	 * script, 9 and 10 world cells, 11 prerequisite, 12 to 16 rewards, and 17 to 20 the goal.
	 */
	private int[][] taskTable;
	private int[][] weaponTable;
	/**
	 * Each row is a weaponTable row, a gold cost, then pairs of an itemTable row and a count.
	 * tryCraft, completeCraft and describeItem mode 6 all read it that way.
	 */
	private int[][] recipeTable;
	/**
	 * Public static tile map of the current node. loadMapNode reloads it in place instead of
	 * making a new one.
	 */
	public static TileMap map;
	/**
	 * Always a PlayerState created by initPlayer, and always in actors while a node is loaded. The
	 * code casts it freely on that basis.
	 */
	public Actor player;
	/**
	 * Scene objects built from the map's scene records. The last four are the exit sprites, which
	 * loadMapNode enables, removes or places the player beside.
	 */
	public Actor[] sceneSprites;
	/**
	 * One CenteredSprite for each layer-0 tile of value 1, rebuilt for every node.
	 */
	public Actor[] tileBlockers;
	/**
	 * Enemies of the current node or boss fight, or null when there are none. The guard placement
	 * and the ice attacks treat enemies[0] as the lead enemy.
	 */
	public Actor[] enemies;
	/**
	 * Everything that is moved, collided and drawn in the field: the player, the tile blockers,
	 * the scene sprites and the enemies.
	 */
	public Vector actors;
	/**
	 * Set to 1 for each taskTable row once that task is handed in. loadData sizes it, and it is
	 * saved with the game.
	 */
	private int[] taskDoneFlags;
	/**
	 * Goal counter for each task. Types 0 and 1 hold kills or items held, and types 2 and 3 hold
	 * the last object type or map id. acceptTask sets its start value.
	 */
	private int[] taskProgress;
	/**
	 * Rows listed by the task screen. These are task row numbers as strings, or the player's
	 * questList of (row, flag) pairs when the player's own tasks are shown.
	 */
	private Vector taskMenuEntries;
	private int taskCursor;
	/**
	 * The task being handed in, or -1. enterBattleScreen clears it, and findTriggeredEvent sets it
	 * when a completion script starts, so the script's end opens the reward screen.
	 */
	private int currentTaskIndex;
	private boolean showingOwnTasks;
	public static AnimationData[] menuAnimations;
	public static AnimationCursor[] menuCursors;
	public static String[] menuAnimationFiles;
	/**
	 * Index 2 holds every frame and cursor group the menu screens draw. Index 1 is the power
	 * attack and index 3 the level-up effect.
	 */
	public static AnimationData[] effectAnimations;
	public static AnimationCursor[] effectCursors;
	public static String[] effectAnimationFiles;
	/**
	 * The first four entries are trail segments and the last one is the full-screen sheet.
	 * bossIceStates holds their cursors in the same order.
	 */
	public AnimationData[] bossIces;
	public AnimationCursor[] bossIceStates;
	/**
	 * Static flags for the two ice attacks. updateAttack starts them, drawPathAnimation plays and
	 * ends them, and a screen-wide hit on the boss clears both.
	 */
	public static boolean fullIceActive;
	public static boolean iceTrailActive;
	/**
	 * Positions of the trail segments, one row for each entry of bossIces except the last.
	 */
	public int[][] iceTrailPositions;
	/**
	 * Frames since the trail started. drawPathAnimation adds a segment whenever this is a multiple
	 * of 7.
	 */
	public int iceTrailFrame;
	public int iceTrailCount;
	/**
	 * The trail segment whose hitboxes were built this frame. checkEnemyHits offsets the boss
	 * hitboxes by that segment's position.
	 */
	public int hitboxSegmentIndex;
	/**
	 * Loaded from imageFiles in the same order. It is null whenever no game is loaded.
	 */
	public static Image[] images;
	public static String[] imageFiles;
	/**
	 * typeId of the scene sprite the player is touching, or -1. detectEventHit sets it every
	 * frame, and the fire key and findTriggeredEvent read it.
	 */
	public int touchedObjectType;
	/**
	 * Index in actors of that sprite. rollRandomReward and the chest checks read it.
	 */
	private int touchedObjectIndex;
	/**
	 * True while a dialog page is shown. The battle key handler then only pages through the
	 * dialog.
	 */
	private boolean dialogShowing;
	/**
	 * Set when the last page is reached and the next script row is another dialog. Script frames
	 * then keep counting while the text stays up.
	 */
	private boolean dialogFinished;
	/**
	 * Wrapped lines of the current dialog text.
	 */
	private Vector dialogTextLines;
	/**
	 * Colour the current page starts with. highlightLines sets it from the first marker on the
	 * page.
	 */
	private int dialogTextColor;
	/**
	 * Number of lines started on the current page, counted from 1. The last of them is the line
	 * being typed out.
	 */
	private int revealedLineCount;
	/**
	 * Number of characters shown on the current line, counted from 1.
	 */
	private int revealedCharCount;
	/**
	 * Number of lines on the current page. The last page can hold fewer than linesPerPage.
	 */
	private int pageLineCount;
	private int dialogTextY;
	private int dialogSpeaker;
	/**
	 * 3 for speech boxes and 5 for cutscene text. startDialog sets it.
	 */
	private int linesPerPage;
	/**
	 * Cutscene animation of the current speaker. drawAnimation loads it, and it is released when
	 * the next dialog starts or the script ends.
	 */
	private AnimationData animation;
	private AnimationCursor animState;
	private Image[] worldMapImages;
	private String[] worldMapFiles = {"worldMap.png"};
	/**
	 * One flag per world-map cell, set to 1 once the cell is unlocked. It is saved with the game,
	 * and a new game unlocks cell 0.
	 */
	private int[] cellUnlockFlags = new int[12];
	// x, y and node index, three bytes per world map node
	private static byte[] nodeMarks;
	/**
	 * Title of the node map for each player stage, drawn by drawNodeMap.
	 */
	private String[] nodeNames = {null, null, null, "\u5c71\u524d\u5927\u9053", "\u98de\u4e91\u5cad", "\u72ec\u9f99\u5c97",
			"\u795d\u5bb6\u5e84", "\u7cae\u4ed3", "\u767b\u4e91\u5c71", "\u82b1\u77f3\u5cad", "\u796d\u5929\u53f0",
			null};
	/**
	 * World-map cells built by loadWorldMap, or null while the world map is not loaded.
	 */
	public WorldMapView[] cells;
	/**
	 * For each stage, the column and row of node 0 on the node map's 48 px grid. The entry is
	 * empty for stages that have no node map.
	 */
	private int[][] nodeOffsets = {new int[0], new int[0], new int[0], {2, 3}, {2, 3}, {2, 4}, {0, 2}, {3, 3}, {2, 3}, {2, 4},
			{2, 4}, new int[0]};
	/**
	 * Screen position of each node on the node map, filled by layoutNodes.
	 */
	private int[][] nodeMapPositions;
	/**
	 * Map id of the node that last finished loading. Several checks test it, such as the attack
	 * ban on maps 0 to 2 and the hotspot on map 39.
	 */
	private int loadedMapId;
	/**
	 * Map id that loadMapNode will load, taken from column 0 of the target node's adjacency row.
	 */
	private int targetMapId;
	/**
	 * The node the player came from, used to pick the exit the player enters by. -2 stands for the
	 * world map and matches a node's -2 exit slot.
	 */
	private int previousNodeIndex;
	/**
	 * The adjacencyTable row the player is in.
	 */
	private int currentNodeIndex;
	/**
	 * Rows of a map id and four neighbour node indices for the current stage, from
	 * getAdjacencyTable. -1 means no exit and -2 an exit to the world map.
	 */
	private byte[][] adjacencyTable;
	/**
	 * Pending one-line notices. drawMessages shows the first one for 21 frames. The field is
	 * static and is null while no game is loaded.
	 */
	private static Vector messageQueue;
	private int messageTimer;
	private int pauseMenuIndex;
	/**
	 * Frames of screen shake left. updateCamera counts it down, and updateBattleLogic jitters the
	 * camera on even values.
	 */
	private int shakeTimer;
	private int shakeAmplitude;
	/**
	 * The six positions match the cases of handlePauseMenuKey: resume, node map, double
	 * experience, settings, help and back to the title.
	 */
	private String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u8ff7\u5bab\u5730\u56fe", "\u53cc\u500d\u7ecf\u9a8c",
			"\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
	private SoundPlayer soundPlayer;
	private String currentMusicPath;
	/**
	 * Music files by use: 0 for the title and cutscenes, 1 for maps 0 to 2 and continued games, 2
	 * for other maps, 3 for bosses, 4 for game over and 5 for the intro.
	 */
	private String[] musicFiles = {"main.mid", "village.mid", "battle.mid", "boss.mid", "over.mid", "cg.mid"};
	/**
	 * The six positions match the cases of handleInventoryMenuKey: potions, materials, equipment,
	 * gifts, tasks and status.
	 */
	private String[] inventoryTabs = {"\u9053\u5177", "\u7d20\u6750", "\u88c5\u5907", "\u793c\u54c1", "\u4efb\u52a1",
			"\u72b6\u6001"};
	private int inventoryTab;
	/**
	 * Together with sellMode and buyMode, this picks one of the five list variants described at
	 * openShop. true lists potions and false lists materials.
	 */
	private boolean potionMode;
	private int inventoryCursor;
	/**
	 * Actions offered for an owned potion: use, set as the quick potion, and discard. Materials
	 * get only the last one.
	 */
	private String[] itemActions = {"\u4f7f\u7528", "\u88c5\u5907", "\u4e22\u5f03"};
	/**
	 * The highlighted row (0 to 3) of the weapon or armour shop list, or the equipment slot on the
	 * replace screen.
	 */
	private int cursorRow;
	private boolean sellMode;
	private boolean buyMode;
	private int itemActionIndex;
	/**
	 * 0 is the list, 1 the action menu for an owned entry, and 2 the quantity prompt.
	 */
	private int shopDialogMode;
	/**
	 * Quantity in the prompt. It is at least 1, and outside buying it wraps at the owned count.
	 */
	private int selectedQuantity;
	/**
	 * First description line that drawDescription shows. scrollList moves it by five lines at a
	 * time.
	 */
	private int listScroll;
	/**
	 * Rows of the item and gear lists, stored as strings. The shop lists hold table indices and
	 * the gear lists hold pair offsets.
	 */
	private Vector listEntries;
	private int gearListCursor;
	/**
	 * 0 to 3 pick the equipment slot being changed, 4 sells armour and 5 sells weapons.
	 */
	private int gearListMode;
	private boolean detailViewOpen;
	/**
	 * Weapon animation for the detail view, loaded by loadWeapon.
	 */
	private AnimationData popupAnimation;
	private String weaponFileName;
	private boolean isWeaponShop;
	private boolean craftMode;
	private boolean freeMode;
	/**
	 * Wrapped lines of the open popup, or null when there is none. While it is set, key handlers
	 * send keys to handleMenuAction and drawMenu draws the popup over the screen.
	 */
	private Vector actionQueue;
	private int popupButtonCount;
	private int popupTextX;
	private int popupTextY;
	private int menuTextAnchor;
	/**
	 * Id given to showMenu and read by handleMenuAction on confirm: 0 is the world-map prompt, 2
	 * accepts a task and 1 is a plain notice.
	 */
	private int lastRequestId;
	private int shopMenuCursor;
	private int subMenuId;
	/**
	 * Labels of the three shop submenus, matching the cases of handleSubMenuKey.
	 */
	private String[][] shopMenus = {{"\u8d2d\u4e70\u6b66\u5668", "\u6253\u9020\u6b66\u5668", "\u51fa\u552e\u6b66\u5668"},
			{"\u8d2d\u4e70\u9632\u5177", "\u51fa\u552e\u9632\u5177"},
			{"\u8d2d\u4e70\u836f\u54c1", "\u51fa\u552e\u836f\u54c1", "\u51fa\u552e\u7d20\u6750"}};
	/**
	 * Rows of a quest id, a map id and an enemy type id. Being on that map while holding the quest
	 * spawns the boss layout that spawnEnemies picks by the row's position.
	 */
	private int[][] bossTriggers = {{16, 82, 224}, {30, 59, 225}, {34, 61, 226}, {8, 16, 201}, {24, 51, 219}, {33, 61, 225}};
	public static int[][] guardRegions;
	/**
	 * x, y, width and height of the area on map 39 that checkExitTriggers watches.
	 */
	private int[] hotspotRect = {40, 125, 180, 70};
	/**
	 * True when the game was started from the continue entry. The init loader then reads the save
	 * instead of setting up a new game.
	 */
	private boolean continuingGame;
	/**
	 * Time of the last one-second tick of the timed effects.
	 */
	private long lastTickTime;
	private long timeSinceLastTick;
	/**
	 * Blink counters for up to three timed effects, indexed by the effect's group number in
	 * buffList.
	 */
	private int[] effectTimers = new int[3];
	private int slowBlinkThreshold;
	private int fastBlinkThreshold;
	private int inventoryRow;
	/**
	 * Gift returned by the last draw, info or use request. It is null until one arrives.
	 */
	private BookInfo currentGift = null;
	private InfoEntry noticeInfo = null;
	/**
	 * Gift entries (BookInfo) held in a Vector that giftManager was also given.
	 */
	private Vector inventory = new Vector();
	private GiftManager giftManager = new GiftManager(inventory);
	private GameInfoRequester infoRequester = new GameInfoRequester();
	private boolean showingGiftCover;
	/**
	 * Screen that the request screen goes back to.
	 */
	private int requestReturnScreen;
	/**
	 * Result code of the last request: -1 while waiting and 0 on success.
	 */
	private int requestState;
	/**
	 * Text shown on the request screen. It equals connectingText while the reply is still awaited.
	 */
	private String requestMessage;
	private static String connectingText;
	/**
	 * Which request the request screen made: 0 list update, 1 use gift, 2 draw, 3 gift info, 4
	 * info by gift kind, 5 notice.
	 */
	private int requestType;
	private AccountInfo userAccount = null;
	private AccountLoginScreen loginScreen = new AccountLoginScreen();
	private ItemInfo clientInfo = new ItemInfo();
	private SmsPayScreen smsSender = null;
	/**
	 * Payment items, one per product number that smsSender.begin receives: 0 revive, 1 double
	 * experience, 2 unlock, 3 and 4 gate tasks 16 and 26, and 5 a weapon. handleMessage reads back
	 * a command with the same numbering.
	 */
	public SmsProduct[] smsProducts;
	/**
	 * Set while a revive or unlock payment prompt is pending. While it is set, hideNotify does not
	 * open the pause menu.
	 */
	private boolean gameEnding;
	/**
	 * Pairs of a prompt and a product label, one pair for each entry of smsProducts.
	 * loadAnimations copies each odd entry into the matching product's label.
	 */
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
		// Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL. The same font
		// draws all text and also measures lines in wrapText.
		font = Font.getFont(0, 0, 8);
		menuAnimationFiles = new String[]{"menuM.dat"};
		// Index 1 is the power attack, index 2 the menu frames and cursors, and index 3 the
		// level-up effect.
		effectAnimationFiles = new String[]{"emote.dat", "heroPower.dat", "menuP.dat", "heroLevelup.dat"};
		// Loaded into images in this order and referred to by index: 4 and 5 are digit fonts, 7
		// item icons, 8 bars, 9 effect icons, 10 node-map tiles, 11 soft-key buttons and 12 the
		// HUD frame.
		imageFiles = new String[]{"num1.png", "num2.png", "num3.png", "num4.png", "num5.png", "num6.png", "num7.png",
				"itemIcon.png", "blood.png", "buff.png", "miniMaze.png", "button.png", "bar.png"};
		// Each triple gives x, y and the node index 0..11, matching the twelve slots of
		// cellUnlockFlags and nodeNames.
		nodeMarks = new byte[]{41, 45, 0, 49, 12, 1, 41, 9, 2, 49, 52, 3, 55, 20, 4, 31, 36, 5, 23, 28, 6, 15, 43, 7, 18, 69,
				8, 52, 64, 9, 34, 50, 10, 21, 58, 11};
		// x, y, width and height offsets from enemies[0]. Row 0 spans x -90 to -30 and is used by
		// the variant guard, and row 1 spans x 30 to 90. Both span y -10 to 50.
		guardRegions = new int[][]{{-90, -10, 60, 60}, {30, -10, 60, 60}};
		// Waiting text. The request screen compares requestMessage with it to tell whether a reply
		// has arrived.
		connectingText = "\u7f51\u7edc\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u5019\uff01";
	}

	/**
	 * The order matters. loadAnimations builds smsProducts before SmsPayScreen receives this
	 * canvas, and initNetwork reads the pay screen's total, so it runs after that screen exists.
	 * Loader target 1 then leads to the logo.
	 */
	public GameCanvas(GameMIDlet midlet) {
		setFullScreenMode(true);
		soundPlayer = new SoundPlayer();
		this.loadAnimations(midlet);
		smsSender = new SmsPayScreen(this);
		((Notifier) smsSender).listener = this;
		this.initNetwork();
		this.openLoadingState(1, false);
	}

	/**
	 * Calls the MIDlet's own destroyApp before telling the platform the MIDlet has ended.
	 */
	private static void exitApp() {
		GameMIDlet.instance.destroyApp(true);
		GameMIDlet.instance.notifyDestroyed();
	}

	/**
	 * The game loop lives entirely in paint. Each call reads the keys, runs the current screen,
	 * sleeps out the rest of a 70 ms slot and asks for the next repaint.
	 */
	public final void paint(Graphics graphics) {
		try {
			long nowMs = System.currentTimeMillis();
			graphics.setFont(font);
			// Held keys are read before the just-pressed set is taken. Both reads clear their
			// latches, so each frame sees a press exactly once.
			int keyState = this.takeKeyState();
			runScreen(this.takeJustPressed(), keyState, graphics);
			long elapsed;
			// keep roughly 70 ms per frame
			if ((elapsed = 70L - (System.currentTimeMillis() - nowMs)) > 0L) {
				// If the frame took 25 ms, the thread sleeps for 45 ms. A frame longer than 70 ms
				// skips the sleep and the next frame follows at once.
				Thread.sleep(elapsed);
			}
			this.repaint();
			return;
		} catch (Exception e) {
			// A failed frame still asks for the next one, so the loop goes on.
			e.printStackTrace();
			this.repaint();
			return;
		}
	}

	/**
	 * Keys with no mapping give mask 0 and are ignored. Clearing the key's pending release keeps
	 * it held when it is pressed again before the next frame.
	 */
	public final void keyPressed(int keyCode) {
		int mask = keyMask(keyCode);
		if (mask == 0) return;
		keyState |= mask;
		keyReleased &= ~mask;
		keyJustPressed |= mask;
	}

	/**
	 * Only marks the release. takeKeyState drops the key from keyState after returning it, so a
	 * press and release inside one frame still counts as held for that frame.
	 */
	public final void keyReleased(int keyCode) {
		int mask = keyMask(keyCode);
		if (mask == 0) return;
		keyReleased |= mask;
	}

	/**
	 * Returns the presses made since the last frame and clears them. Screens use this for menu
	 * steps and single actions.
	 */
	private int takeJustPressed() {
		int v = keyJustPressed;
		keyJustPressed = 0;
		return v;
	}

	/**
	 * Returns the held mask, including keys released since the last read, and then removes those
	 * keys.
	 */
	private int takeKeyState() {
		int v = keyState;
		keyState &= ~keyReleased;
		keyReleased = 0;
		return v;
	}

	/**
	 * Called before payment prompts take the display and when focus is lost, so no key stays
	 * latched when the canvas comes back.
	 */
	private final void clearKeys() {
		keyJustPressed = 0;
		keyState = 0;
		keyReleased = 0;
	}

	/**
	 * Digits, star and pound are tested before game actions. A digit the device also maps to a
	 * direction therefore reports its digit bit, and toActionBits merges the two later.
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
		if (keyCode == '9') return 0x200 | 0;
		if (keyCode == '#') return 0x800;
		if (keyCode == '*') return 0x400;
		// getGameAction values 2 LEFT, 5 RIGHT, 1 UP, 6 DOWN and 8 FIRE map to bits 0x1000 through
		// 0x10000.
		if (getGameAction(keyCode) == 2) return 0x1000;
		if (getGameAction(keyCode) == 5) return 0x2000;
		if (getGameAction(keyCode) == 1) return 0x4000;
		if (getGameAction(keyCode) == 6) return 0x8000;
		if (getGameAction(keyCode) == 8) return 0x10000;
		return 0;
	}

	// folds the direction keys and their number pad twins into compact bits
	private static int toActionBits(int keyBits) {
		int bits = 0;
		// Result bits: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft key (-6) and 64 right
		// soft key (-7). The number-pad twins are keys 4, 6, 2, 8 and 5. For example, key 2 gives
		// mask 0x4 and therefore action bit 4.
		if ((keyBits & 0x1000) != 0 || (keyBits & 16) != 0) bits += 1;
		if ((keyBits & 0x2000) != 0 || (keyBits & 64) != 0) bits += 2;
		if ((keyBits & 0x4000) != 0 || (keyBits & 4) != 0) bits += 4;
		if ((keyBits & 0x8000) != 0 || (keyBits & 256) != 0) bits += 8;
		if ((keyBits & 0x10000) != 0 || (keyBits & 32) != 0) bits += 16;
		if ((keyBits & 0x20000) != 0) bits += 32;
		if ((keyBits & 0x40000) != 0) bits += 64;
		return bits;
	}

	/**
	 * Losing focus mid-game with no pending action queue and no ending in progress drops back to
	 * the pause menu. Held keys are cleared first so a key whose release was never delivered does
	 * not stay stuck.
	 */
	public final void hideNotify() {
		if (screenState == 5 && actionQueue == null && !gameEnding) {
			this.clearKeys();
			this.openPauseMenu();
			return;
		}
		// On any other screen, losing focus only stops the music. Screens that loop music start it
		// again on their next frame.
		soundPlayer.stopPlayer();
	}

	public final void showNotify() {
	}

	private void runScreen(int pressed, int held, Graphics graphics) throws Exception {
		// Each case runs one frame of a screen: its keys, its update and its drawing. States
		// without a case do nothing.
		switch (screenState) {
		case 0:
			updateLoading(pressed, held, graphics);
			return;
		case 1:
			renderLogo(pressed, held, graphics);
			return;
		case 2:
			renderCgScreen(pressed, held, graphics);
			return;
		case 3:
			renderPressKeyPrompt(pressed, held, graphics);
			return;
		case 4:
			updateTitleMenu(pressed, held, graphics);
			return;
		case 5:
			tickBattleScreen(pressed, held, graphics);
			return;
		case 6:
			tickTaskScreen(pressed, held, graphics);
			return;
		case STATE_TASK_DETAIL:
			updateTaskDetail(pressed, held, graphics);
			return;
		case STATE_WORLD_MAP:
			updateWorldMap(pressed, held, graphics);
			return;
		case STATE_PAUSE_MENU:
			updatePauseMenu(pressed, held, graphics);
			return;
		case STATE_SOUND_SETTINGS:
			updateSoundSettings(pressed, held, graphics);
			return;
		case STATE_HELP_LIST:
			updateHelpList(pressed, held, graphics);
			return;
		case 12:
			updateInventoryMenu(pressed, held, graphics);
			return;
		case 13:
			updateShop(pressed, held, graphics);
			return;
		case 14:
			updateReplace(pressed, held, graphics);
			return;
		case 15:
			updateStatusPage(pressed, held, graphics);
			return;
		case 16:
			updateGearList(pressed, held, graphics);
			return;
		case 17:
			updateItemList(pressed, held, graphics);
			return;
		case 18:
			renderOptions(pressed, held, graphics);
			return;
		case 19:
			tickListScreen(pressed, held, graphics);
			return;
		case STATE_SUBMENU:
			updateSubMenu(pressed, held, graphics);
			return;
		case STATE_NODE_MAP:
			updateNodeMap(pressed, held, graphics);
			return;
		case 22:
			updateInventoryScreen(pressed, held, graphics);
			return;
		case 23:
			updateRequestScreen(pressed, held, graphics);
			return;
		case 24:
			updateGiftScreen(pressed, held, graphics);
			return;
		case 25:
			updateAnimationScreen(pressed, held, graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the loader, and the loading screen runs from the next frame. Callers set
	 * continuingGame or the map target first, because the loader steps read them.
	 */
	private void openLoadingState(int target, boolean startingGame) {
		if (loadingText == null) {
			labelStrings = null;
		} else {
			// Wrapped to the 240 px screen width.
			labelStrings = wrapText(loadingText, 240, font);
		}
		loadStage = 0;
		loadPercent = 0;
		loadTarget = target;
		this.startingGame = startingGame;
		screenState = 0;
	}

	/**
	 * Runs one loader step per frame before drawing the bar, so the bar moves between steps and a
	 * long load never blocks a single frame.
	 */
	private void updateLoading(int pressed, int held, Graphics graphics) throws Exception {
		this.runLoadingStep(loadTarget);
		this.drawLoading(graphics);
	}

	/**
	 * Loader targets 1 and 4 differ only in the argument passed to runLoadStage. Target 5
	 * continues a normal load unless a new game is starting, in which case the world map is
	 * released and loadMapNode(true) runs instead. Other targets do nothing.
	 */
	private void runLoadingStep(int target) throws Exception {
		switch (target) {
		case 1:
			this.runLoadStage(0);
			return;
		case 4:
			this.runLoadStage(-1);
			return;
		case 5:
			if (!this.startingGame) {
				this.runInitStage();
				return;
			}
			this.releaseWorldMap();
			this.loadMapNode(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Drawing assumes a 240x320 screen. The bar width scales loadPercent as a percentage: at 50 it
	 * fills 50 * 240 / 100 = 120 px.
	 */
	private void drawLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (labelStrings == null) {
			// Default message, centred one text line above the middle of the screen, shown when no
			// loading text was given.
			drawString(graphics, "加载中…", 120, 160 - font.getHeight(), 17, 16777215);
		}
		drawString(graphics, "" + loadPercent + "%", 120, 312, 33, 16777215);
		graphics.setColor(16104960);
		graphics.fillRect(0, 314, loadPercent * 240 / 100, 6);
		graphics.setColor(16739840);
		// Two 1 px lines in a brighter colour over the 6 px bar, at y 314 and y 319.
		for (int i = 0; i < 2; i++) {
			graphics.fillRect(0, 314 + i * 5, loadPercent * 240 / 100, 1);
		}
	}

	/**
	 * Sets up the weapon or armour list. Craft mode pages straight over recipeTable, while the
	 * other modes first collect the matching table rows into listEntries. Cursor, page and scroll
	 * are reset so no index from the previous list survives.
	 */
	private void openItemList(boolean isWeaponShop, boolean craftMode, boolean freeMode) {
		this.isWeaponShop = isWeaponShop;
		this.craftMode = craftMode;
		this.freeMode = freeMode;
		detailViewOpen = false;
		cursorRow = 0;
		pageStart = 0;
		listScroll = 0;
		if (listEntries == null) {
			listEntries = new Vector();
		} else {
			listEntries.removeAllElements();
		}
		if (this.craftMode) {
			pageCount = pageCount(recipeTable.length, 1, 4);
		} else {
			if (this.isWeaponShop) {
				if (this.freeMode) {
					// The paid list offers weapons whose column 2, the required level shown by
					// describeItem, is 50 or more.
					for (int i = 0; i < weaponTable.length; i++) {
						if (weaponTable[i][2] >= 50) {
							listEntries.addElement(String.valueOf(i));
						}
					}
				} else {
					// Ordinary shops list the rows whose column 3 is 1.
					for (int i = 0; i < weaponTable.length; i++) {
						if (weaponTable[i][3] == 1) {
							listEntries.addElement(String.valueOf(i));
						}
					}
				}
			} else {
				for (int i = 0; i < armorTable.length; i++) {
					if (armorTable[i][3] == 1) {
						listEntries.addElement(String.valueOf(i));
					}
				}
			}
			// Paging uses 4 entries per page. An empty filter result still passes a size of 0 to
			// pageCount.
			pageCount = pageCount(listEntries.size(), 1, 4);
		}
		screenState = 17;
	}

	/**
	 * Keys come first, then the description for the new cursor position, then the drawing.
	 */
	private void updateItemList(int pressed, int held, Graphics graphics) throws Exception {
		this.handleItemListKey(pressed, held);
		this.refreshItemList();
		this.drawShop(graphics);
	}

	// The game's main canvas. It holds the key handling and drawing for the shops,
	// the craft and weapon helpers, the load stages and the release of loaded resources.

	private void handleItemListKey(int pressedKeys, int heldKeys) throws Exception {
		// While a popup is open, it takes every key until it is dismissed.
		if (this.actionQueue != null) {
			handleMenuAction(pressedKeys);
			return;
		}
		// In the list, up and down move within the four rows, left and right turn pages, and the
		// right soft key leaves. The left soft key buys or crafts. Fire opens the detail view for
		// weapons and buys for armour.
		if (!this.detailViewOpen) {
			if ((toActionBits(pressedKeys) & 4) != 0) {
				this.cursorRow--;
				if (this.cursorRow < 0) {
					this.cursorRow = 3;
				}
				this.listScroll = 0;
			} else if ((toActionBits(pressedKeys) & 8) != 0) {
				this.cursorRow++;
				if (this.cursorRow >= 4) {
					this.cursorRow = 0;
				}
				this.listScroll = 0;
			} else if ((toActionBits(pressedKeys) & 1) != 0) {
				// Paging left from the first page wraps to the last: with pageCount 3, pageStart
				// becomes 8.
				this.pageStart -= 4;
				if (this.pageStart < 0) {
					this.pageStart = (this.pageCount - 1) * 4;
				}
				this.cursorRow = 0;
				this.listScroll = 0;
			} else if ((toActionBits(pressedKeys) & 2) != 0) {
				// Paging right past the last page wraps back to 0.
				this.pageStart += 4;
				if (this.pageStart > (this.pageCount - 1) * 4) {
					this.pageStart = 0;
				}
				this.cursorRow = 0;
				this.listScroll = 0;
			} else if ((toActionBits(pressedKeys) & 64) != 0) {
				// The paid list was opened from a touched object, so leaving it returns to the
				// field. The other lists return to their shop submenu.
				if (this.isWeaponShop) {
					if (this.freeMode)
						enterBattleScreen();
					else
						openSubMenu(0);
				} else
					openSubMenu(1);
			} else if ((toActionBits(pressedKeys) & 32) != 0) {
				if (this.isWeaponShop) {
					if (this.craftMode) {
						// In craft mode, rows index recipeTable directly. In the other modes,
						// rows index listEntries, whose elements are table indices stored as
						// strings.
						if (this.pageStart + this.cursorRow < this.recipeTable.length)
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
								// the recipe row is a enemyTable row, and column 0 of that row is
								// an itemNames index.
								showMenu("打造成功！\n获得"
										+ this.itemNames[this.weaponTable[this.recipeTable[this.pageStart
												+ this.cursorRow][0]][0]], 1,
										1, 120, 125, 17);
								break;
							}
					} else if (this.freeMode) {
						if (this.pageStart + this.cursorRow < this.listEntries
								.size()) {
							int ti = Integer.parseInt(this.listEntries
									.elementAt(this.pageStart + this.cursorRow)
									.toString());
							// Product 5's label is set to the weapon name before the payment
							// starts. On success, handleMessage grants the entry at the current
							// pageStart plus cursorRow, so the list must still be open with the
							// same cursor.
							smsProducts[5].label = itemNames[weaponTable[ti][0]];
							clearKeys();
							this.smsSender.begin(GameMIDlet.instance, "是否想要获得"
									+ this.itemNames[this.weaponTable[ti][0]], 5);
						}
					} else if (this.pageStart + this.cursorRow < this.listEntries
							.size()) {
						int ti = Integer.parseInt(this.listEntries
								.elementAt(this.pageStart + this.cursorRow)
								.toString());
						// Column 1 of a weaponTable row is the price in game money. It is checked
						// here and charged by purchaseWeapon.
						if (!((PlayerState) this.player).canAfford(this.weaponTable[ti][1]))
							showMenu("金钱不足！", 1, 1, 120, 140, 17);
						else {
							((PlayerState) this.player).purchaseWeapon(ti,
									this.weaponTable, false);
							showMenu("购买成功！", 1, 1, 120, 140, 17);
						}
					}
				} else if (this.pageStart + this.cursorRow < this.listEntries
						.size()) {
					int ti = Integer.parseInt(this.listEntries.elementAt(
							this.pageStart + this.cursorRow).toString());
					if (!((PlayerState) this.player).canAfford(this.armorTable[ti][1]))
						showMenu("金钱不足！", 1, 1, 120, 140, 17);
					else {
						((PlayerState) this.player).purchaseArmor(ti,
								this.armorTable);
						showMenu("购买成功！", 1, 1, 120, 140, 17);
					}
				}
			} else if ((toActionBits(pressedKeys) & 16) != 0)
				if (this.isWeaponShop) {
					if (this.craftMode) {
						if (this.pageStart + this.cursorRow < this.recipeTable.length) {
							this.detailViewOpen = true;
							// loadWeapon returns null if the file fails to load. drawShop checks
							// popupAnimation for null before drawing it.
							this.popupAnimation = loadWeapon(this.recipeTable[this.pageStart
									+ this.cursorRow][0]);
							this.labelStrings = describeItem(2,
									this.recipeTable[this.pageStart
											+ this.cursorRow][0], 170);
						}
					} else if (this.pageStart + this.cursorRow < this.listEntries
							.size()) {
						this.detailViewOpen = true;
						int ti = Integer.parseInt(this.listEntries.elementAt(
								this.pageStart + this.cursorRow).toString());
						this.popupAnimation = loadWeapon(ti);
						this.labelStrings = describeItem(2, ti, 170);
					}
				} else if (this.pageStart + this.cursorRow < this.listEntries
						.size()) {
					int ti = Integer.parseInt(this.listEntries.elementAt(
							this.pageStart + this.cursorRow).toString());
					if (!((PlayerState) this.player).canAfford(this.armorTable[ti][1]))
						showMenu("金钱不足！", 1, 1, 120, 140, 17);
					else {
						((PlayerState) this.player).purchaseArmor(ti,
								this.armorTable);
						showMenu("购买成功！", 1, 1, 120, 140, 17);
					}
				}
		} else if ((toActionBits(pressedKeys) & 64) != 0) {
			// The weapon file is released before the detail view closes. weaponFileName still holds
			// the name of the last one loaded, so the matching animation is removed.
			removeWeaponFile();
			this.detailViewOpen = false;
			this.labelStrings = null;
		} else
			scrollList(pressedKeys, this.labelStrings, 5);

	}

	/**
	 * Rebuilds the description of the highlighted row. In buy mode with craftMode off, and in
	 * craft mode while the detail view is open, labelStrings is left unchanged.
	 */
	private void refreshItemList() {
		if (!this.isWeaponShop) {
			if (this.pageStart + this.cursorRow >= this.listEntries.size())
				this.labelStrings = null;
			else
				this.labelStrings = describeItem(3, Integer
						.parseInt(this.listEntries.elementAt(
								this.pageStart + this.cursorRow).toString()),
						170);
		} else if (this.craftMode && !this.detailViewOpen) {
			if (this.pageStart + this.cursorRow >= this.recipeTable.length)
				this.labelStrings = null;
			else
				this.labelStrings = describeItem(6, this.pageStart + this.cursorRow,
						170);
		}
	}

	/**
	 * Frame group 15 is the weapon shop and group 5 the armour shop. The cursor (group 6) and the
	 * row text step 31 px per row from y 44.
	 */
	private void drawShop(Graphics g) {
		g.setColor(1448503);
		g.fillRect(0, 0, 240, 320);
		if (!this.detailViewOpen) {
			effectAnimations[2].drawGroup(g, 120, 160, false, false,
					this.isWeaponShop ? 15 : 5);
			effectAnimations[2].drawGroup(g, 120, 160 + this.cursorRow * 31,
					false, false, 6);
			// Index 9 of stats is the player's money. The same value is charged in
			// completeCraft.
			drawImageText(g, images[4], "0123456789-", String
					.valueOf(this.player.stats[9]), 124, 17, 0, 1);
			// Page counter drawn as current/total in the slash font, centred at x 182.
			drawImageText(g, images[5],
					"0123456789/",
					String.valueOf(this.pageStart / 4 + 1 + "/"
							+ this.pageCount), 182, 18, 0, 2);
			if (this.isWeaponShop) {
				if (this.craftMode) {
					for (int i = this.pageStart; i < this.pageStart + 4; i++)
						if (i < this.recipeTable.length) {
							int recipeIdx = this.recipeTable[i][0];
							drawString(
									g,
									this.itemNames[this.weaponTable[recipeIdx][0]],
									120, 44 + (i - this.pageStart) * 31, 17,
									16777215);
						}
					// Description area: five lines starting at (40, 171), 20 px apart, scrolled by
					// listScroll.
					drawDescription(g, this.labelStrings, 5, 40, 171, 20, 6);
					drawPairedString(g, "打造", "返回", 28, 314, 184,
							16777215);
				} else {
					for (int i = this.pageStart; i < this.pageStart + 4; i++)
						if (i < this.listEntries.size()) {
							int weaponIndex = Integer.parseInt(this.listEntries
									.elementAt(i).toString());
							drawString(g,
									this.itemNames[this.weaponTable[weaponIndex][0]], 120,
									44 + (i - this.pageStart) * 31, 17,
									16777215);
						}
					if (this.pageStart + this.cursorRow < this.listEntries
							.size())
						if (this.freeMode)
							drawString(g, "价格：2元", 120, 210, 17,
									16777215);
						else
							drawString(
									g,
									"价格："
											+ this.weaponTable[Integer
													.parseInt(this.listEntries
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
					if (i < this.listEntries.size()) {
						int armorIndex = Integer.parseInt(this.listEntries
								.elementAt(i).toString());
						drawString(g,
								this.itemNames[this.armorTable[armorIndex][0]], 120,
								44 + (i - this.pageStart) * 31, 17, 16777215);
					}
				drawDescription(g, this.labelStrings, 5, 40, 171, 20, 3);
				drawPairedString(g, "购买", "返回", 28, 314, 184,
						16777215);
			}
			// The middle label marks fire as the view key in the weapon lists.
			if (this.isWeaponShop)
				drawString(g, "查看", 120, 314, 33, 16777215);
		} else {
			// Detail view: frame group 16, the weapon animation's second-to-last group at (120,
			// 105), the name above it and the description below.
			effectAnimations[2].drawGroup(g, 120, 160, false, false, 16);
			if (this.popupAnimation != null)
				this.popupAnimation.drawGroup(g, 120, 105, false, false,
						this.popupAnimation.partTable.length - 2);
			drawString(
					g,
					this.craftMode ? this.itemNames[this.weaponTable[this.recipeTable[this.pageStart
							+ this.cursorRow][0]][0]]
							: this.itemNames[this.weaponTable[Integer
									.parseInt(this.listEntries.elementAt(
											this.pageStart + this.cursorRow)
											.toString())][0]], 120, 55, 33,
					16777215);
			drawDescription(g, this.labelStrings, 5, 40, 171, 20, 2);
			drawPairedString(g, null, "返回", 28, 314, 184, 16777215);
		}
		// The popup is drawn last so it covers the list.
		drawMenu(g);
	}

	/**
	 * Remembers the file name in weaponFileName so removeWeaponFile can release the same map later.
	 * Any load failure is swallowed and returns null.
	 */
	private AnimationData loadWeapon(int weaponIndex) {
		try {
			this.weaponFileName = "weapon" + weaponIndex + ".dat";
			this.popupAnimation = ResourceCache.loadAnimation("/a/" + this.weaponFileName);
			return this.popupAnimation;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Pairs with loadWeapon through weaponFileName, so the path removed is the one most recently
	 * loaded.
	 */
	private void removeWeaponFile() {
		ResourceCache.removeAnimation("/a/" + this.weaponFileName);
	}

	// Returns 0 when money is short, 1 when materials are short, 2 on success.
	private int tryCraft(int id) {
		if (!((PlayerState) this.player).canAfford(this.recipeTable[id][1]))
			return 0;
		// A two-column row needs only gold. Example: the row {3, 500, 7, 2} needs 500 gold and two
		// of item 7, and yields weapon row 3.
		if (this.recipeTable[id].length == 2) {
			completeCraft(id);
			return 2;
		}
		// Every (item, count) pair is checked before anything is spent, so a failed check leaves
		// the player unchanged.
		for (int i = 2; i < this.recipeTable[id].length; i += 2)
			if (!((PlayerState) this.player).hasEnough(
					this.recipeTable[id][i],
					this.recipeTable[id][i + 1])) {
				return 1;
			}
		completeCraft(id);
		return 2;
	}

	/**
	 * Spends without checking anything. Its callers here run it only after tryCraft's checks have
	 * passed.
	 */
	private void completeCraft(int id) {
		this.player.stats[9] -= this.recipeTable[id][1];
		if (this.recipeTable[id].length > 2)
			for (int i = 2; i < this.recipeTable[id].length; i += 2)
				((PlayerState) this.player).consumeItem(this.recipeTable[id][i],
						this.recipeTable[id][i + 1]);
		((PlayerState) this.player).addWeapon(this.recipeTable[id][0], 1);
	}

	// Runs one loading step per call and advances the progress value.
	private void runLoadStage(int scriptId) throws Exception {
		// Stage 0 frees any game left from an earlier session. Returning to the title unloads the
		// map and tables this way.
		if (this.loadStage == 0) {
			releaseResources();
			this.loadPercent = 20;
			this.loadStage++;
		} else if (this.loadStage == 1) {
			menuAnimations = new AnimationData[this.menuAnimationFiles.length];
			menuCursors = new AnimationCursor[this.menuAnimationFiles.length];
			for (int i = 0; i < menuAnimations.length; i++) {
				menuAnimations[i] = ResourceCache.loadAnimation("/a/"
						+ this.menuAnimationFiles[i]);
				menuCursors[i] = new AnimationCursor();
			}
			this.loadPercent += 20;
			this.loadStage++;
		} else if (this.loadStage == 2) {
			// With no options record, sound defaults to on and that default is written at once.
			if (!loadOptions()) {
				this.soundPlayer.enabled = true;
				saveOptions();
			}
			this.loadPercent += 20;
			this.loadStage++;
		} else if (this.loadStage == 3) {
			this.loadPercent += 20;
			this.loadStage++;
		} else if (this.loadStage == 4) {
			this.loadPercent += 20;
			this.loadStage++;
		} else {
			// Target 1 passes 0 and so loads script 0. Target 4 passes -1 and keeps the current
			// script.
			if (scriptId >= 0)
				setScriptId(scriptId);
			// Both targets change screenState here, which ends the loader.
			switch (this.loadTarget) {
			case 1:
				loadLogoImages();
				break;
			case 4:
				openTitleMenu();
			}
			// The intro and title resources are only loaded while they are null, so later trips to
			// the title reuse them until releaseTitleResources clears them.
			if (this.cgResource == null) {
				this.cgResource = ResourceCache.loadAnimation("/a/cg.dat");
				this.cgState = new AnimationCursor();
			}
			if (this.titleAnimations == null) {
				this.titleAnimations = new AnimationData[2];
				this.titleCursors = new AnimationCursor[this.titleAnimations.length];
				for (int i = 0; i < this.titleAnimations.length; i++) {
					// Both entries load the same path. releaseTitleResources removes that path once per
					// entry.
					this.titleAnimations[i] = ResourceCache
							.loadAnimation("/a/arr.dat");
					this.titleCursors[i] = new AnimationCursor();
				}
			}
		}
	}

	// Runs one step of the game start per call and advances the progress value.
	private void runInitStage() throws Exception {
		if (this.loadStage == 0) {
			// The title resources are freed first, before any game data loads.
			releaseTitleResources();
			GameCanvas.messageQueue = new Vector();
			this.actors = new Vector();
			this.messageTimer = 20;
			this.loadPercent = 20;
			this.loadStage++;
		} else if (this.loadStage == 1) {
			// Progress runs 20, 40, 60, 80 and 100 over stages 0 to 4. Stage 5 adds nothing.
			loadData();
			this.loadPercent += 20;
			this.loadStage++;
		} else if (this.loadStage == 2) {
			// initPlayer has to run after loadData, and loadGame after initPlayer, because the
			// save is read into the new player and into arrays that loadData sizes from the
			// tables.
			initPlayer();
			if (this.continuingGame)
				loadGame(false);
			else
				markFirstUnlocked();
			this.loadPercent += 20;
			this.loadStage++;
		} else if (this.loadStage == 3) {
			// The adjacency table depends on the player's stage, which the save may have just set.
			this.adjacencyTable = getAdjacencyTable();
			this.currentNodeIndex = 0;
			this.previousNodeIndex = -2;
			this.targetMapId = this.adjacencyTable[this.currentNodeIndex][0];
			// The first map loads in a single call. Its music choice is replaced in the final
			// stage.
			loadMapNode(false);
			this.loadPercent += 20;
			this.loadStage++;
		} else if (this.loadStage == 4) {
			// HUD images, in the order of imageFiles.
			GameCanvas.images = new Image[this.imageFiles.length];
			for (int i = 0; i < GameCanvas.images.length; i++)
				GameCanvas.images[i] = ResourceCache.loadImage("/"
						+ this.imageFiles[i]);
			this.loadPercent += 20;
			this.loadStage++;
		} else if (this.loadStage == 5) {
			// loadStage is advanced before the loads. If a loadAnimation throws, the next call goes on to
			// the final stage with the sprite arrays partly filled.
			this.loadStage++;
			GameCanvas.effectAnimations = new AnimationData[effectAnimationFiles.length];
			effectCursors = new AnimationCursor[effectAnimationFiles.length];
			for (int i = 0; i < effectAnimations.length; i++) {
				GameCanvas.effectAnimations[i] = ResourceCache.loadAnimation("/a/"
						+ effectAnimationFiles[i]);
				effectCursors[i] = new AnimationCursor();
			}
			this.touchedObjectType = -1;
		} else {
			// Script state is cleared here, so the setScriptId call in this stage always loads.
			this.scriptNodes = null;
			this.currentScriptId = -1;
			if (!this.continuingGame) {
				// A new game starts script 122 on the cutscene screen. A continued game goes
				// straight to the field with the village track.
				this.soundPlayer.setResource("/s/" + this.musicFiles[0]);
				setScriptId(122);
				enterAnimation();
			} else {
				this.soundPlayer.setResource("/s/" + this.musicFiles[1]);
				switch (this.loadTarget) {
				case 5:
					enterBattleScreen();
					break;

				}
			}
		}
	}

	/**
	 * Mirrors runLoadStage. Each loaded path is removed from ResourceCache and each animation's
	 * images are released. The fields are then nulled so the null checks there load them again
	 * next time.
	 */
	private void releaseTitleResources() {
		if (menuAnimations != null) {
			for (int index = 0; index < menuAnimations.length; index++) {
				ResourceCache.removeAnimation("/a/" + this.menuAnimationFiles[index]);
				menuAnimations[index].releaseImages();
			}
			menuAnimations = null;
			menuCursors = null;
		}
		if (this.cgResource != null) {
			ResourceCache.removeAnimation("/a/cg.dat");
			this.cgResource.releaseImages();
			this.cgResource = null;
			this.cgState = null;
		}
		if (this.titleAnimations != null) {
			for (int i = 0; i < this.titleAnimations.length; i++) {
				ResourceCache.removeAnimation("/a/arr.dat");
				this.titleAnimations[i].releaseImages();
			}
			this.titleAnimations = null;
			this.titleCursors = null;
		}
	}

	/**
	 * Frees the field scene and every game table. After this, nothing may read the tables, the
	 * player lists or messageQueue until runInitStage rebuilds them. The title loader calls this
	 * in stage 0.
	 */
	private void releaseResources() {
		if (GameCanvas.map != null) {
			GameCanvas.map.unload();
		}
		if (this.actors != null) {
			this.actors.removeAllElements();
		}
		if (this.sceneSprites != null) {
			for (int index = 0; index < this.sceneSprites.length; index++) {
				((SceneSprite) this.sceneSprites[index]).unload();
			}
			this.sceneSprites = null;
		}
		if (this.tileBlockers != null) {
			this.tileBlockers = null;
		}
		if (this.enemies != null) {
			for (int index = 0; index < this.enemies.length; index++) {
				((Enemy) this.enemies[index]).unload();
			}
			this.enemies = null;
		}
		if (GameCanvas.images != null) {
			for (int index = 0; index < GameCanvas.images.length; index++) {
				ResourceCache.removeImage("/" + this.imageFiles[index]);
			}
			GameCanvas.images = null;
		}
		if (GameCanvas.effectAnimations != null) {
			for (int i = 0; i < effectAnimations.length; i++) {
				ResourceCache.removeAnimation("/a/" + effectAnimationFiles[i]);
				GameCanvas.effectAnimations[i].releaseImages();
			}
			GameCanvas.effectAnimations = null;
			effectCursors = null;
		}
		GameCanvas.messageQueue = null;
		this.itemNames = null;
		this.enemyTable = null;
		this.encounterTable = null;
		this.armorTable = null;
		this.defaultScriptTable = null;
		this.potionTable = null;
		this.itemTable = null;
		this.taskTable = null;
		this.weaponTable = null;
		this.recipeTable = null;
		this.taskDoneFlags = null;
		this.taskProgress = null;
		this.adjacencyTable = null;
	}

  /**
   * Unloads the current node and loads node targetMapId: the tile map, music, spawn markers,
   * access sprites, enemies and player placement. inSteps=true spreads the work over several
   * calls, and false does everything in one call. The steps must keep this order, because
   * placement reads enemies and enemies that the earlier steps create.
   */
  private void loadMapNode(boolean inSteps) throws Exception {
    // The player's state is reset on every call, including each step of the stepped load.
    player.state = 0;
    // load in steps, one step per call
    if (inSteps) {
      // Progress after each step is 5, 15, 30, 40, 55, 65, 80, 90, and finally 100 on the ninth
      // call, which also switches to the field.
      if (loadStage == 0) {
        if (map != null) {
          map.unload();
        }

        loadPercent = 5;
        loadStage++;
      } else if (loadStage == 1) {
        if (actors != null) {
          actors.removeAllElements();
          // The player stays as the only actor, so every object the later steps add comes after
          // it.
          actors.addElement(player);
        }

        loadPercent += 10;
        loadStage++;
      } else if (loadStage == 2) {
        if (sceneSprites != null) {
          for (int idx = 0; idx < sceneSprites.length; idx++) {
            ((SceneSprite) sceneSprites[idx]).unload();
          }
          sceneSprites = null;
        }

        if (tileBlockers != null) {
          tileBlockers = null;
        }

        loadPercent += 15;
        loadStage++;
      } else if (loadStage == 3) {
        if (enemies != null) {
          for (int idx = 0; idx < enemies.length; idx++) {
            ((Enemy) enemies[idx]).unload();
          }
          enemies = null;
        }

        loadPercent += 10;
        loadStage++;
      } else if (loadStage == 4) {
        if (map == null) {
          map = new TileMap();
        }
        map.load((targetMapId) + ".m");

        // Maps 0 to 2 get the village track and every other map gets the battle track.
        if (targetMapId <= 2) {
          currentMusicPath = "/s/" + musicFiles[1];
        } else {
          currentMusicPath = "/s/" + musicFiles[2];
        }

        loadPercent += 15;
        loadStage++;
      } else if (loadStage == 5) {
        loadMapObjects();

        loadPercent += 10;
        loadStage++;
      } else if (loadStage == 6) {
        spawnEnemies(targetMapId);

        loadPercent += 15;
        loadStage++;
      } else if (loadStage == 7) {
        // which access points stay
        boolean hideAccessPoints = false;
        {
          // Only the first bossTriggers row whose map matches is examined. Rows 0, 1, 2 and 5
          // remove every exit while their quest is held, so the node has no way out. Rows 3 and 4
          // leave the exits as usual.
          for (int idx0 = 0; idx0 < bossTriggers.length; idx0++) {
            if (bossTriggers[idx0][1] == targetMapId) {
              // questList holds (id, value) pairs, so the loop body's extra increment plus the
              // loop's own step the index by two. Only even indices are read as ids.
              for (int idx1 = 0; idx1 < ((PlayerState) player).questList.
                   size(); idx1++) {
                if (Integer.parseInt(((PlayerState) player).questList.
                                     elementAt(idx1).toString()) ==
                    bossTriggers[idx0][0]) {
                  if (idx0 < 3 || idx0 == 5) {
                    hideAccessPoints = true;
                    break;
                  }
                }
                idx1++;
              }
              break;
            }
          }

          // Id 20 is read together with the value that follows it. A value of "0" combined with
          // taskTable[20][18] equal to this node hides the four access sprites.
          for (int idx = 0; idx < ((PlayerState) player).questList.size(); idx++) {
            if (Integer.parseInt(((PlayerState) player).questList.elementAt(
                idx).
                toString()) == 20) {
              if (((PlayerState) player).questList.elementAt(idx + 1).equals(
                  "0")) {
                if (taskTable[20][18] == targetMapId) {
                  hideAccessPoints = true;
                  break;
                }
              }
            }
            idx++;
          }

          // The last four entries of sceneSprites are the access-point sprites, in order down, up,
          // right, left, matching adjacencyTable[currentNodeIndex][1..4]. In this branch they are removed from
          // actors, so they are neither drawn nor hit.
          if (hideAccessPoints) {
            for (int idx = 1; idx < adjacencyTable[currentNodeIndex].length; idx++) {
              actors.removeElementAt(actors.indexOf((SceneSprite) sceneSprites[
                  sceneSprites.length - 4 + (idx - 1)]));
            }
          } else {
            for (int idx = 1; idx < adjacencyTable[currentNodeIndex].length; idx++) {
              if (adjacencyTable[currentNodeIndex][idx] != -1) {
                ((SceneSprite) sceneSprites[sceneSprites.length - 4 +
                                (idx - 1)]).active = true;
              } else {
                actors.removeElementAt(actors.indexOf((SceneSprite) sceneSprites[
                    sceneSprites.length - 4 + (idx - 1)]));
              }
            }
          }
        }
        loadPercent += 10;
        loadStage++;
      } else if (loadStage == 8) {
        // previousNodeIndex is -2 after coming from the world map, so it matches a slot that holds
        // -2 and the player appears beside the world-map exit. In stage 3 node 0 {4, 1, -2, -1,
        // -1} that is slot 2, two tiles above its sprite. If no slot matches, the position is left
        // as it was.
        for (int idx = 1; idx < adjacencyTable[currentNodeIndex].length; idx++) {
          // The player enters at the access point whose target equals the node just left
          // (previousNodeIndex). The player is placed two tiles away from it so that the exit is not
          // triggered again right away. For example, slot 3 puts the player 2 * tileWidth to the
          // right and facing direction 3.
          if (adjacencyTable[currentNodeIndex][idx] == previousNodeIndex) {
            int offsetX = 0;
            int offsetY = 0;
            if (idx == 1) {
              offsetY += 2;
            } else if (idx == 2) {
              offsetY -= 2;
            } else if (idx == 3) {
              offsetX += 2;
              player.moveDir = player.facingDir = 3;
            } else if (idx == 4) {
              offsetX -= 2;
              player.moveDir = player.facingDir = 2;
            }

            player.posX = (((SceneSprite) sceneSprites[sceneSprites.length - 4 + (idx - 1)]).
                                          posX + (offsetX * map.tileWidth));
            player.posY = (((SceneSprite) sceneSprites[sceneSprites.length - 4 + (idx - 1)]).
                                          posY + (offsetY * map.tileHeight));
            break;
          }
        }
        // previousNodeIndex now records this node, so the next stage change can find the matching return
        // access point.
        previousNodeIndex = currentNodeIndex;
        loadPercent += 10;
        loadStage++;
      } else { // disable this node in next visit
        // Type-3 tasks record the map just loaded, unless their counter already equals the target
        // map in column 18. Once the target is visited the value sticks, and that is what
        // hasReachedTarget checks. Map ids here fit the byte cast.
        loadedMapId = targetMapId;
        for (int idx = 0; idx < ((PlayerState) player).questList.size(); idx++) {
          int taskId = Integer.parseInt(((PlayerState) player).questList.
                                     elementAt(idx).toString());
          if (taskTable[taskId][17] == 3) {
            if (taskProgress[taskId] != taskTable[taskId][18]) {
              taskProgress[taskId] = (byte) (loadedMapId);
            }
          }
          idx++;
        }

        // The music is set only after loading finishes. Boss spawns in spawnEnemies set their
        // own track earlier, but currentMusicPath, set during the spawn step, wins here.
        soundPlayer.setResource(currentMusicPath);

        enterBattleScreen();
      }
      // load everything at once
    } else {
      // clear previous map
      if (map != null) {
        // The branch below runs the same steps in one call, with no progress updates and no switch
        // to the field. The caller decides which screen follows.
        map.unload();
      }

      // remove previous last location objects from previous node
      if (actors != null) {
        actors.removeAllElements();
        actors.addElement(player);
      }

      // clear 'trigger' objects
      if (sceneSprites != null) {
        for (int idx = 0; idx < sceneSprites.length; idx++) {
          ((SceneSprite) sceneSprites[idx]).unload();
        }
        sceneSprites = null;
      }

      // clear event unit object from previous node
      if (tileBlockers != null) {
        tileBlockers = null;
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
      map.load((targetMapId) + ".m");

      if (targetMapId <= 2) {
        currentMusicPath = "/s/" + musicFiles[1];
      } else {
        currentMusicPath = "/s/" + musicFiles[2];
      }

      // Scene objects are created before enemies, so the exit sprites exist when the access-point
      // pass reads the end of sceneSprites.
      loadMapObjects();

      // create moving objects
      spawnEnemies(targetMapId);

      // which access points stay
      boolean hideAccessPoints = false;
      {
        for (int idx0 = 0; idx0 < bossTriggers.length; idx0++) {
          if (bossTriggers[idx0][1] == targetMapId) {
            for (int idx1 = 0; idx1 < ((PlayerState) player).questList.size(); idx1++) {
              if (Integer.parseInt(((PlayerState) player).questList.
                                   elementAt(idx1).toString()) ==
                  bossTriggers[idx0][0]) {
                if (idx0 < 3 || idx0 == 5) {
                  hideAccessPoints = true;
                  break;
                }
              }
              idx1++;
            }
            break;
          }
        }

        for (int idx = 0; idx < ((PlayerState) player).questList.size(); idx++) {
          if (Integer.parseInt(((PlayerState) player).questList.elementAt(idx).
                               toString()) == 20) {
            if (((PlayerState) player).questList.elementAt(idx + 1).equals(
                "0")) {
              if (taskTable[20][18] == targetMapId) {
                hideAccessPoints = true;
                break;
              }
            }
          }
          idx++;
        }

        if (hideAccessPoints) {
          for (int idx = 1; idx < adjacencyTable[currentNodeIndex].length; idx++) {
            actors.removeElementAt(actors.indexOf((SceneSprite) sceneSprites[sceneSprites.
                                                  length - 4 + (idx - 1)]));
          }
        } else {
          for (int idx = 1; idx < adjacencyTable[currentNodeIndex].length; idx++) {
            // enable spawn
            if (adjacencyTable[currentNodeIndex][idx] != -1) {
              ((SceneSprite) sceneSprites[sceneSprites.length - 4 +
                              (idx - 1)]).active = true;
            } else {
              actors.removeElementAt(actors.indexOf((SceneSprite) sceneSprites[
                  sceneSprites.length - 4 + (idx - 1)]));
            }
          }
        }
      }

      // place player on access point
      for (int idx = 1; idx < adjacencyTable[currentNodeIndex].length; idx++) {
        if (adjacencyTable[currentNodeIndex][idx] == previousNodeIndex) {
          int offsetX = 0;
          int offsetY = 0;
          if (idx == 1) {
            offsetY += 2;
          } else if (idx == 2) {
            offsetY -= 2;
          } else if (idx == 3) {
            offsetX += 2;
            player.moveDir = player.facingDir = 3;
          } else if (idx == 4) {
            offsetX -= 2;
            player.moveDir = player.facingDir = 2;
          }

          player.posX = (((SceneSprite) sceneSprites[sceneSprites.length - 4 + (idx - 1)]).
                                        posX + (offsetX * map.tileWidth));
          player.posY = (((SceneSprite) sceneSprites[sceneSprites.length - 4 + (idx - 1)]).
                                        posY + (offsetY * map.tileHeight));
          break;
        }
      }
      previousNodeIndex = currentNodeIndex;

      // disable this node in next visit
      loadedMapId = targetMapId;
      for (int idx = 0; idx < ((PlayerState) player).questList.size(); idx++) {
        int taskId = Integer.parseInt(((PlayerState) player).questList.
                                   elementAt(idx).toString());
        if (taskTable[taskId][17] == 3) {
          if (taskProgress[taskId] != taskTable[taskId][18]) {
            taskProgress[taskId] = (byte) (loadedMapId);
          }
        }
        idx++;
      }

      // runInitStage is the only caller of this branch, and its final stage replaces this track.
      soundPlayer.setResource(currentMusicPath);
    }
  }

  /**
   * The new player is added to actors first. A new game gives ten each of potions 0 and 5, weapon
   * 0 and armour 0 to 2. The equip calls take pair offsets, so 0, 2 and 4 are the first three
   * armour entries.
   */
  private void initPlayer() throws Exception {
    player = new PlayerState();
    actors.addElement(player);

    if (!continuingGame) {
      ((PlayerState) player).addPotion(0, 10);
      ((PlayerState) player).addPotion(5, 10);
      ((PlayerState) player).addWeapon(0, 1);
      ((PlayerState) player).addArmor(0, 1);
      ((PlayerState) player).addArmor(1, 1);
      ((PlayerState) player).addArmor(2, 1);
      ((PlayerState) player).equipWeapon(0);
      ((PlayerState) player).equipArmor(0);
      ((PlayerState) player).equipArmor(2);
      ((PlayerState) player).equipArmor(4);
      // Flags kept by smsProducts are copied into the fresh stats. A continued game gets its stats
      // from the save instead.
      updateUnlocks();
    }
  }

  /**
   * Copies unlock flags 1 to 4 from smsProducts into player stats 12 to 15. It only ever sets a
   * flag and never clears one.
   */
  private void updateUnlocks() {
    if (smsProducts[1].failCount == 1) {
      player.stats[12] = 1;
    }

    if (smsProducts[2].failCount == 1) {
      player.stats[13] = 1;
    }

    if (smsProducts[3].failCount == 1) {
      player.stats[14] = 1;
    }

    if (smsProducts[4].failCount == 1) {
      player.stats[15] = 1;
    }
  }

  /**
   * Scans the tile map twice: once to size tileBlockers by counting tiles of value 1 in layer 0,
   * then again to fill it. The two passes must use the same test, or the array and the count will
   * not match.
   */
  private void loadMapObjects() throws Exception {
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

    tileBlockers = new Actor[count];
    count = 0;
    for (int idx0 = 0; idx0 < map.layers[0].length; idx0++) {
      for (int idx1 = 0; idx1 < map.layers[0][idx0].length; idx1++) {
        if ( (map.getTile(0, idx0, idx1) - 1) == 0) {
          // placeAt receives the column, then the row.
          tileBlockers[count] = new CenteredSprite();
          ((CenteredSprite) tileBlockers[count]).placeAt(idx1, idx0);
          actors.addElement(tileBlockers[count]);
          count++;
        }
      }
    }

    sceneSprites = new Actor[map.sceneRecordCount];
    count = 0;
    for (int idx0 = 0; idx0 < map.sceneRecords.length; idx0++) {
      // Each scene record is five ints long. sceneRecordCount must equal the number of these
      // records, or sceneSprites will overflow or end with null entries.
      for (int idx1 = 0; idx1 < map.sceneRecords[idx0].length; idx1 += 5) {
        sceneSprites[count] = new SceneSprite();
        ((SceneSprite) sceneSprites[count]).
            loadScene(map.sceneFiles[idx0],
                      map.sceneRecords[idx0][idx1 + 0],
                      map.sceneRecords[idx0][idx1 + 1],
                      map.sceneRecords[idx0][idx1 + 2],
                      map.sceneRecords[idx0][idx1 + 3],
                      map.sceneRecords[idx0][idx1 + 4]
            );

        actors.addElement(sceneSprites[count]);

        count++;
      }
    }
  }

  /**
   * Builds the enemies for a node. Node -1 is the special boss fight with three enemies that all
   * start inactive. A node that matches a stage trigger, with its skill id held by the player,
   * gets a fixed boss set. Any other node rolls random enemies from encounterTable.
   */
  private void spawnEnemies(int nodeId) throws Exception {

    // special spawns
    if (nodeId == -1) {
      // Enemy 0 is type 227 from row 27, and the other two are type 228 from row 28, with enemy 2
      // marked as the variant. All three start inactive until script opcodes 3 and 4 wake them.
      enemies = new Actor[3];

      for (int idx = 0; idx < enemies.length; idx++) {
        enemies[idx] = new Enemy();
        if (idx == 0) {
          ((Enemy) enemies[idx]).load(227, 1, enemyTable[27]);
        } else {
          ( (Enemy) enemies[idx]).load( (228), 1,
                                    enemyTable[28]);

          if (idx == 2) {
            ((Enemy) enemies[idx]).variant = true;
          }
        }

        enemies[idx].active = false;
        actors.addElement(enemies[idx]);
      }

      currentMusicPath = "/s/" + musicFiles[3];
      soundPlayer.setResource(currentMusicPath);
      return;
    }

    // A trigger row applies when its map matches and its quest id is held. questList is read as
    // (id, flag) pairs, stepping by 2. Unlike loadMapNode, later rows with the same map are still
    // tried.
    for (int idx = 0; idx < bossTriggers.length; idx++) {
      if (bossTriggers[idx][1] == nodeId) { // active node
        for (int idx1 = 0; idx1 < ((PlayerState) player).questList.size();
             idx1 += 2) {
          if (Integer.parseInt(((PlayerState) player).questList.elementAt(idx1).
                               toString()) == bossTriggers[idx][0]) { // active skill
            // proses spawn

            currentMusicPath = "/s/" + musicFiles[3];
            soundPlayer.setResource(currentMusicPath);

            switch (idx) {
            // Row 2 spawns one boss and loads the ice animations: four trail copies and the full
            // sheet.
            case 2:
              enemies = new Actor[1];

              for (int idx2 = 0; idx2 < enemies.length; idx2++) {
                enemies[idx2] = new Enemy();
                ((Enemy) enemies[idx2]).load(bossTriggers[idx][2], 1,
                                          enemyTable[bossTriggers[idx][2] -
                                          200]);
                placeSprite((Enemy) enemies[idx2]);
                actors.addElement(enemies[idx2]);

                bossIces = new AnimationData[5];
                bossIceStates = new AnimationCursor[5];

                for (int idx3 = 0; idx3 < (bossIces.length - 1); idx3++) {
                  bossIces[idx3] = ResourceCache.loadAnimation("/a/bossIce.dat");
                  bossIceStates[idx3] = new AnimationCursor();
                }
                bossIces[bossIces.length - 1] = ResourceCache.loadAnimation(
                    "/a/bossIceFull.dat");
                bossIceStates[bossIces.length - 1] = new AnimationCursor();
              }
              return;
            case 5:
            // Rows 1 and 5 spawn four copies of one enemy. Only the first starts active, and the
            // others start with 0 HP so that spawnSplitEnemy can revive them.
            case 1:
              enemies = new Actor[4];

              for (int idx2 = 0; idx2 < enemies.length; idx2++) {
                enemies[idx2] = new Enemy();
                ((Enemy) enemies[idx2]).load(bossTriggers[idx][2], 0,
                                          enemyTable[bossTriggers[idx][2] -
                                          200]);
                placeSprite((Enemy) enemies[idx2]);

                // only the first is active at the start
                if (idx2 > 0) {
                  enemies[idx2].active = false;
                  enemies[idx2].stats[2] = 0;
                }

                actors.addElement(enemies[idx2]);
              }
              return;

            // Rows 3 and 4, and row 0 below, spawn a single boss. They differ only in the second
            // argument to load.
            case 3:
            case 4:
              enemies = new Actor[1];
              for (int idx2 = 0; idx2 < enemies.length; idx2++) {
                enemies[idx2] = new Enemy();
                ((Enemy) enemies[idx2]).load(bossTriggers[idx][2], 0,
                                          enemyTable[bossTriggers[idx][2] -
                                          200]);
                placeSprite((Enemy) enemies[idx2]);
                actors.addElement(enemies[idx2]);
              }
              return;
            case 0:
              enemies = new Actor[1];
              for (int idx2 = 0; idx2 < enemies.length; idx2++) {
                enemies[idx2] = new Enemy();
                ((Enemy) enemies[idx2]).load(bossTriggers[idx][2], 1,
                                          enemyTable[bossTriggers[idx][2] -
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
    // A row of {0, 0, ...} means no random enemies, and enemies then stays null.
    if ( (spawnEntry = encounterTable[nodeId])[0] == 0 && spawnEntry[1] == 0) {
      return;
    }

    // The count is drawn inclusively between the first two columns.
    enemies = new Actor[GameCanvas.randomInt(spawnEntry[0], spawnEntry[1])];
    for (int idx0 = 0; idx0 < enemies.length; idx0++) {
      // Each enemy rolls 1 to 100 against cumulative thresholds. Example: {2, 4, 60, 1, 100, 3}
      // gives 2 to 4 enemies, each from row 1 on a roll of 1 to 60 and from row 3 on 61 to 100. A
      // roll above every threshold leaves that slot null, so the thresholds must end at 100.
      int roll = GameCanvas.randomInt(1, 100);
      for (int idx1 = 2; idx1 < spawnEntry.length; ) {
        if (roll <= spawnEntry[idx1]) {
          enemies[idx0] = new Enemy();
          ( (Enemy) enemies[idx0]).load( (200 + spawnEntry[idx1 + 1]), 1,
                                     enemyTable[spawnEntry[idx1 + 1]]);

          // placeSprite checks the enemies already placed, so each one is placed before the next
          // is created.
          placeSprite((Enemy) enemies[idx0]);
          actors.addElement(enemies[idx0]);
          break;
        }
        idx1 += 2;
      }
    }
  }

  /**
   * Positions a new enemy by kind. Kind 4 goes to the map centre, kind 7 six tiles from the top
   * with the player 50 px below it, kind 8 inside its guard region around enemies[0], and every
   * other kind on a random free tile.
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
      // enemies[0] must already be placed, because both regions are offsets from it.
      if (sprite.variant) {
        sprite.posX = GameCanvas.
            randomInt(enemies[0].posX + guardRegions[0][0],
                      enemies[0].posX + guardRegions[0][0] +
                      guardRegions[0][2]);
        sprite.posY = GameCanvas.
            randomInt(enemies[0].posY + guardRegions[0][1],
                      enemies[0].posY + guardRegions[0][1] +
                      guardRegions[0][3]);
      } else {
        sprite.posX = GameCanvas.
            randomInt(enemies[0].posX + guardRegions[1][0],
                      enemies[0].posX + guardRegions[1][0] +
                      guardRegions[1][2]);
        sprite.posY = GameCanvas.
            randomInt(enemies[0].posY + guardRegions[1][1],
                      enemies[0].posY + guardRegions[1][1] +
                      guardRegions[1][3]);
      }
      return;
    }

    while (true) {
      // Tiles within two of the map edge are never chosen. The column index is drawn from widthInTiles
      // and the row index from heightInTiles, which only matches the layer array as long as those names
      // hold for it.
      int tileColumn = GameCanvas.randomInt(2, map.widthInTiles - 3);
      int tileRow = GameCanvas.randomInt(2, map.heightInTiles - 3);
      // Tiles whose layer-0 value is 1 or 3 are rejected as spawn points.
      if (map.layers[0][tileRow][tileColumn] == 1 ||
          map.layers[0][tileRow][tileColumn] == 3) {
        continue;
      }

      boolean positionFree = true;
      // A tile is refused if any placed enemy already has the same x or the same y, not just the
      // same spot. The scan stops at the first empty slot. The loop only ends once a tile passes,
      // so the map must have one.
      for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
        if (enemies[idx].posX == (map.tileWidth * tileColumn) +
            (sprite.groupBounds[2] / 2) ||
            enemies[idx].posY == (map.tileHeight * tileRow) +
            (sprite.groupBounds[3] / 2)) {
          positionFree = false;
          break;
        }
      }

      if (positionFree) {
        // The position is the tile's corner plus half the enemy's bounds width and height.
        sprite.posX = (map.tileWidth * tileColumn) + (sprite.groupBounds[2] / 2);
        sprite.posY = (map.tileHeight * tileRow) + (sprite.groupBounds[3] / 2);
        break;
      }
    }
  }

    /**
     * Works out each enemy's phase for the frame and runs the handler that its kind uses for that
     * phase. During the power attack (player state 16) every enemy is paused instead.
     */
    private void updateSprites() {
        if (enemies == null) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (player.state == 16) {
                enemies[i].paused = true;
                continue;
            }
            enemies[i].paused = false;
            ((Enemy) enemies[i]).phase = (actionQueue == null && player.state != 4) || (enemies[i].stats[2] <= 0) ? (player.groupBounds == null ? -1 : ((Enemy) enemies[i]).checkCollision(player.posX, player.posY, ((PlayerState) player).hitRadius, player.groupBounds)) : 0;
            // Each kind responds only to the phases listed for it. Other phases leave the enemy as
            // it is for the frame.
            switch (enemies[i].kind) {
                case 3:
                    switch (((Enemy) enemies[i]).phase) {
                        case 0:
                            updateWander((Enemy) enemies[i]);
                            break;
                        case 1:
                            updateChase((Enemy) enemies[i]);
                            break;
                        case 2:
                            updateAttack((Enemy) enemies[i]);
                            break;
                        case 6:
                            resetState((Enemy) enemies[i]);
                            break;
                    }
                    break;
                case 4:
                    switch (((Enemy) enemies[i]).phase) {
                        case 1:
                            updateChase((Enemy) enemies[i]);
                            break;
                        case 2:
                            updateAttack((Enemy) enemies[i]);
                            break;
                        case 3:
                            setAlertState((Enemy) enemies[i]);
                            break;
                    }
                    break;
                case 5:
                    switch (((Enemy) enemies[i]).phase) {
                        case 1:
                            updateChase((Enemy) enemies[i]);
                            break;
                        case 2:
                            updateAttack((Enemy) enemies[i]);
                            break;
                        case 4:
                            updateRecovery((Enemy) enemies[i]);
                            break;
                    }
                    break;
                case 6:
                case 7:
                    switch (((Enemy) enemies[i]).phase) {
                        case 1:
                            updateChase((Enemy) enemies[i]);
                            break;
                        case 2:
                            updateAttack((Enemy) enemies[i]);
                            break;
                    }
                    break;
                case 8:
                    switch (((Enemy) enemies[i]).phase) {
                        case 1:
                            updateChase((Enemy) enemies[i]);
                            break;
                        case 2:
                        case 7:
                            updateAttack((Enemy) enemies[i]);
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
        // Here attackTimer is a 30-frame decision timer. When it runs out, the enemy idles 30
        // times in 100 and otherwise picks a random direction.
        if (e.attackTimer == 0) {
            if (randomInt(1, 100) <= 30) {
                e.state = 0; // idle
            } else {
                e.moveDir = e.facingDir = randomInt(0, 3);
                e.state = 1; // move
            }
            e.attackTimer = 30;
        } else {
            e.attackTimer--;
            if (e.moveBlocked) {
                e.moveBlocked = false;
                // A blocked move turns round on the same axis: 0 and 1 swap, as do 2 and 3. For
                // example, moveDir 2 becomes 3.
                e.moveDir = e.facingDir = (e.moveDir % 2 == 0) ? e.moveDir + 1 : e.moveDir - 1;
            }
        }
    }

    /**
     * Chase AI.
     * Moves toward random target near player.
     */
    private void updateChase(Enemy e) {
        // Kind 7 only turns toward the player horizontally, and moves to phase 2 once its timer
        // runs out.
        if (e.kind == 7) {
            if (e.posX + e.groupBounds[2] / 2 < player.posX) {
                e.moveDir = 3;
            } else if (e.posX + e.groupBounds[0] > player.posX) {
                e.moveDir = 2;
            }
            if (e.attackTimer == 0) {
                e.phase = 2;
            } else {
                e.attackTimer--;
            }
            return;
        }
        // Other kinds face the player, and each time the timer runs out they pick a new target
        // point.
        e.facingDir = facingToward(e.posX);
        if (e.attackTimer == 0) {
            do {
                if (e.kind == 8) {
                    // Kind 8 aims at a region next to enemies[0]: guardRegions row 0 for the
                    // variant guard, row 1 otherwise (as placeSprite), each read as x, y, width,
                    // height offsets.
                    int boxIdx = e.variant ? 0 : 1;
                    e.targetX = randomInt(enemies[0].posX + guardRegions[boxIdx][0], enemies[0].posX + guardRegions[boxIdx][0] + guardRegions[boxIdx][2]);
                    e.targetY = randomInt(enemies[0].posY + guardRegions[boxIdx][1], enemies[0].posY + guardRegions[boxIdx][1] + guardRegions[boxIdx][3]);
                } else {
                    // The target lies within 40 px of the player on each axis, and a point inside
                    // the 20 px box around the player is drawn again.
                    e.targetX = randomInt(player.posX - 40, player.posX + 40);
                    e.targetY = randomInt(player.posY - 40, player.posY + 40);
                }
            } while ((e.targetX > player.posX - 10) && (e.targetX < player.posX + 10) && (e.targetY > player.posY - 10) && (e.targetY < player.posY + 10));
            switch (e.kind) {
                case 3:
                    e.state = 1;
                    e.speed = e.stats[6];
                    break;
                case 4:
                    if (e.state != 11) {
                        e.state = 1;
                        e.speed = e.stats[6];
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
            // The next target is chosen after 8 to 15 frames.
            e.attackTimer = randomInt(8, 15);
        } else {
            // Between choices, the enemy steps toward the target and stops once it is within half
            // the player's bounds on that axis. The vertical test runs last, so when both axes are
            // off, moveDir ends up vertical.
            int deltaX = e.targetX - e.posX;
            int deltaY = e.targetY - e.posY;
            int dir = -1;
            if (deltaX < 0) {
                if (e.posX > e.targetX + player.groupBounds[2] / 2) {
                    e.moveDir = 2;
                    dir = 2;
                }
            } else if (deltaX > 0) {
                if (e.posX < e.targetX - player.groupBounds[2] / 2) {
                    e.moveDir = 3;
                    dir = 3;
                }
            }
            if (deltaY < 0) {
                if (e.posY > e.targetY + player.groupBounds[3] / 2) {
                    e.moveDir = 0;
                    dir = 0;
                }
            } else if (deltaY > 0) {
                if (e.posY < e.targetY - player.groupBounds[3] / 2) {
                    e.moveDir = 1;
                    dir = 1;
                }
            }
            e.attackTimer--;
            // If the timer ends while the enemy is already inside the 40 px box around the player,
            // it stops instead of moving.
            if (e.attackTimer == 0 && e.posX >= player.posX - 40 && e.posX <= player.posX + 40 && e.posY >= player.posY - 40 && e.posY <= player.posY + 40) {
                dir = -1;
            }
            if (dir == -1) {
                if (e.kind == 5) {
                    if (e.state != 1) {
                        e.state = 18;
                    }
                } else if (e.kind == 6 || e.kind == 8) {
                    if (e.kind == 8) {
                        int boxidx = e.variant ? 0 : 1;
                        // A kind-8 enemy switches to mode 7 with its timer cleared only when the
                        // player stands below the enemies[0] region and horizontally inside it.
                        if (player.posY > enemies[0].posY + guardRegions[boxidx][1] + guardRegions[boxidx][3] && player.posX > enemies[0].posX + guardRegions[boxidx][0] && player.posX < enemies[0].posX + guardRegions[boxidx][0] + guardRegions[boxidx][2]) {
                            e.attackTimer = 0;
                            e.phase = 7;
                        }
                    }
                } else {
                    // Kinds 3 and 4 go idle. Kind 7 returned earlier and never reaches here.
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
    private void updateAttack(Enemy e) {
        // Each time the timer runs out, the enemy faces the player, reloads the timer from
        // stats[12] and picks an attack state by kind. In between, the timer only counts down.
        if (e.attackTimer == 0) {
            e.moveDir = e.facingDir = facingToward(e.posX);
            e.attackTimer = e.stats[12];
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
                    // Kind 6 runs at most one ice attack at a time. It has even odds of a trail,
                    // which gets fresh position storage, or the full sheet.
                    if (!iceTrailActive && !fullIceActive) {
                        if (randomInt(1, 100) <= 50) {
                            if (!iceTrailActive) {
                                iceTrailFrame = 0;
                                iceTrailPositions = new int[bossIces.length - 1][2];
                            }
                            iceTrailActive = true;
                        } else {
                            fullIceActive = true;
                        }
                    }
                    e.state = 2;
                    break;
                case 7:
                    if (e.state == 1) {
                        if (e.stats[2] < e.maxHp / 3) {
                            // Below a third of max HP, kind 7 picks state 10 with a chance of half
                            // its HP percentage plus 10. At 90 of 300 HP that is 30 / 2 + 10 = 25
                            // in 100, falling toward 10 as HP nears 0.
                            int chance = e.stats[2] * 100 / e.maxHp / 2 + 10;
                            if (randomInt(1, 100) <= chance) {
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
                        // In phase 2, kind 8 attacks with a 5-frame shake of 8 px and returns at
                        // once. In other phases it switches to state 10.
                        if (e.phase == 2) {
                            e.state = 2;
                            shakeTimer = 5;
                            shakeAmplitude = 8;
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
            e.attackTimer--;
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
        if (e.attackTimer == 0) {
            e.active = true;
            e.state = 1;
            e.facingDir = 1;
            e.moveDir = 1;
            e.attackTimer = 8;
        } else {
            e.attackTimer--;
            // The mode is cleared on the tick the countdown reaches zero, so checkCollision picks
            // again on the next update.
            if (e.attackTimer == 0) {
                e.phase = -1;
            }
        }
    }

    /**
     * Determine facing direction toward the player from an X position.
     * @return 2=left, 3=right
     */
    private int facingToward(int fromX) {
        // Equal x counts as facing right.
        return fromX > player.posX ? 2 : 3;
    }

    /**
     * Load game data tables.
     */
    private void loadData() throws Exception {
        // The tables come out in file order, so each index in the assignments below must match the
        // data file. The names come from a separate string list.
        DataTableReader r = DataTableReader.open("/d.dat");
        r.readTables(r.stream, 9);
        itemNames = r.readStrings(0);
        enemyTable = r.tables[0];
        encounterTable = r.tables[1];
        armorTable = r.tables[2];
        defaultScriptTable = r.tables[3];
        potionTable = r.tables[4];
        itemTable = r.tables[5];
        taskTable = r.tables[6];
        weaponTable = r.tables[7];
        recipeTable = r.tables[8];
        r.close();
        // The event flag and count arrays are sized to match the taskTable row count, so they
        // must be reallocated whenever that table is reloaded.
        taskDoneFlags = new int[taskTable.length];
        taskProgress = new int[taskTable.length];
    }

    /**
     * Switches to a script, loading it unless it is already current.
     */
    private void setScriptId(int id) throws Exception {
        // Asking for the script that is already loaded keeps its position and frame counter.
        // clearScript sets currentScriptId to -1 so the next request always reloads.
        if (currentScriptId == id) {
            return;
        }
        // A new script restarts its position and frame count. Row 0 is the header, so running
        // begins at row 1.
        currentScriptId = id;
        scriptNodeIndex = 1;
        scriptFrame = 0;
        loadScript(currentScriptId);
        scriptEndResult = scriptNodes[0][0];
    }

    /**
     * Load script file from resources.
     */
    private void loadScript(int id) throws Exception {
        // Reads, in order: a short row count, then for each row a byte length and that many
        // shorts; a short text count and the UTF strings; a short speaker count and one byte for
        // each. Row lengths are signed bytes, so a row can hold at most 127 values.
        String resourcePath = "/script/" + id;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        int i;
        short[] script;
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
        scriptTextSpeakers = new byte[stream.readShort()];
        for (i = 0; i < scriptTextSpeakers.length; i++) {
            scriptTextSpeakers[i] = stream.readByte();
        }
    }

    /**
     * Execute current script node.
     * Processes dialog, spawning, actor states and the script's end.
     */
    private void runScript() throws Exception {
        int i;
        // A row fires only on the frame it names, and after its opcodes run the next row waits for
        // its own frame. Opcodes are read left to right, each taking its operands through ++i.
        if (scriptNodes[scriptNodeIndex][0] == scriptFrame) {
            for (i = 1; i < scriptNodes[scriptNodeIndex].length; i++) {
                if (scriptNodes[scriptNodeIndex][i] == 0) {
                    if (animation != null) {
                        // The previous cutscene animation is freed before the next text starts.
                        // Its file name comes from the old speaker: for example, speaker 103 maps
                        // to iAni4.dat.
                        ResourceCache.removeAnimation("/a/iAni" + (dialogSpeaker - 100 + 1) + ".dat");
                        animation.releaseImages();
                        animation = null;
                        animState = null;
                    }
                    // Cutscene speakers (100 and up) wrap at 170 px, and speech boxes wrap at 230
                    // px.
                    dialogTextLines = wrapText(scriptTexts[scriptNodes[scriptNodeIndex][++i]], scriptTextSpeakers[scriptNodes[scriptNodeIndex][i]] >= 100 ? 170 : 230, font);
                    startDialog(scriptTextSpeakers[scriptNodes[scriptNodeIndex][i]]);
                } else if (scriptNodes[scriptNodeIndex][i] == 1) {
                    // Opcode 1 takes enemies[0] out of actors, then unloads every enemy.
                    actors.removeElement((Enemy) enemies[0]);
                    if (enemies != null) {
                        for (int i2 = 0; i2 < enemies.length; i2++) {
                            ((Enemy) enemies[i2]).unload();
                        }
                        enemies = null;
                    }
                } else if (scriptNodes[scriptNodeIndex][i] == 2) {
                    // Opcode 2 spawns the enemies of the node id given as its operand. -1 is the
                    // three-enemy fight.
                    spawnEnemies(scriptNodes[scriptNodeIndex][++i]);
                } else if (scriptNodes[scriptNodeIndex][i] == 3) {
                    // Opcode 3 sets enemies[0]'s active flag and state, then places it again.
                    enemies[0].active = scriptNodes[scriptNodeIndex][++i] == 1;
                    enemies[0].state = scriptNodes[scriptNodeIndex][++i];
                    placeSprite((Enemy) enemies[0]);
                } else if (scriptNodes[scriptNodeIndex][i] == 4) {
                    enemies[1].active = scriptNodes[scriptNodeIndex][++i] == 1;
                    // Opcode 4 applies the same active flag to actors 1 and 2, and then the same
                    // state to both.
                    enemies[2].active = scriptNodes[scriptNodeIndex][i] == 1;
                    enemies[1].state = scriptNodes[scriptNodeIndex][++i];
                    enemies[2].state = scriptNodes[scriptNodeIndex][i];
                    placeSprite((Enemy) enemies[1]);
                    placeSprite((Enemy) enemies[2]);
                } else if (scriptNodes[scriptNodeIndex][i] == 5) {
                    // Opcode 5 ends the script. The follow-up depends on the last speaker, so a
                    // script's final dialog chooses what happens next.
                    clearScript();
                    switch (scriptEndResult) {
                        case 0:
                            if (animation != null) {
                                ResourceCache.removeAnimation("/a/iAni" + (dialogSpeaker - 100 + 1) + ".dat");
                                animation.releaseImages();
                                animation = null;
                                animState = null;
                            }
                            // Speakers 104, 105, 106 and 112 open the world map.
                            if (dialogSpeaker == 104 || dialogSpeaker == 105 || dialogSpeaker == 106 || dialogSpeaker == 112) {
                                loadWorldMap();
                                return;
                            } else if (dialogSpeaker == 110) {
                                // Speaker 110 unloads the enemies and returns to the title loader.
                                if (enemies != null) {
                                    for (int i2 = 0; i2 < enemies.length; i2++) {
                                        ((Enemy) enemies[i2]).unload();
                                    }
                                    enemies = null;
                                }
                                openLoadingState(4, false);
                                return;
                            } else if (dialogSpeaker == 111) {
                                ((PlayerState) player).stage = 0;
                                // Speaker 111 restarts from the last save. The player is revived,
                                // node 0 of stage 0 is selected and the save is loaded; without a
                                // save the game goes to the title.
                                player.state = 0;
                                player.active = true;
                                player.stats[1] = player.stats[2];
                                adjacencyTable = getAdjacencyTable();
                                currentNodeIndex = 0;
                                previousNodeIndex = -2;
                                targetMapId = adjacencyTable[currentNodeIndex][0];
                                if (loadGame(false)) {
                                    openLoadingState(5, true);
                                } else {
                                    openLoadingState(4, false);
                                }
                                return;
                            } else if (dialogSpeaker == 103) {
                                // Speaker 103 returns to the field with the village track.
                                currentMusicPath = "/s/" + musicFiles[1];
                                soundPlayer.setResource(currentMusicPath);
                                enterBattleScreen();
                                return;
                            }
                            // For other speakers with no task being handed in, object type 2 fully
                            // restores HP and MP and saves with the saved notice, and any other
                            // object opens its task menu. With a task, the reward screen opens.
                            if (currentTaskIndex == -1) {
                                if (touchedObjectType == 2) {
                                    player.stats[1] = player.stats[2];
                                    player.stats[3] = player.stats[4];
                                    saveGame(0);
                                } else {
                                    enterTaskMenu(touchedObjectType, false);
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
            scriptNodeIndex++;
        }
        // The frame count holds still while dialog shows, unless the dialog has been marked
        // finished.
        if (!dialogShowing || dialogFinished) {
            scriptFrame++;
        }
    }

    /**
     * Clear script data.
     */
    private void clearScript() {
        scriptNodes = null;
        scriptTexts = null;
        scriptTextSpeakers = null;
        currentScriptId = -1;
    }

    /**
     * Load logo images.
     */
    private void loadLogoImages() throws IOException {
        // The images load only once. Later calls only switch the screen.
        if (logoImages == null) {
            logoImages = new Image[logoFiles.length];
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = ResourceCache.loadImage("/" + logoFiles[i]);
            }
            logoTimer = 0;
        }
        screenState = 1;
    }

    /**
     * Render logo screen.
     */
    private void renderLogo(int keyCode, int keyState, Graphics g) throws IOException {
        drawLogo(g);
    }

    /** Draw the logo, then release it and start the CG after 20 frames. */
    private void drawLogo(Graphics g) throws IOException {
        // The logo shows on frames 0 to 20, about 1.5 s at 70 ms a frame. On frame 21 its images
        // are freed and the intro starts.
        if (logoTimer <= 20) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            drawImageRegion(g, logoImages[0], 0, 0, logoImages[0].getWidth(), logoImages[0].getHeight(), 0, 120, 160, 3);
        } else {
            for (int i = 0; i < logoImages.length; i++) {
                ResourceCache.removeImage("/" + logoFiles[i]);
            }
            logoImages = null;
            openCgScreen();
        }
        logoTimer++;
    }

    /**
     * Plays the CG intro music and opens the CG screen.
     */
    private void openCgScreen() {
        // The intro track is set when the intro screen opens. updateCgScreen keeps it playing
        // every frame.
        soundPlayer.setResource("/s/" + musicFiles[5]);
        screenState = 2;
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
        if (screenState != 2) {
            return;
        }
        soundPlayer.playLoop(1);
        // Element 4 of a cursor's state is read as its finished flag, here and throughout this
        // class. The prompt follows the end of the intro.
        if (cgState.state[4] == 1) {
            beginPressKeyPrompt();
        }
    }

    /** Render CG intro. */
    private void drawCgScreen(Graphics g) {
        if (screenState != 2) {
            return;
        }
        // The intro is drawn from cgState's current group and advanced once per frame.
        cgResource.drawGroup(g, 120, 160, false, false, cgState.state[0]);
        cgState.advance(cgResource);
    }

    /**
     * Transition to "press any key" prompt.
     */
    private void beginPressKeyPrompt() throws IOException {
        promptBlinkCounter = 0;
        screenState = 3;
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
        // Any mapped key pressed this frame counts. Unmapped keys never set a bit.
        if (keyCode != 0) {
            openTitleMenu();
        }
    }

    /** Draw "press any key" prompt. */
    private void drawPressKeyPrompt(Graphics g) {
        // The background is the intro's second-to-last group, the same still image the title menu
        // uses.
        cgResource.drawGroup(g, 120, 160, false, false, cgResource.partTable.length - 2);
        if (promptBlinkCounter != 5 && promptBlinkCounter != 6) {
            drawOutlinedString(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 310, 33, 0, 16777215);
        }
        promptBlinkCounter++;
        if (promptBlinkCounter > 6) {
            promptBlinkCounter = 0;
        }
    }

    /**
     * Starts the title music and opens the title menu.
     */
    private void openTitleMenu() throws Exception {
        soundPlayer.setResource("/s/" + musicFiles[0]);
        mainMenuIndex = 0;
        // Only checks whether save record 2 exists, without reading it into the player.
        hasSaveGame = loadGame(true);
        screenState = 4;
    }

    /**
     * Runs the title menu.
     */
    private void updateTitleMenu(int keyCode, int keyState, Graphics g) {
        handleTitleMenuKey(keyCode);
        updateMenuMusic();
        drawTitleMenu(g);
    }

    /** Handles the title menu keys. */
    private void handleTitleMenuKey(int keyCode) {
        // The title menu cycles with left and right and confirms with fire only. The soft keys do
        // nothing here.
        if (((toActionBits(keyCode) & 1) != 0)) {
            if (--mainMenuIndex < 0) {
                mainMenuIndex = mainMenuItems.length - 1;
            }
        } else if (((toActionBits(keyCode) & 2) != 0)) {
            if (++mainMenuIndex >= mainMenuItems.length) {
                mainMenuIndex = 0;
            }
        } else if (((toActionBits(keyCode) & 0x10) != 0)) {
            switch (mainMenuIndex) {
                case 0:
                    // Every choice stops the title music. Screens that come back call
                    // openTitleMenu, which starts it again.
                    soundPlayer.stopPlayer();
                    continuingGame = false;
                    openLoadingState(5, false);
                    return;
                case 1:
                    if (hasSaveGame) {
                        soundPlayer.stopPlayer();
                        continuingGame = true;
                        openLoadingState(5, false);
                    }
                    return;
                case 2:
                    soundPlayer.stopPlayer();
                    // 设置页
                    openOptions();
                    return;
                case 3:
                    soundPlayer.stopPlayer();
                    openListScreen(true);
                    return;
                case 4:
                    soundPlayer.stopPlayer();
                    openListScreen(false);
                    return;
                case 5:
                    soundPlayer.stopPlayer();
                    exitApp();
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
        if (screenState != 4) {
            return;
        }
        soundPlayer.playLoop(1);
    }

    /** Draws the title menu. */
    private void drawTitleMenu(Graphics g) {
        cgResource.drawGroup(g, 120, 160, false, false, cgResource.partTable.length - 2);
        // Only the selected entry is drawn, outlined at the bottom of the screen. Continue is
        // drawn grey when there is no save.
        drawOutlinedString(g, mainMenuItems[mainMenuIndex], 120, 310, 33, 0, mainMenuIndex == 1 && !hasSaveGame ? 8947848 : 16777215);
        for (int i = 0; i < titleAnimations.length; i++) {
            // Arrows sit 50 px to each side, the right one mirrored, and each is animated by its
            // own cursor.
            titleAnimations[i].drawGroup(g, 120 + (i == 0 ? -50 : 50), 303, i == 0 ? false : true, false, titleCursors[i].state[0]);
            titleCursors[i].advance(titleAnimations[i]);
        }
    }

    /**
     * 进入设置
     */
    private void openOptions() {
        screenState = 18;
    }

    /**
     * Render sound options.
     */
    private void renderOptions(int keyCode, int keyState, Graphics g) throws Exception {
        handleSoundInput(keyCode);
        paintSoundSettings(g);
    }

  private void handleSoundInput(int key) throws Exception {
    // Left or right toggles the sound. The left soft key or fire saves the choice and returns to
    // the title.
    if (((toActionBits(key) & 1) != 0) || ((toActionBits(key) & 2) != 0)) {
      soundPlayer.enabled = (!soundPlayer.enabled);
    } else if (((toActionBits(key) & 32) != 0) || ((toActionBits(key) & 16) != 0)) {
      saveOptions();
      openTitleMenu();
    }
  }
  
  private void paintSoundSettings(Graphics g) {
    g.setColor(1448503);
    g.fillRect(0, 0, 240, 320);
    menuAnimations[0].drawGroup(g, 120, 160, false, false, 0);
    // The marker (group 1) sits under the on label, or 35 px further right under the off label.
    menuAnimations[0].drawGroup(g, 120 + (soundPlayer.enabled ? 0 : 35), 160, false, false, 1);
    drawString(g, "声音", 76, 108, 17, 16777215);
    drawString(g, "开", 145, 108, 17, 16777215);
    drawString(g, "关", 180, 108, 17, 16777215);
    drawPairedString(g, "确定", null, 28, 314, 184, 16777215);
  }
  
  private void openListScreen(boolean showHelp) {
    this.showingHelp = showHelp;
    // Mode 9 is the help text with the controls, and mode 10 is the about text. Both wrap at 230
    // px and page nine lines at a time.
    labelStrings = describeItem(this.showingHelp ? 9 : 10, -1, 230);
    pageStart = 0;
    pageCount = pageCount(labelStrings.size(), 1, 9);
    screenState = 19;
  }
  
  private void tickListScreen(int key, int heldKey, Graphics g) throws Exception {
    handleListScroll(key);
    paintListScreen(g);
  }
  
  private void handleListScroll(int key) throws Exception {
    if ((toActionBits(key) & 4) != 0) {
      // Steps back a full page. pageStart only takes multiples of 9, so it never goes below 0.
      if (pageStart > 0) {
        pageStart -= 9;
      }
    } else if ((toActionBits(key) & 8) != 0) {
      if (pageStart + 9 < labelStrings.size()) {
        pageStart += 9;
      }
    } else if ((toActionBits(key) & 64) != 0) {
      // Back goes to the title, which also restarts the title music.
      openTitleMenu();
    }
  }
  
  private void paintListScreen(Graphics g) {
    if (screenState != 19) {
      return;
    }
    g.setColor(1448503);
    g.fillRect(0, 0, 240, 320);
    menuAnimations[0].drawGroup(g, 120, 160, false, false, 2);
    // The page title is the title-menu entry that opened this page.
    drawString(g, mainMenuItems[mainMenuIndex], 120, 13, 17, 16777215);
    for (int i = pageStart;; i++) {
      if (i >= pageStart + 9) {
        break;
      }
      if (i >= labelStrings.size()) {
        break;
      }
      drawString(g, labelStrings.elementAt(i).toString(), 9, 50 + (i - pageStart) * 25, 20, 16777215);
    }
    if (labelStrings.size() > 9) {
      // The page counter appears only when there is more than one page.
      drawString(g, "" + (pageStart / 9 + 1) + "/" + pageCount, 120, 285, 33, 16777215);
    }
    drawPairedString(g, null, "返回", 28, 314, 184, 16777215);
  }
  
  private void enterBattleScreen() {
    // With currentTaskIndex cleared, a later script end with no task opens a task menu rather than
    // a reward screen.
    this.currentTaskIndex = -1;
    this.screenState = 5;
  }
  
  private void tickBattleScreen(int key, int heldKey, Graphics g) throws Exception {
    // Input, then the world update, then drawing. The update and drawing skip themselves once a
    // handler has changed screenState.
    handleBattleInput(key, heldKey);
    updateBattleLogic();
    paintBattle(g);
  }
  
  private void handleBattleInput(int key, int heldKey) throws Exception {
    if (this.actionQueue != null) {
      handleMenuAction(key);
      return;
    }
    if (!this.dialogShowing) {
      // While a script runs with no dialog showing, the player has no control.
      if (this.scriptNodes != null) {
        return;
      }
      // Movement uses the held-key mask and is checked first, so direction keys take priority over
      // menu and fire keys in the same frame. moveDir and facingDir codes are 0 left, 1 right, 2 up,
      // 3 down.
      if ((toActionBits(heldKey) & 0x4) != 0) {
        // Velocity is added only when the player can act. The direction key is consumed either
        // way, so a held direction also blocks the other actions for that frame.
        if (isIdleState()) {
          this.player.state = 1;
          this.player.velY -= this.player.speed;
          this.player.moveDir = this.player.facingDir = 0;
        }
        return;
      }
      if ((toActionBits(heldKey) & 0x8) != 0) {
        if (isIdleState()) {
          this.player.state = 1;
          this.player.velY += this.player.speed;
          this.player.moveDir = this.player.facingDir = 1;
        }
        return;
      }
      if ((toActionBits(heldKey) & 0x1) != 0) {
        if (isIdleState()) {
          this.player.state = 1;
          this.player.velX -= this.player.speed;
          this.player.moveDir = this.player.facingDir = 2;
        }
        return;
      }
      if ((toActionBits(heldKey) & 0x2) != 0) {
        if (isIdleState()) {
          this.player.state = 1;
          this.player.velX += this.player.speed;
          this.player.moveDir = this.player.facingDir = 3;
        }
        return;
      }
      // The right soft key pauses, and the left soft key opens the inventory menu.
      if ((toActionBits(key) & 0x40) != 0) {
        openPauseMenu();
        return;
      }
      if ((toActionBits(key) & 0x20) != 0) {
        openInventoryMenu();
        return;
      }
      if ((toActionBits(key) & 0x10) != 0) {
        if (isIdleState()) {
          // For object 100, state 0 gives a random reward. Once it has been opened, fire attacks
          // instead.
          if (this.touchedObjectType == 100) {
            if (((SceneSprite)this.actors.elementAt(this.touchedObjectIndex)).state == 0) {
              rollRandomReward();
              return;
            }
            this.player.state = getWeaponAttackState();
          } else if (this.touchedObjectType == 101) {
            // Object 101 needs the unlock flag in stats[13]. Without it, script 70 runs, and its
            // last dialog offers the unlock purchase.
            if (this.player.stats[13] != 1) {
              setScriptId(70);
            } else if (((SceneSprite)this.actors.elementAt(this.touchedObjectIndex)).state == 4) {
              rollRandomReward();
            } else if (((SceneSprite)this.actors.elementAt(this.touchedObjectIndex)).state == 3) {
              this.player.state = getWeaponAttackState();
            }
          } else {
            int ev;
            // At any other spot a triggered script comes first. Otherwise the player attacks,
            // except on maps 0 to 2.
            if ((ev = findTriggeredEvent()) >= 0) {
              setScriptId(ev);
            } else if ((this.loadedMapId != 0) && (this.loadedMapId != 1) && (this.loadedMapId != 2)) {
              // A plain attack has a 33 in 100 chance of setting criticalHit.
              this.player.state = getWeaponAttackState();
              if (randomInt(1, 100) <= 33) {
                ((PlayerState)this.player).criticalHit = true;
              } else {
                ((PlayerState)this.player).criticalHit = false;
              }
            }
          }
          return;
        }
      } else if ((key & 0x2) != 0) {
        // The raw key bits are tested here, not toActionBits. quickPotionIndex points at an item id in
        // potionPairs, and the count follows at quickPotionIndex+1.
        if ((isIdleState()) && (((PlayerState)this.player).quickPotionIndex >= 0)) {
          usePotion(Integer.parseInt(((PlayerState)this.player).potionPairs.elementAt(((PlayerState)this.player).quickPotionIndex).toString()));
          return;
        }
      } else if ((key & 0x80) != 0) {
        // Skill 15 costs 30 from stats[3] and skill 16 costs 80. Both are refused while loadedMapId is
        // 0, 1 or 2, which is the same gate as a plain attack.
        if ((isIdleState()) && (this.player.stats[3] >= 30) && (this.loadedMapId != 0) && (this.loadedMapId != 1) && (this.loadedMapId != 2))
        {
          this.player.stats[3] -= 30;
          this.player.state = 15;
        }
        return;
      } else if ((key & 0x200) != 0) {
        if ((isIdleState()) && (this.player.stats[3] >= 80) && (this.loadedMapId != 0) && (this.loadedMapId != 1) && (this.loadedMapId != 2))
        {
          this.player.stats[3] -= 80;
          this.player.state = 16;
          ((PlayerState)this.player).powerAnimFrame = 0;
          // The shake lasts shakeTimer frames with an amplitude of shakeAmplitude pixels.
          // updateBattleLogic reads both when it offsets the camera.
          shakeTimer = 27;
          shakeAmplitude = 8;
          ((PlayerState)this.player).screenWideAttack = true;
        }
        return;
      } else if ((key & 0x8) != 0) {
        return;
      }
    } else if ((toActionBits(key) & 0x10) != 0) {
      // In a dialog, fire first completes the page, then the current line, then turns to the next
      // page, and finally lets the script go on.
      if (this.revealedLineCount < this.pageLineCount) {
        this.revealedLineCount = this.pageLineCount;
        this.revealedCharCount = dialogTextLines.elementAt(pageStart + this.revealedLineCount - 1).toString().length();
      } else if (this.revealedLineCount == this.pageLineCount) {
        if (this.revealedCharCount < dialogTextLines.elementAt(pageStart + this.revealedLineCount - 1).toString().length()) {
          this.revealedCharCount = dialogTextLines.elementAt(pageStart + this.revealedLineCount - 1).toString().length();
        } else if (pageStart < dialogTextLines.size() - this.linesPerPage) {
          pageStart += this.linesPerPage;
          // Line count of the last page: with 7 lines at 3 per page, the page starting at 6 holds
          // 7 % 3 = 1 line.
          this.pageLineCount = (pageStart + this.linesPerPage > dialogTextLines.size() ? dialogTextLines.size() % this.linesPerPage
              : this.linesPerPage);
          this.revealedLineCount = (this.revealedCharCount = 1);
          highlightLines(pageStart, this.linesPerPage);
        } else if (scriptNodes[scriptNodeIndex][1] != 0) {
          // On the last page, the next row's first opcode decides what happens. Any nonzero opcode
          // closes the dialog, and spawn (2) or end (5) also move the frame count straight to that
          // row's frame.
          this.dialogShowing = false;
          if ((scriptNodes[scriptNodeIndex][1] == 5) || (scriptNodes[scriptNodeIndex][1] == 2)) {
            scriptFrame = scriptNodes[scriptNodeIndex][0];
          }
          // After script 68 the draw request opens and later returns to the field. After script 70
          // the unlock purchase prompt appears.
          if (currentScriptId == 68) {
            openRequestScreen(2, 5);
          }
          if (currentScriptId == 70) {
            gameEnding = true;
            clearKeys();
            smsSender.begin(GameMIDlet.instance, smsPrompts[4], 2);
          }
        } else {
          // Another dialog follows, so the text stays up until that row replaces it.
          this.dialogFinished = true;
        }
      }
    }
  }
  
  /**
   * The order is: music, script, enemy AI, enemy hits on the player, player hits on enemies,
   * player tick, enemy updates, death check, exit checks, movement, touch detection, camera, and
   * effect timers.
   */
  private void updateBattleLogic() throws Exception {
    if (this.screenState != 5) {
      return;
    }
    this.soundPlayer.playLoop(1);
    if (scriptNodes != null) {
      runScript();
    }
    updateSprites();
    checkEnemyHits();
    processPlayerAttacks();
    ((PlayerState)this.player).updateTick();
    // Enemies stay frozen during the power attack.
    if ((this.enemies != null) && (this.player.state != 16)) {
      for (int i = 0; i < this.enemies.length; i++) {
        ((Enemy)this.enemies[i]).update(this.player.posX, this.player.posY, this.player.groupBounds);
      }
    }
    // When the death animation finishes, the revive offer opens. gameEnding stops a focus loss
    // from opening the pause menu over it.
    if ((this.player.state == 4) && (this.player.cursor.state[4] == 1)) {
      this.gameEnding = true;
      clearKeys();
      smsSender.begin(GameMIDlet.instance, smsPrompts[0], 0);
    }
    checkExitTriggers();
    // An exit trigger may have switched to a cutscene, in which case nothing more runs this frame.
    if (this.screenState != 5) {
      return;
    }
    for (int i = 0; i < this.actors.size(); i++) {
      // Each actor moves along its moveDir with collision and then applies its own move.
      moveWithCollision((Actor)this.actors.elementAt(i), ((Actor)this.actors.elementAt(i)).moveDir, true);
      ((Actor)this.actors.elementAt(i)).move();
    }
    detectEventHit();
    cameraFocusX = this.player.posX;
    cameraFocusY = this.player.posY;
    // while the screen shakes, every other frame offsets the camera randomly
    updateCamera(cameraFocusX + ((shakeTimer != 0) && (shakeTimer % 2 != 1) ? randomInt(-shakeAmplitude, shakeAmplitude) : 0),
        cameraFocusY + ((shakeTimer != 0) && (shakeTimer % 2 != 1) ? randomInt(-shakeAmplitude, shakeAmplitude) : 0));
          
    // Effect time is counted last, after the camera has been placed.
    updateEffectTimers();
  }
  
  /**
   * Each later call draws on top of the earlier ones: map, sprites by depth, HUD, notices, power
   * attack, ice, effect icons, level-up, popup, and finally dialog.
   */
  private void paintBattle(Graphics g) throws Exception {
    if (this.screenState != 5) {
      return;
    }
    // Only the last map layer is drawn as the ground.
    map.drawLayer(g, map.layers.length - 1);
    drawSprites(g);
    paintBattleHud(g);
    drawMessages(g);
    drawPowerAttackAnimation(g);
    drawPathAnimation(g);
    paintEffects(g);
    paintLevelUpAnimation(g);
    drawMenu(g);
    drawDialog(g);
  }
  
  private void paintBattleHud(Graphics g) {
    g.drawImage(images[12], 0, 0, 20);
    // Bars are 81 px wide when full, so 50 of 200 HP gives 50 * 81 / 200 = 20 px. The 3 px rows of
    // images[8] are HP at 0 and MP at 3, and the 1 px experience row at 6 is 48 px wide.
    drawImageRegion(g, images[8], 0, 0, player.stats[1] * 81 / player.stats[2], 3, 0, 45, 8, 20);
    drawImageRegion(g, images[8], 0, 3, player.stats[3] * 81 / player.stats[4], 3, 0, 45, 16, 20);
    drawImageRegion(g, images[8], 0, 6, player.stats[10] * 48 / player.stats[11], 1, 0, 78, 24, 20);
    // Player level, centred under the portrait in the big digit font.
    drawImageText(g, images[4], "0123456789-", String.valueOf(player.stats[0]), 66, 23, 0, 2);
    if (((PlayerState)this.player).quickPotionIndex >= 0) {
      // Quick potion: potionTable column 3 picks a 16 px cell in the icon sheet, drawn centred at
      // (222, 20), with the count from the pair written next to it.
      drawImageRegion(
          g,
          images[7],
          potionTable[Integer.parseInt(((PlayerState)this.player).potionPairs.elementAt(((PlayerState)this.player).quickPotionIndex).toString())][3] * 16,
          0, 16, 16, 0, 222, 20, 3);
      drawImageText(
          g,
          images[5],
          "0123456789/",
          String.valueOf(Integer.parseInt(((PlayerState)this.player).potionPairs.elementAt(((PlayerState)this.player).quickPotionIndex + 1).toString())),
          222, 2, 0, 2);
    }
    
    // The left and right halves of the button image go in the bottom corners, with anchors
    // BOTTOM|LEFT and BOTTOM|RIGHT.
    drawImageRegion(g, images[11], 0, 0, images[11].getWidth() / 2, images[11].getHeight(), 0, 0,
        320, 36);
    drawImageRegion(g, images[11], images[11].getWidth() / 2, 0, images[11].getWidth() / 2, images[11].getHeight(), 0,
        240, 320, 40);
  }
  
  /**
   * Counts timed effects down by 1000 ms once more than a second of real time has passed, whatever
   * the frame rate. lastTickTime is only updated while effects exist, so the first tick after a
   * spell without effects comes on the very next frame.
   */
  private void updateEffectTimers() {
    if (!((PlayerState)this.player).buffList.isEmpty()) {
      this.timeSinceLastTick = (System.currentTimeMillis() - this.lastTickTime);
      if (this.timeSinceLastTick > 1000L) {
        // Elements are read in strides of 5, so buffList must always hold whole groups. Removing
        // a group inside this loop shifts the next group down into index i, and the i += 5 step
        // then skips it until the following second.
        for (int i = 0; i < ((PlayerState)this.player).buffList.size(); i += 5)
          if (Integer.parseInt(((PlayerState)this.player).buffList.elementAt(i + 1).toString()) > 0) {
            int remaining = Integer.parseInt(((PlayerState)this.player).buffList.elementAt(i + 1).toString());
            remaining -= 1000;
            if (remaining <= 0) {
              // Expiry undoes the effect and removes its five entries.
              expireEffect(i);
            } else
              ((PlayerState)this.player).buffList.setElementAt(String.valueOf(remaining), i + 1);
          }
        this.lastTickTime = System.currentTimeMillis();
      }
    }
  }
  
  /**
   * Each effect's icon sits 16 px further right per slot, at y 45. Below the fast limit it blinks
   * on an 8-frame cycle, showing while the counter is above 4. Below the slow limit it blinks on a
   * 15-frame cycle, showing above 10. Otherwise it is steady.
   */
  private void paintEffects(Graphics g) {
    for (int i = 0; i < ((PlayerState)this.player).buffList.size(); i += 5) {
      if (Integer.parseInt(((PlayerState)this.player).buffList.elementAt(i + 1).toString()) <= Integer
          .parseInt(((PlayerState)this.player).buffList.elementAt(i + 4).toString())) {
        if (this.effectTimers[(i / 5)] > 4) {
          drawImageRegion(
              g,
              images[9],
              Integer.parseInt(((PlayerState)this.player).buffList.elementAt(i + 2).toString()) * 16,
              0, 16, 16, 0, 10 + i / 5 * 16 + 3, 45, 20);
        }
        if (--this.effectTimers[(i / 5)] == 0) {
          this.effectTimers[(i / 5)] = 8;
        }
      } else {
        if (Integer.parseInt(((PlayerState)this.player).buffList.elementAt(i + 1).toString()) <= Integer
            .parseInt(((PlayerState)this.player).buffList.elementAt(i + 3).toString())) {
          if (this.effectTimers[(i / 5)] > 10) {
            drawImageRegion(
                g,
                images[9],
                Integer.parseInt(((PlayerState)this.player).buffList.elementAt(i + 2).toString()) * 16,
                0, 16, 16, 0, 10 + i / 5 * 16 + 3, 45, 20);
          }
          if (--this.effectTimers[(i / 5)] == 0) {
            this.effectTimers[(i / 5)] = 15;
          }
        } else {
          drawImageRegion(
              g,
              images[9],
              Integer.parseInt(((PlayerState)this.player).buffList.elementAt(i + 2).toString()) * 16,
              0, 16, 16, 0, 10 + i / 5 * 16 + 3, 45, 20);
        }
      }
    }
  }
  
  private void paintLevelUpAnimation(Graphics g) {
    // Sequence 0 plays while the player is in state 14, and sequence 1 otherwise. The animation is
    // drawn every frame either way.
    if (this.player.state == 14) {
      effectCursors[3].setAnimation(0, effectAnimations[3]);
    } else
      effectCursors[3].setAnimation(1, effectAnimations[3]);
    effectAnimations[3].drawGroup(g, 120, 160, false, false, effectCursors[3].state[0]);
    effectCursors[3].advance(effectAnimations[3]);
  }
  
  // each effect takes five entries: id, remaining time in ms, icon index and two blink thresholds
  private void addEffect(int id, int durationMs, int iconIndex, int slowBlinkLimit, int fastBlinkLimit) {
    // Applying an id again only refreshes its time and blink counter. The icon and limits stay as
    // first set.
    for (int i = 0; i < ((PlayerState)this.player).buffList.size(); i += 5) {
      if (Integer.parseInt(((PlayerState)this.player).buffList.elementAt(i).toString()) == id) {
        ((PlayerState)this.player).buffList.setElementAt(String.valueOf(durationMs), i + 1);
        this.effectTimers[(i / 5)] = 10;
        return;
      }
    }
    
    ((PlayerState)this.player).buffList.addElement(String.valueOf(id));
    ((PlayerState)this.player).buffList.addElement(String.valueOf(durationMs));
    ((PlayerState)this.player).buffList.addElement(String.valueOf(iconIndex));
    ((PlayerState)this.player).buffList.addElement(String.valueOf(slowBlinkLimit));
    ((PlayerState)this.player).buffList.addElement(String.valueOf(fastBlinkLimit));
    // The slot for a new effect is its group number, e.g. a buffList size of 10 gives slot 1.
    this.effectTimers[(((PlayerState)this.player).buffList.size() / 5 - 1)] = 10;
  }
  
  private void expireEffect(int offset) {
    int id = Integer.parseInt(((PlayerState)this.player).buffList.elementAt(offset).toString());
    // From index 4, potionTable[id] is read as (kind, value) pairs. Kinds 4 and 6 set the level
    // flags to 1, and kind 8 takes value away from speed when the effect ends.
    for (int i = 4; i < potionTable[id].length; i += 2)
      switch (potionTable[id][i]) {
      case 4:
        ((PlayerState)this.player).attackMultiplier = 1;
        break;
      case 6:
        ((PlayerState)this.player).damageDivisor = 1;
        break;
      case 8:
        ((PlayerState)this.player).speed -= potionTable[id][(i + 1)];
        break;
      }
    // Removing at the same offset five times deletes the whole group.
    for (int i = 0; i < 5; i++)
      ((PlayerState)this.player).buffList.removeElementAt(offset);
  }
  
  private void enterTaskMenu(int objectType, boolean showOwnTasks) {
    // Shows the offers of an object, or the player's own tasks. When there are no offers, shop
    // objects 6, 7 and 8 open their submenus, object 17 opens the paid weapon list, and anything
    // else returns to the field.
    this.showingOwnTasks = showOwnTasks;
    if (!this.showingOwnTasks) {
      taskMenuEntries = getAvailableOptions(objectType);
      if (taskMenuEntries.isEmpty()) {
        if (objectType == 6)
          openSubMenu(0);
        else if (objectType == 7)
          openSubMenu(1);
        else if (objectType == 8)
          openSubMenu(2);
        else if (objectType == 17)
          openItemList(true, false, true);
        else
          enterBattleScreen();
      } else {
        this.taskCursor = (this.pageStart = this.listScroll = 0);
        // Shows the description (column 7) of the first offer.
        labelStrings = wrapText(itemNames[taskTable[Integer.parseInt(taskMenuEntries.elementAt(this.taskCursor).toString())][7]],
            170, font);
        pageCount = pageCount(taskMenuEntries.size(), 1, 4);
        screenState = 6;
      }
    } else {
      refreshEventFlags();
      // Own tasks list questList itself, so pages count two elements per row.
      taskMenuEntries = ((PlayerState)this.player).questList;
      this.taskCursor = (this.pageStart = this.listScroll = 0);
      if (taskMenuEntries.isEmpty())
        labelStrings = null;
      else
        labelStrings = wrapText(
            itemNames[taskTable[Integer.parseInt(taskMenuEntries.elementAt(this.taskCursor * 2).toString())][7]],
            170, font);
      pageCount = pageCount(taskMenuEntries.size(), 2, 4);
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
    if ((toActionBits(key) & 0x4) != 0) {
      if (--this.taskCursor < 0) {
        this.taskCursor = 3;
      }
      this.listScroll = 0;
    } else if ((toActionBits(key) & 0x8) != 0) {
      if (++this.taskCursor >= 4) {
        this.taskCursor = 0;
      }
      this.listScroll = 0;
    } else if ((toActionBits(key) & 0x1) != 0) {
      this.pageStart -= 4;
      if (this.pageStart < 0) {
        this.pageStart = ((this.pageCount - 1) * 4);
      }
      this.taskCursor = 0;
      this.listScroll = 0;
    } else if ((toActionBits(key) & 0x2) != 0) {
      this.pageStart += 4;
      if (this.pageStart > (this.pageCount - 1) * 4) {
        this.pageStart = 0;
      }
      this.taskCursor = 0;
      this.listScroll = 0;
    } else if ((toActionBits(key) & 0x40) != 0) {
      // Back from own tasks returns to the inventory menu. Offers can only be left when the first
      // offer's column 2 is 0, so a must-accept offer keeps the screen open.
      if (this.showingOwnTasks) {
        this.taskMenuEntries = null;
        openInventoryMenu();
      } else if (taskTable[Integer.parseInt(taskMenuEntries.elementAt(0).toString())][2] == 0) {
        this.taskMenuEntries = null;
        enterBattleScreen();
      }
    } else if ((toActionBits(key) & 32) != 0 || (toActionBits(key) & 16) != 0) {
      if (!this.showingOwnTasks) {
        if (this.pageStart + this.taskCursor >= this.taskMenuEntries.size()) {
          return;
        }
        // Accepting goes through a two-button popup with id 2, which handleMenuAction handles.
        showMenu("确定接受此任务？", 2, 2, 120, 140, 17);
      }
    } else {
      scrollList(key, this.labelStrings, 5);
    }
  }
  
  private void refreshTaskList() {
    if (this.taskMenuEntries == null) {
      return;
    }
    if (this.showingOwnTasks) {
      if (this.taskMenuEntries.isEmpty()) {
        this.labelStrings = null;
        return;
      }
      // In task mode, questList stores two entries per task, so the task id is found at twice the
      // row index.
      if ((this.pageStart + this.taskCursor) * 2 >= this.taskMenuEntries.size()) {
        labelStrings = null;
      } else {
        this.labelStrings = describeItem(11,
            Integer.parseInt(taskMenuEntries.elementAt((this.pageStart + this.taskCursor) * 2).toString()),
            170);
      }
      
    } else if (this.taskMenuEntries.isEmpty()) {
      this.labelStrings = null;
    } else if (this.pageStart + this.taskCursor >= this.taskMenuEntries.size()) {
      this.labelStrings = null;
    } else {
      this.labelStrings = describeItem(4,
          Integer.parseInt(taskMenuEntries.elementAt(this.pageStart + this.taskCursor).toString()),
          170);
    }
  }


    // Screen / scene state constants
    private static final int STATE_PAUSE_MENU = 9;

    private static final int STATE_WORLD_MAP = 8;


    private static final int STATE_TASK_DETAIL = 7;

    private static final int STATE_SUBMENU = 20;
    private static final int STATE_NODE_MAP = 21;    // node map

    private static final int STATE_HELP_LIST = 11;
    private static final int STATE_SOUND_SETTINGS = 10;

    private void drawTaskList(Graphics g) {
        if (taskMenuEntries == null) {
            return;
        }
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);

        // Group 13 frames the player's own tasks, and group 12 the offers.
        effectAnimations[2].drawGroup(g, 120, 160, false, false, showingOwnTasks ? 13 : 12);
        effectAnimations[2].drawGroup(g, 120, 160 + taskCursor * 31, false, false, 6);

        drawImageText(g, images[5], "0123456789/", String.valueOf(((pageStart / 4) + 1)) + "/" + pageCount, 182, 18, 0, 2);

        int i;
        if (!showingOwnTasks) {
            for (i = pageStart; i < (pageStart + 4); i++) {
                if (i < taskMenuEntries.size()) {
                    int eventIdx = Integer.parseInt(taskMenuEntries.elementAt(i).toString());
                    drawString(g, itemNames[taskTable[eventIdx][0]], 120, 44 + ((i - pageStart) * 31), 17, 0xffffff);
                }
            }

            // The soft-key labels depend only on the first entry of taskMenuEntries. When column 2 of
            // that event is 1, the right soft key is blanked by painting over its area.
            int eventIdx1stRow = Integer.parseInt(taskMenuEntries.elementAt(0).toString());
            if (taskTable[eventIdx1stRow][2] == 1) {
                drawPairedString(g, "接受", null, 28, 314, 184, 0xffffff);
                g.setColor(0x161A37);
                g.fillRect(184, 290, 56, 30);
            } else {
                drawPairedString(g, "接受", "返回", 28, 314, 184, 0xffffff);
            }
        } else {
            // In task mode taskMenuEntries holds pairs of an event index and a 0/1 state, so row i
            // reads elements 2i and 2i+1. The bound check is on 2i, so it requires the list to
            // hold complete pairs.
            for (i = pageStart; i < (pageStart + 4); i++) {
                if ((i * 2) < taskMenuEntries.size()) {
                    int leftBadge = taskTable[Integer.parseInt(taskMenuEntries.elementAt(i * 2).toString())][2];
                    int rightBadge = Integer.parseInt(taskMenuEntries.elementAt(i * 2 + 1).toString());

                    int eventIdx = Integer.parseInt(taskMenuEntries.elementAt(i * 2).toString());
                    drawString(g, itemNames[taskTable[eventIdx][0]], 120, 44 + ((i - pageStart) * 31), 17, 0xffffff);

                    // Marks must-accept tasks on the left and ready-to-hand-in tasks on the right,
                    // each cut from the menu sheet.
                    if (leftBadge == 1) {
                        drawImageRegion(g, effectAnimations[2].images[0], 80, 26, 16, 18, 0, 45, 44 + ((i - pageStart) * 31), 17);
                    }
                    if (rightBadge == 1) {
                        drawImageRegion(g, effectAnimations[2].images[0], 130, 69, 18, 13, 0, 195, 44 + ((i - pageStart) * 31) + 3, 17);
                    }
                }
            }

            drawPairedString(g, null, "返回", 28, 314, 184, 0xffffff);
        }

        drawDescription(g, labelStrings, 5, 40, 171, 20, 4);
        drawMenu(g);
    }

    private void openSubMenu(int menu) {
        shopMenuCursor = 0;
        subMenuId = menu;
        screenState = STATE_SUBMENU;
    }

    private void updateSubMenu(int key, int keyHeld, Graphics g) {
        handleSubMenuKey(key);
        drawSubMenu(g);
    }

    private void handleSubMenuKey(int key) {

        // Bit 4 steps the selection back and bit 8 steps it forward, and both wrap around the
        // label list of the current subMenuId. Bit 0x40 leaves the menu, and bits 0x20 and 0x10
        // confirm.
        if ((toActionBits(key) & 4) != 0) {
            shopMenuCursor--;
            if (shopMenuCursor < 0) {
                shopMenuCursor = shopMenus[subMenuId].length - 1;
            }
        } else if ((toActionBits(key) & 8) != 0) {
            shopMenuCursor++;
            if (shopMenuCursor >= shopMenus[subMenuId].length) {
                shopMenuCursor = 0;
            }
        } else if ((toActionBits(key) & 0x40) != 0) {
            enterBattleScreen();
        } else if (((toActionBits(key) & 0x20) != 0 || (toActionBits(key) & 0x10) != 0)) {
            // Submenu 0 (weapons): buy, craft, and sell as gear mode 5. Submenu 1 (armour): buy,
            // and sell as gear mode 4. Submenu 2 (potions): buy potions, sell potions, sell
            // materials.
            switch (subMenuId) {
                case 0:
                    switch (shopMenuCursor) {
                        case 0:
                            openItemList(true, false, false);
                            break;
                        case 1:
                            openItemList(true, true, false);
                            break;
                        case 2:
                            openGearList(5);

                            break;
                    }
                    break;
                case 1:
                    switch (shopMenuCursor) {
                        case 0:
                            openItemList(false, false, false);
                            break;
                        case 1:
                            openGearList(4);

                            break;
                    }
                    break;
                case 2:
                    switch (shopMenuCursor) {
                        case 0:
                            openShop(false, true, true);
                            break;
                        case 1:
                            openShop(true, false, true);
                            break;
                        case 2:
                            openShop(true, false, false);
                            break;
                    }
                    break;
            }
        }
    }

    private void drawSubMenu(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);


        effectAnimations[2].drawGroup(g, 120, 160, false, false, subMenuId == 1 ? 17 : 19);
        // The armour menu has two rows 57 px apart, and the others have three rows 49 px apart.
        effectAnimations[2].drawGroup(g, 120, 160 + shopMenuCursor * (subMenuId == 1 ? 57 : 49), false, false, subMenuId == 1 ? 18 : 20);

        for (int i = 0; i < shopMenus[subMenuId].length; i++) {
            drawString(g, shopMenus[subMenuId][i], 120, (subMenuId == 1 ? 103 : 87) + i * (subMenuId == 1 ? 57 : 49), 17, 0xffffff);
        }

        drawPairedString(g, "确定", "返回", 28, 314, 184, 0xffffff);

    }

    /**
     * Unloads the node scene completely, stops the music and builds one view per world cell. Cells
     * unlock from finished and held tasks. adjacencyTable is dropped until a cell is chosen.
     */
    private void loadWorldMap() throws Exception {
        int i;

        if (map != null) {
            map.unload();
        }
        if (actors != null) {
            actors.removeAllElements();
        }
        if (sceneSprites != null) {
            for (int j = 0; j < sceneSprites.length; j++) {
                ((SceneSprite) sceneSprites[j]).unload();
            }
            sceneSprites = null;
        }
        if (tileBlockers != null) {
            tileBlockers = null;
        }
        if (enemies != null) {
            for (int j = 0; j < enemies.length; j++) {
                ((Enemy) enemies[j]).unload();
            }
            enemies = null;
        }
        soundPlayer.stopPlayer();
        adjacencyTable = null;
        worldMapImages = new Image[worldMapFiles.length];
        for (int j = 0; j < worldMapImages.length; j++) {
            worldMapImages[j] = ResourceCache.loadImage("/" + worldMapFiles[j]);
        }

        cells = new WorldMapView[cellUnlockFlags.length];
        for (i = 0; i < cells.length; i++) {
            cells[i] = new WorldMapView();
            // nodeMarks holds three bytes per cell, so cell i reads entries 3i, 3i+1 and 3i+2.
            // The table must therefore have at least 3 * cellUnlockFlags.length entries.
            cells[i].init(nodeMarks[i * 3], nodeMarks[(i * 3) + 1], nodeMarks[(i * 3) + 2]);
            // Mode 2 is the default for cells not yet unlocked. It is lowered to 0 when
            // cellUnlockFlags already records the cell.
            cells[i].mode = 2;

            if (cellUnlockFlags[i] == 1) {
                cells[i].mode = 0;
            }


        }

        for (i = 0; i < taskTable.length; i++) {
            int firstCell = taskTable[i][9];
            // Columns 9 and 10 of an event row are world-map cell indices, and a negative value
            // means there is no cell. A completed event (taskDoneFlags[i] == 1) opens both of its cells. A
            // cell opened during this load gets mode 1, while one already opened before keeps mode
            // 0.
            if (firstCell >= 0 && taskDoneFlags[i] == 1 && cellUnlockFlags[firstCell] == 0) {
                cells[firstCell].mode = 1;
                cellUnlockFlags[firstCell] = 1;
            }
            int secondCell = taskTable[i][10];
            if (secondCell >= 0 && taskDoneFlags[i] == 1 && cellUnlockFlags[secondCell] == 0) {
                cells[secondCell].mode = 1;
                cellUnlockFlags[secondCell] = 1;
            }
        }

        // The held tasks' flags are refreshed so the pass below sees current progress.
        refreshEventFlags();

        // questList is read as pairs of an event index and a flag, stepping by 2. A nonzero flag
        // opens both cells of the event, and a zero flag opens only the column-9 cell.
        for (i = 0; i < ((PlayerState) player).questList.size(); i += 2) {
            int eventIdx = Integer.parseInt(((PlayerState) player).questList.elementAt(i).toString());
            boolean eventComplete = Integer.parseInt(((PlayerState) player).questList.elementAt(i + 1).toString()) != 0;
            int cell;
            if (eventComplete) {
                int firstCell = taskTable[eventIdx][9];
                if (firstCell >= 0 && cellUnlockFlags[firstCell] == 0) {
                    cells[firstCell].mode = 1;
                    cellUnlockFlags[firstCell] = 1;
                }
                cell = taskTable[eventIdx][10];
                if (cell >= 0 && cellUnlockFlags[cell] == 0) {
                    cells[cell].mode = 1;
                    cellUnlockFlags[cell] = 1;
                }
            } else {
                cell = taskTable[eventIdx][9];

                if (cell >= 0 && cellUnlockFlags[cell] == 0) {
                    cells[cell].mode = 1;
                    cellUnlockFlags[cell] = 1;
                }
            }

            // Must-accept tasks mark their cell: the column-10 cell once the task is ready, else
            // the column-9 cell.
            if (taskTable[eventIdx][2] == 1) {
                cells[cell].hasEvent = true;
            }
        }
        // The player's stage is the selected cell.
        cells[((PlayerState) player).stage].isCurrent = true;
        screenState = STATE_WORLD_MAP;
    }

    private void releaseWorldMap() {
        if (cells == null) {
            return;
        }
        for (int i = 0; i < worldMapFiles.length; i++) {
            ResourceCache.removeImage("/" + worldMapFiles[i]);
        }
        for (int i2 = 0; i2 < cells.length; i2++) {
            if (cells[i2] != null) {
                cells[i2].release();
            }
        }
        worldMapImages = null;

        cells = null;
    }

    private void updateWorldMap(int key, int keyHeld, Graphics g) throws Exception {
        handleWorldMapKey(key);
        updateMapNodes();
        drawWorldMap(g);

    }

    /**
     * Directions move to the nearest unlocked cell on that side. Confirm enters node 0 of the
     * selected stage through the stepped loader.
     */
    private void handleWorldMapKey(int key) throws Exception {
        if ((toActionBits(key) & 4) != 0) {

            moveSelectionToNearest(0);
        } else if ((toActionBits(key) & 8) != 0) {

            moveSelectionToNearest(1);
        } else if ((toActionBits(key) & 1) != 0) {

            moveSelectionToNearest(2);
        } else if ((toActionBits(key) & 2) != 0) {

            moveSelectionToNearest(3);
        } else if ((toActionBits(key) & 0x20) != 0 || (toActionBits(key) & 0x10) != 0) {
            // Selecting a cell builds the adjacency table and selects node 0. targetMapId is taken
            // from column 0 of row 0, and previousNodeIndex starts at -2.
            adjacencyTable = getAdjacencyTable();
            currentNodeIndex = 0;
            previousNodeIndex = -2;
            targetMapId = adjacencyTable[currentNodeIndex][0];

            openLoadingState(5, true);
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

        if (worldMapImages != null) {
            g.drawImage(worldMapImages[0], 0, 0, 20);
        }

        if (cells != null) {
            for (i = 0; i < cells.length; i++) {
                if (cells[i] != null) {
                    cells[i].render(g);
                }
            }
        }
    }

    /**
     * Builds the reward text for currentTaskIndex, so that index must be set before this is
     * called.
     */
    private void openTaskDetail() {
        labelStrings = describeItem(7, -1, 230);
        screenState = STATE_TASK_DETAIL;
    }

    private void updateTaskDetail(int key, int keyHeld, Graphics g) throws Exception {
        handleTaskDetailKey(key);
        drawTaskDetail(g);
    }

    private void handleTaskDetailKey(int key) throws Exception {
        if ((toActionBits(key) & 0x20) != 0 || (toActionBits(key) & 0x10) != 0) {
            // completeEvent runs before the flag is set, and only afterwards is a triggered script
            // looked up for events whose column 2 is 1. currentTaskIndex is then reset to -1 before
            // leaving, so this screen must not be drawn again without a new event.
            completeEvent(currentTaskIndex);
            taskDoneFlags[currentTaskIndex] = 1;

            if (taskTable[currentTaskIndex][2] == 1) {
                int scId = findTriggeredEvent();
                if (scId >= 0) {
                    setScriptId(scId);
                }
            }

            currentTaskIndex = -1;
            enterBattleScreen();
        }

    }

    private void drawTaskDetail(Graphics g) {
        // This method reads taskTable[currentTaskIndex], so it draws only while still in the
        // task-detail state. Otherwise currentTaskIndex may already be -1.
        if (screenState != STATE_TASK_DETAIL) {
            return;
        }
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        effectAnimations[2].drawGroup(g, 120, 160, false, false, 25);
        drawPairedString(g, "确定", null, 28, 314, 184, 0xffffff);

        drawString(g, itemNames[taskTable[currentTaskIndex][0]], 120, 40, 17, 0xffffff);
        drawString(g, "任务完成", 120, 70, 17, 0xffffff);

        int i = 0;
        while (i < labelStrings.size()) {
            drawString(g, labelStrings.elementAt(i).toString(), 10, 100 + i * 30, 20, 0xffffff);

            i++;
        }
    }

    /**
     * Stops the music. The field starts it again through playLoop when play resumes.
     */
    private void openPauseMenu() {
        pauseMenuIndex = 0;
        soundPlayer.stopPlayer();
        screenState = STATE_PAUSE_MENU;
    }

    private void updatePauseMenu(int key, int keyHeld, Graphics g) {
        handlePauseMenuKey(key);
        drawPauseMenu(g);
    }

    private void handlePauseMenuKey(int key) {
        if ((toActionBits(key) & 4) != 0) {
            pauseMenuIndex--;
            if (pauseMenuIndex < 0) {
                pauseMenuIndex = pauseMenuItems.length - 1;
            }
        } else if ((toActionBits(key) & 8) != 0) {
            pauseMenuIndex++;
            if (pauseMenuIndex >= pauseMenuItems.length) {
                pauseMenuIndex = 0;
            }
        } else if ((toActionBits(key) & 0x40) != 0) {
            enterBattleScreen();
        } else if ((toActionBits(key) & 0x20) != 0 || (toActionBits(key) & 0x10) != 0) {
            switch (pauseMenuIndex) {
                case 0:
                    enterBattleScreen();
                    break;
                case 1:
                    // Stages 0, 1, 2 and 11 have no node map, so choosing it there does nothing.
                    if (((PlayerState) player).stage != 0 && ((PlayerState) player).stage != 1 && ((PlayerState) player).stage != 2 && ((PlayerState) player).stage != 11) {
                        layoutNodes();
                        break;
                    } else {

                        return;
                    }
                case 2:
                    // The double-experience entry is only available while stats[12] is 0.
                    // Once it is 1, the item is greyed out and ignored.
                    if (player.stats[12] == 0) {

                        clearKeys();
                        smsSender.begin(GameMIDlet.instance, smsPrompts[2], 1);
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
                    // Goes back to the title through the loader, whose first stage frees the game.
                    openLoadingState(4, false);
                    break;
            }
        }
    }

    private void drawPauseMenu(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);


        effectAnimations[2].drawGroup(g, 120, 160, false, false, 3);
        effectAnimations[2].drawGroup(g, 120, 160 + pauseMenuIndex * 40, false, false, 4);

        for (int i = 0; i < pauseMenuItems.length; i++) {
            int color = 0xffffff;
            if (i == 1 && (((PlayerState) player).stage == 0 || ((PlayerState) player).stage == 1 || ((PlayerState) player).stage == 2 || ((PlayerState) player).stage == 11)) {
                // 8947848 is 0x888888, the grey used for disabled items. The conditions here
                // mirror the ones checked in handlePauseMenuKey.
                color = 8947848;
            } else if (i == 2 && player.stats[12] == 1) {
                color = 8947848;
            }

            drawString(g, pauseMenuItems[i], 120, 37 + i * 40, 17, color);
        }

        drawPairedString(g, "确定", "返回", 28, 314, 184, 0xffffff);

    }

    /**
     * A single pass. Node 0 is placed from nodeOffsets, and each later node goes beside the last
     * already-placed neighbour in its row. A coordinate of 0 counts as not placed, so each node
     * must follow a placed neighbour in index order.
     */
    private void layoutNodes() {
        nodeMapPositions = new int[adjacencyTable.length][2];

        for (int i = 0; i < adjacencyTable.length; i++) {
            if (i == 0) {
                // Stages 0, 1, 2 and 11 have empty offset entries. The pause menu refuses to open
                // this screen for exactly those stages and greys the item out.
                nodeMapPositions[i][0] = 10 + nodeOffsets[((PlayerState) player).stage][0] * 48;
                // Example: stage 3 has offsets {2, 3}, so node 0 sits at (10 + 96, 58 + 144) =
                // (106, 202).
                nodeMapPositions[i][1] = 58 + nodeOffsets[((PlayerState) player).stage][1] * 48;
            } else {
                for (int j = 1; j < adjacencyTable[i].length; j++) {
                    if (adjacencyTable[i][j] != -1 && adjacencyTable[i][j] != -2) {
                        if (nodeMapPositions[adjacencyTable[i][j]][0] == 0 || nodeMapPositions[adjacencyTable[i][j]][1] == 0) {
                            continue;
                        }
                        switch (j) {
                            // Slot 1 puts this node 48 px below its neighbour, slot 2 above it,
                            // slot 3 to the right and slot 4 to the left. In stage 3, node 1's
                            // slot 2 is node 0, which gives (106, 154).
                            case 1:
                                nodeMapPositions[i][0] = nodeMapPositions[adjacencyTable[i][j]][0];
                                nodeMapPositions[i][1] = nodeMapPositions[adjacencyTable[i][j]][1] + 48;
                                break;
                            case 2:
                                nodeMapPositions[i][0] = nodeMapPositions[adjacencyTable[i][j]][0];
                                nodeMapPositions[i][1] = nodeMapPositions[adjacencyTable[i][j]][1] - 48;
                                break;
                            case 3:
                                nodeMapPositions[i][0] = nodeMapPositions[adjacencyTable[i][j]][0] + 48;
                                nodeMapPositions[i][1] = nodeMapPositions[adjacencyTable[i][j]][1];
                                break;
                            case 4:
                                nodeMapPositions[i][0] = nodeMapPositions[adjacencyTable[i][j]][0] - 48;
                                nodeMapPositions[i][1] = nodeMapPositions[adjacencyTable[i][j]][1];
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
        if ((toActionBits(key) & 0x40) != 0) {
            nodeMapPositions = null;

            openPauseMenu();
        }
    }

    private void drawNodeMap(Graphics g) {
        if (screenState != STATE_NODE_MAP) {
            return;
        }
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        effectAnimations[2].drawGroup(g, 120, 160, false, false, 2);
        drawString(g, nodeNames[((PlayerState) player).stage], 120, 13, 17, 0xffffff);

        for (int i = 0; i < adjacencyTable.length; i++) {
            // Tile frame for each node: 0 when it has a world-map exit, 1 otherwise, and 2 for the
            // current node. Each frame is 28 px wide in images[10].
            int dir = 1;
            for (int j = 1; j < adjacencyTable[i].length; j++) {
                if (adjacencyTable[i][j] == -2) {
                    dir = 0;
                } else if (adjacencyTable[i][j] != -1) {
                    switch (j) {
                        case 1:
                            // Arrows are 10 px cells from x 84 in images[10], one per exit, placed
                            // on the matching side of the 28 px tile.
                            drawImageRegion(g, images[10], 84 + (j - 1) * 10, 0, 10, 10, 0, nodeMapPositions[i][0] + 28 / 2, nodeMapPositions[i][1] - 10, 33);
                            continue;
                        case 2:
                            drawImageRegion(g, images[10], 84 + (j - 1) * 10, 0, 10, 10, 0, nodeMapPositions[i][0] + 28 / 2, nodeMapPositions[i][1] + 28 + 10, 17);
                            continue;
                        case 3:
                            drawImageRegion(g, images[10], 84 + (j - 1) * 10, 0, 10, 10, 0, nodeMapPositions[i][0] - 10, nodeMapPositions[i][1] + 28 / 2, 10);
                            continue;
                        case 4:
                            drawImageRegion(g, images[10], 84 + (j - 1) * 10, 0, 10, 10, 0, nodeMapPositions[i][0] + 28 + 10, nodeMapPositions[i][1] + 28 / 2, 6);
                            break;
                    }
                }
            }
            // the selected node always uses the highlighted frame
            if (this.currentNodeIndex == i) {
                dir = 2;
            }
            drawImageRegion(g, images[10], dir * 28, 0, 28, 28, 0, nodeMapPositions[i][0], nodeMapPositions[i][1], 20);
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
        // runs before returning to the pause menu.
        if ((toActionBits(key) & 1) != 0 || (toActionBits(key) & 0x2) != 0) {
            soundPlayer.enabled = !soundPlayer.enabled;
        } else if ((toActionBits(key) & 0x20) != 0 || (toActionBits(key) & 0x10) != 0) {
            saveOptions();

            openPauseMenu();
        }
    }

    private void drawSoundSettings(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        effectAnimations[2].drawGroup(g, 120, 160, false, false, 0);
        effectAnimations[2].drawGroup(g, 120 + (soundPlayer.enabled ? 0 : 35), 160, false, false, 1);
        drawString(g, "声音", 76, 108, 17, 0xffffff);
        drawString(g, "开", 145, 108, 17, 0xffffff);
        drawString(g, "关", 180, 108, 17, 0xffffff);
        drawPairedString(g, "确定", null, 28, 314, 184, 0xffffff);

    }

    /**
     * Mode 8 is the control list alone, nine lines to a page.
     */
    private void openHelpList() {
        labelStrings = describeItem(8, -1, 230);
        pageCount = pageCount(labelStrings.size(), 1, 9);
        pageStart = 0;
        screenState = STATE_HELP_LIST;
    }

    private void updateHelpList(int key, int keyHeld, Graphics g) {
        handleHelpListKey(key);
        drawHelp(g);
    }

    private void handleHelpListKey(int key) {
        if ((toActionBits(key) & 4) != 0) {
            if (pageStart > 0) {
                pageStart -= 9;
            }
        } else if ((toActionBits(key) & 8) != 0) {
            if (pageStart + 9 < labelStrings.size()) {
                pageStart += 9;
            }
        } else if ((toActionBits(key) & 0x40) != 0) {

            openPauseMenu();
        }
    }

    private void drawHelp(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        effectAnimations[2].drawGroup(g, 120, 160, false, false, 2);
        drawString(g, "帮助", 120, 13, 17, 0xFFFFFF);
        for (int i = this.pageStart; i < this.pageStart + 9; i++) {
            if (i < labelStrings.size()) {
                drawString(g, labelStrings.elementAt(i).toString(), 9, 50 + (i - this.pageStart) * 25, 20, 0xFFFFFF);
            }
        }
        if (labelStrings.size() > 9) drawString(g, (pageStart / 9 + 1) + "/" + pageCount, 120, 285, 33, 0xFFFFFF);
        drawPairedString(g, null, "返回", 28, 314, 184, 0xFFFFFF);
    }

    private void openInventoryMenu() {
        inventoryTab = 0;
        screenState = 12;
    }

    private void updateInventoryMenu(int keyCode, int keyState, Graphics g) {
        handleInventoryMenuKey(keyCode);
        drawInventoryMenu(g);
    }

    private void handleInventoryMenuKey(int keyCode) {
        // Bit 4 and bit 8 of toActionBits move the cursor up and down, 1 and 2 page left and right, 64
        // goes back, and 32 or 16 confirm. The other screens use the same bits.
        if ((toActionBits(keyCode) & 4) != 0) {
            if (--inventoryTab < 0) {
                inventoryTab = inventoryTabs.length - 1;
                return;
            }
        } else if ((toActionBits(keyCode) & 8) != 0) {
            if (++inventoryTab >= inventoryTabs.length) {
                inventoryTab = 0;
                return;
            }
        } else {
            if ((toActionBits(keyCode) & 64) != 0) {
                enterBattleScreen();
                return;
            }
            if ((toActionBits(keyCode) & 32) != 0 || (toActionBits(keyCode) & 16) != 0) {
                switch (inventoryTab) {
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
                        openRequestScreen(0,12);
                        return;
                    case 4:
                        enterTaskMenu(-1, true);
                        return;
                    case 5:
                        openStatusPage();
                        break;
                }
                return;
            }
        }
    }

    private void drawInventoryMenu(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        effectAnimations[2].drawGroup(g, 120, 160, false, false, 3);
        effectAnimations[2].drawGroup(g, 120, 160 + inventoryTab * 40, false, false, 4);
        for (int i = 0; i < inventoryTabs.length; i++) drawString(g, inventoryTabs[i], 120, 37 + i * 40, 17, 0xFFFFFF);
        drawPairedString(g, "确定", "返回", 28, 314, 184, 0xFFFFFF);
    }

    /**
     * Five variants, given as (sell, buy, potions): (false, false, true) owned potions, (false,
     * false, false) owned materials, (false, true, true) buy potions, (true, false, true) sell
     * potions, (true, false, false) sell materials. Buying pages over potionTable rows, and the
     * rest page over pairs.
     */
    private void openShop(boolean sell, boolean buy, boolean potions) {
        this.sellMode = sell;
        this.buyMode = buy;
        this.potionMode = potions;
        this.inventoryCursor = 0;
        this.pageStart = 0;
        this.listScroll = 0;
        // the player's inventories hold (id, count) pairs, so each entry takes two elements
        if (buy) this.pageCount = pageCount(potionTable.length, 1, 4);
        else
            this.pageCount = pageCount(potionMode ? ((PlayerState) player).potionPairs.size() : ((PlayerState) player).itemPairs.size(), 2, 4);
        this.shopDialogMode = 0;
        this.screenState = 13;
    }

    private void updateShop(int keyCode, int keyState, Graphics g) throws Exception {
        handleShopKey(keyCode, keyState);
        refreshShopItems();
        drawShopItems(g);
    }

    private void handleShopKey(int keyCode, int keyState) throws Exception {
        if (actionQueue != null) {
            handleMenuAction(keyCode);
            return;
        }
        switch (shopDialogMode) {
            case 0:
                if ((toActionBits(keyCode) & 4) != 0) {
                    if (--inventoryCursor < 0) inventoryCursor = 3;
                    listScroll = 0;
                    return;
                }
                if ((toActionBits(keyCode) & 8) != 0) {
                    if (++inventoryCursor >= 4) inventoryCursor = 0;
                    listScroll = 0;
                    return;
                }
                if ((toActionBits(keyCode) & 1) != 0) {
                    pageStart -= 4;
                    if (pageStart < 0) pageStart = (pageCount - 1) * 4;
                    inventoryCursor = 0;
                    listScroll = 0;
                    return;
                }
                if ((toActionBits(keyCode) & 2) != 0) {
                    pageStart += 4;
                    if (pageStart > (pageCount - 1) * 4) pageStart = 0;
                    inventoryCursor = 0;
                    listScroll = 0;
                    return;
                }
                // Back returns to the potion shop submenu when trading, or to the inventory menu
                // otherwise.
                if ((toActionBits(keyCode) & 64) != 0) {
                    if (buyMode || sellMode) {
						openSubMenu(2);
					} else {
						openInventoryMenu();
					}
					return;
                }
                if ((toActionBits(keyCode) & 32) != 0 || (toActionBits(keyCode) & 16) != 0) {
                    if (buyMode) {
                        if (pageStart + inventoryCursor < potionTable.length) {
                            selectedQuantity = 1;
                            shopDialogMode = 2;
                        }
                        return;
                    }
                    if (sellMode) {
                        // Sell mode needs a real inventory entry under the cursor: entries are
                        // (id, count) pairs, so row r of the page starts at element (pageStart +
                        // inventoryCursor) * 2, and an empty slot past the end opens nothing.
                        if ((pageStart + inventoryCursor) * 2 < (potionMode ? ((PlayerState) player).potionPairs.size() : ((PlayerState) player).itemPairs.size()))  {
                            selectedQuantity = 1;
                            shopDialogMode = 2;
                        }
                        return;
                    }
                    // Owned entries open the action menu, at use for potions or at discard for
                    // materials, which can't move from it.
                    if ((pageStart + inventoryCursor) * 2 < (potionMode ? ((PlayerState) player).potionPairs.size() : ((PlayerState) player).itemPairs.size())) {
                        itemActionIndex = potionMode ? 0 : 2;
                        shopDialogMode = 1;
                    }
                    return;
                }
                scrollList(keyCode, labelStrings, 5);
                return;
            case 1:
                if ((toActionBits(keyCode) & 4) != 0) {
                    // Only potions can change the chosen action.
                    if (potionMode && --itemActionIndex < 0) {
                        itemActionIndex = itemActions.length - 1;
                        return;
                    }
                    return;
                }
                if ((toActionBits(keyCode) & 8) != 0) {
                    if (potionMode && ++itemActionIndex >= itemActions.length) itemActionIndex = 0;
                    return;
                }
                if ((toActionBits(keyCode) & 64) != 0) {
                    shopDialogMode = 0;
                    return;
                }
                if ((toActionBits(keyCode) & 32) == 0 && (toActionBits(keyCode) & 16) == 0) return;
                switch (itemActionIndex) {
                    case 0:
                        // Use drinks one potion and returns to the field.
                        usePotion(Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + inventoryCursor) * 2).toString()));
                        enterBattleScreen();
                        return;
                    case 1:
                        // The quick slot stores the pair offset. It is allowed only when column 3
                        // holds an icon index of 0 or more.
                        if (potionTable[Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + inventoryCursor) * 2).toString())][3] >= 0) {
                            ((PlayerState) player).quickPotionIndex = (pageStart + inventoryCursor) * 2;
                            enterBattleScreen();
                        }
                        return;
                    case 2:
                        selectedQuantity = 1;
                        shopDialogMode = 2;
                        return;
                }
                return;
            case 2:
                if ((toActionBits(keyCode) & 1) != 0) {
                    if (buyMode) {
                        if (selectedQuantity > 1) selectedQuantity--;
                        return;
                    }
                    if (--selectedQuantity < 1) {
                        // Outside buy mode the quantity wraps within 1..count of the selected
                        // stack; the count is the second element of the pair, at index (pageStart
                        // + inventoryCursor) * 2 + 1. With a stack of 5, stepping down from 1 gives 5.
                        selectedQuantity = potionMode ? Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + inventoryCursor) * 2 + 1).toString()) : Integer.parseInt(((PlayerState) player).itemPairs.elementAt((pageStart + inventoryCursor) * 2 + 1).toString());
                    }
                    return;
                }
                if ((toActionBits(keyCode) & 2) != 0) {
                    if (buyMode) {
                        selectedQuantity++;
                        return;
                    }
                    if (++selectedQuantity > (potionMode ? Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + inventoryCursor) * 2 + 1).toString()) : Integer.parseInt(((PlayerState) player).itemPairs.elementAt((pageStart + inventoryCursor) * 2 + 1).toString()))) {
                        selectedQuantity = 1;
                    }
                    return;
                }
                if ((toActionBits(keyCode) & 64) != 0) {
                    // Back from the quantity prompt returns to the action menu in the inventory,
                    // or to the list when trading.
                    shopDialogMode = !sellMode && !buyMode ? 1 : 0;
                    return;
                }
                if ((toActionBits(keyCode) & 32) == 0 && (toActionBits(keyCode) & 16) == 0) return;
                if (buyMode) {
                    // The cost is the price times the quantity, so 3 at 40 gold needs 120.
                    if (!((PlayerState) player).canAfford(potionTable[pageStart + inventoryCursor][1] * selectedQuantity)) {
                        showMenu("金钱不足！", 1, 1, 120, 140, 17);
                        return;
                    }
                    ((PlayerState) player).purchasePotion(pageStart + inventoryCursor, selectedQuantity, potionTable);
                } else {
                    if (sellMode) {
                        if (potionMode) {
                            ((PlayerState) player).sellPotion(Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + inventoryCursor) * 2).toString()), selectedQuantity, potionTable);
                        } else {
                            ((PlayerState) player).sellItem(Integer.parseInt(((PlayerState) player).itemPairs.elementAt((pageStart + inventoryCursor) * 2).toString()), selectedQuantity, itemTable);
                        }
                        shopDialogMode = 0;
                        return;
                    }
                    if (potionMode) {
                        ((PlayerState) player).consumePotion(Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + inventoryCursor) * 2).toString()), selectedQuantity);
                        break;
                    }
                    ((PlayerState) player).consumeItem(Integer.parseInt(((PlayerState) player).itemPairs.elementAt((pageStart + inventoryCursor) * 2).toString()), selectedQuantity);
                    break;
                }
                break;
            default:
                return;
        }
        // Buying and discarding fall through to here and close the prompt. A failed purchase
        // returned earlier and keeps the prompt open under the notice.
        this.shopDialogMode = 0;
    }

    private void refreshShopItems() {
        if (screenState != 13) return;
        if (buyMode) {
            if (pageStart + inventoryCursor >= potionTable.length) labelStrings = null;
            else labelStrings = describeItem(0, pageStart + inventoryCursor, 170);
        } else if (potionMode) {
            if (((PlayerState) player).potionPairs.isEmpty()) labelStrings = null;
            else if ((pageStart + inventoryCursor) * 2 >= ((PlayerState) player).potionPairs.size())
                labelStrings = null;
            else
                labelStrings = describeItem(0, Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + inventoryCursor) * 2).toString()), 170);
        } else {
            if (((PlayerState) player).itemPairs.isEmpty()) {
                labelStrings = null;
            } else {
                if ((pageStart + inventoryCursor) * 2 >= ((PlayerState) player).itemPairs.size()) {
                labelStrings = null;
                return;
            }
            labelStrings = describeItem(1, Integer.parseInt(((PlayerState) player).itemPairs.elementAt((pageStart + inventoryCursor) * 2).toString()), 170);
        }}
    }

    private void drawShopItems(Graphics g) {
        if (screenState != 13) return;
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        effectAnimations[2].drawGroup(g, 120, 160, false, false, 5);
        effectAnimations[2].drawGroup(g, 120, 160 + inventoryCursor * 31, false, false, 6);
        drawImageText(g, images[4], "0123456789-", String.valueOf(player.stats[9]), 124, 17, 0, 1);
        drawImageText(g, images[5], "0123456789/", String.valueOf((pageStart / 4 + 1) + "/" + pageCount), 182, 18, 0, 2);
        int j;
        if (buyMode) {
            for (j = pageStart; j < pageStart + 4; j++)
                if (j < potionTable.length)
                    drawString(g, itemNames[potionTable[j][0]], 120, 44 + (j - pageStart) * 31, 17, 0xFFFFFF);
        } else if (potionMode) {
            for (j = pageStart; j < pageStart + 4; j++)
                if (j * 2 < ((PlayerState) player).potionPairs.size()) {
                    int potionIndex = Integer.parseInt(((PlayerState) player).potionPairs.elementAt(j * 2).toString());
                    drawString(g, itemNames[potionTable[potionIndex][0]], 120, 44 + (j - pageStart) * 31, 17, 0xFFFFFF);
                    drawString(g, "X" + ((PlayerState) player).potionPairs.elementAt(j * 2 + 1).toString(), 202, 44 + (j - pageStart) * 31, 24, 0xFFFFFF);
                }
        } else {
            for (j = pageStart; j < pageStart + 4; j++)
                if (j * 2 < ((PlayerState) player).itemPairs.size()) {
                    int itemIndex = Integer.parseInt(((PlayerState) player).itemPairs.elementAt(j * 2).toString());
                    drawString(g, itemNames[itemTable[itemIndex][0]], 120, 44 + (j - pageStart) * 31, 17, 0xFFFFFF);
                    drawString(g, "X" + ((PlayerState) player).itemPairs.elementAt(j * 2 + 1).toString(), 202, 44 + (j - pageStart) * 31, 24, 0xFFFFFF);
                }
        }
        drawDescription(g, labelStrings, 5, 40, 171, 20, 0);
        drawPairedString(g, buyMode ? "购买" : sellMode ? "出售" : "确定", "返回", 28, 314, 184, 0xFFFFFF);
        if (shopDialogMode == 1) {
            if (potionMode) {
                effectAnimations[2].drawGroup(g, 120, 160, false, false, 7);
                effectAnimations[2].drawGroup(g, 120, 160 + itemActionIndex * 33, false, false, 8);
                // Set-quick is greyed for potions that have no icon (column 3 below 0).
                for (j = 0; j < itemActions.length; j++)
                    if (j == 1 && potionTable[Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + inventoryCursor) * 2).toString())][3] < 0)
                        drawString(g, itemActions[j], 120, 108 + j * 33, 17, 8947848);
                    else
                        drawString(g, itemActions[j], 120, 108 + j * 33, 17, 0xFFFFFF);
            } else {
                effectAnimations[2].drawGroup(g, 120, 160, false, false, 9);
                drawString(g, itemActions[itemActions.length - 1], 120, 141, 17, 0xFFFFFF);
            }
            drawPairedString(g, "确定", "返回", 46, 230, 148, 0xFFFFFF);
        } else if (shopDialogMode == 2) {
            effectAnimations[2].drawGroup(g, 120, 160, false, false, 10);
            if (buyMode) {
                j = pageStart + inventoryCursor;
                drawString(g, "购买多少个？", 120, 110, 17, 0xFFFFFF);
                drawString(g, "需要" + (potionTable[j][1] * selectedQuantity) + "金", 120, 185, 17, 0xFFFFFF);
            } else if (sellMode) {
                if (potionMode) {
                    j = Integer.parseInt(((PlayerState) player).potionPairs.elementAt((pageStart + inventoryCursor) * 2).toString());
                    drawString(g, "出售多少个？", 120, 110, 17, 0xFFFFFF);
                    // The sale price is a twentieth of the price, and at least 1: price 50 gives 2
                    // each, and price 10 gives 1.
                    int potionCost = potionTable[j][1] / 20 == 0 ? 1 : potionTable[j][1] / 20;
                    drawString(g, potionCost * selectedQuantity + "金", 120, 185, 17, 0xFFFFFF);
                } else {
                    j = Integer.parseInt(((PlayerState) player).itemPairs.elementAt((pageStart + inventoryCursor) * 2).toString());
                    drawString(g, "出售多少个？", 120, 110, 17, 0xFFFFFF);
                    int itemCost = itemTable[j][1] / 20 == 0 ? 1 : itemTable[j][1] / 20;
                    drawString(g, itemCost * selectedQuantity + "金", 120, 185, 17, 0xFFFFFF);
                }
            } else drawString(g, "丢弃多少个？", 120, 110, 17, 0xFFFFFF);
            drawImageText(g, images[4], "0123456789-", String.valueOf(selectedQuantity), 120, 166, 0, 2);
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
        if ((toActionBits(keyCode) & 4) != 0) {
            if (--cursorRow < 0) cursorRow = ((PlayerState) player).equipSlots.length - 1;
            listScroll = 0;
            return;
        }
        if ((toActionBits(keyCode) & 8) != 0) {
            if (++cursorRow >= ((PlayerState) player).equipSlots.length) cursorRow = 0;
            listScroll = 0;
            return;
        }
        if ((toActionBits(keyCode) & 64) != 0) {
            openInventoryMenu();
            return;
        }
        if ((toActionBits(keyCode) & 32) != 0 || (toActionBits(keyCode) & 16) != 0) {
            // The row becomes the gear list mode: 0 for the weapon, 1 to 3 for the armour slots.
            openGearList(cursorRow);
            return;
        }
        scrollList(keyCode, labelStrings, 5);
    }

    private void refreshReplaceList() {
        // equipSlots holds pair offsets, so the table row is the element at that offset in
        // weaponSlots or armorSlots.
        if (cursorRow == 0) labelStrings = describeItem(2, Integer.parseInt(((PlayerState) player).weaponSlots.elementAt(((PlayerState) player).equipSlots[cursorRow]).toString()), 170);
        else
            labelStrings = describeItem(3, Integer.parseInt(((PlayerState) player).armorSlots.elementAt(((PlayerState) player).equipSlots[cursorRow]).toString()), 170);
    }

    private void drawReplace(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        effectAnimations[2].drawGroup(g, 120, 160, false, false, 11);
        effectAnimations[2].drawGroup(g, 120, 160 + cursorRow * 31, false, false, 6);
        for (int i = 0; i < ((PlayerState) player).equipSlots.length; i++) {
            if (i == 0) {
                int weaponIndex = Integer.parseInt(((PlayerState) player).weaponSlots.elementAt(((PlayerState) player).equipSlots[i]).toString());
                drawString(g, itemNames[weaponTable[weaponIndex][0]], 120, 44 + i * 31, 17, 0xFFFFFF);
                continue;
            }
            int armorIndex = Integer.parseInt(((PlayerState) player).armorSlots.elementAt(((PlayerState) player).equipSlots[i]).toString());
            drawString(g, itemNames[armorTable[armorIndex][0]], 120, 44 + i * 31, 17, 0xFFFFFF);
        }
        drawDescription(g, labelStrings, 5, 40, 171, 20, cursorRow == 0 ? 2 : 3);
        drawPairedString(g, "更换", "返回", 28, 314, 184, 0xFFFFFF);
    }

    /**
     * Builds a list of pair offsets. Modes 0 and 5 list every weapon but the equipped one. Modes 1
     * to 3 list armour whose id modulo 3 is 0, 1 or 2 and that is not in that slot. Mode 4 lists
     * all armour not equipped in any slot.
     */
    private void openGearList(int mode) {
        listEntries = new Vector();
        this.gearListMode = mode;
        switch (this.gearListMode) {
            default:
                break;

            case 0:
            case 5:
                for (int i = 0; i < ((PlayerState) player).weaponSlots.size(); i += 2) {
					if (i != ((PlayerState) player).equipSlots[0]) {
						listEntries.addElement(String.valueOf(i));
					}
				}

                break;

            case 1:
                // Example: armour ids 0, 1 and 3 at offsets 0, 2 and 4, with slot 1 holding offset
                // 0, list only offset 4 in mode 1.
                for (int i = 0; i < ((PlayerState) player).armorSlots.size(); i += 2)
                    if (Integer.parseInt(((PlayerState) player).armorSlots.elementAt(i).toString()) % 3 == 0 && i != ((PlayerState) player).equipSlots[1])
                        listEntries.addElement(String.valueOf(i));

                break;

            case 2:
                for (int j = 0; j < ((PlayerState) player).armorSlots.size(); j += 2)
                    if (Integer.parseInt(((PlayerState) player).armorSlots.elementAt(j).toString()) % 3 == 1 && j != ((PlayerState) player).equipSlots[2])
                        listEntries.addElement(String.valueOf(j));

                break;

            case 3:
                for (int k = 0; k < ((PlayerState) player).armorSlots.size(); k += 2)
                    if (Integer.parseInt(((PlayerState) player).armorSlots.elementAt(k).toString()) % 3 == 2 && k != ((PlayerState) player).equipSlots[3])
                        listEntries.addElement(String.valueOf(k));

                break;

            case 4:
                for (int l = 0; l < ((PlayerState) player).armorSlots.size(); l += 2)
                    if (l != ((PlayerState) player).equipSlots[1] && l != ((PlayerState) player).equipSlots[2] && l != ((PlayerState) player).equipSlots[3])
                        listEntries.addElement(String.valueOf(l));

                break;
        }
        gearListCursor = 0;
        pageStart = 0;
        listScroll = 0;
        // Each entry in listEntries is a single offset, so pages are counted one element per entry,
        // four to a page.
        pageCount = pageCount(listEntries.size(), 1, 4);
        screenState = 16;
    }

    private void updateGearList(int keyCode, int keyState, Graphics g) throws Exception {
        handleGearListKey(keyCode, keyState);
        refreshGearListItems();
        drawGearList(g);
    }

    /**
     * 处理商店输入
     *
     * @param keyCode int
     * @param key int
     */
    private void handleGearListKey(int keyCode, int key) throws Exception {
      
        if (actionQueue != null) {
            handleMenuAction(keyCode);
            return;
        }
        //向上
        if ((toActionBits(keyCode) & 0x0004) != 0)
        {
            // The cursor wraps within the 4 visible rows even when the page holds fewer items.
            // Rows past the end of the list are ignored on activation and clear labelStrings.
            gearListCursor--;

            if (gearListCursor < 0)
            {
                gearListCursor = 3;
            }
            
            listScroll = 0;
            return;
        }

        else if ((toActionBits(keyCode) & 0x0008) != 0)//向下
        {
            gearListCursor++;

            if (gearListCursor >= 4)
            {
                gearListCursor = 0;
            }
            listScroll = 0;
            return;
        }
        
        else if ((toActionBits(keyCode) & 0x0001) != 0) //左换页
        {
            pageStart -= 4;

            if (pageStart  < 0) {
                pageStart = (pageCount - 1) * 4;
            }
            gearListCursor = 0;
            listScroll = 0;

            return;
        }

        else if ((toActionBits(keyCode) & 0x0002) != 0) //右换页
        {
            pageStart += 4;

            if (pageStart > (pageCount - 1) * 4) {
                pageStart = 0;
            }
            gearListCursor = 0;
            listScroll = 0;

            return;
        }

        else if ((toActionBits(keyCode) & 0x0040) != 0) {//返回上级

            listEntries = null;

            // Modes 0 to 3 are the equip lists and return to the equipment screen. Modes 4 and 5 are the
            // sell lists and return to the shop submenu that opened them. Mode is reset to 0
            // afterwards.
            switch (gearListMode) {
                case 0:
                case 1:
                case 2:
                    openReplace(); //返回菜单
                    break;
                case 3:
                    openReplace(); //返回菜单
                    break;
                case 4:
                    openSubMenu(1); //返回子菜单
                    break;
                case 5:
                    openSubMenu(0); //返回子菜单
                    break;
            }

            gearListMode = 0;
            return;
        }

        else if (((toActionBits(keyCode) & 0x0020) != 0) || ((toActionBits(keyCode) & 0x0010) != 0)) //装备 or 出售
        {
            // Activating an empty slot does nothing. listEntries holds slot indices as strings, and
            // each slot is mapped through weaponSlots or armorSlots to a row of the item table,
            // whose column 2 is the required level compared with stats[0].
            if (pageStart + gearListCursor < listEntries.size()) {
                switch (gearListMode) {
                    case 0: //武器菜单

                        int index = Integer.parseInt(listEntries.elementAt(pageStart + gearListCursor).toString());//槽位序号
                        int listIndex = Integer.parseInt(((PlayerState) player).weaponSlots.elementAt(index).toString());//例表索引
                        if (player.stats[0] < weaponTable[listIndex][2]) {
                            showMenu("等级不够！", 1, 1, 120, 140, Graphics.HCENTER | Graphics.TOP);
                            return;
                        }
                        ((PlayerState) player).equipWeapon(index);
                        listEntries = null;
                        openReplace(); //返回菜单
                        break;
                    case 1:
                    case 2:
                    case 3: //甲 饰 盾

                        int t = Integer.parseInt(listEntries.elementAt(pageStart + gearListCursor).toString());//槽位序号
                        t = Integer.parseInt(((PlayerState) player).armorSlots.elementAt(t).toString());//例表索引
                        if (player.stats[0] < armorTable[t][2]) {
                            showMenu("等级不够！", 1, 1, 120, 140, Graphics.HCENTER | Graphics.TOP);
                            return;
                        }
                        ((PlayerState) player).equipArmor( Integer.parseInt(listEntries.elementAt(pageStart + gearListCursor).toString()));
                        listEntries = null;
                        openReplace(); //返回菜单
                        break;
                    // Selling rebuilds the list in place. The cursor keeps its row, so it may now
                    // point past the end, where activation is ignored.
                    case 4: //防具卖出

                        ((PlayerState) player).sellArmor( Integer.parseInt(listEntries.elementAt(pageStart + gearListCursor).toString()), armorTable);
                        listEntries.removeAllElements();

                        for (int i = 0; i < ((PlayerState) player).armorSlots.size(); i += 2) {
                            if (i != ((PlayerState) player).equipSlots[1] &&
                                    i != ((PlayerState) player).equipSlots[2] &&
                                    i != ((PlayerState) player).equipSlots[3]) {
                                listEntries.addElement(String.valueOf(i));
                            }
                        }
                        break;
                    case 5: //武器卖出

                        ((PlayerState) player).sellWeapon( Integer.parseInt(listEntries.elementAt(pageStart + gearListCursor).toString()), weaponTable);
                        listEntries.removeAllElements();

                        for (int i = 0; i < ((PlayerState) player).weaponSlots.size(); i += 2) {
                            if (i != ((PlayerState) player).equipSlots[0]) {
                                listEntries.addElement(String.valueOf(i));
                            }
                        }
                        break;
                }
            }
        }//商店选择 武器防具
        else {
            scrollList(keyCode, labelStrings, 5);
        }
    }

    
    /**
     * Rebuilds the description of the highlighted item every frame. labelStrings is null when the
     * list is empty or the cursor is past the end, and drawDescription receives that null.
     */
    private void refreshGearListItems() {
        if (listEntries == null) return;
        if (listEntries.isEmpty()) {
            labelStrings = null;
            return;
        }

        if (pageStart + gearListCursor >= listEntries.size()){
            labelStrings = null;
            return;
        }
       
        switch (gearListMode) {//数据描述
            case 0: //武器
            case 5:
                labelStrings = describeItem(
                                2,
                                Integer.parseInt( ((PlayerState)player).weaponSlots.elementAt(
                                         Integer.parseInt(listEntries.elementAt(pageStart + gearListCursor).toString())).toString()),
                        170);
                break;
            case 1:
            case 2:
            case 3:
            case 4: //防具
                labelStrings = describeItem(
                        3,
                        Integer.parseInt( ((PlayerState)player).armorSlots.elementAt(
                                Integer.parseInt(listEntries.elementAt(pageStart + gearListCursor).toString())).toString()), 170);
                break;
        }
    }
        
    private void drawGearList(Graphics g) {
        if (listEntries == null) return;
        g.setColor(0x161A37);//背景色
        g.fillRect(0, 0, 240, 320);
        effectAnimations[2].drawGroup(g, 120, 160, false, false, 0x0C);//边框
        effectAnimations[2].drawGroup(g, 120, 160 + 31 * gearListCursor, false, false, 0x06);//光标
        drawImageText(g, images[5], "0123456789/", "" + ((pageStart / 4  ) + 1) + "/" + pageCount, 182, 18, 0, 2);

        switch (gearListMode) {//绘制商店项
            case 0:
            case 5:
                for (int i = pageStart; i < pageStart + 4; i++) {
                    if (i < listEntries.size()) {
                        int index = Integer.parseInt(listEntries.elementAt(i).toString());//槽位序号
                        index = Integer.parseInt(((PlayerState) player).weaponSlots.elementAt(index).toString());//例表序号

                        drawString(g, itemNames[weaponTable[index][0]], 120, 44 + 31 * (i - pageStart), Graphics.HCENTER | Graphics.TOP, 0xffffff);
                    }
                }
                drawDescription(g, labelStrings, 5, 40, 171, 20, 2);
                break;

            case 1:
            case 2:
            case 3:
            case 4: //防具

                for (int i = pageStart; i < pageStart + 4; i++) {
                    if (i < listEntries.size()) {
                        int t = Integer.parseInt(listEntries.elementAt(i).toString());//槽位序号
                        t = Integer.parseInt(((PlayerState) player).armorSlots.elementAt(t).toString());//例表序号
                        drawString(g, itemNames[armorTable[t][0]], 120, 44 + 31 * (i - pageStart), Graphics.HCENTER |
                                   Graphics.TOP, 0xffffff);
                    }
                }
                drawDescription(g, labelStrings, 5, 40, 171, 20, 3);
                break;
        }

        // The left label reads sell in the two sell modes.
        drawPairedString(g,(gearListMode==5 || gearListMode==4) ? "出售" : "确定" ,"返回" ,  28,314,  184,  0xffffff);
      
        drawMenu(g);
    }
    
    /**
     * The description screen shows 8 lines per page. pageCount comes from pageCount applied to
     * the full list of text lines.
     */
    private void openStatusPage() {

        labelStrings = describeItem(5, -1, 230);
        pageStart = 0;
        pageCount = pageCount(labelStrings.size(), 1, 8); //总页数
       
        screenState = 15;
    }

    private void updateStatusPage(int keyCode, int key, Graphics g) {
        handleStatusPageKey(keyCode);
        drawStatusPage(g);
    }

    private void handleStatusPageKey(int keyCode) { //翻页
        if ((toActionBits(keyCode) & 0x0004) != 0 ) {//上
            if (pageStart > 0) {
                pageStart -= 8;
                return;
            }
        } else if ((toActionBits(keyCode) & 0x0008) != 0 ) {//下

            if (pageStart + 8 < labelStrings.size()) { //还有下一页
                pageStart += 8;
                return;
            }

        } else if ((toActionBits(keyCode) & 0x0040) != 0) {//返回
            openInventoryMenu();
        }
    }

    private void drawStatusPage(Graphics g) { //描述绘画
        g.setColor(0x161A37);
        g.fillRect(0,0, 240, 320);
       
        effectAnimations[2].drawGroup(g, 120, 160, false, false, 14);
        for (int i = pageStart; i < pageStart + 8; i++) {
            if (i < labelStrings.size()) {
                drawString(g, labelStrings.elementAt(i).toString(), 40, 28 + 32 * (i - pageStart), Graphics.LEFT | Graphics.TOP, 0xffffff);
            }
        }

        if (labelStrings.size() > 8) { //多于一页时显示页码
            drawString(g, "" + ( (pageStart  / 8) + 1) + "/" + pageCount, 120, 285, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
        }
       
        drawPairedString(g, null, "返回", 28, 314, 184, 0xffffff);
       
    }

    /**
     * 进入背包界面
     *
     */
    private void initInventory() {
        // Opens the gift inventory after a successful list update, with four rows per page.
        inventoryRow = 0;// 菜单游标的Y坐标
        pageStart = 0;
        listScroll = 0;
        pageCount = pageCount(inventory.size(), 1, 4);
        showingGiftCover = false;
        screenState = 22;
    }

    /**
     * 更新背包界面
     *
     * @param keyCode int
     * @param key int
     * @param g Graphics
     */
    private void updateInventoryScreen(int keyCode, int key, Graphics g) throws Exception {
        handleInventoryInput(keyCode, key);
        refreshInventoryItems();
        drawInventory(g);
    }

    /**
     * 处理背包输入
     *
     * @param keyCode int
     * @param key int
     */
    private void handleInventoryInput(int keyCode, int key) throws Exception {
       
        if (actionQueue != null) {
            handleMenuAction(keyCode);
            return;
        }
     
    
        if (showingGiftCover == false) {

            // Back empties the gift list before leaving.
            if ((toActionBits(keyCode) & 0x0040) != 0) { //返回
                inventory.removeAllElements();
                openInventoryMenu();
               
                return;
            } else if ((toActionBits(keyCode) & 0x0004) != 0) { //上

                inventoryRow--;

                if (inventoryRow < 0) {
                    inventoryRow = 3;
                }
               
                listScroll = 0;

                return;
            } else if ((toActionBits(keyCode) & 0x0008) != 0) { //下

                inventoryRow++;

                if (inventoryRow >= 4) {
                    inventoryRow = 0;
                }
               
                listScroll = 0;

                return;
            } else if ((toActionBits(keyCode) & 0x0001) != 0) { //左换页

                pageStart -= 4;

                if (pageStart  < 0) {
                    pageStart = (pageCount - 1) * 4; //尾页
                }
               
                inventoryRow = 0;
                listScroll = 0;

                return;
            } else if ((toActionBits(keyCode) & 0x0002) != 0) { //右换页

                pageStart += 4;

                if (pageStart > (pageCount - 1) * 4) {
                    pageStart = 0; //首页
                }

                inventoryRow = 0;
                listScroll = 0;

                return;
            } else if ((toActionBits(keyCode) & 0x0020) != 0) {
                //使用
                if (pageStart + inventoryRow < inventory.size()) {

                    // An item whose giftKind is 1 is used through a gift request (type 1). Any
                    // other item sends its giftKind to the info requester (type 4).
                    if (((BookInfo) inventory.elementAt(pageStart + inventoryRow)).giftKind == 1) {
                        openRequestScreen(1, 22);
                    } else {
                        openRequestScreen(4, 22);
                    }

                }
              
                return;
            } else if ((toActionBits(keyCode) & 0x0010) != 0) { //查看
                // Fire asks for the entry's details and cover. The left soft key above uses the
                // entry.
                if (pageStart + inventoryRow < inventory.size()) {
                    openRequestScreen(3, 22);
                }
                return;
            }
            scrollList(keyCode, labelStrings, 5);

        } else if ((toActionBits(keyCode) & 0x0040) != 0) { //关闭图片
            showingGiftCover = false;
        }
    }

    /**
     * 刷新背包条目
     *
     */
    private void refreshInventoryItems() {
        if (screenState != 22) {
            return;
        }

        // While the cover is shown, labelStrings keeps the description set when the item was viewed.
        if (!showingGiftCover){//当显示封面时不执行下面语句
            if (pageStart + inventoryRow >= inventory.size()) {
                labelStrings = null;
                return;
            }

            labelStrings = describeItem(12, pageStart + inventoryRow, 170);
        }
    }

    /**
     * 绘制背包
     *
     * @param g Graphics
     */
    private void drawInventory(Graphics g) {
        if (screenState != 22) {
            return;
        }
        //绘制背景
        g.setColor(0x161A37);//背景色
       
        g.fillRect(0, 0, 240, 320);

        if (showingGiftCover == false) {
            //绘制背景
            effectAnimations[2].drawGroup(g, 120, 160, false, false, 15);

            //绘制选择框
            effectAnimations[2].drawGroup(g, 120, 160 + 31 * inventoryRow, false, false, 0x06);
            //绘制金币
            drawImageText(g, images[4], "0123456789-", String.valueOf(player.stats[9]), 124, 17, 0, 1);

            //绘制页码
            drawImageText(g, images[5], "0123456789/", "" + ((pageStart / 4) + 1) + "/" + pageCount, 182, 18, 0, 2);

            //绘制物品列表
            if (!inventory.isEmpty()) {
                for (int i = pageStart; i < pageStart + 4; i++) {
                    if (i < inventory.size()) {
                        BookInfo book = (BookInfo) inventory.elementAt(i);
                        drawString(g, book.title, 120, 44 + 31 * (i - pageStart), Graphics.HCENTER | Graphics.TOP, 0xffffff);
                        drawString(g, "X" + book.giftQuantity, 202, 44 + 31 * (i - pageStart), Graphics.RIGHT | Graphics.TOP, 0xffffff);
                    }

                }
            }

            drawPairedString(g, "使用", "返回",  28 , 314  , 184, 0xffffff);
            drawString(g, "查看", 120, 314, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
        } else {
            effectAnimations[2].drawGroup(g, 120, 160, false, false, 14);
            //绘制封面
            g.drawImage(currentGift.cover, 120, 85, Graphics.HCENTER | Graphics.VCENTER);
            //绘制标题
            drawString(g, currentGift.title, 120, 85 - currentGift.cover.getHeight() / 2 - 15, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
           
            drawPairedString(g,  null,"返回" ,28,314,   184, 0xffffff);
            
        }

        //绘制菜单项
        drawDescription(g, labelStrings,5, 40, 171, 20, 12);

        drawMenu(g);
    }

    /**
     * 打开功能菜单
     *
     * @param type int
     * @param returnScreen int
     */
    private void openRequestScreen(int type, int returnScreen) {
        // Remembers the screen to return to and resets the result. requestMessage equal to connectingText
        // means the request has not failed or finished. The request runs asynchronously, so the
        // answer must arrive through this object as the listener.
        requestReturnScreen = returnScreen;
        
        requestState = -1;
        requestMessage = connectingText;
        
        giftManager.listener = this;
      
        requestType = type;
        // Types 0 and 2 act on the account, types 1, 3 and 4 on the highlighted gift, and type 5
        // asks for notice 2. Each reply comes back through onResult.
        switch (requestType) {
            case 0:
                giftManager.requestUpdateList(userAccount);
                break;
             case 1: //使用物品
            	
                // Types 1, 3 and 4 read the highlighted item as pageStart + inventoryRow. The
                // caller must have checked that this index lies inside the inventory.
                giftManager.requestUseGift(giftManager.getItem(pageStart + inventoryRow), userAccount);
                break;
            case 2:
                giftManager.requestDraw(userAccount);
                break;
            case 3: //查看物品
                giftManager.requestGiftInfo(giftManager.getItem(pageStart + inventoryRow));
                break;
            case 4:
                 infoRequester.requestInfo(giftManager.getItem(pageStart + inventoryRow).giftKind);
                 break;
             case 5:
                 infoRequester.requestInfo(2);
                 break;
             
        }
        screenState = 23;
    }

    /**
     * 更新功能菜单
     *
     * @param keyCode int
     * @param key int
     * @param g Graphics
     */
    private void updateRequestScreen(int keyCode, int key, Graphics g) throws Exception {
        handleRequestScreenKey(keyCode);
        applyRequestResult();
        drawRequestScreen(g);
    }

    /**
     * 检查返回
     *
     * @param key int
     */
    private void handleRequestScreenKey(int key) {
        // Back is accepted only once requestMessage differs from connectingText. Until then the request
        // screen cannot be left.
        if (!requestMessage.equals(connectingText)) {
            if ((toActionBits(key) & 0x0040) != 0) {
                screenState = requestReturnScreen; //返回起始状态
            }
        }
    }

    /**
     * 运行功能
     *
     */
    private void applyRequestResult() throws Exception {
    	
        // requestState 0 means the request succeeded. The action tied to requestType then runs on
        // the next frame.
        labelStrings = describeItem(16, -1, 170);
        // This runs every frame on the request screen. The message is wrapped again each time, and
        // once requestState is 0 the follow-up for requestType runs.
        if (requestState == 0) {
            switch (requestType) {
                case 0:
                    initInventory();
                    break;
                 case 1:
                	
                     // Using a gift whose title matches the first literal adds 200 gold and
                     // returns to the gift list. A match with the second literal opens the world
                     // map.
                     if (currentGift.title.equals("银行卡")) {
                    	 
                         player.stats[9] += 200;
                         
                         showMenu("获得200金！", 1, 1, 120, 140, Graphics.HCENTER | Graphics.TOP);
                        
                         screenState = 22;
                         return;
                     } else if (currentGift.title.equals("超人外衣")) {
                        loadWorldMap();
                     }

                     break;
                 case 2:
                     initGiftMenu();
                     break;
                 case 3: //查看物品
                     showingGiftCover = true; //显示图片
                     labelStrings = describeItem(12, pageStart + inventoryRow, 170);
                     screenState = 22;
                     break;
                 case 4:
                 case 5:
                     // Saving with action 1 opens the notice link once the write completes.
                     // saveInProgress stops the repeated frames from writing a second time.
                     saveGame(1);
                     break;
            }
        }
    }

    /**
     * 绘制功能菜单
     *
     * @param g Graphics
     */
    private void drawRequestScreen(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        if (labelStrings != null) {
            for (int i = 0; i < labelStrings.size(); i++) {
                drawString(g, labelStrings.elementAt(i).toString(), 120, 140 + i * 30, Graphics.HCENTER | Graphics.TOP, 0xffffff);
            }
        }
        // The back label is drawn only when back is accepted, that is, once requestMessage differs from
        // connectingText.
        if (!requestMessage.equals(connectingText)) {

            drawPairedString(g, null,"返回" ,28,314,   184, 0xffffff);
        }

      
    }

    /**
     * 初始化礼品菜单
     *
     */
    private void initGiftMenu() {
        // Shows the no-gift text when the draw gave nothing, or the gift's text beside its cover.
        if (currentGift == null) {
            labelStrings = describeItem(17, -1, 230);
        } else {
            labelStrings = describeItem(18, -1, 170);
        }

        screenState = 24;
    }

    /**
     * 更新菜单
     *
     * @param keyCode int
     * @param key int
     * @param g Graphics
     */
    private void updateGiftScreen(int keyCode, int key, Graphics g) {
        handleGiftInput(keyCode);
        drawGiftMenu(g);
    }

    /**
     * 处理菜单输入
     *
     * @param key int
     */
    private void handleGiftInput(int key) {
        // Without a gift, confirm leaves and the right soft key asks for the notice (type 5),
        // whose success saves and opens its link. With a gift, only confirm acts.
        if (currentGift == null) {
            if ((toActionBits(key) & 0x0020) != 0 ||(toActionBits(key) & 0x0010) != 0) {
                enterBattleScreen();
                return;
            }
                 
            if ((toActionBits(key) & 0x0040) != 0) {
                 openRequestScreen(5, 24);
                 return;
            }
        } else {
            if ((toActionBits(key) & 0x0020) != 0 ||(toActionBits(key) & 0x0010) != 0) {
            	
                enterBattleScreen();
            }
            
        }
    }

    /**
     * 绘制菜单
     *
     * @param g Graphics
     */
    private void drawGiftMenu(Graphics g) {
        if (screenState != 24) {
            return;
        }
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);

        if (currentGift == null) {
            //绘制背景
            effectAnimations[2].drawGroup(g, 120, 160, false, false, 30);
            
            drawString(g, "礼品验证", 120, 13, Graphics.HCENTER | Graphics.TOP, 0xffffff);

            for (int i = 0; i < labelStrings.size(); i++) {
                drawString(g, labelStrings.elementAt(i).toString(), 9, 50+ i * 25, Graphics.LEFT | Graphics.TOP , 0xffffff);
            }
            drawPairedString(g,"确定","下载" , 28,314,  184, 0xffffff);

           

        } else {
            //绘制背景
            effectAnimations[2].drawGroup(g, 120, 160, false, false, 25);
            //绘制封面
            g.drawImage(currentGift.cover, 120, 85, Graphics.HCENTER | Graphics.VCENTER);
            //绘制标题
            drawString(g, currentGift.title, 120, 85 - currentGift.cover.getHeight() / 2 - 15, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);

            drawDescription(g, labelStrings, 5, 40, 171, 20, 12);

           
            drawPairedString(g, "确定", null, 28, 314,  184, 0xffffff);
        }

       
    }

    /**
     * 进入动画状态
     *
     */
    private void enterAnimation() {
    	
    	screenState=25;
    }

    /**
     * 更新动画状态
     *
     * @param keyCode int
     * @param key int
     * @param g Graphics
     */
    private void updateAnimationScreen(int keyCode, int key, Graphics g) throws Exception {
        handleAnimationInput(keyCode);
        tickAnimation();
        drawAnimation(g);
    }

    /**
     * 处理动画输入
     *
     * @param key int
     */
    private void handleAnimationInput(int key) { 
        // Keys act only once the cutscene animation reaches the last frame of its sequence.
        // Speaker 110 shows no text and ignores keys.
        if (animation == null ||animState == null) return;

        if (dialogSpeaker == 110) return;

        if (animState.state[2] == animation.frameCounts[animState.state[1]] - 1) { //动画播放到最后一帧

            if ((toActionBits(key) & 0x10) != 0)

            {
                if (revealedLineCount < pageLineCount) {

                    revealedLineCount = pageLineCount;
                    // Skipping to the last line reveals it fully. Lines are 1-based here, so the
                    // element read is pageStart + revealedLineCount - 1.
                    revealedCharCount = dialogTextLines.elementAt(pageStart + revealedLineCount - 1).toString().length();
                } else if (revealedLineCount == pageLineCount) {

                    if (revealedCharCount < dialogTextLines.elementAt(pageStart + revealedLineCount - 1).toString().length()) {
                        revealedCharCount = dialogTextLines.elementAt(pageStart + revealedLineCount - 1).toString().length();
                    } else {
                        // Turn the page only while lines remain beyond this page. pageLineCount
                        // becomes the number of lines on the new page. For example, with 10 lines
                        // and 4 per page, moving to pageStart 8 gives 10 % 4 = 2. This only works
                        // when the line count is not an exact multiple of linesPerPage, because an
                        // exact multiple always fails this test first.
                        if (pageStart < dialogTextLines.size() - linesPerPage) {
                            pageStart += linesPerPage;
                            pageLineCount = (pageStart + linesPerPage) > dialogTextLines.size() ? (dialogTextLines.size() %
                                    linesPerPage) : linesPerPage;
                            revealedCharCount = 1;
                            revealedLineCount = 1;
                            highlightLines(pageStart, linesPerPage);
                        } else {

                            // On the last page, column 1 of the current script row picks what
                            // follows. Values 5 and 2 copy column 0 into scriptFrame and start a
                            // battle; any other nonzero value just stops the animation. Zero marks
                            // the battle as over.
                            if ((scriptNodes[scriptNodeIndex][1]) != 0) {

                                // Same paging as the field dialog, except that closing on spawn or
                                // end also returns to the field.
                                dialogShowing = false;

                                if ((scriptNodes[scriptNodeIndex][1]) == 5) {
                                    this.scriptFrame = scriptNodes[scriptNodeIndex][0];
                                    enterBattleScreen(); //战斗

                                } else if (scriptNodes[scriptNodeIndex][1] == 2) {

                                    this.scriptFrame = scriptNodes[scriptNodeIndex][0];
                                    enterBattleScreen();
                                }

                            } else {
                                dialogFinished = true;
                            }
                        }
                    }

                }

            }

        }
    }

    /**
     * 更新动画
     *
     */
    private void tickAnimation() throws Exception {
        // The same script runner as in the field, running on the cutscene screen.
        if (screenState != 25) return;
        soundPlayer.playLoop(1);
        if (scriptNodes != null) {

            runScript();
        }

        // Speaker 110's animation plays by itself. When it ends and the next row is the end
        // opcode, the frame count jumps to that row and play returns to the field.
        if (dialogSpeaker == 110 && animation != null && animState != null && animState.state[4] == 1) {
            dialogShowing = false;
            if ((scriptNodes[scriptNodeIndex][1]) == 5) {
                this.scriptFrame = scriptNodes[scriptNodeIndex][0];
                enterBattleScreen(); //战斗
            }
        }
    }

    /**
     * Loads the speaker's animation on first use: speaker 100 uses iAni1.dat and 103 uses
     * iAni4.dat. Text appears only after the animation reaches its last frame.
     */
    private void drawAnimation(Graphics g) throws Exception {
        if (!dialogShowing || dialogTextLines == null) return;
        if (dialogSpeaker >= 100) {
            if (animation == null)
                animation = ResourceCache.loadAnimation("/a/iAni" + (dialogSpeaker - 100 + 1)  + ".dat");
            if (animState == null) animState = new AnimationCursor();
            
            g.setColor(0x000000);

            g.fillRect(0, 0, 240, 320);
            if (dialogSpeaker == 110) {

                animation.drawGroup(g, 120, 160, false, false, (animState.state[0]));
                animState.advance(animation);

                return;
            }
                
            animation.drawGroup(g, 120, 160, false, false, (animState.state[0]));

            if (animState.state[2] < animation.frameCounts[animState.state[1]] - 1) {

               animState.advance(animation);
                return;
            }

            
            // Text starts brown at x 40, 23 px per line. '<' switches to red and '>' switches
            // back, and the markers themselves are not drawn.
            g.setColor(0x422A0B);
            for (int i = pageStart; (i < (pageStart + linesPerPage)) && (i <= dialogTextLines.size() - 1); i++) {
                String s;

                if ((i - pageStart) < revealedLineCount) {
                        if (i < pageStart + revealedLineCount - 1) {
                                s = dialogTextLines.elementAt(i).toString();
                        } else {
                                s = dialogTextLines.elementAt(i).toString().substring(0, revealedCharCount);
                        }

                        for (int j = 0; j < s.length(); j++) {
                                if (s.charAt(j) == '<') {
                                    g.setColor(0xff0000);
                                } else if (s.charAt(j) == '>') {
                                    g.setColor(0x422A0B);
                                } else {
                                    g.drawChar(s.charAt(j), 40 + font.substringWidth(s, 0, j),
                                                   dialogTextY + ((i - pageStart)) * 23, Graphics.LEFT | Graphics.TOP);
                                }
                        }
                }
            }

            // Typewriter effect: each frame reveals one more character of the current line, then
            // moves to the next line starting at index 1. It stops at pageLineCount until a key
            // turns the page.
            if (revealedCharCount < dialogTextLines.elementAt(pageStart + revealedLineCount - 1).toString().length()) {
                revealedCharCount++;
            } else if (revealedLineCount < pageLineCount) {
                revealedCharCount = 1;
                revealedLineCount++;
            }

        }
    }

// This file holds part of the GameCanvas class. This part covers list and menu drawing,
// the camera, a quick sort of actors, dialog text, and the lookup of item descriptions.

	private Vector describeItem(int mode,int index,int wrapWidth) {
		// Builds the text for a mode and wraps it to wrapWidth. A mode without a case leaves the
		// text empty, which wraps to an empty list.
		String text = "";
		switch (mode) {
		case 0:
			if (buyMode) {
				text = "价格：" + potionTable[index][1] + "金\n";
			}
			if (sellMode) {
				// Sale prices are a twentieth of the price for potions and materials, a fifteenth
				// for weapons and a fifth for armour, never below 1.
				int sellPrice = potionTable[index][1] / 20 == 0 ? 1 : potionTable[index][1] / 20;
				text = "出售：" + sellPrice + "金\n";
			}
   			text += itemNames[potionTable[index][2]];
			break;
		case 1:
			if (sellMode) {
				int sellPrice = itemTable[index][1] / 20 == 0 ? 1 : itemTable[index][1] / 20;
				text = "出售：" + sellPrice + "金\n";
			}
			text += itemNames[itemTable[index][2]];
			break;
		case 2:
			if (this.gearListMode == 5) {
				int sellPrice = weaponTable[index][1] / 15 == 0 ? 1 : weaponTable[index][1] / 15;
				text = "出售：" + sellPrice + "金\n";
			}
			// In the shop list, the price line replaces any sale line.
			if (screenState == 17 && !detailViewOpen) {
				text = "价格：" + weaponTable[index][1] + "金\n";
			}
			text = text + "等级：" + weaponTable[index][2] + "\n攻击力：" + weaponTable[index][4] + "-" + weaponTable[index][5];
			break;
		case 3:
			if (this.gearListMode == 4){
				int sellPrice = armorTable[index][1] / 5 == 0 ? 1 : armorTable[index][1] / 5;
				text = "出售：" + sellPrice + "金\n";
			}
			if (screenState == 17) {
				text = "价格：" + armorTable[index][1] + "金\n";
			}
			text = text + "等级：" + armorTable[index][2] + "\n防御力：" + armorTable[index][4];
			break;
		case 4:
			text = itemNames[taskTable[index][7]];
			break;
		case 5:
			// Status lines: level, experience, HP, MP, base attack and defence, the weapon's
			// damage range, and the total defence of the three armour slots.
			text = "等级: " + player.stats[0+0] + "\n经验: " +
					player.stats[10+0] + "/" + player.stats[11+0] + "\n生命: " +
					 player.stats[1+0] + "/" + player.stats[2+0] + "\n神力: " + player.stats[3+0] + "/" + player.stats[4+0] + "\n基础攻击: " +
					 player.stats[5+0] + "\n基础防御: " + player.stats[6+0] + "\n武器攻击: " +			
					 weaponTable[Integer.parseInt(((PlayerState)player).weaponSlots.elementAt(((PlayerState)player).equipSlots[0]).toString())][4] + "-"+ 
					 weaponTable[Integer.parseInt(((PlayerState)player).weaponSlots.elementAt(((PlayerState)player).equipSlots[0]).toString())][5] + "\n防具防御: " + 
					 (armorTable[Integer.parseInt(((PlayerState)player).armorSlots.elementAt(((PlayerState)player).equipSlots[1]).toString())][4] + 
					 armorTable[Integer.parseInt(((PlayerState)player).armorSlots.elementAt(((PlayerState)player).equipSlots[2]).toString())][4] + 
					 armorTable[Integer.parseInt(((PlayerState)player).armorSlots.elementAt(((PlayerState)player).equipSlots[3]).toString())][4]);
			break;
		case 6:
			// Example: {3, 500, 7, 2, 9, 1} gives the 500 gold cost, then item 7 X2 and item 9 X1,
			// separated by commas.
			text = "需要";
			if (recipeTable[index][1] > 0) {
				text = text + recipeTable[index][1] + "金";
				if (2 < recipeTable[index].length) {
					text += "，";
				}
			}
			// Recipe ingredients follow the gold cost as pairs of (itemTable row, count) from
			// index 2.
			for (int i = 2; i < recipeTable[index].length; i += 2) {
				text = text + itemNames[itemTable[recipeTable[index][i]][0]] + "X" + recipeTable[index][i + 1];
				if (i < recipeTable[index].length - 2) {
					text += "，";
				}
			}
			break;
		case 7:
			// Reward text for currentTaskIndex. Columns 12 to 16 hold gold, item table kind, item row,
			// count and experience.
			if (taskTable[currentTaskIndex][12] > 0) {
				text = text + "获得金钱：" +taskTable[currentTaskIndex][12] +"\n";
			}
			if (taskTable[currentTaskIndex][13] == 0) {
				text = text + "获得物品：" + itemNames[potionTable[taskTable[currentTaskIndex][14]][0]];
			} else if (taskTable[currentTaskIndex][13] == 1) {
				text = text + "获得物品：" + itemNames[itemTable[taskTable[currentTaskIndex][14]][0]];
			} else if (taskTable[currentTaskIndex][13] == 2) {
				text = text + "获得物品：" + itemNames[weaponTable[taskTable[currentTaskIndex][14]][0]];
			} else if (taskTable[currentTaskIndex][13] == 3) {
				text = text + "获得物品：" + itemNames[armorTable[taskTable[currentTaskIndex][14]][0]];
			}
			if (taskTable[currentTaskIndex][15] > 0) {
				text = text + "X" + taskTable[currentTaskIndex][15] +"\n";
			}
			if (taskTable[currentTaskIndex][16] > 0) {
				text = text + "获得经验：" +taskTable[currentTaskIndex][16] ;
			}
			break;
		case 8:
			text = "导航键：角色移动\n5键/中心键：攻击/对话\n1键：使用快捷道具\n7键：技能1\n9键：技能2\n左软键：属性菜单\n右软键：暂停菜单";
			break;
		case 9:
			text = helpText + "导航键：角色移动\n5键/中心键：攻击/对话\n1键：使用快捷道具\n7键：技能1\n9键：技能2\n左软键：属性菜单\n右软键：暂停菜单";
			break;
		case 10:
			// Characters 4 to 8 of the version string.
			text = aboutText + GameMIDlet.STR_GAMEVERSION.substring(4,9) + contactText;
			break;
		case 11:
			// Column 17 is the quest type: 0 is kill and 1 is collect. Column 19 is the target
			// count, shown against taskProgress[index].
			if (taskTable[index][17] == 0) {
				text = "杀死" + itemNames[enemyTable[taskTable[index][18]][0]] + "\n"  + taskProgress[index] +"/" + taskTable[index][19] + "\n";
			} else if (taskTable[index][17] == 1) {
				text = "收集";
				switch (taskTable[index][18]) {
				case 0:
					text += itemNames[potionTable[taskTable[index][20]][0]] + "\n" + taskProgress[index] + "/" + taskTable[index][19] + "\n";
					break;
				case 1:
					text += itemNames[itemTable[taskTable[index][20]][0]] + "\n" + taskProgress[index] + "/" + taskTable[index][19] + "\n";
					break;
				case 2:
					text += itemNames[weaponTable[taskTable[index][20]][0]] + "\n" + taskProgress[index] + "/" + taskTable[index][19] + "\n";
					break;
				case 3:
					text += itemNames[armorTable[taskTable[index][20]][0]] + "\n" + taskProgress[index] + "/" + taskTable[index][19] + "\n";
					break;
				}
			}
			text += itemNames[taskTable[index][7]];
			break;
		case 12:
			BookInfo book;
			// Here index is the gift's position in inventory.
			book = (BookInfo) inventory.elementAt(index);
			text = book.giftText;
			break;
		case 16:
			text  = requestMessage;
			break;
		case 17:
			text = "谢谢参与，您没有获得礼物。不要气馁，多尝试几次一定会有收获！！！\n下载V8书客，即可获得高级礼物。";
			break;
		case 18:
			text = currentGift.giftText;
			break;
		case 19:
			text = "该礼品仅限此游戏使用！\n" + noticeInfo.description;
			break;
		}
		
		return wrapText(text, wrapWidth, font);
	}

	/**
	 * Scrolls description text by whole pages using raw key bits: 0x8 is key 3 (back a page) and
	 * 0x800 is the pound key (forward). Example: 12 lines at 5 per page scroll to 0, 5 and 10, and
	 * no further, since 15 is past the end.
	 */
	private void scrollList(int keyCode, Vector items, int pageSize) {
		if (items == null) {
			return;
		}
		if ((keyCode & 8) != 0) {
			if (this.listScroll > 0) {
				this.listScroll = this.listScroll - 1 * pageSize;
			}
		} else {
			if ((keyCode & 0x800) != 0) {
				if (this.listScroll + 1 * pageSize < items.size()) {
					this.listScroll = this.listScroll + 1 * pageSize;
				}
			}
		}
	}

	/**
	 * Draws itemCount lines starting at listScroll. Styles 2 and 3 colour the level line red when
	 * the player is below it. Style 4 applies the '<' and '>' colour markers. The other styles
	 * draw plain text.
	 */
	private void drawDescription(Graphics g, Vector descriptionLines, int itemCount, int x, int y, int itemHeight, int descriptionStyle) {
		if (descriptionLines == null) {
			return;
		}
		int color = 16777215;
		switch (descriptionStyle) {
		case 0:
		case 1:
		case 5:
		case 6:
		case 12:
			for (int i = this.listScroll; i < this.listScroll + itemCount; i++) {
				if (i < descriptionLines.size()) {
					drawString(g, descriptionLines.elementAt(i).toString(), x, y + (i - this.listScroll) * itemHeight, 0x14, color);
				}
			}
			break;
		case 3:
		case 2:
			int levelRow = 0;
			for (int i = this.listScroll; i < this.listScroll + itemCount; i++) {
				if (i < descriptionLines.size()) {
					color = 16777215;
					String str = descriptionLines.elementAt(i).toString();
					if (gearListMode == 5 ||gearListMode == 4) {
						levelRow = 1;
					}
					if (screenState == 17 && !detailViewOpen) {
						levelRow = 1;
					}
					// Example: a line made of the three-character label and 12 turns red while the
					// player's level is below 12.
					if (i == levelRow && player.stats[0+0] < Integer.parseInt(str.substring(3,str.length()))) {
						color = 16711680;
					}
					drawString(g, descriptionLines.elementAt(i).toString(), x, y + (i - this.listScroll) * itemHeight, 0x14, color);
				}
			}
			break;
		case 4:
			g.setColor(16777215);
			for (int i = this.listScroll; i < this.listScroll + itemCount; i++) {
				if (i < descriptionLines.size()) {
					String text = descriptionLines.elementAt(i).toString();
					for (int index = 0; index < text.length(); index++) {
						if (text.charAt(index) =='<') {
							g.setColor(16711680);
							continue;
						}
						if (text.charAt(index) =='>') {
							g.setColor(16777215);
							continue;
						}
						g.drawChar(text.charAt(index), x + font.substringWidth(text, 0, index),
								y + (i - this.listScroll) * itemHeight, 20);
					}		
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Centres the 240x320 view on (x, y) and clamps it to the map, although the top may sit up to
	 * 36 px above the map. Example: on a 480 px wide map, x 400 gives 280, which is clamped to
	 * 240.
	 */
	private void updateCamera(int x, int y) {
		originX = (short)(x - 120);
		originY = (short)(y - 160);
		if (originX < 0) {
			originX = 0;
		} else if (originX > map.widthInTiles * map.tileWidth - 240) {
			originX = (short)(map.widthInTiles * map.tileWidth - 240);
		}
		if (originY < -36) {
			originY = -36;
		} else if (originY > map.heightInTiles * map.tileHeight - 320) {
			originY = (short)(map.heightInTiles * map.tileHeight - 320);
		}
		// The map is drawn shifted by the negated origin.
		map.offsetX = (short)(-originX);
		map.offsetY = (short)(-originY);
		// The shake timer counts down here, once per field frame.
		if (shakeTimer > 0) {
			shakeTimer--;
		}
	}

	/**
	 * Draws actors in order of posY, so lower actors overlap those above them. The sort works on
	 * (index, y) pairs and leaves actors itself untouched.
	 */
	private void drawSprites(Graphics g) {
		int[][] indexYPos = new int[actors.size()][2];
		for (int i = 0; i < actors.size(); i++) {
			indexYPos[i][0] = i;
			indexYPos[i][1] = ((Actor)actors.elementAt(i)).posY;
		}
		quickSort(indexYPos, 0, indexYPos.length - 1);
		for (int i = 0; i < indexYPos.length; i++) {
			int actorIndex = indexYPos[i][0];
			((Actor)actors.elementAt(actorIndex)).draw(g);		
		}
	}

	/**
	 * In-place quicksort on element 1, ascending, with the first element as the pivot. Equal keys
	 * end up on the right-hand side.
	 */
	private void quickSort(int[][] indexYPos, int start, int end) {
		if (start >= end) {
			return;
		}
		int originalStart = start;
		int originalEnd = end;
		int[] pivot = indexYPos[start];
		while (start < end) {
			while (start < end && pivot[1] <= indexYPos[end][1]) {
				end--;
			}
			if (start < end) {
				indexYPos[start] = indexYPos[end];
				start++;
			}
			while (start < end && pivot[1] > indexYPos[start][1]) {
				start++;
			}
			if (start < end) {
				indexYPos[end] = indexYPos[start];
				end--;
			}
		}
		indexYPos[start] = pivot;
		quickSort(indexYPos, originalStart, start - 1);
		quickSort(indexYPos, start + 1, originalEnd);
	}

	private void startDialog(int speaker) {
		dialogShowing = true;
		dialogFinished = false;
		pageStart = 0;
		revealedLineCount = 1;
		revealedCharCount = 1;
		dialogSpeaker = speaker;
	    dialogTextColor = HIGHLIGHT_DEFAULT;
	
		// Cutscene text (speaker 100 and up) starts at y 160 with five lines per page. Speech
		// boxes start at y 246 with three.
		if(dialogSpeaker >= 100) {
			dialogTextY = 160;
			linesPerPage = 5;
		} else {
			dialogTextY = 246;
			linesPerPage = 3;
		}
		// Lines on the first page: 7 lines at 3 per page give 3, and 2 lines give 2 % 3 = 2.
		pageLineCount = pageStart + linesPerPage > dialogTextLines.size() ? dialogTextLines.size() % linesPerPage : linesPerPage;
	}

	private void drawDialog(Graphics g) throws Exception {
		if (dialogShowing && dialogTextLines != null) {
			// Group 21 is the dialog frame.
			effectAnimations[2].drawGroup(g, 120, 160, false, false, 21);
			g.setColor(dialogTextColor);
			// Typewriter effect. Lines before the current one are drawn whole, and the current
			// line is drawn up to revealedCharCount characters.
			for (int i = pageStart; i < pageStart + linesPerPage && i <= dialogTextLines.size() - 1 && i - pageStart < revealedLineCount; i++) {
				String text;
				if (i < pageStart + revealedLineCount - 1) {
					text = dialogTextLines.elementAt(i).toString();
				} else {
					text = dialogTextLines.elementAt(i).toString().substring(0, revealedCharCount);
				}
				for (int index = 0; index < text.length(); index++) {
					if (text.charAt(index) =='<') {
						g.setColor(16711680);
						continue;
					}
					if (text.charAt(index) =='>') {
						g.setColor(16777215);
						continue;
					}
					g.drawChar(text.charAt(index), 8 + font.substringWidth(text, 0, index), dialogTextY + (i - pageStart) * 23, 20);
				}
			}
			// Each frame reveals one more character. At the end of a line the next line starts,
			// but only while revealedLineCount stays within pageLineCount.
			if (revealedCharCount < dialogTextLines.elementAt(pageStart + revealedLineCount - 1).toString().length()) {
				revealedCharCount++;
			} else {
				if (revealedLineCount < pageLineCount) {
					revealedCharCount = 1;
					revealedLineCount++;
				} 
			}
			// The name banner is drawn last, over the frame.
			drawBanner(g);
		}
	}

    private void drawBanner(Graphics g) throws IOException {
    	// -1 shows a fixed speaker name and 0..99 shows itemNames[dialogSpeaker]. At 100 or more, no
    	// banner is drawn.
    	if(dialogSpeaker >= -1 && dialogSpeaker< 100) {
    		effectAnimations[2].drawGroup(g, 120, 160, false, false, 28);
    	}
    	if (dialogSpeaker >= 0 && dialogSpeaker<100) {
    		drawString(g, itemNames[dialogSpeaker], 50, 215, 17, 16777215);
    	} else {
    		if (dialogSpeaker == -1) {
    			drawString(g, "浪子燕青", 50, 215, 17, 16777215);
    		}
    	}
    }

	/**
	 * Returns the script id to run for the target in touchedObjectType, or -1 when nothing applies. The
	 * checks run in priority order: quest states, then available options, then the item check,
	 * then flag defaults.
	 */
	private int findTriggeredEvent() {
		if (touchedObjectType != -1) {
			if (touchedObjectType == 100 || touchedObjectType == 101) {
				// 不做处理
			} else {
				refreshEventFlags();
				// 逐对检查事件编号与状态
				for (int i = 0; i < ((PlayerState)player).questList.size(); i = i + 2) {
					int index = Integer.parseInt(((PlayerState)player).questList.elementAt(i).toString());
					// 检测事件类型
					switch (taskTable[index][17]) {
					// 杀死
					case 0:
						// 收集物品
					case 1:
					case 3:
						// Kill, collect and visit tasks are ready once their flag is "1". Touching
						// the hand-in object in column 5 then starts the completion script in
						// column 8.
						if (((PlayerState)player).questList.elementAt(i + 1).equals("1")) {
							// 判断交互目标
							if (taskTable[index][5] == touchedObjectType) {
								currentTaskIndex = index;
								return taskTable[index][8];
							}
						}
						break;
					case 2:
						// Talk tasks record the object touched while they are not ready. Once that
						// equals the target in column 18 the flag becomes "1", but the script runs
						// only when the touched object is also the hand-in object.
						if (Integer.parseInt(((PlayerState)player).questList.elementAt(i + 1).toString()) == 0) {
							// The value is cast to byte before it is stored in taskProgress.
							taskProgress[index] = (byte) touchedObjectType;
						}
						if (matchesCounterTarget(index)) {
							if (taskTable[index][5] == touchedObjectType) {
								((PlayerState)player).questList.setElementAt("1", i + 1);
								currentTaskIndex = index;
								return taskTable[index][8];
							}
							((PlayerState)player).questList.setElementAt("1", i + 1);
						} else {
							if (((PlayerState)player).questList.elementAt(i + 1).equals("1")) {
								if (taskTable[index][5] == touchedObjectType) {
									currentTaskIndex = index;
									return taskTable[index][8];
								}
							}	
						}
						break;
					}
				}

				// 检测事件
				taskMenuEntries = getAvailableOptions(touchedObjectType);
	
				for (int i = 0; i < taskMenuEntries.size(); i++) {
					// 获取事件数据
					int index = Integer.parseInt(taskMenuEntries.elementAt(i).toString());
					// A must-accept offer from this object starts its offer script (column 6) at
					// once.
					if (taskTable[index][2] == 1) {
						return taskTable[index][6];
					}
				}
	
				if (touchedObjectType == 24) {
					// 检测物品
					for (int i = 0; i < ((PlayerState)player).itemPairs.size(); i = i+2) {
						// With touchedObjectType 24, holding item 45 in itemPairs always leads to script
						// 68.
						if(((PlayerState)player).itemPairs.elementAt(i).equals(String.valueOf(45))) {
							return 68;
						}
					}
				}
	
				// 按标记选择默认事件
				for (int i = 0; i < defaultScriptTable[touchedObjectType].length; i = i + 2) {
					// 检测标记
					if (taskDoneFlags[defaultScriptTable[touchedObjectType][i]] == 0) {
						// The first pair whose task row is not yet done decides the default
						// script.
						currentTaskIndex = -1;
						return defaultScriptTable[touchedObjectType][i + 1];
					}
				}
			}
		}
		return -1;
	}

    /**
     * Popup id of the world-map prompt, acted on by case 0 of handleMenuAction.
     */
    private static final int MENU_CHOICE = 0;

    /**
     * Dialog colours: red for marked text and white otherwise.
     */
    private static final int HIGHLIGHT_RED = 0xFF0000;
    private static final int HIGHLIGHT_DEFAULT = 0xFFFFFF;

    // Picks the text colour from the first line in range that holds a '<' or '>' marker.
    private void highlightLines(int start, int count) {

        // Lines are scanned in order, and the first '<' or '>' sets the colour and stops the scan;
        // a run of lines without a marker leaves dialogTextColor as it was.
        for (int line = start; line < start + count; line++) {
            // If the range runs past the end of dialogTextLines, the scan ends quietly.
            if (line > dialogTextLines.size() - 1)
                return;
            String text = dialogTextLines.elementAt(line).toString();
            boolean found = false;
            for (int ch = 0; ch < text.length(); ch++) {
                // A '<' found first means the page starts outside a marked run, so it starts
                // white. A '>' found first means it starts inside one, so it starts red.
                if (text.charAt(ch) == '<') {
                    dialogTextColor = HIGHLIGHT_DEFAULT;
                    found = true;
                    break;
                }
                if (text.charAt(ch) == '>') {
                    dialogTextColor = HIGHLIGHT_RED;
                    found = true;
                    break;
                }
            }
            if (found)
                return;
        }
    }

    private void drawMessages(Graphics graphics) {

        // Nothing is drawn while the queue is empty. Group 22 is the notice frame.
        if (messageQueue.isEmpty())
            return;

        effectAnimations[2].drawGroup(graphics, 120, 160, false, false, 22);

        drawString(graphics, messageQueue.firstElement().toString(), 120, 105,
                17, HIGHLIGHT_DEFAULT);

        // Each message stays up for 21 frames: messageTimer counts 20 down to 0, then the message is
        // removed and the count reset for the next one.
        if (messageTimer <= 0) {
            messageTimer = 20;
            messageQueue.removeElementAt(0);
        } else {
            messageTimer--;
        }
    }

    /**
     * Appends to the static queue, which exists only while a game is loaded.
     */
    private static void addMessage(String text) {
        messageQueue.addElement(text);
    }

    /**
     * Plays each group of effectAnimations[1] once, one per frame, while the player is in state
     * 16. powerAnimFrame is set to 0 when the attack starts.
     */
    private void drawPowerAttackAnimation(Graphics graphics) {
        if (player.state == 16 && ((PlayerState) player).powerAnimFrame < effectAnimations[1].partTable.length) {
            effectAnimations[1].drawGroup(graphics, 120, 160, false, false, ((PlayerState) player).powerAnimFrame);
            ((PlayerState) player).powerAnimFrame++;
        }
    }

    private void drawPathAnimation(Graphics graphics) {

        if (iceTrailActive) {
            // a new trail segment starts every 7 frames at the player's position
            if (iceTrailFrame % 7 == 0) {
                // iceTrailFrame 14 gives iceTrailCount 3, so record 2 is set to the player's position
                // right then and its animation restarts.
                iceTrailCount = iceTrailFrame / 7 + 1;

                iceTrailPositions[iceTrailCount - 1][0] = player.posX;
                iceTrailPositions[iceTrailCount - 1][1] = player.posY;
                bossIceStates[iceTrailCount - 1].setAnimation(0, bossIces[iceTrailCount - 1]);
            }

            // Cleared each frame so that only the first live segment that hits decides hitboxSegmentIndex.
            enemies[0].hitboxes = null;

            // Segments whose animation has finished are parked by setting element 1 of their state
            // to -1.
            for (int pathIndex = 0; pathIndex < iceTrailCount; pathIndex++) {
                if (bossIceStates[pathIndex].state[4] == 0) {
                    if (enemies[0].hitboxes == null) {
                        enemies[0].hitboxes = enemies[0].buildHitboxes(bossIces[pathIndex],
                                bossIceStates[pathIndex], 0);
                        if (enemies[0].hitboxes != null)
                            hitboxSegmentIndex = pathIndex;
                    }

                    // Trail segments are drawn at their world positions shifted by the camera
                    // origin.
                    bossIces[pathIndex].drawGroup(graphics, iceTrailPositions[pathIndex][0] -
                                    originX,
                            iceTrailPositions[pathIndex][1] - originY, false, false,
                            bossIceStates[pathIndex].state[0]);

                    bossIceStates[pathIndex].advance(bossIces[pathIndex]);
                } else {
                    bossIceStates[pathIndex].state[1] = -1;
                }
            }

            // The trail ends when the last segment's animation finishes.
            if (iceTrailCount == (bossIces.length - 1) &&
                    bossIceStates[bossIces.length - 2].state[4] == 1) {
                bossIceStates[bossIces.length - 2].state[1] = -1;
                iceTrailActive = false;
            }

            // Stops counting at 7*(length-1)-1, so iceTrailCount never goes past length-1; the last
            // sheet is kept for the ambush.
            if (iceTrailFrame < 7 * (bossIces.length - 1) - 1) {
                iceTrailFrame++;
            }
        } else if (fullIceActive) {
            // The full sheet is given sequence 0 on every frame, drawn at the screen centre, and
            // ended once its cursor reports finished.
            bossIceStates[bossIces.length - 1].setAnimation(0, bossIces[bossIces.length -
                    1]);
            if (bossIceStates[bossIces.length - 1].state[4] == 0) {
                enemies[0].hitboxes =
                        enemies[0].buildHitboxes(bossIces[bossIces.length - 1],
                                bossIceStates[bossIces.length - 1], 0);
                bossIces[bossIces.length - 1].drawGroup(graphics, 120, 160, false,
                        false,
                        bossIceStates[bossIces.length - 1].state[0]);

                bossIceStates[bossIces.length - 1].advance(bossIces[bossIces.length -
                        1]);
            } else {
                bossIceStates[bossIces.length - 1].state[1] = -1;
                fullIceActive = false;
            }
        }
    }

    /**
     * Opens or closes the popup. mode becomes lastRequestId, hover the button count (1 or 2),
     * abort the text x, x the text y, and y the anchor. Null or empty text closes the popup.
     */
    private void showMenu(String text, int mode, int hover, int abort,
                          int x, int y) {
        if (text == null || text.length() == 0) {
            actionQueue = null;

        } else {
            lastRequestId = mode;
            actionQueue = wrapText(text, 230, font);
            popupButtonCount = hover;
            popupTextX = abort;
            popupTextY = x;
            menuTextAnchor = y;
        }

    }

    /**
     * Confirm closes the popup and acts on its id: 0 opens the world map with currentNodeIndex -2,
     * and 2 accepts the highlighted offer. Back only closes two-button popups.
     */
    private void handleMenuAction(int index) throws Exception {
        if ((toActionBits(index) & 0x20) != 0 || (toActionBits(index) & 0x10) != 0) {
            actionQueue = null;
            switch (lastRequestId) {
                case 0:
                    currentNodeIndex = -2;
                    loadWorldMap();
                    break;
                case 2:
                    // Row value 16 while player.stats[14] is 0, or 26 while stats[15] is 0, opens
                    // the pay dialog instead of granting the entry; any other row goes straight to
                    // acceptTask and the battle screen.
                    if (Integer.parseInt(taskMenuEntries.elementAt(pageStart + taskCursor)
                            .toString()) == 16 && player.stats[14] == 0) {
                        clearKeys();

                        smsSender.begin(GameMIDlet.instance, smsPrompts[6], 3);

                    } else if (Integer.parseInt(taskMenuEntries.elementAt(pageStart +
                            taskCursor).toString()) == 26 && player.stats[15] == 0) {
                        clearKeys();

                        smsSender.begin(GameMIDlet.instance, smsPrompts[8], 4);

                    } else {

                        acceptTask(Integer.parseInt(taskMenuEntries
                                .elementAt(pageStart + taskCursor).toString()));
                        enterBattleScreen();
                    }
                    break;
                default:
                    break;
            }

        } else if ((toActionBits(index) & 0x40) != 0 && popupButtonCount == 2) {
            actionQueue = null;
        }
    }

    private void drawMenu(Graphics graphics) {
        if (actionQueue != null) {

            // Group 24 is the one-button frame (popupButtonCount 1) and 23 is the two-button frame; with
            // one button the "返回" label is left out.
            effectAnimations[2].drawGroup(graphics, 120, 160, false, false, popupButtonCount
                    == 1 ? 24 : 23);

            drawPairedString(graphics, "确定", popupButtonCount == 1 ? null : "返回", 46,
                    230, 148, HIGHLIGHT_DEFAULT);

            for (int i = 0; i < actionQueue.size(); i++) {
                drawString(graphics, actionQueue.elementAt(i).toString(),
                        popupTextX, popupTextY + i * 30, menuTextAnchor,
                        HIGHLIGHT_DEFAULT);
            }
        }
    }

    private boolean collectItem(Actor actor, Actor other) {
        if (actor.equals(player) && other.dropShown) {
            String msg = null;

            // dropIconIndex 2 or below is armour, named through armorTable; other types use itemTable.
            // Either way, column 0 indexes itemNames.
            if (other.dropIconIndex <= 2) {

                ((PlayerState) player).addArmor(other.dropItemId, 1);

                msg = "获得 " + itemNames[armorTable[other.dropItemId][0]];
            } else {

                ((PlayerState) player).addItem(other.dropItemId, 1);

                msg = "获得 " + itemNames[itemTable[other.dropItemId][0]];
            }

            other.active = false;
            other.dropShown = false;
            other.dropIconIndex = -1;

            addMessage(msg);
            return true;
        }
        return false;
    }

    // Moves an actor one step (0 up, 1 down, 2 left, 3 right), clipped by the map
    // edges and by solid actors; the player touching scene sprite 102 changes room.
    private void moveWithCollision(Actor actor, int direction,
                                   boolean primaryMove) throws Exception {
        if (!actor.active)
            return;

        if (actor.velX == 0 && actor.velY == 0)
            return;

        if (direction == 0) {
            actor.velX = 0;
            actor.velY = primaryMove ? -actor.speed : -actor.slideStepY;

            // The edge check uses speed even on a walk, so it can still trim the step when the
            // actor is within one run step of the edge.
            if (actor.posY + actor.groupBounds[1] - actor.speed < 0) {
                int limit = -(actor.posY + actor.groupBounds[1]);
                actor.velY = limit > actor.velY ? limit : actor.velY;
            }

            for (int i = 0; i < actors.size(); i++) {
                Actor other;
                if ((other = (Actor) actors.elementAt(i)).active &&
                        !other.equals(actor)) {
                    if (other.groupBounds[2] == 0 && other.groupBounds[3] == 0) {
                        continue;
                    }
                    if (actor.kind == 3) {
                        if (other.kind != 1 && other.kind != 2)
                            continue;
                    } else if (actor.kind == 0) {
                        if (other.kind != 1 && other.kind != 2 && !other.dropShown)
                            continue;
                    }
                    if (other.kind != 1 && other.state == 4 && !other.dropShown)
                        continue;

                    if (other.posY + other.groupBounds[1] + other.groupBounds[3] <= actor.posY +
                            actor.groupBounds[1] &&
                            other.posX + other.groupBounds[0] + other.groupBounds[2] > actor.posX +
                                    actor.groupBounds[0] &&
                            other.posX + other.groupBounds[0] < actor.posX + actor.groupBounds[0] +
                                    actor.groupBounds[2] &&
                            actor.posY + actor.groupBounds[1] - actor.speed < other.posY +
                                    other.groupBounds[1] + other.groupBounds[3]) {

                        int offset = -(actor.posY + actor.groupBounds[1] -
                                (other.posY + other.groupBounds[1] + other.groupBounds[3]));

                        actor.velY = offset > actor.velY ? offset : actor.velY;

                        if (offset == actor.velY && actor.velY == 0) {
                            if (primaryMove) {

                                // A scene sprite with id 102 touched by the player is a door. Its
                                // target is adjacencyTable[currentNodeIndex][state+1]: -1 blocks, -2 asks to
                                // go to the world map, and anything else is the next cell, whose
                                // node is in column 0.
                                if (actor.equals(player) && other.kind == 1 &&
                                        ((SceneSprite) other).typeId == 102) {
                                    if (adjacencyTable != null) {
                                        if (adjacencyTable[currentNodeIndex][other.state + 1] == -1) {

                                            return;
                                        }

                                        if (adjacencyTable[currentNodeIndex][other.state + 1] == -2) {

                                            showMenu("前往大地图？",
                                                    GameCanvas.MENU_CHOICE, 2, 120,
                                                    140, 17);
                                            return;
                                        } else {
                                            currentNodeIndex = adjacencyTable[currentNodeIndex][other.state + 1];

                                            targetMapId = adjacencyTable[currentNodeIndex][0];
                                        }
                                        openLoadingState(5, true);
                                        return;
                                    } else {
                                        loadWorldMap();
                                        return;
                                    }
                                } else {
                                    if (!collectItem(actor, other)) {
                                        // If the blocker covers only one edge of the actor, the
                                        // actor is pushed sideways by saveInProgress and re-moved with
                                        // primaryMove false. That move can't recurse again, which ends
                                        // the recursion.
                                        if (other.posX + other.groupBounds[0] < actor.posX +
                                                actor.groupBounds[0] &&
                                                other.posX + other.groupBounds[0] + other.groupBounds[2] > actor.posX + actor.groupBounds[0]) {
                                            actor.velX += actor.slideStepX;
                                        }

                                        if (other.posX + other.groupBounds[0] < actor.posX +
                                                actor.groupBounds[0] + actor.groupBounds[2] &&
                                                other.posX + other.groupBounds[0] + other.groupBounds[2] > actor.posX +
                                                        actor.groupBounds[0] + actor.groupBounds[2]) {
                                            actor.velX -= actor.slideStepX;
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
            actor.velY = primaryMove ? actor.speed : actor.slideStepY;

            if (actor.posY + actor.groupBounds[1] + actor.groupBounds[3] + actor.speed >
                    map.pixelHeight) {
                int limit = map.pixelHeight -
                        (actor.posY + actor.groupBounds[1] + actor.groupBounds[3]);
                actor.velY = limit < actor.velY ? limit : actor.velY;
            }

            for (int i = 0; i < actors.size(); i++) {
                Actor other;
                if ((other = (Actor) actors.elementAt(i)).active &&
                        !other.equals(actor)) {
                    if (other.groupBounds[2] == 0 && other.groupBounds[3] == 0) {
                        continue;
                    }
                    if (actor.kind == 3) {
                        if (other.kind != 1 && other.kind != 2)
                            continue;
                    } else if (actor.kind == 0) {
                        if (other.kind != 1 && other.kind != 2 && !other.dropShown)
                            continue;
                    }
                    if (other.kind != 1 && other.state == 4 && !other.dropShown)
                        continue;
                    if (other.posY + other.groupBounds[1] >= actor.posY + actor.groupBounds[1] +
                            actor.groupBounds[3] &&
                            other.posX + other.groupBounds[0] + other.groupBounds[2] > actor.posX +
                                    actor.groupBounds[0] &&
                            other.posX + other.groupBounds[0] < actor.posX + actor.groupBounds[0] +
                                    actor.groupBounds[2] &&
                            actor.posY + actor.groupBounds[1] + actor.groupBounds[3] + actor.speed > other.posY + other.groupBounds[1]) {
                        int offset = other.posY + other.groupBounds[1] -
                                (actor.posY + actor.groupBounds[1] + actor.groupBounds[3]);
                        actor.velY = offset < actor.velY ? offset : actor.velY;

                        if (offset == actor.velY && actor.velY == 0) {
                            if (primaryMove) {

                                if (actor.equals(player) && other.kind == 1 &&
                                        ((SceneSprite) other).typeId == 102) {
                                    if (adjacencyTable != null) {
                                        if (adjacencyTable[currentNodeIndex][other.state + 1] == -1) {

                                            return;
                                        }

                                        if (adjacencyTable[currentNodeIndex][other.state + 1] == -2) {

                                            showMenu("前往大地图？",
                                                    GameCanvas.MENU_CHOICE, 2, 120,
                                                    140, 17);
                                            return;
                                        } else {
                                            currentNodeIndex = adjacencyTable[currentNodeIndex][other.state + 1];

                                            targetMapId = adjacencyTable[currentNodeIndex][0];
                                        }
                                        openLoadingState(5, true);
                                        return;
                                    } else {
                                        loadWorldMap();
                                        return;
                                    }
                                } else {
                                    if (!collectItem(actor, other)) {
                                        if (other.posX + other.groupBounds[0] < actor.posX +
                                                actor.groupBounds[0] &&
                                                other.posX + other.groupBounds[0] + other.groupBounds[2] > actor.posX + actor.groupBounds[0]) {
                                            actor.velX += actor.slideStepX;
                                        }

                                        if (other.posX + other.groupBounds[0] < actor.posX +
                                                actor.groupBounds[0] + actor.groupBounds[2] &&
                                                other.posX + other.groupBounds[0] + other.groupBounds[2] > actor.posX +
                                                        actor.groupBounds[0] + actor.groupBounds[2]) {
                                            actor.velX -= actor.slideStepX;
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
            actor.velX = primaryMove ? -actor.speed : -actor.slideStepX;
            actor.velY = 0;

            if (actor.posX + actor.groupBounds[0] - actor.speed < 0) {
                int limit = -(actor.posX + actor.groupBounds[0]);
                actor.velX = limit > actor.velX ? limit : actor.velX;
            }

            for (int i = 0; i < actors.size(); i++) {
                Actor other;
                if ((other = (Actor) actors.elementAt(i)).active &&
                        !other.equals(actor)) {
                    if (other.groupBounds[2] == 0 && other.groupBounds[3] == 0) {
                        continue;
                    }
                    if (actor.kind == 3) {
                        if (other.kind != 1 && other.kind != 2)
                            continue;
                    } else if (actor.kind == 0) {
                        if (other.kind != 1 && other.kind != 2 && !other.dropShown)
                            continue;
                    }
                    if (other.kind != 1 && other.state == 4 && !other.dropShown)
                        continue;
                    if (other.posX + other.groupBounds[0] + other.groupBounds[2] <= actor.posX +
                            actor.groupBounds[0] &&
                            other.posY + other.groupBounds[1] + other.groupBounds[3] > actor.posY +
                                    actor.groupBounds[1] &&
                            other.posY + other.groupBounds[1] < actor.posY + actor.groupBounds[1] +
                                    actor.groupBounds[3] &&
                            actor.posX + actor.groupBounds[0] - actor.speed < other.posX +
                                    other.groupBounds[0] + other.groupBounds[2]) {
                        int offset = -(actor.posX + actor.groupBounds[0] -
                                (other.posX + other.groupBounds[0] + other.groupBounds[2]));

                        actor.velX = offset > actor.velX ? offset : actor.velX;

                        if (offset == actor.velX && actor.velX == 0) {
                            if (primaryMove) {

                                if (actor.equals(player) && other.kind == 1 &&
                                        ((SceneSprite) other).typeId == 102) {
                                    if (adjacencyTable != null) {
                                        if (adjacencyTable[currentNodeIndex][other.state + 1] == -1) {

                                            return;
                                        }

                                        if (adjacencyTable[currentNodeIndex][other.state + 1] == -2) {

                                            showMenu("前往大地图？",
                                                    GameCanvas.MENU_CHOICE, 2, 120,
                                                    140, 17);
                                            return;
                                        } else {
                                            currentNodeIndex = adjacencyTable[currentNodeIndex][other.state + 1];

                                            targetMapId = adjacencyTable[currentNodeIndex][0];
                                        }
                                        openLoadingState(5, true);
                                        return;
                                    } else {
                                        loadWorldMap();
                                        return;
                                    }
                                } else {
                                    if (!collectItem(actor, other)) {
                                        if (other.posY + other.groupBounds[1] < actor.posY +
                                                actor.groupBounds[1] &&
                                                other.posY + other.groupBounds[1] + other.groupBounds[3] > actor.posY + actor.groupBounds[1]) {
                                            actor.velY += actor.slideStepY;
                                        }

                                        if (other.posY + other.groupBounds[1] < actor.posY +
                                                actor.groupBounds[1] + actor.groupBounds[3] &&
                                                other.posY + other.groupBounds[1] + other.groupBounds[3] > actor.posY +
                                                        actor.groupBounds[1] + actor.groupBounds[3]) {
                                            actor.velY -= actor.slideStepY;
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
            actor.velX = primaryMove ? actor.speed : actor.slideStepX;
            actor.velY = 0;

            if (actor.posX + actor.groupBounds[0] + actor.groupBounds[2] + actor.speed >
                    map.pixelWidth) {
                int limit = map.pixelWidth -
                        (actor.posX + actor.groupBounds[0] + actor.groupBounds[2]);
                actor.velX = limit < actor.velX ? limit : actor.velX;
            }

            for (int i = 0; i < actors.size(); i++) {
                Actor other;
                if ((other = (Actor) actors.elementAt(i)).active &&
                        !other.equals(actor)) {
                    if (other.groupBounds[2] == 0 && other.groupBounds[3] == 0) {
                        continue;
                    }
                    if (actor.kind == 3) {
                        if (other.kind != 1 && other.kind != 2)
                            continue;
                    } else if (actor.kind == 0) {
                        if (other.kind != 1 && other.kind != 2 && !other.dropShown)
                            continue;
                    }
                    if (other.kind != 1 && other.state == 4 && !other.dropShown)
                        continue;
                    if (other.posX + other.groupBounds[0] >= actor.posX + actor.groupBounds[0] +
                            actor.groupBounds[2] &&
                            other.posY + other.groupBounds[1] + other.groupBounds[3] > actor.posY +
                                    actor.groupBounds[1] &&
                            other.posY + other.groupBounds[1] < actor.posY + actor.groupBounds[1] +
                                    actor.groupBounds[3] &&
                            actor.posX + actor.groupBounds[0] + actor.groupBounds[2] + actor.speed > other.posX + other.groupBounds[0]) {
                        int offset = other.posX + other.groupBounds[0] -
                                (actor.posX + actor.groupBounds[0] + actor.groupBounds[2]);
                        actor.velX = offset < actor.velX ? offset : actor.velX;

                        if (offset == actor.velX && actor.velX == 0) {
                            if (primaryMove) {

                                if (actor.equals(player) && other.kind == 1 &&
                                        ((SceneSprite) other).typeId == 102) {
                                    if (adjacencyTable != null) {
                                        if (adjacencyTable[currentNodeIndex][other.state + 1] == -1) {

                                            return;
                                        }

                                        if (adjacencyTable[currentNodeIndex][other.state + 1] == -2) {

                                            showMenu("前往大地图？",
                                                    GameCanvas.MENU_CHOICE, 2, 120,
                                                    140, 17);
                                            return;
                                        } else {
                                            currentNodeIndex = adjacencyTable[currentNodeIndex][other.state + 1];

                                            targetMapId = adjacencyTable[currentNodeIndex][0];
                                        }
                                        openLoadingState(5, true);
                                        return;
                                    } else {
                                        loadWorldMap();
                                        return;
                                    }
                                } else {
                                    if (!collectItem(actor, other)) {
                                        if (other.posY + other.groupBounds[1] < actor.posY +
                                                actor.groupBounds[1] &&
                                                other.posY + other.groupBounds[1] + other.groupBounds[3] > actor.posY + actor.groupBounds[1]) {
                                            actor.velY += actor.slideStepY;
                                        }

                                        if (other.posY + other.groupBounds[1] < actor.posY +
                                                actor.groupBounds[1] + actor.groupBounds[3] &&
                                                other.posY + other.groupBounds[1] + other.groupBounds[3] > actor.posY +
                                                        actor.groupBounds[1] + actor.groupBounds[3]) {
                                            actor.velY -= actor.slideStepY;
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
        Vector options = new Vector();
        for (int row = 0; row < taskTable.length; row++) {
            if (taskTable[row][4] == eventType && player.stats[0] >= taskTable[row][3]) {
                if (!(taskTable[row][11] == -1 ||
                        taskDoneFlags[taskTable[row][11]] == 1)) {
                    continue;
                }
                if (taskDoneFlags[row] == 0 ||
                        (taskDoneFlags[row] == 1 && taskTable[row][1] == 1)) {
                    options.addElement(String.valueOf(row));
                }
            }
        }

        // drop the entries the player already holds
        for (int row = 0; row < options.size(); row++) {
            // questList holds index/value pairs, so only even slots are compared against the row
            // numbers.
            for (int slot = 0; slot < ((PlayerState) player).questList.size(); slot +=
                    2) {
                if (options.elementAt(row).equals(((PlayerState) player).questList
                        .elementAt(slot))) {
                    options.removeElementAt(row);
                    row--;

                    break;
                }
            }
        }
        return options;
    }

    private void acceptTask(int taskIndex) {

        // A skill row with column 2 equal to 1 is pushed to the front as the pair (index, "0");
        // any other row is appended at the end as the same pair. Both keep questList in
        // index/counter pairs.
        if (taskTable[taskIndex][2] == 1) {
            ((PlayerState) player).questList.insertElementAt(String.valueOf(0), 0);
            ((PlayerState) player).questList.insertElementAt(String.valueOf(taskIndex), 0);
        } else {
            ((PlayerState) player).questList.addElement(String.valueOf(taskIndex));
            ((PlayerState) player).questList.addElement(String.valueOf(0));
        }

        switch (taskTable[taskIndex][17]) {
            case 0:
            case 1:
                taskProgress[taskIndex] = 0;
                break;
            case 2:
            case 3:
                taskProgress[taskIndex] = -1;
                break;
            default:
                break;
        }
    }

    // Updates the completion flag stored after each event id in the pair list
    private void refreshEventFlags() {
        if (((PlayerState) this.player).questList.isEmpty()) {
            return;
        }
        for (int i = 0; i < ((PlayerState) this.player).questList.size(); i+=2) {
            switch (taskTable[Integer.parseInt(((PlayerState) this.player).questList.elementAt(i).toString())][17]) {
            case 0:
                if (isCounterFull(Integer.parseInt(((PlayerState) this.player).questList
                        .elementAt(i).toString()))) {
                    ((PlayerState) this.player).questList
                            .setElementAt("1", i+1);
                } else {
                    ((PlayerState) this.player).questList
                            .setElementAt("0", i+1);
                }
                break;
            case 1:
                if (refreshCounterFromStore(Integer.parseInt(((PlayerState) this.player).questList
                        .elementAt(i).toString()))) {
                    ((PlayerState) this.player).questList
                            .setElementAt("1", i+1);
                } else {
                    ((PlayerState) this.player).questList
                            .setElementAt("0", i+1);
                }
                break;
            case 2:
                if (matchesCounterTarget(Integer.parseInt(((PlayerState) this.player).questList
                        .elementAt(i).toString()))) {
                    ((PlayerState) this.player).questList
                            .setElementAt("1", i+1);
                } else {
                    ((PlayerState) this.player).questList
                            .setElementAt("0", i+1);
                }
                break;
            case 3:
                if (hasReachedTarget(Integer.parseInt(((PlayerState) this.player).questList
                        .elementAt(i).toString()))) {
                    ((PlayerState) this.player).questList
                            .setElementAt("1", i+1);
                } else {
                    ((PlayerState) this.player).questList
                            .setElementAt("0", i+1);
                }
                break;
            }
        }
    }
    //完成
    private void completeEvent(int taskIndex) {
        int pairIndex = 0;
        for (int i = 0; i < ((PlayerState) this.player).questList.size(); i+=2) {
            if (((PlayerState) this.player).questList.elementAt(i)
                    .equals(String.valueOf(taskIndex))) {
                // If the id is not found, pairIndex stays 0 and the first pair in the list is removed
                // instead, so callers must pass an id that is present.
                pairIndex = i;
                break;
            }
        }
        ((PlayerState) this.player).questList.removeElementAt(pairIndex);
        ((PlayerState) this.player).questList.removeElementAt(pairIndex);
        if (taskTable[taskIndex][17] == 1) {
            switch (taskTable[taskIndex][18]) {
            case 0:
                ((PlayerState) this.player).consumePotion(taskTable[taskIndex][20],
                                taskTable[taskIndex][19]);
                break;
            case 1:
                ((PlayerState) this.player).consumeItem(taskTable[taskIndex][20],
                                taskTable[taskIndex][19]);
                break;
            case 2:
                ((PlayerState) this.player).removeWeapon(taskTable[taskIndex][20],
                                taskTable[taskIndex][19]);
                break;
            case 3:
                ((PlayerState) this.player).removeArmor(taskTable[taskIndex][20],
                                taskTable[taskIndex][19]);
                break;
            }
        }
        this.player.stats[9] += taskTable[taskIndex][12];
        if (taskTable[taskIndex][13] >= 0) {
            switch (taskTable[taskIndex][13]) {
            case 0:
                ((PlayerState) this.player).addPotion(taskTable[taskIndex][14],
                                taskTable[taskIndex][15]);
                break;
            case 1:
                ((PlayerState) this.player).addItem(taskTable[taskIndex][14],
                                taskTable[taskIndex][15]);
                break;
            case 2:
                ((PlayerState) this.player).addWeapon(taskTable[taskIndex][14],
                                taskTable[taskIndex][15]);
                break;
            case 3:
                ((PlayerState) this.player).addArmor(taskTable[taskIndex][14],
                                taskTable[taskIndex][15]);
                break;
            }
        }
        if (this.player.stats[0] < 99) {
            this.player.stats[10] += taskTable[taskIndex][16];
        }
    }

    private boolean isCounterFull(final int taskIndex) {
        if (this.taskProgress[taskIndex] >= taskTable[taskIndex][19]) {
            this.taskProgress[taskIndex] = taskTable[taskIndex][19];
            return true;
        }
        return false;
    }

    private boolean refreshCounterFromStore(final int taskIndex) {
        switch (taskTable[taskIndex][18]) {
            case 0: {
                for (int i = 0;
                     i < ((PlayerState) this.player).potionPairs.size();
                     i += 2) {
                    if (((PlayerState) this.player).potionPairs.elementAt(i)
                            .equals(String.valueOf(taskTable[taskIndex][20]))) {
                        this.taskProgress[taskIndex] = Integer.parseInt(
                                ((PlayerState) this.player).potionPairs
                                        .elementAt(i + 1).toString());
                        if (this.taskProgress[taskIndex] >= taskTable[taskIndex][19]) {
                            this.taskProgress[taskIndex] = taskTable[taskIndex][19];
                            return true;
                        }
                    }
                }
                break;
            }
            case 1: {
                for (int i = 0;
                     i < ((PlayerState) this.player).itemPairs.size();
                     i += 2) {
                    if (((PlayerState) this.player).itemPairs.elementAt(i)
                            .equals(String.valueOf(taskTable[taskIndex][20]))) {
                        this.taskProgress[taskIndex] = Integer.parseInt(
                                ((PlayerState) this.player).itemPairs
                                        .elementAt(i + 1).toString());
                        if (this.taskProgress[taskIndex] >= taskTable[taskIndex][19]) {
                            this.taskProgress[taskIndex] = taskTable[taskIndex][19];
                            return true;
                        }
                    }
                }
                break;
            }
            case 2: {
                this.taskProgress[taskIndex] = 0;
                for (int i = 0;
                     i < ((PlayerState) this.player).weaponSlots.size();
                     i += 2) {
                    if (((PlayerState) this.player).weaponSlots.elementAt(i)
                            .equals(String.valueOf(taskTable[taskIndex][20]))
                            && ((PlayerState) this.player).weaponSlots
                            .elementAt(i + 1).equals("-2")) {
                        ++this.taskProgress[taskIndex];
                    }
                }
                if (this.taskProgress[taskIndex] >= taskTable[taskIndex][19]) {
                    this.taskProgress[taskIndex] = taskTable[taskIndex][19];
                    return true;
                }
                break;
            }
            case 3: {
                this.taskProgress[taskIndex] = 0;
                for (int i = 0;
                     i < ((PlayerState) this.player).armorSlots.size();
                     i += 2) {
                    if (((PlayerState) this.player).armorSlots.elementAt(i)
                            .equals(String.valueOf(taskTable[taskIndex][20]))
                            && ((PlayerState) this.player).armorSlots.elementAt(i + 1)
                            .equals("-2")) {
                        ++this.taskProgress[taskIndex];
                    }
                }
                if (this.taskProgress[taskIndex] >= taskTable[taskIndex][19]) {
                    this.taskProgress[taskIndex] = taskTable[taskIndex][19];
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private boolean matchesCounterTarget(final int taskIndex) {
        if (this.taskProgress[taskIndex] == taskTable[taskIndex][18]) {
            return true;
        }
        return false;
    }

    private boolean hasReachedTarget(final int taskIndex) {
        if (this.taskProgress[taskIndex] == taskTable[taskIndex][18]) {
            return true;
        }
        return false;
    }

    //使用药水
    private void usePotion(int potionId) {
        ((PlayerState) this.player).consumePotion(potionId, 1);
        int iconIndex = 0;
        int durationMs = 0;
        // entries from index 4 on are (effect type, value) pairs
        for (int i = 4; i < potionTable[potionId].length; i+=2) {
            switch (potionTable[potionId][i]) {
            case 0:
                this.player.stats[1] += potionTable[potionId][i + 1];
                if (this.player.stats[1] > this.player.stats[2]) {
                    this.player.stats[1] = this.player.stats[2];
                }
                this.player.damageKind = 0;
                this.player.damageTimer = 10;
                this.player.damageOffset = 17;
                this.player.damageRise = 0;
                this.player.damageText = new StringBuffer().append("+").append(potionTable[potionId][i + 1])
                        .toString();
                break;
            case 1:
                this.player.stats[2] += potionTable[potionId][i + 1];
                break;
            case 2:
                this.player.stats[3] += potionTable[potionId][i + 1];
                if (this.player.stats[3] > this.player.stats[4]) {
                    this.player.stats[3] = this.player.stats[4];
                }
                this.player.damageKind = 2;
                this.player.damageTimer = 10;
                this.player.damageOffset = 17;
                this.player.damageRise = 0;
                this.player.damageText = new StringBuffer().append("+").append(potionTable[potionId][i + 1])
                        .toString();
                break;
            case 3:
                this.player.stats[4] += potionTable[potionId][i + 1];
                break;
            case 4:
                ((PlayerState) this.player).attackMultiplier = potionTable[potionId][i + 1];
                break;
            case 5:
                this.player.stats[5] += potionTable[potionId][i + 1];
                this.player.stats[7] += potionTable[potionId][i + 1];
                break;
            case 6:
                ((PlayerState) this.player).damageDivisor = potionTable[potionId][i + 1];
                break;
            case 7:
                this.player.stats[6] += potionTable[potionId][i + 1];
                this.player.stats[8] += potionTable[potionId][i + 1];
                break;
            case 8:
                this.player.speed += potionTable[potionId][i + 1];
                break;
            case 9:
                durationMs = potionTable[potionId][i + 1] * 1000;
                break;
            case 10:
                iconIndex = potionTable[potionId][i + 1];
                break;
            }
        }

        if (durationMs > 0) {
            this.slowBlinkThreshold = durationMs / 3;
            this.fastBlinkThreshold = this.slowBlinkThreshold / 3;
            addEffect(potionId, durationMs, iconIndex, this.slowBlinkThreshold, this.fastBlinkThreshold);
        }
    }

    // Finds the scene object of kind 1 the player is touching
    private void detectEventHit() {
        touchedObjectType = -1;
        touchedObjectIndex = -1;
        for (int i = 0; i < actors.size(); i++) {
            if (((Actor) actors.elementAt(i)).kind == 1) {
                ((Actor) actors.elementAt(i)).showEmote = false;
                if (((SceneSprite) actors.elementAt(i)).typeId >= 0 && ((SceneSprite) actors.elementAt(i)).typeId <= 101) {
                    if (isInCircle(((Actor) actors.elementAt(i)).posX, ((Actor) actors.elementAt(i)).posY, ((Actor) actors.elementAt(i)).hitRadius,
                            ((Actor) actors.elementAt(actors.indexOf(this.player))).posX, ((Actor) actors.elementAt(actors.indexOf(this.player))).posY,
                            ((Actor) actors.elementAt(actors.indexOf(this.player))).hitRadius)) {
                        touchedObjectType = ((SceneSprite) actors.elementAt(i)).typeId;
                        touchedObjectIndex = i;
                        if (((SceneSprite) actors.elementAt(i)).typeId < 100) {
                            ((Actor) actors.elementAt(i)).showEmote = true;
                        }
                        if (((SceneSprite) actors.elementAt(i)).typeId == 101) {
                            if (this.player.stats[13] != 1) {
                                ((Actor) actors.elementAt(i)).showEmote = true;
                            }
                            if (((SceneSprite) actors.elementAt(i)).state != 3) {
                                ((SceneSprite) actors.elementAt(i)).state = 4;
                                ((SceneSprite) actors.elementAt(i)).cursor.setAnimation(((SceneSprite) actors.elementAt(i)).state, ((SceneSprite) actors.elementAt(i)).animData);
                            }
                        }
                    } else {
                        if (((SceneSprite) actors.elementAt(i)).typeId == 101) {
                            if (((SceneSprite) actors.elementAt(i)).state != 3) {
                                ((SceneSprite) actors.elementAt(i)).state = 2;
                                ((SceneSprite) actors.elementAt(i)).cursor.setAnimation(((SceneSprite) actors.elementAt(i)).state, ((SceneSprite) actors.elementAt(i)).animData);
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
        if (touchedObjectType == 101) {
            if ((i = randomInt(1, 100)) <= 50) {
                int dropIndex = randomInt(0, itemTable.length - 1);
                message = new StringBuffer().append("获得").append(itemNames[itemTable[dropIndex][0]]).toString();
                ((PlayerState) this.player).addItem(dropIndex, 1);
            } else {
                int dropIndex = randomInt(8, potionTable.length - 5);
                message = new StringBuffer().append("获得").append(itemNames[potionTable[dropIndex][0]]).toString();
                ((PlayerState) this.player).addPotion(dropIndex, 1);
            }
            ((SceneSprite) actors.elementAt(touchedObjectIndex)).state = 3;
        } else {
            if (randomInt(1, 100) <= 30) {
                message = "啥都没有！";
            } else {
                if ((i = randomInt(1, 100)) <= 70) {
                    int dropIndex = randomInt(0, itemTable.length - 1);
                    message = new StringBuffer().append("获得").append(itemNames[itemTable[dropIndex][0]]).toString();
                    ((PlayerState) this.player).addItem(dropIndex, 1);
                } else {
                    int dropIndex = randomInt(0, 7);
                    message = new StringBuffer().append("获得").append(itemNames[potionTable[dropIndex][0]]).toString();
                    ((PlayerState) this.player).addPotion(dropIndex, 1);
                }
            }
            ((SceneSprite) actors.elementAt(touchedObjectIndex)).state = 1;
        }

        addMessage(message);
        ((SceneSprite) actors.elementAt(touchedObjectIndex)).cursor.setAnimation(((SceneSprite) actors.elementAt(touchedObjectIndex)).state, ((SceneSprite) actors.elementAt(touchedObjectIndex)).animData);
    }

    //判定接触
    private void processPlayerAttacks() {
        if (this.player.state == 4) {
            return;
        }
        if ((this.player.hitboxes == null) && !((PlayerState) this.player).screenWideAttack) {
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
                if (!((PlayerState) this.player).screenWideAttack) {
                    for (int k = 0; k < this.player.hitboxes.length; k++) {
                        if (isOverlapping(this.player.posX + this.player.hitboxes[k][0],
                                this.player.posY + this.player.hitboxes[k][1], this.player.hitboxes[k][2],
                                this.player.hitboxes[k][3], enemies[i].posX
                                        + ((Enemy) enemies[i]).groupBounds[0], enemies[i].posY
                                        + ((Enemy) enemies[i]).groupBounds[1], ((Enemy) enemies[i]).groupBounds[2],
                                ((Enemy) enemies[i]).groupBounds[3])) {
                            if (enemies[i].kind == 5 && enemies[i].state == 1) {
                                hit = 0;
                                break;
                            }
                            if (enemies[i].kind == 4 && enemies[i].state == 11) {
                                hit = 0;
                                break;
                            }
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
                                - originX + ((Enemy) enemies[i]).groupBounds[0],
                        enemies[i].posY - originY + ((Enemy) enemies[i]).groupBounds[1],
                        ((Enemy) enemies[i]).groupBounds[2], ((Enemy) enemies[i]).groupBounds[3])) {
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
                        for (int k = 0; k < enemies[i].stateIds.length; k++) {
                            if (enemies[i].stateIds[k] == 3) {
                                enemies[i].state = 3;
                                break;
                            }
                        }
                    } else if (screenHit != 0) {
                        enemies[i].state = 23;
                        fullIceActive = false;
                        iceTrailActive = false;
                        for (int k = 0; k < bossIceStates.length; k++) {
                            bossIceStates[k].state[1] = -1;
                        }
                    } else if (enemies[i].state != 23) {
                        enemies[i].state = 3;
                    }
                    // Damage scales with attackMultiplier and is never less than 1, so even a zero result
                    // still costs 1.
                    int damage = computeAttackDamage((Enemy) enemies[i])
                            * ((PlayerState) this.player).attackMultiplier;
                    if (damage <= 0) {
                        damage = 1;
                    }
                    enemies[i].stats[2] -= damage;
                    enemies[i].damageTimer = 10;
                    enemies[i].damageOffset = 17;
                    enemies[i].damageRise = 0;
                    enemies[i].damageText = new StringBuffer().append("-").append(damage)
                            .toString();
                    ((Enemy) enemies[i]).hitsTaken++;
                    if (enemies[i].stats[2] <= 0) {
                        enemies[i].stats[2] = 0;
                        enemies[i].state = 4;
                        if (enemies[i].kind == 7) {
                            enemies[i + 1].state = 4;
                            enemies[i + 2].state = 4;
                        }
                        for (int k = 0; k < ((PlayerState) this.player).questList.size(); k+=2) {
                            int taskIndex = Integer.parseInt(((PlayerState) this.player).questList.elementAt(k).toString());
                            if (taskTable[taskIndex][17] == 0 && ((Enemy) enemies[i]).typeId - 200 == taskTable[taskIndex][18]) {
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
                                        ++this.taskProgress[taskIndex];
                                    }
                                    continue;
                                }
                                ++this.taskProgress[taskIndex];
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
                                this.player.stats[10] += computeExperienceGain(enemies[i].stats[1],
                                        enemies[i].stats[5]);
                            }
                        } else if (this.player.stats[0] < 99) {
                            this.player.stats[10] += computeExperienceGain(enemies[i].stats[1], enemies[i].stats[5]);
                        }
                        rollEnemyDrop((Enemy) enemies[i]);
                    } else {
                        spawnSplitEnemy((Enemy) enemies[i]);
                    }
                }
            }
        }
        if (((PlayerState) this.player).screenWideAttack) {
            ((PlayerState) this.player).screenWideAttack = false;
        }
    }

    // Starts the follow-up script once the exit area is reached or the battle is won
    private void checkExitTriggers() throws Exception {
        int i;
        if (loadedMapId == 39 && this.player.posX > hotspotRect[0] && this.player.posX < hotspotRect[0] + hotspotRect[2]
                && this.player.posY > hotspotRect[1] && this.player.posY < hotspotRect[1] + hotspotRect[3]) {
            for (i = 0; i < ((PlayerState) this.player).questList.size(); i+=2) {
                if (Integer.parseInt(((PlayerState) this.player).questList.elementAt(i).toString()) == 20
                        && ((PlayerState) this.player).questList.elementAt(i + 1).equals("0")) {
                    soundPlayer.setResource(new StringBuffer().append("/s/").append(musicFiles[0]).toString());
                    setScriptId(123);
                    enterAnimation();
                    return;
                }
            }
        }

        if (enemies == null) {
            return;
        }
        if (enemies[0].kind >= 4) {
            // noneActive stays 1 only if no enemy up to and including the first kind 7 entry is active.
            // Entries after it are not checked.
            int noneActive = 1;
            for (i = 0; i < enemies.length; i++) {
                if (enemies[i].active) {
                    noneActive = 0;
                }
                if (enemies[i].kind == 7) {
                    break;
                }
            }
            if ((noneActive != 0) && (this.player.state != 14)) {
                switch (enemies[0].kind) {
                    case 4:
                        soundPlayer.setResource(new StringBuffer().append("/s/").append(musicFiles[0]).toString());
                        setScriptId(124);
                        enterAnimation();
                        return;
                    case 5:
                        soundPlayer.setResource(new StringBuffer().append("/s/").append(musicFiles[0]).toString());
                        if (loadedMapId == 59) {
                            i = 125;
                        } else {
                            i = 129;
                        }
                        setScriptId(i);
                        enterAnimation();
                        return;
                    case 6:
                        soundPlayer.setResource(new StringBuffer().append("/s/").append(musicFiles[0]).toString());
                        setScriptId(126);
                        enterAnimation();
                        return;
                    case 7:
                        soundPlayer.setResource(new StringBuffer().append("/s/").append(musicFiles[0]).toString());
                        setScriptId(127);
                        enterAnimation();
                        return;
                }
            }
        }
    }

	private int computeAttackDamage(Enemy enemy){
		int attack=player.stats[5];
		int weaponIndex=Integer.parseInt(((PlayerState)player).weaponSlots.elementAt(((PlayerState)player).equipSlots[0]).toString());
		int weaponDamage=randomInt(weaponTable[weaponIndex][4], weaponTable[weaponIndex][5]);
		int defense=enemy.stats[4];
		// The criticalHit roll is always true, so criticalHit alone, state 15, or screenWideAttack all give triple
		// damage. Enemies with skill 9 are also turned to face the player.
		if(((PlayerState)player).criticalHit&&randomInt(1, 100)<=100||player.state==15||((PlayerState)player).screenWideAttack){ // triple damage
			enemy.damageKind=4;
			for(int i=0; i<enemy.stateIds.length; ++i)
				if(enemy.stateIds[i]==9){
					enemy.state=9;
					enemy.facingDir=facingToward(enemy.posX);
					enemy.moveDir=enemy.facingDir==2?3:2;
					break;
				}
			return (attack+weaponDamage-defense)*3;
		} else{
			enemy.damageKind=3;
			return attack+weaponDamage-defense;
		}
	}

	private void spawnSplitEnemy(Enemy en){
		if(en.kind!=5)
			return;
		// 80% of the starting HP
		int threshold=en.maxHp*80*100/10000;
		// Only the first living actor in enemies is used, and both it and this enemy take half of
		// the current HP, so a split can repeat each time HP drops under the new 80% mark.
		if(en.stats[2]<threshold){
			for(int i=0; i<enemies.length; ++i)
				if(!enemies[i].active){
					((Enemy)enemies[i]).phase=4;
					en.stats[2]/=2;
					en.maxHp=en.stats[2];
					enemies[i].posX=en.posX;
					enemies[i].posY=en.posY;
					((Enemy)enemies[i]).maxHp=en.maxHp;
					enemies[i].stats[2]=((Enemy)enemies[i]).maxHp;
					((Enemy)enemies[i]).attackTimer=0;
					return;
				}
		}
	}

	private void checkEnemyHits(){
		if(enemies==null)
			return;
		if(player.state!=4&&player.state!=16&&player.state!=14){
			for(int i=0; i<enemies.length; ++i){
				if(enemies[i].hitboxes!=null)
					if(enemies[i].stats[2]!=0||enemies[i].kind==8){
						int hit=0;
						for(int k=0; k<enemies[i].hitboxes.length; ++k){
							if(enemies[i].kind==6)
							if(iceTrailActive){
								if(isOverlapping(player.posX+player.groupBounds[0], player.posY+player.groupBounds[1], player.groupBounds[2], player.groupBounds[3],
										iceTrailPositions[hitboxSegmentIndex][0]+enemies[i].hitboxes[k][0], iceTrailPositions[hitboxSegmentIndex][1]+enemies[i].hitboxes[k][1], enemies[i].hitboxes[k][2], enemies[i].hitboxes[k][3])){
									hit=1;
									break;
								}
							} else
								if(fullIceActive){
									if(isOverlapping(player.posX+player.groupBounds[0], player.posY+player.groupBounds[1], player.groupBounds[2], player.groupBounds[3],
											120+enemies[i].hitboxes[k][0], 160+enemies[i].hitboxes[k][1], enemies[i].hitboxes[k][2], enemies[i].hitboxes[k][3])){
										hit=1;
										break;
									}
								}
							
							if(isOverlapping(player.posX+player.groupBounds[0], player.posY+player.groupBounds[1], player.groupBounds[2], player.groupBounds[3], 
									enemies[i].posX+enemies[i].hitboxes[k][0], enemies[i].posY+enemies[i].hitboxes[k][1], enemies[i].hitboxes[k][2], enemies[i].hitboxes[k][3])){
								hit=1;
								break;
							}
						}
						if(hit!=0){
							player.state=3; // hitback
							// Damage is divided by damageDivisor and then raised to at least 1, so
							// every hit costs HP even when armor exceeds attack.
							int damage=computeDamage((Enemy)enemies[i])/((PlayerState)player).damageDivisor;
							if(damage<=0)
								damage=1;
							player.stats[1]-=damage;
							player.damageTimer=10;
							player.damageOffset=17;
							player.damageRise=0;
							player.damageText="-"+damage;
							if(player.stats[1]<=0){ // dead
								player.stats[1]=0;
								player.state=4;
								((PlayerState)player).attackMultiplier=1;
								((PlayerState)player).damageDivisor=1;
								player.speed=6;
								((PlayerState)player).buffList.removeAllElements();
							}
						}
					}
			}
		}
	}

	private int computeDamage(Enemy en){
		int attack=en.stats[3];
		int defense=player.stats[6];
		int armorIndex1=Integer.parseInt(((PlayerState)player).armorSlots.elementAt(((PlayerState)player).equipSlots[1]).toString());
		int armor1=armorTable[armorIndex1][4];
		int armorIndex2=Integer.parseInt(((PlayerState)player).armorSlots.elementAt(((PlayerState)player).equipSlots[2]).toString());
		int armor2=armorTable[armorIndex2][4];
		int armorIndex3=Integer.parseInt(((PlayerState)player).armorSlots.elementAt(((PlayerState)player).equipSlots[3]).toString());
		int armor3=armorTable[armorIndex3][4];
		if(randomInt(1, 100)<=2){ // triple damage
			player.damageKind=1;
			return (attack-defense-armor1-armor2-armor3)*3;
		} else{
			player.damageKind=0;
			return attack-defense-armor1-armor2-armor3;
		}
	}

	/**
	 * drop encounter
	 */
	private void rollEnemyDrop(Enemy en){
		if(randomInt(1, 100)<=en.stats[13]) // nothing
			return;
		int roll=randomInt(1, 100);
		if(roll<=en.stats[14]){
			Vector armorCandidates=new Vector();
			int i;
			for(i=0; i<armorTable.length; ++i)
				if(armorTable[i][2]>=en.stats[15]&&armorTable[i][2]<=en.stats[16])
					armorCandidates.addElement(String.valueOf(i));
			if(!armorCandidates.isEmpty()){
				en.dropItemId=Integer.parseInt(armorCandidates.elementAt(randomInt(0, armorCandidates.size()-1)).toString());
				en.dropIconIndex=en.dropItemId%3;
				en.dropBounceStep=0;
			}
			return;
		}
		for(int i=17; i<en.stats.length; i+=2)
			if(roll<=en.stats[i]){
				en.dropItemId=en.stats[i+1];
				en.dropIconIndex=en.dropItemId==45?4:3;
				en.dropBounceStep=0;
				return;
			}
	}

	private int computeExperienceGain(int level, int amount){
		int divisor=Math.max(1, player.stats[0]-level);
		return player.stats[12]==1?amount/divisor*2:amount/divisor;
	}

	private void moveSelectionToNearest(int direction){
		byte nearestIndex=-1;
		int dist=0;
		int curr=((PlayerState)player).stage; // current stage
		for(int i=0; i<cells.length; ++i){
			if(cellUnlockFlags[i]!=0){
				if(i==curr)
					continue;
				final int
					iX=cells[i].x,
					iY=cells[i].y;
				if(direction==0?(iY<cells[curr].y):
					(direction==1?(iY>cells[curr].y):
						(direction==2?(iX<cells[curr].x):
							(direction!=3||iX>cells[curr].x)))){
					final int distSq=(cells[i].y-cells[curr].y)*(cells[i].y-cells[curr].y)+(cells[i].x-cells[curr].x)*(cells[i].x-cells[curr].x);
					if(dist==0){
						dist=distSq;
						nearestIndex=(byte)i;
					} else if(distSq<dist){
						dist=distSq;
						nearestIndex=(byte)i;
					}
				}
			}
		}
		
		if(nearestIndex>-1)
			if(nearestIndex!=curr){
				cells[curr].isCurrent=false;
				cells[nearestIndex].isCurrent=true;
				((PlayerState)player).stage=nearestIndex;
			}
	}

	/**
	 * direction:0上1下2左3右
	 */
	private byte[][] getAdjacencyTable(){
		return new byte[][][]{
				{{0, -1,  -1,  -2,  -1}}, // 0
				{{1, -2,  -1,  -1,  -1}}, // 1
				{{2, -1,  -2,  -1,  -1}}, // 2
				{{4,  1,  -2,  -1,  -1}, // 3
					{5,  2,   0,  -1,  -1},
					{6, -1,   1,  -1,   3},
					{7,  4,  -1,   2,  -1},
					{8, -2,   3,  -1,  -1}},
				{{9,  1,  -1,  -1,  -2}, // 4
					{10, -1,   0,   2,   6},
					{11,  3,  -1,  -1,   1},
					{12, -1,   2,  -1,   4},
					{13,  5,  -1,   3,   7},
					{14, -2,   4,  -1,  -1},
					{15,  7,  -1,   1,  -1},
					{16, -1,   6,   4,  -1}},
				{{17,  1,  -2,  -1,  -1}, // 5
					{18, -1,   0,   3,   2},
					{19,  4,  -1,   1,  -1},
					{20,  5,  12,  -1,   1},
					{21,  6,   2,  -1,  -1},
					{22,  8,   3,  -1,  -1},
					{23, -1,   4,   7,   9},
					{24, 11,  -1,   8,   6},
					{25, -1,   5,  -1,   7},
					{26, 10,  -1,   6,  -1},
					{27, -1,   9,  -1,  -1},
					{28, -2,   7,  -1,  -1},
					{29,  3,  -1,  -1,  -1}},
				{{76, -1,  -2,  -1,   1}, // 6
					{77,  5,  -1,   0,   2},
					{78, -1,  -1,   1,   3},
					{79, -1,  -1,   2,   4},
					{80, -1,  -1,   3,  -1},
					{81,  6,   1,  -1,  -1},
					{82, -1,   5,  -1,  -1}},
				{{35, 1,  -2,  -1,  -1}, // 7
					{36, -1,   0,   2,  -1},
					{37,  3,  -1,  -1,   1},
					{38,  4,   2,  -1,  -1},
					{39, -1,   3,  -1,  -1}},
				{{72,  1,  -2,  -1,  -1}, // 8
					{73,  3,   0,   2,  -1},
					{74, -1,  -1,  -1,   1},
					{75, -1,   1,  -1,  -1}},
				{{44,  1,  -2,  -1,  -1}, // 9
					{45, -1,   0,  -1,   2},
					{46,  3,  -1,   1,  -1},
					{47,  5,   2,   4,  -1},
					{48, -1,  -1,  -1,   3},
					{49, -1,   3,   6,  -1},
					{50,  7,  -1,  -1,   5},
					{51, -2,   6,  -1,  -1}},
				{{54,  1,  -2,  -1,  -1}, // 10
					{55,  2,   0,  -1,  -1},
					{56,  3,   1,  -1,  -1},
					{57, -1,   2,  -1,   4},
					{58,  5,  -1,   3,  -1},
					{59, -2,   4,  -1,  -1}},
				{{60,  8,   5,  -2,   1}, // 11
					{60,  2,  -1,   0,  -1},
					{60, -1,   1,   3,  -1},
					{60, -1,   4,  -1,   2},
					{60,  3,  -1,  -1,   5},
					{60,  0,  -1,   4,   6},
					{60,  7,  -1,   5,  -1},
					{60, -1,   6,   8,  -1},
					{60,  9,   0,  -1,   7},
					{61, -1,   8,  -1,  -1}}
				}[((PlayerState)player).stage];
	}

	private int getWeaponAttackState(){
		return weaponTable[Integer.parseInt(((PlayerState)player).weaponSlots.elementAt(((PlayerState)player).equipSlots[0]).toString())][6];
	}

	private boolean isIdleState(){ return(player.state!=10&&player.state!=11&&player.state!=3&&player.state!=15&&player.state!=16&&player.state!=14&&player.state!=4); }

	/**
	 * Writes the save as one byte array into record 2 of the store, with options kept separately
	 * in record 1. The saveInProgress flag makes a second call a no-op until something resets it to
	 * another value.
	 */
	private void saveGame(int followUpAction) throws Exception{
		if(saveInProgress==1)
			return;
		saveInProgress=1;
		this.afterSaveAction=followUpAction;
		DataOutputStream dos=null;
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		dos=new DataOutputStream(bos);
		int i;
		for(i=0; i<player.stats.length; ++i)
			dos.writeInt(player.stats[i]);
		for(i=0; i<((PlayerState)player).equipSlots.length; ++i)
			dos.writeInt(((PlayerState)player).equipSlots[i]);
		dos.writeShort(((PlayerState)player).potionPairs.size());
		for(i=0; i<((PlayerState)player).potionPairs.size(); i+=2){
			dos.writeUTF(((PlayerState)player).potionPairs.elementAt(i).toString());
			dos.writeUTF(((PlayerState)player).potionPairs.elementAt(i+1).toString());
		}
		dos.writeShort(((PlayerState)player).itemPairs.size());
		for(i=0; i<((PlayerState)player).itemPairs.size(); i+=2){
			dos.writeUTF(((PlayerState)player).itemPairs.elementAt(i).toString());
			dos.writeUTF(((PlayerState)player).itemPairs.elementAt(i+1).toString());
		}
		dos.writeShort(((PlayerState)player).weaponSlots.size());
		for(i=0; i<((PlayerState)player).weaponSlots.size(); i+=2){
			dos.writeUTF(((PlayerState)player).weaponSlots.elementAt(i).toString());
			dos.writeUTF(((PlayerState)player).weaponSlots.elementAt(i+1).toString());
		}
		dos.writeShort(((PlayerState)player).armorSlots.size());
		for(i=0; i<((PlayerState)player).armorSlots.size(); i+=2){
			dos.writeUTF(((PlayerState)player).armorSlots.elementAt(i).toString());
			dos.writeUTF(((PlayerState)player).armorSlots.elementAt(i+1).toString());
		}
		for(i=0; i<taskDoneFlags.length; ++i)
			dos.writeInt(taskDoneFlags[i]);
		dos.writeShort(((PlayerState)player).questList.size());
		for(i=0; i<((PlayerState)player).questList.size(); i+=2){
			dos.writeUTF(((PlayerState)player).questList.elementAt(i).toString());
			dos.writeUTF(((PlayerState)player).questList.elementAt(i+1).toString());
		}
		for(i=0; i<cellUnlockFlags.length; ++i)
			dos.writeInt(cellUnlockFlags[i]);
		for(i=0; i<taskProgress.length; ++i)
			dos.writeInt(taskProgress[i]);
		dos.writeInt(((PlayerState)player).quickPotionIndex);
		byte[] data=bos.toByteArray();
		bos.close();
		dos.close();
		RecordStoreWrapper rsw=RecordStoreWrapper.open("WM_0_0_1");
		rsw.store.addRecordListener(this);
		rsw.writeRecord(2, data);
		rsw.close();
	}

	private boolean loadGame(boolean checkOnly){
		byte[] data;
		try{
			RecordStoreWrapper rsw=RecordStoreWrapper.open("WM_0_0_1");
			data=rsw.readRecord(2);
			rsw.close();
			if(data==null)
				return false;
			if(checkOnly)
				return true;
			ByteArrayInputStream bis=new ByteArrayInputStream(data);
			DataInputStream dis=new DataInputStream(bis);
			
			int i;
			for(i=0; i<player.stats.length; ++i)
				player.stats[i]=dis.readInt();
			for(i=0; i<((PlayerState)player).equipSlots.length; ++i)
				((PlayerState)player).equipSlots[i]=dis.readInt();
			
			((PlayerState)player).potionPairs.removeAllElements();
			short count=dis.readShort();
			for(i=0; i<count; ++i)
				((PlayerState)player).potionPairs.addElement(dis.readUTF());
			
			((PlayerState)player).itemPairs.removeAllElements();
			count=dis.readShort();
			for(i=0; i<count; ++i)
				((PlayerState)player).itemPairs.addElement(dis.readUTF());
			
			((PlayerState)player).weaponSlots.removeAllElements();
			count=dis.readShort();
			for(i=0; i<count; ++i)
				((PlayerState)player).weaponSlots.addElement(dis.readUTF());
			
			((PlayerState)player).armorSlots.removeAllElements();
			count=dis.readShort();
			for(i=0; i<count; ++i)
				((PlayerState)player).armorSlots.addElement(dis.readUTF());

			for(i=0; i<taskDoneFlags.length; ++i)
				taskDoneFlags[i]=dis.readInt();
			
			((PlayerState)player).questList.removeAllElements();
			count=dis.readShort();
			for(i=0; i<count; ++i)
				((PlayerState)player).questList.addElement(dis.readUTF());
			
			for(i=0; i<cellUnlockFlags.length; ++i)
				cellUnlockFlags[i]=dis.readInt();
			
			for(i=0; i<taskProgress.length; ++i)
				taskProgress[i]=dis.readInt();
			
			((PlayerState)player).quickPotionIndex=dis.readInt();
			
			((PlayerState)player).equipWeapon(((PlayerState)player).equipSlots[0]);
			((PlayerState)player).equipArmor(((PlayerState)player).equipSlots[1]);
			((PlayerState)player).equipArmor(((PlayerState)player).equipSlots[2]);
			((PlayerState)player).equipArmor(((PlayerState)player).equipSlots[3]);
			bis.close();
			dis.close();
			return true;
		} catch(Exception e){
		}
		return false;
	}

	private void markFirstUnlocked(){ cellUnlockFlags[0]=1; }

	private void saveOptions() throws Exception{
		ByteArrayOutputStream bos=null;
		DataOutputStream dos=null;
		byte[] data=null;
		bos=new ByteArrayOutputStream();
		dos=new DataOutputStream(bos);
		dos.writeBoolean(soundPlayer.enabled);
		data=bos.toByteArray();
		bos.close();
		dos.close();
		RecordStoreWrapper rsw=RecordStoreWrapper.open("WM_0_0_1");
		rsw.writeRecord(1, data);
		rsw.close();
	}

	private boolean loadOptions(){
		try{
			RecordStoreWrapper rsw=RecordStoreWrapper.open("WM_0_0_1");
			byte[] data=rsw.readRecord(1);
			rsw.close();
			if(data==null)
				return false;
			ByteArrayInputStream bis=new ByteArrayInputStream(data);
			DataInputStream dis=new DataInputStream(bis);
			soundPlayer.enabled=dis.readBoolean();
			bis.close();
			dis.close();
			return true;
		} catch(Exception e){
		}
		return false;
	}

	public static void drawImageText(Graphics g, Image img, String charset, String text, int x, int y, int spacing, int align){
		final int w=img.getWidth()/charset.length();
		final int h=img.getHeight();
		if(align==1) // right-aligned
			x-=text.length()*w+(text.length()-1)*spacing;
		else if(align==2) // centered
			x-=(text.length()*w+(text.length()-1)*spacing)/2;
		for(int i=0; i<text.length(); ++i)
			drawImageRegion(g, img, charset.indexOf(text.charAt(i))*w, 0, w, h, Sprite.TRANS_NONE, x+i*w+i*spacing, y, Graphics.LEFT|Graphics.TOP);
	}

  // Splits text into lines that fit the given pixel width, keeping punctuation off line starts
  private static Vector wrapText(String s, int w, Font f)
  {
    try {
      Vector lines = new Vector();
      int textLength = "中文简体".length();
      int sampleLength = Math.min(4, textLength);
      int estimatedLength = w * sampleLength / f.stringWidth("中文简体".substring(0, sampleLength));

      int newlineIndex = -1;
      int len;
      int pos = 0;
      int s_len = s.length();
      StringBuffer buf = new StringBuffer();
      int lastIndex = s.length() - 1;
      while (pos <= lastIndex)
      {
        buf.setLength(0);
        len = estimatedLength;
        if (pos + len >= s_len)
        {
          len = s_len - pos;
        }
        buf.append(s.substring(pos, pos + len));
        // An embedded newline ends the line early; newlineIndex keeps its offset so the newline is
        // skipped afterwards instead of being emitted.
        if ((newlineIndex = buf.toString().indexOf('\n')) != -1)
        {
          len = newlineIndex;
          buf.setLength(len);
        }
        else if (f.stringWidth(buf.toString()) < w)
        {
          for (; pos + len < s_len; len++)
          {
            if (s.charAt(pos + len) == '\n')
            {
              newlineIndex = len;
              break;
            }
            buf.append(s.substring(pos + len, pos + len + 1));
            if (f.stringWidth(buf.toString()) < w)
              continue;
            buf.setLength(len);
            break;
          }
        }

        while ((len > 1) && (f.stringWidth(buf.toString()) > w))
        {
          buf.setLength(--len);
        }
        if ((newlineIndex == -1) || (len != newlineIndex))
        {
          if ((len > 1) && (pos + len < s_len) && ("！。，？,.?!”）)".indexOf(s.charAt(pos + len)) != -1))
          {
            buf.setLength(--len);
          }
          if ((len > 1) && (pos + len < s_len) && ("‘“（(".indexOf(s.charAt(pos + len - 1)) != -1))
          {
            buf.setLength(--len);
          }
        }
        if (len == 0)
        {
          buf.setLength(0);
          buf.append(' ');
        }
        lines.addElement(buf.toString());
        pos += len;
        if ((newlineIndex != -1) && (len == newlineIndex))
        {
          pos++;
        }
      }

      return lines;
    }
    catch (Exception e) {
    }
    return null;
  }

  public static void drawImageRegion(Graphics g, Image img, int src_x, int src_y, int w, int h, int trans, int dest_x, int dest_y, int destAnchor) {
    if ((dest_x + w < 0) || (dest_x > 240))
      return;
    if ((dest_y + h < 0) || (dest_y > 320)) {
      return;
    }
    g.drawRegion(img, src_x, src_y, w, h, trans, dest_x, dest_y, destAnchor);
  }

  public static int randomInt(int min, int max)
  {
    Random generator = new Random();
    int random = min + Math.abs(generator.nextInt() % (max - min + 1));
    return random;
  }

  private static void drawString(Graphics g, String string, int x, int y, int anchor, int color) {
    if (string == null) {
      return;
    }
    g.setColor(color);
    g.drawString(string, x, y, anchor);
  }

  private static void drawOutlinedString(Graphics g, String string, int x, int y, int anchor, int color1, int color2) {
    if (string == null) {
      return;
    }
    drawString(g, string, x - 1, y, anchor, color1);
    drawString(g, string, x + 1, y, anchor, color1);
    drawString(g, string, x, y - 1, anchor, color1);
    drawString(g, string, x, y + 1, anchor, color1);
    drawString(g, string, x, y, anchor, color2);
  }

  private static void drawPairedString(Graphics g, String leftText, String rightText, int x, int y, int cx, int color) {
    if (leftText != null) {
      // Anchor 33 is HCENTER|BOTTOM, so both strings are centered on their x positions, with
      // rightText cx pixels to the right.
      drawString(g, leftText, x, y, 33, color);
    }
    if (rightText == null) return;
    drawString(g, rightText, x + cx, y, 33, color);
  }

  public static boolean isInCircle(int x1, int y1, int r1, int x2, int y2, int r2)
  {
    if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= (r1 + r2) * (r1 + r2))
    {
      return true;
    }

    return false;
  }

  public static boolean isOverlapping(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    if ((x1 < x2 + w2) && (x1 + w1 > x2) && (y1 < y2 + h2) && (y1 + h1 > y2))
    {
      return true;
    }

    return false;
  }

  private static int pageCount(int numItems, int itemsPerRow, int rowsPerPage) {
    if (numItems == 0) {
      return 1;
    }
    // A partly filled last row counts as a row, e.g. 7 items at 3 per row gives 3 rows.
    int totalRows = (numItems + itemsPerRow - 1) / itemsPerRow;
    if (totalRows % rowsPerPage == 0)
      return totalRows / rowsPerPage;
    return totalRows / rowsPerPage + 1;
  }

  public final void onResult(Notifier source)
  {
    if (source.tag.equals(AccountLoginScreen.USER_CANCEL))
    {
      this.requestMessage = null;
      this.screenState = this.requestReturnScreen;
      Display.getDisplay(GameMIDlet.instance).setCurrent(this);
      return;
    }

    if (source.tag.equals(AccountLoginScreen.USER_LOGIN_OK))
    {
      this.requestMessage = null;
      this.screenState = this.requestReturnScreen;
      this.userAccount = this.loginScreen.accountInfo;
      Display.getDisplay(GameMIDlet.instance).setCurrent(this);
      return;
    }
    TypedBlock block;
    if (source.tag.equals(GiftManager.drawName))
    {
      block = (TypedBlock)source;
      this.requestState = block.resultCode;
      // Result code 1 reopens the login screen; any other nonzero code is kept as requestMessage and
      // the result is ignored.
      if (this.requestState == 1)
      {
        this.loginScreen.attach(GameMIDlet.instance);
        return;
      }
      if (this.requestState != 0)
      {
        this.requestMessage = block.getMessage();
        return;
      }

      this.currentGift = block.item;
      ((PlayerState)this.player).consumeItem(45, 1);
    }
    else if (source.tag.equals(GiftManager.updateListName))
    {
      block = (TypedBlock)source;
      this.requestState = block.resultCode;
      if (this.requestState == 1)
      {
        this.loginScreen.attach(GameMIDlet.instance);
        return;
      }
      if (this.requestState != 0)
      {
        this.requestMessage = block.getMessage();
        return;
      }

    }
    else if (source.tag.equals(GiftManager.giftInfoName))
    {
      block = (TypedBlock)source;
      this.requestState = block.resultCode;
      if (this.requestState != 0)
      {
        this.requestMessage = block.getMessage();
        return;
      }

      this.currentGift = block.item;
    }
    else if (source.tag.equals(GiftManager.useGiftName))
    {
      block = (TypedBlock)source;
      this.requestState = block.resultCode;
      if (this.requestState != 0)
      {
        this.requestMessage = block.getMessage();
        return;
      }

      this.currentGift = block.item;
    }
    else
    {
      ChargeMessage resultMsg;
      if (source.tag.equals(GameInfoRequester.noticeName))
      {
        resultMsg = (ChargeMessage)source;
        this.requestState = resultMsg.resultCode;
        if (this.requestState != 0)
        {
          this.requestMessage = resultMsg.getMessage();
          return;
        }

        this.noticeInfo = resultMsg.data;
      }
      else if (source.tag.equals(SmsPayScreen.payChannel))
      {
        try
        {
          handleMessage(source);
        }
        catch (Exception e) {
        }
      }
    }
  }

  private void handleMessage(Notifier source) throws Exception
  {
    PaymentItem msg2;
    if ((msg2 = (SmsProduct)source).status == 0)
    {
      switch (msg2.command)
      {
      case 0:
        this.gameEnding = false;
        this.player.state = 0;
        this.player.active = true;
        // Command 0 revives the player by copying slots 2 and 4 of stats into slots 1 and 3.
        this.player.stats[1] = this.player.stats[2];
        this.player.stats[3] = this.player.stats[4];
        break;
      case 1:
        this.player.stats[12] = 1;
        break;
      case 2:
        this.gameEnding = false;
        this.player.stats[13] = 1;
        break;
      case 3:
        this.player.stats[14] = 1;
        acceptTask(Integer.parseInt(this.taskMenuEntries.elementAt(this.pageStart + this.taskCursor).toString()));
        enterBattleScreen();
        break;
      case 4:
        this.player.stats[15] = 1;
        acceptTask(Integer.parseInt(this.taskMenuEntries.elementAt(this.pageStart + this.taskCursor).toString()));
        enterBattleScreen();
        break;
      case 5:
        ((PlayerState)this.player).purchaseWeapon(Integer.parseInt(this.listEntries.elementAt(this.pageStart + this.cursorRow).toString()), this.weaponTable, true);
      }

      saveGame(2);
    }
    else {
      switch (msg2.command)
      {
      case 0:
        this.gameEnding = false;
        this.player.state = 0;

        this.soundPlayer.setResource("/s/" + this.musicFiles[4]);
        setScriptId(128);
        enterAnimation();
        break;
      case 2:
        this.gameEnding = false;
        break;
      case 3:
      case 4:
        enterBattleScreen();
      }
    }

    Display.getDisplay(GameMIDlet.instance).setCurrent(this);
  }

  private void loadAnimations(GameMIDlet application) {
    this.smsProducts = new SmsProduct[] { new SmsProduct(0, 1, application), new SmsProduct(1, 2, application), new SmsProduct(2, 2, application), new SmsProduct(3, 1, application), new SmsProduct(4, 2, application), new SmsProduct(5, 2, application) };

    for (int i = 0; i < this.smsProducts.length; i++)
      this.smsProducts[i].label = this.smsPrompts[(i * 2 + 1)];
  }

  public final PaymentItem getAnimation(int n) {
    return this.smsProducts[n];
  }

  public final int getAnimationCount() {
    return this.smsProducts.length;
  }

  public final String getRecordStoreName() {
    return "payRMS";
  }

  private void initNetwork()
  {
    // The login and gift clients share one clientInfo object, so it is filled in before either is
    // used.
    this.clientInfo.totalSpent = this.smsSender.computeTotal();
    this.clientInfo.minLevel = 1;
    this.clientInfo.handsetModel = "N73";
    this.clientInfo.gameVersion = "1.0.0";
    this.clientInfo.price = 1;
    this.loginScreen.userProfile = this.clientInfo;
    ((Notifier) this.loginScreen).listener = this;
    this.loginScreen.serverUrl = GameMIDlet.instance.getAppProperty("Game-Server-URL");

    this.userAccount = this.loginScreen.accountInfo;
    this.giftManager.dataSource = this.clientInfo;
    this.giftManager.listener = this;
    this.giftManager.serverUrl = GameMIDlet.instance.getAppProperty("Game-Server-URL");

    this.infoRequester.dataSource = this.clientInfo;
    this.infoRequester.listener = this;
    this.infoRequester.serverUrl = GameMIDlet.instance.getAppProperty("Game-Server-URL");
  }

  public final void recordAdded(RecordStore recordstore, int recordId)
  {
    // afterSaveAction picks the response to a save: mode 0 shows a saved notice, mode 1 opens the
    // notice link and pauses the music.
    switch (this.afterSaveAction)
    {
    case 0:
      showMenu("进度保存完毕！", 1, 1, 120, 140, 17);
      break;
    case 1:
      try
      {
        GameMIDlet.instance.platformRequest(this.noticeInfo.downloadUrl);
        this.soundPlayer.stopPlayer();
        exitApp();
      }
      catch (ConnectionNotFoundException connectionnotfoundexception)
      {
        connectionnotfoundexception.printStackTrace();
      }
      break;
    }
    // saveInProgress is reset after every add, including when opening the link fails.
    this.saveInProgress = 0;
  }

  public final void recordChanged(RecordStore recordstore, int recordId) {
    switch (this.afterSaveAction) {
    case 0:
      showMenu("进度保存完毕！", 1, 1, 120, 140, 17);
      break;
    case 1:
      try {
        GameMIDlet.instance.platformRequest(this.noticeInfo.downloadUrl);
        this.soundPlayer.stopPlayer();
        exitApp();
      }
      catch (ConnectionNotFoundException connectionnotfoundexception) {
        connectionnotfoundexception.printStackTrace();
      }
      break;
    }
    this.saveInProgress = 0;
  }

  public final void recordDeleted(RecordStore recordstore, int recordId) {
  }
}
