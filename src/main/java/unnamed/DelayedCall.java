package unnamed;

/**
 * Holds the arguments of GameCore.playSoundInternal so the call can run later as a Runnable.
 */
public class DelayedCall implements Runnable {
    int offsetX;
    int offsetY;
    boolean enabled;


    @Override
    public void run() {
        GameCore.playSoundInternal(this.offsetX, this.offsetY, this.enabled);
    }
}
