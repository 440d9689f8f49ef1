/*
 * Static runtime support for a MIDP-style game: screen layout and the soft-key bar, key-code
 * translation, sound loading and playback, save slots kept in a record store, localized text, and
 * a random-access reader over large packed data files. Data resources are either read wholly into
 * dataBuffer or streamed through a 256-byte window across 2 MB files named by a prefix plus a
 * letter. initLevelData must run first to set that prefix and the entry table that loadSlotData
 * uses. Save slots go through a header record that maps slot numbers to record ids; it is cached
 * in saveHeader and written back by storeHeader. Text comes from a three-row built-in table or
 * from the babble file that initBabble loads for the chosen locale, and the instance methods are
 * empty default hooks.
 */
package unnamed;

import c2ma.android.J2MEProxy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class GameCore {
    /**
     * Set by loadSlotData. When the data stays in dataBuffer it is the entry's offset plus the 4
     * header bytes; when the entry was copied into its own array it is 0. Callers index the
     * returned buffer from here.
     */
    static int readPos;

    /**
     * Length of the last entry loaded by loadSlotData, taken from the 24-bit low-byte-first size
     * in its header.
     */
    static int dataLength;
    /**
     * First header value of the last loaded entry, held as an unsigned byte from 0 to 255.
     */
    static short marker;
    /**
     * Filled by detectLanguage with one flag per localeCodes entry, in the same order; langCount
     * counts the true flags.
     */
    static boolean[] langAvailable;
    static int langCount;
    /**
     * Body of the babble file after its leading length int. It starts with a table of 4-byte word
     * offsets, and babbleStream reads it from the start.
     */
    static byte[] babbleData;
    protected static DataInputStream babbleStream;
    /**
     * The data resource file currently open for streamed reads in readBuffered; resetStream closes
     * it and clears the field.
     */
    private static InputStream soundStream;
    static final boolean[] maskA = new boolean[]{false, false, false, false, false, false, false, false};
    static final boolean[] maskD = new boolean[]{false, false, false, false, false, false, false, false};
    static boolean saveDirty = false;
    public static GameCore instance = null;
    static int canvasHeight = 0;
    static int canvasWidth = 0;
    static int scrollTop = 0;
    static int lastWidth = 0;
    static int slotCount = 0;
    static long lastTick = 0L;
    private static long pausedTime = -1L;
    static int defaultTextSize = 100;
    static int lineHeight = 30;
    static int maxHeight = 200;
    static int fontSize = 64;
    static StatusCode fontFace = StatusCode.emptyValue;
    static StatusCode fallbackFace = StatusCode.emptyValue;
    static boolean showStartScreen = false;
    static boolean debugMode = false;
    static boolean landscapeMode = false;
    static boolean pauseOnHide = false;
    static int keyUp = -1;
    static int keyLeft = -3;
    static int keyRight = -4;
    static int keyDown = -2;
    static int keyFire = -5;
    static boolean soundLoaded = false;
    static boolean screenReady = false;
    static boolean isPaused = false;
    static boolean isMuted = false;
    static boolean hasTicker = false;
    static int langIndex = 1;
    static int pointerX = -1;
    static int pointerY = -1;
    static int keyState = 0;
    static int maxVisible = 0;
    static boolean isSaving = false;
    static boolean isRunning = true;
    static long lastSaveTime = 0;
    /**
     * Header layout: bytes 0-5 hold a signature and bytes 6-7 the slot count, low byte first. Then
     * come four bytes per slot holding that slot's record id, low byte first, with -1 (four 0xFF
     * bytes) meaning an empty slot.
     */
    static byte[] saveHeader = null;
    static boolean headerDirty = false;
    static RecordStore recordStore = null;
    static int recordCount = 0;
    /**
     * Record id of the save header. The starting value marks it as not yet located, so
     * readSaveHeader2 scans the store and storeHeader adds a new record instead of overwriting
     * one.
     */
    static int headerRecordId = 0x6fffffff;
    static int maxSlots = 4;
    static int minSlots = 1;
    static int defaultSlot = 1;
    static int soundCount = 2;
    static int backgroundColor = 0xc0c0c0;
    static int textColor = 0x00ff;
    static int selectedItem = 0;
    static TextRenderer textRenderer = null;
    static int rowHeight = 12;
    static String leftLabel = null;
    static String rightLabel = null;
    static Sprite ticker = null;
    static boolean tickerStopped = false;
    /**
     * Native key codes that translateKey looks up at fixed indices 1 to 6 and 8, so when set the
     * array must hold at least 9 entries.
     */
    static int[] softKeyCodes = null;
    /**
     * Native codes for digits 0 to 9 at indices 0-9, then '*' at index 10 and '#' at 11, all read
     * by translateKey; keyMapB is a second set with the same layout.
     */
    static int[] keyMapA = null;
    static int[] keyMapB = null;
    static int[] tmpInts = new int[4];
    static boolean usesEnUs = false;
    static byte langIdx = 0;
    static String[] loadedWords = new String[512];
    static int ioCount = 0;
    static int ioMark = 0;
    static int ioFlag = 0;
    static int ioState = 0;
    static int ioChunk = 16;
    static int ioOffset = 0;
    static final TextStyle defaultAlign = TextStyle.create(0, 0, 8);
    static int ioLimit = 16;
    static long ioTimestamp = -1L;
    static boolean soundActive = false;
    /**
     * One player per sound file, indexed like soundFiles; an entry is null when it has not been
     * loaded or has been released.
     */
    static GameListener[] sounds = null;
    /**
     * Index of the last one-shot sound started, or -1 when there is none; stopSound2 resets it.
     */
    public static int currentSound = -1;
    private static byte[] pendingData = null;
    static String[] soundFiles = null;
    /**
     * Index of the sound started as a loop, or -1 when there is none.
     */
    static int loopingSound = -1;
    static long loopStart = -1L;
    static final StatusCode[] toneFaces = new StatusCode[]{StatusCode.emptyValue, StatusCode.defaultValue, StatusCode.errorValue, StatusCode.okValue, StatusCode.unknownValue};
    static final byte[] midiData = new byte[]{0x4d, 0x54, 0x68, 0x64, 0, 0, 0, 6,
            0, 1, 0, 2, 0, 0x78, //120
            0x4d, 0x54, 0x72, 0x6b, 0, 0, 0, 0x19,
            0, -1, 0x58, 4, 4, 2, 0x18, 8,
            0, -1, 0x59, 2, 0, 0, 0, -1,
            0x51, 3, 9, 0x27, -64, 0, -1, 0x2f,
            0, 0x4d, 0x54, 0x72, 0x6b, 0, 0, 0,
            0x29, 0, -1, 0x21, 1, 0, 0, -0x40,
            0x73, 0, -0x50, 7, 0x7f, 0, -0x70, 0x42,
            100, 0, 0x43, 100, 0, 0x45, 100, 0,
            0x3f, 100, 0x2c, 0x3f, 0, 0, 0x42, 0,
            0, 0x43, 0, 0, 0x45, 0, 0, -1,
            0x2f, 0};
    static GameListener sfxPlayer = null;

    /**
     * Name stem of the data files; each file is named by this stem plus a letter, starting at 'A',
     * and holds 2097152 bytes of the stream.
     */
    private static String resourcePrefix = null;
    private static int chunkIndex = 0;
    /**
     * Byte offset, inside the current resource file, of the next 256-byte block to read.
     */
    private static int chunkPos = 0;
    /**
     * Letter suffix of the open file, where 65 is 'A'. The streamed reset in rewindStream sets it
     * one below 'A', so the first advance opens 'A'.
     */
    private static char chunkLetter = 65;
    private static byte[] chunkBuffer = null;
    /**
     * Absolute stream offset of the block now held in chunkBuffer; dataPos minus this value is the
     * position inside that buffer.
     */
    private static int chunkBase = -1;
    private static boolean streamOpen = false;
    /**
     * Holds the whole data stream when preloadAll or inMemory is set; otherwise reads go through
     * chunkBuffer.
     */
    public static byte[] dataBuffer = null;
    public static int dataPos = 0;
    public static boolean inMemory = false;
    private static byte[] shortBuf = new byte[2];
    private static byte[] byteBuf = new byte[1];
    static boolean streamLocked = false;
    private static boolean headerLoaded = false;
    /**
     * Total stream length, taken from the 24-bit size at the start of the stream.
     */
    public static int dataSize = -1;
    public static int entryCount = -1;
    public static int entryStep = -1;
    /**
     * Absolute stream offset of each entry; entryTypes holds each entry's type byte. Both are
     * indexed by entry number and filled by initLevelData.
     */
    public static int[] entryOffsets = null;
    public static byte[] entryTypes = null;
    /**
     * Order matters: an index into this array is the language index that selects the uiWords
     * column and the babble file suffix.
     */
    public static final String[] localeCodes = new String[]{"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"};
    // English, French, German, Italian, Spanish
    static final String[][] uiWords = new String[][]{{"english", "français", "deutsch", "italiano", "español"},
            {"Select", "Sélect.", "Auswählen", "Seleziona", "Seleccionar"},
            {"exit", "quitter", "Beenden", "esci", "Salir"}};

    /**
     * Only the first instance registers itself and sets the canvas size. The size comes from the
     * configured values when hasConfigSize is set, otherwise from the screen unless useDefaultSize
     * is set, in which case the sizes keep their starting values. Later instances change nothing.
     */
    public GameCore() {
        logMessage(2, "BoxALApp.paint()");
        if (instance == null) {
            instance = this;
            BoxALCanvas screen = getScreen();
            if (BoxALMidlet.hasConfigSize) {
                canvasWidth = BoxALMidlet.configWidth;
                canvasHeight = BoxALMidlet.configHeight;
            } else if (!BoxALMidlet.useDefaultSize) {
                canvasHeight = screen.getHeight();
                canvasWidth = screen.getWidth();
            } else if (BoxALMidlet.screenMode != 1 && BoxALMidlet.screenMode == 2) {
            }
            updateLayout();
        }
    }

    /**
     * Widens a byte as unsigned, so (byte) -1 becomes 255; the readers use this to rebuild
     * little-endian numbers.
     */
    static short toUnsigned(byte b) {
        return (short) (b & 255);
    }

    /**
     * The soft-key bar height is a sixteenth of the canvas height, with a floor of 8 pixels: a
     * height of 320 gives 20, while 100 gives 6, which is raised to 8. This runs before
     * computeLayout, which reads rowHeight.
     */
    static void updateLayout() {
        rowHeight = canvasHeight >> 4;
        if (rowHeight < 8) {
            rowHeight = 8;
        }
        computeLayout();
    }

    /**
     * Clamps the three values against BoxALMidlet limits before reserving. The first is capped by
     * playerRateCap (a negative cap means no cap) and is then raised to at least defaultVolume, so
     * the floor wins when the two conflict. The second gets a floor of minVolume, and the third is
     * capped by volumeRateCap. Any exception from SoundFactory is ignored.
     */
    static void setPlayerParams(int minSamples, int rate, int volume) {
        if (BoxALMidlet.playerRateCap >= 0 && minSamples > BoxALMidlet.playerRateCap) {
            minSamples = BoxALMidlet.playerRateCap;
        }
        if (minSamples < BoxALMidlet.defaultVolume) {
            minSamples = BoxALMidlet.defaultVolume;
        }
        if (rate < BoxALMidlet.minVolume) {
            rate = BoxALMidlet.minVolume;
        }
        if (BoxALMidlet.volumeRateCap >= 0 && volume > BoxALMidlet.volumeRateCap) {
            volume = BoxALMidlet.volumeRateCap;
        }

        try {
            SoundFactory.reserve(minSamples, rate, volume);
        } catch (Exception e) {
        }

    }

    /**
     * Does nothing until setSoundActive(true) has been called. The flags are tried in order and
     * only the first one that is set acts. backlightEnabled and audioDecoderEnabled handle only
     * one-shots, choosing by whether the index is even. localeEnabled hands the request to a new
     * thread through DelayedCall. Otherwise playSoundInternal runs here.
     */
    static void playSound2(int soundIndex, int delay, boolean loop) {
        if (soundActive) {
            logMessage(2, "playSound soundindex=" + soundIndex);
            // A looped sound plays only when playLoopedSounds is set, and a one-shot only when
            // main_sound is set.
            if ((BoxALMidlet.playLoopedSounds || !loop) && (BoxALMidlet.main_sound || loop)) {
                // No player is touched in this branch; only the player parameters are set,
                // 40/200/80 for even indices and 50/120/70 for odd ones.
                if (BoxALMidlet.backlightEnabled) {
                    if (!loop) {
                        if (soundIndex % 2 == 0) {
                            setPlayerParams(40, 200, 80);
                        } else {
                            setPlayerParams(50, 120, 70);
                        }
                    }
                } else if (BoxALMidlet.audioDecoderEnabled) {
                    if (!loop) {
                        if (soundIndex % 2 == 0) {
                            fontFace.accepts(DisplayManager.getInstance(BoxALMidlet.instance));
                        } else {
                            fallbackFace.accepts(DisplayManager.getInstance(BoxALMidlet.instance));
                        }
                    }
                } else if (BoxALMidlet.localeEnabled) {
                    // play on a separate thread
                    DelayedCall delayedCall = new DelayedCall();
                    // The thread receives its arguments through these fields, so they must all be
                    // set before start is called.
                    delayedCall.soundIndex = soundIndex;
                    delayedCall.delay = delay;
                    delayedCall.loop = loop;
                    (new Thread(delayedCall)).start();
                } else {
                    playSoundInternal(soundIndex, delay, loop);
                }
            }
        }
    }

    /**
     * Discards every message, so building the message strings in calls to this method only costs
     * time.
     */
    static void logMessage(int level, String message) {
    }

    /**
     * Clears pendingData and requests a looped play with delay -1; playSoundInternal turns that
     * delay into 500 when useDefaultDelay is set.
     */
    static void playSoundLooped(int soundIndex, boolean loop) {
        pendingData = null;
        playSound2(soundIndex, -1, true);
    }

    /**
     * With data null, the file name comes from soundFiles and its extension picks the type: 1 for
     * midi, 4 for wav, 5 for mp3, 6 for amr. With data given, soundType picks the type directly.
     * The new player replaces whatever was in sounds[soundIndex]. Any exception is caught and
     * logged, and control then reaches the final log line.
     */
    static void loadSound(int soundIndex, byte[] data, int soundType) {
        logMessage(1, "LoadSound(" + soundIndex + ")");

        try {
            if (data == null) {
                // load sound from file
                String filename = "/" + soundFiles[soundIndex];
                logMessage(1, "soundfile = " + filename);
                int contentType = -1;
                if (filename.endsWith(".mid")) {
                    logMessage(1, "soundfile.endsWith(.mid)");
                    contentType = 1;
                }

                if (filename.endsWith(".wav")) {
                    logMessage(1, "soundfile.endsWith(.wav)");
                    contentType = 4;
                }

                if (filename.endsWith(".mp3")) {
                    contentType = 5;
                }

                if (filename.endsWith(".amr")) {
                    contentType = 6;
                }

                // Extensions are matched case-sensitively, so a name ending in ".MID" returns here
                // before any player is created.
                if (contentType == -1) {
                    logMessage(1, "Unknown MIME type");
                    return;
                }

                if (sounds == null) {
                    logMessage(1, "fxPlayer == null");
                }

                String mimeType = mimeForType(contentType);
                InputStream is = J2MEProxy.E(filename);
                if (is == null) {
                    logMessage(1, "is==null from " + filename);
                }

                sounds[soundIndex] = SoundFactory.create(is, mimeType);
                logMessage(1, "fxPlayer[" + soundIndex + "] = ");
                if (sounds[soundIndex] == null) {
                    logMessage(1, "NULL");
                } else {
                    logMessage(1, " NOT NULL");
                }

            } else {
                // load sound from data-stream that is provided as bytearray
                java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(data);
                sounds[soundIndex] = SoundFactory.create(bis, mimeForType(soundType));
            }

            // With rewindOnLoad set, each newly created player has restart called on it right
            // away.
            if (BoxALMidlet.rewindOnLoad) {
                sounds[soundIndex].restart();
            }
        } catch (Exception e) {
            logMessage(1, "load error " + e);
        }

        logMessage(1, "load ok");
    }

    /**
     * Only sets the clip rectangle; nothing is drawn.
     */
    static void drawRegion(CanvasGraphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * A negative dialectIndex means the language is detected: findLocaleIndex is given the locale,
     * or the device locale when that is null, and no match falls back to 0. The low 15 bits become
     * langIdx, so a language-only result of 0x8001 for "fr-CA" gives 1. The file read is binName
     * plus "." plus that locale code, for example "words.fr-FR". Its first int is the byte count
     * of the rest, which is read in full. Failures are only logged, and babbleStream is rebuilt
     * afterwards in every case.
     */
    public static void initBabble(String binName, String locale, int dialectIndex) {
        logMessage(2, "bab_init(String szBin, String szLocale, int idxDialect)");
        noopInit();
        logMessage(2, " bab_init B");

        try {
            if (dialectIndex < 0) {
                dialectIndex = findLocaleIndex(locale);
                if (dialectIndex == -1) {
                    dialectIndex = 0;
                }
            }

            logMessage(2, " bab_init C");
            langIdx = (byte) (dialectIndex & 32767);
            logMessage(2, " bab_init D");
            InputStream is = J2MEProxy.E(binName + "." + localeCodes[langIdx]);
            logMessage(2, " is = c2ma.android.J2MEProxy.getStream(" + binName + "." + localeCodes[langIdx] + ");");
            logMessage(2, " bab_init E");
            int bytesRead = 0;
            logMessage(2, " bab_init J");
            if (is == null) {
                logMessage(2, " is IS NULL");
            } else {
                logMessage(2, " is NOT NULL");
            }

            DataInputStream dis = new DataInputStream(is);
            logMessage(2, " bab_init K");
            if (is == null) {
                logMessage(2, " dis IS NULL");
            } else {
                logMessage(2, " dis NOT NULL");
            }

            int size = dis.readInt();
            logMessage(2, " bab_init L");
            babbleData = new byte[size];
            logMessage(2, " bab_init M");

            // read may return fewer bytes than asked for, so the loop repeats until size bytes are
            // in the buffer.
            do {
                logMessage(2, " bab_init N");
                bytesRead += dis.read(babbleData, bytesRead, size - bytesRead);
            } while (bytesRead < size);
            dis.close();

            logMessage(2, " bab_init O");
        } catch (Throwable e) {
            logMessage(2, "ERROR: Couldn't load babble file." + e);
        }

        // With no text read yet, the stream is empty and each word lookup returns null.
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData != null ? babbleData : new byte[0]));
        flushNow();
        logMessage(2, "bab_init DONE");
    }

    /**
     * Replaces the player table with one entry per file name. Unless play_sound_safe is set, each
     * non-null name is loaded now and all players are then stopped. In safe mode,
     * playSoundInternal creates players on demand and stopSound2 frees them again.
     */
    static void loadSounds(String[] filenames) {
        soundFiles = filenames;
        sounds = new GameListener[filenames.length];
        if (!BoxALMidlet.play_sound_safe) {
            for (int i = 0; i < filenames.length; ++i) {
                if (filenames[i] != null) {
                    System.out.println("LoadSound " + i);
                    loadSoundDefault(i);
                }
            }

            stopAllSounds();
        }

    }

    /**
     * Writes value as four bytes, low byte first, into the slot's entry at 8 + 4*slot: slot 2 uses
     * bytes 16-19, and -1 writes four 0xFF bytes. Only the cached header changes and headerDirty
     * is set; storeHeader must run before the record store sees the change. Returns false when no
     * header exists or the slot is out of range.
     */
    static boolean writeSlotHeader(int slot, int value) {
        if (saveHeader == null) {
            readSaveHeader2();
        }

        if (saveHeader == null) {
            return false;
        } else if (slot >= getSlotCount()) {
            return false;
        } else {
            int offset = 8 + (slot << 2);
            int i = 0;

            while (i < 4) {
                saveHeader[offset + i] = toByte(value >> (i << 3) & 0xFF);
                ++i;
            }

            headerDirty = true;
            return true;
        }
    }

    /**
     * Stores data as the slot's record and keeps the header's slot-to-record map in step. An empty
     * slot gets a new record whose id is written into the header; null data deletes the record and
     * marks the slot -1; otherwise the record is overwritten in place. Returns false for a slot
     * beyond the allocated count, a missing store, or a record-store exception.
     */
    static boolean saveData2(int slot, byte[] data) {
        logMessage(0, "static boolean saveData(" + slot + ", " + data + ")");
        openRecordStore();
        if (slot >= getSlotCount()) {
            logMessage(0, "Trying to write to save slot " + slot + ", but not that many slots allocated!");
            closeRecordStore();
            return false;
        } else if (recordStore == null) {
            logMessage(0, "Trying to write to save slot but (iRecordStore==null) ");
            return false;
        } else {
            int recordId = readSlotHeader(slot);

            try {
                if (recordId == -1) {
                    if (data != null) {
                        recordId = recordStore.addRecord(data, 0, data.length);
                        writeSlotHeader(slot, recordId);
                    }
                } else if (data == null) {
                    recordStore.deleteRecord(recordId);
                    writeSlotHeader(slot, -1);
                } else {
                    recordStore.setRecord(recordId, data, 0, data.length);
                }

                // The header is written back while headerDirty is set; writeSlotHeader sets that
                // flag on each mapping change above.
                if (headerDirty) {
                    storeHeader();
                }

                return true;
            } catch (Exception e) {
                logMessage(0, "Trying to write slot " + slot + ", EXCEPTION " + e);
                return false;
            } finally {
                // The store is opened per call, so it is closed here on both the success and the
                // exception path.
                closeRecordStore();
            }
        }
    }

    /**
     * With prefLift set, the URL is only stored in BoxALCanvas.pendingUrl, the canvas loop is
     * stopped, and true is returned. Otherwise openUrl runs at once. If it throws, false is
     * returned and the canvas keeps running; if not, the canvas stops and openUrl's result is
     * returned.
     */
    static boolean playMusicFile(String url) {
        boolean result;
        if (BoxALMidlet.prefLift) {
            BoxALCanvas.pendingUrl = url;
            BoxALCanvas.running = false;
            result = true;
        } else {
            result = false;
            try {
                result = BoxALMidlet.instance.openUrl(url);
            } catch (Exception e) {
                return result;
            }
            BoxALCanvas.running = false;
        }
        return result;
    }

    /**
     * Fills the whole array from the current stream position and returns the same array; a null
     * argument is returned without reading anything.
     */
    public static byte[] readBytes(byte[] data) {
        if (data != null) {
            readBuffered(data);
        }

        return data;
    }

    /**
     * Reads data.length bytes and stores each one as an unsigned value from 0 to 255, one byte per
     * short, so callers assemble wider numbers themselves.
     */
    public static short[] readShorts(short[] data) {
        if (data != null) {
            byte[] buffer = new byte[data.length];
            readBuffered(buffer);

            for (int i = 0; i < data.length; ++i) {
                data[i] = toUnsigned(buffer[i]);
            }
        }

        return data;
    }

    /**
     * Returns true at once when at least num slots already exist. Otherwise it builds a fresh
     * header: the signature, num as two bytes low byte first (4 gives 4, 0), and every slot set to
     * -1. storeHeader then writes it over the known header record, or as a new record when none
     * has been located.
     */
    static boolean allocateSaveSlots2(int num) {
        if (getSlotCount() >= num) {
            return true;
        } else {
            logMessage(0, "allocateSaveSlots(" + num + ")");
            openRecordStore();
            if (recordStore == null) {
                return false;
            } else {
                saveHeader = new byte[8 + (num << 2)];
                saveHeader[0] = (byte) 72; // 'H'
                saveHeader[1] = (byte) 111; // 'o'
                saveHeader[2] = (byte) 97; // 'a'
                saveHeader[3] = (byte) 108; // 'l'
                saveHeader[4] = (byte) 72; // 'H'
                saveHeader[5] = (byte) 100; // 'd'
                saveHeader[6] = toByte(num & 255);
                saveHeader[7] = toByte(num >> 8 & 255);

                for (int i = 8; i < saveHeader.length; ++i) {
                    saveHeader[i] = -1;
                }

                storeHeader();
                closeRecordStore();
                return true;
            }
        }
    }

    static void flushDisplay() {
        BoxALMidlet.instance.quit();
    }

    /**
     * Returns the slot's record bytes. It returns null when the slot is beyond the allocated
     * count, the store cannot be opened, the slot holds -1, or getRecord throws. Like saveData2,
     * it opens the store for the call and closes it before returning.
     */
    static byte[] loadData2(int slot) {
        logMessage(0, "static byte[] loadData(" + slot + ")");
        openRecordStore();
        if (slot >= getSlotCount()) {
            logMessage(0, "Trying to read slot " + slot + ", but not that many slots allocated!");
            closeRecordStore();
            return null;
        } else if (recordStore == null) {
            logMessage(0, "Trying to read slot but (iRecordStore==null) ");
            return null;
        } else {
            int recordId = readSlotHeader(slot);
            if (recordId == -1) {
                logMessage(0, "Trying to read slot " + slot + ", but no save data");
            }

            byte[] buffer = null;
            if (recordId != -1) {
                try {
                    buffer = recordStore.getRecord(recordId);
                } catch (Exception e) {
                    logMessage(0, "Trying to read slot " + slot + ", EXCEPTION " + e);
                }
            }

            closeRecordStore();
            return buffer;
        }
    }

    /**
     * A null argument is replaced by the microedition.locale system property. The exact match
     * ignores case, so "FR-fr" finds index 1. Failing that, the first two letters are compared,
     * and a match returns the index with bit 15 set, so "fr-CA" gives 0x8001. A result of -1 means
     * no match or no locale at all.
     */
    public static int findLocaleIndex(String preferredLocale) {
        String locale = preferredLocale;
        if (locale == null) {
            locale = null;

            try {
                locale = J2MEProxy.getProperty("microedition.locale");
            } catch (Exception e) {
            }
        }

        if (locale != null) {
            int index = 0;

            while (true) {
                if (index >= localeCodes.length) {
                    index = -1;
                    break;
                }

                if (localeCodes[index].toLowerCase().compareTo(locale.toLowerCase()) == 0) {
                    break;
                }

                ++index;
            }

            if (index == -1) {
                // fall back to a match on the language part only, flagged with bit 15
                for (int i = 0; i < localeCodes.length; ++i) {
                    if (localeCodes[i].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2)) == 0) {
                        return 0x8000 | i;
                    }
                }
            }

            return index;
        } else {
            return -1;
        }
    }

    /**
     * Calls createInstance on every access before returning the shared canvas.
     */
    static BoxALCanvas getScreen() {
        BoxALCanvas.createInstance();
        return BoxALCanvas.instance;
    }

    /**
     * Does nothing unless volumeSync is set. The control is requested by the JSR-135 VolumeControl
     * class name, and its level is set to volume capped at maxRepeats. Exceptions, such as one
     * from a null player, are printed and ignored.
     */
    static void setVolume(int soundIndex, int volume) {
        if (BoxALMidlet.volumeSync) {
            try {
                ColorLookup volumeControl = (ColorLookup) sounds[soundIndex].loadImage("javax.microedition.media.control.VolumeControl");
                if (volumeControl != null) {
                    if (volume < BoxALMidlet.maxRepeats) {
                        volumeControl.mapIndex(volume);
                    } else {
                        volumeControl.mapIndex(BoxALMidlet.maxRepeats);
                    }
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Ignores index -1 and any call made while sound is inactive. In play_sound_safe mode the
     * player is created here first: with rewindOnStop it is recreated on every call, otherwise
     * only when the sound differs from currentSound. volumeFallback stops the previous one-shot
     * before loading. The player then gets volume 100, the delay and finish. One-shots are
     * recorded in currentSound and loops in loopingSound.
     */
    static void playSoundInternal(int soundIndex, int delay, boolean loop) {
        if (soundActive && soundIndex != -1) {
            try {
                if (BoxALMidlet.play_sound_safe) {
                    if (BoxALMidlet.rewindOnStop) {
                        if (BoxALMidlet.volumeFallback && currentSound >= 0) {
                            stopSound2(currentSound);
                        }

                        loadSoundDefault(soundIndex);
                    } else if (currentSound != soundIndex) {
                        if (BoxALMidlet.volumeFallback && currentSound >= 0) {
                            stopSound2(currentSound);
                        }

                        loadSoundDefault(soundIndex);
                    }
                }

                setVolume(soundIndex, 100);
                if (sounds[soundIndex] != null) {
                    if (BoxALMidlet.resumeBeforePlay) {
                        sounds[soundIndex].resume();
                    }

                    // A delay of -1 means no delay was chosen; with useDefaultDelay set it becomes
                    // 500 before setSpeed is called.
                    if (BoxALMidlet.useDefaultDelay && delay == -1) {
                        delay = 500;
                    }

                    sounds[soundIndex].setSpeed(delay);
                    sounds[soundIndex].finish();
                    if (!loop) {
                        currentSound = soundIndex;
                    }

                    if (loop) {
                        loopingSound = soundIndex;
                    }
                }
            } catch (Exception e) {
                logMessage(1, "playSound(" + soundIndex + ") error: " + e);
            }
        }

    }

    /**
     * Draws the soft-key bar only when a label is set, clipped to the bottom rowHeight pixels. The
     * background is either the ticker sprite, drawn centred on the bottom edge with anchor 33, or
     * a fill in backgroundColor. Labels sit a margin of 1/32 of the canvas width in from each
     * side, so a 240-pixel canvas puts them at 7 and 233.
     */
    static void drawHud(CanvasGraphics g) {
        String leftStr = leftLabel;
        String rightStr = rightLabel;
        if (leftStr != null || rightStr != null) {
            g.setClip(0, canvasHeight - rowHeight, canvasWidth, rowHeight);
            int i;
            if (ticker != null) {
                i = ticker.getWidth();
                int offset = 0;
                // While the ticker runs, offset starts one sprite width to the left and the loop
                // below repeats, adding the width each time, until offset reaches canvasWidth; a
                // stopped ticker is drawn exactly once.
                if (!tickerStopped) {
                    do {
                        offset -= i;
                    } while (offset > 0);
                }

                do {
                    ticker.draw(g, canvasWidth >> 1, canvasHeight, 33);
                    offset += i;
                } while (offset < canvasWidth && !tickerStopped);
            } else {
                g.setColor(backgroundColor);
                g.fillRect(0, canvasHeight - rowHeight, canvasWidth, rowHeight);
            }

            i = canvasWidth >> 5;
            int x = canvasWidth - i;
            if (textRenderer == null) {
                g.setColor(textColor);
                g.setFont(TextStyle.create(32, 1, 8));
                if (leftStr != null) {
                    // Without textRenderer the built-in font is used just above the bottom edge.
                    // The anchors differ only in 4 for the left label and 8 for the right, so each
                    // label aligns to its own side of the bar.
                    g.drawString(leftStr, i, canvasHeight - (rowHeight >> 4), 4 | 0x20);
                }

                if (rightStr != null) {
                    g.drawString(rightStr, x, canvasHeight - (rowHeight >> 4), 8 | 0x20);
                }
            } else {
                if (leftStr != null) {
                    // textRenderer places the labels half a row up, with the vertical-centre flag
                    // 2, instead of at the bottom edge.
                    textRenderer.drawText(g, leftStr, i, canvasHeight - (rowHeight >> 1), 4 | 2);
                }

                if (rightStr != null) {
                    textRenderer.drawText(g, rightStr, x, canvasHeight - (rowHeight >> 1), 8 | 2);
                }
            }
        }

    }

    static void drawRect(CanvasGraphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Copies buffer.length bytes starting at dataPos and advances dataPos by that many. In
     * preloaded mode it copies straight from dataBuffer, and a read starting at or past dataSize
     * copies nothing. In streamed mode bytes come through the 256-byte window chunkBuffer, whose
     * first byte sits at stream offset chunkBase. A position before the window reopens the files
     * from the start and reads forward, so a backward seek costs a rescan.
     */
    public static void readBuffered(byte[] buffer) {
        int count = buffer.length;
        if (!inMemory && !BoxALMidlet.preloadAll) {
            int nPos = dataPos - chunkBase;
            int nY;
            // Going back: resetStream and rewindStream restart from file 'A' while the requested
            // dataPos is kept.
            if (nPos < 0) {
                nY = dataPos;
                resetStream();
                rewindStream();
                dataPos = nY;
                nPos = dataPos - chunkBase;
                nY = 0;
            } else {
                nY = 0;
            }

            do {
                // Past the window: the code first jumps whole files when the target lies beyond
                // the current file, then reads blocks until the target falls inside chunkBuffer.
                if (nPos >= 256) {
                    int overflow = chunkPos + nPos - 256;
                    int newBase;
                    // After the streamed rewind, chunkBase is -256, chunkPos is 2097152 and the
                    // letter is one below 'A'. A read at dataPos 0 therefore gives nPos 256 and
                    // overflow 2097152. One pass moves to letter 'A', chunkBase becomes -256 and
                    // chunkPos 0, and file 'A' opens. The block loop below then reads bytes 0-255
                    // and chunkBase becomes 0.
                    if (overflow >= 2097152) {
                        // the data is split into 2 MB resource files suffixed by a letter
                        newBase = chunkBase - chunkPos + 256;

                        do {
                            overflow -= 2097152;
                            newBase += 2097152;
                            ++chunkIndex;
                            ++chunkLetter;
                        } while (overflow >= 2097152);

                        chunkBase = newBase - 256;
                        nPos = dataPos - chunkBase;
                        chunkPos = 0;

                        try {
                            if (soundStream != null) {
                                soundStream.close();
                            }
                        } catch (Exception e) {
                        }

                        soundStream = J2MEProxy.E(resourcePrefix + chunkLetter);
                    }

                    do {
                        try {
                            soundStream.read(chunkBuffer);
                            chunkBase += 256;
                            chunkPos += 256;
                            nPos -= 256;
                        } catch (Exception e) {
                        }
                    } while (nPos >= 256);
                }

                // Copies what is left in the window, at most the rest of the request; a request
                // that crosses a block edge loops back for the next block.
                int copyLen = Math.min(count, 256 - nPos);
                System.arraycopy(chunkBuffer, nPos, buffer, nY, copyLen);
                nPos += copyLen;
                nY += copyLen;
                dataPos += copyLen;
                count -= copyLen;
            } while (count > 0);
        } else if (dataPos < dataSize) {
            System.arraycopy(dataBuffer, dataPos, buffer, 0, count);
            dataPos += count;
        }

    }

    /**
     * A missing application property comes back as an empty string, never null.
     */
    static String getString(String key) {
        String result = BoxALMidlet.instance.getAppProperty(key);
        return result == null ? "" : result;
    }

    /**
     * Slot count from header bytes 6 and 7, low byte first; 0 when no header record exists yet.
     */
    static int getSlotCount() {
        if (saveHeader == null) {
            readSaveHeader2();
        }

        return saveHeader == null ? 0 : toUnsigned(saveHeader[6]) + (toUnsigned(saveHeader[7]) << 8);
    }

    /**
     * Turns a raw key code into the game's key index. -6 and -7 give 3 and 4. When the canvas has
     * detected layout 4567, it decides the index itself. Otherwise each direction and fire comes
     * from either its game-action code or its keypad digit: -1 or '2' give 1, and -5 or '5' give
     * 8. '*' gives 11, '#' gives 12, and anything else gives 0.
     */
    static final int mapKeyCode(int keyCode) {
        if (keyCode == -6) {
            return 3;
        } else if (keyCode == -7) {
            return 4;
        } else if (BoxALCanvas.detectedLayout == 4567) {
            return getScreen().queryLayoutCode(keyCode);
        } else {
            switch (keyCode) {
                case -5:
                case 53:
                    return 8;
                case -4:
                case 54:
                    return 5;
                case -3:
                case 52:
                    return 2;
                case -2:
                case 56:
                    return 6;
                case -1:
                case 50:
                    return 1;
                case 35:
                    return 12;
                case 42:
                    return 11;
                default:
                    return 0;
            }
        }
    }

    /**
     * recordStore is set to null only when close succeeds; after a failed close the field stays
     * set, and openRecordStore reuses it.
     */
    static void closeRecordStore() {
        logMessage(0, "closeRecStore");

        try {
            if (recordStore != null) {
                recordStore.close();
            }

            recordStore = null;
        } catch (Exception e) {
            logMessage(2, "closeRecStore FAILED " + e);
        }

    }

    /**
     * With use_state_flags set, only keyFlags is checked and the bit is cleared, so each press is
     * reported once. Otherwise keyFlags and stateFlags are checked together and left unchanged.
     * The test is > 0, so only bits 0 to 30 can read as set.
     */
    static boolean isBitSet(int bit) {
        boolean isSet;

        if (BoxALMidlet.use_state_flags) {
            isSet = (1 << bit & getKeyState()) > 0;
            clearKeyFlag(bit);
        } else {
            isSet = (1 << bit & getKeyMask()) > 0;
        }

        return isSet;
    }

    /**
     * Maps device-specific key codes to standard ones, and returns a code unchanged when
     * softKeyCodes is null. Soft-key entries at indices 1, 6, 2, 5, 8, 3 and 4 map to -1 through
     * -7 in that order. Then keyMapA and keyMapB are searched: a match at index i below length-2
     * gives 48+i ('0'+i), index 10 gives '*' and index 11 gives '#'. Unmatched codes pass through.
     */
    static int translateKey(int keyCode) {

        if (softKeyCodes == null) {
            logMessage(2, "autoPropKeyCode IS NULL");
            return keyCode;
        } else {
            logMessage(2, "autoPropKeyCode = ");

            for (int i = 0; i < softKeyCodes.length; ++i) {
                logMessage(2, "[" + i + "]=" + softKeyCodes[i]);
            }

            if (keyCode == softKeyCodes[1]) {
                return -1;
            } else if (keyCode == softKeyCodes[6]) {
                return -2;
            } else if (keyCode == softKeyCodes[2]) {
                return -3;
            } else if (keyCode == softKeyCodes[5]) {
                return -4;
            } else if (keyCode == softKeyCodes[8]) {
                return -5;
            } else if (keyCode == softKeyCodes[3]) {
                return -6;
            } else if (keyCode == softKeyCodes[4]) {
                return -7;
            } else {
                if (keyMapA != null) {
                    for (int i = 0; i < keyMapA.length - 2; ++i) {
                        if (keyMapA[i] == keyCode) {
                            return 48 + i;
                        }
                    }

                    if (keyMapA[10] == keyCode) {
                        return 42;
                    }

                    if (keyMapA[11] == keyCode) {
                        return 35;
                    }
                }

                if (keyMapB != null) {
                    int i;
                    for (i = 0; i < keyMapB.length - 2; ++i) {
                        if (keyMapB[i] == keyCode) {
                            return 48 + i;
                        }
                    }

                    if (keyMapB[10] == keyCode) {
                        return 42;
                    }

                    if (keyMapB[11] == keyCode) {
                        return 35;
                    }
                }

                return keyCode;
            }
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static InputStream openStream(String path) {
        return J2MEProxy.E(path);
    }

    /**
     * Stops every player before changing the flag, so turning sound off leaves nothing playing.
     */
    static void setSoundActive(boolean active) {
        stopAllSounds();
        soundActive = active;
    }

    /**
     * Rebuilds the slot's record id from four bytes, low byte first; four 0xFF bytes give -1, the
     * empty marker. Returns -1 for a slot beyond the count and 0 when no header exists.
     */
    static int readSlotHeader(int slot) {
        if (saveHeader == null) {
            readSaveHeader2();
        }

        if (saveHeader == null) {
            return 0;
        } else if (slot >= getSlotCount()) {
            return -1;
        } else {
            int offset = 8 + (slot << 2);
            int value = 0;

            int i;
            for (i = 0; i < 4; ++i) {
                value |= toUnsigned(saveHeader[offset + i]) << (i << 3);
            }

            return value;
        }
    }

    /**
     * Runs once, guarded by headerLoaded. It sets the file prefix, rewinds, and reads six bytes,
     * low byte first: a 24-bit size, a 16-bit entry count and a one-byte step; bytes 16, 39, 0
     * give a size of 10000. Each entry then takes four bytes: a 24-bit offset and a type byte.
     * Unless streamLocked is set, the stream is closed again at the end.
     */
    static void initLevelData(String prefix) {
        if (!headerLoaded) {
            headerLoaded = true;
            resourcePrefix = prefix;
            rewindStream();
            short[] buf = readShortArray(6);
            dataSize = buf[0] + (buf[1] << 8) + (buf[2] << 16);
            entryCount = buf[3] + (buf[4] << 8);
            entryStep = buf[5];
            entryOffsets = new int[entryCount];
            entryTypes = new byte[entryCount];

            for (int i = 0; i < entryCount; ++i) {
                short[] entry = new short[4];
                readShorts(entry);
                entryOffsets[i] = entry[0] + (entry[1] << 8) + (entry[2] << 16);
                // The unsigned value is narrowed back to a signed byte, so 253 becomes -3, one of
                // the types loadSlotData accepts.
                entryTypes[i] = toByte(entry[3]);
            }

            headerLoaded = true;
            ensureStream();
        }
    }

    /**
     * Opens or creates the save store only when none is held, and caches its record count for
     * readSaveHeader2; a failure is logged and leaves recordStore null.
     */
    static void openRecordStore() {
        if (recordStore == null) {
            try {
                recordStore = RecordStore.open("TopTrumpssave", true);
                if (recordStore != null) {
                    recordCount = recordStore.getNumRecords();
                    logMessage(0, "openRecStore iRecordStoreCount = " + recordCount);
                } else {
                    logMessage(0, "openRecStore iRecordStore is STILL null");
                }
            } catch (Exception e) {
                logMessage(0, "openRecStore FAILED = " + e);
            }
        } else {
            logMessage(0, "openRecStore iRecordStore wasn't null at the start");
        }

    }

    static boolean isKeyFlagSet(int keyCode) {
        return (1 << keyCode & getKeyState()) > 0;
    }

    /**
     * The mask is 0x7FFFFFFF with the given bit removed, so it clears that bit and bit 31 as well.
     */
    static void clearKeyFlag(int keyCode) {
        BoxALCanvas.keyFlags &= 2147483647 - (1 << keyCode);
    }

    /**
     * Reloads the cached header from the store, clearing it first; an empty or unopened store
     * gives false with saveHeader null. While headerRecordId still holds its starting marker,
     * records are scanned until one starts with the signature, and that id is kept so later calls
     * fetch the record directly. writeSlotHeader, getSlotCount and readSlotHeader test saveHeader
     * rather than this result.
     */
    static boolean readSaveHeader2() {
        openRecordStore();
        saveHeader = null;

        try {
            if (recordStore != null) {
                if (recordCount > 0) {
                    if (headerRecordId == 1879048191) {
                        // search the store for the record that starts with the "HoalHd" signature
                        RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
                        do {
                            if (!recordEnum.hasNextElement()) {
                                recordEnum.destroy();
                                return false;
                            }

                            int recordId = recordEnum.nextRecordId();
                            byte[] recordStoreHeader = recordStore.getRecord(recordId);
                            if (recordStoreHeader.length > 4 && recordStoreHeader[0] == 72 && recordStoreHeader[1] == 111 && recordStoreHeader[2] == 97 && recordStoreHeader[3] == 108 && recordStoreHeader[4] == 72 && recordStoreHeader[5] == 100) {
                                headerRecordId = recordId;
                                saveHeader = recordStoreHeader;
                            }
                        } while (saveHeader == null);
                        recordEnum.destroy();
                    } else {
                        saveHeader = recordStore.getRecord(headerRecordId);
                    }

                    logMessage(0, "readSaveHeader - data is");
                    if (saveHeader != null) {
                        for (int i = 0; i < saveHeader.length; ++i) {
                            logMessage(0, "recordStoreHeader[" + i + "]=" + saveHeader[i]);
                        }
                    } else {
                        logMessage(0, "recordStoreHeader null");
                    }

                    return true;
                } else {
                    logMessage(0, "readSaveHeader - iRecordStoreCount - is " + recordCount);
                    return false;
                }
            } else {
                logMessage(0, "readSaveHeader - iRecordStore - is null");
                return false;
            }
        } catch (Exception e) {
            logMessage(2, "readSaveHeader() - FAILED " + e);
            return false;
        }
    }

    public static String getText(int i) {
        return getWordById(i);
    }

    /**
     * Writes saveHeader to its record, adding a new record and remembering its id when the header
     * record is not yet known. The store is left open; saveData2 and allocateSaveSlots2 close it
     * afterwards.
     */
    static boolean storeHeader() {
        openRecordStore();

        try {
            logMessage(0, "storeRMSHeader() - data is");
            if (saveHeader != null) {
                for (int i = 0; i < saveHeader.length; ++i) {
                    logMessage(0, "recordStoreHeader[" + i + "]=" + saveHeader[i]);
                }
            } else {
                logMessage(0, "recordStoreHeader null");
            }

            if (recordStore != null) {
                if (headerRecordId == 1879048191) {
                    headerRecordId = recordStore.addRecord(saveHeader, 0, saveHeader.length);
                } else {
                    recordStore.setRecord(headerRecordId, saveHeader, 0, saveHeader.length);
                }

                return true;
            } else {
                logMessage(0, "storeRMSHeader - iRecordStore - is null");
                return false;
            }
        } catch (Exception e) {
            logMessage(0, "storeRMSHeader() - FAILED " + e);
            return false;
        }
    }

    /**
     * Ids 0 to 2 come from the built-in uiWords rows, in the langIdx column. For larger ids, 3 is
     * subtracted and the stream returns to its start. It skips 4 bytes per earlier index entry,
     * reads the entry's int, and skips that many bytes counted from just after the int. It then
     * skips a 2-byte field and reads a modified-UTF-8 string. Id 5, for example, reads the int at
     * bytes 8-11. Any failure yields null.
     */
    public static String getWordById(int id) {
        Throwable error;
        if (id <= 2) {
            try {
                return uiWords[id - 0][langIdx];
            } catch (Throwable e) {
                error = e;
            }
        } else {
            id -= 3;
            try {
                // index table of ints, each giving the offset of a word entry
                babbleStream.reset();
                babbleStream.skip(id << 2);
                babbleStream.skip(babbleStream.readInt());
                babbleStream.skip(2L);
                return babbleStream.readUTF();
            } catch (Throwable e) {
                error = e;
            }
        }
        logMessage(2, "Couldn't find word " + id + " " + error);
        return null;
    }

    /**
     * The play area ends at scrollTop: the full height when no label is set, otherwise the top of
     * the soft-key bar, so a 320-pixel height with 20-pixel rows gives 300. The labels are read at
     * call time, so scrollTop does not follow later label changes by itself.
     */
    static void computeLayout() {
        if (leftLabel == null && rightLabel == null) {
            scrollTop = canvasHeight;
        } else {
            scrollTop = canvasHeight - rowHeight;
        }

        lastWidth = canvasWidth;
    }

    static int getKeyMask() {
        return BoxALCanvas.stateFlags | BoxALCanvas.keyFlags;
    }

    static void loadSoundDefault(int soundIndex) {
        loadSound(soundIndex, null, 0);
    }

    static int getKeyState() {
        return BoxALCanvas.keyFlags;
    }

    /**
     * Starts a one-shot play with delay 1.
     */
    static void playSoundEffect(int effectIndex) {
        playSound2(effectIndex, 1, false);
    }

    static void clearKeyState() {
        BoxALCanvas.keyFlags = 0;
    }

    /**
     * Clears currentSound whichever index is stopped. With volumeSync set, the volume is first set
     * to 0. pause_sound_safe adds a pause, and play_sound_safe frees the player so that it is
     * loaded again on the next play. A null player is left alone, and errors are ignored.
     */
    static void stopSound2(int soundIndex) {
        if (sounds[soundIndex] != null) {
            try {
                currentSound = -1;
                if (BoxALMidlet.volumeSync) {
                    setVolume(soundIndex, 0);
                }

                sounds[soundIndex].deal();
                if (BoxALMidlet.pause_sound_safe) {
                    sounds[soundIndex].pause();
                }

                if (BoxALMidlet.play_sound_safe) {
                    releaseSound(soundIndex);
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Marks each localeCodes entry that appears, as a substring, in the C2M-LangList property.
     * en-GB also counts when the list holds only en-US, which sets usesEnUs. The index is returned
     * only when exactly one language is found, otherwise -1, and with none found every language is
     * marked available. For "en-US,fr-FR", en-GB and fr-FR are marked and -1 is returned.
     */
    public static int detectLanguage() {
        flushNow();
        int len = localeCodes.length;
        flushNow();
        langAvailable = new boolean[len];
        flushNow();
        langCount = 0;
        int idx = -1;
        String langList = getString("C2M-LangList");
        int i = 0;
        if (langList != null) {
            for (i = 0; i < len; ++i) {
                if (langList.indexOf(localeCodes[i]) >= 0) {
                    langAvailable[i] = true;
                    idx = i;
                    ++langCount;
                } else if (localeCodes[i].compareTo("en-GB") == 0 && langList.indexOf("en-US") >= 0 || localeCodes[i].compareTo("en-US") == 0 && langList.indexOf("en-GB") >= 0) {
                    usesEnUs = true;
                    langAvailable[i] = true;
                    idx = i;
                    ++langCount;
                }
            }
        } else {
            idx = -1;
        }

        if (langCount != 1) {
            if (langCount == 0) {
                langCount = len;

                for (i = 0; i < len; ++i) {
                    langAvailable[i] = true;
                }
            }

            idx = -1;
        }

        return idx;
    }

    /**
     * Calls begin on the player, then drops it from the table so that the next safe-mode play
     * loads it again.
     */
    static void releaseSound(int soundIndex) {
        if (sounds[soundIndex] != null) {
            sounds[soundIndex].begin();
            sounds[soundIndex] = null;
        }
    }

    static void noopInit() {
    }

    /**
     * Drops pendingData, then starts a looped play with delay 1.
     */
    static void playLoop(int soundIndex) {
        pendingData = null;
        playSound2(soundIndex, 1, true);
    }

    /**
     * Stops the looping sound first, then each entry in the table; does nothing before loadSounds
     * has built the table.
     */
    static void stopAllSounds() {
        if (sounds != null) {
            logMessage(1, "stopTune");
            stopCurrentSound();
            logMessage(1, "stopTune OK");

            for (int i = 0; i < sounds.length; ++i) {
                logMessage(1, "stopSound(" + i + ");");
                stopSound2(i);
                logMessage(1, "stopSound OK");
            }
        }

    }

    /**
     * An absolute seek: the position goes back to 0 and then forward by len, so
     * advanceBuffer(5000) leaves dataPos at 5000. In streamed mode the bytes are fetched on the
     * next read.
     */
    public static void advanceBuffer(int len) {
        rewindStream();
        addPosition(len);
    }

    /**
     * Stops the looping sound, if any, and then clears loopingSound.
     */
    static void stopCurrentSound() {
        try {
            if (loopingSound != -1) {
                stopSound2(loopingSound);
            }

            loopingSound = -1;
        } catch (Exception e) {
        }
    }

    public static short[] readShortArray(int count) {
        return readShorts(new short[count]);
    }

    /**
     * Affects only the looping sound, so one-shots keep playing; it makes the same deal call that
     * stopSound2 starts with.
     */
    public static void pauseCurrent() {
        if (loopingSound != -1) {
            try {
                sounds[loopingSound].deal();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Moves the read position without reading; readBuffered catches up on the next read and
     * reopens the files if the position went back.
     */
    public static void addPosition(int len) {
        dataPos += len;
    }

    /**
     * Keeps the low 8 bits, so 253 becomes -3.
     */
    static byte toByte(int i) {
        return (byte) i;
    }

    /**
     * Calls finish on the looping player, the same call playSoundInternal makes after setting the
     * delay.
     */
    public static void resumeCurrent() {
        if (loopingSound != -1) {
            try {
                sounds[loopingSound].finish();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Types -4 to -1 are returned as stored, and any other stored value reads as 1. The result is
     * 0 when initLevelData has not yet built the table.
     */
    static int getEntryType(int index) {
        return entryTypes == null ? 0 : (entryTypes[index] < 0 && entryTypes[index] >= -4 ? entryTypes[index] : 1);
    }

    /**
     * Sets dataPos to 0 and makes sure data can be read from there; with a stream already open,
     * that is all it does. In preload mode the first call reads the whole stream into dataBuffer.
     * In streamed mode the window is placed just before file 'A', so readBuffered opens that file
     * on its first read.
     */
    public static void rewindStream() {
        if (!inMemory && streamOpen) {
            dataPos = 0;
        } else if (!BoxALMidlet.preloadAll && !inMemory && streamOpen) {
            dataPos = 0;
        } else {
            if (BoxALMidlet.preloadAll || inMemory) {
                if (dataBuffer == null) {
                    if (chunkBuffer == null) {
                        chunkBuffer = new byte[256];
                    }

                    chunkIndex = 0;
                    chunkPos = 0;
                    chunkLetter = 65;
                    InputStream stream = J2MEProxy.E(resourcePrefix + chunkLetter);
                    // Set to 6 so that the loop runs; the first block then replaces it with the
                    // real size.
                    dataSize = 6;

                    try {
                        dataPos = 0;
                        boolean sizeRead = false;

                        while (true) {
                            if (dataPos >= dataSize) {
                                stream.close();
                                break;
                            }

                            // Each file holds exactly 2097152 bytes, so the next letter's file is
                            // opened at that boundary.
                            if (chunkPos == 2097152) {
                                ++chunkIndex;
                                chunkPos = 0;
                                ++chunkLetter;
                                stream.close();
                                stream = J2MEProxy.E(resourcePrefix + chunkLetter);
                            }

                            stream.read(chunkBuffer);
                            if (!sizeRead) {
                                // the first three bytes hold the total data size
                                dataSize = toUnsigned(chunkBuffer[0]);
                                dataSize += toUnsigned(chunkBuffer[1]) << 8;
                                dataSize += toUnsigned(chunkBuffer[2]) << 16;
                                dataBuffer = new byte[dataSize];
                                sizeRead = true;
                            }

                            // The last block may run past dataSize, so only the remaining bytes
                            // are copied while the positions still advance by 256; a size of 600
                            // copies 256, 256, then 88.
                            int copyLen = Math.min(256, dataSize - dataPos);
                            System.arraycopy(chunkBuffer, 0, dataBuffer, dataPos, copyLen);
                            chunkPos += 256;
                            dataPos += 256;
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            } else {
                // These values make nPos 256 for position 0, which sends readBuffered into its
                // file-switch path and opens file 'A'.
                chunkBase = -256;
                chunkIndex = -1;
                chunkPos = 2097152;
                chunkLetter = 64;
                streamOpen = true;
                if (chunkBuffer == null) {
                    chunkBuffer = new byte[256];
                }

                try {
                    soundStream.read(chunkBuffer);
                } catch (Exception e) {
                }
            }

            dataPos = 0;
        }
    }

    /**
     * Reads two bytes, low byte first: 0x34 followed by 0x12 gives 0x1234.
     */
    public static int readUnsignedShort() {
        readBuffered(shortBuf);
        return (shortBuf[0] & 255) | ((shortBuf[1] & 255) << 8);
    }

    /**
     * Loads entry soundIndex when its type is -4 or -3 and returns null for any other type. It
     * seeks to the entry's offset and reads a 4-byte header: the marker, then a 24-bit length into
     * dataLength. In preload mode the whole dataBuffer is returned with readPos just past the
     * header, so the entry is read in place. In streamed mode a new array of dataLength bytes is
     * returned with readPos 0. Unless streamLocked is set, the stream is closed afterwards.
     */
    static byte[] loadSlotData(int soundIndex) {
        byte[] buf;
        switch (getEntryType(soundIndex)) {
            case -4:
            case -3:
                readPos = entryOffsets[soundIndex];

                advanceBuffer(readPos);
                int sizeLow;
                short[] header = readShortArray(4);
                readPos += 4;
                marker = header[0];
                sizeLow = header[1];
                sizeLow += header[2] << 8;
                dataLength = sizeLow + (header[3] << 16);
                if (BoxALMidlet.preloadAll || inMemory) {
                    ensureStream();
                    buf = dataBuffer;
                } else {
                    buf = readBytes(new byte[dataLength]);
                    readPos = 0;
                    ensureStream();
                }
                break;
            default:
                buf = null;
                break;
        }

        return buf;
    }

    /**
     * Reads the next stream byte as a value from 0 to 255.
     */
    public static int readUnsignedByte() {
        readBuffered(byteBuf);
        return byteBuf[0] & 255;
    }

    /**
     * Types 1, 4, 5 and 6 give MIME strings; any other type gives null.
     */
    private static String mimeForType(int soundType) {
        String type = null;
        switch (soundType) {
            case 1:
                type = "audio/midi";
                break;
            case 2:
            case 3:
            default:
                break;
            case 4:
                type = "audio/x-wav";
                break;
            case 5:
                type = "audio/mpeg";
                break;
            case 6:
                type = "audio/amr";
        }
        return type;
    }

    /**
     * Setting streamLocked keeps the open file and the window across loadSlotData and
     * initLevelData calls.
     */
    public static void ensureStream() {
        if (!streamLocked) {
            resetStream();
        }
    }

    /**
     * Drops the window buffer and marks the stream closed, so that the next streamed rewindStream
     * rebuilds the window from file 'A'.
     */
    public static void resetStream() {
        if (soundStream != null) {
            try {
                soundStream.close();
            } catch (Exception e) {
            }
        }

        soundStream = null;
        chunkBuffer = null;
        streamOpen = false;
        flushNow();
    }

    static final void flushNow() {
        J2MEProxy.keepAlive();
    }

    void onKeyEvent(int keyCode) {
    }

    void onPaint(CanvasGraphics g) {
    }

    void onVisibility(boolean canvasShown) {
    }

    void onStart() {
    }

    void onKeyReleased(int keyCode) {
    }

    void onFocus(boolean hasFocus) {
    }

    /**
     * The default frame hook only calls logMessage, which discards the text.
     */
    void onFrame() {
        logMessage(2, "BoxALApp.frame()");
    }

    void onPointerPressed(int width) {
    }

    void onPauseChanged(boolean isPaused) {
    }

    /**
     * Returns a fixed 50 as the frame delay.
     */
    int getFrameDelay() {
        logMessage(2, "BoxALApp.initApp()");
        return 50;
    }

    void onPointerReleased(int menuIndex) {
    }

    void onDestroy() {
    }
}
