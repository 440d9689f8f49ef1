/*
 * Hosts the midlet in an Android activity and serves it static state. onCreate publishes the
 * activity through the static fields, then builds the midlet once per process from app.properties.
 * The resume, pause and destroy callbacks pass on to that midlet and show or hide the current
 * view, which reaches the canvas as showNotify or hideNotify. Resources, properties and the ready
 * flag are static, so midlet code reads them without an activity reference, but only after
 * onCreate has set context.
 */
package c2ma.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

/**
 * The activity that hosts a J2ME midlet. It creates the midlet named by the MIDlet-1 attribute of
 * /app.properties once per process, shows the midlet's canvas view, passes the activity
 * lifecycle on, and serves the J2ME statics the midlet uses: JAR resources from assets, app and
 * system properties, and the Bluetooth adapter.
 */
public class J2MEProxy extends Activity {
	public static J2MEProxy instance;
	public static Activity E;
	public static Activity activity;
	public static Context context;
	public static BluetoothAdapter bluetoothAdapter;
	public static boolean fullScreenMode = true;
	/** Set once quit has run. */
	public static boolean D;
	/** Set when the host tears the activity down, so quit only finishes it. */
	public static boolean A;

	/**
	 * Static so it outlives a recreated activity, such as after rotation; onCreate builds it only
	 * while it is null.
	 */
	private static b midlet;
	private static Properties properties;
	private static boolean ready;
	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		E = this;
		activity = this;
		// context must be set before D runs below, because D loads app.properties through E, which
		// opens assets with it.
		context = this;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ready = true;
		if (midlet == null) {
			try {
				// MIDlet-1 is "name, icon, class", so for "Game, /i.png, pkg.Main" the third field
				// trims to pkg.Main. A missing entry or class ends in the RuntimeException below.
				String[] midlet1 = D("property.MIDlet-1").split(",");
				midlet = (b) Class.forName(midlet1[2].trim()).newInstance();
			} catch (Exception e) {
				throw new RuntimeException("cannot create the midlet", e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ready = true;
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		midlet.resumeApp();
	}

	@Override
	protected void onPause() {
		ready = false;
		// Hiding the view is what fires the canvas's hideNotify; view stays null until showView
		// has run, so earlier calls skip it.
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
		midlet.pauseApp();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		A = true;
		midlet.destroy();
		super.onDestroy();
	}

	/**
	 * Makes the view the content of the activity on the UI thread. A view that is already shown
	 * is left as it is.
	 */
	public void showView(final View v) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (view != v) {
					view = v;
					setContentView(v);
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					// Focus lets the view receive key events through its onKeyDown and onKeyUp.
					v.requestFocus();
				}
			}
		});
	}

	/**
	 * An entry of /app.properties, or null.
	 */
	public static String D(String key) {
		// Loaded once. If loading fails, the empty Properties is kept, so every later key gives
		// null and nothing is retried. A missing file makes E return null and load throw, and that
		// exception is printed here.
		if (properties == null) {
			properties = new Properties();
			try {
				properties.load(E("/app.properties"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return properties.getProperty(key);
	}

	/**
	 * The J2ME system properties: the platform name and the locale in "en-GB" form.
	 */
	public static String getProperty(String key) {
		if (key.equals("microedition.platform")) {
			return "Android";
		}
		if (key.equals("microedition.locale")) {
			Locale locale = Locale.getDefault();
			// Locale en_GB gives "en-GB"; a locale with no country, such as fr, gives just "fr".
			return locale.getCountry().length() == 0 ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
		}
		return null;
	}

	/**
	 * Opens the JAR resource "/name" from assets/name, or returns null when there is none. The
	 * stream holds the whole resource, so one read fills any buffer it can.
	 */
	public static InputStream E(String path) {
		try {
			// substring(1) drops the leading slash, so "/app.properties" opens the asset
			// app.properties; path must start with '/'.
			return new ByteArrayInputStream(readBytes(context.getAssets().open(path.substring(1)), 8192));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads the stream to its end and closes it; a null stream gives null.
	 */
	public static byte[] readBytes(InputStream in, int bufSize) {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// bufSize must be positive: with 0, each read returns 0 and the loop never ends. On an
		// IOException the bytes read so far are returned.
		byte[] buffer = new byte[bufSize];
		try {
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	public static int hash(byte[] data) {
		// Content-based: equal arrays hash equal, and null gives 0.
		return Arrays.hashCode(data);
	}

	public static void keepAlive() {
		Thread.yield();
	}

	/**
	 * The layer keeps no key state of its own: views pass keys straight to the canvas.
	 */
	public static void clearKeys() {
	}

	/**
	 * True while the activity is in front.
	 */
	public static boolean isReady() {
		// Set in onCreate and onResume, cleared in onPause.
		return ready;
	}
}
