/*
 * Models a playable hero on top of Unit: it loads a save-data int array into level, stat bonuses,
 * skill slots, a ten-slot item bag, fragment counts and unlocked skills, then derives hp, attack,
 * defence, hit chance and regen from a row of the character table. Derived stats combine base,
 * per-level growth and flat bonuses with the equipped item (config), then scale in tenths by
 * upgraded slots. Callers must run loadState before loadStats, since the stat formulas read config
 * and slots that loadState builds; loadHero does both in that order. Battle events feed gainExp,
 * tryLevelUp and checkDrop, and update advances the animation state machine once per frame.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;

public final class Character extends Unit
{
	
	/**
	 * Set to 8 on level-up and counted down by tickFreeze; tryLevelUp does nothing while it is
	 * nonzero.
	 */
	private int freezeTurns;     //升级后的停顿帧数
	
	int   exp;   //累计的经验值，升级时消耗
	
	
	/**
	 * Row is picked by kind; while action is 14, update walks frame up to the row's last index (13
	 * for kind 0, 33 for kind 1) and then returns to action 0.
	 */
	int[][]actionSequences = {{96,97,98,99,100,101,102,103,104,105,106,107,108,109},
								{   30,34,35,36,37,38,
									31,32,33,34,35,36,37,38,
									129,130,131,132,133,134,135,
									141,142,143,144,145,146,147,148,149,
									121,122,123,124}
								};
	
	int    collected[]=new int[7];    //拥有印之碎片的情况，每一个数分别对应一个碎片，个数为0非拥者，1拥有者
	int    collectCounts[]=new int[7]; //收集的碎片数目
 
	/**
	 * Static, so both heroes' rows are shared by every instance; loadState overwrites the row for
	 * kind from state[110] onward.
	 */
	static short    unlocked[][]={{1,0,0,0,0,0,0,0,0,0},{1,0,0,0,0,0,0,0,0,0}};   //解锁的技能，个数为0未解锁，为1解锁
	
	/**
	 * indexOf returns a position plus one here, so stage 0 maps to fragment 1 and stage 5 to
	 * fragment 6.
	 */
	final int[][]fragmentStages={{0,1,2,3,4,5},{0,1,2,3,4,5}};  //掉落碎片的关卡编号
	
	static
	{
		String[]names={"Lấy lại Hp","Lấy lại nội khí","Chi phí","Kim Cương","Rồng","Ngọ hổ","Cuồng phong","Thiên lôi"};   //技能的名称
	}
	

	
	/**
	 * Filled from state[94..98] in loadState, with entry 0 always forced to 1.
	 */
	int[]     obtained=new int[5];   //是否已经获得等级 为0未获得，个数为1者已经获得
	
	private byte[]levelThresholds={1,6,13,18,24};         //记录的等级节点
	private int levelNodeCount;   //已达成的等级节点数
	

	int pendingTurns;
	
	boolean active;
	
	int    effectResponseType;
	
	short pendingEffectA,pendingEffectB;  //非0时在当前动作结束后接续动作16或17

	int   bonusHp;
	int   bonusAttack;
	int   bonusDefence;
	
	int selectedSlot;    //当前装备的背包格子编号
	Stage host;    //指向归属的场景
	Equipment   items[]=new Equipment[10];    //背包
	
	
	/**
	 * Exp rates per category: the row index of categoryIds that holds the key selects the tier.
	 */
	private int[]tierCosts={100,250,600};
	
	private int[][]categoryIds={
								{3,6,11,15,19,20},
								{0,4,7,12,16},
								{1,2,5,8,9,10,13,14,17,18,21,22,23 }
								};
	/**
	 * -1 means no level-up sequence is running; tryLevelUp sets it to 0 and only starts when it is
	 * -1, and showsFloatingIcon reports true while it is not -1.
	 */
	int currentStep=-1;
	float rotationAngles[]=new float[3];  //保存位置参考值
	
	private int    hpScale=10;   //系数
	
	
	/**
	 * In tenths: index 0 raises attack, 1 defence, 2 max hp, and 3 cuts the skill mana cost.
	 */
	int    levelBonuses[]={1,1,2,2};     //技能加成值
	
	byte zhugeWeapons[]={0,0,0};
	byte zhaoyunWeapons[]={0,0,0};
	
	/**
	 * Also the amount mana is refilled to by refreshAllStats.
	 */
	short blueCost=100;  //释放技能的神气消耗
	
	private Image2D[]textures=new Image2D[5]; //材质
		
	private String[]texturePrefixes=null;
	
	/*	用于三维人物头像显示 */
	Image2D faceTexture; //头像材质
	Image2D bodyTexture; //身体材质
	
	byte[] flags;
	boolean flag;
	int state;
	int maxLimit=100;
	int level;
	
	
	public Character(GameCanvas world)
	{
		super(world);
		faceTexture=new Image2D(100,32,32);
		bodyTexture=new Image2D(100,32,32);
		flags=new byte[]{0,0,0,0,0,0};
		flag=false;
		effectResponseType=200;
		state=0;
		// initSlots reads slotIds, so slots start from whatever slotIds holds before any save is
		// loaded.
		initSlots();
	}
	
	private void initSlots()
	{
		// Rebuilds all 17 slots; loadState copies saved ids into slotIds first and then calls this
		// again.
		for(int i=0;i<17;i++)
		{
			slots[i] = Item.create(i, slotIds[i]);
		}
	}
	
	/* 设置场景和角色的种类和等级 */
	final void attach(Stage owner,int race,int level)
	{
		host=owner;
		this.type=race;
		// The level argument goes into bonus; the level field is set only by loadState, setLevel
		// or tryLevelUp.
		bonus=level;
	}
	
	final int expToNextLevel()
	{
		// Example: at level 10 the next level needs 2000 + 5*10*10 = 2500 exp.
		return 2000 + 5 * level * level; //这里用于指定升级所需要的exp
	}

	final void tryLevelUp()      //升级检查
	{
		if((0==freezeTurns)&&(-1==currentStep))   //先检查有没有停顿，再确认足够的经验值
		{                                              
			if(exp>=expToNextLevel())    
			{
				// Only one level is gained per call even if exp covers several; the remainder
				// waits for the next check.
				exp-=expToNextLevel(); //消耗经验值
				freezeTurns=8;
				currentStep=0;
				// matrix is row-major, so 3, 7 and 11 are the x, y and z translation; y is stored
				// 15 units higher.
				rotationAngles[0]=matrix[3]; rotationAngles[1]=15+matrix[7]; rotationAngles[2]=matrix[11]; //保存位置参考值
				// Caps the level at 30, matching the level<30 guard in gainExp.
				if(level<=29)  ++level;
				int level=this.level;
				
				int obtainIndex=0;
				// Levels that match no threshold leave obtainIndex at 0, so entry 0 is set again
				// and levelNodeCount still goes up by one on every level-up.
				for(int i=0;i<levelThresholds.length;i++)
					if(levelThresholds[i]==level)   //这里通过判断等级来判断是第几个等级节点
					{
						obtainIndex=i;   //此处i指示了已经获得的等级编号
						break;
					}
				
				obtained[obtainIndex]=1; if(obtained[obtainIndex]==1) ++levelNodeCount;  //更新等级获得情况
				
				// Refills hp and mana as well as recomputing the other stats.
				refreshAllStats();
				
				game.battle.paused=true;
				
				game.menu.setProgress(7,level);
			}
		}
	}
	
	/* 获取经验值 */
	final void gainExp(int a,int b,int key)
	{
		if(level<30)
		{
	
			int rate=0;
			for(int i=0;i<categoryIds.length;i++)
				for(int j=0;j<categoryIds[i].length;j++)
		
					if(categoryIds[i][j]==key)  //效果计算
					{
						// Example: key 4 sits in row 1, so kind 0 gets 250+50 = 300; with a=2, b=3
						// at level 5, exp rises by 300*6/25 = 72.
						rate=0==kind?(tierCosts[i]+50):tierCosts[i];
						break;
					}
						// Keys found in no category earn the lowest rate, 100.
						if(rate==0)rate=tierCosts[0];  //未找到时取第一档
			exp+=rate*a*b/(level*level);
		}
	}
	
	/**
	 * Returns true and consumes one waiting turn while a freeze is active.
	 */
	final boolean tickFreeze()     /* 角色回合等待 */ 
	{
		if(freezeTurns>0)
		{
			--freezeTurns;
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Returns the row length when every skill in that row is unlocked.
	 */
	static int firstLockedIndex(int row)
	{
		for(int i=0;i<unlocked[row].length;i++)
		{
			if(0==unlocked[row][i])
			{
				return i;
			}
		}
		return unlocked[row].length;
	}

	/**
	 * The item at slot must exist, since its bonuses are read straight away; the choice is written
	 * to index 4 of the active hero's save array.
	 */
	final void selectSlot(int slot)    //功能：选择当前的物品
	{
		selectedSlot = slot;     //装备的位置更新
		config=items[selectedSlot];      //装备更新
		config.bonuses=Equipment.computeBonuses(config);   //更新当前的加成
		if(kind==1)
			game.saveManager.zhaoyunData[4]=selectedSlot;
		else
			game.saveManager.zhugeData[4]=selectedSlot;
	}

	/*
	 * 功能：解锁新的
	 */
	static boolean unlock(int row,int col)
	{
		// Only the upper bound of col is checked before the skill is marked unlocked.
		if(col<unlocked[row].length)
		{
			unlocked[row][col]=1; 
			return true;
		}
		return false;
	}

	/**
	 * The scale is in tenths: base 10 means 1.0x, so a bonus of 2 gives 1.2x.
	 */
	private int computeMaxHp()  //乘系数
	{
		hpScale=10;     //系数由这部分决定
		
		if(1==slots[3].level) hpScale+=levelBonuses[2];
		if(1==slots[10].level) hpScale+=5;
		
		if(config.bonuses[1]==0)
		{
			// Equal to the general formula below with a zero bonus, since x*100/100 is x; this
			// branch just skips the multiply.
			return ((baseStats[0]+level*baseStats[1]+bonusHp+config.stats[0])    *hpScale/10)	;
		}
		// Example: base 100, growth 20 at level 5, no bonusHp, item hp 10 gives 210; a 20 percent
		// bonus makes 252, and hpScale 12 gives 302.
		return ((baseStats[0]+level*baseStats[1]+bonusHp+config.stats[0])*(100 + config.bonuses[1]) / 100       *hpScale/10);
	}
	
	/* 获得指定等级下,该角色的最大体力值 */
	final int computeMaxHpFor(int atLevel)
	{
		// Same formula as computeMaxHp at any level, and it also overwrites hpScale.
		hpScale=10;
		
		if (1 == slots[3].level) hpScale += levelBonuses[2];
		if (1== slots[10].level) hpScale += 5;
		
		if (config.bonuses[1] == 0)
			return ((baseStats[0] + atLevel * baseStats[1] + bonusHp + config.stats[0]) * hpScale / 10);
		return ((baseStats[0] + atLevel * baseStats[1] + bonusHp + config.stats[0]) * (100 + config.bonuses[1]) / 100 * hpScale / 10);
	}
	
	final int computeDefense()    ////功能：计算护防  和上面一样的  乘系数的
	{
		// defenceScale is in tenths and is overwritten on every call.
		defenceScale = 10;
		if (1 == slots[2].level) defenceScale += levelBonuses[1];
		// The slot 14 upgrade adds one tenth, so both upgrades with levelBonuses[1]=1 give a 1.2x
		// scale.
		if (1 == slots[14].level) defenceScale ++ ;
		
		if (config.bonuses[5] == 0)
			return ((baseStats[4] + level * baseStats[5] + bonusDefence) * defenceScale / 10);
		return ((baseStats[4] + level * baseStats[5] + bonusDefence) * (100 + config.bonuses[5]) / 100 * defenceScale / 10);
	}

	/* 获得指定等级下,该角色的护防属性值 */
	final int computeDefenseFor(int atLevel)
	{
		defenceScale = 10;
		if (1 == slots[2].level) defenceScale += levelBonuses[1];
		if (1 == slots[14].level) defenceScale ++;
		
		if (config.bonuses[5] == 0)
			return ((baseStats[4] + atLevel * baseStats[5] + bonusDefence) * defenceScale / 10);
		return ((baseStats[4] + atLevel * baseStats[5] + bonusDefence) * (100 + config.bonuses[5]) / 100 * defenceScale / 10);
	}

	final int getLevel()
	{
		return level;
	}

	/* attack at the current level, with the item's effects */
	final int computeAttack()
	{
		// attackScale is in tenths and is overwritten on every call.
		attackScale = 10;
		
		if (1 == slots[1].level) attackScale += levelBonuses[0];
		if (1 == slots[13].level) attackScale ++ ;
		// Item attack and bonuses[2] are added flat before scaling; example: 50 + 5*4 + 0 + 30 + 0
		// = 100, times 11/10 = 110.
		return (baseStats[2] + level * baseStats[3] + bonusAttack + config.getAttack() + config.bonuses[2]) * attackScale / 10;
	}

	/* attack at the given level */
	final int computeAttackFor(int atLevel)
	{
		attackScale = 10;
		if (1 == slots[1].level) attackScale += levelBonuses[0];
		if (1 == slots[13].level) attackScale ++ ;
		
		return (baseStats[2] + atLevel * baseStats[3] + bonusAttack + config.getAttack() + config.bonuses[2])*attackScale / 10;
	}

	/* hit chance: the base plus the item's bonus */
	final int computeHitChance()
	{
		// Flat sum, no scaling by slots.
		return (baseStats[6] + config.bonuses[0]);
	}
	

	
	private int computeHpRegen()
	{
		return (baseStats[7] + config.bonuses[6]);
	}
	
	final void loadHero(int race)          //功能：选择角色并载入存档
	{
		if(race==0)
		{
			scale=2.5f;    //人物的大小
			// Kind 0 reads zhugeData at scale 2.5; the other hero reads zhaoyunData at 3.5.
			loadState(game.saveManager.zhugeData);    //读取存档
		}
		else
		{
			scale=3.5f;
			loadState(game.saveManager.zhaoyunData);
			
		}
		loadStats();
	}
	
	/* 载入当前设置 */
	final void loadStats()
	{
		image=game.statusImages[group];      //状态图标
		// The table is parsed again on every call, and row 24+group holds this hero's base and
		// growth values.
		baseStats=new ModelParser(getClass().getResourceAsStream("/charData.txt")).readShortTable()[24+group];    //读取角色数据
		// Starts at full health.
		hp=computeMaxHp();      //体力
		maxHp=hp;   //最大血量指定
		attack=computeAttack();
		defence=computeDefense();
		hitChance=computeHitChance();
		hpRegen=computeHpRegen();
		loadMeshes();
	}
	
	/**
	 * Unlike refreshAllStats it leaves the current hp and mana alone, only moving maxHp.
	 */
	final void refreshStats()
	{
		attack=computeAttack();
		maxHp=computeMaxHp();
		defence=computeDefense();
		hitChance=computeHitChance();
		hpRegen=computeHpRegen();
	}
	
	/**
	 * Save layout: 0-4 level, bonuses and slot; 5 onward slot ids; 25 onward five ints per item;
	 * 80 and 87 fragments; 94 levels reached; 107-109 type, mode and exp; 110 onward unlocked
	 * skills.
	 */
	final void loadState(int []state)    //载入data
	{
			//这里是读取存档
		level   = state[0];
		bonusAttack    = state[1];
		bonusDefence    = state[2];
		bonusHp    = state[3];
		selectedSlot  = state[4];
		exp           = state[99];
						
		for(int i=0;i<slots.length;i++)
		{
			slotIds[i]=state[i+5];   //就是slot
		}
			
		initSlots();        //建表
		items=new Equipment[10]; //装备的保存方式是10个背包数组
		
		SaveManager.readArray(game.purchaseScreen.purchaseFlags,"saveWqData");
		for(int i=0;i<items.length;i++)	
		{								      
			// A zero first value marks an empty bag slot.
			if(state[25+5*i]!=0)
			{
				items[i]=new Equipment();
				Equipment.initStats(items[i],state[25+5*i],state[26+5*i],state[27+5*i],state[28+5*i],state[29+5*i],kind);	 
			}
		}
		
			//如果没有穿装备强制穿上装备了
		if(null==items[0])
		{
			items[0]=Equipment.create(4,0,kind);
			config=items[0];
			config.bonuses=Equipment.computeBonuses(config);
		}	
		else
		{
			// selectedSlot from the save must point at an item that was loaded.
			config=items[selectedSlot];
			config.bonuses=Equipment.computeBonuses(config);
		}
		
		/*载入头像数据*/
		if(0==kind)
		{
			((Mesh)SceneManager.sceneGroups[0].find(SceneManager.meshIndexTable[kind][1])).setRenderingEnable(false);
			((Mesh)SceneManager.sceneGroups[0].find(SceneManager.meshIndexTable[kind][2])).setRenderingEnable(true);
			loadTexture(faceTexture,"cwt0_2");
			loadTexture(bodyTexture,"cwt0_3");
		}
		else
		{
			((Mesh)SceneManager.sceneGroups[1].find(SceneManager.meshIndexTable[kind][1])).setRenderingEnable(false);
			((Mesh)SceneManager.sceneGroups[1].find(SceneManager.meshIndexTable[kind][3])).setRenderingEnable(true);	
			loadTexture(faceTexture,"cwt0_0");
			loadTexture(bodyTexture,"cwt0_1");
		}
		
		
		
		/** 存档收集品数目*/
		for(int i=0;i<7;i++)
		{
			collected[i]=state[80+i];
			collectCounts[i]=state[87+i];
		}
		// The first fragment is always counted as owned.
		collected[0]=1;  
		
		
		/**升级*/
		for(int i=0;i<5;i++)
		{
			obtained[i]=state[94+i];
		}
		obtained[0]=1; 
		
		exp= state[109];

		for(int i=0;i<unlocked[kind].length;i++)
			unlocked[kind][i]=(short)state[110+i];
		unlocked[kind][0]=1;   //第一个技能都是已经解锁的
		type=state[107];   // the book and key 7's form chosen in the skill screens
		mode=state[108];
		
	}
	
	final int countItems()
	{
		int count=0;
		for(int i=0;i<items.length;i++)
			if(null!=items[i])
			{
				++count;
			}
		return count;
	}
	
	/**
	 * Example: bag [A, null, B] with selectedSlot 2 becomes [A, B, null] and selectedSlot 1, so
	 * the same item stays equipped.
	 */
	final void compactItems()
	{
		for(int i=items.length-1;i>=0;i--)
		{
			if(null==items[i])
			{
				for(int j=i;j<items.length-1;j++)
				{
					items[j]=items[j+1];
					if(selectedSlot==j+1) /* 紧凑背包时,保证selectedSlot指向原有的当前模块 */
					{
						selectedSlot=j;
					}
				}
				// The loop runs from the end, so the part past i is already closed up and back-to-back
				// gaps all close in one pass.
				items[9]=null;
			}
		}
	}

	final void initDefaultItem()
	{
		// Same fallback as in loadState: a default item in slot 0 becomes the equipped one.
		items[0]=Equipment.create(4,0,kind);
		config=items[0];
		config.bonuses=Equipment.computeBonuses(config);
	}
	
	/**
	 * Saves the owned-weapon flags of the given hero under its own record name.
	 */
	final void buyWeapon(int kind)
	{
		if(kind==1)
		{
			SaveManager.writeArray(zhaoyunWeapons,"zhaoyunBuyWeapon");
		}
		else
		{
			SaveManager.writeArray(zhugeWeapons,"zhugeBuyWeapon");
		}
	}
	
	final void purchaseWeapons()
	{
		// Runs only on the purchase screen, state 25 with statusFlag 1.
		if(GameCanvas.gameState==25&&game.menu.statusFlag==1) //限定在购买界面
		{
			if(game.hero.kind==1)
			{
				SaveManager.readArray(zhaoyunWeapons,"zhaoyunBuyWeapon");
			}
			else
			{
				SaveManager.readArray(zhugeWeapons,"zhugeBuyWeapon");
			}
			
			game.menu.refresh();
			
			if(game.hero.kind==1)
			{
				for(int i=0;i<3;i++)
				{
					// Purchase flags: purchaseFlags 0 to 2 belong to kind 1 and 3 to 5 to kind 0. A
					// weapon is granted only if it is requested and not yet owned, and the owned
					// flags are saved afterwards.
					if(0==zhaoyunWeapons[i]&&1==game.purchaseScreen.purchaseFlags[i])  //如果要求购买的武器没买
					{
						Equipment weapon;
						switch(i)
						{
						case 0:
							weapon=Equipment.create(10,4,kind);
							game.hero.addItem(weapon); 
							game.battle.gainExperience(1); 
							// Only the first weapon also raises the level of slot 16.
							slots[16].level++;
							zhaoyunWeapons[i]=1;
							break;
						case 1:
							weapon=Equipment.create(20,4,kind);
							game.hero.addItem(weapon); 
							game.battle.gainExperience(1);
							zhaoyunWeapons[i]=1;
							break;
						case 2:
							weapon=Equipment.create(30,4,kind);
							game.hero.addItem(weapon); 
							game.battle.gainExperience(1);
							zhaoyunWeapons[i]=1;
							break;
						}
					}
				}
			}
			else
			{
				for(int i=3;i<6;i++)
				{
					if(0==zhugeWeapons[i-3]&&1==game.purchaseScreen.purchaseFlags[i])
					{
						Equipment weapon;
						switch(i)
						{
						case 3:
							weapon=Equipment.create(10,4,kind);
							game.hero.addItem(weapon); 
							game.battle.gainExperience(1);
							slots[16].level++;
							zhugeWeapons[0]=1;
							break;
						case 4:
							weapon=Equipment.create(20,4,kind);
							game.hero.addItem(weapon); 
							game.battle.gainExperience(1);
							zhugeWeapons[1]=1;
							break;
						case 5:
							weapon=Equipment.create(30,4,kind);
							game.hero.addItem(weapon); 
							game.battle.gainExperience(1);
							zhugeWeapons[2]=1;
							break;
						}
					}
				}
			}
			
			buyWeapon(game.hero.kind);
			// A purchase fully heals the hero.
			game.hero.hp=game.hero.maxHp;  //回满血量
			
			// Index countItems()-1 is the last item when the bag has no gaps; if its stats[1] is 4
			// it is equipped and stats recomputed.
			if(items[game.hero.countItems()-1].stats[1]==4)      //自动更换
			{ 
				game.hero.selectSlot(game.hero.countItems()-1);
				refreshStats();
			}
			
			config=items[selectedSlot];
			config.bonuses=Equipment.computeBonuses(config);
			
		}
	}

	
	/*
	 * 把物品放入第一个空位
	 */
	final boolean addItem(Equipment equipment)
	{
		// Returns false and drops nothing into the bag when all ten slots are full.
		for(int i=0; i<items.length; i++)
		{
			if(null==items[i])
			{
				items[i]=equipment;
				return true;
			}
		}
		return false;
	}

	/* 位置复位 */
	final void resetPosition()
	{
		// Puts the hero back at x 0, z -10 and pushes the matrix into the transform.
		matrix[3]=0f;
		matrix[11]=-10f;
		transform.set(matrix);
	}

	final void ensureTextures()
	{
		// Allocated once; only the first four textures are created here.
		if(textures[0]==null)
		{
			textures[0]=new Image2D(Image2D.RGB,64,64);
			textures[1]=new Image2D(Image2D.RGBA,32,32);
			textures[2]=new Image2D(Image2D.RGBA,32,32);
			textures[3]=new Image2D(Image2D.RGBA,32,32);
		}
	}

	
	final boolean showsFloatingIcon()
	{
		return currentStep != -1;
	}

	final boolean isIdle()   //功能：返回是否空闲
	{
		if(state==0)
			return true;		//空闲
		else
			return false;
	}
	
	/* 判断当前是否有足够的神气值(与神气和技能属性决定) */
	final boolean tryConsumeEnergy()
	{
		// Example: cost 100 with levelBonuses[3]=2 falls to 80, and the slot 11 upgrade halves it
		// to 40.
		int cost=blueCost;
		if(game.hero.slots[4].level==1)
			cost=cost*(10- game.hero.levelBonuses[3])/10;
		if(game.hero.slots[11].level==1)
			cost/=2;
		// Same as mana >= cost; the cost is deducted only when it can be paid.
		if(mana>cost-1)
		{
			mana-=cost;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	final void loadMeshes()
	{
		if(kind==1)
		{
			// Mesh i of the group is textured from the name prefix i followed by the group number.
			texturePrefixes=new String[]{"ct_","cwt_","ctt_","cwt0_"};
		}
		else
		{
			texturePrefixes=new String[]{"ct_","cwt_","cwt0_"};
		}
		// Loops over the meshes listed for the group, so that list must not be longer than
		// texturePrefixes.
		for(int i=0;i<SceneManager.meshIndexTable[group].length;i++)
			SceneManager.applyTexture(
				(Mesh)SceneManager.sceneGroups[group].find(
						SceneManager.meshIndexTable[group][i]),
						textures[i],
						texturePrefixes[i]+group,
						0,
						162,
						true,
						0,
						true 
				);
		SceneManager.sceneGroups[group].setRenderingEnable(true);
	}

	private static void loadTexture(Image2D image2D,String path)
	{
		Image texture=GameUtils.loadImage(path);
		int format=image2D.getFormat();
		int[]rgb=new int[texture.getWidth()*texture.getHeight()];
		int width=texture.getWidth();
		int height=texture.getHeight();
		// getRGB yields one ARGB int per pixel, row by row.
		texture.getRGB(rgb,0,width,0,0,width,height);
		byte[]pixels=null;
		if(format==Image2D.RGB)       // RGB 
		{
			pixels=new byte[rgb.length*3];
			for(int i=0;i<rgb.length;i++)
			{
				// Shifting left then arithmetic right isolates one byte; example: 0x80FF4020 gives
				// R 0xFF, G 0x40, B 0x20, and A 0x80 below.
				pixels[i*3  ]=(byte)((rgb[i]<<8 )>>24); /* R */
				pixels[i*3+1]=(byte)((rgb[i]<<16)>>24); /* G */
				pixels[i*3+2]=(byte)(rgb[i]);           /* B */
			}			
		}
		else if(format==Image2D.RGBA)       // RGBA
		{
			pixels=new byte[rgb.length<<2];
			for(int i=0;i<rgb.length;i++)
			{
				pixels[i<<2]    =(byte)( (rgb[i]<<8) >>24);   /* R */
				pixels[(i<<2)+1]=(byte)((rgb[i]<<16)>>24);    /* G */
				pixels[(i<<2)+2]=(byte)(rgb[i]);    /* B */
				pixels[(i<<2)+3]=(byte)(rgb[i]>>24);    /* A */
			}				
		}
		else if(format==Image2D.ALPHA)       // ALPHA
		{
			pixels=new byte[rgb.length<<2];
			for(int i=0;i<rgb.length;i++)
			{
				pixels[i<<2]    =(byte)( (rgb[i]<<8)    >>24);   /* R */
				pixels[(i<<2)+1]=(byte)((rgb[i]<<16)    >>24);   /* G */
				pixels[(i<<2)+2]=(byte)(rgb[i]);                 /* B */
				pixels[(i<<2)+3]=(byte)(rgb[i]>>24);             /* A */
			}				
		}
		image2D.set(0,0,width,height,pixels);
		
	}

	static int indexOf(int value, int[] array)
	{
		for(int i=0; i<array.length; i++)
		{
			if(array[i]==value)
			{
				// Returns a one-based position so that 0 is never a valid hit.
				return i+1;  //返回位置加1，未找到为-1
			}
		}
		return -1;
	}

	final void checkDrop(int stageIdentifier)
	{
		//隐藏装备的关卡检测
		int fragment=indexOf(game.battle.getStageIndex(),fragmentStages[kind]);
		if(-1==fragment)
			return;
		else
		{
			// fragment is the position in fragmentStages plus one and indexes collected, so the last stage
			// entry maps to index 6, which has 7 entries.
			if(1==collected[fragment])  //已收集
				return;
			else
			{	
				//必得印之碎片的关卡
				if(-1!=indexOf(stageIdentifier,dropChances[kind]))
				{
					notifyCollect(fragment);
					return;
				}
				
				
				int random=GameUtils.randomInt(100);	
				// Otherwise the roll must fall below the percent in row 2; example: fragment 4
				// drops 3 times in 100.
				if(random<dropChances[2][fragment])
				{
					notifyCollect(fragment);
				}
					
			}
		}
	}

	
	/**
	 * Rows 0 and 1 list the guaranteed-drop stages for kind 0 and 1; row 2 holds drop percents by
	 * fragment index.
	 */
	private    int[][]dropChances={{66,56,40,64,15,17,100},
			   					   {49,62,12,64,56,19,100},  //各系列碎片掉落的关卡，第一行为枪兵，第二行为剑兵，第三航为掉落的概率
			   					   {7,6,5,4,3,7,0}};
	
	/**
	 * 通知收集碎片
	 * @param index
	 */
	private void notifyCollect(int index)
	{
		// Five pieces complete a fragment: the count is reset to 0 and the fragment marked owned.
		++collectCounts[index];
		String message=null;
		if(collectCounts[index] != 5)
			message="Nhận được"+ItemNames.fragmentDescriptions[index]+"("+collectCounts[index]+"/"+5+")";
		else
			message="Nhận được"+ItemNames.fragmentDescriptions[index]+"("+collectCounts[index]+"/"+5+")"+", hoàn thành"+ItemNames.fragmentNames[index]+"Sách";
		// The message goes into the first empty notice line of the battle.
		BattleController.fillFirstEmpty(game.battle.noticeTexts,message);
		
		if(collectCounts[index]==5)
		{
			collectCounts[index]=0;
			collected[index]=1;
		}
	}


	/*
	 * 找到物品第一个位置
	 */
	final int findFreeSlot()
	{
		// Returns -1 when the bag is full.
		for(int i=0; i<items.length; i++)
		{
			if(null==items[i])
			{
				return i;
			}
		}
		return -1;
	}

	/* 设定等级 */
	final void setLevel(int level)
	{
		// Stats are not recomputed here; callers run refreshStats or refreshAllStats afterwards.
		this.level=level;
	}

	/* 升级时，调用，重算属性值 */
	final void refreshAllStats()
	{
		hp=computeMaxHp();
		maxHp=hp;
		mana=blueCost;
		attack=computeAttack();    
		defence=computeDefense();
		hitChance=computeHitChance();
		hpRegen=computeHpRegen();
	}
	
	final void applyTrigger(Unit hero,Unit[] others)
	{
		// Row 0 of clipTable holds trigger frames and row 1 the distance to move at each.
		for(int i=0;i<clipTable[0].length;i++)
		{
			if(frame==clipTable[0][i])
			{
				moveBy(hero, others, clipTable[1][i]);
			}
		}
	}

	final void moveBy(Unit hero, Unit[] others, float distance)
	{
		// matrix[2] and matrix[10] are the facing direction's x and z, so the hero steps forward
		// by distance.
		matrix[3]+=matrix[2]*distance;
		matrix[11]+=matrix[10]*distance;
		// The move is undone if it leaves the arena box (x from -45 to 45, z from -95 to -5) or
		// overlaps any other unit.
		if(matrix[11]<-95 || matrix[11]>-5 || matrix[3]<-45 || matrix[3]>45 || !isClearOfAll(hero, others))
		{
			matrix[3]-=matrix[2]*distance;
			matrix[11]-=matrix[10]*distance;
		}
	}

	/* 按固定步长5后退 */
	final void moveSteps(Unit hero, Unit[] others, int steps)
	{
		// Steps back 5 units against the facing, with the same bounds and collision undo as
		// moveBy.
		matrix[3]-=matrix[2]*5;
		matrix[11]-=matrix[10]*5;
		if(matrix[11]<-95 || matrix[11]>-5 || matrix[3]<-45 || matrix[3]>45 || !isClearOfAll(hero, others))
		{
			matrix[3]+=matrix[2]*5;
			matrix[11]+=matrix[10]*5;
		}
	}

	final void update()
	{
		if(14==action)   //action是动作
		{
			if(frame==actionSequences[kind].length-1)
			{
				setAction((short)0);
			}
			else
			{
				++frame;
			}
		}
		else
		{
			// A running target counter counts up to targetLimit and then resets to -1.
			if(-1<target)
				++target;
			if(target==targetLimit)
				target= -1;
			
			if(hp>0)
			{
				if(frame<frameTable[action][1])
				{
					// Holding key 8 freezes the frame at frameTable[5][0]+3, keeping that pose
					// until the key is released.
					if(!KeyState.wasHeld(8)||frame!=frameTable[5][0]+3)  //攻击的起始帧+3
					{
						++frame;
					}						
					if (action==1&&!KeyState.wasHeld(4)&&!KeyState.wasHeld(16)&&!KeyState.wasHeld(64)&&!KeyState.wasHeld(256))
					{
						if(frame==6);
					}
				}
				else
				{
					// When any action ends, every enemy present is flagged ready.
					for(int i=0; i<game.battle.enemies.length; i++)
						if(null != game.battle.enemies[i])
						{
							game.battle.enemies[i].ready=true;
						}
					// A pending effect chains action 15 into 16 and 16 into 17, each flag cleared
					// once used.
					if(action==15&&pendingEffectA!=0)
					{
						setAction((short)(16));
						pendingEffectA=0;
					}
					else if(action==16&&pendingEffectB!=0)
					{
						setAction((short)(17));
						pendingEffectB=0;
					}
					else
					{
						if(action==1)
						{
							// Action 1 restarts while any of keys 4, 16, 64 or 256 is held,
							// otherwise it falls back to idle.
							if (!KeyState.wasHeld(4)&&!KeyState.wasHeld(16)&&!KeyState.wasHeld(64)&&!KeyState.wasHeld(256))
							{
								setAction((short)0);
							}
							else
							{
								setAction((short)1);
							}
						}
						else if(3==action||12==action)
						{
							// Actions 3 and 12 lead into action 4 when they end.
							setAction((short)4);
						}
						else
						{
							setAction((short)0);
						}
					}
				}
				
			}
			else
			{					
				// With no hp, frames keep running; actions 3 and 12 switch to 10 at their end
				// frame, and any other action is replaced by 3.
				++frame;
				if((3==action||12==action||10==action))
				{			
					if(frame==frameTable[3][1]||frame==frameTable[12][1])
						setAction((short)10);		
				}
				else
					setAction((short)3);
			}
			// Runs every frame except during action 14.
			tickEffect();
		}
	}
}
