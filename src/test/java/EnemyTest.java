/*
 * Checks that the hero's hit lowers an enemy's hp, and that at zero the enemy is marked dead, the
 * static kill count goes up by one and one pickup appears where it stood. A hit that leaves hp
 * causes none of these. The rare-drop case calls spawnPickup directly with the enemy's fields set
 * by hand. setUp puts the shared game in a known scene first: it waits for state 3, loads the
 * starting saves and hero 0, fixes the hero on a hit frame of action 15, empties every pickup
 * slot, and resets and places soldier4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The kill pipeline: the hero's hit brings an enemy to 0 and its defeat is handed on (drop, kill count). */
public class EnemyTest {
    GameCanvas game;
    Character hero;
    BaseScene enemy;

    @Before
    public void setUp() throws Exception {
        game = GameHost.boot();
        GameHost.waitFor(3);
        hero = game.hero;
        game.saveManager.load(game); // a new game's starting saves, and hero 0 from them
        hero.loadHero(0);
        enemy = game.soldier4;
        hero.host = Stage.create(2, new short[] {0, 0}); // a jade that never procs
        hero.setAction((short) 15);
        // cellTable is private to Unit, so reflection reads it, and entry [0][0] becomes the
        // hero's current frame.
        java.lang.reflect.Field hits = Unit.class.getDeclaredField("cellTable");
        hits.setAccessible(true);
        hero.frame = ((short[][]) hits.get(hero))[0][0]; // a hit frame of the first attack
        // The pickup array belongs to the single booted game, so it is emptied here to let each
        // test count drops from zero.
        for (int i = 0; i < game.battle.pickups.length; i++) {
            game.battle.pickups[i] = null;
        }
        enemy.reset();
        // Indices 3 and 11 hold the enemy's position; it is set 20 steps along the hero's
        // matrix[2] and matrix[10] components.
        enemy.matrix[3] = hero.matrix[3] + hero.matrix[2] * 20;
        enemy.matrix[11] = hero.matrix[11] + hero.matrix[10] * 20;
    }

    private int pickups() {
        int n = 0;
        for (int i = 0; i < game.battle.pickups.length; i++) {
            if (game.battle.pickups[i] != null) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aHitToZeroDefeatsTheEnemyAndHandsOnADrop() {
        // killCount is static and outlives each test, so the check compares against its value
        // before the hit.
        int kills = BattleController.killCount;
        // With 1 hp left, any damaging hit brings it to zero or below.
        enemy.hp = 1;
        hero.think(enemy);
        assertTrue(enemy.hp <= 0);
        assertTrue(enemy.dead);
        assertEquals(kills + 1, BattleController.killCount);
        assertEquals(1, pickups());
        assertNotNull(game.battle.pickups[0]);
        assertEquals(enemy.matrix[3], game.battle.pickups[0].position[3], 0.001f);
    }

    @Test
    public void aRareDropOnAStageNotYetClearedIsAnItemThePlayerCanTake() {
        game.battle.setStageIndex(2);
        game.menu.questDone = false;
        // The enemy is shared with the booted game, so its type and bonus are put back right after
        // the spawn.
        int type = enemy.type, bonus = enemy.bonus;
        enemy.type = 0; // no quest item
        enemy.rollSeed = 95; // the rare kind
        enemy.bonus = 0;
        game.battle.spawnPickup(enemy.matrix[3], 0, enemy.matrix[11], enemy);
        enemy.type = type;
        enemy.bonus = bonus;
        assertNotNull(game.battle.pickups[0]);
        assertEquals(13, game.battle.pickups[0].kind);
    }

    @Test
    public void aHitThatLeavesHpIsNoDefeat() {
        int kills = BattleController.killCount;
        // 10000 hp is far above one hit, so the enemy must survive with hp lowered and nothing
        // dropped.
        enemy.hp = 10000;
        hero.think(enemy);
        assertTrue(enemy.hp < 10000);
        assertTrue(!enemy.dead);
        assertEquals(kills, BattleController.killCount);
        assertEquals(0, pickups());
        assertNull(game.battle.pickups[0]);
    }
}
