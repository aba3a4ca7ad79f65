import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordListener;

public final class GameCanvas extends Canvas implements ResultListener, RecordListener {
	private int currentStage, posStack;
	public static Font font;
	private int screenState;
	private int selection;
	private String[] menuItems2={"新建游戏", "继续游戏", "设置", "帮助", "关于", "退出游戏"};
	private AnimationData[] arrResources;
	private byte[] mapData;
	private int textY;
	public static short cameraX;
	public Vector menuItems=new Vector();
	private int[][] armorTable;
	private int[][] dataTable7;
	public static TileMap map;
	public Actor player;
	public Actor[] actors2;
	public Vector actors;
	private int[] flags, counters;
	public static AnimationData[] spriteSheets;
	public static boolean ambushTriggered;
	public static boolean eventTriggered;
	public int[][] eventRecords;
	public int currentMap;
	private int lastLineIndex;
	private int pageIndex;
	private int[] unlockFlags=new int[12];
	public WorldMapView[] cells;
	private SoundPlayer soundPlayer;
	private int mode;
	private int hoverIndex;
	private int abortFlag;
	private int effectDuration;

	private int computeAttackDamage(Enemy enemy){
		int attack=player.stats[5];
		int weaponIndex=Integer.parseInt(((PlayerState)player).weaponSlots.elementAt(((PlayerState)player).equipSlots[0]).toString());
		int weaponDamage=randomInt(dataTable7[weaponIndex][4], dataTable7[weaponIndex][5]);
		int defense=enemy.stats[4];
		// The altMode roll is always true, so altMode alone, state 15, or gameOver all give triple
		// damage. Enemies with skill 9 are also turned to face the player.
		if(((PlayerState)player).altMode&&randomInt(1, 100)<=100||player.state==15||((PlayerState)player).gameOver){ // triple damage
			enemy.attackMode=4;
			for(int i=0; i<enemy.skills.length; ++i)
				if(enemy.skills[i]==9){
					enemy.state=9;
					enemy.facing=facingToward(enemy.posX);
					enemy.frame=enemy.facing==2?3:2;
					break;
				}
			return (attack+weaponDamage-defense)*3;
		} else{
			enemy.attackMode=3;
			return attack+weaponDamage-defense;
		}
	}

	private void spawnSplitEnemy(Enemy en){
		if(en.kind!=5)
			return;
		// 80% of the starting HP
		int threshold=en.startHp*80*100/10000;
		// Only the first living actor in actors2 is used, and both it and this enemy take half of
		// the current HP, so a split can repeat each time HP drops under the new 80% mark.
		if(en.stats[2]<threshold){
			for(int i=0; i<actors2.length; ++i)
				if(!actors2[i].dead){
					((Enemy)actors2[i]).action=4;
					en.stats[2]/=2;
					en.startHp=en.stats[2];
					actors2[i].posX=en.posX;
					actors2[i].posY=en.posY;
					((Enemy)actors2[i]).startHp=en.startHp;
					actors2[i].stats[2]=((Enemy)actors2[i]).startHp;
					((Enemy)actors2[i]).actionTimer=0;
					return;
				}
		}
	}

	private void checkEnemyHits(){
		if(actors2==null)
			return;
		if(player.state!=4&&player.state!=16&&player.state!=14){
			for(int i=0; i<actors2.length; ++i){
				if(actors2[i].hitRects!=null)
					if(actors2[i].stats[2]!=0||actors2[i].kind==8){
						int hit=0;
						for(int k=0; k<actors2[i].hitRects.length; ++k){
							// For kind 6 the hit rects are first tested against a fixed origin
							// (the current map's event record, or 120,160 during an ambush), and
							// then also at the actor's own position.
							if(actors2[i].kind==6)
							if(eventTriggered){
								if(isOverlapping(player.posX+player.hitbox[0], player.posY+player.hitbox[1], player.hitbox[2], player.hitbox[3],
										eventRecords[currentMap][0]+actors2[i].hitRects[k][0], eventRecords[currentMap][1]+actors2[i].hitRects[k][1], actors2[i].hitRects[k][2], actors2[i].hitRects[k][3])){
									hit=1;
									break;
								}
							} else
								if(ambushTriggered){
									if(isOverlapping(player.posX+player.hitbox[0], player.posY+player.hitbox[1], player.hitbox[2], player.hitbox[3],
											120+actors2[i].hitRects[k][0], 160+actors2[i].hitRects[k][1], actors2[i].hitRects[k][2], actors2[i].hitRects[k][3])){
										hit=1;
										break;
									}
								}
							
							if(isOverlapping(player.posX+player.hitbox[0], player.posY+player.hitbox[1], player.hitbox[2], player.hitbox[3], 
									actors2[i].posX+actors2[i].hitRects[k][0], actors2[i].posY+actors2[i].hitRects[k][1], actors2[i].hitRects[k][2], actors2[i].hitRects[k][3])){
								hit=1;
								break;
							}
						}
						if(hit!=0){
							player.state=3; // hitback
							// Damage is divided by maxLevel and then raised to at least 1, so
							// every hit costs HP even when armor exceeds attack.
							int damage=computeDamage((Enemy)actors2[i])/((PlayerState)player).maxLevel;
							if(damage<=0)
								damage=1;
							player.stats[1]-=damage;
							player.hudTimer=10;
							player.hudStep=17;
							player.hudFrame=0;
							player.damageText="-"+damage;
							// On death, HP is clamped at 0 and both level bounds reset to 1 before
							// the spell list is cleared.
							if(player.stats[1]<=0){ // dead
								player.stats[1]=0;
								player.state=4;
								((PlayerState)player).minLevel=1;
								((PlayerState)player).maxLevel=1;
								player.anim=6;
								((PlayerState)player).spellList.removeAllElements();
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
		// A 2% roll triples the damage; attackMode tells the caller which kind of hit happened.
		if(randomInt(1, 100)<=2){ // triple damage
			player.attackMode=1;
			return (attack-defense-armor1-armor2-armor3)*3;
		} else{
			player.attackMode=0;
			return attack-defense-armor1-armor2-armor3;
		}
	}

	/**
	 * drop encounter
	 */
	private void assignEncounter(Enemy en){
		// stats[13] is the chance in percent of no drop. Otherwise one roll of 1..100 picks the
		// drop: up to stats[14] gives a random armor whose level lies in stats[15]..stats[16], and
		// beyond that the pairs from index 17 on are checked in order.
		if(randomInt(1, 100)<=en.stats[13]) // nothing
			return;
		int roll=randomInt(1, 100);
		if(roll<=en.stats[14]){
			Vector v=new Vector();
			int i;
			for(i=0; i<armorTable.length; ++i)
				if(armorTable[i][2]>=en.stats[15]&&armorTable[i][2]<=en.stats[16])
					v.addElement(String.valueOf(i));
			if(!v.isEmpty()){
				en.encounterId=Integer.parseInt(v.elementAt(randomInt(0, v.size()-1)).toString());
				en.encounterSlot=en.encounterId%3;
				en.encounterTimer=0;
			}
			return;
		}
		// Pairs run threshold then id, so thresholds must rise and stats must have an even number
		// of entries past 16, or i+1 runs out of bounds.
		for(int i=17; i<en.stats.length; i+=2)
			if(roll<=en.stats[i]){
				en.encounterId=en.stats[i+1];
				en.encounterSlot=en.encounterId==45?4:3;
				en.encounterTimer=0;
				return;
			}
	}

	private int computeStepCount(int level, int amount){
		// The divisor is at least 1. With stats[0]=10, level 7 and amount 30, the result is 30/3 =
		// 10, doubled to 20 when stats[12] is 1.
		int i=Math.max(1, player.stats[0]-level);
		return player.stats[12]==1?amount/i*2:amount/i;
	}

	private void moveSelectionToNearest(int direction){
		byte index0=-1;
		int dist=0;
		int curr=((PlayerState)player).stage; // current stage
		for(int i=0; i<cells.length; ++i){
			if(unlockFlags[i]!=0){
				if(i==curr)
					continue;
				final int
					iX=cells[i].x,
					iY=cells[i].y;
				// Directions are 0 up, 1 down, 2 left and 3 right; any other value accepts every
				// cell. Among unlocked cells on that side, the one with the smallest squared
				// distance wins.
				if(direction==0?(iY<cells[curr].y):
					(direction==1?(iY>cells[curr].y):
						(direction==2?(iX<cells[curr].x):
							(direction!=3||iX>cells[curr].x)))){
					final int distSq=(cells[i].y-cells[curr].y)*(cells[i].y-cells[curr].y)+(cells[i].x-cells[curr].x)*(cells[i].x-cells[curr].x);
					// A distance of 0 means nothing has been picked yet, so a cell sharing the
					// current cell's position can never be kept.
					if(dist==0){
						dist=distSq;
						index0=(byte)i;
					} else if(distSq<dist){
						dist=distSq;
						index0=(byte)i;
					}
				}
			}
		}
		
		if(index0>-1)
			if(index0!=curr){
				cells[curr].selected=false;
				cells[index0].selected=true;
				((PlayerState)player).stage=index0;
			}
	}

	/**
	 * direction:0上1下2左3右
	 */
	private byte[][] getAdjacencyTable(){
		// The table is indexed by the current stage, so stage must be 0..11. In each row, entry 0
		// is an id and entries 1 to 4 are neighbours by direction; -1 means no neighbour.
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

	private int getSelectedCost(){
		return dataTable7[Integer.parseInt(((PlayerState)player).weaponSlots.elementAt(((PlayerState)player).equipSlots[0]).toString())][6];
	}

	private boolean isIdleState(){ return(player.state!=10&&player.state!=11&&player.state!=3&&player.state!=15&&player.state!=16&&player.state!=14&&player.state!=4); }

	/**
	 * Writes the save as one byte array into record 2 of the store, with options kept separately
	 * in record 1. The currentStage flag makes a second call a no-op until something resets it to
	 * another value.
	 */
	private void saveGame(int posStack) throws Exception{
		if(currentStage==1)
			return;
		currentStage=1;
		this.posStack=posStack;
		DataOutputStream dos=null;
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		dos=new DataOutputStream(bos);
		int i;
		for(i=0; i<player.stats.length; ++i)
			dos.writeInt(player.stats[i]);
		for(i=0; i<((PlayerState)player).equipSlots.length; ++i)
			dos.writeInt(((PlayerState)player).equipSlots[i]);
		// Each list is written as its element count followed by its elements two at a time, so
		// these lists hold an even number of entries; an odd size would throw on the last index.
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
		for(i=0; i<flags.length; ++i)
			dos.writeInt(flags[i]);
		dos.writeShort(((PlayerState)player).skillList.size());
		for(i=0; i<((PlayerState)player).skillList.size(); i+=2){
			dos.writeUTF(((PlayerState)player).skillList.elementAt(i).toString());
			dos.writeUTF(((PlayerState)player).skillList.elementAt(i+1).toString());
		}
		for(i=0; i<unlockFlags.length; ++i)
			dos.writeInt(unlockFlags[i]);
		for(i=0; i<counters.length; ++i)
			dos.writeInt(counters[i]);
		dos.writeInt(((PlayerState)player).listCursor);
		byte[] data=bos.toByteArray();
		bos.close();
		dos.close();
		RecordStoreWrapper rsw=RecordStoreWrapper.open("WM_0_0_1");
		// The canvas listens for the record change, so work tied to this save can react once the
		// write reaches the store.
		rsw.store.addRecordListener(this);
		rsw.writeRecord(2, data);
		rsw.close();
	}

	/**
	 * Reads record 2 back in exactly the order saveGame writes it; any field added, removed or
	 * reordered on one side must change on the other, or every later read is misaligned. Any
	 * exception, including a short or corrupt record, returns false, which can leave the player
	 * partly overwritten.
	 */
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
			// The stored count is the list size, not the pair count, so this loop reads one string
			// per element and restores the flat list as written.
			short s=dis.readShort();
			for(i=0; i<s; ++i)
				((PlayerState)player).potionPairs.addElement(dis.readUTF());
			
			((PlayerState)player).itemPairs.removeAllElements();
			s=dis.readShort();
			for(i=0; i<s; ++i)
				((PlayerState)player).itemPairs.addElement(dis.readUTF());
			
			((PlayerState)player).weaponSlots.removeAllElements();
			s=dis.readShort();
			for(i=0; i<s; ++i)
				((PlayerState)player).weaponSlots.addElement(dis.readUTF());
			
			((PlayerState)player).armorSlots.removeAllElements();
			s=dis.readShort();
			for(i=0; i<s; ++i)
				((PlayerState)player).armorSlots.addElement(dis.readUTF());

			for(i=0; i<flags.length; ++i)
				flags[i]=dis.readInt();
			
			((PlayerState)player).skillList.removeAllElements();
			s=dis.readShort();
			for(i=0; i<s; ++i)
				((PlayerState)player).skillList.addElement(dis.readUTF());
			
			for(i=0; i<unlockFlags.length; ++i)
				unlockFlags[i]=dis.readInt();
			
			for(i=0; i<counters.length; ++i)
				counters[i]=dis.readInt();
			
			((PlayerState)player).listCursor=dis.readInt();
			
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

	private void markFirstUnlocked(){ unlockFlags[0]=1; }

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
		// Every glyph is the same width, the image width divided by the charset length. A
		// character missing from the charset gives indexOf -1 and a negative source x.
		final int w=img.getWidth()/charset.length();
		final int h=img.getHeight();
		if(align==1) // right-aligned
			x-=text.length()*w+(text.length()-1)*spacing;
		else if(align==2) // centered
			x-=(text.length()*w+(text.length()-1)*spacing)/2;
		for(int i=0; i<text.length(); ++i)
			drawImageRegion(g, img, charset.indexOf(text.charAt(i))*w, 0, w, h, Sprite.TRANS_NONE, x+i*w+i*spacing, y, Graphics.LEFT|Graphics.TOP);
	}
}
