/*
 * Runnable that passes its stored sound index, delay and loop flag to GameCore.playSoundInternal.
 */
package unnamed;

public class DelayedCall implements Runnable {
    int soundIndex;
    int delay;
    boolean loop;


    @Override
    public void run() {
        GameCore.playSoundInternal(this.soundIndex, this.delay, this.loop);
    }
}
