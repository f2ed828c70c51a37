import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The jobs a player reaches from HG's menus. The tests share one game start (GameDriver.mainMenu);
 * main menu items: 0 Play, 1 Free build, 2 Saved bridges, 3 Options, 4 Exit (exit: ExitTest).
 */
public class MenuTest {
    private static GameCanvas game() {
        return GameCanvas.instance;
    }

    /** A new game (no level tried): Play starts the prologue, level 31, whose story leads into level 0. */
    @Test
    public void playOnANewGameStartsThePrologue() throws Exception {
        GameDriver.mainMenu();
        // Levels 0-29 are set back to 3 (untried on a first run), so tests run earlier in this
        // shared game cannot make Play open the level list.
        for (int i = 0; i < 30; i++) game().levelResults[i] = 3;
        GameDriver.choose(0);
        GameDriver.waitForLevel();
        assertEquals(31, game().currentLevel);
        assertEquals(0, GameCanvas.gameMode);
        assertEquals(-1, game().bridgeSlot);
        // The prologue's story must lead on to level 0, so returnToMenu stays false.
        assertFalse("the story pages go on to level 0, not back to the menu", HG.returnToMenu);
    }

    /**
     * Once a level has been tried, Play opens the level list (levels 0..lastOpenLevel, the prologue, level 30);
     * leaving a level comes back to the list on the same item, and UP wraps round to the last item, level 30.
     */
    @Test
    public void levelListStartsTheChosenLevelAndLevel30() throws Exception {
        GameDriver.mainMenu();
        // One level rated 4 counts as tried; lastOpenLevel 2 puts levels 0-2 in the list.
        game().levelResults[0] = 4;
        GameCanvas.lastOpenLevel = 2;
        GameDriver.startFromList(0, 1);
        assertEquals(1, game().currentLevel);
        assertEquals(0, GameCanvas.gameMode);
        assertEquals(-1, game().bridgeSlot);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(8, 3000);
        // Pause menu item 2 is Leave.
        GameDriver.choose(2);
        GameDriver.waitForMenu(1, 10000);
        assertEquals("the list keeps the level played", 1, HG.getMenuSelection(1));
        // From level 1, the first UP reaches level 0 and the second wraps round to the last item,
        // level 30.
        GameDriver.press(GameDriver.UP, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForLevel();
        assertEquals(30, game().currentLevel);
        assertEquals(0, GameCanvas.gameMode);
    }

    /** Free build lists the open levels and starts the chosen one in mode 1, the player on the board cursor. */
    @Test
    public void freeBuildStartsALevelInMode1() throws Exception {
        GameDriver.mainMenu();
        GameDriver.startFromList(1, 0);
        assertEquals(0, game().currentLevel);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals("board cursor", 2, game().actionMode);
    }

    /** The pause menu (-7) freezes the level; Resume (item 0) goes on, Leave (item 2) returns to the menus. */
    @Test
    public void pauseMenuResumesAndLeaves() throws Exception {
        GameDriver.mainMenu();
        GameDriver.startFromList(1, 0);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(8, 3000);
        assertTrue(GameCanvas.paused);
        // While paused, timerMillis must stand still for 400 ms.
        int frozen = game().timerMillis;
        Thread.sleep(400);
        assertEquals("no ticks while paused", frozen, game().timerMillis);

        GameDriver.choose(0);
        assertFalse(HG.menuActive);
        assertFalse(GameCanvas.paused);
        assertEquals(101, GameCanvas.gameState);
        Thread.sleep(400);
        assertTrue("ticks again", game().timerMillis > frozen);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(8, 3000);
        GameDriver.choose(2);
        GameDriver.waitForMenu(1, 10000);
        assertEquals(5, GameCanvas.gameState);
        assertFalse(GameCanvas.paused);
    }

    /**
     * After a lost test (GO on the unbuilt bridge: the deck breaks), menu 28 offers Retry, Replay, Save, Menu.
     * Replay opens the viewer (102) with its help pages (150) the first time; the bar's help icon opens the
     * help again (screen 37), its exit icon returns to menu 28, and Menu goes back to the level list.
     */
    @Test
    public void afterALostLevelReplayInTheViewerThenBackToTheMenu() throws Exception {
        GameDriver.mainMenu();
        GameDriver.startFromList(1, 0);
        // GO on an unbuilt bridge: the deck breaks and the level is lost; the test can take up to
        // 60 s to end.
        GameDriver.press(GameDriver.POUND);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu(28, 60000);
        assertFalse("lost", GameCanvas.levelWon);

        GameDriver.choose(1);
        GameDriver.waitForState(150, 20000);
        // Seven FIREs page through the help; after the last one, the viewer (102) is up.
        for (int page = 0; page < 7; page++) GameDriver.press(GameDriver.FIRE);
        assertEquals(102, GameCanvas.gameState);
        assertTrue("help seen, saved with the progress", game().viewerHelpSeen);
        assertEquals("viewer bar", 8, game().actionMode);

        // Two LEFTs move the viewer bar's selection onto the help icon.
        GameDriver.press(GameDriver.LEFT, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu(13, 3000);
        for (int page = 0; page < 7; page++) GameDriver.press(GameDriver.FIRE);
        assertFalse("help closed", HG.menuActive);
        assertEquals(102, GameCanvas.gameState);

        // One RIGHT from the help icon selects the exit icon.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu(28, 3000);
        // Item 3 of menu 28 is Menu.
        GameDriver.choose(3);
        GameDriver.waitForMenu(1, 10000);
        assertEquals(5, GameCanvas.gameState);
    }
}
