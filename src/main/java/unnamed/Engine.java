/*
 * Sets up and advances one game session. start computes the layout bands and seeds the random
 * source, either from the session id in saved data or from a fresh random value. It then builds
 * the game held in TrumpsGame.cache with two players, or one in the soundOn-plus-vibrateOn case,
 * chosen by the soundOn and vibrateOn flags. tickAndInput accumulates whole seconds, turns held
 * direction keys into a repeating mask and forwards elapsed time to the game, and paint draws the
 * game once phase is non-negative. Most state is static and shared across instances.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class Engine extends PlaybackStates {
	/**
	 * Saved payload. When present at start its session id seeds the random source, and the next
	 * tickAndInput drops it.
	 */
	static byte[] data;
	static int frames;
	static boolean started;
	static int elapsed;
	static int remainder;
	static CanvasGraphics surface;
	static int sessionId;
	static GameImage display;
	/**
	 * Whole seconds counted from deltaMs, and remainder holds the leftover milliseconds.
	 */
	static int pausedTicks;
	static int roundsPlayed;
	static int cursorX;
	static int cursorY;
	/**
	 * Countdown shared by all four directions, used to time key repeat.
	 */
	static int repeatCount;
	static int lastKey;
	static final short[] keyCodes;
	/**
	 * -1 until start creates a game; paint draws only when phase is 0 or more.
	 */
	public static int phase;
	private static long startTime;
	public static int mode;
	public static int version;
	public static int ready;
	int topHeight;
	int bottomY;
	int height;

	static {
		keyCodes = new short[]{5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37};
		phase = -1;
		startTime = -1;
		mode = -1;
		version = 2;
	}

	public static void initDisplay() {
		// Must run before surface is used; both are sized to the screen.
		display = GameImage.createBlank(TrumpsGame.screenWidth, TrumpsGame.screenHeight);
		surface = display.getCanvas();
	}

	public static void onDataLoaded(int kind, byte[] payload) {
		// Sets ready to 1 whatever arguments are passed.
		ready = 1;
	}

	public void update(int ticks) {
		if (AppSettings.strictMode) {
			TrumpsGame.resetSlots();
		}
		GameTables.markVisible(keyCodes, 0);
	}

	public final void paint(CanvasGraphics canvas) {
		if (phase >= 0) {
			TrumpsGame.cache.drawTo(canvas);
		}
	}

	public final void start() {
		// The band between topHeight and bottomY is computed before the mode-0 adjustment, so
		// height does not shrink when two extra text lines are added. With textLineH 12, topHeight
		// grows by 24.
		topHeight = GameTables.frameSizes[6] + GameScreen.textLineH + GameTables.frameSizes[7];
		bottomY = TrumpsGame.screenHeight - GameScreen.footerH;
		height = bottomY - topHeight;
		if (TrumpsGame.mode == 0) {
			topHeight = topHeight + (GameScreen.textLineH << 1);
		}
		else {
			TrumpsGame.resetSlots();
			lastKey = -1;
		}
		frames = 0;
		started = true;
		roundsPlayed = 0;
		pausedTicks = 0;
		remainder = 0;
		elapsed = 0;
		// Saved data keeps a session id; otherwise a fresh random id is drawn, and either one
		// seeds the random source.
		if (data != null) {
			sessionId = readSessionId();
		}
		else {
			sessionId = TrumpsGame.nextRandom();
		}
		TrumpsGame.seedRandom(sessionId);
		onDataLoaded(1000000, null);
		// soundOn with vibrateOn gives a RemoteServerConnection with one added player in state 1.
		// soundOn alone adds a RemoteClient opponent in state 1 beside the local player in state
		// 0. Neither flag pairs the local player with a CpuStateHandler.
		if (TrumpsGame.soundOn) {
			TrumpsGame.menuLeft = new MenuScreen();
			if (TrumpsGame.vibrateOn) {
				TrumpsGame.cache = new RemoteServerConnection(TrumpsGame.deck, TrumpsGame.menuLeft);
				TrumpsGame.cache.addPlayer(TrumpsGame.menuLeft);
				TrumpsGame.menuLeft.setState((byte) 1);
			}
			else {
				TrumpsGame.menuRight = new RemoteClient(TrumpsGame.deck);
				TrumpsGame.cache = new CardGame();
				TrumpsGame.cache.addPlayer(TrumpsGame.menuLeft);
				TrumpsGame.cache.addPlayer(TrumpsGame.menuRight);
				TrumpsGame.menuLeft.setState((byte) 0);
				TrumpsGame.menuRight.setState((byte) 1);
			}
		}
		else {
			TrumpsGame.menuLeft = new MenuScreen();
			TrumpsGame.menuRight = new CpuStateHandler();
			TrumpsGame.cache = new CardGame();
			TrumpsGame.cache.addPlayer(TrumpsGame.menuLeft);
			TrumpsGame.cache.addPlayer(TrumpsGame.menuRight);
			TrumpsGame.fullscreen = false;
		}
		if (TrumpsGame.cache != null) {
			Engine.phase = 1;
			TrumpsGame.cache.isActive();
		}
	}

	public void tickAndInput(int deltaMs) {
		// Pending saved data is dropped on the first tick after start.
		if (data != null) {
			onPause();
			data = null;
		}
		if (started) {
			// A negative delta subtracts whole seconds, truncated toward zero, so -2500 removes 2.
			// The game then gets 0 ms instead of negative time.
			if (deltaMs < 0) {
				pausedTicks = pausedTicks + deltaMs / 1000;
				deltaMs = 0;
			}
			// Each full 1000 ms adds one second. For example, a remainder of 700 plus a delta of
			// 450 makes 1150, which adds one second and leaves 150.
			remainder = remainder + deltaMs;
			while (remainder >= 1000) {
				pausedTicks = pausedTicks + 1;
				remainder = remainder - 1000;
			}
		}
		if (AppSettings.strictMode) {
			TrumpsGame.markSlot(4);
			if (TrumpsGame.consumeSlot(4)) {
				TrumpsGame.changeState(10);
				return;
			}
		}
		if (AppSettings.debug) {
			cursorX = TrumpsGame.pointerX;
			cursorY = TrumpsGame.pointerY;
		}
		int mask = 0;
		// A fresh press sets the direction bit and arms a 5-frame delay. While the key stays held,
		// the bit fires again each time the counter runs out and then every 3 frames.
		if ((TrumpsGame.pressedKeys & 1048584) != 0) {
			mask |= 8;
			repeatCount = 5;
		}
		else if ((TrumpsGame.lastKeys & 1048584) != 0) {
			repeatCount = repeatCount - 1;
			if (repeatCount <= 0) {
				mask |= 8;
				repeatCount = 3;
			}
		}
		if ((TrumpsGame.pressedKeys & 16388) != 0) {
			mask |= 4;
			repeatCount = 5;
		}
		else if ((TrumpsGame.lastKeys & 16388) != 0) {
			repeatCount = repeatCount - 1;
			if (repeatCount <= 0) {
				mask |= 4;
				repeatCount = 3;
			}
		}
		if ((TrumpsGame.pressedKeys & 65537) != 0) {
			mask |= 1;
			repeatCount = 5;
		}
		else if ((TrumpsGame.lastKeys & 65537) != 0) {
			repeatCount = repeatCount - 1;
			if (repeatCount <= 0) {
				mask |= 1;
				repeatCount = 3;
			}
		}
		if ((TrumpsGame.pressedKeys & 262146) != 0) {
			mask |= 2;
			repeatCount = 5;
		}
		else if ((TrumpsGame.lastKeys & 262146) != 0) {
			repeatCount = repeatCount - 1;
			if (repeatCount <= 0) {
				mask |= 2;
				repeatCount = 3;
			}
		}
		// This key switches to state 10 and the game gets no time this pass.
		if ((TrumpsGame.pressedKeys & 1024) != 0) {
			TrumpsGame.changeState(10);
		}
		else {
			if (Engine.phase >= 0) {
				if (TrumpsGame.deck != null) {
					// A negative deck state switches to state 6, but the game still receives this
					// pass's time below.
					if (TrumpsGame.deck.getState() < 0) {
						TrumpsGame.changeState(6);
					}
					if (TrumpsGame.isLogEnabled(5)) {
						TrumpsGame.logMessage("comms " + (int) TrumpsGame.deck.getState());
					}
				}
				TrumpsGame.cache.notifyIndex(deltaMs);
			}
			if (AppSettings.strictMode && TrumpsGame.mode != 0) {
				if (1 != 0) {
					TrumpsGame.markSlot(4);
				}
				else {
					TrumpsGame.clearSlot(4);
				}
				// When lastKey holds a slot index that slot is cleared, and lastKey goes back to
				// -1.
				if (-1 != lastKey) {
					if (lastKey >= 0) {
						TrumpsGame.clearSlot(lastKey);
					}
					lastKey = -1;
					if (lastKey >= 0) {
						TrumpsGame.markSlot(lastKey);
					}
				}
			}
		}
	}

	public final void onResume() {
	}

	public final int readSessionId() {
		// Skips one leading byte and reads a big-endian int. Any failure, such as fewer than five
		// bytes, yields 0.
		int result = 0;
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(byteStream);
			in.readByte();
			result = in.readInt();
			in.close();
		}
		catch (Throwable ignored) {
		}
		return result;
	}

	public final void onPause() {
	}
}
