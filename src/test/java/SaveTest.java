import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each record kind saved and loaded back through the game's own methods: 1 progress, 2 the
 * bridge at GO (Retry), 4-8 the player's slots (pause menu Save, Saved bridges), 3 the options; and the
 * first run on the emulator's empty record store. The tests share one game start.
 */
public class SaveTest {
    private static byte[] firstStates;
    private static int firstLoadCount;
    private static byte[] firstProgress;
    private static boolean[] firstSlots = new boolean[9];
    private static byte[] firstOptions;
    private static boolean[] firstFlags = new boolean[7];

    /** The state as the first run left it, before any test plays or saves. */
    @BeforeClass
    public static void startOnAnEmptyStore() throws Exception {
        GameDriver.mainMenu();
        // Cloned so later tests that change levelResults or flags do not change the snapshot.
        firstStates = (byte[]) GameCanvas.instance.levelResults.clone();
        firstLoadCount = GameCanvas.lastOpenLevel;
        firstProgress = HG.readRecord(1);
        for (int id = 2; id <= 8; id++) firstSlots[id] = HG.hasSlot(id);
        firstOptions = HG.readRecord(3);
        firstFlags = (boolean[]) HG.flags.clone();
    }

    private static GameCanvas game() {
        return GameCanvas.instance;
    }

    /**
     * A big-endian int from the last four bytes; for example, 00 00 07 D0 gives 2000.
     */
    private static int lastInt(byte[] record) {
        int n = record.length;
        return (record[n - 4] & 0xFF) << 24 | (record[n - 3] & 0xFF) << 16 | (record[n - 2] & 0xFF) << 8 | (record[n - 1] & 0xFF);
    }

    /** First run: every level untried (3), only level 0 open, the defaults stored as record 1, no bridges, options on. */
    @Test
    public void firstRunOnAnEmptyStoreStoresTheDefaults() throws Exception {
        for (int i = 0; i < 30; i++) assertEquals("cellStates[" + i + "]", 3, firstStates[i]);
        assertEquals(0, firstLoadCount);
        assertNotNull("defaults written as record 1", firstProgress);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(firstProgress));
        assertEquals("stored loadCount", 0, in.readInt());
        // Skips 44 bytes (two 8-byte and seven 4-byte values) to reach the 30 level bytes.
        in.skipBytes(8 + 8 + 7 * 4);
        for (int i = 0; i < 30; i++) assertEquals("stored cellStates[" + i + "]", 3, in.readByte());
        for (int id = 2; id <= 8; id++) assertFalse("record " + id, firstSlots[id]);
        // A null record and an empty one both count as no options record.
        assertTrue("no options record", firstOptions == null || firstOptions.length == 0);
        assertTrue("music", firstFlags[1]);
        assertTrue("effects", firstFlags[2]);
        assertTrue("tips", firstFlags[6]);
    }

    /** Record 1: ratings, open levels, beaten and unlocked masks, achievements, slot levels and the viewer-help flag. */
    @Test
    public void progressIsSavedAndLoadedBack() throws Exception {
        GameDriver.mainMenu();
        GameCanvas c = game();
        // 0, 2 and 4 differ from the untried 3; level 3 is left at 3 to show that untouched
        // entries load unchanged.
        c.levelResults[0] = 0;
        c.levelResults[1] = 2;
        c.levelResults[2] = 4;
        GameCanvas.lastOpenLevel = 3;
        GameCanvas.beatenLevels = 0x3L;
        GameCanvas.unlockedGroups = 0x6L;
        c.achievements = 0x401;
        c.slotLevels[4] = 9;
        c.viewerHelpSeen = true;
        // saveData must add exactly one to saveCount.
        int saves = HG.saveCount;
        c.saveData();
        assertEquals(saves + 1, HG.saveCount);

        // Every field is set to a different value before loadData, so each assert sees a loaded
        // value, not one left in memory.
        c.levelResults[0] = c.levelResults[1] = c.levelResults[2] = 3;
        GameCanvas.lastOpenLevel = 0;
        GameCanvas.beatenLevels = 0;
        GameCanvas.unlockedGroups = 0;
        c.achievements = 0;
        c.slotLevels[4] = 0;
        c.viewerHelpSeen = false;
        c.loadData();
        assertEquals(0, c.levelResults[0]);
        assertEquals(2, c.levelResults[1]);
        assertEquals(4, c.levelResults[2]);
        assertEquals(3, c.levelResults[3]);
        assertEquals(3, GameCanvas.lastOpenLevel);
        assertEquals(0x3L, GameCanvas.beatenLevels);
        assertEquals(0x6L, GameCanvas.unlockedGroups);
        assertEquals(0x401, c.achievements);
        assertEquals(9, c.slotLevels[4]);
        assertTrue(c.viewerHelpSeen);
    }

    /**
     * Record 2 (two levels open): GO stores the bridge with its level and build time; the test breaks the
     * deck (pieces drop out), and Retry on the lost level loads the bridge back as it stood at GO.
     */
    @Test
    public void bridgeSavedAtGoIsLoadedBackByRetry() throws Exception {
        GameDriver.mainMenu();
        // The list holds levels 0..lastOpenLevel, so at least 1 makes item 1 level 1.
        GameCanvas.lastOpenLevel = Math.max(GameCanvas.lastOpenLevel, 1);
        GameDriver.startFromList(1, 1);
        // 2.5 s of build time, so the stored time must be at least 2000 ms.
        Thread.sleep(2500);
        GameDriver.press(GameDriver.POUND);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("GO", Note.enabled);
        byte[] atGo = HG.readRecord(2);
        assertNotNull("record 2 written at GO", atGo);
        // Bytes 8-11 of record 2 hold the level as an int.
        assertEquals("its level", 1, new DataInputStream(new ByteArrayInputStream(atGo, 8, 4)).readInt());
        assertTrue("build time stored: " + lastInt(atGo), lastInt(atGo) >= 2000);

        // Pieces are counted once cameraMode leaves 0, so the count is taken with the deck laid.
        GameDriver.waitFor("the deck to be laid", new GameDriver.Condition() {
            public boolean holds() { return GameCanvas.cameraMode != 0; }
        }, 10000);
        int pieces = Level.sortedInstances.size();
        GameDriver.waitForMenu(28, 60000);
        assertTrue("the unbuilt deck broke", Level.sortedInstances.size() < pieces);

        GameDriver.choose(0);
        GameDriver.waitForLevel();
        assertEquals(1, game().currentLevel);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals("back on the board", 2, game().actionMode);
        // Retry must bring back the piece count from GO.
        assertEquals("the bridge as at GO", pieces, Level.sortedInstances.size());
    }

    /**
     * Records 4-8 (two levels open): the pause menu's Save stores the bridge in slot 1 (record 4) with its level; after another
     * level is played, Saved bridges > slot 1 > Build loads it back.
     */
    @Test
    public void bridgeSavedToASlotLoadsBackFromSavedBridges() throws Exception {
        GameDriver.mainMenu();
        GameCanvas.lastOpenLevel = Math.max(GameCanvas.lastOpenLevel, 1);
        GameDriver.startFromList(1, 1);
        // 2 s of building, checked against 1500 ms to leave slack.
        Thread.sleep(2000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(8, 3000);
        GameDriver.choose(1);
        GameDriver.waitForMenu(5, 3000);
        GameDriver.choose(0);
        GameDriver.waitForMenu(8, 3000);
        assertTrue("record 4 written", HG.hasSlot(4));
        // slotLevels is indexed from 0 for slot 1, and levels from 0, so 1 is the second level.
        assertEquals("slot 1 holds level 2", 1, game().slotLevels[0]);
        byte[] saved = HG.readRecord(4);
        int buildTime = lastInt(saved);
        assertTrue("build time stored: " + buildTime, buildTime >= 1500);

        // Leave, play level 0 so the current level differs from the saved one, leave again, then
        // RIGHT_SOFT from the list back to the main menu.
        GameDriver.choose(2);
        GameDriver.waitForMenu(1, 10000);
        GameDriver.choose(0);
        GameDriver.waitForLevel();
        assertEquals(0, game().currentLevel);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(8, 3000);
        GameDriver.choose(2);
        GameDriver.waitForMenu(1, 10000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(0, 3000);

        // Main menu item 2 is Saved bridges (menu 3), then slot 1 opens menu 4, whose first item
        // is Build.
        GameDriver.choose(2);
        GameDriver.waitForMenu(3, 3000);
        GameDriver.choose(0);
        GameDriver.waitForMenu(4, 3000);
        GameDriver.choose(0);
        GameDriver.waitForLevel();
        assertEquals("the saved level", 1, game().currentLevel);
        assertEquals(0, GameCanvas.gameMode);
        assertEquals("on the board", 2, game().actionMode);
        // The timer goes on from the saved build time, so it is at least the stored value.
        assertTrue("build time loaded: " + game().timerMillis, game().timerMillis >= buildTime);
    }

    /** Record 3: Options toggles music, effects and tips; the start-up load (finishLoad) reads them back. */
    @Test
    public void optionsAreStoredAndReadBackAtStart() throws Exception {
        GameDriver.mainMenu();
        GameDriver.choose(3);
        GameDriver.waitForMenu(2, 3000);
        GameDriver.choose(0);
        assertFalse("music off", HG.isSettingOn(1));
        GameDriver.choose(1);
        assertFalse("effects off", HG.isSettingOn(2));
        GameDriver.choose(2);
        assertFalse("tips off", HG.isSettingOn(6));
        assertEquals("still in Options", 2, HG.dialogType);
        // Choosing effects again switches it back on; Options stays open.
        GameDriver.choose(1);
        assertTrue("effects on again", HG.isSettingOn(2));

        // finishLoad reads record 3; the values must match the last toggles in Options.
        HG.finishLoad();
        assertFalse(HG.isSettingOn(1));
        assertTrue(HG.isSettingOn(2));
        assertFalse(HG.isSettingOn(6));

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(0, 3000);
    }
}
