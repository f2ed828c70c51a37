import static org.junit.Assert.*;

import org.junit.Test;

/** The game starts as the phone starts it, shows the splash and the loading bar, and reaches its first menu. */
public class StartTest {
    @Test
    public void splashThenLoadingThenFirstMenu() throws Exception {
        final boolean[] seen = new boolean[1];
        GameDriver.start();
        GameDriver.waitFor("menu 11", new GameDriver.Condition() {
            public boolean holds() {
                // The splash is polled in the same loop as the menu, since it lasts only until the
                // loader replaces it.
                if (GameCanvas.gameState == 3 && GameCanvas.backgroundImage != null) seen[0] = true;
                return GameCanvas.gameState == 2 && HG.menuActive;
            }
        }, 30000);
        assertTrue("splash image shown", seen[0]);
        // loadMode 1 is the first load.
        assertEquals("the loader ran the first load", 1, GameCanvas.loadThread.loadMode);
        assertEquals(100, LoadThread.loadProgress);
        // A text being there shows the loader has read the game's texts.
        assertNotNull(HG.getText(260));
    }
}
