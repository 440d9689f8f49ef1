/*
 * Checks the record store over SQLite, then the save slots GameCore keeps in it. The first test
 * covers record ids, replacement, deletion, separate stores and enumeration. The second writes
 * slots, then clears GameCore's header fields the way a new start finds them. It checks that the
 * slots are found again and that writing null clears one.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** The record store over SQLite and the save slots GameCore keeps in it. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
	@Test
	public void recordsAreAddedReplacedDeletedAndEnumerated() throws Exception {
		c2ma.android.J2MEProxy.context = RuntimeEnvironment.getApplication();
		RecordStore store = RecordStore.open("test", true);
		assertEquals(1, store.addRecord(new byte[] {1, 2, 3}, 0, 3));
		// Offset 1 and length 2 store only {4, 5}; ids start at 1 in each store.
		assertEquals(2, store.addRecord(new byte[] {9, 4, 5, 9}, 1, 2));
		assertArrayEquals(new byte[] {4, 5}, store.getRecord(2));
		store.setRecord(1, new byte[] {7}, 0, 1);
		assertArrayEquals(new byte[] {7}, store.getRecord(1));
		// Another store's records are apart from these.
		RecordStore other = RecordStore.open("other", true);
		assertEquals(1, other.addRecord(new byte[] {8}, 0, 1));
		assertEquals(2, store.getNumRecords());
		store.deleteRecord(2);
		assertEquals(1, store.getNumRecords());
		try {
			store.getRecord(2);
			fail("a deleted record is gone");
		} catch (NoMoreRecordsException expected) {
		}
		try {
			// Replacing a record that does not exist fails with NoMoreRecordsException, as reading
			// a deleted one does.
			store.setRecord(5, new byte[] {1}, 0, 1);
			fail("only an existing record can be replaced");
		} catch (NoMoreRecordsException expected) {
		}
		// Ids go on from the highest one left.
		assertEquals(2, store.addRecord(new byte[] {6}, 0, 1));
		// With no filter or comparator, the ids come back here in ascending order.
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		assertEquals(1, records.nextRecordId());
		assertEquals(2, records.nextRecordId());
		assertFalse(records.hasNextElement());
	}

	@Test
	public void saveSlotsAreFoundAgainAfterARestart() {
		c2ma.android.J2MEProxy.context = RuntimeEnvironment.getApplication();
		assertNull(GameCore.loadData2(0));
		// Two slots are made; slot 0 read as null before this, when no save existed.
		GameCore.allocateSaveSlots2(2);
		assertEquals(2, GameCore.getSlotCount());
		assertNull("a new slot is empty", GameCore.loadData2(1));
		GameCore.saveData2(1, new byte[] {20, 2});
		// The second write replaces the first, so {20, 1} is what is read back later.
		GameCore.saveData2(1, new byte[] {20, 1});

		// A new start knows no header id, and looks for the header among the records.
		GameCore.saveHeader = null;
		// 0x6fffffff is what these tests put in the header id when they imitate a new start.
		GameCore.headerRecordId = 0x6fffffff;
		assertEquals(2, GameCore.getSlotCount());
		assertArrayEquals(new byte[] {20, 1}, GameCore.loadData2(1));
		// Writing null clears the slot and deletes its record.
		GameCore.saveData2(1, null);
		assertNull(GameCore.loadData2(1));
		// Slot 2 is past the two slots allocated, so the write is refused with false.
		assertFalse("past the slots", GameCore.saveData2(2, new byte[] {1}));
	}
}
