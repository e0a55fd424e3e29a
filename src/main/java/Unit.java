/*
 * Models one combatant: position and facing live in a row-major copy of an M3G Transform,
 * animation tables are loaded per group from text resources, and hp, mana and attack stats sit
 * alongside. The first unit constructed loads the shared unitStats and names tables. loadLevel
 * then maps an id to a kind and group, loads the tables and resets to action 0, so it must run
 * before setAction or think. think checks whether the current frame is a hit frame, tests range,
 * and routes to strike, knockBack or retaliate, each of which applies damage through attack, after
 * canTarget rules out guards and protected states.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public class Unit
{

	GameCanvas game = null;
	/**
	 * Only -4 to -1 become a facing in setDirection; faceOpposite and knockBack pair -4 with -3
	 * and -2 with -1.
	 */
	int direction = 0;

	int index = 0;
	int type = 0;
	int mode = 0;
	/**
	 * Indices 3, 7 and 11 are read as x, y and z position, and 2 and 10 as the horizontal
	 * direction along which reach points are offset and moveBack steps.
	 */
	float matrix[] = new float[16];
	Transform transform = new Transform();

	int kind = 0;
	int group = 0;
	/**
	 * Indexed by action; setAction takes column 0 of the row as the starting frame.
	 */
	short frameTable[][] = null;
	/**
	 * Indexed by action minus 15, so only actions 15 and up use it; each row lists the frames that
	 * land a hit, and its length also divides damage for actions 20 to 23.
	 */
	private short cellTable[][] = null;
	short clipTable[][] = null;
	int frame = 0;
	int action = 0;
	/**
	 * Eight records of five floats (amount, x, y plus 10, z, type); a record whose amount is 0 is
	 * free for addTrailEntry.
	 */
	float[] trail = new float[40];
	int[] trailTimes = new int[trail.length / 5];
	String name = null;
	float scale = 0;
	int maxHp = 0;
	int hp = 10;
	int hpRegen = 0;
	int mana = 100;
	int manaCap = 100;
	Item[] slots = new Item[17];
	int[] slotIds = new int[17];
	int tick = 0;
	int hitChance = 0;
	int defence = 0;
	int bonus = 0;
	int attack = 0;
	int baseAttack = 0;

	boolean ready = false;
	Image image = null;
	boolean busy;

	Equipment config = null;

	/**
	 * Indexed by action minus 15: actions 15 to 19 give 2 mana and 20 to 24 give none.
	 */
	private static byte energyGainA[] =
	{ 2, 2, 2, 2, 2, 0, 0, 0, 0, 0 };
	/**
	 * Same indexing as energyGainA, giving 3 for actions 15 to 19 and 2 for 20 to 24.
	 */
	private static byte energyGainB[] =
	{ 3, 3, 3, 3, 3, 2, 2, 2, 2, 2 };
	/**
	 * -1 means no streak is running; attack sets 0 on a Character's first hit, and streak only
	 * grows while target is above 0 and below targetLimit.
	 */
	int target = -1;
	/**
	 * Counts hits taken; retaliate clears it and forces action 12 once it equals streakLimit.
	 */
	private int streak = 0;
	private static int streakLimit = 7;
	static int targetLimit = 400;
	Transform effect = null;
	int effectTime = 0;
	/**
	 * Row index is the kind returned by findGroup; rows are searched in order, so the first row
	 * holding an id wins.
	 */
	private static short groupIds[][] =
	{
	{ 0 },
	{ 1 },
	{ 2 },
	{ 3 },
	{ 4 },
	{ 5, 58, 23, 36, 37, 26, 61, 67, 64, 51, 33, 28, 22, 34, 81 },
	{ 6, 27, 38, 59, 24, 63, 6, 57, 31, 32, 30, 35, 25, 29, 62, 60, 82 },
	{ 7, 83 },
	{ 11, 14, 77, 15, 9, 68, 71, 42 },
	{ 12, 40, 74, 41, 49, 10, 75, 55, 73 },
	{ 50, 16, 72, 13, 70, 56, 66 },
	{ 21, 18, 20, 76, 19, 78, 43, 47, 48, 54 },
	{ 17, 53, 45, 44 },
	{ 39, 65 },
	{ 8, 69, 46 },
	{ 52 } };
	private static String[] names = null;

	/**
	 * Counting down from 3, the step to 2 doubles the marker's scale and the step to 1 halves it,
	 * so it pulses once and ends at its starting size.
	 */
	final void tickEffect()
	{
		if (effectTime > 0)
		{
			effectTime--;
			if (effectTime == 2)
			{
				effect.postScale(2, 2, 2);
			} else if (effectTime == 1)
			{
				effect.postScale(0.5F, 0.5F, 0.5F);
			}
		}

	}

	/**
	 * Loaded by the first constructor and shared by all units; column 0 of a kind's row is the
	 * group that picks animation files.
	 */
	static short[][] unitStats = null;
	float distSq = 0;
	short baseStats[] = null;

	int attackScale = 10;
	int defenceScale = 10;

	private short rangesSq[] =
	{ 12 * 12, 14 * 14, 16 * 16 };

	/**
	 * Returns the groupIds row holding id, or -1; getBaseStat would then index unitStats at -1 and
	 * throw ArrayIndexOutOfBoundsException.
	 */
	static short findGroup(short id)
	{
		for (short i = 0; i < groupIds.length; i++)
		{
			for (short k = 0; k < groupIds[i].length; k++)
			{
				if (id == groupIds[i][k])
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The name comes from names at index, the id last given to loadLevel, so that call must come
	 * first.
	 */
	final void loadName(String name)
	{
		this.name = names[this.index];
	}

	/**
	 * Reused by checkHitFrame on every call, so callers must read it before the next call.
	 */
	private boolean inRange[] = new boolean[2];

	/**
	 * Id 2 is read as 3: findGroup gives row 3 and unitStats[3][0] is returned.
	 */
	static int getBaseStat(int index)
	{
		if (index == 2)
			index = 3;
		return unitStats[findGroup((short) index)][0];
	}

	/**
	 * Measures only x and z; another unit closer than 13 blocks unless its action is 10, and null
	 * never blocks.
	 */
	boolean isClearOf(Unit unit)
	{
		distSq = 0;
		if (null != unit)
		{
			distSq = (unit.matrix[3] - this.matrix[3]) * (unit.matrix[3] - this.matrix[3])
					+ (unit.matrix[11] - this.matrix[11]) * (unit.matrix[11] - this.matrix[11]);
			if (distSq < 13 * 13 && unit.action != 10)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Fails on the first unit, single or in others, that blocks this one; entries equal to this
	 * unit are skipped, and a null others checks only unit.
	 */
	final boolean isClearOfAll(Unit unit, Unit[] others)
	{
		if (this.equals(unit) || this.isClearOf(unit))
		{
			;
		} else
		{
			return false;
		}

		if (null != others)
		{
			for (int i = 0; i < others.length; i++)
			{
				if (this.equals(others[i]) || this.isClearOf(others[i]))
				{
					;
				} else
				{
					return false;
				}

			}
		}
		return true;
	}

	public Unit(GameCanvas host)
	{
		game = host;

		transform.get(matrix);

		if (null == unitStats)
		{
			unitStats = new ModelParser(getClass().getResourceAsStream("/id_" + 0 + ".txt")).readShortTable();
		}

		if (null == names)
		{
			names = GameUtils.readLines(getClass().getResourceAsStream("/name.txt"));
		}
	}

	/**
	 * Maps id to kind and group, then loads three tables from /0/ named by group, so units with
	 * equal groups read the same files.
	 */
	final void loadLevel(int id)
	{

		index = id;
		kind = findGroup((short) id);
		group = getBaseStat(id);
		try
		{
			frameTable = new ModelParser(getClass().getResourceAsStream("/" + 0 + "/ca_" + group + ".txt"))
					.readShortTable();
			cellTable = new ModelParser(getClass().getResourceAsStream("/" + 0 + "/cc_" + group + ".txt")).readShortTable();
			clipTable = new ModelParser(getClass().getResourceAsStream("/" + 0 + "/cm_" + group + ".txt")).readShortTable();

		} catch (Exception e)
		{
			// A failed load only prints the id; setAction below then reads whatever frameTable
			// holds, which on a fresh unit is null.
			System.out.print("x = " + id);

		}
		setAction((short) 0);
	}

	final void setAction(short action)
	{
		this.action = action;
		frame = (short) (frameTable[this.action][0] - 1);
	}

	/**
	 * Mana goes to the attacker when it is a Character, else to the defender, indexed by this
	 * unit's action; type 5 doubles it, so action 16 gives 2 << 1 = 4.
	 */
	private void addEnergy(Unit other, int action)
	{
		if (this instanceof Character)
		{
			if (((Character) this).type == 5)
			{
				mana += (energyGainA[this.action - 15]) << 1;
			} else
			{
				mana += energyGainA[this.action - 15];
			}
		} else
		{
			if (((Character) other).type == 5)
			{
				other.mana += (energyGainB[this.action - 15]) << 1;
			} else
			{
				other.mana += energyGainB[this.action - 15];
			}
		}
	}

	private void attack(Unit other)
	{
		// A roll below hitChance raises factor to 15, making the hit 1.5 times as strong and its
		// trail type 1.
		int dodgeCheck = GameUtils.randomInt(100);
		int factor = 10;
		if (dodgeCheck < hitChance)
		{
			factor = 15;
		}

		if (0 == group || 1 == group)
		{
			baseAttack = config.stats[2];
		}

		if (this instanceof Character)
		{
			attack = ((Character) this).computeAttack();
			defence = ((Character) this).computeDefense();
			// spawn a hit effect only if a free effect slot exists
			for (int j = 0; j < 3; j++)
			{
				if (null == game.scene.sceneBuilder.effects[j])
				{
					game.scene.sceneBuilder.spawnEffect(other.matrix[3], other.matrix[7], other.matrix[11]);
					break;
				}
			}
		} else
		{
			other.attack = ((Character) other).computeAttack();
			other.defence = ((Character) other).computeDefense();
		}

		int amount = 0;
		switch (action)
		{
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			// A first hit starts streak at 1 with target 0; the next test needs target above 0, so
			// that hit is not counted twice.
			if (-1 == other.target && (other instanceof Character))
			{
				other.target = 0;
				other.streak = 1;
			}
			if (other.target > 0 && other.target < targetLimit && (other instanceof Character))
			{
				other.streak++;
			}
			// Attack 30, defence 10 and factor 15 give (20 * 15) / 10 = 30.
			amount = ((attack - other.defence) * factor) / 10;

			addEnergy(other, 0);
			if (this instanceof Character)
			{
				((Character) this).host.trigger((BaseScene) other);
			}
			break;
		case 20:
			// Spreads a bonus over the hit frames: 3 frames, attack 30 and baseAttack 10 give (20
			// * 3 + 30) / 3 = 30 per hit, so the three hits add 3 * baseAttack before defence and
			// factor.
			amount = (attack - baseAttack) * cellTable[action - 15].length + baseAttack * 3;
			amount = amount / cellTable[action - 15].length;
			amount -= other.defence;
			amount = (amount * factor) / 10;
			addEnergy(other, 0);
			break;
		case 21:
			// Same spread with a 6 * baseAttack bonus; this action adds no mana but calls trigger.
			amount = (attack - baseAttack) * cellTable[action - 15].length + baseAttack * 6;
			amount = amount / cellTable[action - 15].length;
			amount -= other.defence;
			amount = (amount * factor) / 10;
			if (this instanceof Character)
			{
				((Character) this).host.trigger((BaseScene) other);
			}
			break;
		case 22:
			amount = (attack - baseAttack) * cellTable[action - 15].length + baseAttack * 6;
			amount = amount / cellTable[action - 15].length;
			amount -= other.defence;
			amount = (amount * factor) / 10;
			addEnergy(other, 0);
			break;
		case 23:
			amount = (attack - baseAttack) * cellTable[action - 15].length + baseAttack * 6;
			amount = amount / cellTable[action - 15].length;
			amount -= other.defence;
			amount = (amount * factor) / 10;
			break;
		}

		// Both sides are clamped to this unit's manaCap.
		if (mana > manaCap)
		{
			mana = manaCap;
		}
		if (other.mana > manaCap)
		{
			other.mana = manaCap;
		}

		// The roll plus 95 scales damage in integer percent: a roll of 0 turns 30 into 28; the
		// result is never below 1.
		int randomOffset = GameUtils.randomInt(10);
		amount = (amount * (95 + randomOffset)) / 100;
		if (amount < 1)
		{
			amount = 1;
		}
		if (this instanceof Character)
		{
			// In mode 1, action 22 heals a fifth of the damage, capped at maxHp: 28 damage heals
			// 5.
			if (mode == 1 && 22 == action)
			{
				hp += amount / 5;
				if (hp > maxHp)
				{
					hp = maxHp;
				}
			}
			if (action != 21)
			{
				game.skipLogicFrame = true;
			}
		}

		other.hp -= amount;

		float offset = 8;
		float x = other.matrix[3];
		float z = other.matrix[11];
		x += offset * other.matrix[0];
		z += offset * other.matrix[8];
		// Particle sits 8 units along the target's matrix column 0 at height 12.
		game.scene.sceneBuilder.spawnParticle(x, 12, z, other.direction);

		if (!(other instanceof Character))
		{
			faceOpposite(other);
		}
		if (factor == 10)
		{
			addTrailEntry(other, amount, 0);
		} else
		{
			addTrailEntry(other, amount, 1);
		}

		if (other instanceof BaseScene)
		{
			if (other.hp <= 0)
			{
				((BaseScene) other).onDefeated();
			}
		}
	}

	/**
	 * Sets other to the opposite of this unit's direction; values outside -4 to -1 leave other
	 * unchanged.
	 */
	private void faceOpposite(Unit other)
	{
		switch (direction)
		{
		case -4:
			other.setDirection(-3);
			break;
		case -3:
			other.setDirection(-4);
			break;
		case -2:
			other.setDirection(-1);
			break;
		case -1:
			other.setDirection(-2);
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the first free record, stamped with GameCanvas.spareValue; when all 8 are in use the
	 * entry is dropped.
	 */
	static void addTrailEntry(Unit unit, int amount, int type)
	{
		for (int i = 0; i < unit.trailTimes.length; i++)
		{
			if (unit.trail[i * 5] == 0)
			{
				unit.trail[i * 5] = amount;
				unit.trail[i * 5 + 1] = unit.matrix[3];
				unit.trail[i * 5 + 2] = unit.matrix[7] + 10;
				unit.trail[i * 5 + 3] = unit.matrix[11];
				unit.trail[i * 5 + 4] = type;
				unit.trailTimes[i] = GameCanvas.spareValue;
				break;
			}
		}
	}

	/**
	 * Steps 5 units back and undoes it if x leaves -45..45, z leaves -95..-5, or player blocks per
	 * isClearOf.
	 */
	final void moveBack(Unit player, float randZ)
	{
		float offset = 5;
		matrix[3] -= matrix[2] * offset;
		matrix[11] -= matrix[10] * offset;

		if (matrix[11] < -95 || matrix[11] > -5 || matrix[3] < -45 || matrix[3] > 45 || !isClearOf(player))
		{
			matrix[3] += matrix[2] * offset;
			matrix[11] += matrix[10] * offset;
		}
	}

	/**
	 * Aims at a point 10 units off the current position: -4 is +x, -3 is -x, -2 is +z, -1 is -z;
	 * other values add no offset.
	 */
	final void setDirection(int dr)
	{
		int offsetX = 0;
		int offsetY = 0;
		switch (dr)
		{
		case -4:
			offsetX = 10;
			break;
		case -3:
			offsetX = -10;
			break;
		case -2:
			offsetY = 10;
			break;
		case -1:
			offsetY = -10;
			break;
		default:
			break;
		}
		direction = dr;
		SceneManager.orientToward(matrix, matrix[3] + offsetX, matrix[11] + offsetY, 0, 1, 0, transform);
	}

	static void aimCamera(float[] vecAxis, Transform transform, float x, float y, float z)
	{
		SceneManager.orientToward(vecAxis, x, z, 0, 1, 0, transform);
	}

	/**
	 * Records of five shorts hold x, z and a type 0 to 2 at offsets 1 to 3; any record whose
	 * squared x/z distance is under rangesSq[type] (144, 196 or 256) blocks. An empty array leaves
	 * the unit free.
	 */
	final boolean isFreeOf(short[] obstacles)
	{
		boolean flag = false;
		for (int i = 0; i < obstacles.length / 5; i++)
		{
			short x = obstacles[i * 5 + 1];
			short y = obstacles[i * 5 + 2];
			short type = obstacles[i * 5 + 3];
			if ((matrix[3] - x) * (matrix[3] - x) + (matrix[11] - y) * (matrix[11] - y) < rangesSq[type])
			{
				flag = true;
				break;
			}
		}
		if (flag)
		{
			return false;
		} else
		{
			return true;
		}
	}

	/**
	 * Slot 0: the frame is a hit frame; slot 1: it is the row's last. Row {3, 5, 8}: frame 8 gives
	 * true, true; 5 gives true, false; 4 gives false, false.
	 */
	private boolean[] checkHitFrame()
	{
		inRange[0] = false;
		inRange[1] = false;
		for (int i = 0; i < cellTable[action - 15].length; i++)
		{
			if (frame == cellTable[action - 15][i])
			{
				inRange[0] = true;
				if (i == cellTable[action - 15].length - 1)
				{
					inRange[1] = true;
					break;
				} else
				{
					inRange[1] = false;
					break;
				}
			}
		}
		return inRange;
	}

	/**
	 * Set to 60 by a mode-0 action 22 strike; tickCooldown stops it at 0.
	 */
	int cooldown = 0;

	final void tickCooldown()
	{
		if (cooldown > 0)
		{
			cooldown--;
		}
	}

	/**
	 * A mode-0 action 22 puts the target in action 9 with 60 ticks of cooldown; any other strike
	 * sends it to action 2 with ready set to shake.
	 */
	private void strike(Unit other, boolean shake)
	{
		attack(other);
		if (22 == action && ((Character) this).mode == 0)
		{
			other.setAction((short) 9);
			other.cooldown = 60;
		} else
		{
			other.setAction((short) 2);
			other.ready = shake;
		}

	}

	private void retaliate(Unit other, boolean shake)
	{
		// Nothing happens unless battle.postCount is 0 or 100, and then busy is left as it was.
		if (game.battle.postCount == 0 || game.battle.postCount == 100)
		{
			attack(other);
		} else
		{
			return;
		}
		// At streakLimit the target is turned, sent to action 12 and its streak cleared; otherwise
		// specials send it to action 2 and plain hits to 13.
		if (other.streak == streakLimit)
		{
			faceOpposite(other);
			other.setAction((short) 12);
			other.streak = 0;
			other.target = -1;
		} else if (action >= 20)
		{
			other.setAction((short) 2);
		} else
		{
			other.setAction((short) 13);
		}
		// With shake false busy becomes true, and the hit checks in think that need !busy are
		// skipped while it stays so.
		busy = !shake;
	}

	private void knockBack(Unit other, boolean shake)
	{
		switch (direction)
		{
		case -4:
			other.setDirection(-3);
			break;
		case -3:
			other.setDirection(-4);
			break;
		case -2:
			other.setDirection(-1);
			break;
		case -1:
			other.setDirection(-2);
			break;
		default:
			break;
		}
		other.setAction((short) 12);
		attack(other);
		other.ready = shake;
	}

	/**
	 * Guarding means action 5 or 11: a guarding BaseScene blocks outside stageFlag 2, and any
	 * other guard blocks while it has 5 mana, paying 3 if type 3 else 5.
	 */
	private boolean canTarget(Unit other)
	{
		// a guarding target blocks the hit and shows a block effect
		if ((other.action == 5 || other.action == 11) && (other instanceof BaseScene)
				&& game.menu.stageFlag != 2)
		{
			other.effectTime = 3;
			other.effect = new Transform();
			float[] effectMatrix = new float[16];
			other.effect.get(effectMatrix);
			effectMatrix[3] = other.matrix[3];
			effectMatrix[7] = other.matrix[7] + 7;
			effectMatrix[11] = other.matrix[11];
			other.effect.set(effectMatrix);
			return false;
		}
		if ((other.action == 5 || other.action == 11) && other.mana >= 5)
		{
			if (other.type == 3)
			{
				other.mana -= 3;
			} else
			{
				other.mana -= 5;
			}
			other.effectTime = 3;
			other.effect = new Transform();
			float[] effectMatrix = new float[16];
			other.effect.get(effectMatrix);
			effectMatrix[3] = other.matrix[3];
			effectMatrix[7] = other.matrix[7] + 7;
			effectMatrix[11] = other.matrix[11];
			other.effect.set(effectMatrix);
			return false;
		}
		// A Character in action 20 to 22 can hit a target in 20 to 23; otherwise such targets
		// cannot be hit by a Character.
		if (this instanceof Character)
		{
			if (((action == 20) || (action == 21) || (action == 22))
					&& ((other.action == 20) || (other.action == 21) || (other.action == 22) || (other.action == 23)))
			{
				return true;
			}

			if ((other.action == 20) || (other.action == 21) || (other.action == 22) || (other.action == 23))
			{
				return false;
			}
		}
		// Actions 3, 4, 12, 20, 21 and 22 make any target unhittable; 23 is protected only against
		// Characters.
		if (other.action == 4 || other.action == 12 || other.action == 3 || other.action == 20 || other.action == 21 || other.action == 22)
		{
			return false;
		}
		return true;
	}

	/**
	 * Applies this unit's current attack frame to other; range test and outcome depend on group and
	 * action.
	 */
	final void think(Unit other)
	{
		// Groups 0 and 1 need other.ready to hit, the rest need !busy.
		switch (group)
		{
		case 0:
		{
			if (action >= 15 && checkHitFrame()[0] && other.ready && other.hp > 0 && canTarget(other))
			{
				switch (action)
				{
				case 15:
				case 16:
				{
					// Reach is tested from a point 20 units ahead along matrix[2]/matrix[10], with
					// limit 20 * 20.
					if (BattleController.isWithinRadius(matrix[3] + matrix[2] * 20, matrix[11] + matrix[10] * 20,
							other.matrix[3], other.matrix[11], 20 * 20))
					{
						strike(other, false);
					}
					break;
				}
				case 17:
				{
					if (BattleController.isWithinRadius(matrix[3] + matrix[2] * 20, matrix[11] + matrix[10] * 20,
							other.matrix[3], other.matrix[11], 20 * 20))
					{
						knockBack(other, false);
					}
					break;
				}
				case 20:
				{
					if (BattleController.isWithinRadius(matrix[3] + matrix[2] * 20, matrix[11], other.matrix[3], other.matrix[11],
							30 * 30))
					{
						strike(other, true);
					}
					break;
				}
				case 21:
				{
					// Centred on the unit; the action's last hit frame knocks back, earlier ones
					// strike.
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 30 * 30))
					{
						if (checkHitFrame()[1])
						{
							knockBack(other, false);
						} else
						{
							strike(other, true);
						}
					}
					break;
				}
				case 22:
				{
					if (BattleController.isWithinRadius(matrix[3] + matrix[2] * 20, matrix[11] + matrix[10] * 20,
							other.matrix[3], other.matrix[11], 20 * 20))
					{
						strike(other, true);
					}
					break;
				}
				}
			} else if (action >= 15 && (other.action == 5 || other.action == 11) && checkHitFrame()[0] && !busy && other.hp > 0)
			{
				System.out.println("");
				other.setAction((short) 11);
			}
			break;
		}
		case 1:
		{
			if (action >= 15 && other.ready && checkHitFrame()[0] && other.hp > 0 && canTarget(other))
			{
				switch (action)
				{
				case 15:
				case 16:
				{
					if (BattleController.isNearPredicted(matrix, other.matrix, 15, 15 * 15))
					{
						strike(other, false);
					}
					break;
				}
				case 17:
				{
					if (BattleController.isNearPredicted(matrix, other.matrix, 15, 15 * 15))
					{
						// Frame 42 strikes; other hit frames of action 17 knock back.
						if (frame == 42)
						{
							strike(other, true);
						} else
						{
							knockBack(other, true);
						}
					}
					break;
				}
				case 20:
				{
					if (BattleController.isNearPredicted(matrix, other.matrix, 15, 15 * 15))
					{
						knockBack(other, false);
					}
					break;
				}
				case 21:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 25 * 25))
					{
						if (checkHitFrame()[1])
						{
							knockBack(other, false);
						} else
						{
							strike(other, true);
						}
					}
					break;
				}
				case 22:
				{
					if (BattleController.isNearPredicted(matrix, other.matrix, 15, 15 * 15))
					{
						strike(other, true);
					}
					break;
				}
				}
			} else if (action >= 15 && (other.action == 5 || other.action == 11) && checkHitFrame()[0] && !busy && other.hp > 0)
			{
				other.setAction((short) 11);
			}
			break;
		}
		case 5:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		{
			// Every action here uses radius 25 around the unit with shake true, so busy is never
			// set.
			if (action >= 15 && !busy && checkHitFrame()[0] && other.hp > 0 && canTarget(other))
			{
				switch (action)
				{
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 25 * 25))
					{
						retaliate(other, true);
					}
					break;
				}
				case 20:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 25 * 25))
					{
						retaliate(other, true);
					}
					break;
				}
				case 21:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 25 * 25))
					{
						retaliate(other, true);
					}
					break;
				}
				case 22:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 25 * 25))
					{
						retaliate(other, true);
					}
					break;
				}
				case 23:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 25 * 25))
					{
						retaliate(other, true);
					}
					break;
				}
				}
			}
			break;
		}
		case 3:
		case 2:
		case 4:
		{
			if (action >= 15 && !busy && checkHitFrame()[0] && other.hp > 0 && canTarget(other))
			{
				switch (action)
				{
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 25 * 25))
					{
						// Plain hits pass shake false, so busy is set after them.
						retaliate(other, false);
					}
					break;
				}
				case 20:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 25 * 25))
					{
						retaliate(other, true);
					}
					break;
				}
				case 21:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 25 * 25))
					{
						retaliate(other, true);
					}
					break;
				}
				case 22:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 25 * 25))
					{
						retaliate(other, true);
					}
					break;
				}
				case 23:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 25 * 25))
					{
						retaliate(other, true);
					}
					break;
				}
				}
			} else if (action >= 15 && (other.action == 5 || other.action == 11) && checkHitFrame()[0] && !busy && other.hp > 0)
			{
				other.setAction((short) 11);
			}
			break;
		}
		case 8:
		{
			// Group 8 uses predicted reach for 15 and 16, radius 20 for 17 and 30 for specials,
			// with only x offset for 22.
			if (action >= 15 && checkHitFrame()[0] && !busy && other.hp > 0 && canTarget(other))
			{
				switch (action)
				{
				case 15:
				case 16:
				{
					if (BattleController.isNearPredicted(matrix, other.matrix, 15, 15 * 15))
					{
						retaliate(other, false);
					}
					break;
				}
				case 17:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 20 * 20))
					{
						retaliate(other, false);
					}
					break;
				}
				case 20:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 30 * 30))
					{
						retaliate(other, true);
					}
					break;
				}
				case 21:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 30 * 30))
					{
						retaliate(other, true);
					}
					break;
				}
				case 22:
				{
					if (BattleController.isWithinRadius(matrix[3] + matrix[2] * 20, matrix[11], other.matrix[3], other.matrix[11],
							30 * 30))
					{
						retaliate(other, true);
					}
					break;
				}
				case 23:
				{
					if (BattleController.isWithinRadius(matrix[3], matrix[11], other.matrix[3], other.matrix[11], 30 * 30))
					{
						retaliate(other, true);
					}
					break;
				}
				}
			}
			break;
		}
		}
	}
}
