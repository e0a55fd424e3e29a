import java.lang.reflect.Field;

/** Boots the real MIDlet once per test run in MicroEmulator's headless host and drives its canvas. */
final class GameHost {
    /**
     * Static, so every test class in the run shares one MIDlet and whatever state earlier tests
     * left in it.
     */
    static GameCanvas canvas;

    static synchronized GameCanvas boot() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", "Sanguo2.jad",
                    "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "Sanguo2"});
            // Waits up to 20 s for the MIDlet to set Sanguo2.mid. If it never does, reading the
            // instance field from null throws.
            long end = System.currentTimeMillis() + 20000;
            while (Sanguo2.mid == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            Field f = Sanguo2.class.getDeclaredField("gameCanvas");
            f.setAccessible(true);
            canvas = (GameCanvas) f.get(Sanguo2.mid);
        }
        return canvas;
    }

    /** Waits until the game is in state (and no change is pending). */
    static void waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // A pending change also counts as not there yet, so a state that is about to be left is
        // not taken as reached.
        while ((GameCanvas.gameState != state || canvas.getNextState() != -1) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (GameCanvas.gameState != state) {
            throw new AssertionError("state " + GameCanvas.gameState + ", expected " + state);
        }
        Thread.sleep(300); // the entry (music, key reset) is done

    }

    /** Presses a key and waits two frames, so the game has handled it. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(250);
    }
}
