/*
 * Runs a set of segmented vehicles that cross lane columns. Each note loads the lane pieces under
 * it and drops any segment that reaches a column with no piece. Notes are added with create, and
 * prepareAll then gives each one its sprite, start and end positions and segment array. After
 * that, tick calls update on every note once per frame; update counts the delay down, moves and
 * animates the note through cycleSegments, then loads or drops segments. Positions are kept in
 * hundredths of a pixel, and the sprite's width spaces the segments. The static flags and the
 * current index are shared by all notes and the canvas, and reset clears them along with the list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Note {
	/**
	 * Total load. Each live segment passes a share of it to its lane piece in update.
	 */
	private int power;
	private int length;
	private int lane;
	private int speed;
	/**
	 * Counts down by 30 per update. Below 1000 the note becomes active, and at 0 it starts moving.
	 * After that, cycleSegments reuses it as the animation timer.
	 */
	private int delay;
	private int kind;
	private int direction;
	/**
	 * 0 while nothing has fallen; 1 once any segment has dropped.
	 */
	private int state;
	/**
	 * Head x in hundredths of a pixel.
	 */
	private int position;
	/**
	 * Pixel x of the column where the first segment fell.
	 */
	private int fallPosition;
	/**
	 * Segments not yet fallen. update sets it to segments.length on its first run.
	 */
	private int remaining;
	/**
	 * Head position, in hundredths, at which isPastEnd reports the note finished.
	 */
	private int endPosition;
	private int spriteId;
	// Low nibble: animation frame, next nibble: frame row; -1 marks a segment that fell.
	private short[] segments;
	private boolean initialized = false;
	private boolean active = false;
	private boolean expired = false;
	public static Vector instances = new Vector(2);
	/**
	 * Index into instances of the note the camera and looping sound follow.
	 */
	private static int current = 0;
	/**
	 * Set once all notes are done in state 102. It stops cycleSegments from moving or animating
	 * any note.
	 */
	private static boolean started = false;
	public static boolean enabled = false;
	public static boolean loadsCleared = false;
	/**
	 * Set once any note becomes active. From then on, adjustDelays does nothing.
	 */
	public static boolean underway = false;
	public static boolean ready = false;
	/**
	 * Looping sound chosen by the first note to become active; -1 until then.
	 */
	public static int pendingSound = -1;
	
	public static final void create(int power, int length, int lane, int speed, int delayOffset, int kind, int direction) {
		Note note = new Note(power, length, lane, speed, delayOffset, kind, direction);
		instances.addElement(note);
	}

	public static final void drawAll(Graphics graphics) {
		for(int index = 0; index < instances.size(); ++index) {
			((Note)instances.elementAt(index)).drawSegments(graphics);
		}
	}

	public static final void drawAllBackwards(Graphics graphics) {
		for(int index = instances.size() - 1; index >= 0; --index) {
			((Note)instances.elementAt(index)).drawIndicator(graphics);
		}
	}

	/**
	 * Advances every note by one frame and decides when the run is over.
	 */
	public static final void tick() {
		if(!enabled) {
			Level.dismantledCount = 0;
		} else {
			// Outside state 102 the lanes must be filled before any note moves. While fillLanes
			// returns false, the tick ends here and is retried next frame.
			if(GameCanvas.gameState != 102 && !ready) {
				GameCanvas.getInstance().setState(0);
				if(!GameCanvas.getInstance().fillLanes()) {
					return;
				}

				ready = true;
			}

			loadsCleared = false;
			// update returns true only for a note with no segments or one that is past its end or
			// has lost every segment. So allDone means no note is still live.
			boolean allDone = true;
			boolean noneFell = true;

			int index;
			Note note;
			for(index = 0; index < instances.size(); ++index) {
				note = (Note)instances.elementAt(index);
				if(!note.update()) {
					allDone = false;
				}

				if(note.state == 1) {
					noneFell = false;
				}
			}

			if(allDone) {
				HG.stopSound(18);
				HG.stopSound(19);
				if(GameCanvas.gameState != 102) {
					// The level is won only when no vehicle fell and the structure held.
					GameCanvas.levelWon = noneFell && Audio.structureHeld;
					GameCanvas.getInstance().changeScreen(103);
					return;
				}

				// In state 102 the first note's delay becomes a countdown. update lowers it by 30
				// per tick, so 3000 reaches 0 and endReplay runs about 100 ticks later.
				note = (Note)instances.elementAt(0);
				if(!started) {
					started = true;
					note.delay = 3000;
				}

				if(note.delay <= 0) {
					GameCanvas.getInstance().endReplay();
					return;
				}
			} else if(pendingSound >= 0) {
				note = (Note)instances.elementAt(current);
				if(note.isPastEnd()) {
					if(HG.getSoundState(18) == 0) {
						HG.stopSound(18);
					}

					if(HG.getSoundState(19) == 0) {
						HG.stopSound(19);
					}

					return;
				}

				// The looping sound is restarted only while the followed note is intact and still
				// has segments. Kind 3 uses sound 19, and kinds 0 to 2 use sound 18.
				if(note.state != 1 && note.remaining > 0) {
					if(note.kind == 3) {
						if(HG.getSoundState(19) != 0) {
							HG.playSound(19);
							return;
						}
					} else if((note.kind == 1 || note.kind == 2 || note.kind == 0) && HG.getSoundState(18) != 0) {
						HG.playSound(18);
					}
				}
			}

		}
	}

	public static final void reset() {
		enabled = false;
		underway = false;
		ready = false;
		started = false;
		pendingSound = -1;
		current = 0;
		instances.removeAllElements();
	}

	public static final boolean anyInitialized() {
		for(int index = 0; index < instances.size(); ++index) {
			if(((Note)instances.elementAt(index)).initialized) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds amount*80/30 to every delay, using integer division: amount 30 adds 80, amount 1 adds
	 * 2.
	 */
	public static final void adjustDelays(int amount) {
		if(!underway) {
			for(int index = 0; index < instances.size(); ++index) {
				((Note)instances.elementAt(index)).delay += (amount * 80) / 30;
			}

		}
	}

	public static final void prepareAll() {
		for(int index = 0; index < instances.size(); ++index) {
			Note note = (Note)instances.elementAt(index);
			note.setup();
			note.buildSegments();
		}

	}

	/**
	 * Moves the camera toward the followed note, at most 14 and at least 2 pixels per call on each
	 * axis.
	 */
	public static final void followCamera() {
		Note note = (Note)instances.elementAt(current);
		int dx;
		if(note.state == 0) {
			// Before anything falls, the camera aims to centre the note's head, kept inside
			// the camera bounds. After that it aims to centre the column where it fell.
			dx = GameCanvas.clampRange(note.position / 100 - GameCanvas.screenWidth / 2, GameCanvas.cameraMinX, GameCanvas.cameraMaxX) - GameCanvas.cameraX;
		} else {
			dx = note.fallPosition - GameCanvas.screenWidth / 2 - GameCanvas.cameraX;
		}

		// Offsets over 2 move a twentieth of the way, clamped to 2..14. So dx 100 moves 5, dx 400
		// moves 14 and dx 10 moves 2. Offsets of 2 or less are applied whole.
		if(Math.abs(dx) > 2) {
			if(dx > 0) {
				dx = dx / 20;
				dx = GameCanvas.clampRange(dx, 2, 14);
			}

			if(dx < 0) {
				dx = dx / 20;
				dx = GameCanvas.clampRange(dx, -14, -2);
			}
		}

		GameCanvas.cameraX += dx;
		int targetY = (GameCanvas.rowCount - Level.laneRows[note.lane]) * 12;
		// Half of baseY rounded down to a whole row: baseY 200 gives 192 and then 96.
		int halfView = GameCanvas.baseY / 12 * 12 >> 1;
		int dy = targetY - halfView;
		if(Math.abs(dy) > 2) {
			if(dy > 0) {
				dy = dy / 20;
				dy = GameCanvas.clampRange(dy, 2, 14);
			} else if(dy < 0) {
				dy = dy / 20;
				dy = GameCanvas.clampRange(dy, -14, -2);
			}
		}

		GameCanvas.cameraY += dy;
		// Final clamp, so the stepped move never leaves the camera bounds.
		GameCanvas.cameraX = GameCanvas.clampRange(GameCanvas.cameraX, GameCanvas.cameraMinX, GameCanvas.cameraMaxX);
		GameCanvas.cameraY = GameCanvas.clampRange(GameCanvas.cameraY, GameCanvas.cameraMinY, GameCanvas.cameraMaxY);
	}

	/**
	 * Moves current to the next live note, searching forward and then wrapping from index 0. With
	 * three notes, current 1, note 2 past its end and note 0 live, current becomes 0. If none is
	 * live, current stays as it is.
	 */
	public static final void selectNext() {
		if(instances.size() != 1) {
			Note note;
			int index;
			for(index = current + 1; index < instances.size(); ++index) {
				note = (Note)instances.elementAt(index);
				if(!note.isPastEnd() && note.remaining > 0) {
					// Switching between kind 3 and any other kind stops both loops, so tick
					// restarts the right one.
					if(note.kind == 3 && ((Note)instances.elementAt(current)).kind != 3 || note.kind != 3 && ((Note)instances.elementAt(current)).kind == 3) {
						HG.stopSound(18);
						HG.stopSound(19);
					}

					current = index;
					return;
				}
			}

			if(current > 0) {
				for(index = 0; index < current; ++index) {
					note = (Note)instances.elementAt(index);
					if(!note.isPastEnd() && note.remaining > 0) {
						if(note.kind == 3 && ((Note)instances.elementAt(current)).kind != 3 || note.kind != 3 && ((Note)instances.elementAt(current)).kind == 3) {
							HG.stopSound(18);
							HG.stopSound(19);
						}

						current = index;
						return;
					}
				}
			}

		}
	}

	/**
	 * Counts notes that are neither past their end nor fully fallen.
	 */
	public static final int countActive() {
		int count = 0;

		for(int index = 0; index < instances.size(); ++index) {
			Note note = (Note)instances.elementAt(index);
			if(!note.isPastEnd() && note.remaining > 0) {
				++count;
			}
		}

		return count;
	}

	private Note(int power, int length, int lane, int speed, int delayOffset, int kind, int direction) {
		this.power = power;
		this.length = length;
		this.lane = lane;
		this.speed = speed;
		// The same per-tick step cycleSegments adds to position. Speed 3 gives 3*100*80/30/2 =
		// 400, or 4 pixels per tick. speed must be nonzero, or the next line divides by zero.
		int step = (this.speed * 100 * 80 / 30 * 1) / 2;
		// Speed cancels out, leaving about (1500 + delayOffset) * 30/80. Speed 3 gives 225000/400
		// = 562.
		this.delay = ((1500 + delayOffset) * (this.speed * 100 * 1 / 2)) / step;
		this.kind = kind;
		this.direction = direction;
	}

	/**
	 * Returns true when this note needs no more updates, false while it is still live.
	 */
	private final boolean update() {
		if(this.segments == null) {
			return true;
		} else {
			int y;
			if(!this.initialized) {
				this.initialized = true;
				this.remaining = this.segments.length;
				this.active = false;
				if(GameCanvas.gameState != 102) {
					GameCanvas.cameraMode = 4;
				}

				if(GameCanvas.getInstance().awaitedEvent == 54) {
					GameCanvas.getInstance().awaitedEvent = 0;
				}
			}

			// Vehicle loads are cleared once per tick, before the first note redistributes its
			// share. tick resets loadsCleared each frame.
			if(!loadsCleared) {
				Audio.clearVehicleLoads();
				loadsCleared = true;
			}

			// Screen y of the note's lane, shared by the lane draw code.
			y = GameCanvas.baseY - GameCanvas.rowCount * 12 + Level.laneRows[this.lane] * 12;
			if(this.delay > 0) {
				this.delay -= 30;
			}

			if(this.delay < 1000 && GameCanvas.gameState != 102) {
				GameCanvas.cameraMode = 2;
				// Only the first note to become active picks pendingSound; later notes keep it.
				if(!this.active) {
					if(pendingSound == -1) {
						HG.playSound(17);
						if(this.kind == 3) {
							pendingSound = 19;
						} else if(this.kind == 1 || this.kind == 2 || this.kind == 0) {
							pendingSound = 18;
						}
					}

					this.active = true;
					underway = true;
				}
			}

			if(this.delay <= 0 && !this.expired) {
				this.expired = true;
			}

			this.cycleSegments();
			if(!this.isPastEnd() && this.remaining > 0) {
				for(int index = 0; index < this.segments.length; ++index) {
					if(this.segments[index] != -1) {
						// Direction 1 lays segments ahead of the head instead of behind, so the
						// offset is negated.
						int offset = index;
						if(this.direction == 1) {
							offset = index * -1;
						}

						// The segment's centre x in pixels. It is divided into 12-pixel columns,
						// and columns outside the lane are skipped.
						int centerX = this.position / 100 - offset * HG.spriteInfo[this.spriteId * 10 + 4] + HG.spriteInfo[this.spriteId * 10 + 4] / 2;
						int column = centerX / 12;
						if(column >= 0 && column < GameCanvas.lanePieces[this.lane].length) {
							if(GameCanvas.lanePieces[this.lane][column] == null) {
								if(this.kind != 3 && this.kind != 4) {
									GameCanvas.spawnDebris(10, this.position / 100 - offset * HG.spriteInfo[this.spriteId * 10 + 4], y, (short)this.spriteId, this.segments[index], this.speed);
								} else {
									GameCanvas.spawnDebris(15, this.position / 100 - offset * HG.spriteInfo[this.spriteId * 10 + 4], y, (short)this.spriteId, this.segments[index], this.speed);
								}

								// Only the first fallen segment records fallPosition and bumps the
								// fall counters. Later segments of the same note do not count
								// again.
								if(this.state != 1) {
									this.state = 1;
									this.fallPosition = column * 12;
									if(GameCanvas.gameState != 102 && GameCanvas.gameMode == 0) {
										if(this.kind == 3) {
											++GameCanvas.fallenCars;
										} else if(this.kind != 1 && this.kind != 2 && this.kind != 0) {
											if(this.kind == 4) {
												++GameCanvas.fallenKind4;
											}
										} else {
											++GameCanvas.fallenTrains;
										}
									}
								}

								// -1 marks the segment as fallen, so it is no longer drawn, moved
								// or checked. remaining counts down to 0, and then the note is
								// done.
								this.segments[index] = -1;
								--this.remaining;
								HG.stopSound(18);
								HG.stopSound(19);
							} else {
								// Later segments get bigger shares. With power 300 and four
								// segments, indexes 0 to 3 pass 75, 100, 150 and 300.
								GameCanvas.lanePieces[this.lane][column].distributeAmount(this.power / (this.segments.length - index));
							}
						}
					}
				}

				return false;
			} else {
				return true;
			}
		}
	}

	private final void drawIndicator(Graphics graphics) {
		// Draws an edge arrow only for a note that has started, is under way and is still live but
		// not visible. It uses sprite 205 for kinds 3 and 4, and the arrow blinks once something
		// fell.
		if(this.expired && this.active && !this.isOnScreen() && !this.isPastEnd()) {
			int left = GameCanvas.cameraX;
			int right = GameCanvas.cameraX + GameCanvas.screenWidth;
			int arrowSprite = 204;
			if(this.kind == 3 || this.kind == 4) {
				arrowSprite = 205;
			}

			int y = GameCanvas.baseY - GameCanvas.rowCount * 12 + Level.laneRows[this.lane] * 12 + GameCanvas.cameraY;
			// Keeps the arrow's full height inside 0..baseY, using half the arrow sprite's entry
			// +5.
			y = GameCanvas.clampRange(y, HG.spriteInfo[arrowSprite * 10 + 5] >> 1, GameCanvas.baseY - (HG.spriteInfo[arrowSprite * 10 + 5] >> 1));
			if(this.direction == 0) {
				int blink;
				int front;
				int back;
				if(this.state == 1) {
					front = this.fallPosition;
					back = this.fallPosition;
					blink = GameCanvas.frameCount % 10 > 5?1:0;
				} else {
					front = this.position / 100 + HG.spriteInfo[this.spriteId * 10 + 4];
					back = this.position / 100 - this.segments.length * HG.spriteInfo[this.spriteId * 10 + 4];
					blink = 0;
				}

				// An arrow is drawn only while the note overlaps the lane from cameraMinX to
				// frontWidth*12. It goes on the left edge when the note is wholly left of the
				// view, and on the right edge with flag 0x10 when it is wholly to the right.
				if(front > GameCanvas.cameraMinX && back < GameCanvas.frontWidth * 12) {
					if(front < left) {
						HG.drawSprite(graphics, 0, y, arrowSprite, blink);
					} else if(back > right) {
						HG.drawSprite(graphics, GameCanvas.screenWidth - HG.spriteInfo[arrowSprite * 10 + 4], y, arrowSprite, blink | 0x10);
					}
				}
			} else if(this.direction == 1) {
				int blink = 0;
				int front;
				int back;
				if(this.state == 1) {
					front = this.fallPosition;
					back = this.fallPosition;
					blink = GameCanvas.frameCount % 10 > 5?1:0;
				} else {
					front = this.position / 100 + this.segments.length * HG.spriteInfo[this.spriteId * 10 + 4];
					back = this.position / 100;
				}

				// Mirror of the direction 0 test. Here the front is the right end and the back is
				// the left end.
				if(front < GameCanvas.frontWidth * 12 && back > GameCanvas.cameraMinX) {
					if(front > right) {
						HG.drawSprite(graphics, GameCanvas.screenWidth - HG.spriteInfo[arrowSprite * 10 + 4], y, arrowSprite, blink | 0x10);
					} else if(back < left) {
						HG.drawSprite(graphics, 0, y, arrowSprite, blink);
					}
				}
			}

		}
	}

	/**
	 * Draws every segment that has not fallen, one sprite width apart. They trail left of the head
	 * for direction 0 and right of it for direction 1.
	 */
	private final void drawSegments(Graphics graphics) {
		if(this.segments != null) {
			int y = GameCanvas.baseY - GameCanvas.rowCount * 12 + Level.laneRows[this.lane] * 12;

			for(int index = 0; index < this.segments.length; ++index) {
				if(this.segments[index] != -1) {
					if(this.direction == 0) {
						HG.drawSprite(graphics, this.position / 100 - index * HG.spriteInfo[this.spriteId * 10 + 4], y, this.spriteId, this.segments[index]);
					} else if(this.direction == 1) {
						HG.drawSprite(graphics, this.position / 100 + index * HG.spriteInfo[this.spriteId * 10 + 4], y, this.spriteId, this.segments[index]);
					}
				}
			}

		}
	}

	private final void setup() {
		// Kinds 3 and 4 always have a single segment.
		if((this.kind == 3 || this.kind == 4) && this.length > 0) {
			this.length = 0;
		}

		if(this.kind == 3) {
			this.spriteId = HG.randomRange(97, 98, true);
		} else if(this.kind == 1 || this.kind == 2 || this.kind == 0) {
			if(this.direction == 1) {
				this.spriteId = 96;
			} else {
				this.spriteId = 95;
			}
		} else if(this.kind == 4) {
			this.spriteId = 99;
		}

		this.state = 0;
		// Direction 0 starts one sprite width left of x 0. It ends when the head reaches length
		// widths past frontWidth*12, so the tail has just crossed it. Width 24, length 2 and
		// frontWidth 10 give an end of (48+120)*100 = 16800.
		this.position = -HG.spriteInfo[this.spriteId * 10 + 4] * 100;
		this.endPosition = (this.length * HG.spriteInfo[this.spriteId * 10 + 4] + GameCanvas.frontWidth * 12) * 100;
		this.initialized = false;
		// Direction 1 starts at the lane's right end and ends once the whole note is past x 0. Its
		// speed is negated so the same step formula moves it left.
		if(this.direction == 1) {
			this.position = GameCanvas.frontWidth * 12 * 100;
			this.endPosition = (this.length + 1) * -HG.spriteInfo[this.spriteId * 10 + 4] * 100;
			this.speed *= -1;
		}

	}

	/**
	 * Tests whether the note's span, or its fall point once fallen, overlaps the view. Directions
	 * other than 0 and 1 always give false.
	 */
	private final boolean isOnScreen() {
		int left = GameCanvas.cameraX;
		int right = GameCanvas.cameraX + GameCanvas.screenWidth;
		if(this.direction == 0) {
			int front;
			int back;
			if(this.state == 1) {
				front = this.fallPosition;
				back = this.fallPosition;
			} else {
				front = this.position / 100 + HG.spriteInfo[this.spriteId * 10 + 4];
				back = this.position / 100 - this.segments.length * HG.spriteInfo[this.spriteId * 10 + 4];
			}

			if(front >= left && back <= right) {
				return true;
			}

			return false;
		} else if(this.direction == 1) {
			int front;
			int back;
			if(this.state == 1) {
				front = this.fallPosition;
				back = this.fallPosition;
			} else {
				front = this.position / 100 + this.segments.length * HG.spriteInfo[this.spriteId * 10 + 4];
				back = this.position / 100;
			}

			if(back <= right && front >= left) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Directions other than 0 and 1 never count as past the end.
	 */
	private final boolean isPastEnd() {
		if(this.direction == 0) {
			if(this.position > this.endPosition) {
				return true;
			}

			return false;
		} else if(this.direction == 1) {
			if(this.position < this.endPosition) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	private final void buildSegments() {
		// One segment more than length. For kinds 0 to 2, index 0 gets 16384 and the others get
		// row values. Kinds not handled below keep Java's default of 0 in every slot.
		this.segments = new short[this.length + 1];
		switch(this.kind) {
		case 0:
		case 1:
		case 2:
			int count = this.length + 1;
			this.segments[0] = 16384;
			switch(this.kind) {
			case 0:
				for(int index = 1; index < count; ++index) {
					// Kind 0 draws a frame row from HG.randomRange(1, 3, true) for each trailing
					// segment, and kind 2 uses HG.randomRange(2, 3, true).
					int row = HG.randomRange(1, 3, true);
					this.segments[index] = (short)(row << 4);
				}
				break;
			case 1:
				for(int index = 1; index < count; ++index) {
					this.segments[index] = 16385;
				}
				break;
			case 2:
				for(int index = 1; index < count; ++index) {
					int row = HG.randomRange(2, 3, true);
					this.segments[index] = (short)(row << 4);
				}
				break;
			default:
				break;
			}

			return;
		case 3:
			if(this.direction == 0) {
				// Kind 3 heading in direction 0 uses frame row 1; otherwise it uses row 0.
				this.segments[0] = 16;
				return;
			}

			this.segments[0] = 0;
			break;
		case 4:
			this.segments[0] = 0;
			return;
		default:
			break;
		}

	}

	/**
	 * Moves the note once it has expired, and advances the frames of sprites that have more than
	 * one frame (sprite entry +1).
	 */
	private final void cycleSegments() {
		if(!started) {
			if(this.expired) {
				this.position += (this.speed * 100 * 80 / 30 * 1) / 2;
			}

			short frameCount;
			if((frameCount = HG.spriteInfo[this.spriteId * 10 + 1]) > 1 && this.delay <= 0) {
				for(int index = 0; index < this.segments.length; ++index) {
					if(this.segments[index] != -1) {
						// Only the two low nibbles are read and written back, so any higher bits
						// of the value are not kept.
						int frame = (this.segments[index] >> 0 & 15) + 1;
						int row = this.segments[index] >> 4 & 15;
						if(frame >= frameCount) {
							frame = 0;
						}

						this.segments[index] = (short)(frame << 0 | row << 4);
						// update lowers the delay by 30 per tick, so 120 advances the frames every
						// 4 ticks. With 3 frames, each live segment cycles 0, 1, 2, 0.
						this.delay = 120;
					}
				}
			}

		}
	}
}
