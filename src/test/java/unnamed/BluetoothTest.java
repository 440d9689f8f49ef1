/*
 * Runs the game as two processes. A child JVM runs unnamed.Play on the waiting side while this one
 * joins, and the two reach each other through the shadowed adapter on a shared local port. The
 * test lists the paired phones, taps the other process's row and checks the chosen device. It then
 * plays until the opponent's choice changes the trick result or the game ends; the child is
 * destroyed in finally.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import bluetooth.BluetoothLink;
import bluetooth.LinkedSocket;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Two games linked through the Bluetooth stand-in. A second start of the game (the start
 * command with steps/bluetooth-wait.txt) waits for an opponent; this one lists the paired phones,
 * connects, the packs are compared, and a game is played with the rules on this side until the
 * other phone has taken a turn or the game is over. Only the
 * full version's menu offers the joining side, so the test begins behind the demo check, with
 * what that menu entry does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothLink.class, LinkedSocket.class})
public class BluetoothTest {
	@Test
	public void twoPlayersOverBluetooth() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, which is closed again so the child can
		// use it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Surefire puts the test class path in its own property; outside Surefire, java.class.path
		// is used.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process waiting = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classPath, "-Drobolectric.usePreinstrumentedJars=false", "-Dsteps=steps/bluetooth-wait.txt",
				"-Dbt.side=wait", "-Dbt.port=" + port, "org.junit.runner.JUnitCore", "unnamed.Play")
				.redirectErrorStream(true).redirectOutput(new File("target/bluetooth-wait.log")).start();
		try {
			// The same side and port settings the child gets as -D flags, set before this side's
			// Host is built.
			System.setProperty("bt.side", "join");
			System.setProperty("bt.port", String.valueOf(port));
			Host host = new Host();
			BluetoothAdapter adapter = c2ma.android.J2MEProxy.bluetoothAdapter;
			BluetoothLink.install(adapter);
			// One more paired phone, which is not running the game.
			BluetoothDevice another = adapter.getRemoteDevice("02:00:00:00:00:04");
			((ShadowBluetoothDevice) Shadow.extract(another)).setName("Another phone");
			// Adds a paired phone that runs no game, so the list must show two names and the tap
			// must pick the right one.
			Set<BluetoothDevice> phones = new HashSet<>(adapter.getBondedDevices());
			phones.add(another);
			((BluetoothLink) Shadow.extract(adapter)).setBondedDevices(phones);
			host.toMainMenu();
			// What the full version's Classic entry does: the version, then the opponent menu.
			Engine.version = 1;
			GameScreen.changeScreen(8);
			host.run(100);
			host.choose(101);
			host.runUntil("the list of phones", () -> TrumpsGame.state == 7
					&& TrumpsGame.deck.getDeviceNames().length == 2, 15000);
			host.screenshot("bluetooth-phones");
			assertTrue("the search for more phones is on", adapter.isDiscovering());
			// A tap on the other start's row connects that phone, even while the other row is
			// highlighted.
			int row = TrumpsGame.deck.deviceAddresses.indexOf("02:00:00:00:00:01");
			// If the target row is highlighted, the highlight is moved off it, so the tap alone
			// selects it.
			if (row == TrumpsGame.selectedCard) {
				host.press("DPAD_DOWN");
			}
			// Rows start a third of the way down the screen and are two sprite heights apart: with
			// screenHeight 480, sprite height 20 and row 1, y = 160 + 40 = 200.
			host.tap(TrumpsGame.centerX, TrumpsGame.screenHeight / 3 + GameTables.sprites[2].getHeight() * 2 * row);
			Field remote = BluetoothComms.class.getDeclaredField("remoteDevice");
			remote.setAccessible(true);
			// Reads the private remoteDevice by reflection to check that the tapped row's phone
			// was chosen.
			assertEquals(TrumpsGame.deck.deviceAddresses.elementAt(row), ((BluetoothDevice) remote.get(TrumpsGame.deck)).getAddress());
			host.runUntil("the linked game", () -> TrumpsGame.state == 9, 90000);
			assertFalse("the packs matched, none was sent", TrumpsGame.fullscreen);
			assertTrue(TrumpsGame.menuRight instanceof RemoteClient);
			assertTrue(TrumpsGame.cache instanceof CardGame);
			host.fastFrames();
			// Play until the other phone has chosen a category on its turn, or the game is over.
			byte[][] before = new byte[1][];
			host.runUntil("the other phone's choice or the end", () -> {
				host.press("DPAD_CENTER");
				// Six cards in all across both hands and the pile, checked on every step of play.
				assertEquals(6, Host.count(TrackPack.hands[0]) + Host.count(TrackPack.hands[1]) + Host.count(TrackPack.pile));
				// The trick result is snapshotted once the left menu first has two entries; a
				// later change means the other phone has chosen.
				if (before[0] == null && ((MenuScreen) TrumpsGame.menuLeft).size == 2) {
					before[0] = TrackPack.trickResult.clone();
				}
				return before[0] != null && !java.util.Arrays.equals(before[0], TrackPack.trickResult)
						|| TrumpsGame.state == 12;
			}, 150000);
			// A negative deck state would mean the link failed during play.
			assertTrue(TrumpsGame.deck.getState() >= 0);
		} finally {
			waiting.destroy();
		}
	}
}
