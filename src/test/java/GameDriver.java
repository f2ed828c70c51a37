/**
 * Test helper: starts the game as the phone does, in MicroEmulator's headless device with an empty
 * record store, and drives it with key codes. Each test class runs in a JVM of its own (see pom.xml),
 * so the game's statics start fresh.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;

    public static GameCanvas start() throws Exception {
        // Headless.main keeps running while the device runs, so it gets a thread of its own; as a
        // daemon thread, it does not keep the JVM alive once the tests end.
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "HG" });
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        // The canvas only appears once the emulator has started the MIDlet, which can take up to
        // 20 s.
        waitFor("the canvas", new Condition() { public boolean holds() { return GameCanvas.instance != null; } }, 20000);
        return GameCanvas.instance;
    }

    /** Starts the game and waits until the first menu (11) is up after the splash and the loading. */
    public static GameCanvas startToMenu() throws Exception {
        GameCanvas canvas = start();
        waitFor("menu 11", new Condition() { public boolean holds() { return GameCanvas.gameState == 2 && HG.menuActive; } }, 30000);
        return canvas;
    }

    public static void press(int key) throws Exception {
        GameCanvas.instance.keyPressed(key);
        // The 250 ms hold and the 250 ms pause after release let frames see the key down and then
        // up before the next key.
        Thread.sleep(250);
        GameCanvas.instance.keyReleased(key);
        Thread.sleep(250);
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) press(key);
    }

    public interface Condition { boolean holds(); }

    /**
     * The condition is checked before the deadline, so a condition that already holds passes even
     * with 0 millis. A timeout throws AssertionError, which JUnit reports as a failure.
     */
    public static void waitFor(String what, Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    public static void waitForState(final int state, long millis) throws Exception {
        waitFor("gameState " + state, new Condition() { public boolean holds() { return GameCanvas.gameState == state; } }, millis);
    }

    public static void waitForMenu(final int id, long millis) throws Exception {
        waitFor("menu " + id, new Condition() { public boolean holds() { return HG.menuActive && HG.dialogType == id; } }, millis);
    }

    /** Waits until a level is up and playing (state 101, no menu over it). */
    public static void waitForLevel() throws Exception {
        waitFor("a level", new Condition() { public boolean holds() { return GameCanvas.gameState == 101 && !HG.menuActive; } }, 20000);
    }

    /**
     * The main menu (0). The first call starts the game and leaves the first prompt (11); the
     * game can start once per JVM, so a test class's methods share it and later calls take the
     * game back to the main menu the way GameCanvas does itself after level 30 (startLoader(5)).
     */
    public static void mainMenu() throws Exception {
        if (GameCanvas.instance == null) {
            startToMenu();
            // FIRE leaves the first prompt (11) for the main menu.
            press(FIRE);
        } else if (!(GameCanvas.gameState == 5 && HG.menuActive && HG.dialogType == 0)) {
            // A load still running (gameState -2) is allowed to finish before startLoader is
            // called again.
            waitFor("the loader", new Condition() { public boolean holds() { return GameCanvas.gameState != -2; } }, 20000);
            // paused stops the ticks, so the level is not unloaded under a running frame
            GameCanvas.paused = true;
            // 200 ms lets a frame that was running when paused was set end before the statics
            // below change.
            Thread.sleep(200);
            // Suspension, a pending resume and the whole menu stack are cleared, so the main menu
            // the loader opens is the only menu up.
            GameCanvas.isSuspended = false;
            GameCanvas.isEnabled = true;
            HG.resumePending = false;
            HG.menuStack.removeAllElements();
            HG.menuActive = false;
            GameCanvas.instance.startLoader(5);
        }
        try {
            waitFor("main menu", new Condition() { public boolean holds() { return GameCanvas.gameState == 5 && HG.menuActive && HG.dialogType == 0; } }, 20000);
        } finally {
            // Unpaused even on a timeout, so the next test does not start with the ticks stopped.
            GameCanvas.paused = false;
        }
    }

    /** Moves the selection of the open menu down to item (0 = first) and presses FIRE. */
    public static void choose(int item) throws Exception {
        // At most 40 DOWN presses, so an item the menu never reaches fails instead of looping
        // forever.
        for (int i = 0; i < 40 && HG.getMenuSelection(HG.dialogType) != item; i++) {
            press(DOWN);
        }
        if (HG.getMenuSelection(HG.dialogType) != item) throw new AssertionError("menu " + HG.dialogType + " has no item " + item);
        press(FIRE);
    }

    /** From the main menu: Play (0) or Free build (1), then the level-list item levelItem. */
    public static void startFromList(int mainItem, int levelItem) throws Exception {
        choose(mainItem);
        waitForMenu(1, 5000);
        choose(levelItem);
        waitForLevel();
    }

    /** From the main menu, starts a level the way HG's level list does; see nextLevel. */
    public static void startLevel(int level, int mode) throws Exception {
        mainMenu();
        nextLevel(level, mode);
    }

    /**
     * Starts a level as HG does (its menu closed; currentLevel, gameMode, bridgeSlot -1, then the
     * loader 101), from a menu or straight from a running level as Retry and Next do; the ticks stop
     * while the loader unloads the level under them. Waits until the level is up.
     */
    public static void nextLevel(int level, int mode) throws Exception {
        GameCanvas c = GameCanvas.instance;
        GameCanvas.paused = true;
        try {
            // 100 ms lets a frame in progress end before the level fields below change.
            Thread.sleep(100);
            HG.menuStack.removeAllElements();
            HG.menuActive = false;
            HG.interrupted = false;
            GameCanvas.isEnabled = true;
            c.currentLevel = level;
            GameCanvas.gameMode = mode;
            c.bridgeSlot = -1;
            c.startLoader(101);
            // paused stays true until progress reaches 100, so the ticks resume only on a fully
            // loaded level.
            waitFor("the loader", new Condition() {
                public boolean holds() { return GameCanvas.gameState == 101 && LoadThread.loadProgress == 100; }
            }, 20000);
        } finally {
            GameCanvas.paused = false;
        }
        // Checked after unpausing; it also needs the menu closed.
        waitForLevel();
    }

    /** Runs r on the game's frame thread (between two frames, as the game's own input runs) and waits for it. */
    public static void onGameThread(final Runnable r) throws Exception {
        // r's Throwable is caught on the game thread and rethrown on the test thread.
        final Throwable[] failed = new Throwable[1];
        final boolean[] done = new boolean[1];
        javax.microedition.lcdui.Display.getDisplay(HG.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failed[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // Waits at most 5 s, in 100 ms slices, reading done under the same lock the game
            // thread sets it under.
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) done.wait(100);
        }
        if (!done[0]) throw new AssertionError("the game thread did not run the call");
        // Errors, including AssertionErrors from build, pass through as they are, so JUnit reports
        // them as failures; other throwables are wrapped.
        if (failed[0] instanceof Error) throw (Error) failed[0];
        if (failed[0] != null) throw new RuntimeException(failed[0]);
    }

    /**
     * Places pieces, each {type, col, row} on the 12-pixel grid, through the calls that
     * GameCanvas.handleInput makes when the player drops a held piece (actionMode 3).
     */
    public static void build(final int[][] pieces) throws Exception {
        onGameThread(new Runnable() {
            public void run() {
                GameCanvas c = GameCanvas.instance;
                for (int i = 0; i < pieces.length; i++) {
                    // Grid to pixels: column 3, row 5 gives x 36, y 60.
                    int type = pieces[i][0], x = pieces[i][1] * 12, y = pieces[i][2] * 12;
                    // An illegal place fails the test instead of adding a piece the player could
                    // not place.
                    if (!Level.canPlace(type, x, y)) throw new AssertionError("cannot place " + type + " at " + pieces[i][1] + "," + pieces[i][2]);
                    c.recordAction(1);
                    Level piece = new Level(type, x, y, true);
                    piece.insertSorted();
                    // The cost is entry 0 of the material at index typeData[type][8]; a negative
                    // index costs 20.
                    c.moneyLeft -= Level.typeData[type][8] >= 0 ? Level.materials[Level.typeData[type][8]][0] : 20;
                    c.setMenuType(-1);
                    Audio.refresh();
                    piece.playPlaceSound();
                }
            }
        });
    }

    /** The board cursor's grid column and row (the point handleInput places at). */
    public static int cursorCol() {
        GameCanvas c = GameCanvas.instance;
        // The +6 (half a cell) rounds to the nearest column; for example, cursorX 30 with cameraX
        // 0 gives 36 / 12 = 3.
        return (c.cursorX + GameCanvas.cameraX + 6) / 12;
    }

    public static int cursorRow() {
        GameCanvas c = GameCanvas.instance;
        // The board's top is rowCount * 12 above baseY; that and cameraY come off cursorY before
        // the same rounding.
        return (c.cursorY - GameCanvas.cameraY - (GameCanvas.baseY - GameCanvas.rowCount * 12) + 6) / 12;
    }

    /** A short tap (held under 3 frames): an arrow moves the cursor one cell. */
    public static void tap(int key) throws Exception {
        GameCanvas.instance.keyPressed(key);
        // Unlike press, there is no wait after the release; moveCursorTo waits for the move
        // instead.
        Thread.sleep(100);
        GameCanvas.instance.keyReleased(key);
    }

    /** Taps the arrows until the board cursor is on the cell, waiting for each step to land. */
    public static void moveCursorTo(int col, int row) throws Exception {
        // At most 60 taps; the column is matched first, then the row.
        for (int i = 0; i < 60; i++) {
            final int c0 = cursorCol(), r0 = cursorRow();
            if (c0 == col && r0 == row) return;
            tap(c0 < col ? RIGHT : c0 > col ? LEFT : r0 < row ? DOWN : UP);
            try {
                waitFor("the cursor to move", new Condition() {
                    public boolean holds() { return cursorCol() != c0 || cursorRow() != r0; }
                }, 1000);
            } catch (AssertionError stillThere) {
                // a tap the frame did not see: try again
            }
        }
        throw new AssertionError("cursor stuck at " + cursorCol() + "," + cursorRow() + ", not " + col + "," + row);
    }

    /** GO: '#' asks, FIRE confirms; the vehicles start. */
    public static void go() throws Exception {
        press(POUND);
        press(FIRE);
        // Checked once, after FIRE's 250 ms wait; false means the confirm did not start the
        // vehicles.
        if (!Note.enabled) throw new AssertionError("GO did not start the test, actionMode " + GameCanvas.instance.actionMode);
    }
}
