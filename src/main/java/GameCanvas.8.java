import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public final class GameCanvas extends Canvas implements ResultListener, RecordListener
{
  
    public Vector menuItems = new Vector();//菜单选项列表
    
    /**
     * 图片文件名
     */
    private String[] logoFileNames = new String[] {
        "logo_CP.png",
    };
    
	public Actor player;
	public Actor[] enemies;
	public static Font font;
		
	private int screenState;
	
	public static Image[] images;
	public static AnimationData[] spriteSheets;
	
    private int refreshFrame;
	private boolean needsRedraw;
    
    private SoundPlayer soundPlayer;
    
    private short[][] mapTiles;
    
    
    private int frameCount;
    
    
    private int selection;

    private int menuIndex;
    
    private int menuIndex3;
    private int menuIndex2;
    
    private int cursorY;
    private int cursorRow;
    private int cursorAnchor;
    
    private int pageCount;
    private int pageStart;
    
    private int scriptIndex;
    
    private int tickCount;
    
    private String[] itemNames;
    private int[][] armorTable;
    private int[][] dataTable7;
    
    private boolean animating;
    private Vector textLines;
    private boolean battleOver;
    private int currentEvent;
    
    private int charLine;
    private int charIndex;//字符在本行中的位置
    private int lastLineIndex;
    private int textY;
    
    private AnimationData animation;//动画
    private AnimationCursor animState;//动画游标
    
    private int currentNode;
    
    private int anchorX;
    
    private int linesPerPage;
    
    private int cellWidth;
    private int cellGap;
    
    
    private int shakeTimer;
    private int frameDelay;
    
    private int animFrame;
    private int animCursor;
    private int scrollOffset;
    
    private Vector eventLines;
    
    private int mode;
    
    private Vector actionQueue;
    
    private int effectDuration;
    
    private int cursor;
    private int inventoryCursor;
    
    private int actionType;
    
   
    private BookInfo pendingDialog = null;
    
    /**
     * 背包
     */
    private Vector inventory = new Vector();
    
    private GiftManager httpClient = new GiftManager(inventory);
    private GameInfoRequester actionHandler = new GameInfoRequester();
    
    private boolean showingImage;
    
    public static short sharedValue;
    
    private int defaultState;
    private int actionResult;
    private String errorText;
    private static String emptyTag;
    
    private RequestContext currentMenu = null;
    
    /**
     * 处理商店输入
     *
     * @param keyCode int
     * @param key int
     */
    private void handleShopInput(int keyCode, int key) throws Exception {
      
        // While a popup menu from showMenu is pending, every key goes to it, and shop navigation
        // is suspended until it closes.
        if (actionQueue != null) {
            handleMenuAction(keyCode);
            return;
        }
        //向上
        if ((keyMask(keyCode) & 0x0004) != 0)
        {
            // The cursor wraps within the 4 visible rows even when the page holds fewer items.
            // Rows past the end of the list are ignored on activation and clear menuItems.
            cursor--;

            if (cursor < 0)
            {
                cursor = 3;
            }
            
            scrollOffset = 0;
            return;
        }

        else if ((keyMask(keyCode) & 0x0008) != 0)//向下
        {
            cursor++;

            if (cursor >= 4)
            {
                cursor = 0;
            }
            scrollOffset = 0;
            return;
        }
        
        else if ((keyMask(keyCode) & 0x0001) != 0) //左换页
        {
            // Paging wraps in steps of 4. Going back from the first page jumps to (pageCount - 1)
            // * 4. If pageCount is 0, that gives -4, and pageStart is left negative.
            pageStart -= 4;

            if (pageStart  < 0) {
                pageStart = (pageCount - 1) * 4;
            }
            cursor = 0;
            scrollOffset = 0;

            return;
        }

        else if ((keyMask(keyCode) & 0x0002) != 0) //右换页
        {
            pageStart += 4;

            if (pageStart > (pageCount - 1) * 4) {
                pageStart = 0;
            }
            cursor = 0;
            scrollOffset = 0;

            return;
        }

        else if ((keyMask(keyCode) & 0x0040) != 0) {//返回上级

            eventLines = null;

            // Modes 0 to 3 are the equip lists and return to the main menu. Modes 4 and 5 are the
            // sell lists and return to the shop submenu that opened them. Mode is reset to 0
            // afterwards.
            switch (mode) {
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

            mode = 0;
            return;
        }

        else if (((keyMask(keyCode) & 0x0020) != 0) || ((keyMask(keyCode) & 0x0010) != 0)) //装备 or 出售
        {
            // Activating an empty slot does nothing. eventLines holds slot indices as strings, and
            // each slot is mapped through weaponSlots or armorSlots to a row of the item table,
            // whose column 2 is the required level compared with stats[0].
            if (pageStart + cursor < eventLines.size()) {
                switch (mode) {
                    case 0: //武器菜单

                        int index = Integer.parseInt(eventLines.elementAt(pageStart + cursor).toString());//槽位序号
                        int listIndex = Integer.parseInt(((PlayerState) player).weaponSlots.elementAt(index).toString());//例表索引
                        if (player.stats[0] < dataTable7[listIndex][2]) {
                            showMenu("等级不够！", 1, 1, 120, 140, Graphics.HCENTER | Graphics.TOP);
                            return;
                        }
                        ((PlayerState) player).equipWeapon(index);
                        eventLines = null;
                        openReplace(); //返回菜单
                        break;
                    case 1:
                    case 2:
                    case 3: //甲 饰 盾

                        int t = Integer.parseInt(eventLines.elementAt(pageStart + cursor).toString());//槽位序号
                        t = Integer.parseInt(((PlayerState) player).armorSlots.elementAt(t).toString());//例表索引
                        if (player.stats[0] < armorTable[t][2]) {
                            showMenu("等级不够！", 1, 1, 120, 140, Graphics.HCENTER | Graphics.TOP);
                            return;
                        }
                        ((PlayerState) player).equipArmor( Integer.parseInt(eventLines.elementAt(pageStart + cursor).toString()));
                        eventLines = null;
                        openReplace(); //返回菜单
                        break;
                    case 4: //防具卖出

                        ((PlayerState) player).sellArmor( Integer.parseInt(eventLines.elementAt(pageStart + cursor).toString()), armorTable);
                        eventLines.removeAllElements();

                        // After a sale the list is rebuilt from every even slot, because slots are
                        // stepped by 2. Slots recorded in equipSlots are left out so that equipped
                        // items can never be offered for sale.
                        for (int i = 0; i < ((PlayerState) player).armorSlots.size(); i += 2) {
                            if (i != ((PlayerState) player).equipSlots[1] &&
                                    i != ((PlayerState) player).equipSlots[2] &&
                                    i != ((PlayerState) player).equipSlots[3]) {
                                eventLines.addElement(String.valueOf(i));
                            }
                        }
                        break;
                    case 5: //武器卖出

                        ((PlayerState) player).sellWeapon( Integer.parseInt(eventLines.elementAt(pageStart + cursor).toString()), dataTable7);
                        eventLines.removeAllElements();

                        // Only equipSlots[0] is excluded here, since that is the slot checked for
                        // weapons. The other entries in equipSlots are checked only in the armour
                        // list above.
                        for (int i = 0; i < ((PlayerState) player).weaponSlots.size(); i += 2) {
                            if (i != ((PlayerState) player).equipSlots[0]) {
                                eventLines.addElement(String.valueOf(i));
                            }
                        }
                        break;
                }
            }
        }//商店选择 武器防具
        else {
            scrollList(keyCode, menuItems, 5);
        }
    }

    
    /**
     * Rebuilds the description of the highlighted item every frame. menuItems is null when the
     * list is empty or the cursor is past the end, and drawItemList receives that null.
     */
    private void updateShopSelection() {
        if (eventLines == null) return;
        if (eventLines.isEmpty()) {
            menuItems = null;
            return;
        }

        if (pageStart + cursor >= eventLines.size()){
            menuItems = null;
            return;
        }
       
        switch (mode) {//数据描述
            case 0: //武器
            case 5:
                menuItems = describeItem(
                                2,
                                Integer.parseInt( ((PlayerState)player).weaponSlots.elementAt(
                                         Integer.parseInt(eventLines.elementAt(pageStart + cursor).toString())).toString()),
                        170);
                break;
            case 1:
            case 2:
            case 3:
            case 4: //防具
                menuItems = describeItem(
                        3,
                        Integer.parseInt( ((PlayerState)player).armorSlots.elementAt(
                                Integer.parseInt(eventLines.elementAt(pageStart + cursor).toString())).toString()), 170);
                break;
        }
    }
        
    private void drawShopList(Graphics g) {
        if (eventLines == null) return;
        g.setColor(0x161A37);//背景色
        g.fillRect(0, 0, 240, 320);
        spriteSheets[2].drawGroup(g, 120, 160, false, false, 0x0C);//边框
        spriteSheets[2].drawGroup(g, 120, 160 + 31 * cursor, false, false, 0x06);//光标
        // The page number is drawn from the image font, whose glyph order is given by the
        // "0123456789/" string.
        drawImageText(g, images[5], "0123456789/", "" + ((pageStart / 4  ) + 1) + "/" + pageCount, 182, 18, 0, 2);

        switch (mode) {//绘制商店项
            case 0:
            case 5:
                for (int i = pageStart; i < pageStart + 4; i++) {
                    if (i < eventLines.size()) {
                        int index = Integer.parseInt(eventLines.elementAt(i).toString());//槽位序号
                        index = Integer.parseInt(((PlayerState) player).weaponSlots.elementAt(index).toString());//例表序号

                        drawString(g, itemNames[dataTable7[index][0]], 120, 44 + 31 * (i - pageStart), Graphics.HCENTER | Graphics.TOP, 0xffffff);
                    }
                }
                drawItemList(g, menuItems, 5, 40, 171, 20, 2);
                break;

            case 1:
            case 2:
            case 3:
            case 4: //防具

                for (int i = pageStart; i < pageStart + 4; i++) {
                    if (i < eventLines.size()) {
                        int t = Integer.parseInt(eventLines.elementAt(i).toString());//槽位序号
                        t = Integer.parseInt(((PlayerState) player).armorSlots.elementAt(t).toString());//例表序号
                        drawString(g, itemNames[armorTable[t][0]], 120, 44 + 31 * (i - pageStart), Graphics.HCENTER |
                                   Graphics.TOP, 0xffffff);
                    }
                }
                drawItemList(g, menuItems, 5, 40, 171, 20, 3);
                break;
        }

        // In modes 4 and 5 the left soft key says "出售" (sell). In the other modes it says "确定"
        // (confirm).
        drawPairedString(g,(mode==5 || mode==4) ? "出售" : "确定" ,"返回" ,  28,314,  184,  0xffffff);
      
        drawMenu(g);
    }
    
    /**
     * The description screen shows 8 lines per page. pageCount comes from countPages applied to
     * the full list of text lines.
     */
    private void initShopList() {

        menuItems = describeItem(5, -1, 230);
        pageStart = 0;
        pageCount = countPages(menuItems.size(), 1, 8); //总页数
       
        screenState = 15;
    }

    private void updateShopListScreen(int keyCode, int key, Graphics g) {
        scrollShopList(keyCode);
        drawDescriptionPage(g);
    }

    private void scrollShopList(int keyCode) { //翻页
        if ((keyMask(keyCode) & 0x0004) != 0 ) {//上
            // A page step moves by 8 lines. Up is allowed only when pageStart > 0, and down only
            // while another line exists beyond this page, so pageStart stays a multiple of 8
            // within the list.
            if (pageStart > 0) {
                pageStart -= 8;
                return;
            }
        } else if ((keyMask(keyCode) & 0x0008) != 0 ) {//下

            if (pageStart + 8 < menuItems.size()) { //还有下一页
                pageStart += 8;
                return;
            }

        } else if ((keyMask(keyCode) & 0x0040) != 0) {//返回
            resetMenu();
        }
    }

    private void drawDescriptionPage(Graphics g) { //描述绘画
        g.setColor(0x161A37);
        g.fillRect(0,0, 240, 320);
       
        spriteSheets[2].drawGroup(g, 120, 160, false, false, 14);
        for (int i = pageStart; i < pageStart + 8; i++) {
            if (i < menuItems.size()) {
                drawString(g, menuItems.elementAt(i).toString(), 40, 28 + 32 * (i - pageStart), Graphics.LEFT | Graphics.TOP, 0xffffff);
            }
        }

        // The page counter appears only when there is more than one page of 8 lines.
        if (menuItems.size() > 8) { //多于一页时显示页码
            drawString(g, "" + ( (pageStart  / 8) + 1) + "/" + pageCount, 120, 285, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
        }
       
        drawPairedString(g, null, "返回", 28, 314, 184, 0xffffff);
       
    }

    /**
     * 进入背包界面
     *
     */
    private void initInventory() {
        // The inventory always opens at its first page with the cursor on the top row and the
        // cover view closed.
        inventoryCursor = 0;// 菜单游标的Y坐标
        pageStart = 0;
        scrollOffset = 0;
        pageCount = countPages(inventory.size(), 1, 4);
        showingImage = false;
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
     
    
        // While a cover image is shown, only the back key is handled, and it returns to the list.
        if (showingImage == false) {

            if ((keyMask(keyCode) & 0x0040) != 0) { //返回
                // Leaving the inventory empties it. It must be filled again before the next visit.
                inventory.removeAllElements();
                resetMenu();
               
                return;
            } else if ((keyMask(keyCode) & 0x0004) != 0) { //上

                inventoryCursor--;

                if (inventoryCursor < 0) {
                    inventoryCursor = 3;
                }
               
                scrollOffset = 0;

                return;
            } else if ((keyMask(keyCode) & 0x0008) != 0) { //下

                inventoryCursor++;

                if (inventoryCursor >= 4) {
                    inventoryCursor = 0;
                }
               
                scrollOffset = 0;

                return;
            } else if ((keyMask(keyCode) & 0x0001) != 0) { //左换页

                pageStart -= 4;

                if (pageStart  < 0) {
                    pageStart = (pageCount - 1) * 4; //尾页
                }
               
                inventoryCursor = 0;
                scrollOffset = 0;

                return;
            } else if ((keyMask(keyCode) & 0x0002) != 0) { //右换页

                pageStart += 4;

                if (pageStart > (pageCount - 1) * 4) {
                    pageStart = 0; //首页
                }

                inventoryCursor = 0;
                scrollOffset = 0;

                return;
            } else if ((keyMask(keyCode) & 0x0020) != 0) {
                //使用
                if (pageStart + inventoryCursor < inventory.size()) {

                    // An item whose wordCount is 1 is used through a gift request (type 1). Any
                    // other item sends its wordCount to the info requester (type 4).
                    if (((BookInfo) inventory.elementAt(pageStart + inventoryCursor)).wordCount == 1) {
                        openActionMenu(1, 22);
                    } else {
                        openActionMenu(4, 22);
                    }

                }
              
                return;
            } else if ((keyMask(keyCode) & 0x0010) != 0) { //查看
                if (pageStart + inventoryCursor < inventory.size()) {
                    openActionMenu(3, 22);
                }
                return;
            }
            scrollList(keyCode, menuItems, 5);

        } else if ((keyMask(keyCode) & 0x0040) != 0) { //关闭图片
            showingImage = false;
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

        // While the cover is shown, menuItems keeps the description set when the item was viewed.
        if (!showingImage){//当显示封面时不执行下面语句
            if (pageStart + inventoryCursor >= inventory.size()) {
                menuItems = null;
                return;
            }

            menuItems = describeItem(12, pageStart + inventoryCursor, 170);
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

        if (showingImage == false) {
            //绘制背景
            spriteSheets[2].drawGroup(g, 120, 160, false, false, 15);

            //绘制选择框
            spriteSheets[2].drawGroup(g, 120, 160 + 31 * inventoryCursor, false, false, 0x06);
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
                        drawString(g, "X" + book.chapterCount, 202, 44 + 31 * (i - pageStart), Graphics.RIGHT | Graphics.TOP, 0xffffff);
                    }

                }
            }

            drawPairedString(g, "使用", "返回",  28 , 314  , 184, 0xffffff);
            drawString(g, "查看", 120, 314, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
        } else {
            spriteSheets[2].drawGroup(g, 120, 160, false, false, 14);
            //绘制封面
            g.drawImage(pendingDialog.cover, 120, 85, Graphics.HCENTER | Graphics.VCENTER);
            //绘制标题
            drawString(g, pendingDialog.title, 120, 85 - pendingDialog.cover.getHeight() / 2 - 15, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
           
            drawPairedString(g,  null,"返回" ,28,314,   184, 0xffffff);
            
        }

        //绘制菜单项
        drawItemList(g, menuItems,5, 40, 171, 20, 12);

        drawMenu(g);
    }

    /**
     * 打开功能菜单
     *
     * @param type int
     * @param state int
     */
    private void openActionMenu(int type, int state) {
        // Remembers the screen to return to and resets the result. errorText equal to emptyTag
        // means the request has not failed or finished. The request runs asynchronously, so the
        // answer must arrive through this object as the listener.
        defaultState = state;
        
        actionResult = -1;
        errorText = emptyTag;
        
        httpClient.listener = this;
      
        actionType = type;
        switch (actionType) {
            case 0:
                httpClient.requestUpdateList(currentMenu);
                break;
             case 1: //使用物品
            	
                // Types 1, 3 and 4 read the highlighted item as pageStart + inventoryCursor. The
                // caller must have checked that this index lies inside the inventory.
                httpClient.requestUserGift(httpClient.getItem(pageStart + inventoryCursor), currentMenu);
                break;
            case 2:
                httpClient.requestValidate(currentMenu);
                break;
            case 3: //查看物品
                httpClient.requestGiftInfo(httpClient.getItem(pageStart + inventoryCursor));
                break;
            case 4:
                 actionHandler.requestInfo(httpClient.getItem(pageStart + inventoryCursor).wordCount);
                 break;
             case 5:
                 actionHandler.requestInfo(2);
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
    private void updateActionMenu(int keyCode, int key, Graphics g) throws Exception {
        checkActionReturn(keyCode);
        runAction();
        drawActionResult(g);
    }

    /**
     * 检查返回
     *
     * @param key int
     */
    private void checkActionReturn(int key) {
        // Back is accepted only once errorText differs from emptyTag. Until then the request
        // screen cannot be left.
        if (!errorText.equals(emptyTag)) {
            if ((keyMask(key) & 0x0040) != 0) {
                screenState = defaultState; //返回起始状态
            }
        }
    }

    /**
     * 运行功能
     *
     */
    private void runAction() throws Exception {
    	
        // actionResult 0 means the request succeeded. The action tied to actionType then runs on
        // the next frame.
        menuItems = describeItem(16, -1, 170);
        if (actionResult == 0) {
            switch (actionType) {
                case 0:
                    initInventory();
                    break;
                 case 1:
                	
                     // The item is recognised by its title. "银行卡" adds 200 gold to stats[9] and
                     // returns to the inventory. "超人外衣" loads the world map.
                     if (pendingDialog.title.equals("银行卡")) {
                    	 
                         player.stats[9] += 200;
                         
                         showMenu("获得200金！", 1, 1, 120, 140, Graphics.HCENTER | Graphics.TOP);
                        
                         screenState = 22;
                         return;
                     } else if (pendingDialog.title.equals("超人外衣")) {
                        loadWorldMap();
                     }

                     break;
                 case 2:
                     initGiftMenu();
                     break;
                 case 3: //查看物品
                     showingImage = true; //显示图片
                     menuItems = describeItem(12, pageStart + inventoryCursor, 170);
                     screenState = 22;
                     break;
                 case 4:
                 case 5:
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
    private void drawActionResult(Graphics g) {
        g.setColor(0x161A37);
        g.fillRect(0, 0, 240, 320);
        if (menuItems != null) {
            for (int i = 0; i < menuItems.size(); i++) {
                drawString(g, menuItems.elementAt(i).toString(), 120, 140 + i * 30, Graphics.HCENTER | Graphics.TOP, 0xffffff);
            }
        }
        // The back label is drawn only when back is accepted, that is, once errorText differs from
        // emptyTag.
        if (!errorText.equals(emptyTag)) {

            drawPairedString(g, null,"返回" ,28,314,   184, 0xffffff);
        }

      
    }

    /**
     * 初始化礼品菜单
     *
     */
    private void initGiftMenu() {
        // With no pending dialog, the gift menu is the validation list. Its right key (back) sends
        // request type 5 and returns here to state 24 afterwards.
        if (pendingDialog == null) {
            menuItems = describeItem(17, -1, 230);
        } else {
            menuItems = describeItem(18, -1, 170);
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
        if (pendingDialog == null) {
            if ((keyMask(key) & 0x0020) != 0 ||(keyMask(key) & 0x0010) != 0) {
                enterBattleScreen();
                return;
            }
                 
            if ((keyMask(key) & 0x0040) != 0) {
                 openActionMenu(5, 24);
                 return;
            }
        } else {
            if ((keyMask(key) & 0x0020) != 0 ||(keyMask(key) & 0x0010) != 0) {
            	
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

        if (pendingDialog == null) {
            //绘制背景
            spriteSheets[2].drawGroup(g, 120, 160, false, false, 30);
            
            drawString(g, "礼品验证", 120, 13, Graphics.HCENTER | Graphics.TOP, 0xffffff);

            for (int i = 0; i < menuItems.size(); i++) {
                drawString(g, menuItems.elementAt(i).toString(), 9, 50+ i * 25, Graphics.LEFT | Graphics.TOP , 0xffffff);
            }
            drawPairedString(g,"确定","下载" , 28,314,  184, 0xffffff);

           

        } else {
            //绘制背景
            spriteSheets[2].drawGroup(g, 120, 160, false, false, 25);
            //绘制封面
            g.drawImage(pendingDialog.cover, 120, 85, Graphics.HCENTER | Graphics.VCENTER);
            //绘制标题
            drawString(g, pendingDialog.title, 120, 85 - pendingDialog.cover.getHeight() / 2 - 15, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);

            drawItemList(g, menuItems, 5, 40, 171, 20, 12);

           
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
        if (animation == null ||animState == null) return;

        if (currentEvent == 110) return;

        // Keys are read only on the final frame of the current animation group, where state[1] is
        // the group and state[2] the frame within it.
        if (animState.state[2] == animation.pointCounts[animState.state[1]] - 1) { //动画播放到最后一帧

            if ((keyMask(key) & 0x10) != 0)

            {
                if (charLine < lastLineIndex) {

                    charLine = lastLineIndex;
                    // Skipping to the last line reveals it fully. Lines are 1-based here, so the
                    // element read is pageStart + charLine - 1.
                    charIndex = textLines.elementAt(pageStart + charLine - 1).toString().length();
                } else if (charLine == lastLineIndex) {

                    if (charIndex < textLines.elementAt(pageStart + charLine - 1).toString().length()) {
                        charIndex = textLines.elementAt(pageStart + charLine - 1).toString().length();
                    } else {
                        // Turn the page only while lines remain beyond this page. lastLineIndex
                        // becomes the number of lines on the new page. For example, with 10 lines
                        // and 4 per page, moving to pageStart 8 gives 10 % 4 = 2. This only works
                        // when the line count is not an exact multiple of linesPerPage, because an
                        // exact multiple always fails this test first.
                        if (pageStart < textLines.size() - linesPerPage) {
                            pageStart += linesPerPage;
                            lastLineIndex = (pageStart + linesPerPage) > textLines.size() ? (textLines.size() %
                                    linesPerPage) : linesPerPage;
                            charIndex = 1;
                            charLine = 1;
                            highlightLines(pageStart, linesPerPage);
                        } else {

                            // On the last page, column 1 of the current script row picks what
                            // follows. Values 5 and 2 copy column 0 into frameCount and start a
                            // battle; any other nonzero value just stops the animation. Zero marks
                            // the battle as over.
                            if ((mapTiles[scriptIndex][1]) != 0) {

                                animating = false;

                                if ((mapTiles[scriptIndex][1]) == 5) {
                                    this.frameCount = mapTiles[scriptIndex][0];
                                    enterBattleScreen(); //战斗

                                } else if (mapTiles[scriptIndex][1] == 2) {

                                    this.frameCount = mapTiles[scriptIndex][0];
                                    enterBattleScreen();
                                }

                            } else {
                                battleOver = true;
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
        if (screenState != 25) return;
        soundPlayer.playLoop(1);
        if (mapTiles != null) {

            runScript();
        }

        // Event 110 plays an animation with no text. It advances on its own, and once the cursor
        // reports state[4] == 1 it ends, entering battle only when the script row's type is 5.
        if (currentEvent == 110 && animation != null && animState != null && animState.state[4] == 1) {
            animating = false;
            if ((mapTiles[scriptIndex][1]) == 5) {
                this.frameCount = mapTiles[scriptIndex][0];
                enterBattleScreen(); //战斗
            }
        }
    }

    private void drawAnimation(Graphics g) throws Exception {
        // Animation data is loaded on first draw from the event number. For example, event 103
        // loads "/a/iAni4.dat". It is cached in animation until something clears that field.
        if (!animating || textLines == null) return;
        if (currentEvent >= 100) {
            if (animation == null)
                animation = ResourceCache.loadMap("/a/iAni" + (currentEvent - 100 + 1)  + ".dat");
            if (animState == null) animState = new AnimationCursor();
            
            g.setColor(0x000000);

            g.fillRect(0, 0, 240, 320);
            if (currentEvent == 110) {

                animation.drawGroup(g, 120, 160, false, false, (animState.state[0]));
                animState.advance(animation);

                return;
            }
                
            animation.drawGroup(g, 120, 160, false, false, (animState.state[0]));

            // Text appears only after the animation holds its final frame. Until then, each draw
            // advances the cursor by one frame and returns.
            if (animState.state[2] < animation.pointCounts[animState.state[1]] - 1) {

               animState.advance(animation);
                return;
            }

            
            g.setColor(0x422A0B);
            // Characters between '<' and '>' are drawn in red, and the markers themselves are
            // never drawn. Each character's x comes from the width of the prefix before it, so the
            // markers count toward that width and shift later characters.
            for (int i = pageStart; (i < (pageStart + linesPerPage)) && (i <= textLines.size() - 1); i++) {
                String s;

                if ((i - pageStart) < charLine) {
                        if (i < pageStart + charLine - 1) {
                                s = textLines.elementAt(i).toString();
                        } else {
                                s = textLines.elementAt(i).toString().substring(0, charIndex);
                        }

                        for (int j = 0; j < s.length(); j++) {
                                if (s.charAt(j) == '<') {
                                    g.setColor(0xff0000);
                                } else if (s.charAt(j) == '>') {
                                    g.setColor(0x422A0B);
                                } else {
                                    g.drawChar(s.charAt(j), 40 + font.substringWidth(s, 0, j),
                                                   textY + ((i - pageStart)) * 23, Graphics.LEFT | Graphics.TOP);
                                }
                        }
                }
            }

            // Typewriter effect: each frame reveals one more character of the current line, then
            // moves to the next line starting at index 1. It stops at lastLineIndex until a key
            // turns the page.
            if (charIndex < textLines.elementAt(pageStart + charLine - 1).toString().length()) {
                charIndex++;
            } else if (charLine < lastLineIndex) {
                charIndex = 1;
                charLine++;
            }

        }
    }

}
