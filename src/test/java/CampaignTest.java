import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The campaign after a won level. Each test wins a level with its reference bridge
 * (make_data.py --solutions: wood H1 beams, type 2, along the lane, row 5, unless a test says otherwise). The
 * tests share one game start on an empty record store: every level untried (3), only level 0 open.
 */
public class CampaignTest {
    private static final int WOOD_H1 = 2, LANE = 5;

    private static GameCanvas game() {
        return GameCanvas.instance;
    }

    /** Closes the level's opening message, builds the beams on columns from..to and presses GO. */
    private static void buildAndGo(int from, int to) throws Exception {
        // For example, 8..13 gives six rows, {2, 8, 5} up to {2, 13, 5}.
        int[][] beams = new int[to - from + 1][];
        for (int col = from; col <= to; col++) beams[col - from] = new int[] { WOOD_H1, col, LANE };
        buildAndGo(beams);
    }

    private static void buildAndGo(int[][] pieces) throws Exception {
        GameDriver.waitFor("the opening message", new GameDriver.Condition() {
            public boolean holds() { return game().actionMode == 4; }
        }, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.build(pieces);
        GameDriver.go();
    }

    /**
     * Level 2 (index 1; levels 0 and 1 open) won with its reference bridge, which costs its target and is
     * built within its time. FIRE skips the end overlay; on the results screen (110) FIRE stops the count and FIRE commits: the best
     * rating (0) goes into levelResults, one more level opens (lastOpenLevel 2, two unbeaten levels open) and both
     * are saved in record 1. The first level beaten is an achievement (menu 32, remembered in achievements);
     * its OK leads to menu 28, whose Next starts level 3 (index 2) in the campaign.
     */
    @Test
    public void resultsCommitTheRatingAndNextStartsTheNextLevel() throws Exception {
        GameDriver.mainMenu();
        // This opens level index 1 without beating level 0.
        GameCanvas.lastOpenLevel = 1;
        GameDriver.startLevel(1, 0);
        buildAndGo(8, 13);
        GameDriver.waitForState(103, 60000);
        // the end overlay's camera sweeps the level and turns at both edges
        GameDriver.waitFor("the sweep at the right edge", new GameDriver.Condition() {
            public boolean holds() { return GameCanvas.cameraX == GameCanvas.cameraMaxX; }
        }, 3000);
        GameDriver.waitFor("the sweep at the left edge", new GameDriver.Condition() {
            public boolean holds() { return GameCanvas.cameraX == GameCanvas.cameraMinX; }
        }, 3000);
        GameDriver.waitFor("the sweep to turn", new GameDriver.Condition() {
            public boolean holds() { return GameCanvas.cameraX > GameCanvas.cameraMinX; }
        }, 500);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(110, 3000);
        assertTrue("won", GameCanvas.levelWon);
        // 3 means untried.
        assertEquals("not rated yet", 3, game().levelResults[1]);

        // The first FIRE stops the count and the second commits. If the count has already ended,
        // one FIRE is enough.
        for (int i = 0; i < 2 && !HG.menuActive; i++) GameDriver.press(GameDriver.FIRE);
        assertTrue("committed after at most two FIREs", HG.menuActive);
        assertEquals("best rating", 0, game().levelResults[1]);
        assertEquals("level 3 opens", 2, GameCanvas.lastOpenLevel);
        // Record 1 starts with a 4-byte int. After skipping 8 + 8 + 7 * 4 + 1 = 45 bytes, the
        // rating is the byte at offset 49.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(HG.readRecord(1)));
        assertEquals("record 1: loadCount", 2, saved.readInt());
        saved.skipBytes(8 + 8 + 7 * 4 + 1);
        assertEquals("record 1: the rating", 0, saved.readByte());

        assertEquals("achievement: the first level beaten", 32, HG.dialogType);
        // Bit 0x1 is the first level beaten. newAchievements holds the bits not yet reported and
        // is cleared once its OK is pressed.
        assertTrue((game().newAchievements & 0x1) != 0);
        assertTrue("remembered", (game().achievements & 0x1) != 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu(28, 3000);
        assertEquals("reported once", 0, game().newAchievements);

        // Entry 1 of menu 28 is Next.
        GameDriver.choose(1);
        GameDriver.waitForLevel();
        assertEquals("Next: the next level", 2, game().currentLevel);
        assertEquals(0, GameCanvas.gameMode);
        assertEquals("a fresh level", -1, game().bridgeSlot);
    }

    /**
     * The last level (index 29) won again once the campaign is done (every level beaten, every achievement
     * reported): its results commit leads to the main menu, as no level comes after it. Its reference bridge
     * is eight steel posts (V2 x4, V1, then a pier in the water or a footing on dry ground) under the rail.
     */
    @Test
    public void theLastLevelWonLeadsToTheMainMenu() throws Exception {
        GameDriver.mainMenu();
        // Rating 0 on every level marks the campaign as done. Setting all 31 achievement bits
        // leaves none to report.
        for (int i = 0; i < 30; i++) game().levelResults[i] = 0;
        GameCanvas.lastOpenLevel = 29;
        game().achievements = 0x7FFFFFFF;
        GameDriver.startLevel(29, 0);
        int[] cols = { 10, 13, 16, 19, 24, 27, 30, 33 };
        // Each post is six pieces: type 11 on rows 5, 7, 9 and 11, type 10 on row 13, and a base
        // on row 14. The first four columns take type 15 as the base and the rest type 14.
        int[][] posts = new int[cols.length * 6][];
        for (int i = 0; i < cols.length; i++) {
            for (int r = 0; r < 4; r++) posts[i * 6 + r] = new int[] { 11, cols[i], 5 + 2 * r };
            posts[i * 6 + 4] = new int[] { 10, cols[i], 13 };
            posts[i * 6 + 5] = new int[] { i < 4 ? 15 : 14, cols[i], 14 };
        }
        try {
            buildAndGo(posts);
            GameDriver.waitForState(103, 60000);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitForState(110, 3000);
            assertTrue("won", GameCanvas.levelWon);
            // This repeats the two FIREs of the results screen, stopping once the state leaves
            // 110.
            for (int i = 0; i < 2 && GameCanvas.gameState == 110; i++) GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("the main menu", new GameDriver.Condition() {
                // State 5 with an active menu of dialog type 0 is the main menu.
                public boolean holds() { return GameCanvas.gameState == 5 && HG.menuActive && HG.dialogType == 0; }
            }, 10000);
            assertEquals("no new achievement", 0, game().newAchievements);
        } finally {
            // the other tests start from an empty record store
            for (int i = 0; i < 30; i++) game().levelResults[i] = 3;
            // This restores the empty-store state that the other tests rely on.
            GameCanvas.lastOpenLevel = 0;
            game().achievements = 0;
        }
    }

    /**
     * A new game's prologue (level 31, HG.returnToMenu false) won: the end overlay leads to the story pages
     * 120-123, FIRE steps through them, and the last one starts level 0 in the campaign with its opening
     * message.
     */
    @Test
    public void theWonPrologueLeadsThroughTheStoryIntoLevel0() throws Exception {
        GameDriver.mainMenu();
        // false marks the level as a new game's prologue, so a win leads into the story instead of
        // back to the menu.
        HG.returnToMenu = false;
        GameDriver.startLevel(31, 0);
        buildAndGo(8, 11);
        GameDriver.waitForState(120, 60000);
        assertTrue("won", GameCanvas.levelWon);
        assertEquals("a story page", 4, game().actionMode);
        // Each FIRE turns one page, from 121 to 123.
        for (int page = 121; page <= 123; page++) {
            GameDriver.press(GameDriver.FIRE);
            assertEquals(page, GameCanvas.gameState);
        }
        // FIRE on the last page starts level 0.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForLevel();
        assertEquals("level 0", 0, game().currentLevel);
        assertEquals("campaign", 0, GameCanvas.gameMode);
        GameDriver.waitFor("its opening message", new GameDriver.Condition() {
            public boolean holds() { return game().actionMode == 4; }
        }, 3000);
    }
}
