/*
 * Plays a rounds match from the main menu by pressing the centre key every frame until state 12,
 * recording every left-menu flags and size value seen, then checks for the roulette screen, a
 * mini-game round, two counted rounds and a result code that matches the players' levels.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A rounds game against the phone: the roulette picks each round, the round's mini-game is
 * played, its winner scores points, and after the demo's two rounds the higher score wins.
 */
@RunWith(RobolectricTestRunner.class)
public class RoundsGameTest {
	@Test
	public void roundsGameAgainstThePhone() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.choose(75);
		// The loop below casts menuLeft, so the wait needs it to be non-null as well as state 9.
		host.runUntil("the game", () -> TrumpsGame.state == 9 && TrumpsGame.menuLeft != null, 5000);
		host.fastFrames();
		assertEquals(2, Engine.version);
		Set<Integer> screens = new HashSet<Integer>();
		Set<Integer> rounds = new HashSet<Integer>();
		host.runUntil("the end of the game", () -> {
			MenuScreen player = (MenuScreen) TrumpsGame.menuLeft;
			screens.add(player.flags);
			rounds.add(player.size);
			host.press("DPAD_CENTER");
			return TrumpsGame.state == 12;
		}, 180000);
		assertTrue("the roulette was shown", screens.contains(10));
		// The demo plays only the one-card duel (21/22) and the lucky dip (61/62).
		rounds.retainAll(java.util.Arrays.asList(21, 22, 61, 62));
		assertTrue("a round was played", !rounds.isEmpty());
		assertEquals(2, Engine.roundsPlayed);
		int level0 = TrackPack.players[0].level;
		int level1 = TrackPack.players[1].level;
		assertTrue("points were scored", level0 + level1 > 0);
		// The expected code is 0 when player 0's level is higher, 1 when player 1's is, and 2 on a
		// tie; levels 3 and 3, for example, expect 2.
		assertEquals(level0 > level1 ? 0 : level0 < level1 ? 1 : 2, TrackPack.trickResult[10]);
		host.screenshot("rounds-winner");
	}
}
