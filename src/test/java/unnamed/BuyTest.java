/*
 * Drives the demo to entry 24 and answers with the MENU key, which ScreenBase turns into code -6.
 * It then checks that the activity finishes after starting a VIEW intent that carries the game's
 * address.
 */
package unnamed;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The demo's menu entry for the full game opens C2M-URL-en-GB, then the game quits. */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {
	@Test
	public void buyEntryOpensTheUrl() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.choose(24);
		host.runUntil("the question", () -> GameScreen.screen == 24, 1000);
		host.press("MENU");
		host.runUntil("the activity to finish", () -> host.activity.isFinishing(), 3000);
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost:8080/more-games/en-GB", intent.getDataString());
	}
}
