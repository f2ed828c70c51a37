import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static HG game;
    public static GameCanvas instance = null;
    public static boolean running = true;
    public static boolean isPlaying = false;
    public static boolean paused = false;
    public static boolean isEnabled = true;
    public static int frameCount = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] colors;
    public static Font[] fonts;
    public static Image backgroundImage = null;
    public static int frameDelay = 0;
    public static int offsetX = 0;
    public static LoadThread currentScreen;
    public static long lastTime = -1L;
    public static int gameState = -1;
    public int tick = 0;
    public static byte[] groupState = new byte[groupCount];
    public static byte[] keyState = new byte[20];
    public static int keyMode;
    public static int cursorX;
    public static int cursorY;
    public static int dialogOpen;
    public static int counter;
    public static int focusIndex2;
    private boolean dirty = false;
    private boolean hovering = false;
    public static byte[][] mapFlags;
    public static Level[][] levelObjects;
    public static short backTileset;
    public static short cursorY2;
    public static int rowCount;
    public static int levelType;
    public static int columnCount;
    public int lastMode = 0;
    public boolean dirty3 = false;
    public int delayTimer = 0;
    public int actionMode = 0;
    public int hintIndex = 0;
    public int hoverTarget = -1;
    public short focusId = 0;
    public short hoverItem = 0;
    public short animPhaseY = 0;
    public int[] itemYs;
    public short pendingScreen = -1;
    public static int baseY;
    public int pendingCount = 0;
    public byte[][] dialogLines = null;
    public int[] lineWidths = new int[20];
    public int hintId = 0;
    public int focusIndex = -1;
    public static byte[] animTypes;
    public static byte[] soundQueue;
    public static short[][] soundData;
    public static short[] soundLengths;
    public static byte[] soundFlags;
    public static int soundCount;
    public short[] bulletX = new short[5];
    public short[] bulletY = new short[5];
    public short[] bulletDir = new short[5];
    public short shieldHp;
    public short shieldTimer;
    public short[] enemyX = new short[3];
    public short[] enemyY = new short[3];
    public int elapsedMs = 0;
    public int bonusMs = 0;
    public int counterC = 0;
    public int counterD = 0;
    public int counterB = 0;
    public int activeLeft = 0;
    public int activeRight = 0;
    public int activeIndex = 0;
    public static boolean allowSave;
    public static boolean debugMode;
    public int coins = 0;
    public int checkpointX = 0;
    public byte[] cellStates = new byte[30];
    public byte[] cellCounts = new byte[5];
    public int cellCursor = 0;
    public int cellCapacity = 0;
    public static int saveSlot;
    public static int saveVersion;
    public static int saveFlags;
    public static int saveChecksum;
    public int saveOffset = 0;
    public int hasBonus = 0;
    public static int loadCount;
    public static long animTimer;
    public static long lastSaveTime;
    public static int clock;
    public static int animFrame;
    public boolean levelLoaded = false;
    public static int gameMode;

    // Queues a sound sprite on a map cell; if the column already holds one, that one is cleared instead
    public static final void spawnSound(int n, int y, int x) {
        if (n <= -1) {
            return;
        }
        // Shares its lock with drawSounds, so the paint thread never sees a half-filled entry.
        synchronized (soundQueue) {
            // A column holds at most one entry. Tapping an occupied column clears it rather than
            // adding a second one.
            if (!removeSound(y)) {
                soundQueue[soundCount] = (byte) n;
                soundLengths[soundCount] = (short) y;
                soundFlags[soundCount] = (byte) x;
                // Sprite sets are created once per slot and reused after the slot is cleared.
                if (soundData[soundCount] == null) {
                    soundData[soundCount] = HG.createSpriteSet(-1);
                }
                HG.setFrame(soundData[soundCount], 0x57 + n);
                addSprite(0x06, y * 12, baseY - rowCount * 12 + Level.blockedColumns[x] * 12 + HG.frameSizes[HG.frameTable[0x57 + n][0] * 10 + 0x07]);
                HG.playSfx(0x16);
                // The queue is a ring. Once it is full, the next spawn overwrites the oldest slot,
                // even if that slot is still active.
                soundCount = (soundCount + 1) % soundQueue.length;
            }
        }
    }

    public static final boolean removeSound(int y) {
        boolean found = false;
        // Clears every entry on that column, playing the effect once for each match.
        for (int i = 0; i < soundQueue.length; i++) {
            if (soundQueue[i] != -1 && soundLengths[i] == y) {
                addSprite(0x06, y * 12, baseY - rowCount * 12 + Level.blockedColumns[soundFlags[i]] * 12 + HG.frameSizes[HG.frameTable[0x57 + soundQueue[i]][0] * 10 + 0x07]);
                HG.playSfx(0x16);
                soundQueue[i] = -1;
                found = true;
            }
        }
        return found;
    }

    public static final void stopAllSounds() {
        for (int i = 0; i < soundQueue.length; i++) {
            if (soundQueue[i] != -1) {
                addSprite(0x06, soundLengths[i] * 12, baseY - rowCount * 12 + Level.blockedColumns[soundFlags[i]] * 12 + HG.frameSizes[HG.frameTable[0x57 + soundQueue[i]][0] * 10 + 0x07]);
                soundQueue[i] = -1;
                HG.playSfx(0x16);
            }
        }
    }

    public final void updateSounds() {
        if (keyMode == 0x04 || keyMode == 0x02) {
            stopAllSounds();
            return;
        } else if (actionMode == 0x03 && (hoverTarget == -2 || hoverTarget == -3)) {
            stopAllSounds();
            return;
        } else if (actionMode == 0x06) {
            stopAllSounds();
            return;
        }
        if (Note.enabled) {
            stopAllSounds();
            return;
        }
        for (int i = 0; i < soundQueue.length; i++) {
            if (soundQueue[i] != -1) {
                // Active sprites animate on every call. A new spawn is tried only on every 70th
                // animFrame.
                HG.tickSprite(soundData[i]);
            }
        }
        if ((animFrame % 70) != 0) {
            return;
        }

        int b = HG.randomInt(mapFlags.length, false);
        int ly = HG.randomInt(columnCount, false);
        // A spawn needs a level object at the chosen spot and a value of -1 at row rowCount -
        // blockedColumns[ly] - 2 of that map column. Otherwise this tick is skipped.
        if (levelObjects[ly][b] == null || mapFlags[b][rowCount - Level.blockedColumns[ly] - 2] != -1) {
            return;
        }

        // The arguments are the map column b and the column index ly, in that order.
        spawnSound(HG.randomInt(5, false), b, ly);
    }

    public final void drawSounds(Graphics g) {
        synchronized (soundQueue) {
            for (int i = 0; i < soundQueue.length; i++) {
                if (soundQueue[i] != -1) {
                    HG.drawSprite(g, soundData[i], soundLengths[i] * 12, baseY - rowCount * 12 + Level.blockedColumns[soundFlags[i]] * 12);
                }
            }
        }
    }

    /**
     * bulletX holds the frame index, with -1 for a free slot. bulletY and bulletDir are the
     * horizontal and vertical offsets inside the area, so dx moves bulletY.
     */
    public final void moveBullets(int dx, int dy) {
        for (int i = 0; i < 0x05; i++) {
            if (bulletX[i] != -1) {
                bulletY[i] += dx;
                bulletDir[i] += dy;

                // Entry 4 of a frame's 10-value record is used as its width. A bullet is freed
                // once it is fully past the left edge or beyond the area width shieldHp.
                if (bulletY[i] < -HG.frameSizes[bulletX[i] * 10 + 4]) {
                    bulletX[i] = -1;
                } else if (bulletY[i] > shieldHp) {
                    bulletX[i] = -1;
                }
            }
        }
    }

    public final void drawBullets(Graphics g, int startX, int startY) {
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        // Clips to the area so bullets entering from an edge are cut off. The caller's clip is
        // restored afterwards.
        g.setClip(startX, startY, shieldHp, shieldTimer);
        for (int i = 0; i < 0x05; ++i) {
            if (bulletX[i] != -1) {
                HG.drawSpriteFrame(g, bulletY[i] + startX, bulletDir[i] + startY, bulletX[i], 0);
            }
        }
        g.setClip(x, y, w, h);
    }

    public final void spawnBullets() {
        for (int i = 0; i < 0x05; i++) {
            if (bulletX[i] == -1) {
                bulletX[i] = (short) (170 + HG.randomInt(0x05, false));
                // A refilled bullet starts either just off the left edge or at the right edge.
                bulletY[i] = (short) (HG.randomFlag(false) ? -HG.frameSizes[bulletX[i] * 10 + 4] : (int) shieldHp);
                bulletDir[i] = (short) HG.randomRange(-HG.frameSizes[bulletX[i] * 10 + 5], shieldTimer, false);
            }
        }
    }

    public final void setBulletArea(int _width, int _height) {
        // Bullets are re-scattered only when the size really changes, so repeated calls keep their
        // positions.
        if (shieldHp == _width && shieldTimer == _height) {
            return;
        }
        shieldHp = (short) _width;
        shieldTimer = (short) _height;
        for (int i = 0; i < 0x05; i++) {
            bulletX[i] = (short) (170 + HG.randomInt(0x05, false));
            // Unlike spawnBullets, this spreads every bullet across the whole area at once.
            bulletY[i] = (short) (HG.randomRange(-HG.frameSizes[bulletX[i] * 10 + 4], shieldHp, false));
            bulletDir[i] = (short) (HG.randomRange(0, shieldTimer - HG.frameSizes[bulletX[i] * 10 + 5], false));
        }
    }

    public final void drawEnemies(Graphics g) {
        for (int i = 0; i < 0x03; ++i) {
            // Parallax: x moves by 150% of cursorX and y by half of cursorY. For example, cursorX
            // 20 shifts x by 30.
            HG.drawSpriteFrame(g, enemyY[i] - cursorX * 0x96 / 100, baseY + cursorY / 0x02, enemyX[i], 0);
        }
    }

    public final void layoutEnemies(int width) {
        int rng = HG.nextRandom(true);
        for (int i = 0; i < 0x03; i++) {
            switch (levelType) {
                case 0:
                    // Math.abs is needed because the random value can be negative and % keeps its
                    // sign. For other levelType values, enemyX is left unchanged.
                    enemyX[i] = (short) (106 + Math.abs((rng + i) % 0x04));
                    break;

                case 1:
                    enemyX[i] = (short) (124 + Math.abs((rng + i) % 0x03));
                    break;

                case 2:
                    enemyX[i] = (short) (114 + Math.abs((rng + i) % 0x03));
                    break;
            }

            // Each enemy is placed in its own third of the width. With width 360, the ranges are
            // 0–120, 120–240 and 240–360.
            enemyY[i] = (short) (HG.randomRange(i * width / 0x03, (i + 1) * width / 0x03, true));
        }
    }

    /**
     * Slots are marked empty with -1, while their sprite sets are kept for reuse.
     */
    private final void clearSounds() {
        for (int i = 0; i < animTypes.length; i++) {
            animTypes[i] = 0;
        }
        for (int i = 0; i < soundQueue.length; i++) {
            soundQueue[i] = -1;
        }
    }

    public final void resetCounters() {
        counterC = 0;
        counterD = 0;
        counterB = 0;
        bonusMs = 0;
        allowSave = false;
    }

    public final void startLevel() {
        // focusIndex -1 starts from scratch, with the timer cleared and coins taken from
        // checkpointX. Otherwise the current coins carry over into activeLeft.
        if (focusIndex == -1) {
            elapsedMs = 0;
            coins = checkpointX;
            activeLeft = 0;
        } else {
            activeLeft = coins;
        }
        Audio.musicOn = true;
        counterC = 0;
        counterD = 0;
        counterB = 0;
        bonusMs = 0;
        activeRight = -1;
        reset();
        clearSounds();
        initView();
        if (dialogLines != null) {
            if (focusIndex != -1 || gameMode == 1) {
                clearSlots(lineWidths, -0x01);
            } else {
                clearSlots(lineWidths, 0);
                runScript(lineWidths);
            }
        }
        setMenuType(1);
        if (focusIndex != -1 || gameMode == 1) {
            setState(2);
        }
        focusId = -1;
        hoverItem = -1;
        // Tiles are 12 pixels, so this is 1.5 times the map width. For example, 20 columns give
        // 360.
        layoutEnemies(mapFlags.length * 12 * 3 / 2);
        resetKeys();
        clearGroupState();
    }

    public final void enterStage() {
        reset();
        int temp = Math.min(screenHeight, rowCount * 12);
        // Centers the map vertically, with baseY as its bottom pixel row. For example, a height of
        // 320 and 20 rows give 240 map pixels and baseY 279. A taller map pins baseY to
        // screenHeight - 1.
        baseY = screenHeight - ((screenHeight - temp) >> 1) - 0x01;
        clearSounds();
        initView();
        keyMode = 5;
        lastMode = 2;
        setMenuType(2);
        setState(8);
        layoutEnemies(mapFlags.length * 12 * 3 / 2);
        Audio.stopMusic();
        resetKeys();
        clearGroupState();
    }

    private final void advanceElapsed() {
        if (keyMode == 0) {
            // Adds 80 per call, and only while keyMode is 0.
            elapsedMs += 80;
        }
    }

    /**
     * Reads fields in exactly the order saveData writes them; any change to one must be mirrored
     * in the other. hasBonus is not stored. If the stream holds 4-byte ints and 8-byte longs, the
     * record is 84 bytes: 48 for the numeric fields, then 30, 5 and 1 byte.
     */
    public final void loadData() {
        try {
            if (HG.hasSlot(1)) {
                HG.openSlot(1);
                loadCount = HG.inStream.readInt();
                animTimer = HG.inStream.readLong();
                lastSaveTime = HG.inStream.readLong();
                saveOffset = HG.inStream.readInt();
                cellCursor = HG.inStream.readInt();
                cellCapacity = HG.inStream.readInt();
                saveSlot = HG.inStream.readInt();
                saveVersion = HG.inStream.readInt();
                saveFlags = HG.inStream.readInt();
                saveChecksum = HG.inStream.readInt();
                for (int i = 0; i < cellStates.length; i++) {
                    cellStates[i] = HG.inStream.readByte();
                }
                for (int i = 0; i < cellCounts.length; i++) {
                    cellCounts[i] = HG.inStream.readByte();
                }
                dirty3 = HG.inStream.readByte() == 1;
                HG.readCache = null;
                HG.writeStream = null;
                HG.tempData = null;
                HG.inStream = null;
            } else {
                for (int i = 0; i < cellStates.length; i++) {
                    // State 3 is the starting state for every cell in a fresh record.
                    cellStates[i] = 3;
                }
                saveOffset = 0;
                hasBonus = 0;
                cellCursor = 0;
                cellCapacity = 0;
                saveSlot = 0;
                saveVersion = 0;
                saveFlags = 0;
                saveChecksum = 0;
                HG.saveCount = 0;
                // first run: store the defaults
                saveData();
            }
        } catch (Exception e) {
        }
    }

    public final void saveData() {
        // Nothing is written while activeIndex is above 30.
        if (activeIndex > 30) {
            return;
        }
        try {
            HG.openWrite();
            HG.writeStream.writeInt(loadCount);
            HG.writeStream.writeLong(animTimer);
            HG.writeStream.writeLong(lastSaveTime);
            HG.writeStream.writeInt(saveOffset);
            HG.writeStream.writeInt(cellCursor);
            HG.writeStream.writeInt(cellCapacity);
            HG.writeStream.writeInt(saveSlot);
            HG.writeStream.writeInt(saveVersion);
            HG.writeStream.writeInt(saveFlags);
            HG.writeStream.writeInt(saveChecksum);
            for (int i = 0; i < cellStates.length; i++) {
                HG.writeStream.writeByte(cellStates[i]);
            }
            for (int i = 0; i < cellCounts.length; i++) {
                HG.writeStream.writeByte(cellCounts[i]);
            }
            if (dirty3) {
                HG.writeStream.writeByte(1);
            } else {
                HG.writeStream.writeByte(0);
            }
            HG.commitSlot(1);
            HG.readCache = null;
            HG.writeStream = null;
            HG.tempData = null;
            HG.inStream = null;
        } catch (Exception e) {
        }
    }

    // With -1 only reports whether new entries would be unlocked; otherwise marks achi and unlocks them
    public static final boolean markUnlocked(int achi) {
        if (achi == -1) {
            long bitSet = lastSaveTime;
            for (int i = 0; i < Level.typeData.length; i++) {
                if (((Level.typeData[i][0] & 0x400) != 0)) {
                    // The cast to long is needed. An int shift would wrap every 32 bits, so index
                    // 40 would land on bit 8. For a long, only the low 6 bits of the shift count
                    // are used, so values above 63 wrap.
                    bitSet |= (((long) 1) << Level.typeData[i][9]);
                }
            }
            // Query mode changes nothing and only compares the merged mask against the stored one.
            if (bitSet != lastSaveTime) {
                return true;
            } else {
                return false;
            }
        } else {
            animTimer |= (((long) 1) << achi);
            for (int i = 0; i < Level.typeData.length; i++) {
                if (((Level.typeData[i][0] & 0x400) != 0)) {
                    lastSaveTime |= (((long) 1) << Level.typeData[i][9]);
                }
            }
            return false;
        }
    }

    public final boolean checkAchievements(int levelIndex, int coins, int health, int number, boolean levelComplete, boolean updateCellState) {
        if (updateCellState) {
            if (levelComplete) {
                // Counts the completion just made plus every cell whose state is below 3. For
                // example, four such cells give 5, which meets the second threshold but not the
                // third.
                int countCell = 1;
                for (int i = 0; i < cellStates.length; i++) {
                    if (cellStates[i] < 3) {
                        countCell++;
                    }
                }
                // Each bonus bit is raised only if the same bit is not yet in saveOffset, so a
                // bonus is reported once and then stays recorded in the save.
                if (countCell >= 1 && (saveOffset >> 0 & 0x1) == 0) {
                    hasBonus |= 0x1;
                }
                if (countCell >= 5 && (saveOffset >> 1 & 0x1) == 0) {
                    hasBonus |= 0x2;
                }
                if (countCell >= 10 && (saveOffset >> 2 & 0x1) == 0) {
                    hasBonus |= 0x4;
                }
                if (countCell >= 20 && (saveOffset >> 3 & 0x1) == 0) {
                    hasBonus |= 0x8;
                }
                if (countCell >= 30 && (saveOffset >> 4 & 0x1) == 0) {
                    hasBonus |= 0x10;
                }
                if (cellStates[levelIndex] == 3) {
                    // cellCursor and cellCapacity hold one bit per level in an int, so levelIndex
                    // must stay below 32; cellStates also limits it to below 30.
                    cellCursor |= (1 << levelIndex);
                    int spiraledParts = 0;
                    // Counts the set bits. For example, a mask of 0x3FF gives 10 and meets the
                    // threshold.
                    for (int i = 0; i < 32; i++) {
                        if (((cellCursor >> i) & 1) == 1) {
                            spiraledParts++;
                        }
                    }
                    if (spiraledParts >= 10 && (saveOffset >> 10 & 0x1) == 0) {
                        hasBonus |= 0x400;
                    }
                }
                if (coins < 60) {
                    cellCapacity |= (1 << levelIndex);
                    int countNoDie = 0;
                    for (int i = 0; i < 32; i++) {
                        if (((cellCapacity >> i) & 1) == 1) {
                            countNoDie++;
                        }
                    }
                    if (countNoDie >= 15 && (saveOffset >> 11 & 0x1) == 0) {
                        hasBonus |= 0x800;
                    }
                }
                // This coins is the parameter, which hides the field of the same name, so the
                // "under 60" test uses the value passed in.
                if (number == 0) {
                    int countUnlimited = 0;
                    for (int i = 0; i < cellStates.length; i++) {
                        if (cellStates[i] == 0) {
                            countUnlimited++;
                        }
                        // The current level counts even if its stored state is not 0 yet, because
                        // this run met the condition.
                        if (i == levelIndex && cellStates[i] != 0 && number == 0) {
                            countUnlimited++;
                        }
                    }
                    if (countUnlimited >= 10
                            && (saveOffset >> 12 & 0x1) == 0) {
                        hasBonus |= 0x1000;
                    }
                    if (countUnlimited >= 20
                            && (saveOffset >> 13 & 0x1) == 0) {
                        hasBonus |= 0x2000;
                    }
                    if (countUnlimited >= 30
                            && (saveOffset >> 14 & 0x1) == 0) {
                        hasBonus |= 0x4000;
                    }
                }
            } else {
                // A failed attempt moves an untouched cell (state 3) to 4; any other state is
                // kept.
                if (cellStates[levelIndex] == 3) {
                    cellStates[levelIndex] = 4;
                }
            }

            if (coins > 600
                    && (saveOffset >> 16 & 0x1) == 0) {
                hasBonus |= 0x10000;
            }

            if (health > 1000
                    && (saveOffset >> 15 & 0x1) == 0) {
                hasBonus |= 0x8000;
            }
        }

        if (saveSlot >= 10 && (saveOffset >> 6 & 0x1) == 0) {
            hasBonus |= 0x40;
        }

        if (saveVersion >= 10 && (saveOffset >> 5 & 0x1) == 0) {
            hasBonus |= 0x20;
        }

        if (saveChecksum >= 10
                && (saveOffset >> 18 & 0x1) == 0) {
            hasBonus |= 0x40000;
        }

        if (saveFlags >= 10 && (saveOffset >> 7 & 0x1) == 0) {
            hasBonus |= 0x80;
        }

        if (saveFlags >= 25 && (saveOffset >> 8 & 0x1) == 0) {
            hasBonus |= 0x100;
        }

        if (saveFlags >= 50 && (saveOffset >> 9 & 0x1) == 0) {
            hasBonus |= 0x200;
        }

        if (debugMode
                && (saveOffset >> 17 & 0x1) == 0) {
            hasBonus |= 0x20000;
            debugMode = false;
        }
        // hasBonus is never cleared in this method, so bits from earlier calls keep the result
        // true until it is reset elsewhere. The record is saved on every call.
        saveOffset |= hasBonus;
        saveData();
        if (hasBonus > 0) {
            return true;
        }
        return false;
    }

    public final boolean checkBonus() {
        if (saveChecksum >= 10
                && (saveOffset >> 18 & 0x1) == 0) {
            hasBonus |= 0x40000;
        }
        saveOffset |= hasBonus;
        saveData();
        if (hasBonus > 0) {
            return true;
        }
        return false;
    }

    public static final void onKeyEvent(int keyCode) {
        // Plays the sound queued by Note, if one is set.
        if (keyCode == 17 && Note.pendingSound >= 0) {
            HG.playSfx(Note.pendingSound);
        }
        if (keyCode == 9 || keyCode == 10) {
            HG.playSfx(6);
        }
    }

    public GameCanvas(HG midlet) {
        game = midlet;
        // Full-screen mode is set before the size is read, so the stored size includes the area it
        // frees.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        instance = this;
    }

    public final void paint(Graphics graphics) {
        // While isPlaying is set, only the pause text is drawn. Without text 302, the flag is
        // dropped and this frame draws nothing.
        if (isPlaying) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(colors[3]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (HG.text(302) != null) {
                String s = new StringBuffer().append(HG.text(302)).append(' ').append(HG.text(38)).toString();
                graphics.setFont(fonts[3]);
                graphics.setColor(colors[0]);
                int lineHeight = HG.fontHeight(3);
                setText(HG.text(301), 8, screenWidth, lineHeight, 3, 28);
                drawScrollingText(8, 0, screenHeight / 2 - 3 - lineHeight, colors[0], colors[0], graphics);
                setText(s, 9, screenWidth, lineHeight, 3, 28);
                drawScrollingText(9, 0, screenHeight / 2 + 3 + 15, colors[0], colors[0], graphics);
                return;
            }
            isPlaying = false;
            return;
        }
        if (!HG.interrupted) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // dirty flips every frame and hovering every second frame, giving two blink rates.
            dirty = !dirty;
            if (dirty) {
                hovering = !hovering;
            }
            switch (gameState) {
                case -2:
                    // loading screen with a progress bar
                    if (HG.loading && currentScreen != null && HG.text(260) != null) {
                        int percent;
                        // Progress is clamped so the bar never overflows its frame.
                        if ((percent = LoadThread.progress) > 100) {
                            percent = 100;
                        }
                        if (backgroundImage != null) {
                            graphics.setColor(frameDelay);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
                            graphics.setColor(colors[3]);
                            int centerX = screenWidth >> 1;
                            // The plus binds before the shift, so this is just below the centered
                            // image plus 1/32 of the height. For example, a height of 320 and an
                            // image of 100 give 210 + 10 = 220. Anchor 17 is HCENTER|TOP, and
                            // anchor 3 centers the image.
                            int textY = (screenHeight + backgroundImage.getHeight() >> 1) + (screenHeight >> 4 >> 1);
                            try {
                                if (fonts != null) {
                                    graphics.setFont(fonts[1]);
                                    graphics.drawString(HG.text(260), centerX, textY, 17);
                                    int barY = textY + HG.fontHeight(1);
                                    graphics.drawRect(centerX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                                    // The bar is half the screen wide and 1/16 of it tall, with a
                                    // 2-pixel inset. For example, a width of 240 at 50% fills 117
                                    // * 50 / 100 = 58 pixels.
                                    graphics.fillRect(centerX + 2 - (screenWidth >> 1) / 2, barY + 2, ((screenWidth >> 1) - 3) * percent / 100,
                                            (screenHeight >> 4) - 3);
                                }
                                return;
                            } catch (Exception e) {
                                return;
                            }
                        }
                        graphics.setColor(colors[3]);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // Without an image, the text and bar appear only once more than 500 clock
                        // units have passed since tick. Until then the screen stays blank.
                        if (clock - this.tick > 500) {
                            graphics.setColor(colors[0]);
                            int centerX = screenWidth / 2;
                            int textY = screenHeight / 2 - HG.fontHeight(1);
                            try {
                                if (fonts != null) {
                                    HG.fontHeight(1);
                                    graphics.setFont(fonts[1]);
                                    graphics.drawString(HG.text(260), centerX, textY, 17);
                                }
                            } catch (Exception e) {}
                            int barY = textY + HG.fontHeight(1);
                            graphics.drawRect(centerX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                            graphics.fillRect(centerX + 2 - (screenWidth >> 1) / 2, barY + 2, ((screenWidth >> 1) - 3) * percent / 100,
                                    (screenHeight >> 4) - 3);
                            return;
                        }
                    }
                    break;
                case -1:
                    return;
                case 3:
                    if (backgroundImage != null) {
                        graphics.setColor(frameDelay);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
                        return;
                    }
                    break;
                case 101:
                    // Once the level is loaded, these states break out and draw nothing here.
                    if (!levelLoaded) {
                        drawBackground(graphics);
                        return;
                    }
                    break;
                case 102:
                    if (!levelLoaded) {
                        drawBackground(graphics);
                        return;
                    }
                    break;
                case 103:
                    if (!levelLoaded) {
                        drawBackground(graphics);
                        return;
                    }
                    break;
                case 104:
                    drawScene(graphics);
                    return;
                case 110:
                    drawScene(graphics);
                    // While allowSave is set, the message replaces the interface layer.
                    if (allowSave) {
                        drawMessage(graphics);
                        return;
                    }
                    drawInterface(graphics);
                    return;
                case 120:
                case 121:
                case 122:
                case 123:
                    drawBackground(graphics);
                    drawScene(graphics);
                    drawInterface(graphics);
                    drawOverlay(graphics);
                    return;
                case 150:
                    drawBackground(graphics);
                    drawScene(graphics);
                    drawInterface(graphics);
                    return;
                default:
                    graphics.setColor(colors[3]);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    return;
            }
        } else {
            HG.paintInterrupted(graphics);
        }
    }

    public final void hideNotify() {
        // Pauses only after at least two frames and outside states 3, 1 and -2. isPlaying makes
        // paint show the pause text.
        if (gameState != 3 && gameState != 1 && gameState != -2 && frameCount >= 2) {
            isPlaying = true;
            handlePause();
        }
    }

    public final void showNotify() {}

    public final void resume() {
        // Input is cleared first so keys held when the canvas was hidden do not act after
        // returning.
        clearGroupState();
        resetKeys();
        // A pending pause takes priority, and the game is resumed through HG. Otherwise only the
        // interrupted flag is lifted.
        if (isPlaying) {
            isPlaying = false;
            HG.resumeGame();
            return;
        }
        if (paused) {
            paused = false;
            HG.interrupted = false;
        }
    }
}
