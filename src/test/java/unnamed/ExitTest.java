/*
 * Opens the exit screen from the main menu and presses the right soft key, which must finish the
 * activity without starting any other.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Exit shows the exit screen, and its exit soft key finishes the activity. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
	@Test
	public void exitShowsTheExitScreenThenFinishes() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.choose(57);
		host.runUntil("the exit screen", () -> TrumpsGame.state == 1, 1000);
		// The soft key labels shown on the exit screen.
		assertEquals(5, TrumpsGame.leftKey);
		assertEquals(2, TrumpsGame.rightKey);
		host.screenshot("exit-screen");
		// BACK is the right soft key.
		host.press("BACK");
		host.runUntil("the activity to finish", () -> host.activity.isFinishing(), 3000);
		// Unlike the left soft key, this one opens no page.
		assertNull(shadowOf(host.activity).getNextStartedActivity());
	}
}
