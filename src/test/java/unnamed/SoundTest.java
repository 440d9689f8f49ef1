/*
 * Checks sound playback under Robolectric by reading each sound's MediaPlayer through reflection
 * and asking its shadow for its state. The title loop runs on the main menu and a key starts an
 * effect. The game music pauses with the host and starts again after a key. A sound player driven
 * through deal, pause and finish ends up started again, with the shadow set to fail on any call
 * its state forbids.
 */
package unnamed;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The title music loops and the effects play through MediaPlayer; leaving the screen
 * pauses the music and a key after coming back starts it again.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	static MediaPlayer player(int sound) throws Exception {
		// getDeclaredField finds only a field declared on AndroidSoundPlayer itself, not an
		// inherited one.
		Field player = AndroidSoundPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		return (MediaPlayer) player.get(GameCore.sounds[sound]);
	}

	static State state(int sound) throws Exception {
		return shadowOf(player(sound)).getState();
	}

	@Test
	public void musicAndEffectsPlayAndPause() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		assertEquals(0, GameCore.loopingSound);
		assertEquals(-1, ((AbstractPlayer) GameCore.sounds[0]).loopCount);
		assertEquals(State.STARTED, state(0));
		host.press("DPAD_DOWN");
		assertEquals(State.STARTED, state(4));

		host.choose(74);
		host.runUntil("the game music", () -> TrumpsGame.state == 9 && GameCore.loopingSound == 1, 5000);
		assertEquals(State.STARTED, state(1));
		host.pause();
		assertEquals(State.PAUSED, state(1));
		host.resume();
		host.press("DPAD_CENTER");
		// The key pressed after resume clears pauseState, and the game loop gets up to a second to
		// act on it.
		host.runUntil("the music again", () -> TrumpsGame.pauseState == 0, 1000);
		assertEquals(State.STARTED, state(1));

		// Stopped the way pause_sound_safe stops a sound, the music starts again, with no call that
		// its MediaPlayer's state does not allow.
		shadowOf(player(1)).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		AbstractPlayer music = (AbstractPlayer) GameCore.sounds[1];
		music.deal();
		music.pause();
		music.finish();
		assertEquals(State.STARTED, state(1));
		// Closing the player releases its MediaPlayer.
		MediaPlayer released = player(1);
		music.begin();
		// released was read before begin, so this checks the earlier MediaPlayer whatever the
		// field holds afterwards.
		assertEquals(State.END, shadowOf(released).getState());
	}
}
