/*
 * Runs the game in its Android activity under Robolectric for the tests. The game has its own
 * thread and runs in real time, so every helper passes time in 50 ms frames. Each frame sleeps,
 * runs the main looper's posted tasks and draws the window into a 240 by 320 bitmap, which
 * screenshot writes out. Input goes to the activity as key and touch events, each followed by
 * frames so the game thread can handle them. runUntil polls a condition frame by frame, and
 * toMainMenu and choose build the usual menu walks on top of it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import c2ma.android.toptrumps007.J2MEProxy;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host of the game under Robolectric: it starts the app activity, lets the game's own
 * thread run while it redraws the window like a display does, and passes taps, keys and the
 * activity's pause and resume on.
 */
class Host {
	/**
	 * Matches the game's own 50 ms frame delay.
	 */
	static final int FRAME_MS = 50;
	final ActivityController<J2MEProxy> controller;
	final J2MEProxy activity;
	final Bitmap screen = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);

	Host() {
		// The MediaPlayer shadow plays any file the game caches, for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The host ends the activity itself: quitting finishes it without ending this process.
		c2ma.android.J2MEProxy.A = true;
		controller = Robolectric.buildActivity(J2MEProxy.class).setup();
		activity = controller.get();
	}

	/** Runs the game for ms milliseconds of real time, redrawing the window every frame. */
	void run(long ms) {
		// The do-while loop runs at least one frame, even for zero or negative ms.
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Runs what the game posted to the main thread before drawing, so the bitmap shows it.
			shadowOf(Looper.getMainLooper()).idle();
			activity.getWindow().getDecorView().draw(new Canvas(screen));
		} while (System.currentTimeMillis() < end);
	}

	/** The number of cards in a hand, the deck or the pile: a list that ends with 127. */
	static int count(byte[] list) {
		// Counts bytes up to the 127 end marker; for example, {4, 1, 127} gives 2.
		int n = 0;
		while (list[n] != 127) {
			n++;
		}
		return n;
	}

	/** Runs the game until done holds; fails after timeoutMs. */
	void runUntil(String what, BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		// Checked before each frame, so a condition that already holds costs only the final frame.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			run(FRAME_MS);
		}
		// Lets the game finish the frame in which it got there.
		run(FRAME_MS);
	}

	/** Picks the first language, waits through the intro and answers yes to the sound question. */
	void toMainMenu() {
		runUntil("the language menu", () -> GameScreen.screen == 40, 5000);
		press("DPAD_CENTER");
		runUntil("the sound question", () -> TrumpsGame.state == 4 && GameScreen.screen == 21, 20000);
		press("MENU");
		runUntil("the main menu", () -> GameScreen.screen == 1, 2000);
	}

	/** Taps the middle of menu row index, which must be on screen. */
	void tapItem(int index) {
		// The row's top is the list top, less the height of the rows scrolled off, plus one row
		// when only one row is visible. For example, a list top of 100, firstVisible 2 and spacing
		// 30 give 40, and the item's own y offset is added on top.
		int top = GameScreen.listTop - GameScreen.firstVisible * GameScreen.rowSpacing
				+ (GameScreen.visibleCount == 1 ? GameScreen.rowSpacing : 0);
		tap(GameScreen.centerX, top + GameScreen.itemRects.get(index)[1]);
	}

	/**
	 * Shortens the game's frame from 50 to 10 ms, so that long animations such as the card
	 * showdown pass quickly. The game's rules do not depend on the frame length.
	 */
	void fastFrames() {
		BoxALCanvas.frameDelayMs = 10;
	}

	/** Moves the menu cursor down to the item that leads to screen target and selects it. */
	void choose(int target) {
		// Presses down at most itemCount times, so a target that no item leads to fails instead of
		// looping.
		for (int i = 0; GameScreen.flagList.get(GameScreen.cursor) != target; i++) {
			if (i == GameScreen.itemCount) {
				throw new AssertionError("no menu item leads to " + target + ", cursor " + GameScreen.cursor + " of " + GameScreen.itemCount);
			}
			press("DPAD_DOWN");
		}
		press("DPAD_CENTER");
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A touch down, held for two frames, then up. */
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		run(2 * FRAME_MS);
		touch(MotionEvent.ACTION_UP, x, y);
		run(FRAME_MS);
	}

	/** name is an Android key code name without KEYCODE_, e.g. DPAD_UP, DPAD_CENTER, MENU, BACK, 5. */
	void key(int action, String name) {
		// Android maps an unknown name to KEYCODE_UNKNOWN.
		activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.keyCodeFromString("KEYCODE_" + name)));
	}

	/** A key held for one frame, too short for the menus' key repeat. */
	void press(String name) {
		key(KeyEvent.ACTION_DOWN, name);
		run(FRAME_MS);
		key(KeyEvent.ACTION_UP, name);
		run(FRAME_MS);
	}

	void pause() {
		controller.pause();
	}

	void resume() {
		controller.resume();
	}

	File screenshot(String name) {
		// Written relative to the working directory, with the folders made on demand.
		File file = new File("target/screenshots/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return file;
	}
}
