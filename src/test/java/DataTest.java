import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The levels in /data, each loaded through the game's own loader. */
public class DataTest {
    /** Stack frames of the load and of a level frame (the emulator's own tone errors pass through GameCanvas.run only). */
    private static final String[] TRACES = { "at LoadThread.", "at GameCanvas.loadLevel", "at GameCanvas.setScreen",
            "at GameCanvas.handleCommand", "at GameCanvas.tick", "at Level.", "at Note.", "at Audio." };

    /**
     * Every level 0-31 starts as HG's level list starts it (loader 101: loadLevel, startLevel) with no
     * error printed by the loader and the frames going on: its lane runs across the map, its vehicles are
     * there, and the card strip offers pieces the player can take.
     */
    @Test
    public void everyLevelLoadsWithItsLaneVehiclesAndCards() throws Exception {
        // The first call starts the game, so it must come before System.err is replaced.
        GameDriver.mainMenu();
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Everything the game prints to System.err is kept in errors for the trace search and also
        // copied to System.out, so the test output still shows it.
        System.setErr(new PrintStream(errors, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                System.out.write(b, off, len);
            }
        });
        try {
            for (int level = 0; level <= 31; level++) {
                String at = "level " + level + ": ";
                GameDriver.nextLevel(level, 0);
                // The frame count is read after the load, and the wait asks for two more frames,
                // so at least one whole frame has run on the new level.
                final int frame = GameCanvas.animFrame;
                GameDriver.waitFor(at + "frames", new GameDriver.Condition() {
                    public boolean holds() { return GameCanvas.animFrame > frame + 1; }
                }, 3000);
                // errors keeps growing across levels, so a trace printed while an earlier level
                // loaded also fails this one.
                String printed = errors.toString();
                for (int i = 0; i < TRACES.length; i++) {
                    int k = printed.indexOf(TRACES[i]);
                    // The excerpt runs from 1500 characters before the matching frame to 300 after
                    // it, so the exception line above the stack is shown.
                    if (k >= 0) fail(at + "failed:\n" + printed.substring(Math.max(0, k - 1500), Math.min(printed.length(), k + 300)));
                }

                GameCanvas c = GameCanvas.instance;
                assertEquals(at + "the level asked for", level, c.currentLevel);
                int lane = Level.laneRows[0];
                assertTrue(at + "a lane", lane > 0 && lane < GameCanvas.rowCount - 2);
                Level[] deck = GameCanvas.lanePieces[0];
                assertTrue(at + "the lane runs from edge to edge", deck[0] != null && deck[deck.length - 1] != null);
                // Lane pieces sit on the 12-pixel grid; for example, lane row 5 puts them at
                // pixelY 60.
                assertEquals(at + "lane pieces on the lane row", lane * 12, deck[0].pixelY);
                assertTrue(at + "vehicles", Note.instances.size() > 0);
                int offered = 0;
                // Counting starts at card 2, so cards 0 and 1 are never counted as offered pieces.
                for (int i = 2; i < c.cardCount; i++) {
                    if (c.cardActions[i] == -1) offered++;
                }
                assertTrue(at + "pieces offered", offered > 0);
                assertTrue(at + "money to build with", c.moneyLeft > 0);
            }
        } finally {
            // Restored in finally so a failed level does not leave the copying stream on
            // System.err.
            System.setErr(err);
        }
    }
}
