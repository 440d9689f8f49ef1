package unnamed;

/**
 * Static helper for game music and sound effects.
 */
public class SoundManager
{
    static String[] fileNames =
    {
        "theme.mid", "background.mid", "wingame.mid", "key_select.wav", "move_highlight.wav", "key_back.wav",
        "new_card.wav", "card_result.wav", "spinner.wav", "win_hand.wav", "lose_hand.wav", "card_swoosh.wav"
    };

    /**
     * Indexed by track number and multiplied by 1000 in playTrack, so index 0 gives 44 s (44000
     * ms). The -1 entries give a negative duration, which selects plain looped playback.
     */
    static int[] trackSeconds =
    {
        44, 49, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    static boolean[] loopFlags =
    {
        true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false
    };

    static int currentIndex = -1;
    static int currentSound = -1;
    static int durationMs;
    static long startTime;
    static boolean looping;
    static boolean paused = false;
    static boolean stopPending;
    static int volume = 100;
    static int defaultVolume = 100;

    /**
     * Package-private constructor; all members are static.
     */
    SoundManager()
    {

    }

    /**
     * Initialize the sound manager
     */
    public static void init()
    {
        TrumpsGame.logMessage("InitSound ");
        GameCore.loadSounds(fileNames);
        TrumpsGame.logMessage("InitSound ok");
    }

    /**
     * Start playing a sound
     *
     * @param soundIndex int id for sound
     */
    static void playSound(int soundIndex)
    {
        if (soundIndex < fileNames.length)
        {
            GameCore.playSoundEffect(soundIndex);
            // Volume is applied after the effect starts, and uses defaultVolume rather than the
            // music volume.
            GameCore.setVolume(soundIndex, defaultVolume);
        }
    }

    /**
     * Starts playing a sound
     *
     * @param soundIndex int id of the sound to play
     * @param loop boolean is player looped
     */
    static void playTrack(int soundIndex, boolean loop)
    {
        currentSound = soundIndex;
        looping = loop;
        stopPending = false;
        paused = false;
        if (BoxALMidlet.timedMusicLoop)
        {
            // soundIndex must stay below 17, the length of trackSeconds.
            durationMs = trackSeconds[soundIndex] * 1000;
        }
        else
        {
            durationMs = -1;
        }
        startTime = GameCore.now();
        // State is recorded even when music is off, so resume and update still know the current
        // track.
        GameCore.stopCurrentSound();
        if (TrumpsGame.musicFlag == 2)
        {
            // A positive duration plays once and relies on update to restart it; a duration of
            // exactly 0 starts nothing.
            if (durationMs > 0)
            {
                GameCore.playLoop(soundIndex);
            }
            else if (durationMs < 0)
            {
                GameCore.playSoundLooped(soundIndex, loop);
            }
            GameCore.setVolume(soundIndex, volume);
        }
    }

    /**
     * Enables or disables sound
     *
     * @param active boolean sound enabled state
     */
    static void setEnabled(boolean active)
    {
        GameCore.setSoundActive(active);
    }

    /**
     * Pauses the current track
     */
    static void pause()
    {
        // The choice here must match resume: a stopped track is replayed from its start, a paused
        // one continues.
        if (BoxALMidlet.restartMusicOnResume)
        {
            GameCore.stopCurrentSound();
        }
        else
        {
            GameCore.pauseCurrent();
        }

        paused = true;
    }

    /**
     * Resumes a paused track.
     */
    static void resume()
    {
        // Does nothing unless pause ran first; with music off only the flag is cleared.
        if (paused)
        {
            if (TrumpsGame.musicFlag == 2)
            {
                if (BoxALMidlet.restartMusicOnResume)
                {
                    GameCore.playSoundLooped(currentSound, looping);
                }
                else
                {
                    GameCore.resumeCurrent();
                }
            }

            paused = false;
        }
    }

    /**
     * Restarts a timed looping track once its duration has elapsed.
     */
    static void update()
    {
        // The restart runs one update call after the expiry was detected, so it lags by one tick.
        if (stopPending)
        {
            GameCore.stopCurrentSound();
            GameCore.playLoop(currentSound);
            startTime = GameCore.now();
            GameCore.setVolume(currentSound, volume);
            stopPending = false;
        }

        // With durationMs 44000 the track is restarted once more than 44000 ms have passed since
        // startTime. Time spent paused still counts, because pause never moves startTime.
        if (looping && currentSound >= 0 && durationMs > 0 && !paused && GameCore.now() - startTime > durationMs)
        {
            stopPending = true;
        }
    }

    /**
     * Stop any sound
     */
    static void stop()
    {
        GameCore.stopCurrentSound();
        looping = false;
        stopPending = false;
        // Setting -1 keeps update from ever scheduling a restart.
        currentSound = -1;
    }
}
