/*
 * Chooses menu entry 102 on the default Robolectric adapter and waits for TrumpsGame.state 6. It
 * expects a deck state of -1, the value a failed connection leaves, and then checks that BACK
 * returns to state 4.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** With Bluetooth switched off, waiting for a player shows the error screen and leads back. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothOffTest {
	@Test
	public void bluetoothOffShowsTheErrorScreen() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.choose(102);
		host.runUntil("the error screen", () -> TrumpsGame.state == 6, 2000);
		assertEquals(-1, TrumpsGame.deck.getState());
		host.run(200);
		host.screenshot("bluetooth-off");
		host.press("BACK");
		host.runUntil("the menu", () -> TrumpsGame.state == 4, 1000);
	}
}
