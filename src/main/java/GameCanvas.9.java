import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordListener;

// This file holds part of the GameCanvas class. This part covers list and menu drawing,
// the camera, a quick sort of actors, dialog text, and the lookup of item descriptions.
// Used here, declared in other parts:
//   private String hintText
//   private String titleSuffix
//   private void refreshEventFlags()
//   private boolean matchesCounterTarget(int id)
//   private Vector getAvailableOptions(int actionMode)
//   private void drawString(Graphics graphics, String text, int x, int y, int anchor, int color)
//   private Vector wrapText(String text, int width, Font font)
public final class GameCanvas extends Canvas implements ResultListener, RecordListener {

	// 文字字体
	public static Font font;

	private int screenState;
	private int lastScreen;

	private AnimationCursor[] arrStates;

	private String versionLabel = "天罡水浒传\n版本号：";
	public static short cameraX;
	public static short cameraY2;
	private int currentMap;
	private int currentMap2;

	private int pageStart;
	private String[] itemNames;

	private int[][] dataTable0;

    private int[][] armorTable;

	private int[][] dataTable3;

    private int[][] itemTable;

	private int[][] dataTable5;

    private int[][] eventTable;

	private int[][] dataTable7;

    private int[][] craftRecipes;
    public static TileMap map;

    public Actor player;

    public Actor[] actors2;
    public Vector actors;

    private int[] flags;

    private int[] counters;

    private Vector dialogLines;

    private int currentEvent;

    public static AnimationData[] spriteSheets;

	private String errorText;
	public int actionMode;
	private boolean animating;
	private boolean battleOver;
	private Vector textLines;
	private int battleCount;
	private int charLine;
	private int charIndex;
	private int lastLineIndex;
    private int textY;
	private int anchorX;
	private int linesPerPage;
	private int shakeTimer;
	private boolean sellMode;
	private boolean buyMode;
    private int actionIndex;
	private int scrollOffset;
	private int mode;
	private boolean detailOpen;
	private int effectDuration;
	private BookInfo pendingDialog = null;
	private InfoEntry noticeInfo = null;
	private Vector inventory = new Vector();
	
	private Vector describeItem(int mode,int index,int state) {
		String text = "";
		switch (mode) {
		case 0:
			if (buyMode) {
				text = "价格：" + itemTable[index][1] + "金\n";
			}
			if (sellMode) {
				// The sell price is a twentieth of the buy price, but never 0. A price of 30 gives
				// 1, and 100 gives 5.
				int sellPrice = itemTable[index][1] / 20 == 0 ? 1 : itemTable[index][1] / 20;
				text = "出售：" + sellPrice + "金\n";
			}
   			text += itemNames[itemTable[index][2]];
			break;
		case 1:
			if (sellMode) {
				int sellPrice = dataTable5[index][1] / 20 == 0 ? 1 : dataTable5[index][1] / 20;
				text = "出售：" + sellPrice + "金\n";
			}
			text += itemNames[dataTable5[index][2]];
			break;
		case 2:
			if (this.mode == 5) {
				// Weapons sell for a fifteenth of the price, with a minimum of 1.
				int sellPrice = dataTable7[index][1] / 15 == 0 ? 1 : dataTable7[index][1] / 15;
				text = "出售：" + sellPrice + "金\n";
			}
			if (screenState == 17 && !detailOpen) {
				text = "价格：" + dataTable7[index][1] + "金\n";
			}
			text = text + "等级：" + dataTable7[index][2] + "\n攻击力：" + dataTable7[index][4] + "-" + dataTable7[index][5];
			break;
		case 3:
			if (this.mode == 4){
				// Armour sells for a fifth of the price, with a minimum of 1.
				int sellPrice = armorTable[index][1] / 5 == 0 ? 1 : armorTable[index][1] / 5;
				text = "出售：" + sellPrice + "金\n";
			}
			if (screenState == 17) {
				text = "价格：" + armorTable[index][1] + "金\n";
			}
			text = text + "等级：" + armorTable[index][2] + "\n防御力：" + armorTable[index][4];
			break;
		case 4:
			text = itemNames[eventTable[index][7]];
			break;
		case 5:
			// Stats indices are 0 for level, 10/11 for experience and its cap, 1/2 for life, 3/4
			// for power, and 5/6 for base attack and defence. Weapon and armour values come from
			// the equipped slot entries.
			text = "等级: " + player.stats[0+0] + "\n经验: " +
					player.stats[10+0] + "/" + player.stats[11+0] + "\n生命: " +
					 player.stats[1+0] + "/" + player.stats[2+0] + "\n神力: " + player.stats[3+0] + "/" + player.stats[4+0] + "\n基础攻击: " +
					 player.stats[5+0] + "\n基础防御: " + player.stats[6+0] + "\n武器攻击: " +			
					 dataTable7[Integer.parseInt(((PlayerState)player).weaponSlots.elementAt(((PlayerState)player).equipSlots[0]).toString())][4] + "-"+ 
					 dataTable7[Integer.parseInt(((PlayerState)player).weaponSlots.elementAt(((PlayerState)player).equipSlots[0]).toString())][5] + "\n防具防御: " + 
					 (armorTable[Integer.parseInt(((PlayerState)player).armorSlots.elementAt(((PlayerState)player).equipSlots[1]).toString())][4] + 
					 armorTable[Integer.parseInt(((PlayerState)player).armorSlots.elementAt(((PlayerState)player).equipSlots[2]).toString())][4] + 
					 armorTable[Integer.parseInt(((PlayerState)player).armorSlots.elementAt(((PlayerState)player).equipSlots[3]).toString())][4]);
			break;
		case 6:
			text = "需要";
			if (craftRecipes[index][1] > 0) {
				text = text + craftRecipes[index][1] + "金";
				if (2 < craftRecipes[index].length) {
					text += "，";
				}
			}
			// Recipe ingredients follow the gold cost as pairs of (dataTable5 row, count) from
			// index 2.
			for (int i = 2; i < craftRecipes[index].length; i += 2) {
				text = text + itemNames[dataTable5[craftRecipes[index][i]][0]] + "X" + craftRecipes[index][i + 1];
				if (i < craftRecipes[index].length - 2) {
					text += "，";
				}
			}
			break;
		case 7:
			// Reward text for currentEvent. Columns 12 to 16 hold gold, item table kind, item row,
			// count and experience.
			if (eventTable[currentEvent][12] > 0) {
				text = text + "获得金钱：" +eventTable[currentEvent][12] +"\n";
			}
			if (eventTable[currentEvent][13] == 0) {
				text = text + "获得物品：" + itemNames[itemTable[eventTable[currentEvent][14]][0]];
			} else if (eventTable[currentEvent][13] == 1) {
				text = text + "获得物品：" + itemNames[dataTable5[eventTable[currentEvent][14]][0]];
			} else if (eventTable[currentEvent][13] == 2) {
				text = text + "获得物品：" + itemNames[dataTable7[eventTable[currentEvent][14]][0]];
			} else if (eventTable[currentEvent][13] == 3) {
				text = text + "获得物品：" + itemNames[armorTable[eventTable[currentEvent][14]][0]];
			}
			if (eventTable[currentEvent][15] > 0) {
				text = text + "X" + eventTable[currentEvent][15] +"\n";
			}
			if (eventTable[currentEvent][16] > 0) {
				text = text + "获得经验：" +eventTable[currentEvent][16] ;
			}
			break;
		case 8:
			text = "导航键：角色移动\n5键/中心键：攻击/对话\n1键：使用快捷道具\n7键：技能1\n9键：技能2\n左软键：属性菜单\n右软键：暂停菜单";
			break;
		case 9:
			text = hintText + "导航键：角色移动\n5键/中心键：攻击/对话\n1键：使用快捷道具\n7键：技能1\n9键：技能2\n左软键：属性菜单\n右软键：暂停菜单";
			break;
		case 10:
			text = versionLabel + GameMIDlet.STR_GAMEVERSION.substring(4,9) + titleSuffix;
			break;
		case 11:
			// Column 17 is the quest type: 0 is kill and 1 is collect. Column 19 is the target
			// count, shown against counters[index].
			if (eventTable[index][17] == 0) {
				text = "杀死" + itemNames[dataTable0[eventTable[index][18]][0]] + "\n"  + counters[index] +"/" + eventTable[index][19] + "\n";
			} else if (eventTable[index][17] == 1) {
				text = "收集";
				switch (eventTable[index][18]) {
				case 0:
					text += itemNames[itemTable[eventTable[index][20]][0]] + "\n" + counters[index] + "/" + eventTable[index][19] + "\n";
					break;
				case 1:
					text += itemNames[dataTable5[eventTable[index][20]][0]] + "\n" + counters[index] + "/" + eventTable[index][19] + "\n";
					break;
				case 2:
					text += itemNames[dataTable7[eventTable[index][20]][0]] + "\n" + counters[index] + "/" + eventTable[index][19] + "\n";
					break;
				case 3:
					text += itemNames[armorTable[eventTable[index][20]][0]] + "\n" + counters[index] + "/" + eventTable[index][19] + "\n";
					break;
				}
			}
			text += itemNames[eventTable[index][7]];
			break;
		case 12:
			BookInfo book;
			book = (BookInfo) inventory.elementAt(index);
			text = book.author;
			break;
		case 16:
			text  = errorText;
			break;
		case 17:
			text = "谢谢参与，您没有获得礼物。不要气馁，多尝试几次一定会有收获！！！\n下载V8书客，即可获得高级礼物。";
			break;
		case 18:
			text = pendingDialog.author;
			break;
		case 19:
			text = "该礼品仅限此游戏使用！\n" + noticeInfo.description;
			break;
		}
		
		return wrapText(text, state, font);
	}

	private void scrollList(int keyCode, Vector items, int pageSize) {
		if (items == null) {
			return;
		}
		// Bit 8 pages up and bit 0x800 pages down. Paging down happens only when another page
		// starts inside the list.
		if ((keyCode & 8) != 0) {
			if (this.scrollOffset > 0) {
				this.scrollOffset = this.scrollOffset - 1 * pageSize;
			}
		} else {
			if ((keyCode & 0x800) != 0) {
				if (this.scrollOffset + 1 * pageSize < items.size()) {
					this.scrollOffset = this.scrollOffset + 1 * pageSize;
				}
			}
		}
	}

	private void drawItemList(Graphics g, Vector _items, int itemCount, int x, int y, int itemHeight, int t) {
		if (_items == null) {
			return;
		}
		int col = 16777215;
		switch (t) {
		case 0:
		case 1:
		case 5:
		case 6:
		case 12:
			for (int i = this.scrollOffset; i < this.scrollOffset + itemCount; i++) {
				if (i < _items.size()) {
					drawString(g, _items.elementAt(i).toString(), x, y + (i - this.scrollOffset) * itemHeight, 0x14, col);
				}
			}
			break;
		case 3:
		case 2:
			int num = 0;
			for (int i = this.scrollOffset; i < this.scrollOffset + itemCount; i++) {
				if (i < _items.size()) {
					col = 16777215;
					String str = _items.elementAt(i).toString();
					if (mode == 5 ||mode == 4) {
						num = 1;
					}
					if (screenState == 17 && !detailOpen) {
						num = 1;
					}
					// In weapon and armour lists, the level row is red when the player's level
					// (stats[0]) is below the number that follows the first 3 characters of the
					// row. That row is index 1 when selling or browsing the shop, otherwise index
					// 0.
					if (i == num && player.stats[0+0] < Integer.parseInt(str.substring(3,str.length()))) {
						col = 16711680;
					}
					drawString(g, _items.elementAt(i).toString(), x, y + (i - this.scrollOffset) * itemHeight, 0x14, col);
				}
			}
			break;
		case 4:
			g.setColor(16777215);
			for (int i = this.scrollOffset; i < this.scrollOffset + itemCount; i++) {
				if (i < _items.size()) {
					String text = _items.elementAt(i).toString();
					for (int index = 0; index < text.length(); index++) {
						// '<' and '>' mark red text in the same way as dialog lines.
						if (text.charAt(index) =='<') {
							g.setColor(16711680);
							continue;
						}
						if (text.charAt(index) =='>') {
							g.setColor(16777215);
							continue;
						}
						g.drawChar(text.charAt(index), x + font.substringWidth(text, 0, index),
								y + (i - this.scrollOffset) * itemHeight, 20);
					}		
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Centres the 240x320 view on (x, y), then clamps it to the map. For example, x = 100 gives
	 * 100 - 120 = -20, which is clamped to 0.
	 */
	private void updateCamera(int x, int y) {
		cameraX = (short)(x - 120);
		cameraY2 = (short)(y - 160);
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > map.mapRows * map.tileWidth - 240) {
			cameraX = (short)(map.mapRows * map.tileWidth - 240);
		}
		// The top may scroll up to 36 pixels above row 0, unlike the left edge, which stops at 0.
		if (cameraY2 < -36) {
			cameraY2 = -36;
		} else if (cameraY2 > map.mapCols * map.tileHeight - 320) {
			cameraY2 = (short)(map.mapCols * map.tileHeight - 320);
		}
		// The map draws with the negated camera position, so both must change together.
		map.offsetX = (short)(-cameraX);
		map.offsetY = (short)(-cameraY2);
		if (shakeTimer > 0) {
			shakeTimer--;
		}
	}

	private void drawSprites(Graphics g) {
		int[][] indexYPos = new int[actors.size()][2];
		for (int i = 0; i < actors.size(); i++) {
			indexYPos[i][0] = i;
			indexYPos[i][1] = ((Actor)actors.elementAt(i)).depth;
		}
		// Sorts by depth ascending so actors with smaller depth are drawn first and end up behind
		// later ones; the order of actors with equal depth is not kept.
		quickSort(indexYPos, 0, indexYPos.length - 1);
		for (int i = 0; i < indexYPos.length; i++) {
			int num = indexYPos[i][0];
			((Actor)actors.elementAt(num)).draw(g);		
		}
	}

	/**
	 * In-place quicksort over rows of {actor index, depth}, keyed on column 1. The first row is
	 * the pivot, and the scan moves rows into the hole it leaves. Recursion can go as deep as the
	 * row count when the rows are already in order.
	 */
	private void quickSort(int[][] indexYPos, int start, int end) {
		if (start >= end) {
			return;
		}
		int originalStart = start;
		int originalEnd = end;
		int[] pivot = indexYPos[start];
		while (start < end) {
			// Rows with the same depth as the pivot stay to its right, so equal keys never swap
			// back and forth.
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
		// The scans meet at the pivot's final slot. Everything left of it has a smaller depth and
		// everything right has an equal or larger one.
		indexYPos[start] = pivot;
		quickSort(indexYPos, originalStart, start - 1);
		quickSort(indexYPos, start + 1, originalEnd);
	}

	private void startDialog(int speaker) {
		animating = true;
		battleOver = false;
		pageStart = 0;
		charLine = 1;
		charIndex = 1;
		anchorX = speaker;
	    // This field is reused here as the starting text colour, white.
	    battleCount = 16777215;
	
		// A speaker value of 100 or more gets a taller box of 5 lines starting at y 160; a lower
		// value gets 3 lines at y 246, with a name banner.
		if(anchorX >= 100) {
			textY = 160;
			linesPerPage = 5;
		} else {
			textY = 246;
			linesPerPage = 3;
		}
		// Sets how many lines the first page shows. A text of 2 lines with 3 per page gives 2 % 3
		// = 2; a text of 7 lines with 5 per page gives 5.
		lastLineIndex = pageStart + linesPerPage > textLines.size() ? textLines.size() % linesPerPage : linesPerPage;
	}

	private void drawDialog(Graphics g) throws Exception {
		if (animating && textLines != null) {
			spriteSheets[2].drawGroup(g, 120, 160, false, false, 21);
			g.setColor(battleCount);
			// Typewriter effect. Lines before the current one are drawn whole, and the current
			// line is drawn up to charIndex characters.
			for (int i = pageStart; i < pageStart + linesPerPage && i <= textLines.size() - 1 && i - pageStart < charLine; i++) {
				String text;
				if (i < pageStart + charLine - 1) {
					text = textLines.elementAt(i).toString();
				} else {
					text = textLines.elementAt(i).toString().substring(0, charIndex);
				}
				for (int index = 0; index < text.length(); index++) {
					// '<' switches the colour to red and '>' back to white. The markers themselves
					// are not drawn, but they still count in substringWidth.
					if (text.charAt(index) =='<') {
						g.setColor(16711680);
						continue;
					}
					if (text.charAt(index) =='>') {
						g.setColor(16777215);
						continue;
					}
					g.drawChar(text.charAt(index), 8 + font.substringWidth(text, 0, index), textY + (i - pageStart) * 23, 20);
				}
			}
			// Each frame reveals one more character. At the end of a line the next line starts,
			// but only while charLine stays within lastLineIndex.
			if (charIndex < textLines.elementAt(pageStart + charLine - 1).toString().length()) {
				charIndex++;
			} else {
				if (charLine < lastLineIndex) {
					charIndex = 1;
					charLine++;
				} 
			}
			drawBanner(g);
		}
	}

    private void drawBanner(Graphics g) throws IOException {
    	// -1 shows a fixed speaker name and 0..99 shows itemNames[anchorX]. At 100 or more, no
    	// banner is drawn.
    	if(anchorX >= -1 && anchorX< 100) {
    		spriteSheets[2].drawGroup(g, 120, 160, false, false, 28);
    	}
    	if (anchorX >= 0 && anchorX<100) {
    		drawString(g, itemNames[anchorX], 50, 215, 17, 16777215);
    	} else {
    		if (anchorX == -1) {
    			drawString(g, "浪子燕青", 50, 215, 17, 16777215);
    		}
    	}
    }

	/**
	 * Returns the script id to run for the target in actionMode, or -1 when nothing applies. The
	 * checks run in priority order: quest states, then available options, then the item check,
	 * then flag defaults.
	 */
	private int findTriggeredEvent() {
		// -1 means no target, and 100 and 101 never trigger anything here.
		if (actionMode != -1) {
			if (actionMode == 100 || actionMode == 101) {
				// 不做处理
			} else {
				refreshEventFlags();
				// 逐对检查事件编号与状态
				for (int i = 0; i < ((PlayerState)player).skillList.size(); i = i + 2) {
					int index = Integer.parseInt(((PlayerState)player).skillList.elementAt(i).toString());
					// 检测事件类型
					switch (eventTable[index][17]) {
					// 杀死
					case 0:
						// 收集物品
					case 1:
					case 3:
						if (((PlayerState)player).skillList.elementAt(i + 1).equals("1")) {
							// 判断交互目标
							if (eventTable[index][5] == actionMode) {
								currentEvent = index;
								return eventTable[index][8];
							}
						}
						break;
					case 2:
						if (Integer.parseInt(((PlayerState)player).skillList.elementAt(i + 1).toString()) == 0) {
							// The value is cast to byte before it is stored in counters.
							counters[index] = (byte) actionMode;
						}
						// Once the counter target is met, the state is set to "1" even if this
						// target is not the hand-in one.
						if (matchesCounterTarget(index)) {
							if (eventTable[index][5] == actionMode) {
								((PlayerState)player).skillList.setElementAt("1", i + 1);
								currentEvent = index;
								return eventTable[index][8];
							}
							((PlayerState)player).skillList.setElementAt("1", i + 1);
						} else {
							if (((PlayerState)player).skillList.elementAt(i + 1).equals("1")) {
								if (eventTable[index][5] == actionMode) {
									currentEvent = index;
									return eventTable[index][8];
								}
							}	
						}
						break;
					}
				}

				// 检测事件
				dialogLines = getAvailableOptions(actionMode);
	
				for (int i = 0; i < dialogLines.size(); i++) {
					// 获取事件数据
					int index = Integer.parseInt(dialogLines.elementAt(i).toString());
					if (eventTable[index][2] == 1) {
						return eventTable[index][6];
					}
				}
	
				if (actionMode == 24) {
					// 检测物品
					for (int i = 0; i < ((PlayerState)player).itemPairs.size(); i = i+2) {
						// With actionMode 24, holding item 45 in itemPairs always leads to script
						// 68.
						if(((PlayerState)player).itemPairs.elementAt(i).equals(String.valueOf(45))) {
							return 68;
						}
					}
				}
	
				// 按标记选择默认事件
				for (int i = 0; i < dataTable3[actionMode].length; i = i + 2) {
					// 检测标记
					if (flags[dataTable3[actionMode][i]] == 0) {
						currentEvent = -1;
						return dataTable3[actionMode][i + 1];
					}
				}
			}
		}
		return -1;
	}

}
