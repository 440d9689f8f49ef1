/*
 * Exercises CardGame's trick rules directly, without the Android host. dealFromThePack loads the
 * shipped pack and seeds TrumpsGame's random with 7, so the demo's deal and any random choice come
 * out the same on every run. start builds a game with two recording players, and each test then
 * overwrites the hands with hand() before move() plays a category. Results are read back from
 * TrackPack's static arrays, where every card list ends at the byte 127. notifyIndex(0) moves the
 * game on to its next step, which the players see as a new mode.
 */
package unnamed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * CardGame's rules, with two players that only record what the board tells them. Cards of the
 * shipped pack: 0 (speed 412, lap 1:02, shields 60), 2 (speed 468, lap 0:54), 3 (speed 298, lap
 * 1:35) and 5 (shields 60).
 */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
	/**
	 * Indexes of a card's categories; index 2 is the one the pack marks as lower-wins, and LAP is
	 * used for that rule.
	 */
	static final int SPEED = 0, LAP = 2, SHIELDS = 3;

	/**
	 * Keeps only the mode of the latest frame: as the tests assert, 1 marks the side that picks
	 * the category and 2 the side that waits.
	 */
	static class Player extends ActorState {
		int mode;

		@Override
		public void onFrame(int mode, byte[] result, byte[] hand) {
			this.mode = mode;
		}
	}

	CardGame game;
	Player human = new Player();
	Player phone = new Player();

	@Before
	public void dealFromThePack() throws Exception {
		// Set before loadFromStream, as every reader of the game's files in these tests needs it.
		c2ma.android.J2MEProxy.context = RuntimeEnvironment.getApplication();
		TrackPack.loadFromStream();
		// The field is static, so reflection can swap in the seeded Random with set(null, ...).
		Field random = TrumpsGame.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, new Random(7));
	}

	/**
	 * Engine.version is static and set before the game is built: 1 gives the classic demo and 2
	 * the round-based one in these tests.
	 */
	void start(int version) {
		Engine.version = version;
		game = new CardGame();
		game.addPlayer(human);
		game.addPlayer(phone);
		game.isActive();
		game.notifyIndex(0);
	}

	/**
	 * Writes the cards followed by the 127 end marker, so any older cards further on are hidden.
	 * For example, hand(0, 0, 2) leaves hands[0] starting 0, 2, 127.
	 */
	static void hand(int player, int... cards) {
		for (int i = 0; i < cards.length; i++) {
			TrackPack.hands[player][i] = (byte) cards[i];
		}
		TrackPack.hands[player][cards.length] = 127;
	}

	/**
	 * Collects card numbers up to the 127 marker; a list that starts with 127 gives "".
	 */
	static String list(byte[] cards) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; cards[i] != 127; i++) {
			s.append(cards[i]).append(' ');
		}
		return s.toString().trim();
	}

	/**
	 * Sends the move as four bytes: the player, the category and two zeros.
	 */
	void move(int player, int category) {
		game.setData(new byte[] {(byte) player, (byte) category, 0, 0});
	}

	@Test
	public void classicDrawsGoToThePileAndTheWinnerTakesAll() {
		start(1);
		assertEquals("the demo deals three each", 3, list(TrackPack.hands[0]).split(" ").length);
		assertEquals(1, human.mode);
		assertEquals(2, phone.mode);
		hand(0, 0, 2);
		hand(1, 5, 3);
		// Both cards have shields 60, so the trick is a draw (2) and both cards go to the pile,
		// human's card first.
		move(0, SHIELDS);
		assertEquals(2, TrackPack.trickResult[0]);
		assertEquals("0 5", list(TrackPack.pile));
		assertEquals(2, TrackPack.trickResult[8]);
		assertEquals("2", list(TrackPack.hands[0]));
		assertEquals("3", list(TrackPack.hands[1]));
		game.notifyIndex(0);
		// Speed 468 beats 298, so the human takes both cards and the pile, and the phone is left
		// with no cards.
		move(0, SPEED);
		assertEquals(0, TrackPack.trickResult[0]);
		assertEquals("0 5 2 3", list(TrackPack.hands[0]));
		assertEquals("", list(TrackPack.pile));
		assertEquals("the phone has no cards left", 0, TrackPack.trickResult[10]);
		game.notifyIndex(0);
		assertEquals(3, human.mode);
	}

	@Test
	public void classicDrawThatEmptiesAHandLosesTheGame() {
		start(1);
		hand(0, 0);
		hand(1, 5, 3);
		// A draw that uses the human's last card leaves an empty hand, and result 10 names the
		// phone as the winner.
		move(0, SHIELDS);
		assertEquals(2, TrackPack.trickResult[0]);
		assertEquals("the player with no cards left loses", 1, TrackPack.trickResult[10]);
	}

	@Test
	public void classicLowerWinsAndTheWinnerChoosesNext() {
		start(1);
		hand(0, 3, 0);
		hand(1, 2, 5);
		// Lap 0:54 on card 2 beats 1:35 on card 3, so the phone wins. Its remaining card 5 stays
		// first, then the human's 3 and its own 2 follow.
		move(0, LAP);
		assertEquals("the lower lap time wins", 1, TrackPack.trickResult[0]);
		assertEquals("5 3 2", list(TrackPack.hands[1]));
		assertEquals(127, TrackPack.trickResult[10]);
		game.notifyIndex(0);
		assertEquals(1, phone.mode);
		assertEquals(2, human.mode);
	}

	@Test
	public void roundsScorePointsAndReplayDrawsAndTheDemoEndsAfterTwoRounds() {
		// Version 2 plays rounds of single tricks; which of the two modes opens a round depends on
		// the seeded random.
		start(2);
		game.notifyIndex(0);
		assertTrue("one-card duel or lucky dip", human.mode == 21 || human.mode == 61);
		hand(0, 2);
		hand(1, 3);
		// Speed 468 beats 298, so round one goes to the human and its level becomes 1.
		move(0, SPEED);
		assertEquals(1, TrackPack.trickResult[9]);
		assertEquals(1, TrackPack.trickResult[7]);
		assertEquals(1, TrackPack.players[0].level);
		game.notifyIndex(0);
		assertEquals(1, Engine.roundsPlayed);

		game.notifyIndex(0);
		hand(0, 0);
		hand(1, 5);
		// Shields 60 against 60 is a draw, which decides no round, so each side is dealt one more
		// card.
		move(0, SHIELDS);
		assertEquals("a drawn trick is no round", 0, TrackPack.trickResult[9]);
		game.notifyIndex(0);
		assertEquals("one more card each", 1, list(TrackPack.hands[0]).split(" ").length);
		hand(0, 3);
		hand(1, 2);
		move(0, SPEED);
		assertEquals(1, TrackPack.players[1].level);
		game.notifyIndex(0);
		assertEquals(2, Engine.roundsPlayed);

		game.notifyIndex(0);
		hand(0, 2);
		hand(1, 3);
		// After two rounds have been played, the next decided trick ends the demo.
		move(0, SPEED);
		assertEquals(2, TrackPack.players[0].level);
		assertEquals("after two rounds the next trick ends the demo on the levels", 0, TrackPack.trickResult[10]);
		game.notifyIndex(0);
		assertEquals(7, human.mode);
	}
}
