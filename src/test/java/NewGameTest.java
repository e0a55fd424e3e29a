import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** New game and Continue: hero select, main city, campaign select, preparation and the battle's loading. */
public class NewGameTest {
    static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, OK = 53, BACK = -7;
    static final String[] HEROES = { "Gia Cát Lượng", "Triệu Vân" };
    GameCanvas game;

    @Before
    public void boot() throws Exception {
        game = GameHost.boot();
        at(3);
    }

    // Back to the title as the system menu's "back to title" will do (state 1 resets the title).
    @After
    public void backToTitle() throws Exception {
        // Only leaves when not already at the title. Mode 0 keeps a battle mode from carrying into
        // the next test.
        if (GameCanvas.gameState != 3) {
            game.setNextState(1);
            at(3);
        }
        BattleController.setMode(0);
    }

    // Waits for state, and a frame more: the frame that enters a state resets the keys after it.
    private static void at(int state) throws Exception {
        GameHost.waitFor(state);
        Thread.sleep(150);
    }

    private void choose(int entry) throws Exception {
        // At most 7 presses. The assert catches an entry that was never reached.
        for (int i = 0; (i < 7) && (game.menuIndex != entry); i++) {
            GameHost.press(RIGHT);
        }
        assertEquals(entry, game.menuIndex);
        GameHost.press(OK);
    }

    // Start, yes to the overwrite question when a save exists, and hero kind on screen.
    private void newGame(int kind) throws Exception {
        choose(0);
        // The overwrite question appears only when a save already exists.
        if (game.menu.dialog != null) {
            GameHost.press(OK);
        }
        at(18);
        // One press switches between the two hero kinds.
        if (game.hero.kind != kind) {
            GameHost.press(RIGHT);
        }
        assertEquals(kind, game.hero.kind);
    }

    @Test
    public void newGameReachesTheFirstBattleWithEitherHero() throws Exception {
        for (int kind = 0; kind < 2; kind++) {
            newGame(kind);
            assertEquals(HEROES[kind], game.hero.name);
            assertEquals(3, game.hero.level);
            assertNotNull(game.hero.host);
            assertEquals("wjxz", game.menu.frame.title);
            GameHost.press(OK);
            at(20);
            assertEquals("zc", game.menu.frame.title);
            GameHost.press(OK);
            at(25);
            assertEquals(0, game.battle.getStageIndex());
            assertFalse(game.menu.questDone);
            GameHost.press(OK);
            at(27);
            GameHost.press(BACK); // back to campaign select and forth again
            at(25);
            GameHost.press(OK);
            at(27);
            GameHost.press(OK);
            at(50);
            assertEquals(kind, game.hero.kind);
            assertEquals(0, game.battle.getStageIndex());
            // Called inside the loop so the second hero starts from the title. The @After call
            // then finds state 3 and does not navigate.
            backToTitle();
        }
    }

    @Test
    public void continueRestoresTheSavedHero() throws Exception {
        newGame(0);
        game.hero.level = 7;
        Character.unlock(0, 1);
        game.savedValue0 = 4321;
        game.saveManager.save(game, game.hero);
        GameHost.press(BACK);
        at(3);
        // A restart: a fresh save manager, and the progress in memory is gone.
        game.saveManager = new SaveManager();
        // Each value is wiped, so the checks after Continue pass only if the save restores them.
        game.hero.level = 1;
        game.savedValue0 = 0;
        Character.unlocked[0][1] = 0;
        choose(1);
        at(18);
        assertEquals(0, game.hero.kind);
        assertEquals(7, game.hero.level);
        assertEquals(4321, game.savedValue0);
        assertEquals(1, Character.unlocked[0][1]);
        GameHost.press(RIGHT); // the other hero keeps its own save
        assertEquals(1, game.hero.kind);
        // 3 is a new game's starting level, as asserted for a new game above, so hero 1 has no
        // progress from hero 0's save.
        assertEquals(3, game.hero.level);
        GameHost.press(LEFT);
        assertEquals(7, game.hero.level);
        GameHost.press(BACK);
        at(3);
    }

    @Test
    public void campaignSelectOffersOnlyTheUnlockedStages() throws Exception {
        newGame(1);
        GameHost.press(OK);
        at(20);
        GameHost.press(OK);
        at(25);
        GameHost.press(DOWN);
        assertEquals(0, game.battle.getStageIndex()); // a new game has stage 0 only
        GameHost.press(BACK);
        at(20);
        // Stages 1 and 3 are unlocked. Stage 2 stays locked.
        Character.unlock(1, 1);
        Character.unlock(1, 3);
        GameHost.press(OK);
        at(25);
        int[] seen = new int[4];
        boolean[] done = new boolean[4];
        for (int i = 0; i < 4; i++) {
            seen[i] = game.battle.getStageIndex();
            done[i] = game.menu.questDone;
            // Up goes through the open stages from the newest, then wraps: 3, 1, 0, 3.
            GameHost.press(UP);
        }
        assertArrayEquals(new int[] { 3, 1, 0, 3 }, seen); // the newest first; 2 is locked
        assertFalse(done[0]);
        assertFalse(done[1]);
        assertTrue(done[2]); // stage 0 was cleared: stage 1 is open
        GameHost.press(BACK);
        at(20);
        GameHost.press(BACK);
        at(18);
        GameHost.press(BACK);
        at(3);
    }
}
