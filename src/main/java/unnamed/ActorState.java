/*
 * Holds one actor's game state in public fields with defaults from an instance initializer, plus
 * empty onReset, onEvent, onFrame and onPaint hooks that subclasses can override. The value 127
 * marks a free cell and is also the starting state. isIdle returns 1 only when state is 0.
 */
package unnamed;

public class ActorState extends PlaybackStates {
    public int timer;
    public int size;
    public int flags;
    public byte level;
    public byte state;
    public boolean ready;
    public int index;
    public byte[] cells;
    public byte[] slots;
    public int score;
    public int limit;
    public byte delay;
    public byte phase;
    public byte speed;
    public byte threshold;
    public TrackPack board;
    public boolean active;
    public static byte[] buffer;


    {
        this.score = 0;
        // Has one entry beyond TrackPack.getSize(). With cells[0] at 127, findFreeCell returns 0
        // on a fresh instance.
        this.cells = new byte[TrackPack.getSize() + 1];
        this.cells[0] = 127;
        this.slots = new byte[8];
        // The field is static, so each new instance replaces the shared 11-byte buffer.
        this.buffer = new byte[11];
        this.state = 127;
        this.limit = 120;
        this.threshold = 126;
        this.phase = 0;
        this.level = 0;
        this.flags = 0;
        this.ready = false;
        this.speed = 0;
        this.delay = 0;
    }

    public void onReset() {
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public void onEvent(int eventCode) {
    }

    public void onFrame(int animation, byte[] result, byte[] hand) {
    }

    public void onPaint(CanvasGraphics canvas) {
    }

    public final void clearSlots() {
        for (int j = 0; j < 8; j++) {
            this.slots[j] = 0;
        }
    }

    public final int findFreeCell() {
        // The scan has no upper bound, so some cell must hold 127. index keeps the position found.
        for (this.index = 0; this.cells[this.index] != 127; this.index++) ;
        return this.index;
    }

    public final int isIdle() {
        if (this.state == 0) {
            return 1;
        }
        return 0;
    }
}
