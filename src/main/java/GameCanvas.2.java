import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static boolean	isPlaying			= false;
	public static boolean	paused				= false;
	public static boolean	isEnabled			= true;
	public static int		frameCount			= 0;
	public static int[]		colors;
	public static Font[]	fonts;
	public static int		lastFrameTick		= Integer.MIN_VALUE;
	public static Image		backgroundImage		= null;
	public static LoadThread	currentScreen;
	public static long			lastTime			= -1L;
	public static int			gameState			= -1;

	public int					tick				= 0;
	public static byte[]		keyState			= new byte[20];

	// 9 shorts per text item: width, height, flags, font index, state, clip x, clip y, clip width, clip height
	public static short[]		itemData			= new short[90];

	// 5 shorts per text item: two scroll steps, current offset, repeat limit, remaining repeats
	public static short[]		scrollData			= new short[50];
	public static short[]		animFrames2			= new short[10];
	public static Vector[]		itemLists			= new Vector[10];

	public static int			counter;
	private int					messageIndex;
	private int					messageStage;
	public static int			extraValue;
	public int					animState			= 0;
	public int					roundCount			= 0;
	public boolean				dirty3				= false;
	public int					lastMode			= 0;
	public int					actionMode			= 0;
	public short				stepCounter			= 0;
	public int[]				stateValues;
	public static int			focusIndex;
	public int					returnIndex			= -1;
	public static int			selectedIndex;
	public int					activeLeft			= 0;
	public int					activeRight			= 0;
	public int					activeIndex			= 0;
	public int					loadedLevel			= 0;
	public static boolean		levelFinished;
	public int					coins				= 0;
	public byte[]				cellStates			= new byte[30];
	public int					hasBonus			= 0;
	public static int			loadCount;
	public int					checkpointY			= 0;
	public int					clearTarget			= 0;
	public static int			gameMode;
	public short				cursorStep			= 0;

	public final void handleInput2()
	{
		if (isPlaying)
		{
			if (isGroupActive(19))
			{
				resumeGame();
			}
		}
		else
		{
			if (HG.dialogActive)
			{
				if (isGroupActive(19))
				{
					isPlaying = true;
					handlePause();
				}

				if (isGroupActive(13))
				{
					HG.scrollUp();
				}

				if (isGroupActive(12))
				{
					HG.scrollDown();
				}
				if (isGroupActive(17))
				{
					if (HG.leftAction >= 0)
					{
						HG.performAction(HG.leftAction);
					}
					else
					{
						HG.dismiss();
					}
				}

				if (isGroupActive(16))
				{
					HG.dismiss();
				}
				if (isGroupActive(18))
				{
					if (HG.rightAction >= 0)
					{
						HG.performAction(HG.rightAction);
					}
					else
					{
						HG.confirm();
					}
				}
				if (HG.dialogType == 13)
				{
					if (isGroupActive(14))
					{
						HG.previousPage();
					}

					if (isGroupActive(15))
					{
						HG.nextPage();
					}
				}

				if (HG.dialogType == 8)
				{
					if (keyState[16] == 2)
					{
						// Counted each handled frame while keyState[16] is 2; the action fires
						// only when the count reaches exactly 10.
						if (++cursorStep == 10)
							HG.performAction(15);
					}
				}
			}
			else if (gameState != -2)
			{
				if (gameState != 3)
				{
					if (isGroupActive(19))
					{
						isPlaying = true;
						handlePause();
					}
					// Mode 6 ignores group 11; mode 7 ignores it only in state 110.
					switch (actionMode)
					{
						case 6:
							break;
						case 7:
						{
							if (gameState != 110 && isGroupActive(11))
							{
								paused = true;
								isEnabled = false;
								handlePause();
								// Key state is cleared so the same press does not act again after
								// pausing.
								clearGroupState();
								resetKeys();
							}
							break;
						}
						default:
						{
							if (isGroupActive(11))
							{
								paused = true;
								isEnabled = false;
								handlePause();
								clearGroupState();
								resetKeys();
							}
							break;
						}
					}
				}

				// State 3 already skipped the checks above; -2 ignores all input here.
				switch (gameState)
				{
					case 3:
					{
						if (isGroupActive(4))
						{
							// Back to its initial value.
							lastFrameTick = Integer.MIN_VALUE;
						}
					}
						break;
					case 101:
					case 102:
					{
						handleInput();
					}
						break;
					case 103:
					{
						if (isGroupActive(10) || isGroupActive(11) || isGroupActive(4))
						{
							messageStage = 0;
							messageIndex = 1;
						}
						break;
					}
					case 110:
					{
						handleInput();
						if (isGroupActive(10) || isGroupActive(4))
						{
							if (levelFinished)
							{
								// Results are committed only when coins and queryState(0) equal
								// the values recorded on the previous press; otherwise the press
								// just records them at the else branch below.
								if (activeLeft == coins && activeRight == queryState(0))
								{
									// true when this level is the only one rated 3 or more
									boolean hiddenMap = false;
									if (cellStates[activeIndex] >= 3)
									{
										hiddenMap = true;
										for (int index = 0; index < cellStates.length; index++)
										{
											if (cellStates[index] >= 3 && index != activeIndex)
											{
												hiddenMap = false;
											}
										}
									}

									// Rating is 2, minus one if coins did not beat clearTarget and
									// minus one if queryState(0) did not beat checkpointY; for
									// example coins 12 over target 10 with queryState(0) 5 under
									// checkpoint 8 gives 1.
									int score = 2;
									if (coins <= clearTarget)
									{
										score--;
									}
									if (queryState(0) <= checkpointY)
									{
										score--;
									}

									if (cellStates[activeIndex] > score)
									{
										cellStates[activeIndex] = (byte) score;
									}

									loadedLevel = activeIndex + 1;

									int currentState = 0;
									// Clamped to 0..29 so the loop below stays inside the 30
									// entries of cellStates.
									loadCount = clampRange(loadCount, 0, 29);
									for (int index = 0; index <= loadCount; index++)
									{
										if (cellStates[index] >= 3)
										{
											currentState++;
										}
									}
									// Both checks can pass in one call: with no entry rated 3 or
									// more, loadCount 5 becomes 7. Each step stays within 29 so it
									// remains a valid cellStates index.
									if (currentState == 0 && loadCount < 29)
									{
										currentState++;
										loadCount++;
									}
									if (currentState == 1 && loadCount < 29)
									{
										loadCount++;
									}

									updateLevel(activeIndex);

									// Saved after updateLevel so the stored data includes the new
									// rating and loadCount.
									saveData();

									if (hasBonus != 0)
									{
										isEnabled = false;
										HG.lines.removeAllElements();
										if (hiddenMap)
										{
											HG.showMessage(29);
										}
										else
										{
											HG.showMessage(32);
										}
										HG.dialogActive = true;
									}
									else
									{
										if (activeIndex < 30)
										{
											isEnabled = false;
											HG.lines.removeAllElements();
											if (hiddenMap)
											{
												HG.showMessage(29);
											}
											else
											{
												HG.showMessage(28);
											}
											HG.dialogActive = true;
										}
										else
										{
											startLoader(5);
										}
									}
								}
								else
								{
									activeLeft = coins;
									activeRight = queryState(0);
								}
							}
							else
							{
								returnIndex = selectedIndex;
								startLoader(101);
							}
						}
						break;
					}
					case 120:
					case 121:
					case 122:
					{
						handleInput();
						if (isGroupActive(10) || isGroupActive(4))
						{
							// States 120 to 122 step to the next state; 123 ends the sequence.
							changeScreen((gameState + 1));
						}
						break;
					}
					case 123:
					{
						handleInput();
						if (isGroupActive(10) || isGroupActive(4))
						{
							if (HG.returnToMenu)
							{
								HG.lines.removeAllElements();
								HG.dialogActive = false;
								isEnabled = true;
								startLoader(5);
							}
							else
							{
								// Starting over resets level, mode and menu selection before
								// loading.
								activeIndex = 0;
								loadedLevel = 0;
								gameMode = 0;
								selectedIndex = 2;
								startLoader(101);
							}
						}
						break;
					}
					case 150:
					{
						handleInput();
						if (isGroupActive(10) || isGroupActive(4))
						{
							roundCount++;
							// After the 7th round progress is saved and the state moves to 102.
							if (roundCount >= 7)
							{
								dirty3 = true;
								saveData();
								gameState = 102;
								setState(8);
							}
							else
							{
								updateScrollItem((266 + roundCount), 203, (roundCount - 1));
								setState(4);
							}
						}
						break;
					}
					default:
						break;
				}
			}
		}
		// Runs on every path, including when input was ignored.
		updateKeyGroups();
	}

	public static final void drawStyledText(final String text, int x, int y, int cx, int cy, final int index, int color0, int color1,
			final Graphics g)
	{
		final short flags = itemData[(index * 9) + 2];
		int w = itemData[(index * 9) + 0];
		int h = itemData[(index * 9) + 1];
		int old_cx = 0;
		int old_cy = 0;
		int old_w = 0;
		int old_h = 0;
		// 0x100 clips to the bounds in slots 5 to 8; 0x400 clips to the current Graphics clip and
		// restores it afterwards.
		final boolean isButton = (flags & 0x100) == 0x100;
		final boolean use3rd = (flags & 0x80) == 0x80;
		final boolean isScrolling = (flags & 0x200) == 0x200;
		final boolean needResetClip = (flags & 0x400) == 0x400;

		if (isButton || needResetClip)
		{
			int needClip_x1 = 0;
			int needClip_y1 = 0;
			int needClip_x2 = 0;
			int needClip_y2 = 0;
			if (isButton)
			{
				needClip_x1 = itemData[(index * 9) + 5];
				needClip_y1 = itemData[(index * 9) + 6];
				needClip_x2 = needClip_x1 + itemData[(index * 9) + 7];
				needClip_y2 = needClip_y1 + itemData[(index * 9) + 8];
			}
			else
			{
				needClip_x1 = old_cx = g.getClipX();
				needClip_y1 = old_cy = g.getClipY();
				needClip_x2 = needClip_x1 + (old_w = g.getClipWidth());
				needClip_y2 = needClip_y1 + (old_h = g.getClipHeight());
			}
			final int text_x2 = cx + w;
			final int text_y2 = cy + h;
			if (cx < needClip_x1)
			{
				cx = needClip_x1;
			}
			if (cy < needClip_y1)
			{
				cy = needClip_y1;
			}
			if (text_x2 > needClip_x2)
			{
				w -= (text_x2 - needClip_x2);
			}
			if (text_y2 > needClip_y2)
			{
				h -= (text_y2 - needClip_y2);
			}
		}
		// When clipping leaves no area nothing is drawn. Without 0x400 the clip set here stays in
		// effect after return.
		if (w > 0 && h > 0)
		{
			g.setClip(cx, cy, w, h);
			int mainColor = color0;
			int subColor = color1;
			if (isScrolling)
			{
				subColor = colors[15];
			}
			if (use3rd)
			{
				// outline drawn in the sub color around the main text
				g.setColor(subColor);
				// Anchor 20 is TOP | LEFT for every draw.
				g.drawString(text, x + 1, y + 1, 20);
				g.drawString(text, x + 1, y, 20);
				g.drawString(text, x + 1, y - 1, 20);
				g.drawString(text, x, y + 1, 20);
				g.drawString(text, x, y - 1, 20);
				g.drawString(text, x - 1, y + 1, 20);
				g.drawString(text, x - 1, y, 20);
				g.drawString(text, x - 1, y - 1, 20);
				g.setColor(mainColor);
				g.drawString(text, x, y, 20);
			}
			else
			{
				if (isScrolling)
				{
					g.setColor(mainColor);
					g.drawString(text, x, y, 20);
				}
				else
				{
					g.setColor(mainColor);
					g.drawString(text, x, y, 20);
				}
			}
			if (needResetClip)
			{
				g.setClip(old_cx, old_cy, old_w, old_h);
			}
		}
	}

	public static final void setEntryFlag(final int index, final int flags)
	{
		itemData[(index * 9) + 4] = (short) flags;
	}

	public static final void setBounds(final int index, final int x, final int y, final int w, final int h)
	{
		itemData[(index * 9) + 5] = (short) x;
		itemData[(index * 9) + 6] = (short) y;
		itemData[(index * 9) + 7] = (short) w;
		itemData[(index * 9) + 8] = (short) h;
	}

	public static final void setText(final String text, final int index, final int width, final int height, final int fontIndex,
			final int options)
	{
		itemLists[index] = null;
		itemData[(index * 9) + 0] = (short) width;
		itemData[(index * 9) + 1] = (short) height;
		itemData[(index * 9) + 2] = (short) options;
		itemData[(index * 9) + 3] = (short) fontIndex;
		if (text != null)
		{
			final boolean wrap = (options & 0x20) == 0x20;
			if (wrap)
			{
				itemLists[index] = HG.wrapText(text, fonts[fontIndex], width, null);
			}
			else
			{
				itemLists[index] = new Vector(1);
				itemLists[index].addElement(text);
			}
			if (height == -1)
			{
				// Height -1 means as tall as the lines; 3 lines of a 12 pixel font give 36.
				final int newHeight = itemLists[index].size() * HG.getFontHeight(fontIndex);
				itemData[(index * 9) + 1] = (short) newHeight;
			}
		}
		// Only entries in state 1 are drawn by drawScrollingText.
		setEntryFlag(index, 1);
	}

	public static final void initScroll(final int index, final int pause, final int speed)
	{
		scrollData[(index * 5) + 0] = (short) pause;
		scrollData[(index * 5) + 1] = (short) speed;
		scrollData[(index * 5) + 2] = 0;
	}

	/**
	 * Limit and remaining count start equal; the remaining count is used up while drawing.
	 */
	public static final void setScrollLimit(final int index, final int times)
	{
		scrollData[(index * 5) + 3] = (short) times;
		scrollData[(index * 5) + 4] = (short) times;
	}

	public static final void drawScrollingText(final int index, final int x, final int y, final int color0, final int color1, final Graphics g)
	{
		if (itemData[(index * 9) + 4] == 1)
		{
			final Vector lst = itemLists[index];
			final short fontIndex = itemData[(index * 9) + 3];
			final short flags = itemData[(index * 9) + 2];
			final int defX = x;
			final int defY = y;
			final short w = itemData[(index * 9) + 0];
			final short h = itemData[(index * 9) + 1];
			final Font font = fonts[fontIndex];
			final int textH = HG.getFontHeight(fontIndex);

			int startY = defY;
			if ((flags & 8) == 8)
			{
				startY += ((h - textH) / 2);
			}

			final int cx = defX;
			final int cy = defY;
			final int lstHeight = lst.size() * textH;
			final String firstText = (String) lst.elementAt(0);
			final int firstTextW = HG.getStringWidth(firstText, font);
			final boolean pLeft = (flags & 1) == 1;
			final boolean pRight = (flags & 2) == 2;
			final boolean pCenter = (flags & 4) == 4;
			final boolean scrollX = (flags & 0x10) == 0x10;
			final boolean scrollY = (flags & 0x40) == 0x40;

			int _x = 0;
			int _y = startY;
			int distance = 0;

			final boolean valid = scrollData[(index * 5) + 0] != 0;
			short pause = scrollData[(index * 5) + 0];
			short speed = scrollData[(index * 5) + 1];
			boolean shouldPause = false;
			// offset of the repeated copy of the text once it has scrolled far enough
			int middle = -1;
			if (scrollY == false)
			{
				if (scrollX)
				{
					int endThreshold = 0;
					// Scroll length is the overflow plus a 20 pixel gap; a 150 wide text in a 100
					// wide box gives 70.
					distance = firstTextW - w + 20;
					int scrolled = scrollData[(index * 5) + 2];
					// The offset can be negative with a negative step; only its size is compared.
					if (scrolled < 0)
						scrolled = -scrolled;
					if (firstTextW > w)
					{
						shouldPause = true;
						// Remaining repeats count down once per frame, stopping at -1, and the
						// offset only advances once they reach 0, so the limit delays scrolling by
						// that many frames.
						if (scrollData[(index * 5) + 3] > 0 && scrollData[(index * 5) + 4] >= 0)
							--scrollData[(index * 5) + 4];
						if (scrolled >= distance)
						{
							// Once the offset reaches that length, a second copy is drawn one text
							// width plus the gap to the right.
							middle = firstTextW + 20;
						}
					}
					else
					{
						if (speed == 0)
							scrollData[(index * 5) + 2] = 0;
					}
					if (lstHeight > h)
					{
						shouldPause = true;

						if (scrollData[(index * 5) + 3] > 0 && scrollData[(index * 5) + 4] >= 0)
							--scrollData[(index * 5) + 4];
						if (lstHeight <= scrolled)
						{
							scrollData[(index * 5) + 2] = (short) h;
						}
					}
					else
					{
						if (pause == 0)
							scrollData[(index * 5) + 2] = 0;
					}
				}
			}
			else
			{
				if (scrollX)
				{
					if (firstTextW > w)
					{
						shouldPause = true;
					}
					else
					{
						if (speed == 0)
							scrollData[(index * 5) + 2] = 0;
					}
					if (lstHeight > h)
					{
						shouldPause = true;
					}
					else
					{
						if (pause == 0)
							scrollData[(index * 5) + 2] = 0;
					}
				}
			}

			// Vertical offset stays between h - lstHeight and 0; animFrames2 records 1 at the
			// bottom limit, 2 at the top and 0 in between.
			if (scrollY && shouldPause == true)
			{
				final int temp = h - lstHeight;
				final short t = scrollData[(index * 5) + 2];
				int aniIndex = (index * 1) + 0;
				animFrames2[aniIndex] = 0;

				if (t < temp)
				{
					scrollData[(index * 5) + 2] = (short) temp;
					animFrames2[aniIndex] = 1;
				}
				if (t > 0)
				{
					scrollData[(index * 5) + 2] = 0;
					animFrames2[aniIndex] = 2;
				}
			}

			g.setFont(font);
			for (int index2 = 0; index2 < lst.size(); index2++)
			{
				final String text = (String) lst.elementAt(index2);

				final int length = HG.getStringWidth(text, font);
				if (pLeft)
				{
					_x = defX + 1;
				}
				else if (pRight)
				{
					_x = defX + (w - length);
				}
				else if (pCenter)
				{
					_x = defX + ((w - length) >> 1);
					if (_x < cx)
						_x = cx;
				}
				_y = startY;

				// A nonzero first step makes the offset a horizontal shift; when it is zero the
				// offset moves the text vertically instead.
				if (valid)
				{
					pause = scrollData[(index * 5) + 0];
					if (pause != 0)
					{
						_x -= scrollData[(index * 5) + 2];
						// When the trailing copy reaches the left edge the offset drops to 0,
						// which looks the same, so the loop is seamless.
						if (length > w && (_x + middle <= cx) && middle != -1)
							scrollData[(index * 5) + 2] = 0;
					}
				}
				else
				{
					_y += scrollData[(index * 5) + 2];
				}
				_x += 0;
				_y += 0;
				drawStyledText(text, _x, _y + (index2 * textH), cx, cy, index, color0, color1, g);
				if (middle > 0)
				{
					drawStyledText(text, _x + middle, _y + (index2 * textH), cx, cy, index, color0, color1, g);
				}
			}
			if (shouldPause == true)
			{
				// The offset advances only after all text is drawn, so the new value shows on the
				// next frame.
				final int strLen = HG.getStringWidth((String) lst.elementAt(0), font);
				final int strNum = lst.size();
				if (scrollY == false && scrollData[(index * 5) + 4] <= 0)
				{
					if (pause != 0)
					{
						scrollData[(index * 5) + 2] += pause;
						return;
					}
					scrollData[(index * 5) + 2] += speed;
				}
			}
		}
	}

	/**
	 * param slots: 0 options, 1 arrow sprite, 2 and 3 box size, 4 and 5 scroll offset, 6 and 7
	 * offset change per draw, 8 and 9 content size. lst holds lines and dat the params of each
	 * line.
	 */
	public final Object[] createTextBlock(final int width, final int height, final int options, final int iconIndex)
	{
		final Object[] result = new Object[3];
		final int[] param = new int[10];
		param[0] = options;
		param[2] = width;
		param[3] = height;
		param[1] = iconIndex;
		final Vector lst = new Vector();
		final Vector dat = new Vector();
		result[0] = param;
		result[1] = lst;
		result[2] = dat;
		return result;
	}

	public final void addTextItem(final Object[] block, final Object src, final int[] params)
	{
		// Locked on the block because drawTextBlock reads and updates it under the same lock.
		synchronized (block)
		{
			final int[] param = (int[]) block[0];
			final Vector lst = (Vector) block[1];
			final Vector dat = (Vector) block[2];
			if (src instanceof String)
			{
				final int height = HG.getFontHeight(params[3]);
				int widthHint = 0;
				if ((param[0] & 1) == 1)
				{
					lst.addElement(src);
					dat.addElement(params);
					final int width = HG.getStringWidth((String) src, fonts[params[3]]);
					params[1] = width;
					params[2] = height;

					// Options 1 and 4 together lay items side by side: widths add and the height
					// is the tallest. Otherwise items stack.
					if ((param[0] & 5) == 5)
					{
						param[8] += width;
						param[9] = Math.max(param[9], height);
					}
					else
					{
						param[8] = Math.max(param[8], width);
						param[9] += height;
					}
				}
				else
				{
					// Wrapped text leaves room for the arrow sprite column at the right edge.
					final int l = HG.spriteInfo[(param[1] * 10) + 4];
					int[] hint = null;
					if (params.length == 10 && params[7] != -1)
					{
						// lines beside the icon are shortened by the icon width
						hint = new int[HG.spriteInfo[(params[7] * 10) + 5] / HG.getFontHeight(params[3]) + 1];
						for (int index = 0; index < hint.length; index++)
							hint[index] = (param[2] - l - (HG.spriteInfo[(params[7] * 10) + 4]) - 5);
					}

					final Vector v = HG.wrapText((String) src, fonts[params[3]], param[2] - l, hint);
					if (params.length == 10 && params[7] != -1)
					{
						if (v.size() > 1)
						{
							// Centres the icon against the lines beside it: a 20 high icon with a
							// 12 high font spans 2 lines, moving it down (24 - 20) / 2 = 2. A
							// single line gives (12 - 20) / 2 = -4.
							final int max = 1 + (HG.spriteInfo[(params[7] * 10) + 5] / HG.getFontHeight(params[3]));

							final int result = (max * HG.getFontHeight(params[3])) - HG.spriteInfo[(params[7] * 10) + 5];
							params[8] += (result >> 1);
						}
						else
						{
							final int result2 = HG.getFontHeight(params[3]) - HG.spriteInfo[(params[7] * 10) + 5];
							params[8] += (result2 >> 1);
						}
					}

					params[1] = param[2];
					params[2] = height;
					for (int index = 0; index < v.size(); index++)
					{
						lst.addElement(v.elementAt(index));
						// All lines of one item share the same params array.
						dat.addElement(params);
						param[9] += height;
					}
					param[8] = Math.max(param[8], param[2]);
				}
			}
		}
	}

	public final void drawTextBlock(final Graphics g, final Object[] block, int x, int y, final int anchor)
	{
		synchronized (block)
		{
			final int[] param = (int[]) block[0];
			// Empty blocks are skipped, which also keeps the modulo below from dividing by zero.
			if (param[8] != 0 && param[9] != 0)
			{
				final Vector lst = (Vector) block[1];
				final Vector dat = (Vector) block[2];
				// Anchor bits match Graphics HCENTER 1, RIGHT 8, VCENTER 2 and BOTTOM 0x20.
				if (anchor != 0)
				{
					if ((anchor & 1) == 1)
					{
						x -= param[2] / 2;
					}
					else if ((anchor & 8) == 8)
					{
						x -= param[2];
					}
					if ((anchor & 2) == 2)
					{
						y -= param[3] / 2;
					}
					else if ((anchor & 0x20) == 0x20)
					{
						y -= param[3];
					}
				}
				param[4] += param[6];
				param[5] += param[7];
				if ((param[0] & 2) == 2)
				{
					// Java's % keeps the sign, so negative offsets are moved back into range.
					param[4] %= param[8];
					param[5] %= param[9];
					if (param[4] < 0)
						param[4] += param[8];
					if (param[5] < 0)
						param[5] += param[9];
				}
				else
				{
					// Without option 2 the offset stops at the content edges instead of wrapping.
					param[4] = clampRange(param[4], 0, param[8] - param[2]);
					param[5] = clampRange(param[5], 0, param[9] - param[3]);
				}
				final int px = g.getClipX();
				final int py = g.getClipY();
				final int ph = g.getClipHeight();
				final int pw = g.getClipWidth();
				final int x2 = Math.max(px, x);
				final int y2 = Math.max(py, y);
				final int w2 = Math.min(px - x + pw, param[2]);
				final int h2 = Math.min((py - y) + ph, param[3]);
				if (w2 <= 0 || h2 <= 0)
					return;
				g.setClip(x2, y2, w2, h2);

				int scrollY;
				final int endY = (scrollY = param[5]) + param[3];
				int yy = 0 - scrollY;
				final int l = HG.spriteInfo[(param[1] * 10) + 4];
				final int t = HG.spriteInfo[(param[1] * 10) + 5];
				loop: for (int i = 0; i < lst.size(); i++)
				{
					final Object o = lst.elementAt(i);
					final int[] a = (int[]) dat.elementAt(i);
					int m = 0;
					if (a.length == 10 && a[7] != -1)
					{
						m = HG.spriteInfo[(a[7] * 10) + 5] / HG.getFontHeight(a[3]) + 1;
					}
					if (yy + a[2] < 0)
					{
						yy += a[2];
						continue;
					}
					final int yyy = (yy + y2);
					if (o instanceof String)
					{
						final String text = (String) o;
						int xx = x2;
						int anchor2 = 20;
						switch (a[0] & 0xd)
						{
						case 1:
						{
							// Only when all content fits and is unscrolled does the line use the
							// full width; otherwise the arrow column is kept free.
							if (param[5] <= 0 && param[3] >= param[9] - param[5])
								xx = x2 + w2 / 2;
							else
							{
								xx = x2 + (w2 - l) / 2;
							}
							anchor2 = 17;
							break;
						}
						case 8:
						{
							if (param[5] <= 0 && param[3] >= param[9] - param[5])
								xx = x2 + w2;
							else
							{
								xx = x2 + w2 - l;
							}
							anchor2 = 24;
							break;
						}
						default:
						{
							xx = x2;
							anchor2 = 20;
							break;
						}
						}
						// i counts lines across the whole block, so icon placement lines up only
						// for the block's first item.
						if (i < m)
						{
							if (i == 0)
							{
								HG.drawSprite(g, xx, yyy + a[8], a[7], a[9]);
							}
							xx += HG.spriteInfo[(a[7] * 10) + 4] + 5;
						}
						HG.drawText(g, xx, yyy, text, a[3], anchor2, a[4], a[5], a[6]);
					}
					yy += a[2];
					if (yy > endY)
					{
						break loop;
					}
				}
				// scroll arrows when more text lies above or below
				if (param[5] > 0)
				{
					HG.drawSprite(g, x2 + w2 - l, y2 + t, param[1], 16392);
				}
				if (param[3] < param[9] - param[5])
				{
					HG.drawSprite(g, x2 + w2 - l, y2 + h2, param[1], 16391);
				}
				// Restores the caller's clip on the drawing path.
				g.setClip(px, py, pw, ph);
			}
		}
	}
}
