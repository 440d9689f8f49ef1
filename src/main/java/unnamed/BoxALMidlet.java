/*
 * Starts the application. The constructor reads a config resource into a table keyed by the
 * leading integer of each line, copies the entries into many static flags and numbers, then sets
 * up the canvas and game screen and detects the device platform from a system property. Lookups go
 * through getConfigValue, which caches the last line it fetched and splits it on commas with
 * getToken; isConfigEnabled and getConfigInt then interpret single fields. The table exists only
 * while readConfigData2 runs readConfigFlags and is set to null afterwards, so later lookups
 * return defaults. The pause, resume and exit callbacks use the flags to decide whether to forward
 * events to the canvas and stop sound.
 */
package unnamed;

import c2ma.android.J2MEProxy;

import java.io.InputStream;
import java.util.Hashtable;

public class BoxALMidlet extends MidletBase {
    /**
     * Set by the constructor; onExit uses it to open the pending URL.
     */
    static BoxALMidlet instance = null;
    /**
     * Value of the microedition.platform property, searched by detectPlatform.
     */
    static String platform = "";
    /**
     * Stays 0 when no known name matches; otherwise detectPlatform sets a value from 1 to 9.
     */
    static int platformId = 0;
    /**
     * The line last fetched by getConfigValue, reused while cachedConfigKey still matches the
     * requested key.
     */
    static String currentConfigLine;
    static int keySpacing = 0;
    /**
     * Key of currentConfigLine, or -1 after a lookup of a missing key.
     */
    static int cachedConfigKey = -1;
    /**
     * Maps the leading integer of each config line to the whole line; it is non-null only while
     * readConfigData2 runs.
     */
    static Hashtable configTable;
    /**
     * Nineteen pairs of key codes read from config key 41; a half that fails to parse is
     * stored as -999.
     */
    public static int[][] customKeyCodes=new int[19][2];
    static TrumpsGame gameScreen;
    static boolean usePostedTask;
    static boolean fixedSleep;
    static int fixedSleepMs;
    static boolean safeMode;
    static boolean trackFrameTime;
    static int frameTimeout;
    static boolean skipPauseForward;
    static boolean forwardPauseResume;
    static boolean skipShowCheck;
    static boolean hasConfigSize;
    static int configWidth;
    static int configHeight;
    static boolean fixedScreen;
    static boolean useDefaultSize;
    static int screenMode;
    static boolean deferInit;
    static boolean useOffscreen;
    static boolean rebindDisplay;
    static boolean trackFocus;
    static boolean useCustomKeys;
    static boolean deferKeys;
    static boolean use_state_flags;
    static boolean localeEnabled;
    static boolean volumeSync;
    static int maxRepeats;
    static boolean reserveBottom;
    static int bottomInset;
    static boolean audioDecoderEnabled;
    static int configValue65a;
    static int configValue65b;
    static boolean backlightEnabled;
    static int playerRateCap;
    static int defaultVolume;
    static int minVolume;
    static int volumeRateCap;
    static boolean timedMusicLoop;
    static boolean configFlag74;
    static int configValue74;
    static boolean rewindOnLoad;
    static boolean play_sound_safe;
    static boolean rewindOnStop;
    static boolean volumeFallback;
    static boolean resumeBeforePlay;
    static boolean useDefaultDelay;
    static boolean pause_sound_safe;
    static boolean restartMusicOnResume;
    static int doubleTapWindow;
    static boolean prefLift;
    static boolean saveOnExit;
    static int exitMode;
    static boolean main_sound;
    static boolean playLoopedSounds;
    static boolean soundSupported;
    static boolean soundLimited;
    static boolean configFlag115;
    static String appStringKey;
    static boolean orientationCheck;
    static boolean exactWidthOnly;
    static boolean widerOnly;
    static boolean tallerOnly;
    static boolean configFlag206;
    static boolean preloadAll;
    static boolean debugDraw;
    static boolean spriteLayer;
    static boolean configFlag229;
    static int configValue229a;
    static int configValue229b;
    static boolean secondaryPoll;
    static boolean configFlag234;
    static boolean configFlag235;
    static boolean compactSidebar;
    static boolean configFlag236;
    static boolean stopSoundInPause;
    static boolean unusedFlag = false;
    static boolean spareFlag = false;
    /**
     * True before construction and again after onExit; pauseApp and resumeApp forward nothing
     * while it is set.
     */
    static boolean exited = true;

    /**
     * A failed config read does not stop construction: onExit(true) is called and setup carries on
     * with the default flag values.
     */
    public BoxALMidlet() {
        instance = this;
        exited = false;
        if (!loadConfig()) {
            System.out.println("Exit after readConfigData()");
            this.onExit(true );
        }
        BoxALCanvas.initCanDraw();
        // The game screen is made now unless useDefaultSize is set with screenMode 1, or
        // BoxALCanvas.canDraw is false.
        if ((!useDefaultSize || screenMode != 1) && BoxALCanvas.canDraw) {
            System.out.println("makeBoxALApplication in BoxALMidlet()");
            createGameScreen();
        }
        BoxALCanvas.createInstance();
        // detectPlatform uses BoxALCanvas.instance, so it must follow createInstance.
        platform = getSystemProperty("microedition.platform");
        detectPlatform();
    }

    /**
     * Returns the trimmed text after the index-th separator, up to the next one or the end. Index
     * 0 is the text before the first separator. Example: ("41,3:4,5", 1, ',') gives "3:4". Returns
     * null when there are fewer than index separators, or no string.
     */
    static String getToken(String string, int index, char separator) {
        int currentPosition = -1;
        String token = null;
        if (string == null) {
            return token;
        }
        // Each pass moves currentPosition to the next separator, so after index passes it sits on
        // the index-th one. With index 0 it stays -1, and the token starts at position 0.
        for (int i = 0; i < index; i++) {
            currentPosition++;
            currentPosition = string.indexOf(separator, currentPosition);
            if (currentPosition == -1) {
                return token;
            }
        }
        int nextPosition = string.indexOf(separator, currentPosition + 1);
        if (nextPosition == -1) {
            token = string.substring(currentPosition + 1).trim();
            return token;
        }
        token = string.substring(currentPosition + 1, nextPosition).trim();
        return token;
    }

    /**
     * A field counts as enabled when it is present and non-empty. With no table, or a missing key
     * or field, the result is true only for key 111. Field 0 is the key itself, so (k, 0) is true
     * whenever line k exists.
     */
    static boolean isConfigEnabled(int configKey, int subIndex) {
        boolean result = configKey == 111;
        if (configTable != null) {
            String configValue = getConfigValue(configKey, subIndex);
            if (configValue != null) {
                result = !configValue.equals("");
            }
        }
        return result;
    }

    /**
     * text is dereferenced directly, which is why detectPlatform replaces a null platform before
     * calling this.
     */
    static boolean containsIgnoreCase(String text, String keyword) {
        return text.toLowerCase().indexOf(keyword.toLowerCase()) >= 0;
    }

    static boolean loadConfig() {
        return readConfigData2();
    }

    static void createGameScreen() {
        gameScreen = new TrumpsGame();
        BoxALCanvas.gameCore = gameScreen;
    }

    /**
     * Returns -999 when there is no table, no key, no field, or an empty field; otherwise it
     * parses the field. Example: line "68,5,80" with subIndex 2 gives 80. A non-numeric field
     * throws NumberFormatException, which readConfigData2 treats as a failed load.
     */
    static int getConfigInt(int configKey, int subIndex) {
        int result = -999;
        if (configTable == null) {
            return result;
        }
        String configValue = getConfigValue(configKey, subIndex);
        if (configValue != null) {
            if (configValue.equals("")) {
                return result;
            }
            return Integer.valueOf(configValue).intValue();
        }
        return result;
    }

    /**
     * Caching the line means consecutive reads of one key's fields, as readConfigFlags makes them,
     * hit the table once. A missing key clears the cache and returns null.
     */
    static String getConfigValue(int configKey, int subIndex) {
        String result = null;
        if (configTable == null) {
            return result;
        }
        if (cachedConfigKey != configKey) {
            currentConfigLine = (String) configTable.get(new Integer(configKey));
            if (currentConfigLine == null) {
                cachedConfigKey = -1;
                return result;
            }
            cachedConfigKey = configKey;
        }
        result = getToken(currentConfigLine, subIndex, ',');
        return result;
    }

    /**
     * The checks run in order and the first match wins, so a name containing both "nokia" and
     * "j2me" gets 1. An unmatched name leaves platformId unchanged.
     */
    static void detectPlatform() {
        if (platform == null) {
            platform = "NULL";
        }
        if (containsIgnoreCase(platform, "nokia")) {
            platformId = 1;
        } else if (containsIgnoreCase(platform, "samsung")) {
            platformId = 2;
        } else if (containsIgnoreCase(platform, "motorola")) {
            platformId = 3;
        } else if (containsIgnoreCase(platform, "sharp")) {
            platformId = 4;
        } else if (containsIgnoreCase(platform, "ericsson")) {
            platformId = 5;
        } else if (containsIgnoreCase(platform, "j2me")) {
            platformId = 6;
        } else if (containsIgnoreCase(platform, "vs")) {
            platformId = 8;
        } else if (containsIgnoreCase(platform, "benq")) {
            platformId = 7;
        } else if (containsIgnoreCase(platform, "sagem")) {
            platformId = 9;
        }

        // Requires BoxALCanvas.instance to exist; the layout found here is applied to the keys at
        // once.
        BoxALCanvas.detectedLayout = BoxALCanvas.instance.detectLayout();
        BoxALCanvas.applyKeyLayout();
    }

    /**
     * readConfigData2 calls this while the table is filled. Without a table, every flag takes its
     * default (false, except key 111) and every number becomes -999.
     */
    static void readConfigFlags() {
        usePostedTask = isConfigEnabled(1, 0);
        fixedSleep = isConfigEnabled(2, 0);
        fixedSleepMs = getConfigInt(2, 1);
        safeMode = isConfigEnabled(3, 0);
        trackFrameTime = isConfigEnabled(11, 0);
        frameTimeout = getConfigInt(11, 1);
        skipPauseForward = isConfigEnabled(12, 0);
        forwardPauseResume = isConfigEnabled(13, 0);
        skipShowCheck = isConfigEnabled(14, 0);
        hasConfigSize = isConfigEnabled(21, 0);
        configWidth = getConfigInt(21, 1);
        configHeight = getConfigInt(21, 2);
        fixedScreen = isConfigEnabled(22, 0);
        useDefaultSize = isConfigEnabled(23, 0);
        screenMode = getConfigInt(23, 1);
        deferInit = isConfigEnabled(25, 0);
        useOffscreen = isConfigEnabled(26, 0);
        rebindDisplay = isConfigEnabled(27, 0);
        trackFocus = isConfigEnabled(28, 0);
        useCustomKeys = isConfigEnabled(41, 0);
        if (useCustomKeys) {
            // Field i+1 of key 41 holds a "first:second" pair for slot i; for example "38:50"
            // stores {38, 50}. A missing field yields null tokens, and parseInt(null) throws
            // NumberFormatException, so that slot gets -999.
            for (int i = 0; i < 19; i++) {
                String line = getConfigValue(41, i + 1);
                String firstToken = getToken(line, 0, ':');
                try {
                    customKeyCodes[i][0] = Integer.parseInt(firstToken);
                } catch (NumberFormatException ex) {
                    customKeyCodes[i][0] = -999;
                }
                String secondToken = getToken(line, 1, ':');
                try {
                    customKeyCodes[i][1] = Integer.parseInt(secondToken);
                } catch (NumberFormatException ex) {
                    customKeyCodes[i][1] = -999;
                }
            }
        }
        deferKeys = isConfigEnabled(42, 0);
        use_state_flags = isConfigEnabled(43, 0);
        localeEnabled = isConfigEnabled(60, 0);
        volumeSync = isConfigEnabled(61, 0);
        maxRepeats = getConfigInt(61, 1);
        reserveBottom = isConfigEnabled(63, 0);
        bottomInset = getConfigInt(63, 1);
        audioDecoderEnabled = isConfigEnabled(65, 0);
        configValue65a = getConfigInt(65, 1);
        configValue65b = getConfigInt(65, 2);
        backlightEnabled = isConfigEnabled(68, 0);
        playerRateCap = getConfigInt(68, 1);
        defaultVolume = getConfigInt(68, 2);
        minVolume = getConfigInt(68, 3);
        volumeRateCap = getConfigInt(68, 4);
        timedMusicLoop = isConfigEnabled(73, 0);
        configFlag74 = isConfigEnabled(74, 0);
        configValue74 = getConfigInt(74, 1);
        rewindOnLoad = isConfigEnabled(76, 0);
        play_sound_safe = isConfigEnabled(77, 0);
        rewindOnStop = isConfigEnabled(78, 0);
        volumeFallback = isConfigEnabled(79, 0);
        resumeBeforePlay = isConfigEnabled(80, 0);
        useDefaultDelay = isConfigEnabled(81, 0);
        pause_sound_safe = isConfigEnabled(82, 0);
        restartMusicOnResume = isConfigEnabled(83, 0);
        doubleTapWindow = getConfigInt(101, 1);
        prefLift = isConfigEnabled(102, 0);
        saveOnExit = isConfigEnabled(103, 0);
        exitMode = getConfigInt(103, 1);
        main_sound = isConfigEnabled(111, 0);
        playLoopedSounds = isConfigEnabled(112, 0);
        soundSupported = isConfigEnabled(113, 0);
        soundLimited = isConfigEnabled(114, 0);
        configFlag115 = isConfigEnabled(115, 0);
        appStringKey = getConfigValue(200, 1);
        orientationCheck = isConfigEnabled(131, 0);
        // Field 1 of key 131 selects one mode: 1 sets exactWidthOnly, 2 widerOnly and 3
        // tallerOnly. Any other value, including the -999 default, sets none.
        exactWidthOnly = getConfigInt(131, 1) == 1;
        widerOnly = getConfigInt(131, 1) == 2;
        tallerOnly = getConfigInt(131, 1) == 3;
        preloadAll = isConfigEnabled(208, 0);
        debugDraw = isConfigEnabled(210, 0);
        spriteLayer = isConfigEnabled(221, 0);
        // The flag comes from a marker text inside field 1 of key 200; when that field is absent,
        // the value is left as it was.
        if (appStringKey != null) {
            stopSoundInPause = appStringKey.indexOf("STOP_SOUND_IN_PAUSEAPP") != -1;
        }
        // Preset indices from key 65 are applied only when within the preset count.
        if (audioDecoderEnabled) {
            if (configValue65a >= 0 && configValue65a < GameCore.toneFaces.length) {
                GameCore.fontFace = GameCore.toneFaces[configValue65a];
            }
            if (configValue65b >= 0 && configValue65b < GameCore.toneFaces.length) {
                GameCore.fallbackFace = GameCore.toneFaces[configValue65b];
            }
        }
        secondaryPoll = isConfigEnabled(232, 0);
        configFlag234 = isConfigEnabled(234, 0);
        configFlag229 = isConfigEnabled(229, 0);
        configValue229a = getConfigInt(229, 1);
        configValue229b = getConfigInt(229, 2);
        // This replaces the rebindDisplay value read from key 27, so key 206 decides the final
        // setting.
        rebindDisplay = configFlag206 = isConfigEnabled(206, 0);
        compactSidebar = isConfigEnabled(231, 0);
        configFlag235 = isConfigEnabled(235, 0);
        configFlag236 = isConfigEnabled(236, 0);
    }

    /**
     * Reads the resource one byte at a time, taking each byte as one char, and splits lines on
     * '\n'. Text after the last '\n' is never stored. Returns false when the resource is missing
     * or when any read, parse or flag step throws.
     */
    static boolean readConfigData2() {
        try {
            InputStream fileStream = J2MEProxy.E("/boxal.inf");
            if (fileStream == null) {
                System.out.println("no stream");
                return false;
            }
            try {
                StringBuffer lineBuffer = new StringBuffer();
                configTable = new Hashtable();
                while (true) {
                    int rawByte = fileStream.read();
                    if (rawByte == -1) {
                        break;
                    }
                    char c = (char) rawByte;
                    if (c == '\n') {
                        String lineStr = lineBuffer.toString();
                        int commaIndex = lineStr.indexOf(',');
                        // A line with no comma drops its last character, e.g. "12\r" gives key 12.
                        // An empty line holds no key and is skipped.
                        if (commaIndex == -1) {
                            commaIndex = lineStr.length() - 1;
                        }
                        if (commaIndex > 0) {
                            // The key is the text before the first comma. A later line with the
                            // same key replaces the earlier one, and a non-numeric key throws and
                            // fails the whole load.
                            configTable.put(new Integer(Integer.parseInt(lineStr.substring(0, commaIndex))), lineStr);
                        }
                        lineBuffer.delete(0, lineBuffer.length());
                    } else {
                        lineBuffer.append(c);
                    }
                }
                fileStream.close();
                readConfigFlags();
                // Dropping the table sends later lookups to their defaults; every value the app
                // needs is already in the static fields.
                configTable = null;
                return true;
            } catch (Exception e) {
                System.out.println(e.toString());
                fileStream.close();
                return false;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }

    /**
     * Marks the app as exited. With saveOnExit set, exitMode 2 and a pending URL, it also opens
     * that URL and ignores any failure.
     */
    @Override
    public void onExit(boolean unconditional) {
        exited = true;

        if (saveOnExit && exitMode == 2 && BoxALCanvas.pendingUrl != null) {
            try {
                instance.openUrl(BoxALCanvas.pendingUrl);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Never returns null: a missing property becomes "NULL from " followed by the key, and
     * detectPlatform then searches that text like any other name.
     */
    String getSystemProperty(String key) {
        String value = J2MEProxy.getProperty(key);

        if (value == null) {
            value = "NULL from " + key;
        }

        return value;
    }

    /**
     * The pause reaches the canvas only when forwarding is on and not skipped, the app is running,
     * a canvas exists and frame-time tracking is off. Sound is stopped separately whenever
     * stopSoundInPause is set.
     */
    @Override
    public void pauseApp() {
        if (forwardPauseResume && !skipPauseForward && !exited && BoxALCanvas.instance != null && !trackFrameTime) {
            BoxALCanvas.instance.markPaused();
        }
        if (stopSoundInPause) {
            GameCore.stopAllSounds();
            TrumpsGame.logMessage("stopAllSounds(2)");
        }
    }

    /**
     * Uses the same conditions as pauseApp, except that skipPauseForward does not block a resume.
     */
    @Override
    public void resumeApp() {
        if (forwardPauseResume && !exited && BoxALCanvas.instance != null && !trackFrameTime) {
            BoxALCanvas.instance.handleResume(true);
        }
    }

}
