package unnamed;

import c2ma.android.J2MEProxy;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Entry point that loads "/boxal.inf" into static flags, optionally creates the game screen and
 * detects the handset platform.
 */
public class BoxALMidlet extends MidletBase {
    static BoxALMidlet instance = null;
    static String platform = "";
    static int platformId = 0;
    static String currentConfigLine;
    static int keySpacing = 0;
    static int cachedConfigKey = -1;
    static Hashtable configTable;
    /**
     * Nineteen width:height style pairs read from config key 41; a half that fails to parse is
     * stored as -999.
     */
    public static int[][] fieldSizes=new int[19][2];
    static TrumpsGame gameScreen;
    static boolean configFlag1;
    static boolean configFlag2;
    static int configValue2;
    static boolean configFlag3;
    static boolean configFlag11;
    static int configValue11;
    static boolean configFlag12;
    static boolean configFlag13;
    static boolean configFlag14;
    static boolean configFlag21;
    static int configValue21a;
    static int configValue21b;
    static boolean configFlag22;
    static boolean configFlag23;
    static int configValue23;
    static boolean configFlag25;
    static boolean configFlag26;
    static boolean configFlag27;
    static boolean configFlag28;
    static boolean configFlag41;
    static boolean configFlag42;
    static boolean configFlag43;
    static boolean configFlag60;
    static boolean configFlag61;
    static int configValue61;
    static boolean configFlag63;
    static int configValue63;
    static boolean configFlag65;
    static int configValue65a;
    static int configValue65b;
    static boolean configFlag68;
    static int configValue68a;
    static int configValue68b;
    static int configValue68c;
    static int configValue68d;
    static boolean configFlag73;
    static boolean configFlag74;
    static int configValue74;
    static boolean configFlag76;
    static boolean configFlag77;
    static boolean configFlag78;
    static boolean configFlag79;
    static boolean configFlag80;
    static boolean configFlag81;
    static boolean configFlag82;
    static boolean configFlag83;
    static int configValue101;
    static boolean configFlag102;
    static boolean configFlag103;
    static int configValue103;
    static boolean configFlag111;
    static boolean configFlag112;
    static boolean configFlag113;
    static boolean configFlag114;
    static boolean configFlag115;
    static String appStringKey;
    static boolean configFlag131;
    static boolean configIs1;
    static boolean configIs2;
    static boolean configIs3;
    static boolean configFlag206;
    static boolean configFlag208;
    static boolean configFlag210;
    static boolean configFlag221;
    static boolean configFlag229;
    static int configValue229a;
    static int configValue229b;
    static boolean configFlag232;
    static boolean configFlag234;
    static boolean configFlag235;
    static boolean configFlag231;
    static boolean configFlag236;
    static boolean stopSoundInPause;
    static boolean unusedFlag = false;
    static boolean spareFlag = false;
    /**
     * Starts true, is cleared by the constructor and set again by onExit, so pauseApp and
     * resumeApp stop forwarding to the runtime after exit.
     */
    static boolean paused = true;

    /**
     * Config must be read first, because keys 23 and 103 decide whether the game screen is created
     * and how exit behaves.
     */
    public BoxALMidlet() {
        instance = this;
        paused = false;
        // A failed load still lets construction continue after onExit runs; every flag then keeps
        // its default.
        if (!loadConfig()) {
            System.out.println("Exit after readConfigData()");
            this.onExit(true );
        }
        AppRuntime.lastKeyState();
        // The screen is skipped only when key 23 is enabled with value 1.
        if ((!configFlag23 || configValue23 != 1) && AppRuntime.shouldMakeApplication) {
            System.out.println("makeBoxALApplication in BoxALMidlet()");
            createGameScreen();
        }
        AppRuntime.init();
        platform = getSystemProperty("microedition.platform");
        detectPlatform();
    }

    /**
     * Returns the trimmed text after the value-th separator, up to the next one or the end. Index
     * 0 is the text before the first separator. Example: ("41,3:4,5", 1, ',') gives "3:4". Returns
     * null when there are fewer than value separators.
     */
    static String getToken(String string, int value, char character) {
        int currentPosition = -1;
        String token = null;
        for (int i = 0; i < value; i++) {
            currentPosition++;
            currentPosition = string.indexOf(character, currentPosition);
            if (currentPosition == -1) {
                return token;
            }
        }
        int nextPosition = string.indexOf(character, currentPosition + 1);
        if (nextPosition == -1) {
            token = string.substring(currentPosition + 1).trim();
            return token;
        }
        token = string.substring(currentPosition + 1, nextPosition).trim();
        return token;
    }

    /**
     * Enabled means the field exists and is non-empty. With no table, or a missing key or field,
     * the result is false, except for key 111, which defaults to true.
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

    static boolean containsIgnoreCase(String text, String keyword) {
        return text.toLowerCase().indexOf(keyword.toLowerCase()) >= 0;
    }

    static boolean loadConfig() {
        return readConfigData2();
    }

    static void createGameScreen() {
        gameScreen = new TrumpsGame();
        AppRuntime.application = gameScreen;
    }

    /**
     * -999 is the sentinel for a missing table, key or field, and for an empty field.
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
            // Non-numeric text throws NumberFormatException here.
            return Integer.valueOf(configValue).intValue();
        }
        return result;
    }

    /**
     * Field 0 is the key itself, because each stored line starts with its key.
     */
    static String getConfigValue(int configKey, int subIndex) {
        String result = null;
        if (configTable == null) {
            return result;
        }
        // Repeated reads of the same key reuse the cached line and skip the hashtable lookup; a
        // missing key resets the cache to -1.
        if (cachedConfigKey != configKey) {
            Integer configKeyObj = new Integer(configKey);
            currentConfigLine = (String) configTable.get(configKeyObj);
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
     * The first match wins, so the order of the checks matters for strings that contain several
     * names. No match leaves platformId unchanged, 0 at startup.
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

        // The runtime mode is applied only after the platform is known.
        AppRuntime.mode = AppRuntime.instance.getMode();
        AppRuntime.applyMode();
    }

    /**
     * Must run while configTable is still loaded, because readConfigData2 drops the table right
     * after this call.
     */
    static void readConfigFlags() {
        configFlag1 = isConfigEnabled(1, 0);
        configFlag2 = isConfigEnabled(2, 0);
        configValue2 = getConfigInt(2, 1);
        configFlag3 = isConfigEnabled(3, 0);
        configFlag11 = isConfigEnabled(11, 0);
        configValue11 = getConfigInt(11, 1);
        configFlag12 = isConfigEnabled(12, 0);
        configFlag13 = isConfigEnabled(13, 0);
        configFlag14 = isConfigEnabled(14, 0);
        configFlag21 = isConfigEnabled(21, 0);
        configValue21a = getConfigInt(21, 1);
        configValue21b = getConfigInt(21, 2);
        configFlag22 = isConfigEnabled(22, 0);
        configFlag23 = isConfigEnabled(23, 0);
        configValue23 = getConfigInt(23, 1);
        configFlag25 = isConfigEnabled(25, 0);
        configFlag26 = isConfigEnabled(26, 0);
        configFlag27 = isConfigEnabled(27, 0);
        configFlag28 = isConfigEnabled(28, 0);
        configFlag41 = isConfigEnabled(41, 0);
        // Fields 1 to 19 of key 41 each hold "a:b".
        if (configFlag41) {
            for (int i = 0; i < 19; i++) {
                String line = getConfigValue(41, i + 1);
                String firstToken = getToken(line, 0, ':');
                try {
                    fieldSizes[i][0] = Integer.parseInt(firstToken);
                } catch (NumberFormatException ex) {
                    fieldSizes[i][0] = -999;
                }
                String secondToken = getToken(line, 1, ':');
                try {
                    fieldSizes[i][1] = Integer.parseInt(secondToken);
                } catch (NumberFormatException ex) {
                    fieldSizes[i][1] = -999;
                }
            }
        }
        configFlag42 = isConfigEnabled(42, 0);
        configFlag43 = isConfigEnabled(43, 0);
        configFlag60 = isConfigEnabled(60, 0);
        configFlag61 = isConfigEnabled(61, 0);
        configValue61 = getConfigInt(61, 1);
        configFlag63 = isConfigEnabled(63, 0);
        configValue63 = getConfigInt(63, 1);
        configFlag65 = isConfigEnabled(65, 0);
        configValue65a = getConfigInt(65, 1);
        configValue65b = getConfigInt(65, 2);
        configFlag68 = isConfigEnabled(68, 0);
        configValue68a = getConfigInt(68, 1);
        configValue68b = getConfigInt(68, 2);
        configValue68c = getConfigInt(68, 3);
        configValue68d = getConfigInt(68, 4);
        configFlag73 = isConfigEnabled(73, 0);
        configFlag74 = isConfigEnabled(74, 0);
        configValue74 = getConfigInt(74, 1);
        configFlag76 = isConfigEnabled(76, 0);
        configFlag77 = isConfigEnabled(77, 0);
        configFlag78 = isConfigEnabled(78, 0);
        configFlag79 = isConfigEnabled(79, 0);
        configFlag80 = isConfigEnabled(80, 0);
        configFlag81 = isConfigEnabled(81, 0);
        configFlag82 = isConfigEnabled(82, 0);
        configFlag83 = isConfigEnabled(83, 0);
        configValue101 = getConfigInt(101, 1);
        configFlag102 = isConfigEnabled(102, 0);
        configFlag103 = isConfigEnabled(103, 0);
        configValue103 = getConfigInt(103, 1);
        configFlag111 = isConfigEnabled(111, 0);
        configFlag112 = isConfigEnabled(112, 0);
        configFlag113 = isConfigEnabled(113, 0);
        configFlag114 = isConfigEnabled(114, 0);
        configFlag115 = isConfigEnabled(115, 0);
        appStringKey = getConfigValue(200, 1);
        configFlag131 = isConfigEnabled(131, 0);
        // Field 1 of key 131 selects at most one of the three modes; a missing value (-999)
        // selects none.
        configIs1 = getConfigInt(131, 1) == 1;
        configIs2 = getConfigInt(131, 1) == 2;
        configIs3 = getConfigInt(131, 1) == 3;
        configFlag208 = isConfigEnabled(208, 0);
        configFlag210 = isConfigEnabled(210, 0);
        configFlag221 = isConfigEnabled(221, 0);
        // Without an app string, stopSoundInPause keeps its previous value, false by default.
        if (appStringKey != null) {
            stopSoundInPause = appStringKey.indexOf("STOP_SOUND_IN_PAUSEAPP") != -1;
        }
        // Preset indices from key 65 are applied only when below the preset count.
        if (configFlag65) {
            if (configValue65a < GameCore.presets.length) {
                GameCore.firstPreset = GameCore.presets[configValue65a];
            }
            if (configValue65b < GameCore.presets.length) {
                GameCore.secondPreset = GameCore.presets[configValue65b];
            }
        }
        configFlag232 = isConfigEnabled(232, 0);
        configFlag234 = isConfigEnabled(234, 0);
        configFlag229 = isConfigEnabled(229, 0);
        configValue229a = getConfigInt(229, 1);
        configValue229b = getConfigInt(229, 2);
        // Key 206 overwrites the value read for key 27 earlier in this method.
        configFlag27 = configFlag206 = isConfigEnabled(206, 0);
        configFlag231 = isConfigEnabled(231, 0);
        configFlag235 = isConfigEnabled(235, 0);
        configFlag236 = isConfigEnabled(236, 0);
    }

    /**
     * Each '\n'-terminated line is stored under the integer before its first comma. A final line
     * with no trailing newline is never stored. A duplicate key replaces the earlier line. Any
     * parse or read error makes the whole load return false.
     */
    static boolean readConfigData2() {
        try {
            InputStream fileStream = J2MEProxy.getResourceAsStream("/boxal.inf");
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
                    // Each byte becomes one char, so multi-byte characters are not decoded.
                    char c = (char) rawByte;
                    if (c == '\n') {
                        String lineStr = lineBuffer.toString();
                        int commaIndex = lineStr.indexOf(',');
                        // A line with no comma drops its last character, e.g. "12\r" gives key 12.
                        if (commaIndex == -1) {
                            commaIndex = lineStr.length() - 1;
                        }
                        configTable.put(new Integer(Integer.parseInt(lineStr.substring(0, commaIndex))), lineStr);
                        lineBuffer.delete(0, lineBuffer.length());
                    } else {
                        lineBuffer.append(c);
                    }
                }
                fileStream.close();
                readConfigFlags();
                // After this, every getConfig* call returns its default, so the flags must already
                // have been read.
                configTable = null;
                return true;
            } catch (Exception e) {
                System.out.println(e.toString());
                return false;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }

    /**
     * With key 103 set to 2, the exit URL is opened and any error from it is ignored.
     */
    @Override
    public void onExit(boolean debugMode) {
        paused = true;

        if (configFlag103 && configValue103 == 2 && AppRuntime.exitUrl != null) {
            try {
                instance.openUrl(AppRuntime.exitUrl);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Never returns null; a missing property becomes "NULL from <key>".
     */
    String getSystemProperty(String key) {
        String value = J2MEProxy.getProperty(key);

        if (value == null) {
            value = "NULL from " + key;
        }

        return value;
    }

    @Override
    public void pauseApp() {
        // The runtime is paused only when key 13 is on, keys 11 and 12 are off, and the app has
        // not exited.
        if (configFlag13 && !configFlag12 && !paused && AppRuntime.instance != null && !configFlag11) {
            AppRuntime.instance.pause();
        }
        if (stopSoundInPause) {
            GameCore.stopAllSounds();
            TrumpsGame.logMessage("stopAllSounds(2)");
        }
    }

    @Override
    public void resumeApp() {
        // Same gate as pauseApp, except key 12 does not block resuming.
        if (configFlag13 && !paused && AppRuntime.instance != null && !configFlag11) {
            AppRuntime.instance.resume(true);
        }
    }

}
