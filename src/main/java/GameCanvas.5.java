import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The board point under the cursor is centerX + cursorX across and cursorY + screenHeight - 44 -
 * centerY down; the scroll code below keeps these sums fixed while moving the view.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static boolean	running		= true;

	public static boolean	paused		= false;

	public static boolean	isEnabled	= true;

	public static int		frameCount;

	public static int		screenWidth	= 0;

	public static int		screenHeight	= 0;

	public static int		colors[];

	public static Font fonts[];

	public static LoadThread currentScreen;

	public static int		gameState	= -1;

	public int	tick	= 0;

	public static short[] itemData = new short[90];

	public static short animFrames2[] = new short[10];

	public static int keyMode;

	public static int cursorX;

	public static int cursorY;

	public static int baseX;

	public static int baseY2;

	public static int minOffsetY;

	public static int maxOffsetY;

	public static int pathCount;

	private int				moveCounter;

	private boolean	dirty	= false;

	private boolean	  hovering	= false;

	public static short keyRepeat;

	public static int rowCount;

	public static int boardMarginX;

	public int		lastMode	= 0;

	public boolean	dirty3	= false;

	/**
	 * itemIds, cardLevels, itemFlags2 and cardTypes are parallel per-card arrays; the strip reads
	 * only the first cardCount entries.
	 */
	public short[] itemIds= new short[64];

	public short[] cardLevels= new short[64];

	public byte[] itemFlags2= new byte[64];

	public short[] cardTypes= new short[64];

	public int cardCount= 0;

	public int cursor= 0;

	public int delayTimer= 0;

	public int actionMode= 0;

	public int hintTimer= 0;

	public int centerX=60;

	public int centerY=60;

	public int	hoverTarget	= -1;

	public int	  iconOffset = 0;

	public short focusId = 0;

	public short hoverItem = 0;

	public int		 playerFrame	= 0;

	public int		  playerState = 0;

	public int	accelX	= 0;

	public int	accelY			= 0;

	public boolean	introDone		= false;

	public boolean	movingY	= false;

	public short	animPhaseX	= 0;

	public boolean	dirty2		= true;

	public boolean	redrawTop	= true;

	public boolean	canDrop		= true;

	public boolean			busy			= false;

	public Object buttonLabels[];

	public int	bottomBarHeight;

	public short leftIcon = -1;

	public short pendingScreen = -1;

	public static int baseY;

	public static int bestTime;

	public String hintText = null;

	public int fontSize = 0;

	public int bannerY = 0;

	public int dragOffset = 0;

	public int hintId = 0;

	public int activeLeft = 0;

	public static int animTick;

	public static int animFrame;

	public static int gameMode;

	/**
	 * Pressing against the current direction flips the sign before stepping, so motion reverses at
	 * once instead of slowing down. If both keys of a pair are held, the later check wins.
	 */
	private final void readDirectionInput()
	{
		movingY = false;

		introDone = false;

		if (isGroupActive(2))
		{
			if (accelX > 0)
				accelX *= -1;
			accelX--;
			introDone = true;
		}

		if (isGroupActive(3))
		{
			if (accelX < 0)
				accelX *= -1;
			accelX++;
			introDone = true;
		}

		if (isGroupActive(0))
		{
			if (accelY > 0)
				accelY *= -1;
			accelY--;
			movingY = true;
		}

		if (isGroupActive(1))
		{
			if (accelY < 0)
				accelY *= -1;
			accelY++;
			movingY = true;
		}
	}

	/**
	 * A release after 1 to 3 frames of holding steps exactly one 12-pixel cell. A longer hold
	 * glides at ±10 per frame while held, then eases onto the grid after release.
	 */
	private final void updateCameraPosition()
	{
		if (!introDone)
		{
			if (accelX <= 3 && accelX > 0)
			{
				// This floors to the grid rather than rounding. With cursorX 30 and centerX 40: 46
				// / 12 * 12 = 36, minus 6 plus 12 gives 42, and 42 + 30 = 72 is on the grid.
				centerX = (centerX + cursorX % 12) / 12 * 12 - cursorX % 12 + 12;
				accelX = 0;
			}
			else
			{
				if (accelX >= -3 && accelX < 0)
				{
					centerX = (centerX + cursorX % 12) / 12 * 12 - cursorX % 12 - 12;
					accelX = 0;
				}
				else
				{
					accelX = 0;

					// round to the nearest 12-pixel grid cell
					int dist = cursorX + centerX;
					if (dist % 12 > 6)
						dist += 12;
					final int TEMP_centerX = dist / 12 * 12 - cursorX;

					// When gliding toward the nearest cell it stops on it. When gliding away it
					// stops one cell further on, which then becomes the nearest cell, so
					// playerFrame resets the next frame.
					if (centerX != TEMP_centerX)
						if (playerFrame == 0)
						{
							centerX = TEMP_centerX;
						}
						else if (centerX < TEMP_centerX)
						{
							centerX += playerFrame;
							if (playerFrame > 0)
							{
								if (centerX > TEMP_centerX)
									centerX = TEMP_centerX;
							}
							else
							{
								if (centerX < TEMP_centerX - 12)
									centerX = TEMP_centerX - 12;
							}
						}
						else
						{
							centerX += playerFrame;
							if (playerFrame > 0)
							{
								if (centerX > TEMP_centerX + 12)
									centerX = TEMP_centerX + 12;
							}
							else
							{
								if (centerX < TEMP_centerX)
									centerX = TEMP_centerX;
							}
						}
					else
						playerFrame = 0;
				}
			}
		}
		else
		{
			if (accelX > 3)
				playerFrame = 10;
			if (accelX < -3)
				playerFrame = -10;
			centerX += playerFrame;
		}

		if (!movingY)
		{
			// A remainder of exactly 6 rounds down. For a negative distance the Java remainder is
			// never above 6 and the division truncates toward zero.
			int dist = cursorY + screenHeight - 44 - centerY;

			if (dist % 12 > 6)
				dist += 12;

			int chosenY = cursorY + screenHeight - 44 - dist / 12 * 12;
			if (accelY <= 3 && accelY > 0)
			{
				centerY = chosenY + 12;
				accelY = 0;
			}
			else
			{
				if (accelY >= -3 && accelY < 0)
				{
					centerY = chosenY - 12;
					accelY = 0;
				}
				else
				{
					accelY = 0;
					if (centerY != chosenY)
						if (playerState == 0)
						{
							centerY = chosenY;
						}
						else if (centerY < chosenY)
						{
							centerY += playerState;
							if (playerState > 0)
							{
								if (centerY > chosenY)
									centerY = chosenY;
							}
							else
							{
								if (centerY < chosenY - 12)
									centerY = chosenY - 12;
							}
						}
						else
						{
							centerY += playerState;
							if (playerState > 0)
							{
								if (centerY > chosenY + 12)
									centerY = chosenY + 12;
							}
							else
							{
								if (centerY < chosenY)
									centerY = chosenY;
							}
						}
					else
						playerState = 0;
				}
			}
		}
		else
		{
			if (accelY > 3)
				playerState = 10;
			if (accelY < -3)
				playerState = -10;
			centerY += playerState;
		}
		centerX = clampRange(centerX, 0, screenWidth);
		centerY = clampRange(centerY, 0, screenHeight);
		// busy is recomputed only while an item is held. Type -3 always passes, and other types
		// are tested with y relative to the board top, baseY - rowCount * 12.
		if (actionMode == 3)
		{
			if (hoverTarget == -2)
			{
				busy = Audio.canPlace(centerX + cursorX, centerY - cursorY);
				return;
			}
			else
			{
				if (hoverTarget != -3)
					busy = Level.canPlace(hoverTarget, centerX + cursorX, centerY - cursorY - (baseY - rowCount * 12));
				else
					busy = true;
			}
		}
	}

	/**
	 * Within 25 pixels of an edge, the view scrolls by half the overshoot through clampSymmetric
	 * with bound 6. For example, centerX 13 gives 6 and centerX 21 gives 2. cursorX and centerX
	 * move in opposite senses, so the board point stays put.
	 */
	private final void clampCamera()
	{
		if (keyMode == 0)
		{
			if (cursorX > baseX)
			{
				if (centerX < 25)
				{
					int chosenX = clampSymmetric((25 - centerX) / 2, 6);
					cursorX -= chosenX;
					centerX += chosenX;
				}
			}

			if (cursorX < baseY2)
			{
				// While holding an item, its width and height count against the margin, so the
				// whole item stays clear of the edge.
				int itemWidth = 0;
				if (actionMode == 3)
					itemWidth += Gfx.metrics[itemIds[cursor] * 10 + 4];
				if (centerX + itemWidth > screenWidth - 25)
				{
					int chosenX = clampSymmetric((screenWidth - 25 - (centerX + itemWidth)) / 2, 6);
					cursorX -= chosenX;
					centerX += chosenX;
				}
			}

			if (cursorY < maxOffsetY)
			{
				int itemHeight = 0;

				if (actionMode == 3)
					itemHeight -= Gfx.metrics[itemIds[cursor] * 10 + 5];

				if (centerY + itemHeight < 25)
				{
					int chosenY = clampSymmetric((25 - (centerY + itemHeight)) / 2, 6);
					cursorY += chosenY;
					centerY += chosenY;
				}
			}

			if (cursorY > minOffsetY)
			{
				if (centerY > screenHeight - 44 - 25)
				{
					int chosenY = clampSymmetric((screenHeight - 44 - 25 - centerY) / 2, 6);
					cursorY += chosenY;
					centerY += chosenY;
				}
			}

			// The clamp comes after the shift, so a shift past the bounds is cut here while
			// centerX keeps the full shift.
			cursorX = clampRange(cursorX, baseX, baseY2);
			cursorY = clampRange(cursorY, minOffsetY, maxOffsetY);
		}
	}

	private final void updateStateTransitions()
	{
		if (actionMode != 0 && actionMode != 7)
		{
			if (actionMode == 8)
			{
				final int targetY = screenHeight - (Gfx.metrics[2034] + 7);
				if (bestTime > targetY)
				{
					// Each frame covers 20% of the remaining gap plus 1, so the slide always ends.
					// A gap of 50 moves 11.
					bestTime -= (bestTime - targetY) * 2 / 10 + 1;
					if (bestTime < targetY)
						bestTime = targetY;
				}
			}

			if (actionMode == 9)
				if (bestTime < screenHeight)
				{
					bestTime += (screenHeight - bestTime) * 2 / 10 + 1;
					if (bestTime > screenHeight)
						bestTime = screenHeight;
				}

			// Dropping below baseY switches to the card strip and picks the card nearest the
			// cursor. With no cards, the cursor is pinned at baseY.
			if (actionMode != 1 && actionMode != 8 && centerY > baseY)
			{
				if (cardCount > 0)
				{
					if (gameState == 102)
						setState(8);
					else
						setState(1);
					final int delta = screenWidth / 2 - centerX;
					// The gap is biased by half a card (18) away from centre, then truncated by
					// the 42-pixel card spacing. A cursor 60 pixels left of centre gives 78 / 42 =
					// 1, one card to the left.
					final int chosenDist = delta + sign(delta) * 18;
					final int cardsMoved = chosenDist / 42;
					final int TEMP_cursor = clampRange(cursor - cardsMoved, 0, cardCount - 1);
					if (TEMP_cursor != cursor)
					{
						delayTimer -= cardsMoved * 42;
						// dragOffset = -cursor * 42 cancels the cursor * 42 term in drawBoard, so
						// the selected card is centred.
						dragOffset = -TEMP_cursor * 42;
					}
					cursor = TEMP_cursor;
					accelY = 0;
					accelX = 0;
					playerState = 0;
					playerFrame = 0;
				}
				else
				{
					centerY = baseY;
				}
			}

			if (actionMode == 2)
			{
				// Same x as the marker in drawCursor modes 5 and 6. The drop zone covers the top
				// two thirds of that sprite's height.
				final int x = Gfx.metrics[1954] + (screenWidth - Gfx.metrics[1954] - Gfx.metrics[1904] - Gfx.metrics[1974] >> 1) - boardMarginX;
				final int y = 0;
				if (canDrop)
					if (x < centerX && x + Gfx.metrics[1974] > centerX && y <= centerY && y + Gfx.metrics[1975] * 2 / 3 > centerY)
					{
						// Input is cleared before the state change, so held keys do not carry into
						// mode 5.
						resetKeys();
						updateKeyGroups();
						clearGroupState();
						setState(5);
						accelY = 0;
						accelX = 0;
						playerState = 0;
						playerFrame = 0;
					}
			}
		}
	}

	public final void returnToMenu()
	{
		lastMode = 6;
		setMenuType(-2);
		setState(8);
		Note.enabled = false;
	}

	private final void drawHint2(Graphics graphics)
	{
		if (itemIds.length == 0)
			return;
		// Until animTick is more than 1000 past bannerY, the scroll position is held at three
		// quarters of the width.
		if (animTick - bannerY > 1000)
		{
			switch (hintTimer)
			{
			case 1:
				if (cursor < 2)
				{
					if (itemIds.length > 0)
					{
						if (cursor == 0)
							hintText = Gfx.getString(189);
						else
							hintText = Gfx.getString(188);
					}
				}
				else
				{
					final int spawnId = cardTypes[cursor];
					if (Level.typeData[spawnId][8] >= 0)
						hintText = Gfx.getString(Level.spawnIndices[Level.typeData[spawnId][8]]);
					else
						hintText = Gfx.getString(207);
				}
				break;
			default:
				break;
			}
			final Font font = fonts[3];
			final int fontHeight = Gfx.getLineHeight(3);
			// The text scrolls left 4 pixels per frame inside the middle half of the screen. It
			// stops once its right end has passed the left clip edge.
			if (fontSize > screenWidth / 4 - font.stringWidth(hintText))
			{
				graphics.setColor(colors[5]);
				graphics.drawLine(screenWidth / 4 - 1 + 0, screenHeight - fontHeight - 1, screenWidth / 4 - 1 + 0, screenHeight);
				graphics.drawLine(screenWidth / 4 * 3 - 0, screenHeight - fontHeight - 1, screenWidth / 4 * 3 - 0, screenHeight);
				graphics.setClip(screenWidth / 4 + 0, 0, screenWidth - 2 * (screenWidth / 4 + 0), screenHeight);
				graphics.setFont(font);
				graphics.setColor(colors[3]);
				// Anchor 36 is BOTTOM | LEFT. The first draw, offset by 1, is the shadow under the
				// second.
				graphics.drawString(hintText, fontSize + 1 - 0, screenHeight, 36);
				graphics.setColor(colors[12]);
				graphics.drawString(hintText, fontSize - 0, screenHeight - 1, 36);
				fontSize = fontSize - 4;
				// The clip is restored so later drawing in the frame is not cut to the marquee
				// band.
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		else
		{
			fontSize = screenWidth / 4 * 3;
		}
	}

	private final void drawBoard(Graphics graphics)
	{

		switch (actionMode)
		{
		case 0:
			// Case 0 falls through into the bar drawing unless baseY is at or below the computed
			// bottom.
			final int y = (screenHeight - Math.min(screenHeight, rowCount * 12) >> 1) + 1;
			if (baseY >= screenHeight - y)
				return;
		case 1:
		case 2:
		case 3:
		case 5:
			graphics.setColor(colors[26]);
			graphics.fillRect(0, baseY, screenWidth, 44);
			drawTiled(graphics, 162, 0, baseY, screenWidth, baseY + 1);
			drawTiled(graphics, 163, 0, screenHeight - Gfx.metrics[1635] - (screenHeight - 44 - baseY), screenWidth, screenHeight);
			drawHeader(graphics, 0, baseY + 5);
			break;
		case 8:
		case 9:
			int width = Gfx.metrics[2034] * Gfx.metrics[2031] + 7;
			int height = Gfx.metrics[2034] + 7;
			final int barHeight = bestTime;

			Gfx.drawSprite(graphics, screenWidth - width >> 1, barHeight + height, 199, 0);
			Gfx.drawSprite(graphics, screenWidth + width >> 1, barHeight + height, 200, 0);

			int barWidtX1 = screenWidth - width >> 1;
			graphics.setColor(colors[36]);

			graphics.fillRect(barWidtX1 + Gfx.metrics[1674], barHeight, width - 2 * Gfx.metrics[1674], Gfx.metrics[2034] + 7);
			for (int x = barWidtX1 + Gfx.metrics[1674]; x < (screenWidth + width >> 1) - Gfx.metrics[1674]; x += Gfx.metrics[1674])
				Gfx.drawSprite(graphics, x, barHeight, 167, 1);

			Gfx.drawSprite(graphics, barWidtX1, barHeight, 167, 0);

			Gfx.drawSprite(graphics, (screenWidth + width >> 1) - Gfx.metrics[1674], barHeight, 167, 0 | 0x2);

			int y2 = 0;
			if (actionMode == 8)
				Gfx.drawSprite(graphics, screenWidth - Gfx.metrics[1604] >> 1, barHeight + (Gfx.metrics[1605] << 1) / 3, 160, 16392);
			for (y2 = barHeight + Gfx.metrics[1675]; y2 < screenHeight; y2 += Gfx.metrics[1675])
			{
				Gfx.drawSprite(graphics, barWidtX1, y2, 167, 0 | 0x10);
				Gfx.drawSprite(graphics, (screenWidth + width >> 1) - Gfx.metrics[1674], y2, 167, 0 | 0x12);
			}

			break;
		default:
			break;
		}

		graphics.setColor(colors[5]);

		int h = screenHeight - 37 - 2 - (screenHeight - 44 - baseY);

		int item_spacing = 42;

		switch (actionMode)
		{
		// Case 1 highlights the selected card, then falls through to draw the strip.
		case 1:
			if (cardCount > 0)
				graphics.fillRect(screenWidth/2-18+delayTimer+dragOffset+cursor*item_spacing+2,h+2,33,33);
		default:

			// Cards are drawn outward from cursor in both directions. Each loop stops at the first
			// card fully off screen.
			for (int i = cursor; i < cardCount; i++)
			{
				final int dist = i - cursor;
				final int px = screenWidth / 2 - 18 + delayTimer + dist * item_spacing + dragOffset+cursor*item_spacing;
				if (px > screenWidth)
					break;

				graphics.drawRect(px,h,36,36);
				// Entries 4 and 5 of each item's 10-entry metrics record serve as width and height
				// here, centring the sprite in the 37-pixel box.
				Gfx.drawSprite(graphics,px+(37-Gfx.metrics[itemIds[i]*10 + 4])/2,h+(37-Gfx.metrics[itemIds[i]*10 + 5])/2,itemIds[i],cardLevels[i]);

				if (itemFlags2[i] == 0)
				{
					Gfx.drawSprite(graphics,px,h,186,0);
					Gfx.drawSprite(graphics,px+37,h+37,187,0);
				}
			}
			for (int i = cursor - 1; i >= 0; i--)
			{
				final int dist = cursor - i;

				final int px = screenWidth / 2 - 18 + delayTimer - dist * item_spacing + dragOffset+cursor*item_spacing;

				if (px < -37)
					break;

				graphics.drawRect(px, h, 36, 36);
				Gfx.drawSprite(graphics, px + (37 - Gfx.metrics[itemIds[i] * 10 + 4]) / 2, h + (37 - Gfx.metrics[itemIds[i] * 10 + 5]) / 2, itemIds[i], cardLevels[i]);

				if (itemFlags2[i] == 0)
				{
					Gfx.drawSprite(graphics, px, h, 186, 0);
					Gfx.drawSprite(graphics, px + 37, h + 37, 187, 0);
				}
			}
			break;
		case 4:
		case 6:
			drawBottomBar(graphics);
			break;
		case 8:
		case 9:
			int width = Gfx.metrics[2034] * Gfx.metrics[2031] + 7;
			int height = Gfx.metrics[2034] + 7;
			final int offsetX = screenWidth - width + 7 >> 1;
			for (int i = 0; i < Gfx.metrics[2031]; i++)
				if (i == cursor )  
				{
					Gfx.drawSprite(graphics, offsetX + i * Gfx.metrics[2034], bestTime + height, 203, i << 0 | 0x10);
				}
				else  
					Gfx.drawSprite(graphics, offsetX + i * Gfx.metrics[2034], bestTime + height, 203, i << 0 | 0);

			break;
		}

		// Arrows appear only when there is a card on that side. Their frame changes once the drag
		// passes 10 pixels.
		if (actionMode == 1)
		{
			if (cursor > 0)
			{
				final int x = (screenWidth / 2) + delayTimer - 18 + dragOffset+cursor*item_spacing;
				if (delayTimer < -10)
				{
					Gfx.drawSprite(graphics,x,h+18,161,16389);
				}
				else
				{
					Gfx.drawSprite(graphics,x,h+18,161,16384);
				}
			}

			if (cursor < cardCount - 1)
			{
				final int x = (screenWidth / 2) + delayTimer + 18 + dragOffset+cursor*item_spacing;
				if (delayTimer > 10)
				{
					Gfx.drawSprite(graphics,x,h+18,161,16394);
				}
				else
				{
					Gfx.drawSprite(graphics,x,h+18,161,16393);
				}
			}
			drawHint2(graphics);
                        if (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 3)
                            drawCosts(graphics);

		}
		
	}

	private final void drawSoftKeys(Graphics graphics, boolean range)
	{
		if (hoverItem != -1)
			Gfx.drawSprite(graphics, 1 + Gfx.metrics[1854] - iconOffset, screenHeight + Gfx.metrics[1855] * 2, 185, hoverItem);
		if (focusId != -1)
		{
			if (focusId != 16384 || hintId != 56 || !hovering)
				Gfx.drawSprite(graphics, 1 - iconOffset, screenHeight + iconOffset, 185, focusId);
		}
		if (range)
			Gfx.drawSprite(graphics, screenWidth - 1 - Gfx.metrics[1854], screenHeight, 185, 16389);
	}

	private final void drawCursor(Graphics graphics)
	{
		if (!dirty2)
			return;
		int targetX = 0;
		int targetY = 0;
		if (actionMode == 3)
		{
			switch (hoverTarget)
			{
			case -3: 
				targetX = Gfx.metrics[1894] / 2;
				targetY = Gfx.metrics[1895] / 2;
				Gfx.drawSprite(graphics, centerX - targetX + boardMarginX, centerY - targetY, 189, 0);
				break;
			case -2:
				targetX = Gfx.metrics[1884] / 2;
				targetY = Gfx.metrics[1885] / 2;
				Gfx.drawSprite(graphics, centerX - targetX + boardMarginX, centerY - targetY, 188, 0);
				break;
			default:
				final short offsetX2 = Level.typeData[hoverTarget][5];
				final short offsetY = Level.typeData[hoverTarget][6];
				if (Level.typeData[hoverTarget][3] != -32768)
					Gfx.drawSprite(graphics, centerX - offsetX2 + boardMarginX, centerY - offsetY, Level.typeData[hoverTarget][1], Level.typeData[hoverTarget][3]);
				else
					Gfx.drawSprite(graphics, centerX - offsetX2 + boardMarginX, centerY - offsetY, Level.typeData[hoverTarget][1], 0);
				if (busy)
				{
					// The highlight alternates between the two colour values, using the first for
					// 2 of every 5 frames.
					Level.renderFrom(graphics, hoverTarget, centerX + boardMarginX, centerY, animFrame % 5 < 2 ? 16777215 : 9437184);
				}
				int targetId = 0;
				// Starting from Integer.MIN_VALUE lets the first pair win. The marker goes to the
				// node with the largest second value, and ties take the larger first value.
				int targetMaxY = 0x80000000;
				for (int i = 0; i < Level.nodeOffsets[hoverTarget].length; i += 2)
					if (targetMaxY < Level.nodeOffsets[hoverTarget][i + 1])
					{
						targetId = Level.nodeOffsets[hoverTarget][i + 0];
						targetMaxY = Level.nodeOffsets[hoverTarget][i + 1];
					}
					else if (targetMaxY == Level.nodeOffsets[hoverTarget][i + 1])
						targetId = Math.max(targetId, Level.nodeOffsets[hoverTarget][i + 0]);

				targetX = targetId * 12;
				targetY = 0;
				break;
			}
		}
		switch (actionMode)
		{
		case 2:
			Gfx.drawSprite(graphics, centerX + boardMarginX, centerY, 184, 16395);
			break;
		case 3:
			if (busy)
				Gfx.drawSprite(graphics, centerX + targetX + boardMarginX, centerY + targetY, 184, 16396);
			else
				Gfx.drawSprite(graphics, centerX + targetX + boardMarginX, centerY + targetY, 184, 16397);
			break;
		case 5:
		case 6:
			Gfx.drawSprite(graphics, Gfx.metrics[1954] + (screenWidth - Gfx.metrics[1954] - Gfx.metrics[1904] - Gfx.metrics[1974] >> 1) + 5, 9, 184, 16396);
			break;
		case 0:
		case 1:
		case 4:
		case 7:
		case 8: 
		case 9:
			break;
		default:
			break;
		}
	}

	/**
	 * Snaps both axes to the nearest cell with the same rounding as updateCameraPosition and stops
	 * all motion.
	 */
	private final void snapToGrid()
	{
		// round both coordinates to the nearest 12-pixel grid cell
		int dist = cursorX + centerX;
		if (dist % 12 > 6)
			dist += 12;
		centerX = dist / 12 * 12 - cursorX;
		dist = cursorY + screenHeight - 44 - centerY;
		if (dist % 12 > 6)
			dist += 12;
		centerY = cursorY + screenHeight - 44 - dist / 12 * 12;
		accelX = 0;
		accelY = 0;
		playerState = 0;
		playerFrame = 0;
	}

	public final void drawBottomBar(Graphics graphics)
	{
		int y = screenHeight - Gfx.metrics[1625] - bottomBarHeight - 5 - 2;
		graphics.setColor(colors[26]);
		graphics.fillRect(0, y + Gfx.metrics[1625], screenWidth, bottomBarHeight - Gfx.metrics[1625]);
		drawTiled(graphics, 162, 0, y, screenWidth, y + Gfx.metrics[1625]);
		drawTiled(graphics, 163, 0, screenHeight - Gfx.metrics[1625] - Gfx.metrics[1635],screenWidth, screenHeight - Gfx.metrics[1625]);
		drawTiled(graphics, 162, 0, screenHeight - Gfx.metrics[1625], screenWidth, screenHeight);
		if (leftIcon != -1)
			Gfx.drawSprite(graphics, Gfx.metrics[1604] + 0, screenHeight, 160, leftIcon);
		if (pendingScreen != -1)
			Gfx.drawSprite(graphics, screenWidth - Gfx.metrics[1604] * 2 - 0, screenHeight, 160, pendingScreen);

		drawTextBlock(graphics, buttonLabels, 2, screenHeight - Gfx.metrics[1625] - bottomBarHeight - 2, 20);
	}

	/**
	 * With null graphics this only measures. It returns the width, digits times the digit advance,
	 * and draws nothing for negative values.
	 */
	private final int drawNumber(Graphics graphics, int x, int y, int value)
	{
		if (value < 0)
		{
			return 0;
		}
		int digits = 0;
		int n = value;
		// The do-while counts 0 as one digit.
		do
		{
			digits++;
		}
		while ((n /= 10) > 0);
		int diff = Gfx.metrics[1924] + 0;

		if (graphics != null)
		{
			// Digits are drawn right to left from x + width. With 305, the 5 goes at x + 3
			// advances and the 3 at x + 1.
			x += digits * diff;
			do
			{
				Gfx.drawSprite(graphics, x, y, 192, value % 10);
				value /= 10;
				x -= diff;
			}
			while (value > 0);
		}
		return digits * diff;
	}

	private final void drawScore(Graphics graphics)
	{
		if (!redrawTop)
			return;
		if (actionMode != 7)
		{
			Gfx.drawSprite(graphics, this.screenWidth, 0, 190, 0);

			// The measuring pass puts the last digit at screenWidth - 16 whatever the digit count.
			drawNumber(graphics,this.screenWidth-16-drawNumber(null,0,0,activeLeft),2,activeLeft);
			return;
		}

		Gfx.drawSprite(graphics,this.screenWidth/2+Gfx.metrics[1904]/2, this.screenHeight/2+3, 191,animPhaseX);
		drawNumber(graphics,this.screenWidth/2+Gfx.metrics[1904]/2 - Gfx.metrics[1914]-drawNumber(null,0,0,activeLeft),this.screenHeight/2+3,activeLeft);
	}

}
