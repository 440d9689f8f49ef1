/*
 * Goes from the main menu through the help menu to the classic rules, then scrolls the text by
 * D-pad and by touch and goes back. The scroll is read from GameScreen.visibleStart, the index of
 * the first line shown.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The help screens show the instructions, which scroll with the D-pad and by touch. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	@Test
	public void helpTextScrolls() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.choose(5);
		host.runUntil("the help menu", () -> GameScreen.screen == 5, 1000);
		host.choose(17);
		host.runUntil("the classic rules", () -> GameScreen.screen == 17, 1000);
		assertTrue(GameScreen.scrollingList);
		// Scrolling only moves if the text is longer than the visible lines.
		assertTrue("more lines than fit", GameScreen.highlightCount > GameScreen.maxVisible);
		// Only the first ten characters are compared, because the text is wrapped into lines held
		// as UTF-8 bytes.
		assertEquals(GameCore.getText(48).substring(0, 10), new String(GameScreen.lineList.get(0), "UTF-8").substring(0, 10));
		assertEquals(0, GameScreen.visibleStart);
		host.press("DPAD_DOWN");
		host.press("DPAD_DOWN");
		assertEquals(2, GameScreen.visibleStart);
		host.press("DPAD_UP");
		assertEquals(1, GameScreen.visibleStart);
		// A tap on the bottom arrow scrolls one line, as DPAD_DOWN does, taking the start from 1
		// to 2.
		host.tap(GameScreen.bottomHitBox[0], GameScreen.bottomHitBox[1]);
		assertEquals(2, GameScreen.visibleStart);
		host.screenshot("help-scrolled");
		host.press("BACK");
		host.runUntil("the help menu", () -> GameScreen.screen == 5, 1000);
	}
}
