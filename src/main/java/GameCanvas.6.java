import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static boolean enabled = true;
    public static boolean suspended = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] colors;
    public static Font[] fonts;
    public static Image backgroundImage = null;
    public static GameApp app;
    public static long timestamp = -1L;
    public static short[] dragEvents = new short[90];
    public static Vector[] itemLists = new Vector[10];
    public static int gameState;

    /** If non-null, contains the message lines to be displayed to the user. */
    private Vector messages;
    private int messageIndex;
    private int messageTicks;
    private int messageFlags;
    private int actionDelay;

    public static int totalCount;

    public short[] itemIds = new short[64];
    public short[] cardLevels = new short[64];
    public byte[] itemFlags2 = new byte[64];
    public short[] cardTypes = new short[64];
    public short[] itemCosts = new short[64];

    public int cursor = 0;
    public int columns = 0;
    public int delayTimer = 0;
    public int actionMode = 0;
    public int hintTextTime = 0;
    public int centerX = 60;
    public int centerY = 60;
    public short focusId = 0;
    public short focusId2 = 0;
    public short mouseShift = 0;
    public short mouseAnim1 = 0;
    public boolean showInfoPanel = true;
    public boolean needRedraw = true;
    public boolean showingHint = true;
    public boolean canDrop = true;
    public boolean inputEnabled = true;
    public boolean haveFocus = false;

    private Object[] buttonLabels_unused_guard;
    public Object[] buttonLabels;
    public int[] itemXs;
    public int[] itemYs;
    public int[] itemKinds;
    public int[] itemTimers;
    public int[] itemFlags;
    public int textPixelsScrolled;
    /**
     * This captures screenHeight when the canvas is built, which is 0 if it has not been set yet.
     * drawResults draws only while this is 0.
     */
    public int resultsPage = screenHeight;
    public int scrollOffset = 0;
    public static int baseY;
    public static int bestScore;
    public static int bestTime;
    public int dragOffset = 0;
    public int[] lineWidths = new int[20];
    public int scriptStep = 0;

    // groups of text ids shown together in one scrolling text block
    public int[][] groupItems = {
        new int[0],
        { 33, 43 },
        { 50 },
        { 39, 41 },
        { 37, 35, 36, 34 },
        { 40, 42, 44, 46 },
        { 38 },
        { 51 },
        { 48, 49 }
        };
    public int bribeValue1 = 0;
    public int bribeValue2 = 0;
    public int bribeIndex = 0;
    public int coins = 0;
    public byte[] cellStates = new byte[30];
    public int checkpointY = 0;
    public int clearTarget = 0;
    public static long savedTime;
    public static int frameCounter;

    /** Draws the selected card's cost (and its duration, if it has one) in a framed box above baseY. */
    private final void drawCosts( Graphics g )
    {
        if( delayTimer != 0 )
        {
            return;
        }
        // drawNumber is called with a null Graphics here only for the width it returns.
        int costWidth = drawNumber( null, 0, 0, itemCosts[cursor] ) + 12 + Gfx.metrics[1914];
        short type = cardTypes[cursor];
        int timeWidth = 0;
        if( type >= 0 && Level.typeData[type][10] >= 0 )
        {
            timeWidth = drawNumber( null, 0, 0, Level.typeData[type][10] ) + Gfx.metrics[1944] + 10;
        }
        // The box starts one piece left of the centre, so its two corner pieces alone are centred.
        // Any width beyond those two pieces is rounded up to whole middle pieces, and each middle
        // piece shifts the box left by half a piece. With 10-pixel pieces and 35 pixels of
        // content, extra is 15, pieces is 2, the box is 40 wide and left moves 10 further.
        int left = ( screenWidth >> 1 ) - Gfx.metrics[1674];
        int extra = costWidth + timeWidth - ( Gfx.metrics[1674] << 1 );
        int pieces = extra / Gfx.metrics[1674];
        // When extra is zero or negative, the remainder is never positive, so pieces stays at most
        // 0 and only the two corners are drawn.
        if( extra % Gfx.metrics[1674] > 0 )
        {
            pieces++;
        }
        if( pieces > 0 )
        {
            left -= pieces * Gfx.metrics[1674] >> 1;
        }
        int x = left;
        Gfx.drawTile( g, x, baseY - Gfx.metrics[1675], 167, 0 ); /* Top-left corner piece. */
        Gfx.drawTile( g, x, baseY, 167, 32 ); /* Lower-left corner piece. */
        x += Gfx.metrics[1674];
        for( int piece = 0; piece < pieces; piece++ )
        {
            Gfx.drawTile( g, x, baseY - Gfx.metrics[1675], 167, 1 ); /* Top border piece. */
            Gfx.drawTile( g, x, baseY, 167, 33 ); /* Lower border piece. */
            x += Gfx.metrics[1674];
        }
        Gfx.drawTile( g, x, baseY - Gfx.metrics[1675], 167, 2 ); /* Top-right corner piece. */
        Gfx.drawTile( g, x, baseY, 167, 34 ); /* Lower-right corner piece. */
        // Moves x to the right edge of the right corner, then back by the cost's width plus 6, so
        // the cost ends 6 pixels inside the box.
        x += Gfx.metrics[1674] - drawNumber( null, 0, 0, itemCosts[cursor] ) - 6;
        int coinY = baseY - ( Gfx.metrics[1915] >> 1 ) + Gfx.metrics[1677];
        Gfx.drawTile( g, x, baseY - ( Gfx.metrics[1915] >> 1 ) + Gfx.metrics[1677], 191, 0 ); /* Cost coin graphic. */
        // The shift binds looser than the minus, so this is (coin height - digit height) / 2. A
        // 20-pixel coin and 12-pixel digits put the text 4 pixels lower.
        int textY = coinY + ( Gfx.metrics[1915] - Gfx.metrics[1925] >> 1 );
        drawNumber( g, x, textY, itemCosts[cursor] ); /* Cost amount. */
        if( timeWidth > 0 )
        {
            int timeX = left + 6;
            Gfx.drawTile( g, timeX, textY, 194, 0 );
            drawNumber( g, timeX + Gfx.metrics[1944], textY, Level.typeData[type][10] );
        }
    }

    /** Draws the hint bar with the current time. */
    private final void drawHint( Graphics g )
    {
        if( !showingHint )
        {
            return;
        }
        Gfx.drawTile( g, 0, 0, 195, 0 ); /* Background image for hint text. */
        drawTime( g, 23, 2, queryState( 0 ), false );
    }

    /** Draws seconds as mm:ss; the colon blinks on odd seconds unless showColon is set. */
    private final void drawTime( Graphics g, int x, int y, int seconds, boolean showColon )
    {
        // Minutes and seconds below 10 get a leading zero drawn first, so 65 seconds shows as
        // 01:05. Minutes of 100 or more print all their digits.
        int minutes = seconds / 60;
        int secs = seconds % 60;
        if( minutes < 10 )
        {
            x += drawNumber( g, x, y, 0 );
        }
        int colonX = x + drawNumber( g, x, y, minutes );
        // The colon is hidden on odd seconds, so a running clock blinks it once per second.
        // showColon keeps it steady.
        if( ( secs & 1 ) == 0 || showColon )
        {
            Gfx.drawTile( g, colonX, y, 193, 0 );
        }
        int secondsX = colonX + Gfx.metrics[1934];
        if( secs < 10 )
        {
            secondsX += drawNumber( g, secondsX, y, 0 );
        }
        drawNumber( g, secondsX, y, secs );
    }

    /** Draws the pending message lines centred on the screen. */
    private final void drawMessages( Graphics g )
    {
        // Nothing is drawn once messageTicks reaches messageIndex, even while messages is still
        // set.
        if( messages != null && messageTicks < messageIndex )
        {
            if( messages.size() == 1 )
            {
                Gfx.drawText( g, screenWidth / 2, screenHeight / 2 + actionDelay,
                        (String) messages.elementAt( 0 ), 0x8, 0x21, 3,
                        messageFlags, 0 );
                return;
            }
            for( int i = 0; i < messages.size(); i++ )
            {
                // Line i is offset by (i - (n - 1)) line heights, so the last line sits at the
                // centre and the earlier lines stack above it. With 3 lines the offsets are -2, -1
                // and 0 line heights.
                Gfx.drawText( g, screenWidth / 2, screenHeight / 2
                        + actionDelay + ( i - ( messages.size() - 1 ) )
                        * Gfx.lineHeight( 0x8 ),
                        (String) messages.elementAt( i ), 0x8, 0x21, 3,
                        messageFlags, 0 );
            }
        }
    }

    /** Draws the result page: the values reached and, when the target was met, the rating and the best values. */
    public final void drawResults( Graphics g )
    {
        int y = Gfx.metrics[1625] * 2 + scrollOffset;
        if( resultsPage == 0 )
        {
            g.setFont( fonts[1] );
            g.setColor( 0xFFFFFF );
            g.setClip( 0, Gfx.metrics[1625] * 2, screenWidth, screenHeight - Gfx.metrics[1625] - Gfx.metrics[1625] * 2 );
            drawTextGroup( 2, 5, y, colors[19], colors[14], g );
            y += dragEvents[19] + 2;
            drawTextGroup( 0, 5, y, colors[18], colors[14], g );
            y += dragEvents[1] + 2;
            int labelWidth = Gfx.stringWidth( (String) itemLists[0].lastElement(), fonts[dragEvents[3]] );
            int numberWidth = drawNumber( null, 0, 0, coins );
            // the value goes on the label's line if both fit, else below it
            if( numberWidth + Gfx.metrics[1914] + labelWidth + 15 < screenWidth )
            {
                int lineHeight = Math.max( Gfx.metrics[1915], Gfx.lineHeight( dragEvents[3] ) );
                // On the inline path the coin and number go on the line already drawn (its top is
                // y - 2 - lineHeight) and are centred within it, so y does not advance.
                Gfx.drawTile( g, screenWidth - numberWidth - 5, y - 2 - lineHeight + ( lineHeight - Gfx.metrics[1915] >> 1 ), 191, mouseShift );
                drawNumber( g, screenWidth - numberWidth - 5, y - 2 - lineHeight + ( lineHeight - Gfx.metrics[1925] >> 1 ), bribeValue1 );
            }
            else
            {
                Gfx.drawTile( g, screenWidth - numberWidth - 5, y, 191, mouseShift );
                drawNumber( g, screenWidth - numberWidth - 5, y + ( Gfx.metrics[1915] - Gfx.metrics[1925] >> 1 ), bribeValue1 );
                y += Gfx.metrics[1915];
            }
            drawTextGroup( 1, 5, y, colors[18], colors[14], g );
            y += dragEvents[10] + 10;
            int timeLabelWidth = Gfx.stringWidth( (String) itemLists[1].lastElement(), fonts[dragEvents[12]] );
            // This is a fixed width for four digits and a colon. It matches drawTime's zero-padded
            // mm:ss output while minutes stay below 100.
            int timeWidth = 4 * Gfx.metrics[1924] + Gfx.metrics[1934];
            if( timeWidth + Gfx.metrics[1964] + timeLabelWidth + 15 < screenWidth )
            {
                int lineHeight = Math.max( Gfx.metrics[1965], Gfx.lineHeight( dragEvents[12] ) );
                Gfx.drawTile( g, screenWidth - timeWidth - 2 - 5, y - 10 - lineHeight + ( lineHeight - Gfx.metrics[1965] >> 1 ), 196, mouseAnim1 );
                drawTime( g, screenWidth - timeWidth - 5, y - 10 - lineHeight + ( lineHeight - Gfx.metrics[1925] >> 1 ), bribeValue2, true );
            }
            else
            {
                Gfx.drawTile( g, screenWidth - timeWidth - 5, y, 196, mouseAnim1 );
                drawTime( g, screenWidth - timeWidth - 5, y + ( Gfx.metrics[1965] - Gfx.metrics[1925] >> 1 ), bribeValue2, true );
                y += Gfx.metrics[1965];
            }
            if( bribeValue1 == coins )
            {
                // The rating starts at 2 and drops by one for each threshold met, so it ranges
                // over 0..2. It is 0 only when both the coin and the time thresholds are met.
                int rating = 2;
                if( coins <= clearTarget )
                {
                    rating--;
                }
                if( queryState( 0 ) <= checkpointY )
                {
                    rating--;
                }
                drawTextGroup( 3, 5, y, colors[19], colors[14], g );
                y += dragEvents[28] + 2;
                // The rating graphic is drawn only when the stored state for this entry is greater
                // than the rating just reached.
                if( cellStates[bribeIndex] > rating )
                {
                    // Each animation frame is held for 5 ticks of frameCounter, and the frames
                    // cycle through Gfx.metrics[1641]. With 4 frames and a counter of 37, 37 % 20
                    // = 17 and 17 / 5 gives frame 3. The frame takes the low 4 bits and the rating
                    // the bits above, so the frame count must stay below 16.
                    int frame = frameCounter % ( Gfx.metrics[1641] * 5 ) / 5;
                    Gfx.drawTile( g, screenWidth / 2, y, 164, frame | rating << 4 );
                    y += Gfx.metrics[1645];
                }
                y += 10;
                drawTextGroup( 5, 5, y, colors[18], colors[14], g );
                y += dragEvents[46] + 2;
                drawTextGroup( 0, 5, y, colors[18], colors[14], g );
                y += dragEvents[1] + 2;
                int bestLabelWidth = Gfx.stringWidth( (String) itemLists[0].lastElement(), fonts[dragEvents[3]] );
                int bestWidth = drawNumber( null, 0, 0, clearTarget );
                if( bestWidth + Gfx.metrics[1914] + bestLabelWidth + 15 < screenWidth )
                {
                    int lineHeight = Math.max( Gfx.metrics[1915], Gfx.lineHeight( dragEvents[3] ) );
                    Gfx.drawTile( g, screenWidth - bestWidth - 5, y - 2 - lineHeight + ( lineHeight - Gfx.metrics[1915] >> 1 ), 191, 0 );
                    drawNumber( g, screenWidth - bestWidth - 5, y - 2 - lineHeight + ( lineHeight - Gfx.metrics[1925] >> 1 ), clearTarget );
                }
                else
                {
                    Gfx.drawTile( g, screenWidth - bestWidth - 5, y, 191, 0 );
                    drawNumber( g, screenWidth - bestWidth - 5, y + ( Gfx.metrics[1915] - Gfx.metrics[1925] >> 1 ), clearTarget );
                    y += Gfx.metrics[1915];
                }
                drawTextGroup( 1, 5, y, colors[18], colors[14], g );
                y += dragEvents[10] + 2;
                int bestTimeLabelWidth = Gfx.stringWidth( (String) itemLists[1].lastElement(), fonts[dragEvents[12]] );
                int bestTimeWidth = 4 * Gfx.metrics[1924] + Gfx.metrics[1934];
                if( bestTimeWidth + Gfx.metrics[1964] + bestTimeLabelWidth + 15 < screenWidth )
                {
                    int lineHeight = Math.max( Gfx.metrics[1965], Gfx.lineHeight( dragEvents[12] ) );
                    Gfx.drawTile( g, screenWidth - bestTimeWidth - 2 - 5, y - 2 - lineHeight + ( lineHeight - Gfx.metrics[1965] >> 1 ), 196, 0 );
                    drawTime( g, screenWidth - bestTimeWidth - 5, y - 2 - lineHeight + ( lineHeight - Gfx.metrics[1925] >> 1 ), checkpointY, true );
                }
                else
                {
                    Gfx.drawTile( g, screenWidth - bestTimeWidth - 5, y, 196, 0 );
                    drawTime( g, screenWidth - bestTimeWidth - 5, y + ( Gfx.metrics[1965] - Gfx.metrics[1925] >> 1 ), checkpointY, true );
                    y += Gfx.metrics[1965];
                }
                if( savedTime == 0L || hasRecord( -1 ) )
                {
                    y += 10;
                    drawTextGroup( 6, 5, y, colors[18], colors[14], g );
                    y += dragEvents[55] + 2;
                }
                // shown when this entry is the only one with a state set and the best rating was reached
                boolean onlyEntry = false;
                if( cellStates[bribeIndex] != 0 && rating == 0 )
                {
                    onlyEntry = true;
                    for( int j = 0; j < cellStates.length; j++ )
                    {
                        if( cellStates[j] != 0 && j != bribeIndex )
                        {
                            onlyEntry = false;
                        }
                    }
                }
                if( onlyEntry )
                {
                    y += 10;
                    drawTextGroup( 7, 5, y, colors[19], colors[14], g );
                    y += dragEvents[64] + 2 + 10;
                }
            }
            // Stores the content height without the scroll offset, so scrolling can be limited to
            // the real extent of the text.
            textPixelsScrolled = y - scrollOffset;
            g.setClip( 0, screenHeight - Gfx.metrics[1625], screenWidth, Gfx.metrics[1625] );
            // scroll arrows
            if( y > screenHeight - Gfx.metrics[1625] )
            {
                Gfx.drawTile( g, ( screenWidth >> 1 ) - Gfx.metrics[1604], screenHeight, 160, 16391 );
            }
            if( scrollOffset < 0 )
            {
                Gfx.drawTile( g, ( screenWidth >> 1 ) + Gfx.metrics[1604], screenHeight, 160, 16392 );
            }
        }
    }

    /**
     * The height is clamped to at least 44 (22 in action mode 7) minus the bar height, and at most
     * half the screen minus the font height and the bar. Math.min runs last, so the upper bound
     * wins if the two cross. With a 320-pixel screen, a 16-pixel font and a 20-pixel bar, a
     * 200-pixel text is cut to 124.
     */
    public final synchronized void updateScrollFor( int cardType )
    {
        buttonLabels = createTextBlock( screenWidth - 4, 37, 0, 0xA0 );
        addTextItem( buttonLabels, Gfx.textKey( cardType ), itemXs );
        final int[] text = (int[]) buttonLabels[0];
        if( actionMode != 7 )
        {
            textPixelsScrolled = Math.min( screenHeight / 2 - fonts[8].getHeight() - Gfx.metrics[1625],
                    Math.max( 44 - Gfx.metrics[1625], text[9] ) );
        }
        else
        {
            textPixelsScrolled = Math.min( screenHeight / 2 - fonts[8].getHeight() - Gfx.metrics[1625],
                    Math.max( 22 - Gfx.metrics[1625], text[9] ) );
        }
        text[3] = textPixelsScrolled;
    }

    public final synchronized void updateScrollWithLevel( int cardType )
    {
        buttonLabels = createTextBlock( screenWidth - 4, 37, 0, 0xA0 );
        addTextItem( buttonLabels, Gfx.textKey( 0x42 ), itemTimers );
        addTextItem( buttonLabels, Gfx.textKey( cardType ), itemXs );
        final int[] text = (int[]) buttonLabels[0];
        if( actionMode != 7 )
        {
            textPixelsScrolled = Math.min( screenHeight / 2 - fonts[8].getHeight() - Gfx.metrics[1625],
                    Math.max( 44 - Gfx.metrics[1625], text[9] ) );
        }
        else
        {
            textPixelsScrolled = Math.min( screenHeight / 2 - fonts[8].getHeight() - Gfx.metrics[1625],
                    Math.max( 22 - Gfx.metrics[1625], text[9] ) );
        }
        text[3] = textPixelsScrolled;
    }

    public final synchronized void updateScrollGroup( int cardType, int group )
    {
        buttonLabels = createTextBlock( screenWidth - 4, 37, 0, 0xA0 );
        addTextItem( buttonLabels, Gfx.textKey( cardType ), itemXs );
        // Group texts are appended in table order after the card text. Group 0 is empty and adds
        // nothing.
        for( int i = 0; i < groupItems[group].length; i++ )
        {
            addTextItem( buttonLabels, Gfx.textKey( groupItems[group][i] ), itemKinds );
        }
        final int[] text = (int[]) buttonLabels[0];
        // Adds 7 pixels of padding to the measured text height before clamping.
        textPixelsScrolled = Math.min( screenHeight / 2 - fonts[8].getHeight() - Gfx.metrics[1625],
                Math.max( 44 - Gfx.metrics[1625], text[9] + 2 + 5 ) );
        text[3] = textPixelsScrolled;
    }

    public final synchronized void updateScrollPair( int cardType1, int cardType2 )
    {
        buttonLabels = createTextBlock( screenWidth - 4, 37, 0, 0xA0 );
        addTextItem( buttonLabels, Gfx.textKey( cardType1 ), itemYs );
        addTextItem( buttonLabels, Gfx.textKey( cardType2 ), itemXs );
        final int[] text = (int[]) buttonLabels[0];
        textPixelsScrolled = Math.min( screenHeight / 2 - fonts[8].getHeight() - Gfx.metrics[1625],
                Math.max( 44 - Gfx.metrics[1625], text[9] + 2 + 5 ) );
        text[3] = textPixelsScrolled;
    }

    public final synchronized void updateScrollItem( int cardType, int boss, int card )
    {
        buttonLabels = createTextBlock( screenWidth - 4, 37, 0, 0xA0 );
        // Slots 7 and 9 hold the image and card, with -1 meaning none. Slot 8 is only recomputed
        // for a real image, so it keeps its old value otherwise.
        itemFlags[7] = boss;
        itemFlags[9] = card;
        if( boss != -1 )
        {
            // horizontal offset of the image from its alignment flags
            if( ( Gfx.metrics[( boss * 0xA ) + 3] & 0x20 ) != 0 )
            {
                itemFlags[8] = Gfx.metrics[( boss * 0xA ) + 5]
                        - Gfx.metrics[( boss * 0xA ) + 7];
            }
            else if( ( Gfx.metrics[( boss * 0xA ) + 3] & 0x2 ) != 0 )
            {
                itemFlags[8] = ( Gfx.metrics[( boss * 0xA ) + 5] / 2 )
                        - Gfx.metrics[( boss * 0xA ) + 7];
            }
            else
            {
                itemFlags[8] = -Gfx.metrics[( boss * 0xA ) + 7];
            }
        }
        addTextItem( buttonLabels, Gfx.textKey( cardType ), itemFlags );
        final int[] text = (int[]) buttonLabels[0];
        textPixelsScrolled = Math.min( screenHeight / 2 - fonts[8].getHeight() - Gfx.metrics[1625],
                Math.max( 44 - Gfx.metrics[1625], text[9] + 2 + 5 ) );
        text[3] = textPixelsScrolled;
    }

    /**
     * This must run after colors is filled and screenHeight is set, since the style arrays and
     * baseY read them.
     */
    public final void reset()
    {
        canDrop = true;
        inputEnabled = true;
        showingHint = true;
        showInfoPanel = true;
        needRedraw = true;
        messageIndex = 0;
        actionDelay = 0;
        inputEnabled = true;

        baseY = screenHeight - 44;
        bestScore = 0;
        bestTime = screenHeight - ( Gfx.metrics[2034] + 7 );

        setSelection( -1 );
        focusId = -1;
        focusId2 = -1;
        actionMode = 0;
        hintTextTime = 0;
        cursor = 2;
        // With cursor 2 this is -84, i.e. two 42-pixel steps.
        dragOffset = -( cursor * 42 );
        columns = 2;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        snapToGrid();
        // Id and level -1 mark an empty one of the 64 card slots.
        for( int card = 0; card < 64; card++ )
        {
            itemIds[card] = cardLevels[card] = -1;
            itemFlags2[card] = 0;
            cardTypes[card] = 0;
        }

        itemXs = new int[7];
        itemXs[0] = 1;
        itemXs[4] = 0;
        itemXs[3] = 5;
        itemXs[5] = colors[6];
        itemXs[6] = 0;

        itemYs = new int[7];
        itemYs[0] = 1;
        itemYs[4] = 0;
        itemYs[3] = 6;
        itemYs[5] = colors[7];
        itemYs[6] = 0;

        // This style has 10 slots rather than 7 because updateScrollItem keeps image data in slots
        // 7 to 9. Slots 7 and 9 start at -1 (no image).
        itemFlags = new int[10];
        itemFlags[0] = 4;
        itemFlags[4] = 0;
        itemFlags[3] = 5;
        itemFlags[5] = colors[6];
        itemFlags[6] = 0;
        itemFlags[7] = -1;
        itemFlags[9] = -1;

        itemKinds = new int[7];
        itemKinds[0] = 1;
        itemKinds[4] = 0;
        itemKinds[3] = 7;
        itemKinds[5] = colors[8];
        itemKinds[6] = 0;

        itemTimers = new int[7];
        itemTimers[0] = 1;
        itemTimers[4] = 0;
        itemTimers[3] = 6;
        itemTimers[5] = colors[9];
        itemTimers[6] = 0;
    }

    public final void loadState()
    {
        runScript( lineWidths );
    }

    public final boolean isFlagSet()
    {
        // True after clearSlots has written its header into lineWidths, because that header always
        // sets slot 0 to 1.
        if( lineWidths[0] == 1 )
        {
            return true;
        }
        return false;
    }

    /**
     * A null array is ignored. Otherwise every slot is zeroed and scriptStep restarts. A negative
     * state leaves the array all zero; any other state writes the header. The array needs at least
     * 12 entries, since index 11 is written.
     */
    public final void clearSlots( int[] scripts, int state )
    {
        if( scripts == null )
        {
            return;
        }
        scriptStep = 0;
        for( int cnt = 0; cnt < scripts.length; cnt++ )
        {
            scripts[cnt] = 0;
        }
        if( state < 0 )
        {
            return;
        }
        scripts[0] = 1;
        scripts[1] = state;
        scripts[11] = 12;
        scripts[10] = -1;
    }
}
