/**
 * Test helper: starts the game as the phone does, in MicroEmulator's headless device with an empty
 * record store, and drives it with key codes. Each test class runs in a JVM of its own (see pom.xml),
 * so the game's statics start fresh.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;

    public static GameCanvas start() throws Exception {
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "HG" });
            }
        };
        emulator.setDaemon(true);
        emulator.start();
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
        Thread.sleep(250);
        GameCanvas.instance.keyReleased(key);
        Thread.sleep(250);
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) press(key);
    }

    public interface Condition { boolean holds(); }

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
            press(FIRE);
        } else if (!(GameCanvas.gameState == 5 && HG.menuActive && HG.dialogType == 0)) {
            waitFor("the loader", new Condition() { public boolean holds() { return GameCanvas.gameState != -2; } }, 20000);
            // paused stops the ticks, so the level is not unloaded under a running frame
            GameCanvas.paused = true;
            Thread.sleep(200);
            GameCanvas.isPlaying = false;
            GameCanvas.isEnabled = true;
            HG.resumePending = false;
            HG.menuStack.removeAllElements();
            HG.menuActive = false;
            GameCanvas.instance.startLoader(5);
        }
        try {
            waitFor("main menu", new Condition() { public boolean holds() { return GameCanvas.gameState == 5 && HG.menuActive && HG.dialogType == 0; } }, 20000);
        } finally {
            GameCanvas.paused = false;
        }
    }

    /** Moves the selection of the open menu down to item (0 = first) and presses FIRE. */
    public static void choose(int item) throws Exception {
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
}
