/*
 * Builds the Host and follows startup frame by frame: the language menu at screen 40 on a 240 by
 * 320 canvas, then a centre key into the intro slides and loading bar, then the first menu with
 * slideIndex 4, and finally the menu key into the main menu whose first line reads classic.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The activity starts the midlet, the game and its canvas; intro, loading bar, main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsIntroLoadingAndMainMenu() throws Exception {
		Host host = new Host();
		assertTrue("boxal.inf read", BoxALMidlet.play_sound_safe && BoxALMidlet.soundSupported);
		host.runUntil("the language menu", () -> GameScreen.screen == 40, 5000);
		assertEquals(BoxALCanvas.gameCore, BoxALMidlet.gameScreen);
		assertEquals(240, GameCore.canvasWidth);
		assertEquals(320, GameCore.canvasHeight);
		host.press("DPAD_CENTER");
		host.runUntil("the intro slides", () -> TrumpsGame.state == 3 && TrumpsGame.slideImage != null, 2000);
		// The wait ends only when progressPercent equals 256 exactly, so a bar that stops short
		// times out after five seconds.
		host.runUntil("the loading bar to fill", () -> TrumpsGame.progressPercent == 256, 5000);
		host.screenshot("start-intro");
		host.runUntil("the first menu", () -> TrumpsGame.state == 4, 15000);
		assertTrue(TrumpsGame.slidesDone);
		assertEquals(4, TrumpsGame.slideIndex);
		host.press("MENU");
		host.runUntil("the main menu", () -> GameScreen.screen == 1, 2000);
		// lineList holds byte arrays, which are decoded as UTF-8 to compare with the label.
		assertEquals("classic", new String(GameScreen.lineList.get(0), "UTF-8"));
		host.screenshot("start-main-menu");
	}
}
