/*
 * Plays a whole classic demo through the Android host, using only the keys a player would press.
 * Once the first deal is on screen, the frames are shortened and the first comparison is checked
 * against copies of the hands taken beforehand. The rest of the game is played on select presses,
 * checking after each press that the six cards are all still in the hands or the pile. The
 * game-over menu is then opened and made to deal again. Last, an effect is created with a fixed
 * random source.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A classic game against the phone. The player picks a category, both top cards are
 * compared, the winner takes both and a draw leaves them in the centre pile, until one side has
 * every card. The demo then shows its end screen; the full version's game-over menu (play again,
 * quit) lies behind the demo check, so the test opens that menu the way it does.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicGameTest {
	@Test
	public void classicGameAgainstThePhone() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.choose(74);
		// Waits for game state 9 and a hand whose first byte is not the 127 end marker.
		host.runUntil("the first deal", () -> TrumpsGame.state == 9 && TrackPack.hands[0] != null
				&& TrackPack.hands[0][0] != 127, 5000);
		host.fastFrames();
		assertEquals(1, Engine.version);
		assertTrue(TrumpsGame.menuRight instanceof CpuStateHandler);
		// The demo deals three cards each.
		assertEquals(3, Host.count(TrackPack.hands[0]));
		assertEquals(3, Host.count(TrackPack.hands[1]));
		host.screenshot("classic-choose");

		// Copied before select is pressed, because the trick moves cards around in the shared
		// arrays.
		byte[] hand0 = TrackPack.hands[0].clone();
		byte[] hand1 = TrackPack.hands[1].clone();
		host.press("DPAD_CENTER");
		host.runUntil("the first comparison", () -> TrackPack.trickResult[10] != 0, 3000);
		int winner = TrackPack.trickResult[0];
		assertEquals(hand0[0], TrackPack.trickResult[2]);
		assertEquals(hand1[0], TrackPack.trickResult[3]);
		int category = TrackPack.trickResult[1];
		int value0 = TrackPack.readValue(hand0[0], category);
		int value1 = TrackPack.readValue(hand1[0], category);
		// Equal values mean a draw and leave the human with its two remaining cards.
		if (value0 == value1) {
			assertEquals(2, winner);
			assertEquals(2, TrackPack.trickResult[8]);
			assertEquals(2, Host.count(TrackPack.hands[0]));
		} else {
			// Higher wins unless the category is lower-wins. For example, speed 412 against 468
			// gives false != false, which is false, so the winner is 1.
			assertEquals(value0 > value1 != TrackPack.lowerWins[category] ? 0 : 1, winner);
			assertEquals(4, Host.count(TrackPack.hands[winner]));
			// The winner's two remaining cards stay in front, then the human's played card, then
			// the phone's.
			assertEquals(hand0[0], TrackPack.hands[winner][2]);
			assertEquals(hand1[0], TrackPack.hands[winner][3]);
			assertEquals(2, Host.count(TrackPack.hands[1 - winner]));
		}

		// Each check presses select once and checks the card total, so cards are never lost or
		// made up on the way to state 12.
		host.runUntil("the game-over menu", () -> {
			host.press("DPAD_CENTER");
			assertEquals(6, Host.count(TrackPack.hands[0]) + Host.count(TrackPack.hands[1]) + Host.count(TrackPack.pile));
			return TrumpsGame.state == 12;
		}, 180000);
		assertTrue(Host.count(TrackPack.hands[0]) == 0 || Host.count(TrackPack.hands[1]) == 0);
		assertEquals(10, GameScreen.screen);
		// Back to the game's own pace, so the demo's 62-frame game-over screen stays while the
		// menu is opened.
		BoxALCanvas.frameDelayMs = 50;
		// Opens screen 9 directly, since the demo's end screen does not lead to it.
		GameScreen.changeScreen(9);
		host.run(100);
		host.screenshot("classic-game-over");
		assertEquals(56, GameScreen.flagList.get(0));
		assertEquals(13, GameScreen.flagList.get(1));
		host.press("DPAD_CENTER");
		host.runUntil("a new deal", () -> TrumpsGame.state == 9 && Host.count(TrackPack.hands[0]) == 3
				&& Host.count(TrackPack.hands[1]) == 3, 5000);

		// A winner's spark whose random direction comes out zero is made, and stands still.
		EffectManager.random = new java.util.Random() {
			@Override
			public int nextInt() {
				return 512;
			}
		};
		// Run on a daemon thread with a five-second join, so if createEffect never returns, the
		// test fails on isAlive instead of hanging.
		Thread spark = new Thread(() -> EffectManager.createEffect(1, TrumpsGame.centerX, -20, 0, 0));
		spark.setDaemon(true);
		spark.start();
		spark.join(5000);
		assertFalse(spark.isAlive());
		// Restores a real random source so that later effects vary again.
		EffectManager.random = new java.util.Random();
	}
}
