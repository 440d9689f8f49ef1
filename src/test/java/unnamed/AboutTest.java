/*
 * Host drives the game to its main menu and picks entry 6, then the test waits for
 * GameScreen.screen to become 6. It decodes every line of GameScreen.lineList, checks for the name
 * and the demo version text, and saves a screenshot.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** About shows the MIDlet-Name and, for the demo, "Demo" with the MIDlet-Version. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void aboutShowsNameAndDemoVersion() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.choose(6);
		host.runUntil("the about screen", () -> GameScreen.screen == 6, 1000);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < GameScreen.lineList.size(); i++) {
			// Lines are held as UTF-8 bytes, the encoding TextRenderer uses.
			lines.add(new String(GameScreen.lineList.get(i), "UTF-8"));
		}
		assertTrue(lines.toString(), lines.contains("Trumps"));
		assertTrue(lines.toString(), lines.contains("Demo v1.0.0"));
		host.screenshot("about");
	}
}
