import static org.junit.Assert.*;

import org.junit.Test;

/** Exit, the main menu's last item, closes the game (changeScreen(4), then destroyApp). Its own JVM: the game does not come back. */
public class ExitTest {
    @Test
    public void exitFromTheMainMenuClosesTheGame() throws Exception {
        GameDriver.mainMenu();
        // Item 4 of the main menu is Exit.
        GameDriver.choose(4);
        GameDriver.waitFor("the MIDlet to be destroyed", new GameDriver.Condition() {
            // After destroyApp, the emulator no longer holds HG.midlet as its current MIDlet.
            public boolean holds() { return org.microemu.MIDletBridge.getCurrentMIDlet() != HG.midlet; }
        }, 5000);
        assertEquals(4, GameCanvas.gameState);
        assertFalse(HG.menuActive);
    }
}
