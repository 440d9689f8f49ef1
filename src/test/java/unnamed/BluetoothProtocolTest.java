/*
 * Runs the real BluetoothComms code at both ends inside one JVM. link builds two Robolectric
 * Bluetooth sockets and pumps each one's output into the other's input, and connected puts each
 * end into state 65 as if it had just connected. Each test then runs the comms on threads until
 * both reach state 4, or steps them by hand with runFrame. until polls a condition, and set
 * reaches private fields by reflection.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import bluetooth.BluetoothLink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The two-phone protocol between two BluetoothComms over linked sockets: packets in acknowledged
 * chunks, the pack comparison and the pack transfer, and the game packets of RemoteClient and
 * RemoteServerConnection.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothProtocolTest {
	BluetoothComms waiting;
	BluetoothComms joining;

	void link() throws Exception {
		// Set before anything else runs, since J2MEProxy reads assets through this context.
		c2ma.android.J2MEProxy.context = RuntimeEnvironment.getApplication();
		TrackPack.loadFromStream();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothServerSocket server = Shadow.extract(adapter.listenUsingRfcommWithServiceRecord("test", UUID.randomUUID()));
		BluetoothSocket a = server.deviceConnected(adapter.getRemoteDevice("02:00:00:00:00:02"));
		BluetoothSocket b = server.deviceConnected(adapter.getRemoteDevice("02:00:00:00:00:03"));
		ShadowBluetoothSocket shadowA = Shadow.extract(a);
		ShadowBluetoothSocket shadowB = Shadow.extract(b);
		// Crossed pumps: what a writes reaches b's input and the reverse, giving a two-way link.
		BluetoothLink.pump(shadowA.getOutputStreamSink(), shadowB.getInputStreamFeeder());
		BluetoothLink.pump(shadowB.getOutputStreamSink(), shadowA.getInputStreamFeeder());
		waiting = connected(a, true);
		joining = connected(b, false);
	}

	/** A BluetoothComms just connected, as state 2 (waiting) or 68 (joining) leave it. */
	static BluetoothComms connected(BluetoothSocket socket, boolean waiting) throws Exception {
		BluetoothComms comms = new BluetoothComms();
		comms.socket = socket;
		comms.connectedAsServer = waiting;
		set(comms, "state", (byte) 65);
		return comms;
	}

	/**
	 * Field.set unboxes but never narrows, so a byte field such as state needs a (byte) value; an
	 * int would throw IllegalArgumentException.
	 */
	static void set(BluetoothComms comms, String name, Object value) throws Exception {
		Field field = BluetoothComms.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(comms, value);
	}

	static void until(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 60 s and fails with the awaited step named.
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
		}
	}

	@Test
	public void matchingPacksAreNotSentAndGamePacketsCrossOver() throws Exception {
		link();
		// Each comms is a Runnable that carries its end of the handshake on its own thread.
		new Thread(waiting).start();
		new Thread(joining).start();
		until("both ends ready", () -> waiting.getState() == 4 && joining.getState() == 4);
		// fullscreen stays false and the joining end's progress stays -1 when the pack ids match
		// and nothing is transferred.
		assertFalse(TrumpsGame.fullscreen);
		assertEquals(-1, joining.getProgress());

		// The joining end's RemoteClient sends the board's news; the waiting end hands it on.
		ActorState[] received = new ActorState[1];
		byte[][] data = new byte[2][];
		ActorState handler = new ActorState() {
			@Override
			public void onFrame(int mode, byte[] result, byte[] hand) {
				received[0] = this;
				limit = mode;
				// The clones keep what arrived even if the passed arrays are written again later.
				data[0] = result.clone();
				data[1] = hand.clone();
			}
		};
		RemoteServerConnection terminal = new RemoteServerConnection(waiting, handler);
		terminal.isActive();
		RemoteClient remote = new RemoteClient(joining);
		byte[] result = {1, 2, 3, 4, 0, 0, 3, 0, 0, 0, 127};
		byte[] hand = new byte[31];
		Arrays.fill(hand, (byte) 127);
		hand[0] = 9;
		remote.onFrame(21, result, hand);
		// The waiting end passes queued packets to the handler when notifyIndex is called, so each
		// poll calls it.
		until("the news on the waiting end", () -> {
			terminal.notifyIndex(0);
			return received[0] != null;
		});
		assertEquals(21, handler.limit);
		assertArrayEquals(result, data[0]);
		assertArrayEquals(hand, data[1]);

		// A packet whose sizes do not fit is dropped.
		received[0] = null;
		until("the waiting end to be free", () -> waiting.getState() == 4);
		// Queued straight into packetQueue, bypassing the link, once the end is back in state 4;
		// the next notifyIndex must then drop it without calling the handler.
		waiting.packetQueue.addElement(new byte[] {5, 20, 1, 0});
		terminal.notifyIndex(0);
		assertEquals(null, received[0]);

		// A move made on the waiting end reaches the joining end's board.
		byte[][] moves = new byte[1][];
		// The joining end's board is replaced to capture the move that remote.onEvent delivers.
		remote.board = new TrackPack() {
			@Override
			public void setData(byte[] move) {
				moves[0] = move;
			}
		};
		handler.board.setData(new byte[] {1, 3, 0, 0});
		until("the move on the joining end", () -> {
			remote.onEvent(0);
			return moves[0] != null;
		});
		assertArrayEquals(new byte[] {1, 3, 0, 0}, moves[0]);
		waiting.shutdown();
		joining.shutdown();
	}

	@Test
	public void anotherPackIsSentInChunks() throws Exception {
		link();
		// Title 7 is read before the transfer, so the received pack can be shown to carry the same
		// content.
		String name = TrackPack.getTitle(7);
		// The waiting end announces a pack with another id.
		waiting.runFrame();
		// Changed after runFrame has filled pendingPacket and before the thread starts, so the
		// altered announcement is what goes out.
		waiting.pendingPacket[4]++;
		new Thread(waiting).start();
		new Thread(joining).start();
		until("the pack to arrive", () -> waiting.getState() == 4 && joining.getState() == 4);
		assertTrue("the pictures now come from the received pack", TrumpsGame.fullscreen);
		// 256 after a complete transfer, against -1 in the matching test; the received pack then
		// has 30 entries.
		assertEquals(256, joining.getProgress());
		assertEquals(30, TrackPack.getSize());
		assertEquals(name, TrackPack.getTitle(7));
		waiting.shutdown();
		joining.shutdown();
	}

	@Test
	public void aFailedConnectionIsReported() throws Exception {
		// A null socket makes runFrame fail, leaving state -1.
		BluetoothComms comms = connected(null, true);
		comms.runFrame();
		assertEquals(-1, comms.getState());
	}

	@Test
	public void aChunkThatArrivesInPiecesIsReadWhole() throws Exception {
		// The packet header (sequence 0x500001, length 2, packet length 3), then one chunk of three.
		byte[] frames = {0x50, 0, 1, 2, 3, 0, 0x50, 0, 2, 3, 7, 8, 9};
		BluetoothComms comms = connected(null, false);
		set(comms, "inStream", new ByteArrayInputStream(frames) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 2));
			}
		});
		set(comms, "outStream", new ByteArrayOutputStream());
		set(comms, "state", (byte) 4);
		// outStream collects whatever the comms writes back, and state 4 makes runFrame read
		// packets. A daemon thread with a 10 s join keeps a stalled read from hanging the test
		// run.
		Thread reader = new Thread(comms::runFrame);
		reader.setDaemon(true);
		reader.start();
		reader.join(10000);
		assertEquals(1, comms.packetQueue.size());
		assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) comms.packetQueue.elementAt(0));
	}
}
