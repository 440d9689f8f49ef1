/*
 * Opens the demo's exit screen from the main menu and presses the left soft key, which must finish
 * the activity and start a view intent for the more-games page of the chosen locale.
 */
package unnamed;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The demo's exit screen offers the full game on its left soft key, which opens the URL. */
@RunWith(RobolectricTestRunner.class)
public class ExitScreenBuyTest {
	@Test
	public void exitScreenBuyKeyOpensTheUrl() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.choose(57);
		host.runUntil("the exit screen", () -> TrumpsGame.state == 1, 1000);
		// MENU is the left soft key in these tests.
		host.press("MENU");
		host.runUntil("the activity to finish", () -> host.activity.isFinishing(), 3000);
		// The intent is read from the shadow activity, since nothing under Robolectric actually
		// opens it.
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost:8080/more-games/en-GB", intent.getDataString());
	}
}
