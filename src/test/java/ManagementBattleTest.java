/*
 * Drives the hero's screens during a battle with key presses: the left soft key's menu leads to
 * the bag and the shop, the right soft key shows the attributes, and a book chosen in the city
 * changes key 7's move. setUp waits until the state is neither 0 nor 126, reloads the new-game
 * saves and the current hero, and gives it a host stage. battle() then starts stage 0 and presses
 * 5 until the battle is running. Each test presses keys and waits for the state the screen should
 * reach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The hero's screens reached from a battle (soft keys), and what they change there. */
public class ManagementBattleTest {
    /**
     * MIDP digit key codes are their ASCII values, so 56, 53 and 55 are keys 8, 5 and 7, and -6
     * and -7 are the soft keys.
     */
    static final int DOWN = 56, OK = 53, SOFT_LEFT = -6, BACK = -7, SEVEN = 55;
    GameCanvas game;
    Character hero;

    @Before
    public void setUp() throws Exception {
        game = GameHost.boot();
        while (GameCanvas.gameState == 0 || GameCanvas.gameState == 126) {
            Thread.sleep(50);
        }
        game.saveManager.load(game);
        hero = game.hero;
        // The hero is reloaded as the kind already chosen, not a fixed one.
        hero.loadHero(hero.kind);
        hero.host = Stage.create(2, new short[] {0, 0}); // a jade that never procs
    }

    private void press(int... keys) throws Exception {
        for (int k : keys) {
            GameHost.press(k);
        }
    }

    /** Stage 0 begins; its opening script and hint are read through with 5. */
    private void battle() throws Exception {
        game.battle.setStageIndex(0);
        game.setNextState(99);
        GameHost.waitFor(50);
        // Up to 60 presses of 250 ms each, about 15 seconds, to reach battle state 2 with mode 0.
        for (int i = 0; i < 60 && (game.battle.state != 2 || BattleController.mode != 0); i++) {
            GameHost.press(OK);
        }
        assertEquals(2, game.battle.state);
        // Waits up to 5 seconds for the hero's action to return to 0, so the keys that follow
        // start from that action.
        long end = System.currentTimeMillis() + 5000;
        while (hero.action != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    public void leftSoftKeysMenuOpensTheBagAndTheShopAndResumes() throws Exception {
        // A second weapon in bag slot 1 gives DOWN, OK in the bag something to equip.
        hero.items[1] = Equipment.create(10, 2, hero.kind);
        battle();
        press(SOFT_LEFT);
        GameHost.waitFor(15);
        press(DOWN, OK);
        GameHost.waitFor(43);
        Thread.sleep(250);
        press(DOWN, OK);
        assertSame(hero.items[1], hero.config);
        // hideNotify is the MIDP callback for the app being hidden; the title becomes "pau" until
        // back is pressed.
        game.hideNotify(); // a call comes in: the bag pauses and resumes with its own layout
        assertEquals("pau", game.menu.frame.title);
        press(BACK);
        assertFalse(game.paused);
        assertEquals("wd", game.menu.frame.title);
        press(BACK);
        GameHost.waitFor(15);
        // On return, the system list still has entry 1 selected, the one that opened the bag.
        assertEquals(1, game.menu.systemList.selected);
        press(DOWN, OK);
        GameHost.waitFor(38);
        press(BACK);
        GameHost.waitFor(15);
        press(BACK);
        GameHost.waitFor(50);
        // The weapon equipped in the bag stays equipped after the trip through the shop and back
        // into the battle.
        assertSame(hero.items[1], hero.config);
    }

    @Test
    public void rightSoftShowsTheAttributesAndBackReturnsToTheBattle() throws Exception {
        battle();
        press(BACK);
        GameHost.waitFor(42);
        assertEquals(50, game.menu.returnState);
        Thread.sleep(250);
        press(BACK);
        GameHost.waitFor(50);
        // Once back in the battle, returnState reads 20 instead of 50.
        assertEquals(20, game.menu.returnState);
    }

    @Test
    public void theBookChosenInTheCityTurnsKey7IntoItsOwnMove() throws Exception {
        // Marking book 3 collected lets DOWN three times, OK, OK pick and confirm it.
        hero.collected[3] = 1;
        game.menu.openScreen("jnxz");
        game.setNextState(33);
        GameHost.waitFor(33);
        Thread.sleep(250);
        press(DOWN, DOWN, DOWN, OK, OK);
        assertEquals(3, hero.type);
        press(BACK);
        GameHost.waitFor(20);
        battle();
        // keyPressed is called directly and the action is polled every 10 ms for up to 1 second,
        // so move 20 or 22 is seen while it is still playing.
        game.keyPressed(SEVEN);
        long end = System.currentTimeMillis() + 1000;
        while (hero.action != 20 && hero.action != 22 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(20, hero.action); // books 2 and 3 strike with move 20, the others with 22
        assertTrue(hero.state > 0);
    }
}
