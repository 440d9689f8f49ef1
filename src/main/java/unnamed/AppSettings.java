/*
 * Reads MIDlet application properties into static flags and strings that the game reads later.
 * getString turns a missing property or an exception into an empty string. loadAppProperties2 sets
 * the name and version, then sets the buy-menu and exit flags from C2M-BuySetup, and demo mode
 * then overrides those flags. mimeForType reads the per-locale URL and label, and an empty URL
 * switches the menu and exit off again.
 */
package unnamed;

import c2ma.android.J2MEProxy;

public class AppSettings extends GameCore {

    static boolean isDemo = true;
    static String demoMode;
    static String label;
    static boolean menuShown, menuEnabled = true, exitShown;

    static boolean initialized = false;
    static boolean paused = false;

    public static boolean debug = false;

    public final static boolean strictMode = false;

    static boolean trackInput = false;

    static boolean showInfo = true;

    static String readUnicodeProperty (String name) {
        String s = getString (name);
        if (s != null && s.length() > 0) {
            if (s.indexOf ("\\u") >= 0) {
                StringBuffer sb = new StringBuffer (s);
                char[] unicode = new char[4];
                int i = 0;
                do {
                    // replace each backslash-u escape with the character it stands for
                    if (sb.charAt (i) == '\\' && sb.charAt (i + 1) == 'u') {
                        sb.getChars (i + 2, i + 6, unicode, 0);
                        sb.setCharAt (i, (char) Integer.parseInt (new String (unicode), 16));
                        sb.delete (i + 1, i + 6);
                    }
                    i++;
                } while (i < sb.length());
                s = sb.toString();
            }
            if (s.length() > 16) {
                s = s.substring (0, 16);
            }
        }
        else {
            s = null;
        }
        return s;
    }

    static String url;

    static String appName;
    static String appVersion;
    static String vendor;

    static void test() {
    }

    /**
     * Never returns null, so callers can call length() or toLowerCase() on the result directly.
     */
    static String getString (String name) {
        String value;
        try {

        value = BoxALMidlet.instance.getAppProperty (name);
        if (value == null) {
            value = "";
        }

        }
        catch (Exception e) {
        logMessage (6, "loadAppProperties()" + e);
        value = "";
        }
        return value;
    }

    static void mimeForType (int type) {
        url = getString ("C2M-URL-" + localeCodes[type]);
        // An empty URL turns off the menu and exit entries even if C2M-BuySetup asked for them.
        if (url.length() == 0) {
            menuShown = menuEnabled = exitShown = false;
        }

        label = readUnicodeProperty ("C2M-Label-" + localeCodes[type]);
        // default, if not set in the jad
        if (label == null) {
            label = getText (isDemo ? 22 : 21);
        }
    }

    static void loadAppProperties2() {
        vendor = getString ("MIDlet-Vendor");
        appName = getString ("MIDlet-Name");
        appVersion = "v" + getString ("MIDlet-Version");

        TrumpsGame.startupDelay = detectLanguage();

        String s = getString ("C2M-BuySetup").toLowerCase();
        int menuPos = s.indexOf ("menu");
        if (menuPos != -1) {
            menuShown = true;
            menuEnabled = true;
        }
        else {
            menuShown = false;
            menuEnabled = false;
        }
        exitShown = s.indexOf ("exit") != -1;

        demoMode = getString ("C2M-Demo");
        // Only a trimmed C2M-Demo value whose hash equals this constant turns demo mode off; while
        // demo stays on, the buy menu is hidden and exit is shown.
        if ((demoMode.trim().hashCode() == -66231968)) {
            isDemo = false;
        }
        if (isDemo) {
            menuShown = false;
            exitShown = true;
        }

        String platform = J2MEProxy.getProperty ("microedition.platform").toUpperCase();
        System.out.println ("platform = " + platform);
        if (platform != null && platform.indexOf ("JAVASDK") >= 0) {
            BoxALMidlet.platformId = 56;
        }
    }

}
