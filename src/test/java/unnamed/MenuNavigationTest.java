package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The menus answer touch, the D-pad, select and both soft keys. */
@RunWith(RobolectricTestRunner.class)
public class MenuNavigationTest {
	@Test
	public void menusFollowTouchAndKeys() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		// Laid out again at the same size, the menu keeps its rows.
		int rows = GameScreen.itemCount;
		TrumpsGame.resizeScreen(TrumpsGame.screenWidth, TrumpsGame.screenHeight);
		assertEquals(rows, GameScreen.itemCount);
		assertEquals(0, GameScreen.cursor);
		host.press("DPAD_DOWN");
		host.press("DPAD_DOWN");
		assertEquals(2, GameScreen.cursor);
		host.press("DPAD_UP");
		assertEquals(1, GameScreen.cursor);

		// Touch: the down arrow moves down the list, and a tap on the help row opens the help menu.
		int help = 0;
		while (GameScreen.flagList.get(help) != 5) {
			help++;
		}
		while (help >= GameScreen.firstVisible + GameScreen.visibleCount) {
			int cursor = GameScreen.cursor;
			host.tap(GameScreen.bottomHitBox[0], GameScreen.bottomHitBox[1]);
			assertEquals(cursor + 1, GameScreen.cursor);
		}
		host.tapItem(help);
		host.runUntil("the help menu", () -> GameScreen.screen == 5, 1000);

		// The right soft key goes back; the left soft key confirms like select.
		host.press("BACK");
		host.runUntil("the main menu", () -> GameScreen.screen == 1, 1000);
		host.choose(6);
		host.runUntil("the about screen", () -> GameScreen.screen == 6, 1000);
		host.press("BACK");
		host.runUntil("the main menu", () -> GameScreen.screen == 1, 1000);
		while (GameScreen.flagList.get(GameScreen.cursor) != 3) {
			host.press("DPAD_DOWN");
		}
		host.press("MENU");
		host.runUntil("the options", () -> GameScreen.screen == 3, 1000);
		host.screenshot("navigation-options");
	}
}
