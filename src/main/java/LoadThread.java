/**
 * Loads a screen off the calling thread: the constructor switches the canvas to screen -2 and
 * zeroes loadProgress, and run then builds the chosen screen, sets progress to 100 and shows it.
 */
public final class LoadThread extends Thread {
    public GameCanvas engine;
    public static int loadProgress = 0;
    public int loadMode = -1;

    public LoadThread(GameCanvas canvas, int mode) {
        engine = canvas;
        loadMode = mode;

        engine.changeScreen(-2);

        loadProgress = 0;
        // Mode 1 keeps the current background image and splash value.
        if (loadMode != 1) {
            GameCanvas.backgroundImage = null;
            GameCanvas.splashBackground = 0;
        }
    }

    // Laeb valitud ekraani andmed taustalõimes
    public final void run() {
        Thread.yield();
        engine.setScreen(loadMode);

        loadProgress = 100;
        Thread.yield();

        engine.changeScreen(loadMode);
    }
}
