/*
 * Turns integer levels into gain on an AndroidSoundPlayer through mapIndex.
 */
package unnamed;

/**
 * Controls the volume for {@link AndroidSoundPlayer}
 *
 */
public class PlayerVolumeControl implements ColorLookup {

    private AndroidSoundPlayer player;
    private int level = 100;

    public PlayerVolumeControl(AndroidSoundPlayer player) {
        this.player = player;
    }

    private float levelToGain(int level) {
        return level / 100f;
    }

    @Override
    public int mapIndex(int level) {
        // The raw level is stored before clamping. The clamped level sets gain to level / 100, so
        // 150 gives 1.0 and 40 gives 0.4, and errors from setVolume are dropped.
        this.level = level;
        if (level > 100) {
            level = 100;
        } else if (level <= 0) {
            level = 0;
        }
        float gain = levelToGain(level);
        try {
            player.setVolume(gain);
        } catch (Exception ex) {
        }

        return level;
    }
}
