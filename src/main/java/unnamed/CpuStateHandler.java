/*
 * Plays the computer side of a round. onFrame stores the incoming state code and data, and
 * onEvent, called each frame, chooses a column once per state and sends it through board.setData
 * once the menu has finished. Columns come from a rank table for the current cell type, and a
 * higher hitChance makes the scan start from a higher rank more often.
 */
package unnamed;

public class CpuStateHandler extends ActorState {
    /**
     * Column chosen for the current state; it is -1 until picked and is reset by onFrame.
     */
    private int lastTarget = -1;
    public int hitChance = 70;

    /**
     * Picks a column from the rank table of the current cell type,
     * starting at a rank that depends on a random roll against the hit chance.
     */
    private int pickTarget() {
        byte zoneType = cells[0];
        // Cell type 127 picks column 0 without a roll.
        if (zoneType == 127) {
            return 0;
        }

        // Example with hitChance 70: a roll of 50 gives tier 2, since both 50 and 25 are below 70.
        // A roll of 90 gives tier 1, since only 45 is below 70.
        int tier = 0;
        int roll = TrumpsGame.randomInt(100);
        if (roll < hitChance) tier++;
        if ((roll >> 1) < hitChance) tier++;

        // Scans from the tier down to rank 0 and takes the first column holding that rank; if none
        // matches, it falls back to column 0.
        for (int rank = tier; rank >= 0; rank--) {
            for (int col = 0; col < TrackPack.getCount(); col++) {
                if (TrackPack.columnRanks[zoneType][col] == rank) {
                    return col;
                }
            }
        }
        return 0;
    }

    @Override
    public void onEvent(int frameIdx) {
        // The choice is sent only once MenuScreen.finished is set. Setting limit to 120 stops it from
        // being sent again.
        switch (limit) {
            case 1: {
                if (lastTarget == -1) {
                    lastTarget = pickTarget();
                }
                if (MenuScreen.finished) {
                    clearSlots();
                    slots[0] = state;
                    slots[1] = (byte) lastTarget;
                    board.setData(slots);
                    limit = 120;
                }
                break;
            }
            case 11:
            case 21:
            case 31:
            case 41:
            case 51:
            case 61: {
                if (lastTarget == -1) {
                    // When buffer starts with 2, buffer[1] supplies the column directly instead of
                    // a pick.
                    if (buffer[0] == 2) {
                        lastTarget = buffer[1];
                    } else {
                        lastTarget = pickTarget();
                    }
                }
                if (MenuScreen.finished) {
                    clearSlots();
                    // State 31 also sends a random extra byte in slots[2].
                    if (limit == 31) {
                        slots[2] = (byte) TrumpsGame.randomInt(2);
                    }
                    slots[0] = state;
                    slots[1] = (byte) lastTarget;
                    board.setData(slots);
                    limit = 120;
                }
                break;
            }
        }
        // Falls by one on each call, counting down from the 200 set in onFrame.
        score--;
    }

    /**
     * Copies the first 11 result bytes, and with a hand also getSize()+1 cells, then resets score
     * and the choice so that onEvent picks again for the new state.
     */
    @Override
    public void onFrame(int stateCode, byte[] result, byte[] hand) {
        // result must hold at least 11 bytes, and hand at least getSize()+1.
        limit = stateCode;
        for (int i = 0; i < 11; i++) {
            buffer[i] = result[i];
        }
        if (hand != null) {
            for (int i = 0; i < TrackPack.getSize() + 1; i++) {
                cells[i] = hand[i];
            }
            findFreeCell();
        }
        TrumpsGame.logMessage(TrumpsGame.frameCounter + "CPU State " + stateCode);
        switch (stateCode) {
            default:
                if (result != null) {
                    threshold = result[0];
                }
                score = 200;
                lastTarget = -1;
                break;
        }
    }

    @Override
    public void onPaint(CanvasGraphics g) {
    }
}
