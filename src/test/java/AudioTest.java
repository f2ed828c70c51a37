import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The joints and their loads (Audio) in a campaign level. Level 2 (index 1): a road lane over a
 * dry gap, one car; its reference bridge (make_data.py --solutions) is six wood H1 beams (type 2) along
 * the lane, columns 8-13, row 5. The tests share one game start.
 */
public class AudioTest {
    /**
     * LEVEL is the level index, so 1 is level 2. Beams are placed on row LANE.
     */
    private static final int LEVEL = 1, WOOD_H1 = 2, LANE = 5;

    private static GameCanvas game() {
        return GameCanvas.instance;
    }

    /** The level is up with its opening message closed: the player is on the board cursor. */
    private static void startOnTheBoard() throws Exception {
        GameDriver.startLevel(LEVEL, 0);
        GameDriver.waitFor("the opening message", new GameDriver.Condition() {
            // FIRE is pressed only once the opening message is up (mode 4). On this board that
            // FIRE closes the message and leaves mode 2.
            public boolean holds() { return game().actionMode == 4; }
        }, 3000);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("board cursor", 2, game().actionMode);
    }

    private static Level pieceAt(int type, int col, int row) {
        for (int i = 0; i < Level.sortedInstances.size(); i++) {
            Level l = (Level) Level.sortedInstances.elementAt(i);
            // A cell is 12 px, so column 8, row 5 is pixel (96, 60).
            if (l.typeIndex == type && l.pixelX == col * 12 && l.pixelY == row * 12) return l;
        }
        return null;
    }

    private static boolean onJoint(Level piece, int col, int row) {
        Audio joint = Audio.grid[col][row];
        // The link is checked from both sides: the joint lists the piece and the piece lists the
        // joint.
        return joint != null && joint.levels.contains(piece) && piece.nodes.contains(joint);
    }

    /**
     * A supported bridge holds: the first beam is picked from the card strip and dropped with the keys, the
     * rest go through the same calls; at GO the car loads the deck joints (the gauges show it), nothing
     * breaks, the car crosses at its speed, and the level is won: levelWon and structureHeld, the end overlay
     * (103), then the results (110).
     */
    @Test
    public void aSupportedBridgeHoldsAndTheLevelIsWon() throws Exception {
        startOnTheBoard();
        int money = game().moneyLeft;

        GameDriver.press(GameDriver.FIRE);
        assertEquals("card strip", 1, game().actionMode);
        // This stops after 8 presses, so a missing card fails the assert below instead of looping
        // forever.
        for (int i = 0; i < 8 && game().cardTypes[game().selectedCard] != WOOD_H1; i++) GameDriver.press(GameDriver.RIGHT);
        assertEquals("the wood H1 card", WOOD_H1, game().cardTypes[game().selectedCard]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("holding the piece", 3, game().actionMode);
        GameDriver.moveCursorTo(8, LANE);
        GameDriver.press(GameDriver.FIRE);
        Level first = pieceAt(WOOD_H1, 8, LANE);
        assertNotNull("the beam stands where the cursor was", first);
        // The price is read through typeData[type][8], the beam's material row.
        assertEquals("paid its price", money - Level.materials[Level.typeData[WOOD_H1][8]][0], game().moneyLeft);
        // An H1 beam dropped at column 8 hangs on the joints of columns 8 and 9.
        assertTrue("hung on its joints", onJoint(first, 8, LANE) && onJoint(first, 9, LANE));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("back on the board", 2, game().actionMode);

        GameDriver.build(new int[][] { { WOOD_H1, 9, LANE }, { WOOD_H1, 10, LANE }, { WOOD_H1, 11, LANE }, { WOOD_H1, 12, LANE },
                { WOOD_H1, 13, LANE } });
        // The beams are collected before GO. The array is final so the Condition below can read
        // it.
        final Level[] bridge = new Level[6];
        for (int i = 0; i < 6; i++) bridge[i] = pieceAt(WOOD_H1, 8 + i, LANE);
        assertTrue("within the budget", game().moneyLeft >= 0);

        GameDriver.go();
        int started = GameCanvas.frameCount;
        // This is a one-element array so the Condition can write to it. It keeps the highest
        // pendingLoad seen on any poll, because a joint is loaded only while the car is over it.
        final int[] carried = new int[1];
        GameDriver.waitFor("the end of the test", new GameDriver.Condition() {
            public boolean holds() {
                for (int i = 0; i < bridge.length; i++) {
                    for (int j = 0; j < bridge[i].nodes.size(); j++) {
                        carried[0] = Math.max(carried[0], ((Audio) bridge[i].nodes.elementAt(j)).pendingLoad);
                    }
                }
                return GameCanvas.gameState == 103;
            }
        }, 60000);
        // a countdown of about 19 frames, then 4 px a frame over the 22 columns: under 100 frames
        assertTrue("the car crossed at its speed", GameCanvas.frameCount - started < 150);
        assertTrue("the car loaded the deck joints", carried[0] > 0);
        assertTrue("won", GameCanvas.levelWon);
        assertTrue("the structure held", Audio.structureHeld);
        for (int i = 0; i < bridge.length; i++) {
            // A beam that held is still listed and is not falling.
            assertTrue("beam " + i + " still stands", Level.sortedInstances.contains(bridge[i]) && bridge[i].fallSpeed == 0);
        }
        GameDriver.waitForState(110, 10000);
    }

    /**
     * An overloaded joint breaks: with no bridge the bare road holds until the vehicles run, then the road
     * under the car passes its capacity, its pieces fall (structureHeld cleared: a break, not a drop) and the level
     * is lost.
     */
    @Test
    public void anOverloadedJointBreaksAndTheLevelIsLost() throws Exception {
        startOnTheBoard();
        final int road = Level.laneTypes[0];
        // This is the piece count before GO. Any break before the vehicles run would change it.
        final int pieces = Level.sortedInstances.size();
        GameDriver.go();
        GameDriver.waitFor("the vehicles to start", new GameDriver.Condition() {
            public boolean holds() { return Note.ready; }
        }, 10000);
        assertEquals("nothing breaks before the vehicles run", pieces, Level.sortedInstances.size());
        assertTrue(Audio.structureHeld);

        final Level[] fallen = new Level[1];
        GameDriver.waitFor("a road piece to fall", new GameDriver.Condition() {
            public boolean holds() {
                for (int i = 0; i < Level.sortedInstances.size(); i++) {
                    Level l = (Level) Level.sortedInstances.elementAt(i);
                    // Any road piece with a fall speed counts; the last one found is kept.
                    if (l.typeIndex == road && l.fallSpeed > 0) fallen[0] = l;
                }
                return fallen[0] != null;
            }
        }, 30000);
        assertFalse("an overloaded joint broke", Audio.structureHeld);
        // A broken piece keeps none of its joints.
        assertTrue("the piece left its joints", fallen[0].nodes.isEmpty());
        final int y = fallen[0].pixelY;
        GameDriver.waitFor("the piece to fall", new GameDriver.Condition() {
            // The piece counts as falling once it has dropped more than one 12 px cell or has been
            // removed.
            public boolean holds() { return fallen[0].pixelY > y + 12 || !Level.sortedInstances.contains(fallen[0]); }
        }, 3000);
        GameDriver.waitForState(103, 30000);
        assertFalse("lost", GameCanvas.levelWon);
    }

    /**
     * Demolish and undo: the demolish card (card 0) dropped on a beam's joint removes the beam and costs
     * 20; -6 on the board undoes it: the beam is back on its joints and the 20 refunded.
     */
    @Test
    public void demolishRemovesAPieceAndUndoPutsItBack() throws Exception {
        startOnTheBoard();
        GameDriver.build(new int[][] { { WOOD_H1, 8, LANE } });
        Level beam = pieceAt(WOOD_H1, 8, LANE);
        int money = game().moneyLeft;

        GameDriver.press(GameDriver.FIRE);
        assertEquals("card strip", 1, game().actionMode);
        // Card 0 is at the far left. The 8-press bound ends the loop if the selection never
        // reaches it.
        for (int i = 0; i < 8 && game().selectedCard > 0; i++) GameDriver.press(GameDriver.LEFT);
        assertEquals("the demolish card", -2, game().cardTypes[game().selectedCard]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("holding the tool", 3, game().actionMode);
        GameDriver.moveCursorTo(8, LANE);
        GameDriver.press(GameDriver.FIRE);
        assertFalse("the beam is gone", Level.sortedInstances.contains(beam));
        // The joint itself may stay, since the road still uses it; only the beam must be gone from
        // it.
        assertFalse("and off its joint", Audio.grid[8][LANE] != null && Audio.grid[8][LANE].levels.contains(beam));
        assertNotNull("the road stays", Audio.grid[8][LANE]);
        assertEquals("demolishing costs 20", money - 20, game().moneyLeft);
        assertEquals("back on the board", 2, game().actionMode);

        // On the board, LEFT_SOFT is undo.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue("undo puts the beam back", Level.sortedInstances.contains(beam));
        assertTrue("on its joints", onJoint(beam, 8, LANE) && onJoint(beam, 9, LANE));
        assertEquals("and refunds the 20", money, game().moneyLeft);
    }
}
