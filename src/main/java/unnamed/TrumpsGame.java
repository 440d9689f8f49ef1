/*
 * Runs the game's top-level loop as a state machine. Each onFrame reads input and then advances
 * the current state: startup loading, logo and intro slides, menu screens, the device list,
 * waiting for a connection, level loading and play. render then draws whatever the screen value
 * selects. Most transitions go through changeState, which runs exitState for the old state before
 * setState resets subState, sets soft-key labels and picks screen. Key events build keyMask, and
 * readInput turns it once per frame into edge-triggered pressedKeys. Pointer presses leave a
 * pending tap that hitTest consumes. Time spent paused is added to pausedTotal so frameTime skips
 * it.
 */
package unnamed;

import java.util.Random;

public class TrumpsGame extends GameCore {
	static Engine loader;
	static int mode, level;
	static int frameCounter;
	static boolean introEnabled = true;
	/**
	 * state selects the branch taken in onFrame. subState counts the steps of multi-frame states,
	 * and setState resets it to 0.
	 */
	static int state, subState;
	static int rightLabelWidth;
	/**
	 * Milliseconds between the two latest frameTime values; only state 9 passes it on, to
	 * loader.tickAndInput.
	 */
	static int frameDelta;
	/**
	 * pauseStart is stamped by onStart. On resume, onFrame adds the pause length to pausedTotal,
	 * which is subtracted from now() to give frameTime.
	 */
	static long pauseStart;
	static long pausedTotal;
	/**
	 * Soft-key label codes saved by onStart and restored by onFrame when the pause ends.
	 */
	static int savedLeftKey, savedRightKey;
	/**
	 * Kept as byte 1 of the save record; a positive value enables SoundManager.
	 */
	static byte musicFlag;
	/**
	 * Loading progress counters; progressPercent holds progress on a 0..256 scale rather than
	 * 0..100.
	 */
	static int progressCount, progressMax;
	public static boolean soundOn;
	public static boolean vibrateOn;
	public static boolean fullscreen;
	public static BluetoothComms deck;
	public static int selectedCard;
	public static TrackPack cache;
	/**
	 * Chooses the drawing branch in render, independently of state; several states share screen 7
	 * or 8.
	 */
	static int screen;
	static int screenHeight, screenWidth, centerX, centerY;
	/**
	 * Time at which state 1 moves on to the title by itself.
	 */
	static long timerDeadline;
	/**
	 * lastKeys holds the keys held this frame, plus bit 0x1000000 while a double tap is latched.
	 */
	static int lastKeys;
	/**
	 * Bits that went down this frame, plus the soft-key bits 0x200 and 0x400 and the double-tap
	 * bit 0x1000000; clearKeyState and the consume methods remove them.
	 */
	static int pressedKeys;
	/**
	 * keyMask as it was at the previous readInput, used to detect newly pressed bits.
	 */
	static int previousKeys;
	/**
	 * Set by onVisibility, turned into pressedKeys bits 0x200 and 0x400 by the next readInput,
	 * then cleared.
	 */
	static boolean leftSoftTap, rightSoftTap;
	static long lastTapTime;
	static int lastTapKey;
	static int labelLeftWidth;
	static int unusedCounterC, unusedCounterD;
	/**
	 * Width and height of each slot's touch area, measured from the bottom-left or bottom-right
	 * corner of the screen.
	 */
	static int dragOffsetX;
	static int dragOffsetY;
	static boolean slotDragging;
	private static Random random;
	/**
	 * Window of device-list rows drawn by drawMenuList and hit-tested in state 7; setState case 7
	 * sets lastRow to firstRow + visibleRows - 1.
	 */
	private static int visibleRows, firstRow, lastRow;
	/**
	 * Encoded message text shown by drawSplash; setState case 6 fills it.
	 */
	private static byte[] logoBytes;
	private static int logoSize;
	private static int logoFrame;
	private static long logoTime;
	public static ActorState menuLeft;
	public static ActorState menuRight;
	static GameImage slideImage;
	static int slideWidth, slideHeight;
	static long slideStart;
	static GameImage logoImage;
	static int logoImageWidth, logoImageHeight;
	/**
	 * dragStartX and dragStartY are the pending tap position, with -1 meaning none; dragPrevX and
	 * dragPrevY feed the motion totals in updateDrag.
	 */
	static int dragStartX, dragStartY, dragPrevX, dragPrevY;
	static int dragTotalX, dragTotalY;
	/**
	 * Frames left before a pending tap expires; onPointerPressed sets it to 2.
	 */
	static int dragTimeout;
	static long lastPointerTime;
	static int defaultSpeed = 2;
	static boolean hasTouchInput = false;
	static boolean wideScreen = false;
	static boolean tallScreen = false;
	/**
	 * Held-key bitmask written by onKeyEvent and onKeyReleased and read by readInput.
	 */
	static int keyMask = 0;
	static boolean tapLatched = false;
	static byte[] leftLabelBytes = null;
	static byte[] rightLabelBytes = null;
	/**
	 * Text ids of the current soft-key labels. -1 hides the label in render, and 0 or below leaves
	 * its bytes null.
	 */
	static int leftKey = -1;
	static int rightKey = -1;
	static int labelY = 0;
	static int backgroundColor = 0xffffff;
	static int startupDelay = 0;
	/**
	 * Starts at 1 so the first frameDelta is measured from a nonzero base.
	 */
	static long frameTime = 1L;
	/**
	 * 0 means running. 1 means paused, and render then draws only drawOptions.
	 */
	static int pauseState = 0;
	static int progressPercent = 0;
	static int unusedN = 0;
	static int unusedO = 0;
	static int unusedP = 0;
	static boolean unusedQ = false;
	static int pendingState = 0;
	public static byte defaultVolume = 2;
	static long gameOverTime = 0L;
	public static int defaultFont = 2;
	private static boolean firstDraw = true;
	static int slideDuration = 1500;
	/**
	 * Intro slide queue with room for four entries; drawIntro walks it with slideIndex and sets
	 * slidesDone at the end.
	 */
	static String[] slideNames = new String[4];
	static int[] slideDurations = new int[4];
	static int slideIndex = 0;
	static int slideCount = 0;
	static int slideFinished = -1;
	static boolean slidesDone = false;
	static int slideBackground = 0xffffff;
	static boolean dragActive = false;
	static int unusedB = 0;
	static boolean dragging = false;
	static int slotFlags[] = new int[0];
	/**
	 * Slot bits: 1 visible, 2 pressed, 4 released inside and waiting for consumeSlot. slotKinds 1
	 * puts the slot at the right corner, otherwise the left.
	 */
	static int slotStates[] = new int[8];
	static int slotKinds[] = new int[8];
	private static int languageIndex = 0;


	public TrumpsGame() {
		// State 0 makes onFrame run the startup sequence from its first step.
		state = 0;
		subState = 0;
		screen = 0;
	}


	static GameImage scaleImage(GameImage source, int newWidth, int newHeight) {
		// Copies the source pixels into an int array, resizes them with Sprite.resizePixels and
		// builds a new image of the requested size.
		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		int[] pixels = new int[srcWidth * srcHeight];
		source.readPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		return (GameImage.fromPixels(Sprite.resizePixels(newWidth, newHeight,
				srcWidth, srcHeight, pixels), newWidth, newHeight, true));

	}


	static void drawFrame(CanvasGraphics g, int color) {
		// The clip is reset first so the fill covers the whole screen even after a narrower clip.
		g.setColor(color);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}


	// Busy bar: outer frame, dark track and a thumb that steps along with the progress value.
	private void drawSlider(CanvasGraphics g, int y, int progress) {
		g.setRgb(208, 208, 208);
		// The bar is centred and about half the screen wide. At screenWidth 240, centerX is 120
		// and the outer rectangle spans x 58 to 182.
		int rectX = centerX / 2 - 2;
		int rectW = centerX + 2 + 2;
		int rectH = 2 + 6;
		int rectAbove = 2;
		g.fillRect(rectX, y - rectAbove, rectW, rectH);
		g.setRgb(48, 48, 48);
		rectX = centerX / 2 - 1;
		rectW = centerX + 1 + 1;
		rectH = 1 + 3 + 2;
		rectAbove = 1;
		g.fillRect(rectX, y - rectAbove, rectW, rectH);
		// The thumb steps through ten positions. Callers pass frameCounter, so at centerX 120 a
		// progress of 13 puts the thumb 36 pixels in, 12 pixels wide.
		int thumbOffset = progress % 10 * (centerX / 10);
		g.setRgb(208, 208, 208);
		rectX = thumbOffset + (centerX / 2 - 1);
		rectW = centerX / 10;
		rectH = 1 + 3 + 2;
		rectAbove = 1;
		g.fillRect(rectX, y - rectAbove, rectW, rectH);
	}


	public static void drawTimer(CanvasGraphics g, int x, int y, int arc) {
		// Draws a light ring, a dark disc of radius 10 and a light 90-degree wedge starting at
		// -arc*90 degrees, so arc values 0..3 turn the wedge a quarter turn each.
		int r = 10;
		g.setRgb(208, 208, 208);
		g.fillArc(x - 1, y - 1, 2 * r + 2, 2 * r + 2, 0, 360);
		g.setRgb(32, 32, 32);
		g.fillArc(x, y, 2 * r, 2 * r, 0, 360);
		g.setRgb(208, 208, 208);
		g.fillArc(x + 1, y + 1, 2 * r - 2, 2 * r - 2, -arc * 90, 90);
	}


	static void drawTitle(CanvasGraphics g, boolean animate) {
		// Clears to white and centres the logo when loadLogo succeeded; otherwise only the white
		// background is shown.
		drawFrame(g, 0xffffff);
		if (logoImage != null) {
			g.drawImage(logoImage, (screenWidth - logoImageWidth) >> 1,
					(screenHeight - logoImageHeight) >> 1, 20);
		}
	}


	static void drawLabel(CanvasGraphics g, byte[] labelBytes, int x, int y, int fontIndex,
						  int frameImage, int anchor) {
		// The box is made of frame 0 as the left cap, frame 1 repeated across the text area and
		// frame 2 as the right cap, each charW wide.
		int dx = 0;
		int dy = 0;
		Sprite frame = GameTables.images[frameImage];
		if (labelBytes != null && frame != null) {
			int charW = frame.getFrameWidth(0);
			int labelW = GameTables.sprites[fontIndex].measureBytes(labelBytes);
			// Rounds the text width up to whole cells and adds one when it is already a multiple.
			// With charW 8, widths 50 and 48 both give 56, and dx centres the text, giving 3 for
			// width 50.
			int areaW = (labelW + charW) / charW * charW;
			dx = (areaW - labelW) >> 1;
			int outlineOffset = -charW;
			// Keeps the right cap and the frameSizes[9] margin on screen. The left check runs
			// after it, so on a narrow screen the left edge takes priority.
			if (x + areaW + charW > screenWidth) {
				x = screenWidth - areaW - charW - GameTables.frameSizes[9];
			}
			if (x - charW < 0) {
				x = charW;
			}
			frame.drawFrame(g, x + outlineOffset, y, 0, anchor);
			int px = outlineOffset + charW;
			while (px < areaW) {
				frame.drawFrame(g, x + px, y, 1, anchor);
				px += charW;
			}
			frame.drawFrame(g, x + px, y, 2, anchor);
			if (frame != null) {
				// Centres the font vertically inside the frame, then shifts it by frameSizes[1].
				dy = (frame.getHeight() - GameTables.sprites[fontIndex]
						.getHeight()) / 2 + GameTables.frameSizes[1];
			}
		}
		// With null bytes or no frame image, no box is drawn and the text is placed at x, y
		// without offsets.
		GameTables.sprites[fontIndex].drawBytes(g, labelBytes, x + dx, y + dy,
				anchor, false);
	}


	static void resizeScreen(int width, int height) {
		// trackInput holds when width/height is at least 9/8, showInfo when height/width is at
		// least 9/8. At 240x320, 1920 >= 2880 is false and 2560 >= 2160 is true.
		screenWidth = width;
		screenHeight = height;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		AppSettings.trackInput = screenWidth * 8 >= screenHeight * 9;
		AppSettings.showInfo = screenHeight * 8 >= screenWidth * 9;
		Sprite.setScreenSize(screenWidth, screenHeight);
		Sprite.init();
		GameScreen.updateScreen(state == 4);
		if (loader != null) {
		}
	}


	static void queueSlide(String resName, int duration) {
		// Empty names are skipped without using a queue entry.
		if (resName.length() > 0) {
			slideNames[slideCount] = resName;
			slideDurations[slideCount] = duration;
			slideCount++;
		}
	}


	static boolean unusedHit(int x1, int y1, int x2, int y2) {
		return false;
	}

	private void drawSplash(CanvasGraphics g) {
		// Draws a black background with grey and pink bands at fixed fractions of the height, then
		// the wrapped logoBytes text centred in a box three quarters wide and half high.
		g.setRgb(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		TextRenderer font = GameTables.sprites[2];
		int lineHeight = font.getHeight();
		g.setRgb(160, 160, 160);
		g.fillRect(0, screenHeight / 6 - 4, screenWidth, 4);
		g.fillRect(0, screenHeight * 3 / 4, screenWidth, 4);
		g.setRgb(255, 160, 160);
		g.fillRect(0, screenHeight / 4 - 2, screenWidth, 2);
		g.fillRect(0, screenHeight * 5 / 6, screenWidth, 2);
		font.drawBytesBox(g, logoBytes, centerX, centerY, screenWidth * 3 / 4,
				screenHeight / 2, 0, 3);
		g.setClip(0, 0, screenWidth, screenHeight);
	}


	// Consumes the pending tap when it lies inside the given rectangle.
	static boolean hitTest(int ax1, int ay1, int ax2, int ay2) {
		// Accepts the pending tap only inside the half-open rectangle [ax1,ax2) x [ay1,ay2) and
		// then sets the tap to -1. Each tap therefore satisfies only the first matching call, so
		// the order of checks matters: the soft-key areas tested in readInput win over menu rows.
		return ((dragStartX >= 0) && (dragStartY >= 0)) ? ((dragStartX >= ax1) ? ((dragStartX < ax2) ? ((dragStartY >= ay1) ? ((dragStartY < ay2) ? ((dragStartX = dragStartY = -1) == -1) : false) : false) : false) : false) : false;
	}


	static void drawSlots(CanvasGraphics g) {
		// Only slots with bit 1 are drawn, using frame slotFlags[i] & 255 at the bottom corner
		// chosen by slotKinds. A pressed slot (bit 2) shifts down 2 and right 1.
		for (int i = 0; i < 8; i++) {
			int slotState = slotStates[i];
			if ((slotState & 1) == 0) {
				continue;
			}
			int x = 0;
			int y = screenHeight;
			int frame = slotFlags[i] & 255;
			int anchor = 0;
			if (slotKinds[i] == 1) {
				x = screenWidth;
				anchor = 40;
			} else {
				anchor = 32;
			}
			if ((slotState & 2) != 0) {
				y += 2;
				x++;
			}
			GameTables.images[frame].drawFrame(g, x, y, 0, anchor);
		}
	}


	static void logMessage(String msg) {
	}


	// Logging is off, as logMessage shows.
	static boolean isLogEnabled(int level) {
		return false;
	}


	public static boolean hasFlag(int bits, int flag) {
		return (bits & flag) != 0;
	}


	static void setSoftKeyLabels(int leftKeyCode, int rightKeyCode) {
		// Labels are re-encoded only when the code changes, so calling this every state entry
		// costs little. Text is lowercased, and the widths size the tap areas in readInput and
		// place the right label in render.
		TextRenderer font = GameTables.sprites[fontIndex()];
		if (leftKeyCode != leftKey) {
			leftKey = leftKeyCode;
			if (leftKeyCode > 0) {
				leftLabelBytes = font.encodeText(getText(leftKeyCode)
						.toLowerCase());
				labelLeftWidth = font.measureBytes(leftLabelBytes);
			} else {
				leftLabelBytes = null;
			}
		}
		if (rightKeyCode != rightKey) {
			rightKey = rightKeyCode;
			if (rightKeyCode > 0) {
				rightLabelBytes = font.encodeText(getText(rightKeyCode)
						.toLowerCase());
				rightLabelWidth = font.measureBytes(rightLabelBytes);
			} else {
				rightLabelBytes = null;
			}
		}
	}

	private void drawMenuList(CanvasGraphics g) {
		TextRenderer text = GameTables.sprites[2];
		String shownName;
		// Rows start at a third of the screen height and are two text lines apart, the same layout
		// state 7 in onFrame uses for hit tests.
		String[] items = deck.getDeviceNames();
		int offset = (GameTables.images[3].getHeight() - GameTables.sprites[2]
				.getHeight())
				/ 2 + GameTables.frameSizes[2];
		// The arrow hit boxes are reset each draw and set only when an arrow is drawn, so onFrame
		// tests only arrows that were visible.
		GameScreen.topHitBox[0] = GameScreen.topHitBox[1] = -1;
		GameScreen.bottomHitBox[0] = GameScreen.bottomHitBox[1] = -1;
		GameTables.drawScene(g);
		int yPos = screenHeight / 3;
		Sprite arrowSprite = GameTables.images[2];
		// Blinks the arrows: frames 0..6 of every 13 use index 0, the rest index 2. Frame +4 is
		// the up arrow and +5 the down arrow.
		int arrowIndex = (frameCounter % 13 < 7) ? 0 : 2;
		if (firstRow > 0) {
			GameScreen.topHitBox[0] = centerX;
			GameScreen.topHitBox[1] = yPos - text.getHeight() * 1 - 3;
			arrowSprite.drawFrame(g, GameScreen.topHitBox[0], GameScreen.topHitBox[1],
					arrowIndex + 4, 0);
		}
		for (int i = firstRow; i < lastRow + 1; ++i) {
			if (i < items.length) {
				if (i == selectedCard) {
					GameTables.images[3].draw(g, centerX, yPos, 3);
				} else {
					GameTables.images[4].draw(g, centerX, yPos, 3);
				}
				int textWidth = text
						.measureBytes(text.encodeText(items[i]));
				try {
					// A name with zero measured width is replaced by text 119. Names wider than
					// the row image minus 30 lose one trailing character at a time until they fit.
					if (textWidth == 0) {
						items[i] = getText((119));
						textWidth = text.measureBytes(text.encodeText(items[i]));
					}
					while (textWidth > GameTables.images[3].getWidth() - 30) {
						items[i] = items[i].substring(0,
								items[i].length() - 1);
						textWidth = text.measureBytes(text.encodeText(items[i]));
					}
					shownName = items[i];
				} catch (Throwable localThrowable) {
					textWidth = text.measureBytes(text.encodeText("???"));
					shownName = "???";
				}
				text.drawText(g, shownName, centerX - textWidth / 2, yPos
						+ offset, 2);
			}
			yPos = text.getHeight() * 2 + yPos;
		}
		if (items.length > lastRow + 1) {
			GameScreen.bottomHitBox[0] = centerX;
			GameScreen.bottomHitBox[1] = text.getHeight() * -1 + yPos + 3;
			arrowSprite.drawFrame(g, GameScreen.bottomHitBox[0],
					GameScreen.bottomHitBox[1], arrowIndex + 5, 0);
		}
		// Status text from deck.getState: 6 gives 60, 5 gives 63, negative gives 64, anything else
		// 63. Text 63 also shows the busy slider below.
		int hint = 0;
		if (deck.getState() == 6) {
			hint = 60;
		} else if (deck.getState() == 5) {
			hint = 63;
		} else if (deck.getState() < 0) {
			hint = (64);
		}
		else{
			hint = 63;
		}

		text.measureBytes(text.encodeText(getText(hint)));
		GameTables.images[4].draw(g, centerX, text.getHeight(), 3);
		text.drawText(g, getText(hint),
				centerX, text.getHeight() + offset, 3);
		if (hint == 63) {
			drawSlider(g, text.getHeight() + offset
					+ text.getHeight(), frameCounter);
		}
	}


	public static boolean consumeSelectPressed() {
		// 0x400 is the right soft-key bit. Clearing it means only the first caller in a frame sees
		// the press.
		if ((pressedKeys & 0x400) != 0) {
			pressedKeys &= 0xFFFFFBFF;
			return true;
		}
		return false;
	}


	static boolean isDragInside(int ax1, int ay1, int ax2, int ay2) {
		// Unlike hitTest, checks the live pointer while it is held and consumes nothing.
		return (!dragging) ? false
				: ((pointerX < ax1) ? false : ((pointerX >= ax2) ? false : ((pointerY < ay1) ? false
				: (pointerY < ay2))));
	}


	static void updateDrag() {
		// Runs once per readInput. A press sets the timeout to 2, the next frame lowers it to 1
		// and leaves the tap for that frame's logic, and the frame after clears it.
		if (dragTimeout > 0 && --dragTimeout == 0) {
			dragStartX = dragStartY = -1;
		}
		if (dragging) {
			// Accumulates pointer motion since the press.
			dragTotalX += pointerX - dragPrevX;
			dragPrevX = pointerX;
			dragTotalY += pointerY - dragPrevY;
			dragPrevY = pointerY;
		}
	}


	static void resetSlots() {
		for (int i = 0; i < 8; i++) {
			slotStates[i] = 0;
		}
		slotDragging = false;
	}


	static void clearSlot(int index) {
		slotStates[index] = 0;
	}


	static void markSlot(int index) {
		// Only a hidden slot is reset, to visible with no press bits. Slots 0 and 2 sit at the
		// left corner and every other index at the right.
		if ((slotStates[index] & 1) == 0) {
			slotStates[index] = 1;
			switch (index) {
				case 0:
				case 2:
					slotKinds[index] = 0;
					break;
				case 1:
				default:
					slotKinds[index] = 1;
			}
		}
	}


	static void updateSlots() {
		// slotDragging ends up true when any slot is pressed and still held this frame.
		slotDragging = false;
		for (int i = 0; i < 8; i++) {
			int slotState = slotStates[i];
			if ((slotState & 1) == 0) {
				continue;
			}
			int x = 0;
			int y = screenHeight;
			// The touch area runs from dragOffsetY above the bottom edge down to the bottom, and
			// is dragOffsetX wide from the chosen corner.
			int dragY = screenHeight - dragOffsetY;
			if (slotKinds[i] == 1) {
				x = screenWidth - dragOffsetX;
			}
			int dragX = x + dragOffsetX;
			if ((slotState & 2) == 0) {
				// A tap inside a visible slot marks it pressed and consumes the tap.
				if (hitTest(x, dragY, dragX, y)) {
					slotStates[i] |= 2;
					slotDragging = true;
				}
				continue;
			}
			if (dragging) {
				if (!isDragInside(x, dragY, dragX, y)) {
					// Moving the held pointer out of the area cancels the press; -3 clears bit 2.
					slotStates[i] &= -3;
				} else {
					slotDragging = true;
				}
			} else {
				// Releasing while still pressed turns bit 2 into bit 4, which consumeSlot reports
				// once.
				slotStates[i] = (slotStates[i] & -3) | 4;
			}
		}
	}


	static boolean consumeSlot(int index) {
		// Reports a release once, then clears bit 4 and ends the drag.
		if ((slotStates[index] & 4) != 0) {
			slotStates[index] &= -5;
			dragging = false;
			return true;
		}
		return false;
	}


	static int fontIndex() {
		return 2;
	}


	static void startLoad() {
		// Marks the order table locked, then counts the active entries as the loading total
		// stepped through in state 3.
		GameTables.markVisible(GameScreen.orderTable, GameTables.FLAG_LOCKED);
		progressPercent = 0;
		progressCount = 0;
		progressMax = GameTables.countActive();
	}


	static void startMain() {
		// New sessions start with musicFlag 2, so sound is on until a save record says otherwise.
		allocateSaveSlots2(2);
		musicFlag = 2;
		SoundManager.setEnabled(true);
	}


	static void loadSave() {
		// A valid record is used only outside demo mode; otherwise a fresh record is written and
		// playback and input are reset.
		if (hasSaveData() && !AppSettings.isDemo) {
			GameScreen.onShow();
		} else {
			writeSaveRecord();
			GameScreen.resetPlayback();
			GameScreen.flushInput();
		}
	}


	static boolean hasSaveData() {
		// A record is valid only when its first byte is 20. Byte 1 restores musicFlag, and any
		// positive value enables sound.
		byte[] record = GameCore.loadData2(0);
		if (record == null) {
			return false;
		}
		if (record[0] != 20) {
			return false;
		}
		musicFlag = record[1];
		SoundManager.setEnabled(musicFlag > 0);
		return true;
	}


	static void writeSaveRecord() {
		// 37 bytes, of which only the marker and musicFlag are set; the rest stay zero.
		byte[] record = new byte[37];
		record[0] = 20;
		record[1] = musicFlag;
		GameCore.saveData2(0, record);
	}


	public static int nextRandom() {
		return random.nextInt();
	}


	public static int randomInt(int limit) {
		// Scales the low 16 bits into 0..limit-1 while the product fits in an int. For example,
		// low bits 49152 with limit 4 give 196608 >> 16 = 3.
		return ((nextRandom() & 65535) * limit) >> 16;
	}


	static void loadLogo() {
		// If loading fails, logoImage is set to null and drawTitle draws just the white
		// background.
		try {
			logoImage = GameImage.fromResource("/c2m_logo.png");
			logoImageWidth = logoImage.getWidth();
			logoImageHeight = logoImage.getHeight();
		} catch (Throwable e) {
			logoImage = null;
		}
	}


	public static void seedRandom(int s) {
		random.setSeed(s);
	}

	private void checkProgressReset() {
		// Called from render. When a deck exists, subState is not 9 and deck progress is in
		// 0..256, pauseState is set back to 0.
		if (deck != null && subState != 9) {
			int progress = deck.getProgress();
			boolean inRange = progress >= 0 && progress <= 256;
			if (inRange) {
				pauseState = 0;
			}
		}
	}


	static void clearLogo() {
		logoImage = null;
	}

	private void drawGameOver(CanvasGraphics g) {
		TextRenderer font = GameTables.sprites[2];
		int lineHeight = font.getHeight();
		int offset = (GameTables.images[3].getHeight() - GameTables.sprites[2]
				.getHeight())
				/ 2 + GameTables.frameSizes[2];
		GameTables.drawScene(g);
		// Status text from the device state: 3 gives 61, 2 gives 62, negative gives 64, anything
		// else 61.
		int hint = 0;
		byte deviceState = 0;
		if (deck != null) {
			deviceState = deck.getState();
		}
		if (deviceState == 3) {
			hint = (61);
		} else if (deviceState == 2) {
			hint = (62);
		} else if (deviceState < 0) {
			hint = (64);
		}
		else{
			hint = (61);
		}


		font.measureBytes(font.encodeText(getText(hint)));
		GameTables.images[4].draw(g, centerX, lineHeight * 2, 3);
		font.drawText(g, getText(hint),centerX, lineHeight * 2 + offset, 3);

		// Progress is on a 0..256 scale and -1 means none; 128 shows as 50%. Without progress the
		// busy slider is shown unless the error text 64 is up.
		int percent = deck.getProgress();
		if (percent != -1) {
			GameTables.images[3].draw(g, centerX, lineHeight * 4, 3);
			font.drawText(g, percent * 100 / 256 + "%", centerX, lineHeight * 4 + offset, 3);
		} else if (hint != 64) {
			drawSlider(g, lineHeight * 6, frameCounter);
		}
	}


	static void startLoading(int newLevel, int newMode) {
		// Engine.data is cleared before loading. A nonzero mode enters state 5, which loads over
		// several frames and then starts state 9.
		loader = new Engine();
		Engine.started = true;
		mode = newMode;
		level = newLevel;
		Engine.data = null;
		if (newMode != 0) {
			changeState(5);
		}
	}


	static void drawIntro(CanvasGraphics g) {
		// Moves to the next queued slide on the first call or once the current slide's duration
		// has passed. When the queue runs out, slidesDone lets state 3 finish loading.
		long currentTime = GameCore.now();
		if (slideIndex == 0 || (currentTime > slideStart + slideDuration)) {
			if (slideIndex >= slideCount) {
				slidesDone = true;
			} else {
				slideImage = null;
				try {
					String slideName = slideNames[slideIndex];
					slideDuration = slideDurations[slideIndex];
					slideIndex++;
					slideImage = GameImage.fromResource(slideName);
					if (slideIndex == 2) {
						slideBackground = 0xffffff;
					} else {
						slideBackground = 0xffffff;
					}
					slideWidth = slideImage.getWidth();
					slideHeight = slideImage.getHeight();
					slideStart = GameCore.now();
				} catch (Throwable e) {
					// A slide that fails to load leaves slideImage null, so nothing but the timer
					// is drawn for it.
					slideImage = null;
				}
			}
		}
		if (slideImage != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			int r = slideBackground >> 16 & 255;
			int gr = slideBackground >> 8 & 255;
			int b = slideBackground & 255;
			g.setRgb(r, gr, b);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(slideImage, (screenWidth - slideWidth) >> 1,
					(screenHeight - slideHeight) >> 1, 20);
		}
		// logoFrame cycles 0..3 once per draw and turns the wedge of the timer drawn at the
		// bottom-right corner.
		logoFrame++;
		if (logoFrame == 4) {
			logoFrame = 0;
		}
		logoTime = GameCore.now();
		g.setClip(0, 0, screenWidth, screenHeight);
		drawTimer(g, screenWidth - 24, screenHeight - 24, logoFrame);

	}


	static void drawOptions(CanvasGraphics g) {
		// Pause screen: a dark background with text 13 when AppSettings.debug is on, text 12
		// otherwise.
		drawFrame(g, 2105376);
		if (AppSettings.debug) {
			GameTables.sprites[2].drawTextBox(g, getText((13)), centerX,
					centerY, screenWidth * 3 / 4, 1);
		} else {
			GameTables.sprites[2].drawTextBox(g, getText((12)), centerX,
					centerY, screenWidth * 3 / 4, 1);
		}
	}


	static void setState(int newState, int previousState) {
		// subState is reset so multi-frame states begin at step 0. The cases set labels, screen
		// and GameScreen entry for the new state.
		state = newState;
		subState = 0;
		switch (newState) {
			case 1:
				loadLogo();
				if (AppSettings.exitShown) {
					if (AppSettings.isDemo) {
						setSoftKeyLabels(5, 2);
					} else {
						setSoftKeyLabels(21, 2);
					}
					// With the exit option shown, soft keys are offered and the logo waits 4
					// seconds instead of 2.
					timerDeadline = now() + 4000L;
				} else {
					setSoftKeyLabels(0, 0);
					timerDeadline = now() + 2000L;
				}
				screen = 11;
				break;
			case 2:
				GameScreen.enterScreen(4);
				screen = 7;
				break;
			case 3:
				setSoftKeyLabels(0, 0);
				break;
			case 4:
				// Coming back from state 9 or 10 opens GameScreen screen 3, any other state screen
				// 0.
				GameScreen.enterScreen((previousState != 9 && previousState != 10) ? 0 : 3);
				screen = 7;
				break;
			case 5:
				setSoftKeyLabels(0, 0);
				progressPercent = 0;
				screen = 6;
				break;
			case 6: {
				// Prepares the message text that drawSplash wraps to three quarters of the screen
				// width.
				logoBytes = GameTables.sprites[2].encodeText(getText((65)));
				logoSize = GameTables.sprites[2].wrapBytes(logoBytes, screenWidth * 3 / 4);
				setSoftKeyLabels(0, 3);
				GameScreen.queueAltAction(3, 8);
				screen = 8;
				break;
			}
			case 7:
				screen = 8;
				// Counts rows two font-0 lines tall that fit in a third of the screen; at height
				// 320 with 12-pixel lines that is 106/24 = 4.
				visibleRows = (screenHeight / 3)
						/ (GameTables.sprites[0].getHeight() * 2);
				firstRow = 0;
				selectedCard = 0;
				lastRow = visibleRows - 1;

				setSoftKeyLabels(-1, 3);
				GameScreen.queueAltAction(3, 8);
				break;
			case 8:
				screen = 8;
				setSoftKeyLabels(0, 3);
				// The back action returns to screen 1 or 7, depending on GameScreen.prevScreen.
				if (GameScreen.prevScreen == 1) {
					GameScreen.queueAltAction(3, 1);
				} else {
					GameScreen.queueAltAction(3, 7);
				}
				gameOverTime = now();
				break;
			case 9:
				GameScreen.savedCursors[2] = 0;
				// Strict mode shows no soft-key labels; otherwise right label 8 is tied to alt
				// action 2.
				if (AppSettings.strictMode) {
					setSoftKeyLabels(0, 0);
				} else {
					setSoftKeyLabels(0, 8);
					GameScreen.queueAltAction(8, 2);
				}
				SoundManager.resume();
				screen = 9;
				break;
			case 10:
				SoundManager.pause();
				GameScreen.enterScreen(2);
				screen = 10;
				break;
			case 11:
				setSoftKeyLabels(0, 0);
				screen = 11;
				break;
			case 12:
				SoundManager.pause();
				GameScreen.enterScreen(6);
				screen = 12;
				break;
		}
	}


	// Leaves the current state, then enters the requested one.
	static void changeState(int next) {
		// changeState reads state before setState overwrites it, so setState receives the old
		// state as previousState.
		exitState(state);
		setState(next, state);
	}


	static void exitState(int oldState) {
		// Only states 0 and 4 release anything on exit.
		switch (oldState) {
			case 0:
				clearLogo();
				break;
			case 4:
				GameScreen.releaseResources();
				break;
		}
	}


	static void setLanguage(int language) {
		// Loads the "/language" text table for the index, records the index and passes it to
		// AppSettings.mimeForType.
		initBabble("/language", null, language);
		setLanguageIndex(language);
		AppSettings.mimeForType(language);
	}


	static void goToTitle() {
		// Sets state directly instead of calling changeState, so no exit or entry actions run and
		// subState is unchanged.
		state = 1;
		pendingState = 3;
		BoxALMidlet.instance.onExit(false);
		flushDisplay();
	}


	static void setLanguageIndex(int index) {
		languageIndex = index;
	}


	public static boolean consumeFlag() {
		// 0x200 is the left soft-key bit, cleared so the press is seen once.
		if ((pressedKeys & 0x200) != 0) {
			pressedKeys &= 0xFFFFFDFF;
			return true;
		}
		return false;
	}


	final void readInput() {
		lastKeys = keyMask;
		// Newly pressed bits are those held now but not last frame; previous 0x5 and now 0x6 give
		// 0x2.
		int newlyPressed = keyMask & (previousKeys ^ 0xFFFFFFFF);
		pressedKeys = newlyPressed;
		previousKeys = keyMask;
		if (AppSettings.debug) {
			// barH is the top of the soft-key bar. Each tap area is at least a third of the screen
			// wide, or the label width plus 4 if wider.
			int barH = screenHeight
					- (GameTables.images[14] == null ? GameTables.frameSizes[3]
					: GameTables.images[14].getHeight());
			int leftTapW = labelLeftWidth + (2 << 1);
			int rightTapW = rightLabelWidth + (2 << 1);
			int tapMin = screenWidth / 3;
			if (leftTapW < tapMin) {
				leftTapW = tapMin;
			}
			if (rightTapW < tapMin) {
				rightTapW = tapMin;
			}
			int rightTapX = screenWidth - rightTapW;
			// A tap on a label goes through onVisibility, so soft keys behave the same whether
			// tapped or pressed.
			if (leftKey != -1 && hitTest(0, barH, leftTapW + 0, screenHeight)) {
				onVisibility(false);
			}
			if (rightKey != -1 && hitTest(rightTapX, barH, rightTapW + rightTapX,
					screenHeight)) {
				onVisibility(true);
			}
		}
		if (leftSoftTap) {
			pressedKeys |= 0x200;
		}
		if (rightSoftTap) {
			pressedKeys |= 0x400;
		}
		leftSoftTap = false;
		rightSoftTap = false;
		// Same keys pressed again within the window count as a double tap.
		if (newlyPressed != 0) {
			// The window comes from BoxALMidlet.doubleTapWindow unless it holds -999, in which
			// case it is 400 ms. The same exact set of newly pressed bits must repeat; pressing
			// 0x2 at 1000 ms and again at 1300 ms sets 0x1000000.
			int doubleTapMs = BoxALMidlet.doubleTapWindow != -999 ? BoxALMidlet.doubleTapWindow
					: 400;
			if (newlyPressed == lastTapKey && now() - lastTapTime < doubleTapMs) {
				pressedKeys |= 0x1000000;
				tapLatched = true;
			} else {
				lastTapKey = newlyPressed;
			}
			lastTapTime = now();
		}
		// While the latched keys stay held, lastKeys keeps the double-tap bit; any other
		// combination drops the latch.
		if (tapLatched && lastKeys == lastTapKey) {
			lastKeys |= 0x1000000;
		} else {
			tapLatched = false;
		}
		// Clears 0x200, 0x400, 0x400000 and 0x800000, so keys mapped to codes 11 and 12 last one
		// frame even while held.
		keyMask &= ~0xc00600;
		if (AppSettings.debug) {
			updateDrag();
		}
	}


	@Override
	protected void onKeyEvent(int key) {
		// Digit keys 48..57 set bits 4096 << digit, so '0' gives 0x1000 and '9' gives 0x200000.
		if (key >= 48 && key <= 57) {
			keyMask |= 4096 << (key - 48);
			return;
		}
		// Each direction clears its opposite (4 against 8, 1 against 2), so only the latest of two
		// opposite keys counts.
		switch (mapKeyCode(key)) {
			case 1:
				keyMask &= -9;
				keyMask |= 4;
				break;
			case 2:
				keyMask &= -3;
				keyMask |= 1;
				break;
			case 5:
				keyMask &= -2;
				keyMask |= 2;
				break;
			case 6:
				keyMask &= -5;
				keyMask |= 8;
				break;
			case 8:
				keyMask |= 16;
				break;
			case 11:
				keyMask |= 8388608;
				break;
			case 12:
				keyMask |= 4194304;
				break;
		}
	}


	@Override
	void onPaint(CanvasGraphics g) {
		// The first paint sizes the screen from the canvas before anything is drawn.
		if (firstDraw) {
			resizeScreen(canvasWidth, canvasHeight);
			firstDraw = false;
		}
		render(g);
	}


	@Override
	void onVisibility(boolean visible) {
		// True becomes a right soft-key tap and false a left one; readInput turns it into a
		// pressed bit.
		if (visible) {
			rightSoftTap = true;
		} else {
			leftSoftTap = true;
		}
	}


	@Override
	protected void onStart() {
		// Pauses only a running game past the startup states. Key state is cleared so keys held
		// before the pause are not seen afterwards.
		if (pauseState == 0 && state >= 4) {
			resetStream();
			SoundManager.pause();
			pauseState = 1;
			pauseStart = GameCore.now() - GameCore.slotCount;
			savedLeftKey = leftKey;
			savedRightKey = rightKey;
			setSoftKeyLabels(0, 0);
			keyMask = 0;
			pressedKeys = 0;
			lastKeys = 0;
		}
	}


	@Override
	protected void onKeyReleased(int key) {
		// Clears only the bit this key set; an opposite direction still held is not restored.
		if (key >= 48 && key <= 57) {
			keyMask &= ~(4096 << (key - 48));
			return;
		}
		switch (mapKeyCode(key)) {
			case 1:
				keyMask &= -5;
				break;
			case 2:
				keyMask &= -2;
				break;
			case 5:
				keyMask &= -3;
				break;
			case 6:
				keyMask &= -9;
				break;
			case 8:
				keyMask &= -17;
				break;
			case 11:
				keyMask &= -8388609;
				break;
			case 12:
				keyMask &= -4194305;
				break;
		}
	}


	@Override
	void onFocus(boolean focusEvent) {
	}


	@Override
	public void onFrame() {
		// Counts every call, paused ones included; it drives blinking and the busy slider.
		frameCounter++;
		if (state != 0) {
			// Once soundLoaded is set, AppSettings.debug is forced on, enabling tap handling in
			// readInput and the touch pause text.
			if (soundLoaded) {
				AppSettings.debug = true;
			}
			readInput();
			if (AppSettings.strictMode) {
				updateSlots();
			}
			// While paused, a new key or a tap anywhere resumes. Either way the frame ends here,
			// skipping timing, state logic and effects.
			if (pauseState > 0) {
				int anyTap = AppSettings.debug
						&& hitTest(0, 0, screenWidth, screenHeight) ? 1 : 0;
				boolean inputActive = pressedKeys != 0 || anyTap != 0;
				if (inputActive) {
					// Adding the pause length keeps frameTime continuous, so frameDelta has no
					// jump after a resume.
					pausedTotal += GameCore.now() - pauseStart;
					pauseState = 0;
					setSoftKeyLabels(savedLeftKey, savedRightKey);
					onPauseChanged(false);
					clearKeyState();
				}
				return;
			}
			SoundManager.update();
		}
		// frameTime excludes pauses. On the first frame the delta spans the whole clock value,
		// since frameTime starts at 1.
		long previousFrameTime = frameTime;
		frameTime = now() - pausedTotal;
		frameDelta = (int) (frameTime - previousFrameTime);
		switch (state) {
			case 0:
				switch (subState) {
					// Startup runs one step per frame. Step 0 queues slides and shows the title, 1
					// resets input and loads data, 2 sets up screens and the save, 3 moves to
					// state 2 or 3.
					case 0:
						loadLogo();
						queueSlide("/winningmoves.png", 1500);
						queueSlide("/licensor.png", 1500);
						queueSlide("/gamebaby.png", 1500);
						queueSlide("/toptrumpsgame.png", 3000);
						timerDeadline = now();
						screen = 1;
						subState++;
						break;
					case 1:
						pauseState = 0;
						init();
						AppSettings.test();
						initLevelData("/res.dat");
						subState++;
						break;
					case 2:
						GameScreen.initState();
						EffectManager.init();
						startMain();
						loadSave();
						GameTables.loadSprites(2);
						GameTables.loadLevel(2);
						subState++;
						break;
					case 3:
						if (startupDelay < 0) {
							GameTables.loadImage(3);
							GameTables.loadImage(4);
							GameTables.loadImage(2);
							GameTables.markActive(0);
							GameTables.loadNext();
							GameTables.markActive(1);
							GameTables.loadNext();
							changeState(2);
						} else {
							changeState(3);
						}
						break;
				}
				break;
			case 1:
				// With the exit option, the left soft key opens AppSettings.url before the title;
				// the right soft key skips straight to it.
				if (now() >= timerDeadline) {
					goToTitle();
					break;
				}
				if (AppSettings.exitShown) {
					if ((pressedKeys & 0x200) != 0) {
						GameCore.playMusicFile(AppSettings.url);
						goToTitle();
					}
					if ((pressedKeys & 0x400) != 0) {
						goToTitle();
					}
				}
				break;
			case 2:
				GameScreen.tickScreen();
				break;
			case 3:
				switch (subState) {
					case 0:
						// subState rises after every step here. When step 1 finds more to load it
						// steps back, so subState stays at 1 until loading ends and the intro
						// screen starts.
						GameTables.onStep(startupDelay, 0);
						break;
					case 1:
						if (GameTables.loadNext()) {
							subState--;
						} else {
							screen = 2;
						}
						break;
					case 2:
						setLanguage(startupDelay);
						if (TrackPack.header == null) {
							TrackPack.loadFromStream();
							GameTables.initIndices();
						}
						break;
					case 3:
						SoundManager.init();
						startLoad();
						break;
					default:
						GameTables.loadNext();
						progressCount++;
						// Progress is on the 0..256 scale, so 5 of 20 loaded gives 64. The state
						// changes only when loading and the intro slides are both done.
						progressPercent = (progressCount << 8) / progressMax;
						if (progressCount >= progressMax && slidesDone) {
							resetStream();
							slideImage = null;
							changeState(4);
						}
						break;
				}
				subState++;
				break;
			case 4:
				GameScreen.tickScreen();
				break;
			case 5:
				switch (subState) {
					case 0:
						GameCore.streamLocked = true;
						GameTables.releaseTemp();
						loader.update(-1);
						subState++;
						break;
					case 1:
						SoundManager.stop();
						GameTables.clearUnused();
						Engine.initDisplay();
						// Adding subState (1) means loading runs from subState 2 up to
						// progressMax; with 10 active entries progressMax is 11 and ten items are
						// loaded.
						progressMax = subState + GameTables.countActive();
						subState++;
						break;
					default:
						long loadStart = now();
						boolean loading = true;
						while (loading) {
							GameTables.loadNext();
							progressPercent = (subState << 8) / progressMax;
							if (subState >= progressMax) {
								GameCore.streamLocked = false;
								resetStream();
								loader.start();
								changeState(9);
								GameTables.applyFrames();
								SoundManager.playTrack(1, true);
								loading = false;
							}
							subState++;
							// Each frame loads items only until more than twice BoxALCanvas.frameDelayMs
							// has passed, then resumes on the next frame. At least one item is
							// loaded per frame.
							if (now() - loadStart > BoxALCanvas.frameDelayMs << 1) {
								loading = false;
							}
						}
						break;
				}
				break;
			case 6:
				// Returns to GameScreen screen 3 by setting state directly, without exit or entry
				// actions.
				if (consumeSelectPressed()) {
					GameScreen.enterScreen(3);
					screen = 7;
					state = 4;
				}
				break;
			case 7: {
				// The arrow touch area is the full size of the arrow image on each side of its
				// centre.
				GameScreen.touchHalfW = (GameTables.images[2].getWidth() * 4) / 4;
				GameScreen.touchHalfH = (GameTables.images[2].getHeight() * 4) / 4;
				TextRenderer text = GameTables.sprites[2];
				boolean scrollDown = false;
				boolean scrollUp = false;
				boolean menuSelect = false;
				String[] items = deck.getDeviceNames();
				int itemCount = items.length;
				// A negative device state shows the error message in state 6.
				if (deck.getState() < 0) {
					changeState(6);
				}
				if (GameScreen.bottomHitBox[0] != -1
						&& hitTest(GameScreen.bottomHitBox[0] - GameScreen.touchHalfW,
						GameScreen.bottomHitBox[1] - GameScreen.touchHalfH,
						GameScreen.bottomHitBox[0] + GameScreen.touchHalfW,
						GameScreen.bottomHitBox[1] + GameScreen.touchHalfH)) {
					scrollDown = true;
				}
				if (GameScreen.topHitBox[0] != -1
						&& hitTest(GameScreen.topHitBox[0] - GameScreen.touchHalfW,
						GameScreen.topHitBox[1] - GameScreen.touchHalfH,
						GameScreen.topHitBox[0] + GameScreen.touchHalfW,
						GameScreen.topHitBox[1] + GameScreen.touchHalfH)) {
					scrollUp = true;
				}
				if (isBitSet(1)) {
					scrollUp = true;
					clearKeyState();
				}
				if (isBitSet(6)) {
					scrollDown = true;
					clearKeyState();
				}
				// Scrolling wraps. Going up from row 0 with 5 items selects row 4 and moves the
				// window to the end; going down from the last row returns to row 0 and the top
				// window.
				if (scrollUp && itemCount > 0) {
					selectedCard = (selectedCard + itemCount - 1) % itemCount;
					if (selectedCard < firstRow) {
						firstRow--;
						lastRow--;
					}
					if (selectedCard > lastRow) {
						lastRow = selectedCard;
						firstRow = lastRow - visibleRows + 1;
					}
				}
				if (scrollDown && itemCount > 0) {
					clearKeyState();
					selectedCard = (selectedCard + 1) % itemCount;
					if (selectedCard > lastRow) {
						firstRow++;
						lastRow++;
					}
					if (selectedCard < firstRow) {
						firstRow = 0;
						lastRow = visibleRows - 1;
					}
				}
				int lineY = screenHeight / 3;
				int columnX = centerX;
				int cellW = GameTables.images[3].getWidth();
				int cellH = GameTables.images[3].getHeight();
				// Row hit rectangles match drawMenuList: image-sized cells centred at centerX, two
				// text lines apart from a third of the height.
				for (int i = firstRow; i < lastRow + 1; ++i) {
					if (i < items.length
							&& hitTest(columnX - cellW / 2, lineY - cellH / 2,
							cellW / 2 + columnX, cellH / 2 + lineY)) {
						menuSelect = true;
						selectedCard = i;
					}
					lineY += text.getHeight() * 2;
				}
				// Fire (16), the left soft key (512) or a tapped row picks the device, ends the
				// inquiry and waits for the connection in state 8.
				if (hasFlag(pressedKeys, 16) || hasFlag(pressedKeys, 512)
						|| menuSelect) {
					if (itemCount > 0) {
						deck.finishInquiry();
						deck.selectDevice(selectedCard);
						changeState(8);
					}
				}
				if (consumeSelectPressed()) {
					GameScreen.enterScreen(7);
					screen = 7;
					state = 4;
				}
				break;
			}
			case 8: {
				byte deviceState = 0;
				if (deck != null) {
					deviceState = deck.getState();
				}
				// Device state 4 starts level loading through state 5; a negative state shows the
				// error message.
				if (deviceState == 4) {
					startLoading(1, 1);
				} else if (deviceState < 0) {
					changeState(6);
				}
				if (consumeSelectPressed()) {
					GameScreen.enterScreen(GameScreen.actionB);
					screen = 7;
					state = 4;
				}
				break;
			}
			case 9:
				loader.tickAndInput(frameDelta);
				break;
			case 10:
				GameScreen.tickScreen();
				break;
			case 11: {
				GameCore.playMusicFile(AppSettings.url);
				goToTitle();
				break;
			}
			case 12:
				GameScreen.tickScreen();
				// In demo mode this screen returns by itself once subState passes 60, about 60
				// frames.
				if (AppSettings.isDemo && (subState++ > 60)) {
					GameScreen.enterScreen(3);
					screen = 7;
					state = 4;
				}
				break;
		}
		// Runs only on frames that were not paused, ending with the per-frame key clear.
		EffectManager.updateAll();
		clearKeyState();
	}


	@Override
	void onPointerPressed(int index) {
		// pointerX and pointerY hold the pointer position. This records the start point
		// and leaves a tap pending for hitTest.
		dragging = true;
		dragStartX = dragPrevX = pointerX;
		dragStartY = dragPrevY = pointerY;
		dragTotalX = dragTotalY = 0;
		long now = GameCore.now();
		// dragActive marks a press within 500 ms of the previous one.
		dragActive = (now - lastPointerTime) <= 500L;
		lastPointerTime = now;
		// The tap stays pending for two readInput calls unless a hitTest consumes it first.
		dragTimeout = 2;
	}


	final void render(CanvasGraphics g) {
		// Other positive pauseState values draw nothing.
		g.setClip(0, 0, screenWidth, screenHeight);
		checkProgressReset();
		if (pauseState > 0) {
			if (pauseState == 1) {
				drawOptions(g);
			}
		} else {
			switch (screen) {
				case 1:
					drawTitle(g, false);
					break;
				case 11:
					drawTitle(g, true);
					break;
				case 2:
					drawIntro(g);
					break;
				case 7:
					GameScreen.paint(g);
					break;
				case 9:
					// Screens taller than 320 are cleared to black before the engine draws.
					if (screenHeight > 320) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
					}
					loader.paint(g);
					break;
				case 10:
					GameScreen.paint(g);
					break;
				case 8:
					// Screen 8 is shared: state 7 draws the device list, state 8 the connection
					// status, other states the message splash.
					if (state == 7) {
						drawMenuList(g);
					} else if (state == 8) {
						drawGameOver(g);
					} else {
						drawSplash(g);
					}
					break;
				case 6:
					GameTables.drawFrame(g, progressPercent);
					break;
				case 12:
					GameScreen.paint(g);
					if (!GameScreen.firstRun) {
						loader.paint(g);
					}
					break;
			}
			// Outside startup, effects, slots and soft-key labels are drawn over every screen.
			if (state != 0) {
				EffectManager.drawAll(g, 0, 0);
				if (AppSettings.strictMode) {
					drawSlots(g);
				}
				int fontIdx = fontIndex();
				int lineH = GameTables.sprites[fontIdx].getHeight();
				// Labels sit one font line above the bottom edge, raised by frameSizes[8];
				// compactSidebar widens the side margin to a quarter of the screen.
				labelY = screenHeight - lineH - GameTables.frameSizes[8];
				if (BoxALMidlet.compactSidebar) {
					GameTables.frameSizes[9] = (short) (screenWidth / 4);
				}
				int leftX = GameTables.frameSizes[9];
				// The right label's text ends at the margin from the right edge; drawLabel may
				// still shift it to fit its box.
				int rightX = screenWidth - leftX - rightLabelWidth;
				if (leftKey != -1) {
					drawLabel(g, leftLabelBytes, leftX, labelY, fontIdx, 12,
							2);
				}
				if (rightKey != -1) {
					drawLabel(g, rightLabelBytes, rightX, labelY, fontIdx, 14,
							2);
				}
			}
		}
	}


	@Override
	protected void onPauseChanged(boolean paused) {
		// Sound resumes unless the game is still paused or in state 10, which paused sound on
		// entry.
		if (pauseState == 0 && state != 10) {
			SoundManager.resume();
		}
	}


	@Override
	void onPointerReleased(int index) {
		// Ends the drag; a pending tap stays until hitTest takes it or updateDrag expires it.
		dragging = false;
		dragTotalX = dragTotalY = 0;
	}


	public final void init() {
		// Runs in startup step 1. It clears the pending tap and pointer to -1, loads properties
		// and seeds the random generator from the clock.
		pressedKeys = 0;
		dragStartX = dragStartY = -1;
		pointerY = pointerX = -1;
		AppSettings.loadAppProperties2();
		pausedTotal = 0L;
		random = new Random(GameCore.now());
	}


}
