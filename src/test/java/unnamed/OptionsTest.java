package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The sound option (off, effects, music and effects) is written to the save record in the
 * record store, and the next start reads it back from there.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	@Test
	public void soundSettingIsSavedAndReadBack() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		// 2 is the sound setting in place after the start, which ran through the sound question.
		assertEquals(2, TrumpsGame.musicFlag);
		host.choose(3);
		host.runUntil("the options", () -> GameScreen.screen == 3, 1000);
		// Left lowers the setting by one, from 2 to 1.
		host.press("DPAD_LEFT");
		assertEquals(1, TrumpsGame.musicFlag);
		assertEquals("effects only", new String(GameScreen.optionImages[1], "UTF-8"));
		host.screenshot("options-effects");
		// Byte 1 of slot 0 holds the sound setting.
		assertEquals(1, GameCore.loadData2(0)[1]);

		// What the next start does: find the save header again and read the slot back.
		GameCore.saveHeader = null;
		// The header id is set the way RecordStoreTest sets it for a new start, so the header has
		// to be looked for among the records.
		GameCore.headerRecordId = 0x6fffffff;
		// Set back to 2 so that only loadSave can bring back the 1.
		TrumpsGame.musicFlag = 2;
		TrumpsGame.startMain();
		TrumpsGame.loadSave();
		assertEquals(1, TrumpsGame.musicFlag);
	}
}
