/*
 * Replays a steps file through the host, one command a line, with each word mapped to a Host call.
 * After every recognised step, it prints and removes every intent the activity started. It stops
 * as soon as the activity is finishing. The Bluetooth shadows are installed on the proxy's adapter
 * before the first step.
 */
package unnamed;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import bluetooth.BluetoothLink;
import bluetooth.LinkedSocket;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the game in its host and replays the steps file named by -Dsteps, one
 * step a line: tap x y, down x y, up x y, press KEY, release KEY, key KEY, wait ms, pause, resume,
 * shot name. Prints every intent that leaves the app and the activity finishing. The Bluetooth
 * stand-in takes its settings from -Dbt.side and -Dbt.port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothLink.class, LinkedSocket.class})
public class Play {
	@Test
	public void play() throws Exception {
		Host host = new Host();
		BluetoothLink.install(c2ma.android.J2MEProxy.bluetoothAdapter);
		// Without -Dsteps, steps/start.txt is read.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("steps", "steps/start.txt")))) {
			// A blank line splits into a single empty word, which no case matches.
			String[] step = line.trim().split("\\s+");
			switch (step[0]) {
				case "tap": host.tap(Integer.parseInt(step[1]), Integer.parseInt(step[2])); break;
				case "down": host.touch(MotionEvent.ACTION_DOWN, Integer.parseInt(step[1]), Integer.parseInt(step[2])); break;
				case "up": host.touch(MotionEvent.ACTION_UP, Integer.parseInt(step[1]), Integer.parseInt(step[2])); break;
				case "press": host.key(KeyEvent.ACTION_DOWN, step[1]); break;
				case "release": host.key(KeyEvent.ACTION_UP, step[1]); break;
				case "key": host.press(step[1]); break;
				case "wait": host.run(Long.parseLong(step[1])); break;
				case "pause": host.pause(); break;
				case "resume": host.resume(); break;
				case "shot": System.out.println("screenshot " + host.screenshot(step[1])); break;
				// Unknown or empty lines skip the intent and finish checks as well.
				default: continue;
			}
			// Drains all the intents started since the last step, not only the first.
			for (Intent intent; (intent = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
				System.out.println("intent " + intent.getAction() + " " + intent.getData());
			}
			// Stops here, so any steps left in the file are not run.
			if (host.activity.isFinishing()) {
				System.out.println("activity finishing");
				return;
			}
		}
	}
}
