/*
 * Checks the readers of the language text files and of the card pack, the way the game calls them.
 * The language files are loaded through initBabble, which sets GameCore.langIdx. That index then
 * chooses which texts the pack gives when TrackPack.loadFromStream reads it. Both readers need the
 * application context first.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The readers of the text files and of the card pack, as the game uses them. */
@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {
	@Test
	public void textFileReader() {
		c2ma.android.J2MEProxy.context = RuntimeEnvironment.getApplication();
		// Index 1 is French here; every id from 3 to 119 must have a non-empty text.
		GameCore.initBabble("/language", null, 1);
		assertEquals(1, GameCore.langIdx);
		// Ids 0 to 2 come from the code, the rest from language.fr-FR.
		assertEquals("français", GameCore.getText(0));
		assertEquals("quitter", GameCore.getText(2));
		assertEquals("Classique", GameCore.getText(67));
		for (int id = 3; id <= 119; id++) {
			assertFalse("text " + id, GameCore.getText(id).isEmpty());
		}
		// Reloading with index 0 swaps the same id to the English text.
		GameCore.initBabble("/language", null, 0);
		assertEquals("Classic", GameCore.getText(67));
		// A device locale that only shares its language takes that language's file.
		assertEquals(0x8001, GameCore.findLocaleIndex("fr-CA"));
		assertEquals(-1, GameCore.findLocaleIndex("nl-NL"));
	}

	@Test
	public void cardPackReader() {
		c2ma.android.J2MEProxy.context = RuntimeEnvironment.getApplication();
		GameCore.langIdx = 1;
		TrackPack.loadFromStream();
		assertEquals(30, TrackPack.getSize());
		assertEquals(5, TrackPack.getCount());
		assertEquals("Vitesse", TrackPack.getAlbum(0));
		// Whole values, one decimal, two decimals with two units, and a lower-wins category.
		assertEquals("412 km/s", TrackPack.formatValue(0, 0));
		assertEquals("18.5 m", TrackPack.formatValue(0, 1));
		assertEquals("1 min 2 s", TrackPack.formatValue(0, 2));
		assertTrue(TrackPack.lowerWins[2]);
		assertFalse(TrackPack.lowerWins[0]);
		// A locale the pack has no text for falls back to English.
		GameCore.langIdx = 2;
		TrackPack.loadFromStream();
		assertEquals("Speed", TrackPack.getAlbum(0));
		// An id past the pack's strings gives null.
		assertNull(TrackPack.readString(1000));
	}

}
