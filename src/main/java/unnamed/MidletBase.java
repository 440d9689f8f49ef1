/*
 * Maps J2ME-style app calls onto an Android activity base. Properties are looked up through
 * J2MEProxy.D under a "property." prefix, destroy runs onExit, quit ends the app, and URLs open
 * through a VIEW intent.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import c2ma.android.J2MEProxy;

public abstract class MidletBase extends c2ma.android.b {
	protected MidletBase() {
		super();
	}

	public final String getAppProperty(String key) {
		// A key "foo" is looked up as "property.foo", and the result is logged at verbose level.
		String value = J2MEProxy.D("property." + key);
		Log.v("MIDlet.getAppProperty()", key + ": " + value);
		return value;
	}

	/**
	 * Always passes unconditional=true, and exceptions from onExit are swallowed.
	 */
	public final void destroy() {
		try {
			System.out.println("onDestroy");
			this.onExit(true);
		}
		catch (Exception ignored) {
		}
	}

	protected abstract void onExit(boolean unconditional);

	public final void quit() {
		// The flag is set before anything else, so later calls return at once.
		if (!J2MEProxy.D) {
			J2MEProxy.D = true;
			if (J2MEProxy.E != null) {
				if (!J2MEProxy.A) {
					// Waits 200 ms, finishes E, waits 500 ms more and then exits the process. An
					// interrupt skips the remaining waits but the exit still happens.
					try {
						Thread.sleep(200);
						Thread.yield();
						J2MEProxy.E.finish();
						Thread.sleep(500);
						Thread.yield();
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.exit(0);
				}
				else {
					J2MEProxy.E.finish();
				}
			}
		}
	}

	/**
	 * Always returns true. Exceptions from parsing or starting the activity propagate to the
	 * caller.
	 */
	public final boolean openUrl(String url) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setData(Uri.parse(url));
		J2MEProxy.E.startActivity(intent);
		return true;
	}
}
