/*
 * Unlike Android's adapter, which uses the radio, this shadow joins two game runs through a
 * loopback TCP port, and the joining side sees one bonded device at a fixed address.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for a phone's Bluetooth radio, for the game running under Robolectric: it switches the
 * adapter on and links the RFCOMM sockets of two starts of the game on this machine through a TCP
 * port on the loopback address, so the bytes each game writes reach the other unchanged.
 * Settings (system properties): bt.side = wait (listens, the default) or join (sees the other
 * start as a paired device and connects to it), bt.port = the TCP port (47100).
 */
@Implements(BluetoothAdapter.class)
public class BluetoothLink extends ShadowBluetoothAdapter {
	static final String OTHER_ADDRESS = "02:00:00:00:00:01";

	static boolean joining() {
		return System.getProperty("bt.side", "wait").equals("join");
	}

	static int port() {
		return Integer.getInteger("bt.port", 47100);
	}

	/** Switches the adapter on; on the joining side the other start becomes a paired device. */
	public static void install(BluetoothAdapter adapter) {
		BluetoothLink radio = Shadow.extract(adapter);
		radio.setEnabled(true);
		if (joining()) {
			BluetoothDevice other = adapter.getRemoteDevice(OTHER_ADDRESS);
			ShadowBluetoothDevice device = Shadow.extract(other);
			device.setName("Trumps on port " + port());
			device.setBondState(BluetoothDevice.BOND_BONDED);
			radio.setBondedDevices(Collections.singleton(other));
		}
	}

	/** The waiting side: the first TCP connection on the port is the other phone connecting. */
	@Implementation
	protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
		final BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
		final ServerSocket listener = new ServerSocket(port(), 1, InetAddress.getLoopbackAddress());
		System.out.println("bluetooth: waiting on port " + port());
		new Thread(() -> {
			try {
				// Only one connection is accepted before the listener closes, so any later join is
				// refused.
				Socket tcp = listener.accept();
				listener.close();
				ShadowBluetoothServerSocket shadow = Shadow.extract(server);
				link(tcp, shadow.deviceConnected(getRemoteDevice(OTHER_ADDRESS)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}, "bluetooth-listen").start();
		return server;
	}

	/** Copies the TCP stream into the socket the game reads, and what the game writes to TCP. */
	static void link(Socket tcp, BluetoothSocket socket) throws IOException {
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		pump(tcp.getInputStream(), shadow.getInputStreamFeeder());
		pump(shadow.getOutputStreamSink(), tcp.getOutputStream());
		System.out.println("bluetooth: linked");
	}

	public static void pump(final InputStream in, final OutputStream out) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					out.flush();
				}
			} catch (IOException e) {
				System.out.println("bluetooth: link closed, " + e.getMessage());
			}
		}, "bluetooth-pump");
		thread.setDaemon(true);
		thread.start();
	}
}
