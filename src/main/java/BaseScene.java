import javax.microedition.m3g.Transform;

// Base of the enemy units: stats, behaviour toward the hero, movement, death and its rewards.
class BaseScene extends Unit
{
	/**
	 * The texture prefixes shared by every unit of this kind; none of the code here reads them.
	 */
	static String[] texturePrefixes = { "ct_", "cwt_", "ctt_" };
	boolean active = false;
	boolean dead = false;
	int deadTimer = 0;
	int idleDelay = 0;
	int delay = 0;
	int step = 0;
	int range = 0;
	int rollSeed = 0;
	short targetTile = -1;
	Transform effectTransform = new Transform();

	BaseScene(GameCanvas game)
	{
		super(game);
	}

	/**
	 * Loads unit id's tables, name and stats. Row unitStats[kind] is read as {group, hp, attack,
	 * defence, level, crit, regen}.
	 */
	final void init(int id)
	{
		// loadLevel sets kind, and the stat reads below index by it, so it goes first.
		loadLevel(id);
		loadName(null);
		type = id;
		maxHp = unitStats[kind][1];
		attack = unitStats[kind][2];
		defence = unitStats[kind][3];
		bonus = unitStats[kind][4];
		hitChance = unitStats[kind][5];
		hpRegen = unitStats[kind][6];
		scale = 2;
		// reset copies maxHp into hp, so it runs after the stats are read.
		reset();
	}

	final void reset()
	{
		hp = maxHp;
		active = true;
		dead = false;
		deadTimer = 0;
		idleDelay = 0;
		delay = 0;
		step = 0;
		ready = true;
		// Redrawn on every reset, so a reused unit gets a fresh roll.
		rollSeed = GameUtils.randomInt(100);
		setAction((short) 0);
	}

	final void setTarget(short tile)
	{
		targetTile = tile;
	}

	/**
	 * Drop category for a seed: 0 common, 1 equipment, 2 rare.
	 */
	final int pickType(int seed)
	{
		// Seeds 0-59 give 0, 60-89 give 1, and 90 and up give 2. Over 0..99 that is a 60/30/10
		// split.
		return seed < 60 ? 0 : (seed < 90 ? 1 : 2);
	}

	/**
	 * Idle decision: face the hero along the dominant axis, then attack or guard within reach, or
	 * walk toward it.
	 */
	final void act(int a, Character hero, int b)
	{
		if (delay > 0 || hero.hp <= 0)
		{
			return;
		}
		// matrix[3] and matrix[11] are the x and z positions, the ones moveTowards keeps in
		// bounds.
		float dx = hero.matrix[3] - matrix[3];
		float dz = hero.matrix[11] - matrix[11];
		if (Math.abs(dx) > Math.abs(dz))
		{
			setDirection(dx < 0 ? -3 : -4);
		} else
		{
			setDirection(dz < 0 ? -1 : -2);
		}
		// Squared distance against 20 squared, so no square root is needed.
		if (dx * dx + dz * dz < 20 * 20)
		{
			// While the hero is in an attack action (15 and up), the unit takes action 5 instead
			// of attacking 30% of the time.
			if (hero.action >= 15 && GameUtils.randomInt(100) < 30)
			{
				setAction((short) 5);
			} else
			{
				// Attack actions are 15 and up, one per remaining row of the action table.
				setAction((short) (15 + GameUtils.randomInt(frameTable.length - 15)));
			}
			// Sets a pause before the next decision: 10 plus a random part below 20.
			idleDelay = 10 + GameUtils.randomInt(20);
		} else
		{
			setAction((short) 1);
		}
	}

	/**
	 * Moves d along the facing, times dir; undone when it leaves x in [-45, 45], z in [-95, -5] or
	 * overlaps a unit, as the hero's move is.
	 */
	final void moveTowards(Unit tgt, Unit[] others, int dir, float d)
	{
		// The move is made first because the bounds and overlap tests need the new position. A
		// failed test subtracts the same amounts, which puts the unit back.
		matrix[3] += matrix[2] * d * dir;
		matrix[11] += matrix[10] * d * dir;
		if (matrix[11] < -95 || matrix[11] > -5 || matrix[3] < -45 || matrix[3] > 45 || !isClearOfAll(tgt, others))
		{
			matrix[3] -= matrix[2] * d * dir;
			matrix[11] -= matrix[10] * d * dir;
		}
	}

	/**
	 * Steps the distances clipTable lists for the current frame.
	 */
	final void step(Character hero)
	{
		for (int i = 0; i < clipTable[0].length; i++)
		{
			// A frame listed twice in clipTable[0] steps twice.
			if (frame == clipTable[0][i])
			{
				moveTowards(hero, null, 1, clipTable[1][i]);
			}
		}
	}

	/**
	 * Knock-back: moves d along the facing for the first 5 ticks of a knock-down; step counts them.
	 */
	final void knock(Character hero, int d)
	{
		// step is set back to 0 by reset and when a knock-down ends, so each knock-down pushes at
		// most 5 times.
		if (step < 5)
		{
			step++;
			moveTowards(hero, null, 1, d);
		}
	}

	/**
	 * Advances the animation one tick. While delay runs the unit is held. Finished actions return to
	 * idle, a stun lasts while cooldown runs, knock-downs get up, and at hp 0 the death plays while
	 * deadTimer counts.
	 */
	final void refreshFrame()
	{
		if (hp <= 0)
		{
			deadTimer++;
			// Any other action is cut short by death action 3. A unit killed during knock-down 3
			// or 12 plays that action out, then plays 10. Once 10 ends it holds its last frame
			// while deadTimer keeps counting.
			if (action != 3 && action != 12 && action != 10)
			{
				setAction((short) 3);
			} else if (frame < frameTable[action][1])
			{
				frame++;
			} else if (action != 10)
			{
				setAction((short) 10);
			}
		} else if (delay > 0)
		{
			// The frame does not advance while delay runs, but the effect still ticks.
			delay--;
		} else if (frame < frameTable[action][1])
		{
			frame++;
		} else
		{
			busy = false;
			if (action == 3 || action == 12)
			{
				// Getting up (4) clears step so the next knock-down pushes again.
				step = 0;
				setAction((short) 4);
			} else if (action == 9 && cooldown > 0)
			{
				setAction((short) 9);
			} else
			{
				setAction((short) 0);
			}
		}
		tickEffect();
	}

	/**
	 * The kill: drop, kill count, experience for the hero, fragment drop, mission counters, and the
	 * unit's later waves replaced.
	 */
	final void onDefeated()
	{
		// dead is set before the rewards are given out.
		dead = true;
		Character hero = game.hero;
		game.battle.spawnPickup(matrix[3], matrix[7], matrix[11], this);
		BattleController.addKill();
		// The level bonus is the experience given. It is applied before tryLevelUp so the kill can
		// level the hero.
		hero.gainExp(bonus, bonus, hero.action);
		hero.tryLevelUp();
		hero.checkDrop(type);
		game.battle.advanceActionCount();
		// The current event is set before the begin events fire, because they may depend on it.
		game.battle.setCurrentEvent(type);
		game.battle.triggerBeginEvents();
		game.battle.checkPendingEvents();
		game.battle.replaceSpawnType(type);
	}

	final void hide()
	{
		SceneManager.sceneGroups[group].setRenderingEnable(false);
	}
}
