/*
 * Boots the real MIDlet before each test and waits for the title, state 3. The game is then
 * steered only by simulated key presses, and the tests check states, menu titles and, through
 * reflection, private fields. Most tests press BACK at the end to return to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The start: boot, the title's entries, settings and quit, through the real MIDlet. */
public class StartTest {
    static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, OK = 53, BACK = -7;
    GameCanvas game;

    @Before
    public void boot() throws Exception {
        game = GameHost.boot();
        GameHost.waitFor(3);
    }

    /**
     * Presses RIGHT until the title's menu index equals entry, then confirms with OK. The entry
     * must be one that RIGHT reaches, or the loop never ends.
     */
    private void choose(int entry) throws Exception {
        while (game.menuIndex != entry) {
            GameHost.press(RIGHT);
        }
        GameHost.press(OK);
    }

    @Test
    public void bootReachesTheTitleWithItsLayoutsReady() throws Exception {
        assertNotNull(game.battle);
        assertNotNull(game.hero);
        choose(5);
        GameHost.waitFor(8);
        assertNotNull(game.menu.frame);
        GameHost.press(BACK);
        GameHost.waitFor(3);
    }

    // A colour markup <digit ... </ is drawn in any state; its closing '/' picks no colour.
    @Test
    public void markedTextWithAClosingMarkupIsDrawn() throws Exception {
        // Draws onto an offscreen 240 by 320 image. With no assertion, the test passes as long as
        // neither drawing call throws.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        TextRenderer.drawColorString(g, " <1v\u00e0ng</ ok", 25, 130, 190);
        TextRenderer box = new TextRenderer(0, "", 25, 100, 190, 40, 0xDEEB91);
        box.setMarkedText(" <1v\u00e0ng</ ok");
        box.drawRevealed(g);
    }

    @Test
    public void helpPagesTurnAndBackReturnsToTheTitle() throws Exception {
        choose(4);
        GameHost.waitFor(6);
        Field page = GameMenu.class.getDeclaredField("helpPage");
        page.setAccessible(true);
        // The help screen has two pages, and RIGHT wraps from page 1 back to 0.
        assertEquals(0, page.getInt(game.menu));
        GameHost.press(RIGHT);
        assertEquals(1, page.getInt(game.menu));
        GameHost.press(RIGHT);
        assertEquals(0, page.getInt(game.menu));
        GameHost.press(BACK);
        GameHost.waitFor(3);
    }

    @Test
    public void settingsChangeWrapAndSurviveInTheRecordStore() throws Exception {
        choose(3);
        GameHost.waitFor(9);
        // Row 2 cycles through five values, so a start of 4 becomes 0 after one RIGHT.
        int cap = GameCanvas.settings[2];
        GameHost.press(DOWN);
        GameHost.press(DOWN);
        GameHost.press(RIGHT);
        assertEquals((cap + 1) % 5, GameCanvas.settings[2]);
        GameHost.press(DOWN);
        GameHost.press(RIGHT);
        GameHost.press(RIGHT);
        // Read after the two RIGHT presses, as the value that must be saved.
        int volume = GameCanvas.settings[3];
        GameHost.press(UP);
        GameHost.press(UP);
        GameHost.press(UP);
        GameHost.press(LEFT); // field of view wraps from 0 to 1
        assertEquals(1, GameCanvas.settings[0]);
        GameHost.press(BACK);
        GameHost.waitFor(3);
        // A fresh SaveManager reads the stored record, so gameData 4, 6 and 7 must hold the values
        // left in settings 0, 2 and 3.
        SaveManager restart = new SaveManager();
        restart.loadGame(game);
        assertFalse(restart.loadFailed);
        assertEquals(1, restart.gameData[4]);
        assertEquals((cap + 1) % 5, restart.gameData[6]);
        assertEquals(volume, restart.gameData[7]);
    }

    @Test
    public void pauseOpensItsScreenAndOnlyRightSoftResumes() throws Exception {
        choose(5);
        GameHost.waitFor(8);
        // hideNotify pauses the game. OK is ignored while paused, and only BACK resumes in state
        // 8.
        game.hideNotify();
        assertTrue(game.paused);
        assertEquals("pau", game.menu.frame.title);
        GameHost.press(OK);
        assertTrue(game.paused);
        GameHost.press(BACK);
        assertFalse(game.paused);
        assertEquals("gy", game.menu.frame.title);
        assertEquals(8, GameCanvas.gameState);
        GameHost.press(BACK);
        GameHost.waitFor(3);
    }
}
