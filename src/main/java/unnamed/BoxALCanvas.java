/*
 * Runs the game's frame loop and forwards platform input, paint and show/hide callbacks to the
 * shared GameCore. run either loops on its own thread or, in posted-task mode, does one frame per
 * posted task: it calls onFrame, requests a repaint and sleeps to hold frameDelayMs. onPaint reads
 * the screen size on the first paint. After that it paints the game directly or through an
 * offscreen image, or shows a reorientation screen while BoxALMidlet's orientation checks fail.
 * markPaused and handleResume bracket hidden time and shift GameCore.lastTick by it. Almost all
 * state is static, and createInstance builds a canvas only while instance is null.
 */
package unnamed;

public class BoxALCanvas extends DisplayBase implements Runnable {
	/**
	 * run keeps looping only while this equals the current thread, so clearing or replacing it
	 * ends the old loop after its current frame.
	 */
	static Thread thread;
	/**
	 * Milliseconds from the end of the previous frame's sleep to the start of this frame's sleep.
	 */
	static long frameDelta;
	/**
	 * Length of the sleep step in the last frame.
	 */
	static long lastFrameDuration;
	/**
	 * isShown result from the previous frame, used only when trackFocus is on to detect show/hide
	 * edges.
	 */
	static boolean lastFocus;
	/**
	 * When false, run stops looping, calls onDestroy and releases the thread.
	 */
	static boolean running;
	/**
	 * Gates game-screen creation in run. The first orientation-valid paint sets it, unless
	 * initCanDraw already did.
	 */
	static boolean canDraw;
	static BoxALCanvas instance;
	static DisplayManager displayManager;
	/**
	 * One-shot flag: frameDelayMs is read from the game once, on the first frame after the game
	 * exists.
	 */
	static boolean needsTiming;
	/**
	 * Target frame period in milliseconds. The default is 50 until the game supplies its own.
	 */
	static long frameDelayMs;
	/**
	 * Lower bound on each frame's sleep, so the loop always yields at least this long.
	 */
	static int minFrameSleep;
	static boolean debugFlag;
	static int fixedSleepMs;
	/**
	 * -9999 means no frame has finished yet. handleResume skips gap measurement while it holds
	 * that value.
	 */
	static long lastFrameTime;
	static boolean spareFlag;
	/**
	 * URL opened by releaseThread when saveOnExit is on and exitMode is 1.
	 */
	static String pendingUrl;
	static GameCore gameCore;
	/**
	 * True while the last paint showed the reorientation screen. wasOrientationWarning holds the
	 * previous value, so that only the edges pause or resume.
	 */
	static boolean orientationWarning;
	static boolean wasOrientationWarning;
	/**
	 * The very first paint only measures and lays out, and the game screen is created in run only
	 * after it.
	 */
	static boolean firstFrame;
	/**
	 * -1 until the first paint with trackFrameTime on.
	 */
	static long lastPaintTime;
	static boolean screenSizeFixed;
	static GameImage bufferA;
	static GameImage bufferB;
	static CanvasGraphics cachedGraphics;
	static long pauseStartTime;
	/**
	 * Time of the last display rebind in handleResume. showNotify ignores show events that arrive
	 * within two frame periods of it.
	 */
	static long lastShowTime;
	static int spareInt1;
	static int stateFlags;
	/**
	 * Bit n is set while digit key n is held.
	 */
	static int digitMask;
	static int keyFlags;
	/**
	 * Raw code of the last pressed key; a release resets it to 0.
	 */
	static int lastKey;
	/**
	 * Index into keyLayouts, or 4567 when detection found no match. applyKeyLayout skips the
	 * sentinel.
	 */
	static int detectedLayout;
	/**
	 * Each row has nine entries in the same slot order that applyKeyLayout builds for custom keys.
	 */
	public static final int[][] keyLayouts;
	/**
	 * Reused between paints and rebuilt whenever the canvas size changes.
	 */
	GameImage offscreen;
	/**
	 * Set by markPaused only when a game exists, and cleared by handleResume after the game is
	 * told.
	 */
	boolean hiddenPaused;
	/**
	 * Key release saved for run to handle when deferKeys is on; 0 means none is pending.
	 */
	int pendingKeyCode;

	static {
		BoxALCanvas.running = true;
		BoxALCanvas.canDraw = false;
		BoxALCanvas.instance = null;
		BoxALCanvas.displayManager = null;
		BoxALCanvas.needsTiming = true;
		BoxALCanvas.frameDelayMs = 50;
		BoxALCanvas.minFrameSleep = 3;
		BoxALCanvas.debugFlag = false;
		BoxALCanvas.fixedSleepMs = 2000;
		BoxALCanvas.lastFrameTime = -9999;
		BoxALCanvas.spareFlag = false;
		BoxALCanvas.pendingUrl = null;
		BoxALCanvas.gameCore = null;
		BoxALCanvas.orientationWarning = false;
		// Starting equal means the first paint sees no warning edge.
		BoxALCanvas.wasOrientationWarning = BoxALCanvas.orientationWarning;
		BoxALCanvas.firstFrame = true;
		BoxALCanvas.lastPaintTime = -1;
		BoxALCanvas.screenSizeFixed = false;
		BoxALCanvas.bufferA = null;
		BoxALCanvas.bufferB = null;
		BoxALCanvas.cachedGraphics = null;
		BoxALCanvas.pauseStartTime = -9999;
		BoxALCanvas.lastShowTime = -1;
		BoxALCanvas.spareInt1 = 0;
		BoxALCanvas.stateFlags = 0;
		BoxALCanvas.digitMask = 0;
		BoxALCanvas.keyFlags = 0;
		BoxALCanvas.lastKey = 0;
		BoxALCanvas.detectedLayout = 4567;
		keyLayouts = new int[][]{new int[]{0, -1, -2, -21, -22, -5, -6, 0, -20}, new int[]{0, -1, -3, -6, -7, -4, -2, 0, -5}, new int[]{0, -1, -3, -7, -6, -4, -2, 0, -5}, new int[]{0, -1, -3, -202, -203, -4, -2, 0, -5}, new int[]{0, -59, -61, -1, -4, -62, -60, 0, -26}, new int[]{0, 1, 2, 21, 22, 5, 6, 0, 20}, new int[]{0, 1, 2, 21, 22, 5, 6, 0, 8}, new int[]{0, -1, -2, -21, -22, -5, -6, 0, -8}, new int[]{0, -1, -3, 105, 106, -4, -2, 0, -5}, new int[]{0, -1, -3, -7, -8, -4, -2, 0, -5}};
	}

	/**
	 * Depending on usePostedTask, it starts its own loop thread or posts itself as a task.
	 * Full-screen mode is set here unless deferInit is on.
	 */
	public BoxALCanvas() {
		super(false);
		this.offscreen = null;
		this.hiddenPaused = false;
		if (!BoxALMidlet.deferInit) {
			super.setFullScreenMode(true);
		}
		if (!BoxALMidlet.usePostedTask) {
			System.out.println("first launchMainThread()");
			this.startThread();
		}
		else {
			BoxALCanvas.getDisplayManager().postTask(this);
		}
		GameCore.logMessage(2, "mainthread.start();");
		BoxALCanvas.instance = this;
	}

	/**
	 * canDraw starts true unless orientationCheck is on without exactWidthOnly; in that case the
	 * first paint that passes the orientation test sets it.
	 */
	static void initCanDraw() {
		BoxALCanvas.canDraw = true;
		if (BoxALMidlet.orientationCheck && !BoxALMidlet.exactWidthOnly) {
			BoxALCanvas.canDraw = false;
		}
	}

	/**
	 * Fetches the manager lazily and caches it for all later calls.
	 */
	static DisplayManager getDisplayManager() {
		if (BoxALCanvas.displayManager == null) {
			BoxALCanvas.displayManager = DisplayManager.getInstance(BoxALMidlet.instance);
		}
		return BoxALCanvas.displayManager;
	}

	/**
	 * Clearing thread stops any loop that is still running. A failure to open the URL is ignored.
	 */
	static void releaseThread() {
		BoxALCanvas.thread = null;
		if (BoxALMidlet.saveOnExit && BoxALMidlet.exitMode == 1 && BoxALCanvas.pendingUrl != null) {
			try {
				BoxALMidlet.instance.openUrl(BoxALCanvas.pendingUrl);
			}
			catch (Exception ignored) {
			}
		}
	}

	/**
	 * Handles a press that translates to -6 or -7. With visible true the flags are 8192|16 = 8208,
	 * otherwise 128|8 = 136, and they are ORed into both stateFlags and keyFlags. Nothing changes
	 * while no game exists.
	 */
	private void setVisibility(boolean visible) {
		if (BoxALCanvas.gameCore != null) {
			BoxALCanvas.gameCore.onVisibility(visible);
			int flags;
			if (visible) {
				flags = 8192;
			}
			else {
				flags = 128;
			}
			if (!visible) {
				flags = flags | 8;
			}
			else {
				flags = flags | 16;
			}
			BoxALCanvas.stateFlags = BoxALCanvas.stateFlags | flags;
			BoxALCanvas.keyFlags = BoxALCanvas.keyFlags | flags;
		}
	}

	/**
	 * A second call does nothing once instance is set. The constructor also assigns instance, and
	 * this method then makes the canvas the current display.
	 */
	static void createInstance() {
		if (BoxALCanvas.instance == null) {
			GameCore.logMessage(2, "initBoxALCanvas");
			BoxALCanvas.instance = new BoxALCanvas();
			DisplayManager.getInstance(BoxALMidlet.instance).setDisplay(BoxALCanvas.instance);
		}
	}

	/**
	 * Without custom keys, the detected keyLayouts row becomes GameCore.softKeyCodes, and nothing
	 * changes if detection found none.
	 */
	static void applyKeyLayout() {
		if (!BoxALMidlet.useCustomKeys) {
			if (BoxALCanvas.detectedLayout != 4567) {
				GameCore.softKeyCodes = BoxALCanvas.keyLayouts[BoxALCanvas.detectedLayout - 0];
			}
		}
		else {
			// Column 0 of custom rows 3, 5, 0, 1, 6, 4 and 2 fill the nine soft-key slots, with
			// zeros at slots 0 and 7 as in keyLayouts.
			GameCore.softKeyCodes = new int[]{0, BoxALMidlet.customKeyCodes[3][0], BoxALMidlet.customKeyCodes[5][0], BoxALMidlet.customKeyCodes[0][0], BoxALMidlet.customKeyCodes[1][0], BoxALMidlet.customKeyCodes[6][0], BoxALMidlet.customKeyCodes[4][0], 0, BoxALMidlet.customKeyCodes[2][0]};
			// keyMapA and keyMapB take columns 0 and 1 of rows 17, 7 through 16, and 18, which
			// gives twelve entries each.
			GameCore.keyMapA = new int[]{BoxALMidlet.customKeyCodes[17][0], BoxALMidlet.customKeyCodes[7][0], BoxALMidlet.customKeyCodes[8][0], BoxALMidlet.customKeyCodes[9][0], BoxALMidlet.customKeyCodes[10][0], BoxALMidlet.customKeyCodes[11][0], BoxALMidlet.customKeyCodes[12][0], BoxALMidlet.customKeyCodes[13][0], BoxALMidlet.customKeyCodes[14][0], BoxALMidlet.customKeyCodes[15][0], BoxALMidlet.customKeyCodes[16][0], BoxALMidlet.customKeyCodes[18][0]};
			GameCore.keyMapB = new int[]{BoxALMidlet.customKeyCodes[17][1], BoxALMidlet.customKeyCodes[7][1], BoxALMidlet.customKeyCodes[8][1], BoxALMidlet.customKeyCodes[9][1], BoxALMidlet.customKeyCodes[10][1], BoxALMidlet.customKeyCodes[11][1], BoxALMidlet.customKeyCodes[12][1], BoxALMidlet.customKeyCodes[13][1], BoxALMidlet.customKeyCodes[14][1], BoxALMidlet.customKeyCodes[15][1], BoxALMidlet.customKeyCodes[16][1], BoxALMidlet.customKeyCodes[18][1]};
		}
	}

	@Override
	protected void keyPressed(int keyCode) {
		// Presses are dropped while the reorientation screen shows or before the game exists.
		int key = 0;
		if (!BoxALCanvas.orientationWarning && BoxALCanvas.gameCore != null) {
			key = GameCore.translateKey(keyCode);
			GameCore.logMessage(2, "protected void keyPressed(" + keyCode + ");");
			// Translated codes -6 and -7 go to setVisibility and never reach the game.
			if (key == -6) {
				this.setVisibility(false);
			}
			else if (key == -7) {
				this.setVisibility(true);
			}
			else {
				BoxALCanvas.lastKey = keyCode;
				// For a digit such as '3' (51), this sets bit 51 - 48 = 3, which is the value 8.
				if (key >= 48 && key <= 57) {
					BoxALCanvas.digitMask = BoxALCanvas.digitMask | 1 << key - 48;
				}
				BoxALCanvas.gameCore.onKeyEvent(key);
				// keyFlags is set after the game has seen the key, at the bit index given by
				// mapKeyCode.
				BoxALCanvas.keyFlags = (1 << GameCore.mapKeyCode(key)) | BoxALCanvas.keyFlags;
			}
		}
	}

	@Override
	protected void pointerPressed(int tx, int ty) {
		// soundLoaded is set on every touch, even before the game exists.
		GameCore.soundLoaded = true;
		GameCore.pointerX = tx;
		// The y coordinate is offset by GameCore.keyState before the game sees it.
		GameCore.pointerY = GameCore.keyState + ty;
		if (BoxALCanvas.gameCore != null) {
			BoxALCanvas.gameCore.onPointerPressed(0);
		}
	}

	@Override
	public void onPaint(CanvasGraphics graphics) {
		int orientation = 0;
		// With trackFrameTime on, a paint gap longer than frameTimeout counts as a pause and an
		// immediate resume. If a game exists, hiddenPaused is now true, so lastTick moves by the
		// near-zero time since markPaused. Otherwise lastTick moves by the gap stored in
		// slotCount.
		if (BoxALMidlet.trackFrameTime) {
			if (BoxALCanvas.lastPaintTime != -1) {
				int elapsed = ((int) (System.currentTimeMillis() - BoxALCanvas.lastPaintTime));
				if (elapsed > BoxALMidlet.frameTimeout) {
					GameCore.slotCount = elapsed;
					this.markPaused();
					this.handleResume(false);
				}
			}
			BoxALCanvas.lastPaintTime = System.currentTimeMillis();
		}
		// The first paint only takes the clip as the screen size, unless the size is fixed, and
		// then lays out. Nothing is drawn on this paint.
		if (BoxALCanvas.firstFrame) {
			BoxALCanvas.firstFrame = false;
			if (!BoxALCanvas.screenSizeFixed && !BoxALMidlet.fixedScreen) {
				GameCore.canvasHeight = graphics.getClipHeight();
				TrumpsGame.logMessage("0  fullScreenHeight " + GameCore.canvasHeight);
				GameCore.canvasWidth = graphics.getClipWidth();
				GameCore.logMessage(5, "screen size from clip, " + GameCore.canvasWidth + "," + GameCore.canvasHeight);
			}
			GameCore.updateLayout();
		}
		else if (BoxALCanvas.gameCore == null && BoxALCanvas.canDraw && !BoxALMidlet.orientationCheck) {
			// Placeholder rectangle over the game area, in colour 0xff00ff, until the game exists.
			graphics.setColor(0xff00ff);
			GameCore.drawRect(graphics, 0, 0, GameCore.canvasWidth, GameCore.canvasHeight);
		}
		else {
			// orientation becomes 4 when the canvas fails the first enabled test, checked in the
			// order below. exactWidthOnly fails on a width different from canvasWidth, widerOnly
			// fails when width exceeds height, and tallerOnly fails when height exceeds width. The
			// 4 also serves as the x position of the warning text.
			if (BoxALMidlet.orientationCheck) {
				if (BoxALMidlet.exactWidthOnly) {
					if (this.getWidth() != GameCore.canvasWidth) {
						orientation = 4;
					}
				}
				else if (BoxALMidlet.widerOnly) {
					if (this.getWidth() > this.getHeight()) {
						orientation = 4;
					}
				}
				else if (BoxALMidlet.tallerOnly && this.getWidth() < this.getHeight()) {
					orientation = 4;
				}
			}
			if (BoxALMidlet.orientationCheck) {
				// The warning is cleared on every paint and set again below while the test still
				// fails. With orientationCheck off, orientation stays 0 and this branch is never
				// left.
				BoxALCanvas.orientationWarning = false;
			}
			if (orientation <= 0) {
				// On leaving the warning, the size is re-read from the clip only if it is not
				// fixed and canDraw is still false, and then the game resumes.
				if (BoxALCanvas.wasOrientationWarning) {
					if (!BoxALCanvas.screenSizeFixed && !BoxALCanvas.canDraw) {
						GameCore.canvasHeight = graphics.getClipHeight();
						GameCore.canvasWidth = graphics.getClipWidth();
					}
					this.handleResume(this.hiddenPaused);
				}
				BoxALCanvas.wasOrientationWarning = BoxALCanvas.orientationWarning;
				// The first pass after becoming drawable only sets canDraw. Game painting starts
				// on the next paint once the game exists.
				if (!BoxALCanvas.canDraw) {
					BoxALCanvas.canDraw = true;
				}
				else if (BoxALCanvas.gameCore != null) {
					CanvasGraphics paintCanvas;
					if (BoxALMidlet.useOffscreen) {
						// A failed creation leaves the previous image in place. If that is null,
						// the game is painted straight to the screen.
						if (this.offscreen == null || this.offscreen.getWidth() != GameCore.canvasWidth || this.offscreen.getHeight() != GameCore.canvasHeight) {
							try {
								this.offscreen = GameImage.createBlank(GameCore.canvasWidth, GameCore.canvasHeight);
							}
							catch (Exception ignored) {
							}
						}
						if (this.offscreen != null) {
							paintCanvas = this.offscreen.getCanvas();
						}
						else {
							paintCanvas = graphics;
						}
					}
					else {
						paintCanvas = graphics;
					}
					// The game and then the HUD paint onto the same target.
					BoxALCanvas.gameCore.onPaint(paintCanvas);
					GameCore.drawHud(paintCanvas);
					if (BoxALMidlet.useOffscreen) {
						if (this.offscreen != null) {
							// The finished image is copied to the screen at 0,0, and paintCanvas
							// is pointed back at the screen so that the strip below is drawn
							// there.
							graphics.drawImage(this.offscreen, 0, 0, 0);
						}
						paintCanvas = graphics;
					}
					if (BoxALMidlet.fixedScreen && BoxALMidlet.reserveBottom) {
						// The area below bottomInset is painted in colour 0 after the clip is
						// reset to the whole canvas. For example, a height of 320 with an inset of
						// 300 gives a 20-pixel strip starting at y=300.
						int bottomHeight = this.getHeight() - BoxALMidlet.bottomInset;
						if (bottomHeight > 0) {
							paintCanvas.setColor(0);
							paintCanvas.setClip(0, 0, this.getWidth(), this.getHeight());
							paintCanvas.fillRect(0, BoxALMidlet.bottomInset, this.getWidth(), bottomHeight);
						}
					}
				}
			}
			else {
				// Only the edge into the warning pauses the game and, when rebindDisplay is on,
				// re-sets the display.
				BoxALCanvas.orientationWarning = true;
				if (!BoxALCanvas.wasOrientationWarning) {
					this.markPaused();
					if (BoxALMidlet.rebindDisplay) {
						DisplayManager.getInstance(BoxALMidlet.instance).setDisplay(BoxALCanvas.instance);
					}
				}
				BoxALCanvas.wasOrientationWarning = BoxALCanvas.orientationWarning;
				// After clearing the view, width and height grow to the larger of the view and
				// game sizes, and then to a square on the larger side. For example, a 240x320 view
				// with a 320x240 game covers 320x320. Errors from drawing the enlarged area are
				// ignored.
				int width = this.getWidth();
				int height = this.getHeight();
				GameCore.drawRegion(graphics, 0, 0, width, height);
				graphics.setColor(0);
				GameCore.drawRect(graphics, 0, 0, width, height);
				if (GameCore.canvasWidth > width) {
					width = GameCore.canvasWidth;
				}
				if (GameCore.canvasHeight > height) {
					height = GameCore.canvasHeight;
				}
				if (height > width) {
					width = height;
				}
				try {
					GameCore.drawRegion(graphics, 0, 0, width, width);
				}
				catch (Exception ignored) {
				}
				try {
					GameCore.drawRect(graphics, 0, 0, width, width);
				}
				catch (Exception ignored) {
				}
				graphics.setFont(TextStyle.create(0, 0, 8));
				graphics.setColor(0xffffff);
				// The five lines are spaced 20 pixels apart around the vertical middle.
				graphics.drawString("Please Reorientate Handset Screen", orientation, (this.getHeight() >> 1) - 40, 20);
				graphics.drawString("R\u00E9orientez l\u2019\u00E9cran s\u2019il vous pla\u00EEt", orientation, (this.getHeight() >> 1) - 20, 20);
				graphics.drawString("Riposiziona Schermo", orientation, this.getHeight() >> 1, 20);
				graphics.drawString("Bitte richte Display neu aus", orientation, (this.getHeight() >> 1) + 20, 20);
				graphics.drawString("Reorienta la pantalla del m\u00F3vil", orientation, (this.getHeight() >> 1) + 40, 20);
			}
		}
	}

	/**
	 * Handles the release of -6 or -7. It builds the same 8208 or 136 value that setVisibility ORs
	 * in and clears those bits from stateFlags. The mask Integer.MAX_VALUE - flags also clears the
	 * sign bit. keyFlags is left as it is.
	 */
	void setFocus(boolean focused) {
		if (BoxALCanvas.gameCore != null) {
			int notifyFlags;
			if (focused) {
				notifyFlags = 8192;
			}
			else {
				notifyFlags = 128;
			}
			if (!focused) {
				notifyFlags |= 8;
			}
			else {
				notifyFlags |= 16;
			}
			BoxALCanvas.stateFlags = (Integer.MAX_VALUE - notifyFlags) & BoxALCanvas.stateFlags;
			BoxALCanvas.gameCore.onFocus(focused);
		}
	}

	@Override
	protected void keyReleased(int keyCode) {
		// With deferKeys on, only the latest release is kept until run handles it once per frame;
		// an earlier unhandled release is overwritten.
		if (BoxALMidlet.deferKeys) {
			this.pendingKeyCode = keyCode;
		}
		else {
			this.handleKeyRelease(keyCode);
		}
	}

	@Override
	protected void pointerReleased(int tx, int ty) {
		GameCore.pointerX = tx;
		GameCore.pointerY = GameCore.keyState + ty;
		if (BoxALCanvas.gameCore != null) {
			BoxALCanvas.gameCore.onPointerReleased(0);
		}
	}

	/**
	 * Recording lastShowTime before rebinding lets showNotify ignore the show event that the
	 * rebind itself may cause.
	 */
	protected void handleResume(boolean measureFrameGap) {
		if (BoxALMidlet.rebindDisplay && BoxALMidlet.instance != null && BoxALCanvas.instance != null) {
			BoxALCanvas.lastShowTime = System.currentTimeMillis();
			DisplayManager.getInstance(BoxALMidlet.instance).setDisplay(BoxALCanvas.instance);
		}
		// The gap is measured from the end of the last frame's sleep. With measureFrameGap false,
		// slotCount keeps whatever value it had before.
		if (measureFrameGap && BoxALCanvas.lastFrameTime != -9999) {
			GameCore.slotCount = ((int) (System.currentTimeMillis() - BoxALCanvas.lastFrameTime));
		}
		// A paused game's clock moves by the whole hidden time; otherwise it moves by slotCount.
		if (this.hiddenPaused) {
			GameCore.lastTick += System.currentTimeMillis() - BoxALCanvas.pauseStartTime;
		}
		else {
			GameCore.lastTick += GameCore.slotCount;
		}
		// hiddenPaused is cleared only once a game has been told, so without a game a later resume
		// still sees it.
		if (BoxALCanvas.gameCore != null) {
			BoxALCanvas.gameCore.onPauseChanged(this.hiddenPaused);
			this.hiddenPaused = false;
		}
	}

	protected void handleKeyRelease(int keyCode) {
		if (!BoxALCanvas.orientationWarning && BoxALCanvas.gameCore != null) {
			int key = GameCore.translateKey(keyCode);
			if (key == -6) {
				this.setFocus(false);
			}
			else if (key == -7) {
				this.setFocus(true);
			}
			else {
				BoxALCanvas.lastKey = 0;
				if (key >= 48 && key <= 57) {
					// Subtraction binds tighter than &, so the mask is 4095 - bit. For '3' this is
					// 4095 - 8 = 4087, which clears bit 3 and any bits above 11.
					BoxALCanvas.digitMask = BoxALCanvas.digitMask & 4095 - (1 << key - 48);
				}
				BoxALCanvas.gameCore.onKeyReleased(key);
			}
		}
	}

	@Override
	protected void pointerDragged(int tx, int ty) {
		// Drags only track the position, and the game gets no callback.
		GameCore.pointerX = tx;
		GameCore.pointerY = GameCore.keyState + ty;
	}

	public void tick() {
		// In safeMode, any Throwable from repaint is swallowed. Otherwise secondaryPoll forces the
		// pending paint to finish before the frame goes on.
		if (!BoxALMidlet.safeMode) {
			this.repaint();
			if (BoxALMidlet.secondaryPoll) {
				this.serviceRepaints();
			}
		}
		else {
			try {
				this.repaint();
			}
			catch (Throwable ignored) {
			}
		}
	}

	void startThread() {
		BoxALCanvas.thread = new Thread(this);
		BoxALCanvas.thread.start();
	}

	// Returns -1879048191 when the key code cannot be resolved
	int queryLayoutCode(int keyCode) {
		// Any exception from getGameAction leaves the sentinel in place.
		int code = -1879048191;
		try {
			code = this.getGameAction(keyCode);
		}
		catch (Exception ignored) {
		}
		return code;
	}

	@Override
	protected void showNotify() {
		// Resumes with a measured gap only when skipShowCheck and trackFrameTime are both off.
		// With rebindDisplay on, at least two frame periods must also have passed since
		// lastShowTime, which is 100 ms at the default 50.
		if ((!BoxALMidlet.rebindDisplay || ((System.currentTimeMillis() - BoxALCanvas.lastShowTime >= BoxALCanvas.frameDelayMs << 1))) && (!BoxALMidlet.skipShowCheck) && (!BoxALMidlet.trackFrameTime)) {
			this.handleResume(true);
		}
	}

	@Override
	protected void hideNotify() {
		GameCore.logMessage(3, "hideNotify = " + System.currentTimeMillis());
		// With trackFrameTime on, pauses are detected from paint gaps in onPaint instead.
		if (!BoxALMidlet.trackFrameTime) {
			this.markPaused();
		}
	}

	void markPaused() {
		// The start time is recorded even without a game, but hiddenPaused is set only when a game
		// exists.
		BoxALCanvas.pauseStartTime = System.currentTimeMillis();
		if (BoxALCanvas.gameCore != null) {
			BoxALCanvas.gameCore.onStart();
			this.hiddenPaused = true;
		}
	}

	// Picks an index into keyLayouts by probing which key codes the platform maps
	int detectLayout() {
		int layout;
		// A platform string containing "GX" takes precedence over all probing. After that the
		// first probe that maps to 8 wins.
		if (BoxALMidlet.containsIgnoreCase(BoxALMidlet.platform, "GX")) {
			layout = 6;
		}
		else if (this.queryLayoutCode(-20) == 8) {
			layout = 0;
		}
		else if (this.queryLayoutCode(20) == 8) {
			layout = 5;
		}
		else if (this.queryLayoutCode(8) == 8) {
			layout = 6;
		}
		else if (this.queryLayoutCode(-8) == 8) {
			layout = 7;
		}
		else if (this.queryLayoutCode(-26) == 8) {
			layout = 4;
		}
		else {
			// Each flag checks whether a pair of codes resolves through queryLayoutCode without
			// hitting the sentinel.
			boolean softKeysMapped = this.queryLayoutCode(-6) != -1879048191 && this.queryLayoutCode(-7) != -1879048191;
			boolean sideKeysMissing = this.queryLayoutCode(-202) == -1879048191 || this.queryLayoutCode(-203) == -1879048191;
			if (!sideKeysMissing && BoxALMidlet.containsIgnoreCase(BoxALMidlet.platform, "Jbed")) {
				if (!BoxALMidlet.containsIgnoreCase(BoxALMidlet.platform, "FastBCC")) {
					layout = 3;
				}
				else {
					layout = 9;
				}
			}
			else if (softKeysMapped) {
				layout = 1;
				if (BoxALMidlet.containsIgnoreCase(BoxALMidlet.platform, "j2me")) {
					int width = this.getWidth();
					int height = this.getHeight();
					// On platforms matching "j2me", the screen sizes 176x195, 128x142 and 128x144
					// use row 2 instead of row 1.
					if ((width == 176 && height == 195) || (width == 128 && (height == 142 || height == 144))) {
						layout = 2;
					}
				}
			}
			else {
				// If only 105/106 resolve the result is row 8, if only -202/-203 resolve it is row
				// 3, and any other case gives the 4567 no-match sentinel.
				boolean extraKeysMissing = this.queryLayoutCode(105) == -1879048191 || this.queryLayoutCode(106) == -1879048191;
				if (sideKeysMissing && !extraKeysMissing) {
					layout = 8;
				}
				else if (!sideKeysMissing && extraKeysMissing) {
					layout = 3;
				}
				else {
					layout = 4567;
				}
			}
		}
		return layout;
	}

	@Override
	public void run() {
		boolean keepRunning = true;
		do {
			// The frame delay is read once, on the first pass after the game exists.
			if (BoxALCanvas.gameCore != null && BoxALCanvas.needsTiming) {
				BoxALCanvas.needsTiming = false;
				BoxALCanvas.frameDelayMs = BoxALCanvas.gameCore.getFrameDelay();
			}
			try {
				if (BoxALCanvas.gameCore != null) {
					try {
						// Show/hide edges seen by polling isShown pause or resume the game the
						// same way hideNotify and showNotify do.
						if (BoxALMidlet.trackFocus) {
							boolean shown = this.isShown();
							if (BoxALCanvas.lastFocus && !shown) {
								this.markPaused();
							}
							if (!BoxALCanvas.lastFocus && shown) {
								this.handleResume(this.hiddenPaused);
							}
							BoxALCanvas.lastFocus = shown;
						}
						// Game frames run only while there is no reorientation screen and
						// GameCore.maxVisible is 0.
						if (!BoxALCanvas.orientationWarning && GameCore.maxVisible == 0) {
							BoxALCanvas.gameCore.onFrame();
						}
						if (BoxALMidlet.deferKeys) {
							if (this.pendingKeyCode != 0) {
								this.handleKeyRelease(this.pendingKeyCode);
							}
							this.pendingKeyCode = 0;
						}
					}
					catch (Exception ignored) {
					}
				}
				else if (!BoxALCanvas.firstFrame && BoxALCanvas.canDraw) {
					System.out.println("makeBoxALApplication in BoxALCanvas.run()");
					BoxALMidlet.createGameScreen();
				}
				if (BoxALCanvas.running) {
					this.tick();
				}
				GameCore.flushNow();
				long frameStart = System.currentTimeMillis();
				long sinceLastFrame = frameStart - BoxALCanvas.lastFrameTime;
				BoxALCanvas.frameDelta = sinceLastFrame;
				try {
					// The sleep fills the rest of the frame period, capped at the period and
					// floored at minFrameSleep. With a delay of 50, 30 ms since the last frame
					// gives a 20 ms sleep, and 60 ms gives -10, raised to 3. The first pass sees
					// lastFrameTime = -9999 and also sleeps 3.
					long sleepMs = BoxALCanvas.frameDelayMs - sinceLastFrame;
					if (sleepMs > BoxALCanvas.frameDelayMs) {
						sleepMs = BoxALCanvas.frameDelayMs;
					}
					if (BoxALMidlet.fixedSleep) {
						Thread.sleep(BoxALMidlet.fixedSleepMs);
					}
					else {
						if (sleepMs < BoxALCanvas.minFrameSleep) {
							sleepMs = BoxALCanvas.minFrameSleep;
						}
						if (sleepMs > 0) {
							Thread.sleep(sleepMs);
						}
					}
				}
				catch (Exception e) {
					GameCore.logMessage(2, "Exception " + e);
					e.printStackTrace();
					GameCore.logMessage(2, "EXCEPTION IN FRAMELOCK " + e);
				}
				long frameEnd = System.currentTimeMillis();
				BoxALCanvas.lastFrameDuration = frameEnd - frameStart;
				// While the warning shows, each frame's span is added to lastTick, as handleResume
				// does for hidden time.
				if (BoxALCanvas.orientationWarning) {
					GameCore.lastTick += frameEnd - BoxALCanvas.lastFrameTime;
				}
				BoxALCanvas.lastFrameTime = frameEnd;
			}
			catch (Throwable t) {
				GameCore.logMessage(2, "EXCEPTION IN MAIN FRAME " + t);
				t.printStackTrace();
			}
			// Posted mode always ends after one pass. Thread mode ends when thread is replaced or
			// cleared, or when running turns false.
			if (!BoxALMidlet.usePostedTask) {
				if (BoxALCanvas.thread != Thread.currentThread() || (!BoxALCanvas.running)) {
					keepRunning = false;
				}
			}
			else {
				keepRunning = false;
			}
		}
		while (keepRunning);
		// After stopping, the game is destroyed and the thread released. If still running, thread
		// mode starts a fresh thread and posted mode posts this task again.
		if (!BoxALCanvas.running) {
			BoxALCanvas.gameCore.onDestroy();
			BoxALCanvas.releaseThread();
		}
		else if (!BoxALMidlet.usePostedTask) {
			BoxALCanvas.instance.startThread();
		}
		else {
			BoxALCanvas.getDisplayManager().postTask(this);
		}
	}
}
