import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
  extends Canvas
  implements ResultListener, RecordListener
{
  private int recordState;
  private int recordMode;
  public static Font font;
  private int screenState;
  private int idleCounter;
  private boolean needsRedraw;
  private int menuDepth;
  private int scriptResult;
  private int cursorY;
  private int pageStart;
  private int[][] dataTable7;
  public Actor player;
  public Actor[] enemies;
  private int[] flags;
  private Vector dialogLines;
  private int animFrame;
  public static AnimationData[] effects;

  public static AnimationCursor[] tiles;

  private int battleCount;
  private int textY;
  private SoundPlayer soundPlayer;
  private String[] musicFiles = { "main.mid", "village.mid", "battle.mid", "boss.mid", "over.mid", "cg.mid" };
  private int cursorColumn;
  private int cursorRow;
  private Vector eventLines;
  private int cameraX2;
  private int cameraY;
  private int menuId;
  private int effectDuration;
  private BookInfo pendingDialog = null;
  private InfoEntry noticeInfo = null;
  private GiftManager httpClient = new GiftManager(inventory);

  private GameInfoRequester actionHandler = new GameInfoRequester();

  private int defaultState;
  private int actionResult;
  private String errorText;
  private AccountInfo currentMenu = null;
  private AccountLoginScreen gameSession = new AccountLoginScreen();
  private ItemInfo sessionInfo = new ItemInfo();
  private SmsPayScreen dialog = null;

  public SmsProduct[] animations;
  private boolean gameEnding;

  // Splits text into lines that fit the given pixel width, keeping punctuation off line starts
  private static Vector wrapText(String s, int w, Font f)
  {
    try {
      Vector lines = new Vector();
      int textLength = "中文简体".length();
      int n = Math.min(4, textLength);
      // Estimates how many characters fit in width w from the pixel width of a four-character
      // sample, e.g. w=200 with a 48-pixel sample gives 200*4/48 = 16 characters as the first
      // guess.
      int pixelWidth = w * n / f.stringWidth("中文简体".substring(0, n));

      int spaceWidth = -1;
      int len;
      int pos = 0;
      int s_len = s.length();
      StringBuffer buf = new StringBuffer();
      int _max_len = s.length() - 1;
      while (pos <= _max_len)
      {
        buf.setLength(0);
        len = pixelWidth;
        if (pos + len >= s_len)
        {
          len = s_len - pos;
        }
        buf.append(s.substring(pos, pos + len));
        // An embedded newline ends the line early; spaceWidth keeps its offset so the newline is
        // skipped afterwards instead of being emitted.
        if ((spaceWidth = buf.toString().indexOf('\n')) != -1)
        {
          len = spaceWidth;
          buf.setLength(len);
        }
        else if (f.stringWidth(buf.toString()) < w)
        {
          // When the guess is still narrower than w, the line grows one character at a time until
          // it reaches w, the text ends or a newline appears.
          for (; pos + len < s_len; len++)
          {
            if (s.charAt(pos + len) == '\n')
            {
              spaceWidth = len;
              break;
            }
            buf.append(s.substring(pos + len, pos + len + 1));
            if (f.stringWidth(buf.toString()) < w)
              continue;
            buf.setLength(len);
            break;
          }
        }

        // Trims from the end until the line fits, but never below one character, so a glyph wider
        // than w still moves pos forward and the loop ends.
        while ((len > 1) && (f.stringWidth(buf.toString()) > w))
        {
          buf.setLength(--len);
        }
        if ((spaceWidth == -1) || (len != spaceWidth))
        {
          // A closing punctuation mark must not start the next line, so the last character here
          // moves down with it.
          if ((len > 1) && (pos + len < s_len) && ("！。，？,.?!”）)".indexOf(s.charAt(pos + len)) != -1))
          {
            buf.setLength(--len);
          }
          // An opening quote or bracket must not end a line, so it is moved to the start of the
          // next one.
          if ((len > 1) && (pos + len < s_len) && ("‘“（(".indexOf(s.charAt(pos + len - 1)) != -1))
          {
            buf.setLength(--len);
          }
        }
        // A zero-length line (two newlines in a row) is stored as a single space so the line list
        // keeps the blank row.
        if (len == 0)
        {
          buf.setLength(0);
          buf.append(' ');
        }
        lines.addElement(buf.toString());
        pos += len;
        // Steps over the newline that ended this line; without this, the next pass would find it
        // at offset 0 and loop forever.
        if ((spaceWidth != -1) && (len == spaceWidth))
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

  public static void drawImageRegion(Graphics g, Image img, int src_x, int src_y, int w, int h, int trans, int dest_x, int dest_y, int width) {
    // Skips drawing when the region lies wholly outside the fixed 240x320 screen.
    if ((dest_x + w < 0) || (dest_x > 240))
      return;
    if ((dest_y + h < 0) || (dest_y > 320)) {
      return;
    }
    g.drawRegion(img, src_x, src_y, w, h, trans, dest_x, dest_y, width);
  }

  public static int randomInt(int min, int max)
  {
    Random _random = new Random();
    // Range is inclusive on both ends: min=1, max=6 takes nextInt() % 6, which lies in -5..5, and
    // abs() maps that to 0..5, giving 1..6.
    int random = min + Math.abs(_random.nextInt() % (max - min + 1));
    return random;
  }

  private static void drawString(Graphics g, String string, int x, int y, int anchor, int color) {
    if (string == null) {
      return;
    }
    g.setColor(color);
    g.drawString(string, x, y, anchor);
  }

  /**
   * Draws the text offset by one pixel in the four directions in color1, then on top in color2,
   * giving a one-pixel outline.
   */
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

  private static void drawPairedString(Graphics g, String string1, String string2, int x, int y, int cx, int color) {
    if (string1 != null) {
      // Anchor 33 is HCENTER|BOTTOM, so both strings are centered on their x positions, with
      // string2 cx pixels to the right.
      drawString(g, string1, x, y, 33, color);
    }
    if (string2 == null) return;
    drawString(g, string2, x + cx, y, 33, color);
  }

  public static boolean isInCircle(int x1, int y1, int r1, int x2, int y2, int r2)
  {
    // Circles that only touch count as overlapping because the test uses <= on the squared
    // distances.
    if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= (r1 + r2) * (r1 + r2))
    {
      return true;
    }

    return false;
  }

  public static boolean isOverlapping(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    // Strict comparisons mean rectangles that only share an edge do not overlap.
    if ((x1 < x2 + w2) && (x1 + w1 > x2) && (y1 < y2 + h2) && (y1 + h1 > y2))
    {
      return true;
    }

    return false;
  }

  private static int pageCount(int numItems, int itemsPerRow, int rowsPerPage) {
    // An empty list still has one page, so page navigation always has a valid page.
    if (numItems == 0) {
      return 1;
    }
    // Integer division drops a partly filled last row, e.g. 7 items at 3 per row gives 2 rows, not
    // 3.
    int totalRows = numItems / itemsPerRow;
    if (totalRows % rowsPerPage == 0)
      return totalRows / rowsPerPage;
    return totalRows / rowsPerPage + 1;
  }

  public final void onResult(Notifier source)
  {
    if (source.tag.equals(AccountLoginScreen.USER_CANCEL))
    {
      this.errorText = null;
      this.screenState = this.defaultState;
      Display.getDisplay(GameMIDlet.instance).setCurrent(this);
      return;
    }

    if (source.tag.equals(AccountLoginScreen.USER_LOGIN_OK))
    {
      this.errorText = null;
      this.screenState = this.defaultState;
      this.currentMenu = this.gameSession.accountInfo;
      Display.getDisplay(GameMIDlet.instance).setCurrent(this);
      return;
    }
    TypedBlock block;
    if (source.tag.equals(GiftManager.validateName))
    {
      block = (TypedBlock)source;
      this.actionResult = block.resultCode;
      // Result code 1 reopens the login screen; any other nonzero code is kept as errorText and
      // the result is ignored.
      if (this.actionResult == 1)
      {
        this.gameSession.attach(GameMIDlet.instance);
        return;
      }
      if (this.actionResult != 0)
      {
        this.errorText = block.getMessage();
        return;
      }

      this.pendingDialog = block.item;
      ((PlayerState)this.player).consumeItem(45, 1);
    }
    else if (source.tag.equals(GiftManager.updateListName))
    {
      block = (TypedBlock)source;
      this.actionResult = block.resultCode;
      if (this.actionResult == 1)
      {
        this.gameSession.attach(GameMIDlet.instance);
        return;
      }
      if (this.actionResult != 0)
      {
        this.errorText = block.getMessage();
        return;
      }

    }
    else if (source.tag.equals(GiftManager.giftInfoName))
    {
      block = (TypedBlock)source;
      this.actionResult = block.resultCode;
      if (this.actionResult != 0)
      {
        this.errorText = block.getMessage();
        return;
      }

      this.pendingDialog = block.item;
    }
    else if (source.tag.equals(GiftManager.userGiftName))
    {
      block = (TypedBlock)source;
      this.actionResult = block.resultCode;
      if (this.actionResult != 0)
      {
        this.errorText = block.getMessage();
        return;
      }

      this.pendingDialog = block.item;
    }
    else
    {
      ChargeMessage resultMsg;
      // Notice replies store their info, which recordAdded/recordChanged in mode 1 later use as
      // the platformRequest target.
      if (source.tag.equals(GameInfoRequester.recordName))
      {
        resultMsg = (ChargeMessage)source;
        this.actionResult = resultMsg.resultCode;
        if (this.actionResult != 0)
        {
          this.errorText = resultMsg.getMessage();
          return;
        }

        this.noticeInfo = resultMsg.info;
      }
      else if (source.tag.equals(SmsPayScreen.payChannel))
      {
        try
        {
          // Exceptions from payment handling are swallowed, so a failed payment callback leaves
          // the game state unchanged.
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
    // Status 0 is a successful payment: the item named by the command is granted and the game is
    // saved.
    if ((msg2 = (SmsProduct)source).status == 0)
    {
      switch (msg2.command)
      {
      case 0:
        this.gameEnding = false;
        this.player.state = 0;
        this.player.active = true;
        // Command 0 revives the player by copying slots 2 and 4 of stateFlags into slots 1 and 3.
        this.player.stateFlags[1] = this.player.stateFlags[2];
        this.player.stateFlags[3] = this.player.stateFlags[4];
        break;
      case 1:
        this.player.stateFlags[12] = 1;
        break;
      case 2:
        this.gameEnding = false;
        this.player.stateFlags[13] = 1;
        break;
      case 3:
        this.player.stateFlags[14] = 1;
        // The purchased entry is chosen by the current page offset plus the selected row, so
        // pageStart and the cursor must still point at the item being paid for.
        markItemUsed(Integer.parseInt(this.dialogLines.elementAt(this.pageStart + this.animFrame).toString()));
        enterBattleScreen();
        break;
      case 4:
        this.player.stateFlags[15] = 1;
        markItemUsed(Integer.parseInt(this.dialogLines.elementAt(this.pageStart + this.animFrame).toString()));
        enterBattleScreen();
        break;
      case 5:
        ((PlayerState)this.player).purchaseWeapon(Integer.parseInt(this.eventLines.elementAt(this.pageStart + this.cursorRow).toString()), this.dataTable7, true);
      }

      saveGame(2);
    }
    else {
      // On a failed payment, a declined revive (command 0) plays the game-over music and runs
      // script 128.
      switch (msg2.command)
      {
      case 0:
        this.gameEnding = false;
        this.player.state = 0;

        this.soundPlayer.setResource("/s/" + this.musicFiles[4]);
        setScriptId(128);
        resetScreen();
        break;
      case 2:
        this.gameEnding = false;
        break;
      case 3:
      case 4:
        enterBattleScreen();
      }
    }

    // Every payment reply returns control to this canvas, whatever the outcome.
    Display.getDisplay(GameMIDlet.instance).setCurrent(this);
  }

  private void loadAnimations(GameMIDlet application) {
    this.animations = new SmsProduct[] { new SmsProduct(0, 1, application), new SmsProduct(1, 2, application), new SmsProduct(2, 2, application), new SmsProduct(3, 1, application), new SmsProduct(4, 2, application), new SmsProduct(5, 2, application) };

    for (int i = 0; i < this.animations.length; i++)
      this.animations[i].label = this.commandNames[(i * 2 + 1)];
  }

  public final PaymentItem getAnimation(int n) {
    return this.animations[n];
  }

  public final int getAnimationCount() {
    return this.animations.length;
  }

  public final String getRecordStoreName() {
    return "payRMS";
  }

  private void initNetwork()
  {
    // The login and gift clients share one sessionInfo object, so it is filled in before either is
    // used.
    this.sessionInfo.maxLevel = this.dialog.computeTotal();
    this.sessionInfo.minLevel = 1;
    this.sessionInfo.iconPath = "N73";
    this.sessionInfo.name = "1.0.0";
    this.sessionInfo.price = 1;
    this.gameSession.userProfile = this.sessionInfo;
    ((Notifier) this.gameSession).listener = this;
    this.gameSession.accountSource = "http://203.0.113.10:8183";

    this.currentMenu = this.gameSession.accountInfo;
    this.httpClient.dataSource = this.sessionInfo;
    this.httpClient.listener = this;
    this.httpClient.channelCode = "http://203.0.113.10:8183";

    this.actionHandler.dataSource = this.sessionInfo;
    this.actionHandler.listener = this;
    this.actionHandler.content = "http://203.0.113.10:8183";
  }

  public final void recordAdded(RecordStore recordstore, int i)
  {
    // recordMode picks the response to a save: mode 0 shows a saved notice, mode 1 opens the
    // notice link and pauses the music.
    switch (this.recordMode)
    {
    case 0:
      showMenu("进度保存完毕！", 1, 1, 120, 140, 17);
      break;
    case 1:
      try
      {
        GameMIDlet.instance.platformRequest(this.noticeInfo.title);
        this.soundPlayer.stopPlayer();
        onPlatformReturn();
      }
      catch (ConnectionNotFoundException connectionnotfoundexception)
      {
        connectionnotfoundexception.printStackTrace();
      }
      break;
    }
    // recordState is reset after every add, including when opening the link fails.
    this.recordState = 0;
  }

  public final void recordChanged(RecordStore recordstore, int i) {
    switch (this.recordMode) {
    case 0:
      showMenu("进度保存完毕！", 1, 1, 120, 140, 17);
      break;
    case 1:
      try {
        GameMIDlet.instance.platformRequest(this.noticeInfo.title);
        this.soundPlayer.stopPlayer();
        onPlatformReturn();
      }
      catch (ConnectionNotFoundException connectionnotfoundexception) {
        connectionnotfoundexception.printStackTrace();
      }
      break;
    }
    this.recordState = 0;
  }

  public final void recordDeleted(RecordStore recordstore, int i) {
  }
}
