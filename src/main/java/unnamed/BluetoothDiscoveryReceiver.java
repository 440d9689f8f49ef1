/*
 * Collects the devices reported by Bluetooth discovery broadcasts into three lists held by a
 * BluetoothComms, and skips any device whose address is already recorded. The three lists are
 * always appended together, so one index gives a device's object, address and name.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
	final BluetoothComms scanner;

	BluetoothDiscoveryReceiver(BluetoothComms comms) {
		super();
		scanner = comms;
	}

	@Override public void onReceive(Context context, Intent intent) {
		if ("android.bluetooth.device.action.FOUND".equals(intent.getAction())) {
			BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			String name = device.getName();
			String addr = device.getAddress();
			boolean found = false;
			// Linear scan over every recorded address. It keeps going after a match, which is
			// harmless because found only ever turns true.
			for (int idx = 0; idx < scanner.deviceAddresses.size(); ++idx) {
				if (((String) scanner.deviceAddresses.elementAt(idx)).equals(addr)) {
					found = true;
				}
			}
			if (!found) {
				// Appending to all three lists in the same step keeps their indexes aligned.
				scanner.discoveredDevices.add(device);
				scanner.deviceAddresses.add(addr);
				scanner.deviceNames.add(name);
			}
		}
	}
}
