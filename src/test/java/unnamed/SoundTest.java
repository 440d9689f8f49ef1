package unnamed;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: the title music loops and the effects play through MediaPlayer; leaving the screen
 * pauses the music and a key after coming back starts it again.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	static State state(int sound) throws Exception {
		Field player = AndroidSoundPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		return shadowOf((MediaPlayer) player.get(GameCore.sounds[sound])).getState();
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
		host.runUntil("the music again", () -> TrumpsGame.pauseState == 0, 1000);
		assertEquals(State.STARTED, state(1));
	}
}
