/**
 * Test helper: starts the game as the phone does, in MicroEmulator's headless device with an empty
 * record store, and drives it with key codes. Each test class runs in a JVM of its own (see pom.xml),
 * so the game's statics start fresh.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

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
            Thread.sleep(50);
        }
    }

    public static void waitForState(final int state, long millis) throws Exception {
        waitFor("gameState " + state, new Condition() { public boolean holds() { return GameCanvas.gameState == state; } }, millis);
    }
}
