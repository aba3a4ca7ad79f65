/*
 * Holds the hero's stats, inventories and equipment, and picks its animations each tick.
 * Inventories are Vectors of string pairs. Potions and items pair an ID with a count, while
 * weapons and armor pair an ID with a marker: "-1" for the equipped copy and "-2" for the rest.
 * equipSlots stores the Vector index of each equipped pair, so every removal from weaponSlots or
 * armorSlots must shift those indices down by 2. Purchases charge stats[9] and call the add
 * methods, potion and item sales call the consume methods and credit stats[9], and updateTick runs
 * levelUp before choosing the hero, overlay and effect animations.
 */
import java.util.Vector;

public final class PlayerState extends Actor//玩家
{
	/**
	 * Runs Actor's constructor first, so initState's assignments come after anything it sets.
	 */
	public PlayerState()//构造函数，初始化
	{ 
		super();
		initState();
	} 
	
	//自定义属性
	public Vector questList;//任务：任务ID, 状态, ...
	/**
	 * Even indices hold IDs and odd indices their counts, all as Strings, so every insert and
	 * removal works on two elements to keep the pairing.
	 */
	public Vector potionPairs;// "ID","数量","ID","数量"..."ID","数量".............		//药品
	public Vector itemPairs;// "ID","数量","ID","数量"..."ID"..."数量".............			//道具
	/**
	 * Each copy of a weapon is its own pair. The second element becomes "-1" when equipWeapon
	 * picks that pair and goes back to "-2" when another is equipped.
	 */
	public Vector weaponSlots; //"ID","-1","ID","-2", ...,"ID","-2".............			//武器
	public Vector armorSlots; //"ID","-1","ID","-2", ...,"ID","-2".............				//防具
	public Vector buffList;//药品效果：每五项一组（ID, 剩余毫秒, 图标, 慢闪, 快闪）
	
	public int stage;//阶段               				
	/**
	 * Index into potionPairs of the selected potion's ID, or -1 for none. consumePotion adjusts it
	 * whenever a pair before it is removed.
	 */
	public int quickPotionIndex;
	/**
	 * Index 0 holds the weaponSlots index of the equipped weapon, and indices 1 to 3 hold
	 * armorSlots indices chosen by armorId % 3 + 1. -1 means the slot is empty.
	 */
	public int[] equipSlots; //装备槽
	public int powerAnimFrame;//力量攻击动画帧
	public boolean screenWideAttack;//全屏攻击
	public int attackMultiplier;//攻击倍数
	public int damageDivisor;//受伤除数
	public boolean criticalHit;//暴击
	//初始化
	private void initState()
	{
		// An exception, such as one from an animation load, is printed, and every assignment after
		// the failing line is skipped.
		try
		{
			stats = new int[16]; //初始化属性
			cursor = new AnimationCursor(); //角色动画
			effectCursor = new AnimationCursor(); //武器动画
			fileName = "hero.dat";
			animData = ResourceCache.loadAnimation("/a/" + fileName);
			effectName = "weaponEff.dat"; 
			effectData = ResourceCache.loadAnimation("/a/" + effectName);
			stateIds = new int[]{ 0, 1, 10, 11, 3, 4, 14, 15, 16};   
			facingDir = 0;
			speed = 6; 
			slideStepX = 2;
			slideStepY = 2;
			stats[0] = 1; //等级
			stats[1] = stats[2] = 100; //当前HP，最大HP
			stats[3] = stats[4] = 200; //当前MP，最大MP
			stats[5] = 30;
			stats[6] = 5;
			stats[9] = 0; //金钱
			stats[11] = 80; //下级经验
			equipSlots = new int[4]; //装备槽
			// equipWeapon and equipArmor test for >= 0 before resetting an old marker, so -1 must
			// mean empty.
			for(int i = 0; i < equipSlots.length; i++){ equipSlots[i] = -1;}//初始化装备槽
			questList = new Vector(); //技能列表
			potionPairs = new Vector(); //药品列表
			itemPairs = new Vector(); //道具列表
			weaponSlots = new Vector(); //武器列表
			armorSlots = new Vector(); //防具列表
			buffList = new Vector(); //法术列表
			posX = GameCanvas.randomInt(10, 230); //随机初始化角色位置横坐标
			posY = GameCanvas.randomInt(10, 310); //随机初始化角色位置纵坐标
			active = true;
			stage = 0;
			// No quick potion is selected until one is chosen.
			quickPotionIndex = -1;
			hitRadius = 20;
			damageDivisor = attackMultiplier = 1;
        } catch(Exception e){ e.printStackTrace();} //捕获异常
    } 
	public final void updateTick() //重置
	{      
		// levelUp runs first so that state 14 is set before the animations are picked below.
		if(levelUp()){ state = 14;} // 升级动画
		// hitboxes is cleared each tick and rebuilt only in state 15 or when the weapon overlay's
		// state index is below 5. Otherwise it stays null for flipHitboxes.
		hitboxes = null;      
		cursor.setAnimation(findStateIndex(), animData); //动画设置
		// Uses the frame group for the cursor's current state[2] value in the animation that was
		// just set.
		groupBounds = animData.getGroupBounds(animData.getFrameGroup(findStateIndex(), cursor.state[2]));      
		// A weapon overlay below can replace these hero hitboxes with its own.
		if(state == 15){ hitboxes = buildHitboxes(animData, cursor, findStateIndex());}       
		if(overlayData != null && overlayCursor != null)//带武器的情况  
		{         
			// At level 5 and above the weapon uses the last animation group in overlayData and no
			// action table is built for it.
			if(findStateIndex() < 5)
			{               
				overlayCursor.setAnimation(findStateIndex(), overlayData); //动画设置        
				hitboxes = buildHitboxes(overlayData, overlayCursor, findStateIndex());
			}         
			else{ overlayCursor.setAnimation(overlayData.frameData.length - 1, overlayData);}//动画设置
		}       
		if(effectData != null && effectCursor != null)//带武器效果的情况
		{ 
			// criticalHit selects effect groups 2 and 3 instead of 0 and 1. Every other state
			// takes the last effect group.
			if(state == 10)//释放法术
			{
				if(criticalHit){ effectCursor.setAnimation(2, effectData);}//法术1
				else{ effectCursor.setAnimation(0, effectData);}//法术2
            } 
			else if(state == 11)//法术准备
			{
				if(criticalHit){ effectCursor.setAnimation(3, effectData);}//法术1准备
				else{ effectCursor.setAnimation(1, effectData);}//法术2准备
            }         
			else{ effectCursor.setAnimation(effectData.frameData.length - 1, effectData);}
         } 
		// Phase 1 always drops back to 0 on the next round. Otherwise, once the hero animation
		// ends, every state except 4 resets to 0 and rebuilds the animations, while state 4 makes
		// the actor inactive.
		if(state == 1){ state = 0;}//循环
		else if(cursor.state[4] == 1)//动画结束
		{
			if(state != 4)
			{
				 state = 0;
				 cursor.setAnimation(findStateIndex(), animData);		 
				 groupBounds = animData.getGroupBounds(animData.getFrameGroup(findStateIndex(), cursor.state[2]));         
				 if(overlayData != null && overlayCursor != null)         
				 {             
					 if(findStateIndex() < 5)             
					 {                 
						 overlayCursor.setAnimation(findStateIndex(), overlayData);                 
						 hitboxes = buildHitboxes(overlayData, overlayCursor, findStateIndex());             
					 }             
					 else{ overlayCursor.setAnimation(overlayData.frameData.length - 1, overlayData);}         
				 }         
				 if(effectData != null && effectCursor != null)         
				 {  
					 // state was just set to 0, so this test and the state 11 test below never
					 // match here, and the effect always takes the last group.
					 if(state == 10)
					 {
						 if(criticalHit){ effectCursor.setAnimation(2, effectData);}//法术1
						 else{ effectCursor.setAnimation(0, effectData);}                   
					 }
					 else if(state == 11)			 
					 {
						 if(criticalHit){ effectCursor.setAnimation(3, effectData);}                 
						 else{ effectCursor.setAnimation(1, effectData);}//法术2 
					 }              
					 else{ effectCursor.setAnimation(effectData.frameData.length - 1, effectData);}         
				 }     
			}    
			else{active = false;} 
		} 
		// Runs after all cursors are set, so flipHitboxes sees whatever hitboxes this tick
		// produced.
		flipped = updateFlipped();   
		flipHitboxes(); 
	} 
	/**
	 * Loops so that one large experience gain can add several levels. Example: level 1, stats[10]
	 * = 200, stats[11] = 80 gives level 2 with 120 left and a threshold of 80 + 10 = 90. Since 90
	 * <= 120 it gives level 3 with 30 left and a threshold of 90 + 11 = 101, and the loop ends.
	 * Each level adds 5% to stats[2] (100 becomes 105) and refills stats[1] and stats[3].
	 */
	private boolean levelUp()//经验足够时升级，最高99级
	{
		if(stats[10] >= stats[11] && stats[0] != 99)
		{
			do
			{
				stats[0]++;
				stats[2] += stats[2] * 5 / 100;
				stats[1] = stats[2];
				stats[3] = stats[4];
				// Both values grow with the square of the level. At level 8, 8 * 8 / 8 = 8, so
				// stats[5] = 38 + stats[7].
				stats[5] = 30 + stats[7] + stats[0] * stats[0] / 8;
				stats[6] = 5 + stats[8] + stats[0] * stats[0] / 12;
				// At level 99, stats[10] is set equal to the threshold and the method returns, and
				// the check against 99 above stops any later level-up.
				if(stats[0] == 99)
				{
					stats[10] = stats[11];
					return true;
				}
				stats[10] -= stats[11];
				stats[11] += stats[11] * 1 / 8;
			}
			while(stats[11] <= stats[10]);
			return true;
		}
		return false;
	} 
	/**
	 * Adds to the count of an existing pair or appends a new pair. IDs are compared as strings, so
	 * stored IDs must be in String.valueOf form.
	 */
	public final void addPotion(int id, int amount)//添加药品
	{      
		boolean isNew = true;      
		for(int i = 0; i < potionPairs.size(); i += 2)         
			if(potionPairs.elementAt(i).equals(String.valueOf(id)))         
			{  
				int currentAmount = Integer.parseInt(potionPairs.elementAt(i+1).toString()); 
				potionPairs.setElementAt(String.valueOf(currentAmount + amount), i + 1);  
				isNew=false;           
				break;         
			}      
		if(isNew)      
		{         
			potionPairs.addElement(String.valueOf(id));         
			potionPairs.addElement(String.valueOf(amount));      
		} 
	} 
   
	/**
	 * Same update as addPotion, on itemPairs. The for loop has no braces, so the isNew check runs
	 * once, after the scan.
	 */
	public final void addItem(int id, int amount)//添加道具
	{      
		boolean isNew = true;      
		for(int i = 0; i < itemPairs.size(); i += 2)         
			if(itemPairs.elementAt(i).equals(String.valueOf(id)))         
			{           
				int currentAmount = Integer.parseInt(itemPairs.elementAt(i + 1).toString());           
				itemPairs.setElementAt(String.valueOf(currentAmount + amount), i + 1);           
				isNew = false;
				break;         
			}      
			if(isNew)      
			{         
				itemPairs.addElement(String.valueOf(id));         
				itemPairs.addElement(String.valueOf(amount));      
			} 
	} 
   
	/**
	 * Each copy gets its own pair marked "-2", not equipped. An amount of 0 or less adds nothing.
	 */
	public final void addWeapon(int id, int amount)//添加武器栏
	{
		for(int i = 0; i < amount; i++)
		{
			weaponSlots.addElement(String.valueOf(id));
			weaponSlots.addElement(String.valueOf(-2));
      } 
   } 
   
	public final void addArmor(int id, int amount)//添加防具
	{      
		for(int i = 0; i < amount; i++)
		{         
			armorSlots.addElement(String.valueOf(id));         
			armorSlots.addElement(String.valueOf(-2));
      } 
   } 
   
	/**
	 * Subtracting less than the held count only lowers the count and keeps the pair.
	 */
	public final void consumePotion(int id, int amount)//消费药品
	{      
		for(int i = 0; i < potionPairs.size(); i += 2)         
			if(potionPairs.elementAt(i).equals(String.valueOf(id)))         
			{            
				int currentAmount = Integer.parseInt(potionPairs.elementAt(i + 1).toString());            
				// Taking all or more than the held amount removes the whole pair. quickPotionIndex then
				// moves back 2 when it pointed after the removed pair, or is cleared when it
				// pointed at that pair.
				if(currentAmount > amount){ potionPairs.setElementAt(String.valueOf(currentAmount - amount), i + 1);}         
				else         
				{            
					// Both calls use index i because the first removal shifts the count down into
					// i. Example: pairs at 0, 2 and 4 with quickPotionIndex 4; removing the pair
					// at 0 leaves the selected potion at index 2.
					potionPairs.removeElementAt(i);            
					potionPairs.removeElementAt(i);             
					// Emptying the list clears the selection wherever it pointed.
					if(potionPairs.isEmpty()){ quickPotionIndex = -1;}             
					else if(i < quickPotionIndex){ quickPotionIndex -= 2;}            
					else if(i == quickPotionIndex){ quickPotionIndex = -1;}         
				}      
          } 
   } 
   
	/**
	 * Same as consumePotion on itemPairs, with no selection index to adjust.
	 */
	public final void consumeItem(int id, int amount)//消费道具
	{      
		for(int i = 0; i < itemPairs.size(); i += 2)         
			if(itemPairs.elementAt(i).equals(String.valueOf(id)))         
			{            
				int currentAmount = Integer.parseInt(itemPairs.elementAt(i + 1).toString());           
				if(currentAmount > amount){ itemPairs.setElementAt(String.valueOf(currentAmount - amount), i + 1);}           
				else{ itemPairs.removeElementAt(i);   itemPairs.removeElementAt(i);}         
			} 
   } 
   
	/**
	 * Removes copies one per round. Each round collects every pair index with the ID. A single
	 * match is removed whatever its marker, while among several matches only the first copy marked
	 * "-2" is removed.
	 */
	public final void removeWeapon(int id, int amount)//去除武器
	{
		Vector slotIndices = new Vector();      
		for(int i = 0; i < amount; i++)      
		{         
			slotIndices.removeAllElements();         
			for(int j = 0; j < weaponSlots.size(); j += 2){ if(weaponSlots.elementAt(j).equals(String.valueOf(id))){ slotIndices.addElement(String.valueOf(j));}}         
			if(slotIndices.size() == 1)         
			{            
				int slot = Integer.parseInt(slotIndices.firstElement().toString());            
				weaponSlots.removeElementAt(slot);            
				weaponSlots.removeElementAt(slot);         
				// Pairs after the removed one shift down by 2, so the equipped index moves with
				// them. For example, equipped 6 and removed 2 gives 4.
				if(slot < equipSlots[0]){ equipSlots[0] -= 2;}
			}         
			else if(slotIndices.size() > 1)         
			{            
				for(int k = 0; k < slotIndices.size(); k++)            
				{               
					int slot = Integer.parseInt(slotIndices.elementAt(k).toString());               
					if(weaponSlots.elementAt(slot + 1).equals(String.valueOf(-2))) 
					{                  
						if(slot < equipSlots[0]){ equipSlots[0] -= 2;}
						weaponSlots.removeElementAt(slot);                  
						weaponSlots.removeElementAt(slot); break;               
					}            
				}         
			}      
          } 
   } 
	/**
	 * Same rounds as removeWeapon, but the shift applies to all three armor entries, equipSlots 1
	 * to 3.
	 */
	public final void removeArmor(int id, int amount)//去除防具
	{      
		Vector indices = new Vector();      
		for(int i = 0; i < amount; i++)      
		{         
			indices.removeAllElements();         
			for(int j = 0; j < armorSlots.size(); j += 2){ if(armorSlots.elementAt(j).equals(String.valueOf(id))){ indices.addElement(String.valueOf(j));}}         
			if(indices.size() == 1)         
			{            
				int slot = Integer.parseInt(indices.firstElement().toString());            
				armorSlots.removeElementAt(slot);            
				armorSlots.removeElementAt(slot);         
				for(int e = 1; e < equipSlots.length; e++){ if(slot < equipSlots[e]){ equipSlots[e] -= 2;}}
			}         
			else if(indices.size() > 1)         
			{            
				for(int k = 0; k < indices.size(); k++)            
				{               
					int slot = Integer.parseInt(indices.elementAt(k).toString());               
					if(armorSlots.elementAt(slot + 1).equals(String.valueOf(-2))) 
					{                  
						// The shift only compares indices, so doing it before the removal gives
						// the same result.
						for(int e = 1; e < equipSlots.length; e++){ if(slot < equipSlots[e]){ equipSlots[e] -= 2;}}
						armorSlots.removeElementAt(slot);                  
						armorSlots.removeElementAt(slot); break;               
					}            
				}         
			}      
		} 
	} 
   
	/**
	 * Charges column 1 of the ID's row times amount. canAfford is separate and is not called here.
	 */
	public final void purchasePotion(int id, int amount, int[][] potionList)//购买药品
	{      
		stats[9] -= potionList[id][1] * amount;      
		addPotion(id, amount);
	} 
	/**
	 * allowFree skips the charge but still adds the weapon.
	 */
	public final void purchaseWeapon(int id, int[][] weaponList, boolean allowFree)//购买武器
	{
		if(!allowFree){ stats[9] -= weaponList[id][1];}
		addWeapon(id, 1);
	} 
	
	public final void purchaseArmor(int id, int[][] armorList)//购买防具
	{
		stats[9] -= armorList[id][1];
		addArmor(id, 1);
	} 
   
	/**
	 * The sale price is a twentieth of column 1, with a minimum of 1. A price of 50 gives 2 per
	 * unit, and 15 gives 1.
	 */
	public final void sellPotion(int id, int amount, int[][] potionList)//卖掉药品
	{      
		for(int i = 0; i < potionPairs.size(); i += 2)      
			if(potionPairs.elementAt(i).equals(String.valueOf(id)))      
			{         
				consumePotion(id, amount);         
				int unitPrice = potionList[id][1] / 20;         
				if(unitPrice == 0) unitPrice = 1;         
				stats[9] += unitPrice * amount;      
			} 
	} 
   
	public final void sellItem(int id, int amount, int[][] itemList)//售出道具
	{      
		for(int i = 0; i < itemPairs.size(); i += 2)      
			if(itemPairs.elementAt(i).equals(String.valueOf(id)))      
			{         
				consumeItem(id, amount);         
				int unitPrice = itemList[id][1] / 20;         
				if(unitPrice == 0) unitPrice = 1;         
				stats[9] += unitPrice * amount;      
			} 
   } 
   
	/**
	 * slot is the pair's index in weaponSlots, not an ID. The price is a fifteenth of column 1,
	 * with a minimum of 1, so 100 gives 6.
	 */
	public final void sellWeapon(int slot, int[][] weaponList)//售出武器
	{      
		int weaponId = Integer.parseInt(weaponSlots.elementAt(slot).toString());      
		int unitPrice = weaponList[weaponId][1] / 15;      
		if(unitPrice == 0) unitPrice = 1;      
		stats[9] += unitPrice;      
		weaponSlots.removeElementAt(slot);      
		weaponSlots.removeElementAt(slot);      
		if(slot < equipSlots[0]){ equipSlots[0] -= 2;}
	} 
   
	/**
	 * Armor sells for a fifth of column 1, with a minimum of 1, so 12 gives 2.
	 */
	public final void sellArmor(int slot, int[][] armorList)//售出防具
	{      
		int armorId = Integer.parseInt(armorSlots.elementAt(slot).toString());      
		int unitPrice = armorList[armorId][1] / 5;      
		if(unitPrice == 0) unitPrice = 1;      
		stats[9] += unitPrice;      
		armorSlots.removeElementAt(slot);      
		armorSlots.removeElementAt(slot);      
		for(int i = 1; i < equipSlots.length; i++){ if(slot < equipSlots[i]){ equipSlots[i] -= 2;}}
    } 
   
	/**
	 * Marks the old pair "-2" and the new one "-1". It then removes the previous overlayName from
	 * the cache before loading weapon<ID>.dat, and creates overlayCursor only once and reuses it.
	 */
	public final void equipWeapon(int slot) throws Exception//装备武器
	{      
		if(equipSlots[0] >= 0){ weaponSlots.setElementAt("-2", equipSlots[0] + 1);}      
		equipSlots[0] = slot;      
		weaponSlots.setElementAt("-1", equipSlots[0] + 1);      
		int weaponId = Integer.parseInt(weaponSlots.elementAt(equipSlots[0]).toString());      
		ResourceCache.removeAnimation("/a/" + overlayName);      
		overlayName = "weapon" + weaponId + ".dat";      
		overlayData = ResourceCache.loadAnimation("/a/" + overlayName);      
		if(overlayCursor == null){ overlayCursor = new AnimationCursor();}
	} 
   //装备防具
	public final void equipArmor(int slot)
	{
		int armorId = Integer.parseInt(armorSlots.elementAt(slot).toString());
		int slotIndex = armorId % 3 + 1;
		if(equipSlots[slotIndex] != slot)
		{
			if(equipSlots[slotIndex] >= 0){ armorSlots.setElementAt("-2", equipSlots[slotIndex] + 1);}
			equipSlots[slotIndex] = slot;
			armorSlots.setElementAt("-1", equipSlots[slotIndex] + 1);
        }
    } 
   
	/**
	 * Only the first pair with the ID is checked, and a missing ID counts as not enough.
	 */
	public final boolean hasEnough(int id, int amount)//道具数量是否足够
	{      
		for(int i = 0; i < itemPairs.size(); i += 2)      
		{         
			if(itemPairs.elementAt(i).equals(String.valueOf(id)))         
			{   
				int value = Integer.parseInt(itemPairs.elementAt(i + 1).toString()); 
				if(value < amount)
				{
					return false;
				}   
				else
				{
					return true;  
				}
            }         
        } 
		return false;
	} 
	    
	/**
	 * Money equal to amount counts as enough.
	 */
	public final boolean canAfford(int amount)//金钱是否足够
	{      
		if(stats[9] < amount){ return false;}
		else
		return true;
	}
}
