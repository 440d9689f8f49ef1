/*
 * Abstract midlet base that J2MEProxy instantiates by class name and drives through pause, resume
 * and destroy.
 */
package c2ma.android;

/**
 * The MIDlet base of the J2ME-on-Android layer: the activity drives a midlet only through these
 * lifecycle calls.
 */
public abstract class b {
	protected b() {
	}

	public abstract void pauseApp();

	public abstract void resumeApp();

	public abstract void destroy();
}
