/*
 * Starts a game and drives its pause paths through the host. The right soft key opens the pause
 * menu and closes it again. The activity's pause and resume stop the game until a key is pressed.
 * Last, the pause menu's quit entry, once confirmed, returns to menu state 4. TrumpsGame.state
 * tells game (9), pause menu (10) and menu (4) apart, while pauseState tracks the activity pause
 * separately.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The right soft key pauses a game on its menu (help, options, quit with confirmation, and
 * the right soft key again to continue); the activity leaving the screen pauses the game until a
 * key is pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseTest {
	@Test
	public void pauseMenuAndLeavingTheScreen() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.choose(74);
		host.runUntil("the game", () -> TrumpsGame.state == 9, 5000);

		host.press("BACK");
		host.runUntil("the pause menu", () -> TrumpsGame.state == 10 && GameScreen.screen == 2, 1000);
		assertTrue(SoundManager.paused);
		// The pause menu's first three items lead to help, options and the quit question.
		int[] items = {5, 4, 25};
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], GameScreen.flagList.get(i));
		}
		host.screenshot("pause-menu");
		host.press("BACK");
		host.runUntil("the game again", () -> TrumpsGame.state == 9, 1000);

		// Pausing the activity sets pauseState, and resuming it does not clear it.
		host.pause();
		assertEquals(1, TrumpsGame.pauseState);
		host.resume();
		host.run(500);
		assertEquals("still paused until a key", 1, TrumpsGame.pauseState);
		// Only a key clears it, and play goes on in state 9.
		host.press("DPAD_CENTER");
		host.runUntil("play to go on", () -> TrumpsGame.pauseState == 0, 1000);
		assertEquals(9, TrumpsGame.state);

		host.press("BACK");
		host.runUntil("the pause menu", () -> TrumpsGame.state == 10, 1000);
		host.choose(25);
		host.runUntil("the quit question", () -> GameScreen.screen == 25, 1000);
		// MENU, the left soft key, confirms the quit.
		host.press("MENU");
		host.runUntil("the menu", () -> TrumpsGame.state == 4, 2000);
	}
}
