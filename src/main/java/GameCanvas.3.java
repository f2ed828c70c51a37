import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    public static GameCanvas instance = null;

    public static boolean isPlaying = false;
    public static boolean paused = false;

    public static Thread thread = null;

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static int[] colors;
    public static Font[] fonts;

    public static long lastTime = -1L;

    public int tick = 0;

    public static short[] itemData = new short[90];

    public static short[] animFrames2 = new short[10];

    private Vector messages;
    private int messageIndex;
    private int messageTick;
    private int blinkCounter;
    private int actionDelay;
    private boolean flagged = false;

    /**
     * Writes x and y into slots 6 and 7 of the int array held in slot 0, holding the lock on the
     * slots array.
     */
    public final void setPosition(Object[] slots, int x, int y) {
        synchronized (slots) {
            int[] position;
            (position = (int[])slots[0])[6] = x;
            position[7] = y;
        }
    }

    /**
     * Expects a non-negative limit. The result then lies in -limit..limit.
     */
    public static final int clampSymmetric(int value, int limit) {
        if (value < -limit) {
            return -limit;
        }
        if (value > limit) {
            return limit;
        }
        return value;
    }

    /**
     * Returns min whenever min >= max, so a collapsed range, as when baseY2 equals baseX, pins the
     * value to min.
     */
    public static final int clampRange(int value, int min, int max) {
        if (min < max) {
            if (value < min) {
                return min;
            }
            if (value > max) {
                return max;
            }
            return value;
        }
        return min;
    }

    public static final int sign(int value) {
        if (value < 0) {
            return -1;
        }
        if (value > 0) {
            return 1;
        }
        return 0;
    }

    private final synchronized void updateScroll() {
        int delta2 = 0;

        switch (keyMode) {
            case 0:
                clampCamera();
                break;
            case 1:
            case 4:
                // Moves cursorX toward dialogOpen by 1/20 of the remaining distance, kept between
                // 2 and 14 per call. For example, 100 px away steps 5, 300 steps 14 and 10 steps
                // 2.
                if ((delta2 = dialogOpen - cursorX) > 0) {
                    delta2 = clampRange(delta2 / 20, 2, 14);
                }
                if (delta2 < 0) {
                    delta2 = clampRange(delta2 / 20, -14, -2);
                }
                // Keeps the minimum step of 2 from overshooting, so a 1 px gap is closed exactly.
                if (Math.abs(delta2) > Math.abs(dialogOpen - cursorX)) {
                    delta2 = dialogOpen - cursorX;
                }
                cursorX += delta2;
                // Reached only when cursorX already equals dialogOpen. The glide ends and control
                // returns to mode 0.
                if (delta2 == 0) {
                    keyMode = 0;
                    if (hintId == 48)
                        hintId = 0;
                }
                break;

            case 2:
                Note.followCamera();
                break;
            case 3:
                // Mode 3 sweeps cursorX by focusIndex2 and reverses on leaving 0..baseY2. The
                // clamp at the end still holds it at baseX or above.
                cursorX += focusIndex2;
                if (cursorX > baseY2 || cursorX < 0)
                {
                    focusIndex2 *= -1;
                }
                break;
        }
        switch (keyMode) {
            case 1:
            case 4:
            case 2:
            case 3:
                // cursorY eases toward counter with the same 1/20 step clamped to 2..14.
                if ((delta2 = counter - cursorY) > 0) {
                    delta2 = clampRange(delta2 / 20, 2, 14);
                }
                if (delta2 < 0) {
                    delta2 = clampRange(delta2 / 20, -14, -2);
                }
                if (Math.abs(delta2) < Math.abs(2)) {
                    delta2 = counter - cursorY;
                }
                cursorY += delta2;
                break;
        }
        // The final clamps keep cursorX at least baseX (6), which keeps the start column in
        // drawFrontLayer and drawTopLayer non-negative.
        cursorX = clampRange(cursorX, baseX, baseY2);
        cursorY = clampRange(cursorY, minOffsetY, maxOffsetY);
    }

    private final synchronized void tickOverlay() {
        if (messageTick < messageIndex) {
            // Each call adds 80. With the 3000 default the overlay lasts 38 calls, and the next
            // call resets both fields.
            messageTick += 80;
        } else {
            messageTick = 0;
            messageIndex = 0;
        }
    }

    private final synchronized void startOverlay(int overlayId, int blinkCount, int seconds) {
        blinkCounter = blinkCount;
        messages = HG.wrapText(HG.getText(overlayId), fonts[8], screenWidth, null);
        messageTick = 0;
        // A negative duration selects 3000. A duration of 0 gives messageIndex 0, so the next
        // tickOverlay resets it at once.
        if (seconds >= 0) {
            messageIndex = seconds * 1000;
        } else {
            messageIndex = 3000;
        }
    }

    public static int keyMode;
    public static int cursorX;
    public static int cursorY;
    public static int baseX;
    public static int baseY2;
    public static int minOffsetY;
    public static int maxOffsetY;
    public static int dialogOpen;
    public static int counter;
    public static int focusIndex2;

    private final synchronized void initView() {
        baseX = 6;
        // The right scroll limit is the level width in pixels (12 per column) minus the screen and
        // a 7 px border, never below baseX.
        baseY2 = Math.max(frontTiles.length * 12 - screenWidth - 1 - 6, baseX);
        keyMode = 0;
        // The view starts centred: half the level width minus half the screen.
        dialogOpen = frontTiles.length * 12 / 2 - screenWidth / 2;
        cursorX = dialogOpen;
        cursorX = clampRange(cursorX, baseX, baseY2);
        // For a level narrower than the screen, the negative gap becomes a side margin. Example:
        // 20 columns (240 px) on a 240 px screen gives (240 - 240 - 13) >> 1 = -7, so the margin
        // is 7. Wider levels get 0.
        boardMarginX = (frontTiles.length * 12 - screenWidth - 1 - 12 >> 1);
        if (boardMarginX < 0) {
            boardMarginX *= -1;
        } else {
            boardMarginX = 0;
        }
        focusIndex2 = 2;
        minOffsetY = 0;
        // Vertical scroll spans from 0 to the amount by which the tallest layer exceeds baseY.
        maxOffsetY = Math.max(rowCount * 12 - baseY, minOffsetY);
        counter = minOffsetY;
        cursorY = counter;
        actionDelay = 0;
        animCursor = 0;
        animRepeat = 0;
        animTick2 = 0;
    }

    /**
     * Recomputes the range after rowCount or baseY change and pulls cursorY back into it.
     */
    private final synchronized void updateScrollBounds() {
        minOffsetY = 0;
        maxOffsetY = Math.max(rowCount * 12 - baseY, minOffsetY);
        cursorY = clampRange(cursorY, minOffsetY, maxOffsetY);
    }

    public static int baseY;

    public final void updateShake() {
        // Shake offsets are drawn within ±animCursor. The amplitude drops by 1 on even animFrame
        // values, so it fades over about twice its starting count of frames.
        if (animCursor > 0) {
            animTick2 = HG.randomRange(-animCursor, animCursor, false);
            animRepeat = HG.randomRange(-animCursor, animCursor, false);
            if (animFrame % 2 == 0) {
                --animCursor;
            }
        } else {
            animRepeat = 0;
            animTick2 = 0;
        }
    }

    public final void drawFloor(Graphics graphics) {
        int colorIndex = 0;
        int accentColor = 0;
        int tileSet = 0;
        // Unlisted levelType values fall back to color 0 and tileset 0. Types 1 and 2 paint the
        // accent band, if any, with colors[0].
        switch (levelType) {
            case 0:
                colorIndex = 41;
                accentColor = 42;
                tileSet = 0;
                break;
            case 1:
                colorIndex = 43;
                tileSet = 14;
                break;
            case 2:
                colorIndex = 44;
                tileSet = 7;
                break;
        }
        graphics.setColor(colors[colorIndex]);
        graphics.fillRect(-6, baseY - rowCount * 12, screenWidth + 12, rowCount * 12);
        // spriteInfo holds 10 shorts per tileset. Field 4 is the horizontal step between copies
        // and must be positive, or the loop below never ends.
        short step = HG.spriteInfo[tileSet * 10 + 4];
        int floorY = baseY - HG.spriteInfo[tileSet * 10 + 5] - 12 * midCols + cursorY;
        short floorHeight;
        if ((floorHeight = HG.spriteInfo[tileSet * 10 + 7]) != 0) {
            graphics.setColor(colors[accentColor]);
            graphics.fillRect(-6, floorY + HG.spriteInfo[tileSet * 10 + 5] + floorHeight, screenWidth + 12, baseY - (floorY + HG.spriteInfo[tileSet * 10 + 5] + floorHeight));
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip is narrowed to start at the shake offset, and the caller's clip is restored
        // after the loop.
        graphics.setClip(-6, animRepeat, screenWidth + 12, screenHeight - animRepeat);
        for (int x = -6; x < screenWidth + 12; x += step) {
            HG.drawFrame(graphics, x, floorY, tileSet, 0);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawBackLayer(Graphics graphics) {
        byte row = 0;
        for (int i = 0; i < backTiles.length; ++i) {
            if (i * 12 < cursorX + screenWidth) {
                HG.drawFrame(graphics, i * 12, baseY - 12 * midCols, backTileset, backTiles[i][row]);
            }
        }
    }

    public final void drawMidLayer(Graphics graphics) {
        int i;
        switch (levelType) {
            case 0:
                for (i = 0; i < mapCols.length; ++i) {
                    for (int i1 = midCols - 1; i1 >= 0; --i1) {
                        if (mapCols[i][i1] != -1) {
                            HG.drawFrame(graphics, i * 12, baseY - 12 * (midCols - i1) + 12, cursorY2, mapCols[i][i1]);
                        }
                    }
                }
                break;
            case 1:
            case 2:
                // Only columns visible on screen are drawn, stopping at the layer's last column.
                for ( i = cursorX / 12; i <= (cursorX + screenWidth) / 12; ++i)
                {
                    if(i >= mapCols.length)
                    {
                        return;
                    }
                    for (int i1 = midCols - 1; i1 >= 0; --i1)
                    {
                        if (mapCols[i][i1] != -1)
                        {
                            // Each mid row i1 cycles through 3 frames spaced 16 apart, advancing
                            // every 80 * (8 + i1) units of animTick (640 for row 0, 720 for row
                            // 1). Adding the column i offsets neighbouring columns by one frame.
                            HG.drawFrame(graphics, i * 12, baseY - 12 * (midCols - i1), cursorY2, i1 + (i + animTick / (80 * (8 + i1))) % 3 * 16);
                        }
                    }
                }
                break;
        }
    }

    public final void drawFrontLayer(Graphics graphics) {
        for (int i = (cursorX - 6) / 12; i <= (cursorX + 12 + screenWidth) / 12; ++i) {
            if (i >= frontTiles.length) {
                return;
            }
            for (int i1 = 0; i1 < bonusValue; ++i1) {
                short tile;
                if ((tile = (short)frontTiles[i][bonusValue - 1 - i1]) >= 0) {
                    HG.drawFrame(graphics, i * 12, baseY - 12 * (i1 + 1), frontTileset, tile);
                }
            }
        }
    }

    public final void drawTopLayer(Graphics graphics) {
        for (int i = (cursorX - 6) / 12; i <= (cursorX + 12 + screenWidth) / 12; ++i) {
            if(i >= mapFlags.length)
            {
                return;
            }
            for (int i2 = 0; i2 < mapFlags[i].length; ++i2) {
                byte tile;
                if ((tile = mapFlags[i][i2]) >= 0) {
                    HG.drawFrame(graphics, i * 12, baseY - (mapFlags[i].length - i2 - 1) * 12, targetY, tile);
                }
            }
        }
    }

    public final void render(Graphics graphics) {
        graphics.setColor(colors[3]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Shake and the side margin apply to every layer. The reset below removes them for the
        // margin bars and screen-space drawing.
        graphics.translate(animTick2 + boardMarginX, animRepeat);
        drawFloor(graphics);
        if (levelType != 0) {
            graphics.translate(-cursorX, cursorY);
            drawMidLayer(graphics);
            graphics.translate(cursorX, -cursorY);
        }
        // Parallax: the back layer scrolls at half the camera speed, and for levelType 0 the mid
        // layer scrolls at three quarters.
        graphics.translate((-cursorX) * 50 / 100, cursorY);
        drawBackLayer(graphics);
        graphics.translate((cursorX) * 50 / 100, -cursorY);
        if (levelType == 0) {
            graphics.translate((-cursorX) * 75 / 100, cursorY);
            drawMidLayer(graphics);
            graphics.translate((cursorX) * 75 / 100, -cursorY);
        }
        if (levelType == 1) {
            graphics.translate((-cursorX) * 30 / 100, (cursorY) * 5 / 6);
            graphics.translate((cursorX) * 30 / 100, -(cursorY) * 5 / 6);
        }
        graphics.translate((-cursorX) * 40 / 100, (cursorY) * 5 / 6);
        graphics.translate((cursorX) * 40 / 100, -(cursorY) * 5 / 6);
        graphics.translate((-cursorX) * 75 / 100, (cursorY) * 5 / 6);
        graphics.translate((cursorX) * 75 / 100, -(cursorY) * 5 / 6);
        // The front layer, objects and top layer scroll 1:1 with the camera.
        graphics.translate(-cursorX, cursorY);
        drawFrontLayer(graphics);
        Level.renderAll(graphics, cursorX, cursorX + screenWidth);
        // Each Level pass hands its returned depth to the next, so objects interleave with the
        // middle drawing and the top layer. The three passes must stay in this order.
        int depth = Level.renderUntilDepth(graphics, cursorX, cursorX + screenWidth);
       
        if (Note.anyInitialized()) {
            Note.drawAll(graphics);
            drawSprites(graphics, false);
        } else {
            drawObjects(graphics);
        }
        int rangeDepth = Level.renderFrom(graphics, cursorX, cursorX + screenWidth, depth);
        drawTopLayer(graphics);
        Level.renderRange(graphics, cursorX, cursorX + screenWidth, rangeDepth);
        drawSprites(graphics, true);
        drawOverlay(graphics);
        // Undoes all accumulated translation, whatever its sum, before screen-space drawing.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        // Covers the space beside a level narrower than the screen. The right bar reaches 6 px
        // further.
        if (boardMarginX > 0) {
            graphics.setColor(colors[3]);
            graphics.fillRect(0, 0, boardMarginX, screenHeight);
            graphics.fillRect(screenWidth - boardMarginX, 0, boardMarginX + 6, screenHeight);
        }
        Note.drawAllBackwards(graphics);
        paintByState(graphics);
        drawMessages(graphics);
    }

    public static final void drawTiled(Graphics graphics, int tileSet, int startX, int startY, int endX, int endY) {
        for (int y = startY; y < endY; y += HG.spriteInfo[tileSet * 10 + 5]) {
            for (int x = startX; x < endX; x += HG.spriteInfo[tileSet * 10 + 4]) {
                HG.drawFrame(graphics, x, y, tileSet, 0);
            }
        }
    }

    public final void readHeader() {
        try {
            dataStream = new DataInputStream(getClass().getResourceAsStream("/data"));
            byte count;
            // The first byte counts the signed byte values that follow. A read error returns
            // silently with dataValues only partly filled, and the stream is always closed and
            // cleared.
            dataValues = new int[count = dataStream.readByte()];
            for (int i = 0; i < count; ++i) {
                dataValues[i] = dataStream.readByte();
            }
        } catch (Exception ex) {
            return;
        } finally {
            try {
                dataStream.close();
            } catch (Exception ex) {}
            dataStream = null;
        }
    }

    public static int[] dataValues;

    public static DataInputStream dataStream;

    public static int gemCount;
    public static int musicId;

    public static int boardMarginX;

    public static byte[][] backTiles;
    public static byte[][] mapCols;
    public static byte[][] frontTiles;
    public static byte[][] mapFlags;
    public static Level[][] levelObjects;
    public static short backTileset;
    public static short cursorY2;
    public static short frontTileset;
    public static short targetY;
    public static int backRows;
    public static int midRows;
    public static int flashTimer;
    public static int topRows;
    public static int backCols;
    public static int midCols;
    public static int bonusValue;
    public static int comboCount;
    public static int rowCount;
    public static int levelType;
    public static int columnCount;

    public static Vector items;

    public short focusId = 0;

    public boolean dirty2 = true;

    public int listOffset = 0;

    public int activeCount = 0;

    public byte[][] dialogLines = null;

    public int hintId = 0;

    public static int animCursor;
    public static int animTick2;
    public static int animRepeat;

    public int checkpointX = 0;
    public int checkpointY = 0;
    public int clearTarget = 0;

    public static long lastSaveTime;
    public static int animTick;
    public static int animFrame;

    public boolean levelLoaded = false;

    public static int gameMode;

    private final void loadLevel(int level, boolean keepSeeds) {
        levelLoaded = true;
        if (!keepSeeds) {
            gemCount = HG.nextRandom(false);
            musicId = HG.nextRandom(false);
        }

        // With keepSeeds the previous gemCount is reused as the seed, so reloading repeats the
        // same random sequence.
        HG.setSeed(gemCount);
        unloadLevel();

        try {
            dataStream = new DataInputStream(getClass().getResourceAsStream("/data"));
            byte skipCount = dataStream.readByte();
            dataStream.skip(skipCount);
            // Tileset and sprite tables stay loaded across levels. Once present, their blocks are
            // skipped by the leading length short, which the read methods otherwise consume as
            // payloadSize.
            if (Level.typeData == null) {
                readTilesets(dataStream);
            } else {
                short len = dataStream.readShort();
                dataStream.skip(len);
            }
            if (Level.towerStats == null) {
                readSprites(dataStream);
            } else {
                short len = dataStream.readShort();
                dataStream.skip(len);
            }
            dataStream.readShort();
            short levelCount = dataStream.readShort();

            // Levels are numbered from 0, so valid values run from 0 to levelCount - 1.
            if (levelCount - 1 < level) {
                throw new Exception("Invalid Level Selected!");
            }

            // Each earlier level is skipped by its own length short.
            for (int index = 0; index < level; ++index) {
                short skipLen = dataStream.readShort();
                dataStream.skip(skipLen);
            }

            // Order matters. readSpawns sets columnCount and needs Level.typeData, readLayers
            // allocates object slots from columnCount, and readObjects fills those slots.
            readSpawns(dataStream);
            readLayers(dataStream);
            readObjects(dataStream);
            readEffects(dataStream);
            readExtra(dataStream);
            dataStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void readTilesets(DataInputStream stream) throws IOException {
        short payloadSize = stream.readShort();
        short count = stream.readShort();
        Level.typeData = new short[count][];
        Level.nodeOffsets = new byte[count][];
        Level.linkPairs = new byte[count][];
        for (int i = 0; i < count; ++i) {
            Level.typeData[i] = new short[11];
            Level.typeData[i][0] = stream.readShort();
            Level.typeData[i][1] = stream.readShort();
            Level.typeData[i][2] = stream.readShort();
            Level.typeData[i][3] = stream.readShort();
            // Slots 5 and 6 are stored halved with truncation, so 25 becomes 12. Slot 4 is never
            // read and stays 0, and slot 10 is set per level in readSpawns.
            Level.typeData[i][5] = (short)(stream.readShort() * 1 / 2);
            Level.typeData[i][6] = (short)(stream.readShort() * 1 / 2);
            Level.typeData[i][7] = stream.readShort();
            Level.typeData[i][8] = stream.readShort();
            Level.typeData[i][9] = stream.readShort();
            byte nodeCount = stream.readByte();
            Level.nodeOffsets[i] = new byte[nodeCount * 2];
            // Two bytes per node and two per pair.
            stream.read(Level.nodeOffsets[i]);
            byte pairCount = stream.readByte();
            Level.linkPairs[i] = new byte[pairCount * 2];
            stream.read(Level.linkPairs[i]);
        }
    }

    private final void readSprites(DataInputStream stream) throws IOException {
        short payloadSize = stream.readShort();
        short count = stream.readShort();
        Level.towerStats = new short[count][];
        Level.spawnIndices = new int[count];
        for (int i = 0; i < count; ++i) {
            Level.towerStats[i] = new short[14];
            Level.towerStats[i][0] = stream.readShort();
            Level.towerStats[i][1] = stream.readShort();
            Level.towerStats[i][2] = stream.readShort();
            Level.towerStats[i][3] = stream.readShort();
            Level.towerStats[i][4] = stream.readShort();
            Level.towerStats[i][5] = stream.readShort();
            Level.towerStats[i][6] = stream.readShort();
            Level.towerStats[i][7] = stream.readShort();
            Level.towerStats[i][8] = stream.readShort();
            Level.towerStats[i][9] = stream.readShort();
            Level.towerStats[i][10] = stream.readShort();
            Level.towerStats[i][11] = stream.readShort();
            Level.towerStats[i][12] = stream.readShort();
            // The last value is stored one higher than in the file.
            Level.towerStats[i][13] = (short)(stream.readShort() + 1);

            Level.spawnIndices[i] = stream.readInt();
        }
    }

    private final void readSpawns(DataInputStream stream) throws IOException {
        short payloadSize = stream.readShort();
        levelType = stream.readByte();
        columnCount = stream.readByte();
        clearTarget = stream.readShort();
        checkpointY = stream.readShort();
        checkpointY *= 1;

        checkpointX = stream.readShort();

        for (int i = 0; i < Level.typeData.length; ++i) {
            short[] array;
            (array = Level.typeData[i])[0] &= -1025;
            Level.typeData[i][0] &= -4097;
            Level.typeData[i][10] = 0;
        }

        byte count = stream.readByte();
        switch (gameMode) {
            case 0:
            case 2:
            case 3:
                for (byte i = 0; i < count; ++i) {
                    short fromId = stream.readShort();
                    short toId = stream.readShort();
                    byte flag = stream.readByte();

                    // The id range is inclusive. Every type whose slot 9 lies in it gets 0x400 set
                    // and the record's flag in slot 10, or has 0x400 cleared when the flag is 0.
                    for (int id = fromId; id <= toId; ++id) {
                        for (int j = 0; j < Level.typeData.length; ++j) {
                            if (Level.typeData[j][9] == id) {
                                if (flag != 0) {
                                    short[] array;
                                    (array = Level.typeData[j])[0] |= 0x400;
                                    Level.typeData[j][10] = (short)flag;
                                } else {
                                    short[] array;
                                    (array = Level.typeData[j])[0] &= -1025;
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                // Each record is 5 bytes (two shorts and a byte). In this mode they are skipped,
                // and bit n of lastSaveTime, with n taken from slot 9, sets the flag instead. Java
                // masks a long shift count to its low 6 bits, so id 64 reads the same bit as id 0.
                stream.skip(count * 5);
                for (int i = 0; i < Level.typeData.length; ++i) {
                    if ((lastSaveTime >> Level.typeData[i][9] & 1L) == 1L) {
                        short[] array;
                        (array = Level.typeData[i])[0] |= 0x400;
                        Level.typeData[i][10] = -1;
                    }
                }
                break;
            default:
                break;
        }

        setMenuType(1);
    }

    private final void readEffects(DataInputStream stream) throws IOException {
        Note.reset();
        byte count = stream.readByte();
        for (byte i = 0; i < count; ++i) {
            // Each record takes 9 bytes, read in argument order.
            Note.create(stream.readShort(), stream.readByte(), stream.readByte(), stream.readByte(), stream.readShort(), stream.readByte(), stream.readByte());
        }
    }

    private final void readLayers(DataInputStream stream) throws IOException {
        stream.readByte();
        backRows = stream.readShort();
        backCols = stream.readShort();
        // rowCount takes the tallest layer height as stored in the header, before readLayer trims
        // it. maxOffsetY and the Audio slot table are sized from it.
        rowCount = backCols;
        backTileset = stream.readShort();
        backTiles = readLayer(stream, backRows, backCols);
        backCols = backTiles[0].length;
        midRows = stream.readShort();
        midCols = stream.readShort();
        if (midCols > rowCount) {
            rowCount = midCols;
        }
        cursorY2 = stream.readShort();
        mapCols = readLayer(stream, midRows, midCols);
        midCols = mapCols[0].length;
        flashTimer = stream.readShort();
        bonusValue = stream.readShort();
        if (bonusValue > rowCount) {
            rowCount = bonusValue;
        }
        frontTileset = stream.readShort();
        frontTiles = readLayer(stream, flashTimer, bonusValue);
        bonusValue = frontTiles[0].length;
        // Example with tileDiv 5: tile 13 becomes 3 | 2 << 4 = 0x23. The quotient must stay below
        // 8, or the byte turns negative and drawFrontLayer skips the tile.
        short tileDiv = HG.spriteInfo[frontTileset * 10 + 1];
        // Pack each tile index as column in the low nibble and row in the high nibble
        for (int row = 0; row < frontTiles.length; ++row) {
            for (int col = 0; col < frontTiles[row].length; ++col) {
                if (frontTiles[row][col] >= 0) {
                    frontTiles[row][col] = (byte)(frontTiles[row][col] % tileDiv << 0 | frontTiles[row][col] / tileDiv << 4);
                }
            }
        }
        topRows = stream.readShort();
        comboCount = stream.readShort();
        if (comboCount > rowCount) {
            rowCount = comboCount;
        }
        targetY = stream.readShort();
        mapFlags = readLayer(stream, topRows, comboCount);
        comboCount = mapFlags[0].length;
        // Same nibble packing as the front layer, using the top layer's own tileset divisor.
        // Negative cells are left as they are and skipped when drawn.
        short flagDiv = HG.spriteInfo[targetY * 10 + 1];
        for (int row = 0; row < mapFlags.length; ++row) {
            for (int col = 0; col < mapFlags[row].length; ++col) {
                if (mapFlags[row][col] >= 0) {
                    mapFlags[row][col] = (byte)(mapFlags[row][col] % flagDiv << 0 | mapFlags[row][col] / flagDiv << 4);
                }
            }
        }

        // Must come after mapFlags is read, since allocateObjects sizes levelObjects from
        // mapFlags.length.
        allocateObjects(columnCount);

        Audio.audioSlots = new Audio[64][rowCount];
    }

    // Reads a run-length encoded layer: values above 1 are run lengths followed by the repeated byte
    private final byte[][] readLayer(DataInputStream stream, int width, int height) throws IOException {
        byte[][] result = null;
        byte marker;
        // A layer that does not start with marker 5 returns null. readLayers then fails on
        // [0].length, and loadLevel's catch ends the load.
        if ((marker = stream.readByte()) != 5) {
            return (byte[][])null;
        }

        // The stored byte shortens the second dimension, which is why readLayers re-reads each
        // layer's length from the result.
        height -= stream.readByte();
        result = new byte[width][height];
        int y = 0;
        int x = 0;
        while (y < height && x < width) {
            int count;
            // A count of 0 or 1, or any negative count, is a single cell holding -count, so 1
            // stores -1, which the draw loops skip, and a stored -7 becomes 7.
            if ((count = stream.readByte()) <= 1) {
                result[x][y] = (byte)(-count);
            }
            else {
                byte value = stream.readByte();
                int ny = y;
                int nx = x;
                // Runs wrap along x. Example with width 4: a run of 3 starting at x=2, y=0 fills
                // (2,0), (3,0) and then (0,1).
                for (int k = 0; k < count; ++k) {
                    ny = y + (x + k) / width;
                    nx = (x + k) % width;
                    result[nx][ny] = value;
                }
                // x and y end on the last cell written. The ++x below steps past it, so in the
                // example the next code lands at (1,1).
                y = ny;
                x = nx;
            }

            if (++x >= width) {
                x = 0;
                ++y;
            }
        }
        return result;
    }

    private final void readObjects(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        for (int i = 0; i < count; ++i) {
            byte type = stream.readByte();
            byte col = stream.readByte();
            byte row = stream.readByte();
            Level level = new Level(type, col * 12, row * 12, false);
            level.insertSorted();
            // Types whose low 3 bits equal 5 get a per-row slot: the first slot already holding
            // this row, or else the first free (-1) one.
            if ((Level.typeData[type][0] & 0x7) == 0x5) {
                int slot = -1;
                for (int j = 0; j < Level.blockedColumns.length; ++j) {
                    if (row == Level.blockedColumns[j]) {
                        slot = j;
                        break;
                    }
                    if (Level.blockedColumns[j] == -1) {
                        Level.blockedColumns[j] = row;
                        slot = j;
                        break;
                    }
                }
                // If every slot holds another row, slot stays -1 and this write throws, which ends
                // the load in loadLevel's catch.
                Level.placedTypes[slot] = type;
                Level.blockedColumns[slot] = row;
                levelObjects[slot][col] = level;
            }
        }
    }

    private final void readExtra(DataInputStream stream) throws IOException {
        byte count;
        // The count is a signed byte, so values above 127 read negative and leave dialogLines
        // null, the same as 0.
        if ((count = stream.readByte()) > 0) {
            dialogLines = new byte[count][];
            for (int i = 0; i < count; ++i) {
                short len = stream.readShort();
                dialogLines[i] = new byte[len];
                stream.read(dialogLines[i]);
            }
        } else {
            dialogLines = (byte[][])null;
        }
    }

    public final void unloadLevel() {
        backTiles = (byte[][])null;
        mapCols = (byte[][])null;
        frontTiles = (byte[][])null;
        mapFlags = (byte[][])null;
        levelObjects = (Level[][])null;
        Level.resetAll();
        Audio.clearAll();
        activeCount = 0;
        items.removeAllElements();
        Note.reset();
    }

    public final void allocateObjects(int count) {
        Level.placedTypes = new int[count];
        Level.blockedColumns = new int[count];
        for (int i = 0; i < count; ++i) {
            // -1 marks a free row slot for readObjects.
            Level.blockedColumns[i] = -1;
            Level.placedTypes[i] = -1;
        }
        levelObjects = new Level[columnCount][mapFlags.length];
    }
}
