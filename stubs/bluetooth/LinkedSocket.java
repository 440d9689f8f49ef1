/*
 * Unlike Android's socket, connect on the joining side opens loopback TCP, retrying every 200 ms
 * for a minute.
 */
package bluetooth;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Stand-in for an RFCOMM socket of the joining side (see BluetoothLink): connecting opens the TCP
 * port of the waiting start, retrying for up to a minute while that start gets ready.
 */
@Implements(BluetoothSocket.class)
public class LinkedSocket extends ShadowBluetoothSocket {
	@RealObject
	BluetoothSocket realSocket;
	private boolean linked;

	@Implementation
	protected void connect() throws IOException {
		super.connect();
		if (!BluetoothLink.joining() || linked) {
			return;
		}
		for (long end = System.currentTimeMillis() + 60000; ; ) {
			try {
				BluetoothLink.link(new Socket(InetAddress.getLoopbackAddress(), BluetoothLink.port()), realSocket);
				linked = true;
				return;
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException interrupted) {
					throw new IOException(interrupted);
				}
			}
		}
	}
}
