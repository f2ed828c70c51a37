import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class GameCanvas extends Canvas implements Runnable {
    public static Gfx game;
    public static GameCanvas instance = null;
    public static boolean running = true;
    public static boolean isPlaying = false;
    public static boolean paused = false;
    public static long frameStart;
    public static long frameDelta;
    public static int frameCount = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] colors;
    public static long lastTime = -1L;
    public static int gameState = -1;
    public int levelState = 0;
    public static byte[] buffer = new byte[20];
    public static byte[][] backTiles;
    public static int flashTimer;
    public static int levelType;
    public int listOffset = 0;
    public static int bestTime;
    public int focusIndex = -1;
    public int activeIndex = 0;

    public final void handlePause() {
        // Ignored in states 3, 1 and -2, and during the first two frames.
        if (gameState != 3 && gameState != 1 && gameState != -2) {
            if (frameCount >= 2) {
                if (isPlaying) {
                    // Flag 2 closes the menu; flag 1 or 5 without flag 2 opens it; with none of
                    // these set, the menu is closed.
                    if (Gfx.hasFlag(1) || Gfx.hasFlag(2) || Gfx.hasFlag(5)) {
                        if (Gfx.hasFlag(2)) Gfx.closeMenu();
                        else {
                            Gfx.openMenu();
                        }
                    } else {
                        Gfx.closeMenu();
                    }
                } else if (paused) {
                    if (Gfx.hasFlag(2)) {
                        Gfx.closeMenu();
                    }
                    Gfx.overlayItems.removeAllElements();
                    Gfx.setMode(8);
                    Gfx.dialogOpen = true;
                }
            }
        }
    }

    public final void run() {
        frameDelta = System.currentTimeMillis() - frameStart;

        // Keep each frame at least 80 ms long.
        if (frameDelta < 80L) {
            try {
                Thread.sleep(80L - frameDelta);
            } catch (Exception e) {
            }
            // Clamped after sleeping so later code sees the nominal 80 ms rather than the shorter
            // measured time.
            frameDelta = 80L;
        }
        frameStart = System.currentTimeMillis();

        if (running) {
            frameCount++;

            handleInput2();

            // Ticks only when neither playing nor paused, except state 4, which ticks regardless.
            if (!(isPlaying || paused) || gameState == 4) {
                tick();
            }

            Gfx.updateAll();
            long dt;
            // A gap of more than three seconds between frames means the app was suspended.
            if (0L < lastTime && !isPlaying && gameState != -2 && (dt = System.currentTimeMillis() - lastTime) > 3000L) {
                // Set before handlePause so that it takes its isPlaying branch.
                isPlaying = true;
                handlePause();
            }
            lastTime = System.currentTimeMillis();

            Thread.yield();
        }
        repaint();

        // Re-queued on every call, even when running is false, so painting continues while frame
        // work is skipped.
        Display.getDisplay(game).callSerially(this);
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    // Each object takes ten ints in objectData: slot 8 holds its kind, slot 9 its enabled flag.
    public final boolean setScreen(int type) {
        int i;
        i = Gfx.objects.length;
        while (--i >= 0) Gfx.objectData[i * 10 + 9] = 0;

        i = Gfx.objects.length;
        while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 18) Gfx.objectData[i * 10 + 9] = 1;
        i = Gfx.objects.length;
        while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 20) Gfx.objectData[i * 10 + 9] = 1;

        switch (type) {
            case 1:
                // Progress restarts at zero and rises in steps of 5 to 20 across loading.
                LoadThread.loadProgress = 0;
                LoadThread.loadProgress += 5;
                Gfx.init();
                String locale;
                // The property may be null; it is then passed to setLocale unchanged.
                if ((locale = System.getProperty("microedition.locale")) != null) {
                    locale = locale.toUpperCase();
                }
                Gfx.setLocale(locale);
                Gfx.flags[0] = true;
                Gfx.loadAssets();
                LoadThread.loadProgress += 5;
                LoadThread.loadProgress += 5;
                loadDataTable();
                Gfx.finishLoad();
                LoadThread.loadProgress += 5;

            // Case 1 has no break, so it falls through and also runs the level reset of cases 2
            // and 5.
            case 2:
            case 5:
                unloadLevel();
                // Each index is object * 10 + 9, the enabled slot; for example 1499 enables object
                // 149 and 229 enables object 22.
                Gfx.objectData[1499] = 1;
                Gfx.objectData[1509] = 1;
                Gfx.objectData[609] = 1;
                Gfx.objectData[229] = 1;
                Gfx.objectData[309] = 1;
                Gfx.objectData[449] = 1;
                Gfx.objectData[799] = 1;
                Gfx.objectData[839] = 1;
                Gfx.objectData[1009] = 1;
                Gfx.objectData[1649] = 1;
                Gfx.objectData[2039] = 1;
                Gfx.objectData[1859] = 1;
                break;

            case 101:
            case 102:
                i = Gfx.objects.length;
                while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 16) Gfx.objectData[i * 10 + 9] = 1;
                i = Gfx.objects.length;
                while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 10) Gfx.objectData[i * 10 + 9] = 1;
                i = Gfx.objects.length;
                while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 15) Gfx.objectData[i * 10 + 9] = 1;
                i = Gfx.objects.length;
                while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 17) Gfx.objectData[i * 10 + 9] = 1;
                i = Gfx.objects.length;
                while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 19) Gfx.objectData[i * 10 + 9] = 1;
                i = Gfx.objects.length;
                while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 7) Gfx.objectData[i * 10 + 9] = 1;
                i = Gfx.objects.length;
                while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 8) Gfx.objectData[i * 10 + 9] = 1;
                i = Gfx.objects.length;
                while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 9) Gfx.objectData[i * 10 + 9] = 1;
                i = Gfx.objects.length;
                while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 11) Gfx.objectData[i * 10 + 9] = 1;
                // A focusIndex of -1 means a fresh level from activeIndex; otherwise a stored
                // state is restored.
                if (this.focusIndex == -1) this.loadLevel(this.activeIndex, false);
                else this.loadState(this.focusIndex);
                // Each level type enables three further object kinds; any other value enables
                // none.
                switch (levelType) {
                    case 0:
                        i = Gfx.objects.length;
                        while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 1) Gfx.objectData[i * 10 + 9] = 1;
                        i = Gfx.objects.length;
                        while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 2) Gfx.objectData[i * 10 + 9] = 1;
                        i = Gfx.objects.length;
                        while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 12) Gfx.objectData[i * 10 + 9] = 1;
                        break;

                    case 1:
                        i = Gfx.objects.length;
                        while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 5) Gfx.objectData[i * 10 + 9] = 1;
                        i = Gfx.objects.length;
                        while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 6) Gfx.objectData[i * 10 + 9] = 1;
                        i = Gfx.objects.length;
                        while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 14) Gfx.objectData[i * 10 + 9] = 1;
                        break;

                    case 2:
                        i = Gfx.objects.length;
                        while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 3) Gfx.objectData[i * 10 + 9] = 1;
                        i = Gfx.objects.length;
                        while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 4) Gfx.objectData[i * 10 + 9] = 1;
                        i = Gfx.objects.length;
                        while (--i >= 0) if (Gfx.objectData[i * 10 + 8] == 13) Gfx.objectData[i * 10 + 9] = 1;
                        break;
                }
                break;
        }

        Thread.yield();

        // Returns false while Gfx is not ready, and notes are then not prepared.
        if (Gfx.isReady()) {
            switch (type) {
                case 101:
                case 102:
                    Note.prepareAll();
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    public static final GameCanvas getInstance() {
        return instance;
    }
}
