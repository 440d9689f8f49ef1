/*
 * Keeps one DisplayManager per midlet in a static map and shows each screen's view through
 * J2MEProxy when it is set. postTask runs a runnable on a new thread, but only when the current
 * display is a KeyInputHandler and after its waitUntilReady returns.
 */
package unnamed;

import android.view.View;

import c2ma.android.J2MEProxy;

import java.util.HashMap;
import java.util.Map;

public class DisplayManager {
	private ScreenBase display;
	private Runnable pending;

	Runnable task;

	private static Map instances = new HashMap();

	public static DisplayManager getInstance(MidletBase midlet) {
		DisplayManager instance = (DisplayManager) instances.get(midlet);
		if (instance == null) {
			instance = new DisplayManager(midlet);
			instances.put(midlet, instance);
		}
		return instance;
	}

	public ScreenBase getDisplay() {
		return display;
	}

	public void postTask(Runnable runnable) {
		try {

			if (display != null && display instanceof KeyInputHandler) {
				KeyInputHandler kceDisplay = (KeyInputHandler) display;

				kceDisplay.waitUntilReady();

				// Must be set before the thread starts, because ThreadRunner reads the runnable
				// from this field.
				this.task = runnable;
				this.pending = new ThreadRunner(this);
				new Thread(pending).start();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void setDisplay(ScreenBase display) {
		View view = display.getView();
		J2MEProxy.instance.showView(view);

		this.display = display;
	}

	public DisplayManager(MidletBase midlet) {
	}
}
