/*
 * Drives the title's quit entry by key presses on a booted game. "No" must close the dialog and
 * restore the menu index. "Yes" must stop the game loop and clear the MIDlet's canvas field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

/** Quit from the title, in a MIDlet of its own since it ends it. */
public class QuitTest {
    static final int RIGHT = 54, OK = 53;

    @Test
    public void quitAsksAndNoReturnsThenYesDestroysTheMidlet() throws Exception {
        GameCanvas game = GameHost.boot();
        GameHost.waitFor(3);
        // RIGHT steps the title menu index until it reaches entry 6, the quit entry.
        while (game.menuIndex != 6) {
            GameHost.press(RIGHT);
        }
        GameHost.press(OK);
        assertEquals(8, game.menuIndex);
        assertNotNull(game.menu.dialog);
        GameHost.press(RIGHT);
        GameHost.press(OK); // "No"
        assertNull(game.menu.dialog);
        assertEquals(6, game.menuIndex);
        GameHost.press(OK);
        GameHost.press(OK); // "Yes"
        // The game loop stops on its own thread, so shutdown is polled for up to five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (game.running && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(game.running);
        Field canvas = Sanguo2.class.getDeclaredField("gameCanvas");
        canvas.setAccessible(true);
        assertNull(canvas.get(Sanguo2.mid));
    }
}
