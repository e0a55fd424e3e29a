import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial: title entry "Hướng dẫn" plays the guided battle (special mode, state 125). */
public class TeachTest {
    static final int RIGHT = 54, OK = 53, SKILL = 55, BACK = -7;
    GameCanvas game;

    private void startTutorial() throws Exception {
        game = GameHost.boot();
        GameHost.waitFor(3);
        while (game.menuIndex != 2) {
            GameHost.press(RIGHT);
        }
        GameHost.press(OK);
        GameHost.waitFor(125);
    }

    private void waitUntil(String what, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(what, cond.call());
    }

    private void closeTheOpeningText() throws Exception {
        // OK is pressed until the battle is in mode 0 with its text panel up, that is, until the
        // opening script is read.
        while (BattleController.getMode() != 0 || game.battle.textPanel == null) {
            GameHost.press(OK);
        }
    }

    private void step(final int n) throws Exception {
        waitUntil("step " + n, () -> game.battle.progressCount == n);
    }

    // Through the real MIDlet: the tutorial starts in 125 on stage -1 with its first hint up, its
    // exit ends it at the title, and the next battle is a normal one.
    @Test
    public void theTutorialStartsWithAHintAndItsExitLeavesForTheTitle() throws Exception {
        startTutorial();
        // The gold from before the tutorial; anything picked up in the tutorial must be gone after
        // it.
        int gold = game.savedValue0;
        assertTrue(GameCanvas.specialMode != 0);
        assertEquals(-1, game.battle.getStageIndex());
        assertTrue(game.battle.showTutorial);
        waitUntil("the first hint", () -> game.menu.hintVisible);
        assertNotNull(game.menu.dialog);
        assertEquals(game.hintTexts[0], game.menu.dialog.text);
        closeTheOpeningText();

        game.savedValue0 += 500; // a drop picked up in the tutorial
        game.battle.progressCount = 4; // the four steps done: the exit is open
        waitUntil("the exit opens", () -> game.battle.routeData[0][0][1] == 1);
        game.hero.matrix[3] = 0; // walk onto the north exit
        game.hero.matrix[11] = -95;
        waitUntil("the exit prompt", () -> game.battle.routePrompt);
        GameHost.press(OK); // "Có"
        GameHost.waitFor(3);
        assertEquals(0, GameCanvas.specialMode);
        assertFalse(game.battle.showTutorial);
        // Leaving the tutorial drops its pick-ups: savedValue0 is back to its value from before.
        assertEquals(gold, game.savedValue0);
        assertNotNull(game.coverImage);

        // The next battle, started through state 99 as usual, must be stage 0 with no tutorial.
        game.battle.setStageIndex(0);
        game.setNextState(99);
        GameHost.waitFor(50);
        assertEquals(0, game.battle.getStageIndex());
        assertFalse(game.battle.showTutorial);
    }

    // Each step's hint shows in turn and clears when the player does it: move, the attributes,
    // a pick-up, a skill; then the exit opens (area state 2 after four steps).
    @Test
    public void eachHintClearsWhenThePlayerDoesItsStep() throws Exception {
        startTutorial();
        closeTheOpeningText();
        // keyPressed is called directly rather than press, so the key is held until the move
        // counts as step 1.
        game.keyPressed(RIGHT);
        step(1);
        game.keyReleased(RIGHT);
        assertFalse(game.menu.hintVisible);
        waitUntil("attribute hint", () -> game.menu.attributeHint);
        GameHost.press(BACK);
        GameHost.waitFor(42);
        assertNotNull(game.menu.dialog);
        assertEquals(game.hintTexts[5], game.menu.dialog.text);
        // The test returns from the attributes by setting state 125 itself; the attribute step is
        // counted on that return.
        game.setNextState(125); // back from the attributes
        step(2);
        assertFalse(game.menu.attributeHint);
        waitUntil("pick-up hint", () -> game.battle.pickupHintVisible);
        // A pick-up placed at the hero's own x and z, so it is collected at once.
        game.battle.pickups[0] = new Pickup(game.hero.matrix[3], 0, game.hero.matrix[11], 0, 0);
        step(3);
        assertFalse(game.battle.pickupHintVisible);
        waitUntil("skill hint", () -> game.battle.skillHintVisible);
        assertSame(game.hintTexts[3], game.menu.dialog.text);
        while (game.battle.progressCount == 3) { // a skill starts only while the hero is free
            game.hero.state = 0;
            GameHost.press(SKILL);
        }
        step(4);
        assertFalse(game.battle.skillHintVisible);
        waitUntil("exit hint", () -> game.menu.hintVisible);
        assertEquals(1, game.battle.routeData[0][0][1]);
        // State 1 leaves the tutorial; the title follows, and special mode must be off.
        game.setNextState(1);
        GameHost.waitFor(3);
        assertEquals(0, GameCanvas.specialMode);
    }
}
