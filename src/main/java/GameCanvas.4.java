import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance = null;
    public static boolean running = true;
    public static boolean paused = false;

    public static int[] colors;
    public static Font[] fonts;
    public static Image image = null;

    public static int screenWidth = 0, screenHeight = 0;

    public static int gameState = -1;
    public int tick = 0;
    /**
     * Parallel arrays indexed by card slot; only the first cardCount entries are valid.
     */
    public short[] itemIds = new short[64];
    public short[] cardLevels = new short[64];
    public byte[] itemFlags2 = new byte[64];
    public short[] cardTypes = new short[64];
    public short[] itemCosts = new short[64];
    public int cardCount = 0;
    public int cursor = 0;
    public int columns = 0;
    public int delayTimer = 0;
    public int actionMode = 0;
    public int lastMode = 0;

    public int hintIndex = 0;
    public int hintTimer = 0;
    public int centerX = 60, centerY = 60;

    public int hoverTarget = -1;
    public int iconOffset = 0;
    public short focusId = 0;
    public int playerX = 0;
    public short hoverItem = 0;
    public int accelX = 0;
    public short animPhaseX = 0;
    public short animPhaseY = 0;

    public boolean canDrop = true;
    public boolean inputEnabled = true;
    public boolean busy = false;
    public Object[] buttonLabels;
    public int bottomBarHeight;
    public int listOffset = 0;
    public short leftIcon = -1;
    public short pendingScreen = -1;
    public boolean confirmed = false;


    /**
     * Copies screenHeight as it is when the instance is built. setState(7) resets it, and
     * updateTransition shrinks it to 70% per tick, which slides the panel drawn in state 7.
     */
    public int bottomPadding = screenHeight;
    public int returnPage = 0;

    public static int baseY;
    public static int bestScore;
    public static int bestTime;
    public int bannerY = 0;
    public int dragOffset = 0;
    public int activeCount = 0;
    public int hintId = 0;

    public boolean exitPending = false;
    private boolean dirty = false;
    public static int animRepeat;
    private boolean hovering = false;

    public static Level[][] levelObjects;
    public static short cursorY2;
    public static int rowCount;
    public static int columnCount;
    public static int boardMarginX;
    public static int musicId;
    public int coins = 0;
    public static int animTick;
    public static int animFrame;
    public static int gameMode;

    public static short[] itemData = new short[90];
    public static short[] animFrames2 = new short[10];

    public static Vector items;

    public static int keyMode;
    public int activeLeft = 0;
    public int activeRight = 0;

    public static int cursorX;
    public static int cursorY;
    public static int baseX;
    public static int baseY2;
    public static int minOffsetY;
    public static int maxOffsetY;
    public static int dialogOpen;
    public static int counter;
    public static boolean isEnabled = true;
    public static long lastTime = -1L;



    /**
     * Returns true only when every column was already full. When Level.placedTypes is null it
     * returns false without touching the board, the same value it returns after a fill.
     */
    public final boolean fillSlots() {
        if (Level.placedTypes == null) return false;

        boolean none = true;
        for (int col = 0; col < columnCount; col++) {
            int row;
            for (row = 0; row < levelObjects[col].length; row++) {
                if (levelObjects[col][row] == null) {
                    levelObjects[col][row] = new Level(Level.placedTypes[col], row * 12, Level.blockedColumns[col] * 12, false);
                    levelObjects[col][row].insertSorted();
                    none = false;
                    break;
                }
            }

            // Scans back from the bottom but stops above the slot just filled, so each column
            // gains at most two blocks per call, one from each end. A column of five empty slots
            // fills as 0 and 4, then 1 and 3, then 2. When the first loop found no gap, row equals
            // the length and this loop does not run.
            for (int row2 = levelObjects[col].length - 1; row2 > row; row2--) {
                if (levelObjects[col][row2] == null) {
                    levelObjects[col][row2] = new Level(Level.placedTypes[col], row2 * 12, Level.blockedColumns[col] * 12, false);
                    levelObjects[col][row2].insertSorted();
                    none = false;
                    break;
                }
            }
        }

        if (!none) Audio.refresh();
        return none;
    }

    public final void paintByState(Graphics graphics) {
        switch (actionMode) {
            case 0x00:
                 {
                    graphics.setColor(colors[3]);

                    // Math.min keeps the margin from going negative when the rows exceed the
                    // screen height.
                    int margin = (screenHeight - Math.min(screenHeight, rowCount * 12)) >> 1;
                    margin += 1;
                    graphics.fillRect(0, (baseY + margin - screenHeight), screenWidth, margin+animRepeat);
                    graphics.fillRect(0, Math.max(screenHeight - margin + animRepeat, (screenHeight - 44) + animRepeat), screenWidth, margin+animRepeat);

                    fillBar(screenWidth, 39);
                    drawBoard(graphics);

                    if (Note.countActive() > 1) {
                        drawSoftKeys(graphics, true);
                    }
                    else {
                        if (gameState != 0x67) {
                            Gfx.drawSprite(graphics, screenWidth - 1 - Gfx.metrics[1854], screenHeight, 185, 16389);
                        }
                    }
                }
                break;

            case 0x07:
                 {
                    fillBar(screenWidth, screenHeight);
                    drawTiled(graphics, 162, 0, bottomPadding , screenWidth, bottomPadding + 1);

                    graphics.setColor(colors[26]);
                    graphics.fillRect(0, bottomPadding + Gfx.metrics[1625], screenWidth, screenHeight-bottomPadding);

                    drawTiled(graphics, 163, 0, bottomPadding + screenHeight - Gfx.metrics[1625] - Gfx.metrics[1635], screenWidth, Gfx.metrics[1635]);
                    drawLayer(graphics, 0, bottomPadding + 5);
                    drawTiled(graphics, 162, 0, screenHeight - Gfx.metrics[1625], screenWidth, screenHeight);

                    // soft key labels are held back for a second on these two states
                    if (gameState != 0x6E && gameState != 0x68 || animTick - tick > 0x3E8) {
                        if (leftIcon != -1) {
                            Gfx.drawSprite(graphics, 0 + Gfx.metrics[1604], screenHeight, 160, leftIcon);
                        }

                        if (pendingScreen != -1) {
                            Gfx.drawSprite(graphics, (screenWidth - (Gfx.metrics[1604] << 1)) - 0, screenHeight, 160, pendingScreen);
                        }
                    }
                }
                break;

            case 0x08:
            case 0x09:
                 {
                    graphics.setColor(colors[3]);
                    int margin = ((screenHeight - Math.min(screenHeight, rowCount * 12)) >> 1) + 1;
                    graphics.fillRect(0, 0, screenWidth, margin+animRepeat);
                    graphics.fillRect(0, screenHeight - margin, screenWidth, margin+animRepeat);
                    if (bestTime < screenHeight) drawBoard(graphics);
                    Gfx.drawSprite(graphics, screenWidth, 0, 201, 0);
                    if (actionMode == 9) Gfx.drawSprite(graphics, screenWidth - Gfx.metrics[2014] + Gfx.metrics[2016], 0, 202, 0);
                    Gfx.drawSprite(graphics, (screenWidth - 1 - Gfx.metrics[1854]), screenHeight, 185, 16389);
                }
                break;

            default:
                 {
                    int bottomPadLine;
                    // The top strip is filled only when 44 plus the rows leave room.
                    if ((bottomPadLine = (screenHeight - (44 + (rowCount * 12)))) > 0) {
                        graphics.setColor(colors[3]);
                        graphics.fillRect(0, 0, screenWidth, bottomPadLine + animRepeat + 1);
                    }

                    fillBar(screenWidth, 39);
                    drawBoard(graphics);
                    // Soft keys are drawn active except in states 4 and 6.
                    drawSoftKeys(graphics, actionMode != 4 && actionMode != 0x06);
                    if (gameMode == 0 || gameMode == 3) drawScore(graphics);
                    drawHint(graphics);

                    if (canDrop) {
                        if (actionMode == 6) {
                            Gfx.drawSprite(graphics, Gfx.metrics[1954] + ((screenWidth - Gfx.metrics[1954] - Gfx.metrics[1904] - Gfx.metrics[1974]) >> 1), 0, 197, 1);
                        }
                        else {
                            Gfx.drawSprite(graphics, Gfx.metrics[1954] + ((screenWidth - Gfx.metrics[1954] - Gfx.metrics[1904] - Gfx.metrics[1974]) >> 1), 0, 197, 0);
                        }
                    }

                    if (actionMode != 4) {
                        drawCursor(graphics);
                    }
                }
                break;
        }
    }

    public final void updateTransition() {

        // This is a fifth of delayTimer, while the reassignment below keeps 60% of it. With
        // delayTimer 100, moveView receives -20 and 60 remains.
        int num = (delayTimer - (delayTimer * 0x3C / 0x64)) / 2;

        moveView(-num, 0);
        refreshLayout();


        delayTimer = delayTimer * 0x3C / 100;
        // These decay to 60% per tick from the values setSelection sets, e.g. 20, 12, 7, 4, 2, 1,
        // 0. bottomPadding keeps 70% per tick.
        iconOffset = iconOffset * 6 / 10;
        playerX = playerX * 6 / 10;
        bottomPadding = bottomPadding * 70 / 100;

        // displayed counters ease towards their real values
        int diff;
        if ((diff = coins - activeLeft) != 0) {
            // The phase steps on even animFrame only. After the value settles it keeps stepping
            // until it wraps back to 0, so the four-phase cycle always finishes.
            if (animFrame % 2 == 0) {
                animPhaseX += 1;
                animPhaseX %= 4;
            }

            // Each tick leaves 70% of the gap, truncated towards zero, so the shown value always
            // lands exactly on the target. A gap of 10 goes 7, 4, 2, 1, 0.
            int step = diff * 70 / 100;
            activeLeft = coins - step;
        }
        else if (animPhaseX != 0) {
            if (animFrame % 2 == 0) {
                animPhaseX += 1;
                animPhaseX %= 4;
            }
        }
        // A negative activeRight switches off easing of the second counter.
        if (activeRight >= 0) {
            int diffRight;
            if ((diffRight = queryState(0) - activeRight) != 0) {
                if (animFrame % 2 == 0) {
                    animPhaseY += 1;
                    animPhaseY %= 4;
                }

                int step = diffRight * 70 / 100;
                activeRight = queryState(0) - step;
            }
            else if (animPhaseY != 0) {
                if (animFrame % 2 == 0) {
                    animPhaseY += 1;
                    animPhaseY %= 4;
                }
            }
        }


        if (actionMode != 0) {
            updateCameraPosition();
            updateStateTransitions();
        }

        if (Note.enabled) {
            // This is half the screen height not covered by rowCount rows of 12, plus one.
            // Math.min holds it at 1 once the board is taller than the screen. Height 208 with 10
            // rows gives 45.
            int padBottom = (screenHeight - Math.min(screenHeight, rowCount * 12)) >> 1;
            padBottom += 1;

            bestScore = 0;
            if (baseY < screenHeight - padBottom) {
                // The gap is always 44, so step is 44/20 = 2, then 2*70/100 = 1. baseY grows by
                // one per tick within 44 and screenHeight - padBottom, and bestScore receives the
                // distance actually moved.
                int step = ((screenHeight - (screenHeight - 44)) / 20) * 70 / 100;
                int prevBaseY = baseY;

                baseY += step;
                baseY = clampRange(baseY, screenHeight - (screenHeight - 44), screenHeight - padBottom);

                bestScore = baseY - prevBaseY;
                updateScrollBounds();
            }
        }

    }


    public final void setPendingAction(int action) {
        items.removeAllElements();
        this.activeCount = action;
    }

    public final void executePending() {
        // This undoes the last purchase made in state 3, and the refund mirrors the charge taken
        // there: the type cost or 20, then 20, then 35. Only the first element triggers the
        // refund, while every element in items is toggled. With items empty nothing is refunded,
        // but the pending mode is still cleared.
        if (activeCount != 0) {
            for (int i = 0; i < items.size(); ++i) {
                Level la = (Level) items.elementAt(i);
                if (activeCount == 1) {
                    if (i == 0) {
                        coins += Level.typeData[la.typeIndex][8] >= 0 ? Level.upgradeCost[Level.typeData[la.typeIndex][8]][0] : 20;
                    }

                    la.setActive(false);
                }
                else if (activeCount == 2) {
                    if (i == 0) {
                        coins += 20;
                    }

                    la.setActive(true);
                }
                else if (activeCount == 3) {
                    if (i == 0) {
                        coins += 35;
                    }

                    la.setActive(true);
                }
            }

            items.removeAllElements();
            activeCount = 0;
            // Recomputes card availability for the refunded coins and drops the focus.
            setMenuType(-hintTimer);
            setSelection(-1);
            if (hintId == 56) {
                hintId = 0;
            }
        }
    }


    public final void setMenuType(int timer) {
        if (timer == hintTimer) {
            return;
        }

        // a negated type only refreshes the current menu without swapping the cursor
        if (timer != -hintTimer) {
            // Switching type swaps cursor with columns, so the outgoing menu's position is kept in
            // columns and restored on the next switch.
            hintTimer = timer;
            int swap = cursor;
            cursor = columns;
            columns = swap;
        }

        switch(hintTimer) {
            case 0x01:
                cardCount = 0;

                itemIds[cardCount] = 188;
                cardLevels[cardCount] = 0;
                // For the fixed cards, flag 0 marks one that cannot be afforded, and -2/-3 are the
                // action codes handleInput state 1 acts on. gameMode 1 ignores the price.
                itemFlags2[cardCount] = (byte) (coins < 20 && gameMode != 1?0:-2);
                cardTypes[cardCount] = -2;
                itemCosts[cardCount] = 20;
                ++cardCount;

                itemIds[cardCount] = 189;
                cardLevels[cardCount] = 0;
                itemFlags2[cardCount] = (byte) (coins < 35 && gameMode != 1?0:-3);
                cardTypes[cardCount] = -3;
                itemCosts[cardCount] = 35;
                ++cardCount;

                for (int invIndex = 0; invIndex < Level.typeData.length; invIndex++) {
                    // Only types with both 0x400 and 0x800 set get a card. The two fixed cards
                    // plus these must fit in the 64-slot arrays.
                    if ((Level.typeData[invIndex][0] & 0xC00) == 0xC00) {
                        // On a negated refresh the id, level and type of each card are kept, so a
                        // type picked with keys 7/8 survives. Only cost and availability are
                        // recomputed for the new coin total.
                        if (timer != -hintTimer) {
                            itemIds[cardCount] = Level.typeData[invIndex][1];
                            cardLevels[cardCount] = (short) Math.max(0, Level.typeData[invIndex][3]);
                            cardTypes[cardCount] = (short)invIndex;
                        }

                        itemCosts[cardCount] = Level.typeData[invIndex][8] >= 0 ? Level.upgradeCost[Level.typeData[invIndex][8]][0] : 20;
                        // A card is selectable (-1) only when bit 0x1000 is clear, it is
                        // affordable or gameMode is 1, and column 10 is non-zero.
                        if ((Level.typeData[invIndex][0] & 0x1000) == 0 && (coins >= itemCosts[cardCount] || gameMode == 1) && Level.typeData[invIndex][10] != 0) {
                            itemFlags2[cardCount] = -1;
                        }
                        else itemFlags2[cardCount] = 0;

                        ++cardCount;
                    }
                }
                break;

            case 0x02:
                cardCount = 0;

                itemIds[cardCount] = 203;
                cardLevels[cardCount] = 0x4000;
                itemFlags2[cardCount] = 1;
                cardTypes[cardCount] = 0;
                itemCosts[cardCount] = 0;
                cardCount += 1;

                itemIds[cardCount] = 203;
                cardLevels[cardCount] = 0x4004;
                itemFlags2[cardCount] = 7;
                cardTypes[cardCount] = 0;
                itemCosts[cardCount] = 0;
                cardCount += 1;

                itemIds[cardCount] = 203;
                cardLevels[cardCount] = 0x4005;
                itemFlags2[cardCount] = (byte) (lastMode == 0x6 ? 0 : 2);
                cardTypes[cardCount] = 0;
                itemCosts[cardCount] = 0;
                cardCount += 1;

                itemIds[cardCount] = 203;
                cardLevels[cardCount] = 0x4006;
                itemFlags2[cardCount] = (byte) (lastMode == 0x6 ? 0 : 3);
                cardTypes[cardCount] = 0;
                itemCosts[cardCount] = 0;
                cardCount += 1;

                itemIds[cardCount] = 203;
                cardLevels[cardCount] = 0x4007;
                itemFlags2[cardCount] = (byte) (lastMode == 0x6 ? 0 : 4);
                cardTypes[cardCount] = 0;
                itemCosts[cardCount] = 0;
                cardCount += 1;

                itemIds[cardCount] = 203;
                cardLevels[cardCount] = 0x4008;
                itemFlags2[cardCount] = (byte) (lastMode == 0x6 ? 0 : 5);
                cardTypes[cardCount] = 0;
                itemCosts[cardCount] = 0;
                cardCount += 1;

                break;

        }

        // Types other than 1 and 2 leave the card arrays as they were.
        if (cardCount == 0) cursor = 0;

    }

    private final void setSelection(int selection) {
        if (focusId == selection) {
            return;
        }
        else {
            hoverItem = focusId;
            // Starts the icon slide offsets, which updateTransition decays back to 0.
            playerX = Gfx.metrics[1855];

            focusId = (short) selection;
            iconOffset = Gfx.metrics[1854] + 1;
        }
    }


    public final void setState(int state) {
        // bannerY stamps the time of the change. The first switch runs while actionMode still
        // holds the old state.
        bannerY = animTick;

        switch (state) {
            case 0x00:
                setSelection(0x4006);
                break;

            case 0x03:
                Level.updateAll();
                // fall through
            case 0x01:
                setSelection(0x4004);
                break;

            case 0x02:
                if (activeCount != 0) {
                    setSelection(0x4000);
                }
                else {
                    setSelection(-1);
                }
                break;

            case 0x04:
            case 0x05:
            case 0x08:
            case 0x09:
                setSelection(-1);
                break;

            case 0x06:
                setSelection(-1);
                break;
        }

        // The previous state is kept so state 4 can return to it when listOffset is negative.
        hintIndex = actionMode;
        actionMode = state;

        switch(actionMode) {
            case 0x09:
                dialogOpen = cursorX;

                // If the view centre lies below baseY, it is lifted one 12-pixel row and recentred
                // horizontally, counting the scroll still pending in delayTimer.
                if (centerY > baseY) {
                    centerX = (screenWidth/2) + delayTimer;
                    centerY = centerY - 0xC;
                    snapToGrid();
                }
                break;

            case 0x01:
            case 0x08:
                if (hintId == 49) {
                    hintId = 0;
                }
                break;

            case 0x02:
            case 0x03:
                if (centerY > baseY) {
                    centerX = (screenWidth/2) + delayTimer;
                    centerY = centerY - 0xC;
                    snapToGrid();
                }
                break;

            case 0x04:
                leftIcon = 0x4004;
                pendingScreen = -1;
                break;

            case 0x06:
                updateScrollFor(0x8);
                leftIcon = 0x4004;
                pendingScreen = 0x4000;
                snapToGrid();
                break;

            case 0x07:
                bottomPadding = screenHeight;
                leftIcon = 0x4004;
                pendingScreen = -1;
                break;


        }
    }

    public final void handleInput() {
        if (!inputEnabled) {
            return;
        }

        switch(actionMode) {
            case 0x00:
                if (isGroupActive(2)) {
                    cursorX -= 14;
                }
                if (isGroupActive(3)) {
                    cursorX += 14;
                }

                if (keyMode == 2) {
                    if (isGroupActive(10)) {
                        Note.selectNext();
                    }
                }

                if (isGroupActive(1)) {
                    cursorY -= 14;
                }
                if (isGroupActive(0)) {
                    cursorY += 14;
                }

                // Each press moves 14. X is held to baseX..baseY2 and Y to minOffsetY..maxOffsetY.
                cursorX = clampRange(cursorX, baseX, baseY2);

                cursorY = clampRange(cursorY, minOffsetY, maxOffsetY);
                break;

            case 0x01:
                if (!inputEnabled) {
                    return;
                }

                if (canDrop) {
                    if (isGroupActive(9)) {
                        setState(6);
                    }
                }

                if (isGroupActive(10)) {
                    setMenuType(1);
                    setState(2);
                }

                if (isGroupActive(0)) {
                    centerY = baseY - 1;
                    setMenuType(1);
                    setState(2);
                }

                // Each card step queues 42 of scroll in delayTimer for updateTransition to pay
                // out, and dragOffset moves the opposite way.
                if (isGroupActive(5) && cursor > 0) {
                    delayTimer -= 42;
                    dragOffset += 42;
                    cursor -= 1;
                    bannerY = animTick;
                }

                if (isGroupActive(6) && cursor < cardCount - 1){
                    delayTimer += 42;
                    dragOffset -= 42;
                    cursor += 1;
                    bannerY = animTick;
                }


                if (isGroupActive(4) && cardCount > 0) {
                    switch(itemFlags2[cursor]) {
                        case -3:
                        case -2:
                            hoverTarget = cardTypes[cursor];
                            setState(3);
                            setMenuType(1);
                            if (hintId == 52) {
                                hintId = 0;
                            }
                            break;

                        case -1:
                            setState(3);
                            hoverTarget = cardTypes[cursor];
                            if (hintId == 50) {
                                hintId = 0;
                            }
                            break;
                    }
                }

                // The first two cards are the fixed -2/-3 entries with no type group, so cycling
                // starts at index 2.
                if (cursor >= 2) {
                    if (isGroupActive(7)) {
                        cardTypes[cursor] = (short) Level.findSameGroup(cardTypes[cursor], true);
                        itemIds[cursor] = (short) Math.max(0, Level.typeData[cardTypes[cursor]][1]);
                        cardLevels[cursor] = (short) Math.max(0, Level.typeData[cardTypes[cursor]][3]);
                    }
                    else if (isGroupActive(8)) {
                        cardTypes[cursor] = (short) Level.findSameGroup(cardTypes[cursor], false);
                        itemIds[cursor] = (short) Math.max(0, Level.typeData[cardTypes[cursor]][1]);
                        cardLevels[cursor] = (short) Math.max(0, Level.typeData[cardTypes[cursor]][3]);
                    }
                }

                break;

            case 0x02:
                if (!inputEnabled) {
                    return;
                }

                if (canDrop) {
                    if (isGroupActive(9)) {
                        setState(6);
                    }
                }

                if (isGroupActive(10)) {
                    executePending();
                }

                readDirectionInput();


                if (isGroupActive(4) && cardCount > 0) {
                    setState(1);
                }

                break;

            case 0x03:
                if (!inputEnabled) {
                    return;
                }

                if (canDrop) {
                    if (isGroupActive(9)) {
                        setState(6);
                    }
                }

                if (isGroupActive(10)) {
                    setMenuType(1);
                    setState(2);
                }

                if (hoverTarget >= 0) {
                    if (isGroupActive(7)) {
                        hoverTarget = Level.findSameGroup(hoverTarget, true);
                        cardTypes[cursor] = (short) hoverTarget;
                        itemIds[cursor] = (short) Math.max(0, Level.typeData[hoverTarget][1]);
                        cardLevels[cursor] = (short) Math.max(0, Level.typeData[hoverTarget][3]);
                    }
                    else if (isGroupActive(8)) {
                        hoverTarget = Level.findSameGroup(hoverTarget, false);
                        cardTypes[cursor] = (short) hoverTarget;
                        itemIds[cursor] = (short) Math.max(0, Level.typeData[hoverTarget][1]);
                        cardLevels[cursor] = (short) Math.max(0, Level.typeData[hoverTarget][3]);
                    }
                }

                readDirectionInput();

                if (isGroupActive(4)) {
                    switch(hoverTarget) {
                        case -3:
                            // In gameMode 1 the purchase goes ahead whatever coins holds, and the
                            // price is still subtracted, so coins can go below zero.
                            if (coins >= 35 || gameMode == 1) {
                                // setPendingAction runs first so items is emptied before the
                                // placement, leaving executePending only this purchase.
                                setPendingAction(3);

                                Level.updateAll();
                                Audio.place(centerX + cursorX, centerY - cursorY, true);
                                setState(2);

                                if (hintId == 53) {
                                    hintId = 0;
                                }
                                coins -= 35;
                                setMenuType(-hintTimer);

                                Audio.refresh();
                                if (Gfx.isFlagSet(2)) {
                                    Gfx.showEvent(12);
                                }
                            }
                            break;

                        case -2:
                            busy = Audio.canPlace(centerX + cursorX, centerY - cursorY);
                            if (busy)
                                if (coins >= 20 || gameMode == 1) {
                                    setPendingAction(2);
                                    Audio.place(centerX + cursorX, centerY - cursorY, false);
                                    setState(2);
                                    if (hintId == 53) {
                                        hintId = 0;
                                    }
                                    coins -= 20;
                                    setMenuType(-hintTimer);

                                    Audio.refresh();
                                    if (Gfx.isFlagSet(2)) {
                                        Gfx.showEvent(12);
                                    }
                                }
                            break;

                        default:
                            // Level coordinates are taken relative to the board top, which is
                            // baseY less rowCount rows of 12.
                            busy = Level.canPlace(hoverTarget, centerX + cursorX, centerY - cursorY - (baseY - (rowCount) * 12));
                            if (busy)
                                if (coins >= (Level.typeData[hoverTarget][8] >= 0 ? Level.upgradeCost[Level.typeData[hoverTarget][8]][0] : 20) || gameMode == 1) {
                                    setPendingAction(1);

                                    Level la = new Level(hoverTarget, centerX + cursorX, centerY - cursorY - (baseY - (rowCount) * 12), true);
                                    la.insertSorted();

                                    setState(1);
                                    if (hintId == 51) {
                                        hintId = 0;
                                    }

                                    coins -= Level.typeData[hoverTarget][8] >= 0 ? Level.upgradeCost[Level.typeData[hoverTarget][8]][0] : 20;

                                    // Refreshing after the charge disables the cards that can no
                                    // longer be afforded.
                                    setMenuType(-hintTimer);

                                    Audio.refresh();
                                    la.showHint();
                                }
                            break;
                    }

                }
                break;

            case 0x04:
                // Confirm (10 or 4) and cancel (11) leave the same way: to listOffset when it is
                // non-negative, otherwise to the previous state. Only confirmed differs.
                if (isGroupActive(10) || isGroupActive(4)) {
                    if (hintId == 55) {
                        hintId = 0;
                    }
                    confirmed = true;

                    if (listOffset >= 0) setState(listOffset);
                    else
                    setState(hintIndex);
                }

                if (isGroupActive(11)) {
                    if (hintId == 55) {
                        hintId = 0;
                    }
                    confirmed = false;

                    if (listOffset >= 0) setState(listOffset);
                    else
                        setState(hintIndex);
                }

                if (isGroupActive(1)) {
                    setPosition(buttonLabels, 0, 6);
                }
                else if (isGroupActive(0)) {
                    setPosition(buttonLabels, 0, -6);
                }
                else setPosition(buttonLabels, 0, 0);
                break;

            case 0x05:
                if (isGroupActive(4)) {
                    setState(6);
                }
                if (isGroupActive(1)) {
                    setState(2);
                    // The offset term matches the x used for sprite 197 in paintByState, so these
                    // jumps land relative to that banner.
                    centerX = Gfx.metrics[1954] + ((screenWidth - Gfx.metrics[1954] - Gfx.metrics[1904] - Gfx.metrics[1974]) >> 1) + 12 - boardMarginX;
                    centerY = 24 + 2 * Gfx.metrics[1975] / 3;
                    snapToGrid();
                }
                if (isGroupActive(3)) {
                    setState(2);
                    centerX = Gfx.metrics[1954] + ((screenWidth - Gfx.metrics[1954] - Gfx.metrics[1904] - Gfx.metrics[1974]) >> 1) + Gfx.metrics[1974] + 6 + 1 - boardMarginX;
                    centerY = 12;
                    snapToGrid();
                }
                if (isGroupActive(2)) {
                    setState(2);
                    centerX = Gfx.metrics[1954] + ((screenWidth - Gfx.metrics[1954] - Gfx.metrics[1904] - Gfx.metrics[1974]) >> 1) - 6 - 1 - boardMarginX;
                    centerY = 12;
                    snapToGrid();
                }
                break;

            case 0x06:
                if (isGroupActive(10) || isGroupActive(4)) {
                    Gfx.playMusic(musicId);
                    // Game mode 3 skips saving. Confirming does not change actionMode here.
                    if (gameMode != 3) saveState();
                    Note.enabled = true;
                    counter = 0;

                    if (Gfx.isFlagSet(1)) {
                        Gfx.clearEvents();
                        Gfx.showEvent(5);
                    }
                }

                if (isGroupActive(11)) {
                    focusId = -1;
                    hoverItem = -1;
                    setState(2);
                    centerY = screenHeight / 2;
                    centerX = screenWidth / 2;
                    snapToGrid();
                }

                if (isGroupActive(1)) {
                    setPosition(buttonLabels, 0, 6);
                }
                else if (isGroupActive(0)) {
                    setPosition(buttonLabels, 0, -6);
                }
                else setPosition(buttonLabels, 0, 0);
                break;

            case 0x07:
                if (buttonLabels != null) {
                    if (isGroupActive(1)) {
                        setPosition(buttonLabels, 0, 6);
                    }
                    else if (isGroupActive(0)) {
                        setPosition(buttonLabels, 0, -6);
                    }
                    else setPosition(buttonLabels, 0, 0);
                } else if (bottomBarHeight > screenHeight - Gfx.metrics[1625]) {
                    if (isGroupActive(1)) {
                        returnPage -= 6;
                    }
                    else if (isGroupActive(0)) {
                        returnPage += 6;
                    }

                    // Scroll stays between minus the overflow and 0. With content 300 high and 250
                    // visible, returnPage ranges from -50 to 0.
                    returnPage = clampRange(returnPage, -(bottomBarHeight - (screenHeight - Gfx.metrics[1625])), 0);
                }
                break;

            case 0x08:
                if (isGroupActive(5) && cursor > 0) {
                    delayTimer -= 42;
                    cursor -= 1;
                    bannerY = animTick;
                }

                if (isGroupActive(6) && cursor < cardCount - 1){
                    delayTimer += 42;
                    cursor += 1;
                    bannerY = animTick;
                }


                if (isGroupActive(0)) {
                    centerY = baseY - 1;
                    setMenuType(2);
                    setState(0x09);
                }

                if (isGroupActive(4)) {
                    // lastMode keeps the chosen code, and setMenuType(2) checks it against 6.
                    lastMode = itemFlags2[cursor];
                    switch (itemFlags2[cursor]) {
                        case 0x01:
                            Gfx.openScreen(37);
                            break;

                        case 0x07:
                            if (exitPending) {
                                isEnabled = true;
                                Gfx.openScreen(7);
                            }
                            else {
                                isEnabled = false;
                                Gfx.queue.removeAllElements();
                                Gfx.changeScreen(28);
                                Gfx.screenChanged = true;
                            }
                            break;

                        case 0x04:
                        case 0x05:
                            hoverTarget = cardTypes[cursor];
                            setState(0x9);
                            break;
                    }
                }
                break;

            case 0x09:
                if (isGroupActive(2)) {
                    cursorX -= 14;
                }
                if (isGroupActive(3)) {
                    cursorX += 14;
                }

                if (isGroupActive(1)) {
                    cursorY -= 14;
                }
                if (isGroupActive(0)) {
                    cursorY += 14;
                }

                if (isGroupActive(4)) {
                    // Returns to the menu only when it has cards.
                    if (cardCount > 0) setState(8);
                }
                cursorX = clampRange(cursorX, baseX, baseY2);

                break;
        }
    }


}
