/*
 * Checks how BoxALMidlet turns configuration lines into the static flags the game runs by. The
 * first test reads the shipped file through readConfigData2. The others fill configTable directly
 * with whole lines, keyed by the number before the first comma, and call readConfigFlags. The last
 * test builds a canvas under one such configuration and paints it. Every value is static, so each
 * read overwrites what the previous one set.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How BoxALMidlet reads /boxal.inf into the flags the game runs by. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Test
	public void shippedFileRunsOnATouchScreen() {
		c2ma.android.J2MEProxy.context = RuntimeEnvironment.getApplication();
		assertTrue(BoxALMidlet.readConfigData2());
		// The canvas runs its own thread, with no orientation check and the size from the screen.
		assertFalse(BoxALMidlet.usePostedTask);
		assertFalse(BoxALMidlet.orientationCheck);
		assertFalse(BoxALMidlet.hasConfigSize);
		assertTrue(BoxALMidlet.useDefaultSize);
		assertEquals(1, BoxALMidlet.screenMode);
		// Effects and music play, each from a fresh player.
		assertTrue(BoxALMidlet.main_sound);
		assertTrue(BoxALMidlet.playLoopedSounds);
		assertTrue(BoxALMidlet.play_sound_safe && BoxALMidlet.rewindOnStop);
		assertTrue(BoxALMidlet.soundSupported);
		// A key that is not in the file reads -999; the double tap then takes its 400 ms default.
		assertEquals(-999, BoxALMidlet.doubleTapWindow);
	}

	static void read(String... lines) {
		BoxALMidlet.configTable = new Hashtable();
		for (String line : lines) {
			// The whole line, key included, is stored under its key; "21,240,320" goes under 21
			// with both sizes after it.
			BoxALMidlet.configTable.put(Integer.valueOf(line.substring(0, line.indexOf(','))), line);
		}
		// Reset before each read, since the table has just been replaced.
		BoxALMidlet.cachedConfigKey = -1;
		BoxALMidlet.readConfigFlags();
	}

	@Test
	public void keysAndValues() {
		// Key 41 lists nineteen pairs: pair 1 is "3:4", giving customKeyCodes[1][0] = 3, and pair
		// 18 is "37:x", whose second half is not a number.
		read("21,240,320", "131,2", "200,STOP_SOUND_IN_PAUSEAPP", "206,", "61,", "41,1:2,3:4,5:6,7:8,9:10,11:12,13:14,15:16,17:18,19:20,"
				+ "21:22,23:24,25:26,27:28,29:30,31:32,33:34,35:36,37:x");
		assertTrue(BoxALMidlet.hasConfigSize);
		assertEquals(240, BoxALMidlet.configWidth);
		assertEquals(320, BoxALMidlet.configHeight);
		// Key 131 picks exactly one of three orientation modes.
		assertTrue(BoxALMidlet.orientationCheck);
		assertTrue(BoxALMidlet.widerOnly);
		assertFalse(BoxALMidlet.exactWidthOnly || BoxALMidlet.tallerOnly);
		assertTrue(BoxALMidlet.stopSoundInPause);
		// Key 206 also sets the flag of key 27.
		assertTrue(BoxALMidlet.rebindDisplay);
		// An empty value reads -999.
		assertTrue(BoxALMidlet.volumeSync);
		assertEquals(-999, BoxALMidlet.maxRepeats);
		// Key 41 holds nineteen a:b pairs; a half that is not a number reads -999.
		assertTrue(BoxALMidlet.useCustomKeys);
		assertEquals(3, BoxALMidlet.customKeyCodes[1][0]);
		assertEquals(-999, BoxALMidlet.customKeyCodes[18][1]);
		// Key 111 is on whenever a file was read.
		assertTrue(BoxALMidlet.main_sound);
		assertFalse(BoxALMidlet.playLoopedSounds);

		// Missing key 41 pairs and a missing key 65 preset read as not set.
		read("41,1:2", "65,", "131,");
		assertEquals(-999, BoxALMidlet.customKeyCodes[1][0]);
		assertTrue(BoxALMidlet.orientationCheck);
	}

	@Test
	public void theOrientationCheckWaitsForTheGame() {
		// The canvas is built against the activity, which is created here without being set up.
		c2ma.android.J2MEProxy.instance = Robolectric.buildActivity(c2ma.android.toptrumps007.J2MEProxy.class).get();
		// Key 1 lets the canvas wait for posted frames, so it starts no thread of its own.
		read("1,", "131,");
		// With no game core, three paints on a blank 240 by 320 image must still leave canDraw
		// set.
		BoxALCanvas.gameCore = null;
		BoxALCanvas canvas = new BoxALCanvas();
		CanvasGraphics g = GameImage.createBlank(240, 320).getCanvas();
		for (int paint = 0; paint < 3; paint++) {
			canvas.onPaint(g);
		}
		assertTrue(BoxALCanvas.canDraw);
	}
}
