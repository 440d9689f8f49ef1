/*
 * Holds a data pack in static tables: per-row entries of little-endian 32-bit column values,
 * per-row images, a language-specific blob of length-prefixed strings, and per-column flags.
 * loadFromStream reads the pack from a resource, and load restores it from the arrays that toArray
 * produced. Both finish with buildOffsets and then computeRanks, and meta must be set before
 * getSize is used. The string getters index one table: string 0, then three strings per row, then
 * four per column. An instance creates the shared deck and pile arrays, marked empty by 127, and
 * registers up to two players.
 */
package unnamed;

import c2ma.android.J2MEProxy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TrackPack extends PlaybackStates {

    /**
     * Number of 5-byte language keys read by loadFromStream.
     */
    private static int count;
    private int playerCount = 0;

    private static byte[][] entries;
    private static byte[] indexData;
    private static byte[] textData;

    /**
     * players and hands are static, so every TrackPack instance shares the same two slots.
     */
    public static ActorState[] players = new ActorState[2];
    public static byte[][] hands = new byte[2][];
    public static byte[] header;
    public static byte[] trickResult = new byte[11];
    public static byte[] initialResult = new byte[11];
    public static boolean[] flagsA;
    public static boolean[] lowerWins;
    public static byte[][] columnRanks;
    public static byte[][] cardImages;

    public static byte[] pile;
    public static byte[] deck;
    private static byte[] meta = null;
    private static int[] offsets = null;

    /**
     * Each column takes four bytes, little-endian. Column 1 reads entry bytes 4 to 7 and combines
     * them as b7<<24 | b6<<16 | b5<<8 | b4.
     */
    public static int readValue(int row, int col) {
        byte[] entry = entries[row];
        int idx = 3 + (col << 2);
        int byte3 = entry[idx] & 0xff;
        int byte2 = entry[idx - 1] & 0xff;
        int byte1 = entry[idx - 2] & 0xff;
        int byte0 = entry[idx - 3] & 0xff;
        return byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0;
    }

    /**
     * Reads a little-endian 16-bit value. A thrown error keeps whatever was read so far, and at
     * end of stream read returns -1, which makes the result negative.
     */
    private static int readShort(InputStream in) {
        int b = 0;
        try {
            b = in.read();
            b += ((int) in.read() << 8);
        } catch (Throwable x) {
        }
        return b;
    }

    public void notifyIndex(int i) {
    }

    public TrackPack() {
        // deck and pile are static, so each new instance replaces them. A 127 at index 0 marks
        // each one empty for pileSize.
        deck = new byte[getSize() + 1];
        deck[0] = 127;
        pile = new byte[getSize() + 1];
        pile[0] = 127;
        for (int i = 0; i < 11; i++) {
            initialResult[i] = 0;
        }
        // initialResult ends up as 126, -1, -1, -1, then zeros, then 127 across its 11 slots.
        initialResult[3] = initialResult[2] = initialResult[1] = -1;
        initialResult[0] = 126;
        initialResult[10] = 127;
    }

    /**
     * Mirrors toArray: meta, textData, then entry, columnRanks and cardImages per row. meta must
     * be stored before getSize() is called, since the size comes from it.
     */
    public static void load(byte[][] arr) {
        int i = 0;
        byte[] meta = arr[i++];
        TrackPack.meta = meta;
        textData = arr[i++];
        int size = getSize();
        entries = new byte[size][];
        columnRanks = new byte[size][];
        cardImages = new byte[size][];
        for (int idx = 0; idx < size; idx++) {
            entries[idx] = arr[i++];
            columnRanks[idx] = arr[i++];
            cardImages[idx] = arr[i++];
            J2MEProxy.keepAlive();
        }
        // Must run before computeRanks, which reads the lowerWins values built here.
        buildOffsets();
        computeRanks(size);
    }

    /**
     * Column count from meta[0]. Bytes are signed, so a stored value above 127 reads as negative.
     */
    public static int getCount() {
        return meta[0];
    }

    /**
     * Reads the fourth string of the column block for index row; with 30 rows, row 0 is string 93.
     */
    public static String getName(int row) {
        return readString(getSize() * 3 + 3 + (row << 2));
    }

    /**
     * offsets[offset] and offsets[offset + 1] bound one stored string, so size includes the 2-byte
     * length prefix and the loop copies only the body. Any failure, such as a missing table or an
     * index out of range, returns null.
     */
    public static String readString(int offset) {
        String text = null;
        try {
            int idx = offsets[offset];
            int size = offsets[offset + 1] - offsets[offset];
            byte[] utfBytes = new byte[size];
            for (int i = 2; i < size; i++) {
                utfBytes[i] = textData[idx + i];
            }
            // length prefix is stored little-endian; readUTF expects big-endian
            utfBytes[0] = textData[idx + 1];
            utfBytes[1] = textData[idx];
            InputStream in = new ByteArrayInputStream(utfBytes);
            DataInputStream dis = new DataInputStream(in);
            text = dis.readUTF();
        } catch (Exception x) {
        }
        return text;
    }

    public static void loadFromStream() {
        String lang = GameCore.localeCodes[GameCore.langIdx];
        // Layout: 8-byte header, meta with a 2-byte length, a language count byte and 5-byte keys.
        // Next come one size-prefixed text blob per language, then each row's entry and image,
        // each size-prefixed.
        InputStream in = GameCore.openStream("/TTPACK");
        try {
            header = new byte[8];
            in.read(header);
            meta = new byte[readShort(in)];
            in.read(meta);
            count = in.read();
            // language keys, 5 bytes each
            indexData = new byte[count * 5];
            in.read(indexData);
            // lang must have at least five characters. offset advances by its length, which lines
            // up with the 5-byte keys only when it is exactly five long.
            char[] lc = lang.toLowerCase().toCharArray();
            int offset = 0;
            int firstLang = -1;
            int usedLang = -1;
            int spaceLang = -1;
            // A full five-character match wins, then the last key sharing the first two letters,
            // then the last key starting with en. Keys are compared with the lowercased lang, so
            // lang fr_BE with keys en_gb and fr_ca picks key 1.
            for (int i = 0; i < count; i++) {
                if (indexData[offset] == 'e' && indexData[offset + 1] == 'n') {
                    firstLang = i;
                }
                if (indexData[offset] == lc[0] && indexData[offset + 1] == lc[1]) {
                    if (indexData[offset + 2] == lc[2] && indexData[offset + 3] == lc[3] && indexData[offset + 4] == lc[4]) {
                        spaceLang = i;
                        usedLang = i;
                    } else {
                        usedLang = i;
                    }
                }
                offset += lc.length;
            }
            if (spaceLang != -1) {
                usedLang = spaceLang;
            }
            // With no match and no en key, usedLang stays -1, no blob is read and textData keeps
            // its previous value.
            if (usedLang == -1) {
                usedLang = firstLang;
            }
            // Every blob's size is read even when the blob is skipped, so the stream stays aligned
            // for the row data that follows.
            for (int i = 0; i < count; i++) {
                int blobSize = readShort(in);
                if (i == usedLang) {
                    textData = new byte[blobSize];
                    in.read(textData);
                } else {
                    in.skip(blobSize);
                }
            }
            int size = getSize();
            entries = new byte[size][];
            columnRanks = new byte[size][];
            cardImages = new byte[size][];
            for (int i = 0; i < size; i++) {
                int entrySize = readShort(in);
                entries[i] = new byte[entrySize];
                // Ranks are not stored in the stream; computeRanks fills these getCount()-long
                // arrays.
                columnRanks[i] = new byte[getCount()];
                in.read(entries[i]);
                entrySize = readShort(in);
                cardImages[i] = new byte[entrySize];
                in.read(cardImages[i]);
                J2MEProxy.keepAlive();
            }
            in.close();
            buildOffsets();
            computeRanks(size);
        } catch (IOException x) {
            header = null;
        }
    }

    /**
     * First of row col's three strings, index col * 3 + 1; getArtist reads the third.
     */
    public static String getTitle(int col) {
        return readString(col * 3 + 1);
    }

    /**
     * The player's state byte becomes its slot index, and its hand gets getSize() + 1 bytes.
     * players has two slots, so a third call on one instance throws.
     */
    public void addPlayer(ActorState player) {
        player.board = this;
        players[playerCount] = player;
        hands[playerCount] = new byte[getSize() + 1];
        player.state = (byte) playerCount;
        playerCount++;
    }

    public void drawTo(CanvasGraphics g) {

    }

    public boolean isActive() {
        return false;
    }

    public void setData(byte[] b) {

    }

    /**
     * No bound check: pile must hold a 127, or the scan runs past the end.
     */
    public final byte pileSize() {
        byte i = (byte) 0;
        while (pile[i] != 127) {
            i = (byte) (i + 1);
        }
        return i;
    }

    /**
     * Splits the stored value by 10 to the power getMeta(part). When units and suffix are both
     * non-empty, it reads as whole part, units, a space, remainder and suffix, so 510 with meta 2,
     * units ft and suffix in gives 5ft 10in.
     */
    public static String formatValue(int col, int part) {
        int j, next, res, meta;
        String units = getSubtitle(part);
        String suffix = getName(part);
        int partLen = units.length();
        int unitLen = suffix.length();
        res = readValue(col, part);
        meta = getMeta(part);
        next = 1;
        for (j = 1; j <= meta; j++) {
            next = next * 10;
        }
        j = res / next;
        res = res - (j * next);
        String s = "" + j;
        if (meta != 0) {
            if (unitLen > 0 && partLen > 0) {
                s += units + " " + res + suffix;
            } else {
                // The fraction keeps its leading zeros: 1005 with meta 2 gives "10.05".
                s += "." + ("" + (next + res)).substring(1) + units;
            }
        } else {
            // With meta 0 the divisor is 1, so the whole value is shown followed by units.
            s += units;
        }
        return s;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    /**
     * meta, header, deck, pile and players are kept, so getSize still answers, but string and
     * value reads fail until the pack is loaded again.
     */
    public static void release() {
        flagsA = null;
        lowerWins = null;
        offsets = null;
        indexData = null;
        textData = null;
        entries = null;
        columnRanks = null;
        cardImages = null;
    }

    public static String getArtist(int col) {
        return readString(col * 3 + 3);
    }

    /**
     * Walks textData adding each 2-byte little-endian length plus 2, so lengths 5 then 3 give
     * offsets 0, 7 and 12. The final slot holds the end, which lets readString size the last
     * string.
     */
    private static void buildOffsets() {
        int count = getSize() * 3 + 1 + (getCount() << 2);
        offsets = new int[count + 1];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            offsets[i] = offset;
            offset += (textData[offset] & 0xff | (textData[offset + 1] & 0xff) << 8) + 2;
        }
        offsets[count] = offset;
        int size = getCount();
        flagsA = new boolean[size];
        lowerWins = new boolean[size];
        // One flag byte per column follows the strings: bit 1 sets flagsA, bit 2 sets lowerWins.
        for (int i = 0; i < size; i++) {
            byte val = textData[offset++];
            flagsA[i] = (val & 1) > 0;
            lowerWins[i] = (val & 2) > 0;
        }
    }

    /**
     * Rank counts the rows with a higher value; equal values favour the later row, so ranks are
     * distinct. Example: values 5, 9, 5 give ranks 2, 0, 1. lowerWins reverses the order so the
     * lowest value ranks 0.
     */
    private static void computeRanks(int nRows) {
        for (int j = 0; j < getCount(); j++) {
            for (int k = 0; k < nRows; k++) {
                int value = readValue(k, j);
                int rank = 0;
                for (int otherRow = 0; otherRow < nRows; otherRow++) {
                    int otherValue = readValue(otherRow, j);
                    boolean cmp = otherValue == value ? otherRow > k : otherValue > value;
                    if (k != otherRow && cmp) {
                        rank = (byte) (rank + 1);
                    }
                }
                columnRanks[k][j] = (byte) rank;
                if (lowerWins[j]) {
                    columnRanks[k][j] = (byte) ((nRows - 1) - rank);
                }
            }
        }
        // The second pass re-ranks each row's columns by their ranks, lowest first, with ties
        // going to the later column. The second-best column then becomes -1 when its rank is above
        // nRows / 2, and the third-best when its rank is above (nRows / 3) * 2. With 30 rows, a
        // second-best rank of 16 gives -1.
        for (int k = 0; k < nRows; k++) {
            byte[] newc = new byte[columnRanks[k].length];
            for (int j = 0; j < getCount(); j++) {
                byte rank = columnRanks[k][j];
                byte newrank = 0;
                for (int otherCol = 0; otherCol < getCount(); otherCol++) {
                    byte otherRank = columnRanks[k][otherCol];
                    boolean cmp = otherRank == rank ? otherCol > j : otherRank < rank;
                    if (j != otherCol && cmp) {
                        newrank = (byte) (newrank + 1);
                    }
                }
                if (newrank == (byte) 1 && rank > (nRows >> 1)) {
                    newrank = (byte) -1;
                }
                if (newrank == (byte) 2 && rank > ((nRows / 3) << 1)) {
                    newrank = (byte) -1;
                }
                newc[j] = newrank;
            }
            // columnRanks now holds these per-row column orders rather than row ranks, and toArray
            // saves them in this form.
            columnRanks[k] = newc;
        }
    }

    /**
     * Per-column count of decimal places used by formatValue; column entries start at meta[2],
     * after the count and size bytes.
     */
    public static int getMeta(int col) {
        return (int) meta[col + 2];
    }

    /**
     * Holds the same array references, not copies: meta, textData, then entry, ranks and image for
     * each row, in size * 3 + 2 slots.
     */
    public static byte[][] toArray() {
        int nEntries = getSize();
        byte[][] arr = new byte[nEntries * 3 + 2][];
        int i = 0;
        arr[i++] = meta;
        arr[i++] = textData;
        for (int j = 0; j < getSize(); j++) {
            arr[i++] = entries[j];
            arr[i++] = columnRanks[j];
            arr[i++] = cardImages[j];
        }
        return arr;
    }

    public static String getAlbum(int col) {
        return readString(getSize() * 3 + 1 + (col << 2));
    }

    /**
     * Row count from meta[1]. Before any meta is loaded it is 256, which is also the size the
     * constructor uses in that case.
     */
    public static int getSize() {
        return meta == null ? 256 : (int) meta[1];
    }

    public static String getSubtitle(int col) {
        return readString(getSize() * 3 + 2 + (col << 2));
    }

}
