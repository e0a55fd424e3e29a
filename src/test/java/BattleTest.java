/*
 * Boots the game through GameHost and loads hero 0 into stage 1 before each test. The tests then
 * drive the battle by pressing keys, by setting fields directly, and by polling game states. They
 * share static state such as BattleController.mode, GameCanvas.gameState and Character.unlocked,
 * so each test resets the parts it checks. The tests run in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;

/** The battle's jobs, on stage 1 of hero 0 (begun behind the full-version offer from the test's own set-up). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Key codes handed to press and keyPressed: LEFT moves, OK is the 5 key that confirms, MAP
     * toggles the map mode, SKILL and RAGE cast skills.
     */
    static final int LEFT = 52, OK = 53, MAP = 48, SKILL = 55, RAGE = 57, BACK = -7;
    GameCanvas game;
    BattleController battle;
    Character hero;

    /**
     * Waits for state 3 only when boot has not yet built the battle, then clears the mode and any
     * dialog before loading the save, hero 0 and stage 1.
     */
    @Before
    public void enterBattle() throws Exception {
        game = GameHost.boot();
        if (game.battle == null) {
            GameHost.waitFor(3);
        }
        BattleController.mode = 0;
        game.menu.dialog = null;
        game.saveManager.load(game);
        game.hero.loadHero(0);
        game.hero.host = Stage.create(2, new short[] {0, 0});
        enterStage(1);
    }

    /**
     * The battle and hero fields are read only after state 50 is reached, once the stage is
     * running.
     */
    private void enterStage(int stage) throws Exception {
        game.battle.setStageIndex(stage);
        game.setNextState(99);
        GameHost.waitFor(99);
        GameHost.waitFor(50);
        battle = game.battle;
        hero = game.hero;
        settle();
    }

    /** The stage's boss falls (its main mission); the victory script is read with 5 up to the result (40). */
    private void win() throws Exception {
        // Event 8 is the boss's fall; settle answers its script for up to 10 rounds until the
        // result state 40 appears.
        battle.setCurrentEvent(8);
        battle.triggerBeginEvents();
        for (int i = 0; i < 10 && GameCanvas.gameState != 40; i++) {
            settle();
        }
        GameHost.waitFor(40);
    }

    /** Answers the opening script and the stage hint, as a player does with 5. */
    private void settle() throws Exception {
        // Presses OK while a script, a hint, a dialog or a pause is up, and otherwise sleeps 100
        // ms. It stops after 80 rounds, or after 10 quiet rounds in a row with battle state 2.
        for (int i = 0, quiet = 0; i < 80 && (quiet < 10 || battle.state != 2); i++) {
            if (BattleController.getMode() == 2 || battle.state == 1 || game.menu.dialog != null || battle.paused) {
                GameHost.press(OK);
                quiet = 0;
            } else {
                Thread.sleep(100);
                quiet++;
            }
        }
    }

    private void killAll() throws Exception {
        // Because && binds before ||, the 40-round cap only bounds waiting for unspawned enemies;
        // the loop goes on as long as any enemy is alive.
        for (int n = 0; n < 40 && battle.enemiesSpawned < battle.enemyCount || live() > 0; n++) {
            for (int i = 0; i < battle.enemies.length; i++) {
                if (battle.enemies[i] != null && battle.enemies[i].hp > 0) {
                    // Zeroing hp alone is not enough, so onDefeated is called to run the same
                    // handling as a real kill.
                    battle.enemies[i].hp = 0;
                    battle.enemies[i].onDefeated();
                }
            }
            settle();
        }
    }

    private int live() {
        int n = 0;
        for (int i = 0; i < battle.enemies.length; i++) {
            if (battle.enemies[i] != null && battle.enemies[i].hp > 0) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void moveTheHeroAndToggleTheBattleMap() throws Exception {
        hero.matrix[3] = 0;
        for (int i = 0; i < battle.enemies.length; i++) {
            if (battle.enemies[i] != null) {
                battle.enemies[i].matrix[3] = 40; // out of the way: a unit never steps into another
            }
        }
        float x = hero.matrix[3];
        // Up to five 600 ms presses, stopping as soon as x has dropped.
        for (int i = 0; i < 5 && hero.matrix[3] >= x; i++) {
            game.keyPressed(LEFT); // away from the enemies, which gather to the right (a hit stops a step)
            Thread.sleep(600);
            game.keyReleased(LEFT);
        }
        assertTrue(hero.matrix[3] < x);
        GameHost.press(MAP);
        assertEquals(1, BattleController.getMode());
        GameHost.press(MAP);
        assertEquals(0, BattleController.getMode());
    }

    @Test
    public void skillCoolsDownAndRageSkillNeedsRage() throws Exception {
        hero.setAction((short) 0);
        hero.state = 0;
        GameHost.press(SKILL);
        // Compared as doubles with a tolerance of 2, so the state only has to land within 2 of
        // maxLimit.
        assertEquals(hero.maxLimit, hero.state, 2);
        hero.setAction((short) 0);
        // hintType is cleared first so the assertion sees only the hint raised by this press.
        game.hintType = 0;
        GameHost.press(SKILL); // still cooling down
        assertEquals(2, game.hintType);
        hero.setAction((short) 0);
        hero.mana = 0;
        game.hintType = 0;
        GameHost.press(RAGE);
        assertEquals(3, game.hintType); // "Không đủ nộ khí"
        assertTrue(hero.action != 21);
    }

    @Test
    public void levelUpAtTheThresholdShowsItsDialogUntilFive() throws Exception {
        int level = hero.level;
        // One point short of the threshold keeps the level; adding the last point raises it,
        // resets exp to 0 and pauses the battle under dialog mode 7.
        hero.exp = hero.expToNextLevel() - 1;
        hero.tryLevelUp();
        assertEquals(level, hero.level);
        hero.exp += 1;
        hero.tryLevelUp();
        assertEquals(level + 1, hero.level);
        assertEquals(0, hero.exp);
        assertTrue(battle.paused);
        assertEquals(7, game.menu.dialog.mode);
        GameHost.press(OK);
        assertFalse(battle.paused);
        assertNull(game.menu.dialog);
    }

    @Test
    public void pickupsAreCollectedGoldAndTheAttackCharmLasts() throws Exception {
        int gold = game.savedValue0;
        int lasting = hero.bonusAttack;
        // Both pickups are placed at the hero's x and z, so they are collected within 400 ms and
        // their slots are cleared.
        battle.pickups[0] = new Pickup(hero.matrix[3], 4, hero.matrix[11], 0, 0);
        battle.pickups[1] = new Pickup(hero.matrix[3], 4, hero.matrix[11], 9, 0);
        Thread.sleep(400);
        assertNull(battle.pickups[0]);
        assertNull(battle.pickups[1]);
        assertTrue(game.savedValue0 > gold);
        assertTrue(hero.bonusAttack > lasting);
    }

    @Test
    public void theExitOpensOnlyOnceTheWavesAreDeadAndLeadsToTheNextArea() throws Exception {
        assertEquals(0, battle.getRouteIndex());
        hero.matrix[3] = 0;
        hero.matrix[11] = -94; // on area 0's exit
        Thread.sleep(400);
        // While waves remain, standing on the exit leaves the state at 50 and the route at 0.
        assertEquals(50, GameCanvas.gameState);
        assertEquals(0, battle.getRouteIndex());
        // The hero steps off the exit before the waves are cleared, so that stepping back onto it
        // later counts.
        hero.matrix[11] = -10;
        killAll();
        for (int i = 0; i < 100 && BattleController.getMode() != 4; i++) {
            Thread.sleep(100); // the fallen leave the field after 45 ticks
        }
        assertEquals(4, BattleController.getMode()); // stage 1's first area ends in a reward round: hold 5
        // The sum of slots 5 to 9 before the reward round; holding 5 for up to four 3-second
        // presses must end the round with 2 levels gained in total.
        int drawn = hero.slots[5].level + hero.slots[6].level + hero.slots[7].level + hero.slots[8].level + hero.slots[9].level;
        for (int i = 0; i < 4 && BattleController.getMode() == 4; i++) {
            game.keyPressed(OK);
            Thread.sleep(3000);
            game.keyReleased(OK);
            Thread.sleep(300);
        }
        assertEquals(0, BattleController.getMode());
        assertEquals(drawn + 2, hero.slots[5].level + hero.slots[6].level + hero.slots[7].level + hero.slots[8].level + hero.slots[9].level);
        hero.matrix[3] = 0;
        hero.matrix[11] = -94;
        // Polls up to 50 times at 50 ms for the area transition state 14, then waits for the
        // battle state 50 in the next area.
        for (int i = 0; i < 50 && GameCanvas.gameState != 14; i++) {
            Thread.sleep(50);
        }
        GameHost.waitFor(50);
        assertEquals(1, battle.getRouteIndex());
        assertEquals(-10, hero.matrix[11], 0.01); // at the entry node
    }

    @Test
    public void defeatOffersRetryOrTheCity() throws Exception {
        hero.slots[0].level = 0; // no revive item
        hero.hp = 0;
        // With no hp and no revive item, state 44 opens the frame titled zdsb.
        GameHost.waitFor(44);
        assertEquals("zdsb", game.menu.frame.title);
        GameHost.press(54); // "Về thành"
        GameHost.press(OK);
        GameHost.waitFor(20);
        game.setNextState(99); // and the retry path starts the battle again
        GameHost.waitFor(50);
        assertTrue(hero.hp > 0);
    }

    @Test
    public void winningShowsTheResultAndStatisticsUnlocksTheNextStageAndSaves() throws Exception {
        // The unlock flag is cleared first, so only the win can set it back to 1.
        Character.unlocked[hero.kind][2] = 0;
        win();
        assertEquals(1, Character.unlocked[hero.kind][2]);
        int gold = game.savedValue0;
        GameHost.press(OK);
        GameHost.waitFor(37); // the battle's statistics
        assertEquals("zytj1", game.menu.frame.title);
        GameHost.press(OK);
        GameHost.waitFor(21);
        GameHost.press(OK);
        GameHost.waitFor(20);
        // A fresh SaveManager reads the stored data, so matching gold shows that the win was
        // saved.
        SaveManager restart = new SaveManager();
        restart.loadGame(game);
        assertEquals(gold, restart.gameData[0]);
    }

    @Test
    public void winningTheLastStageEndsInTheCongratulations() throws Exception {
        // Stage 9 is the last one: after the statistics, OK leads to state 41.
        enterStage(9);
        win();
        GameHost.press(OK);
        GameHost.waitFor(37);
        GameHost.press(OK);
        GameHost.waitFor(41); // not the stage clear (21)
        GameHost.press(OK);
        GameHost.waitFor(20);
    }
}
