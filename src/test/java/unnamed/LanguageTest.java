/*
 * Checks the language choice through the running host, then checks initBabble's result when a
 * locale has no texts. GameScreen.lineList holds each menu line as UTF-8 bytes, so lines are
 * decoded before they are compared.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** With two languages in C2M-LangList the language menu is offered; French is then used. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
	@Test
	public void choosingFrenchShowsFrenchMenus() throws Exception {
		Host host = new Host();
		host.runUntil("the language menu", () -> GameScreen.screen == 40, 5000);
		assertEquals(2, GameScreen.itemCount);
		assertEquals("english", new String(GameScreen.lineList.get(0), "UTF-8"));
		assertEquals("français", new String(GameScreen.lineList.get(1), "UTF-8"));
		host.press("DPAD_DOWN");
		// Moving the cursor alone already switches langIdx, before select is pressed.
		assertEquals(1, GameCore.langIdx);
		host.press("DPAD_CENTER");
		host.runUntil("the sound question", () -> TrumpsGame.state == 4 && GameScreen.screen == 21, 20000);
		host.press("MENU");
		host.runUntil("the main menu", () -> GameScreen.screen == 1, 2000);
		assertEquals("classique", new String(GameScreen.lineList.get(0), "UTF-8"));
		assertEquals("Vitesse", TrackPack.getAlbum(0));
		// The more-games address follows the chosen locale.
		assertEquals("http://localhost:8080/more-games/fr-FR", AppSettings.url);
		host.screenshot("language-french-menu");
	}

	@Test
	public void aLanguageWithoutItsTextsLeavesTheWordsEmpty() {
		c2ma.android.J2MEProxy.context = RuntimeEnvironment.getApplication();
		// Cleared first so that no texts loaded by an earlier test can answer.
		GameCore.babbleData = null;
		GameCore.initBabble("/language", "de-DE", -1);
		assertNull(GameCore.getWordById(3));
	}
}
