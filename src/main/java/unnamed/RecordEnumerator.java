package unnamed;

import android.util.Log;

/**
 * Hands out record ids counting up from 1 up to the count that reset read from the store.
 */
class RecordEnumerator implements RecordEnumeration {

  /* the nextElement id for the next record to be returned */
  private int nextIndex;
  private int recordCount;
  private RecordStoreHandle comparator;
  private RecordFilter filter;
  private boolean keepUpdated;
  final RecordStore store;

  public RecordEnumerator (RecordStore store, RecordStoreHandle comparator,
                           RecordFilter filter, boolean keepUpdated) {
    this.store = store;
    nextIndex = 1;
    recordCount = 0;
    Log.v ("RecordStore.enumerateRecords()", "init enumeration class");
    this.comparator = comparator;
    this.filter = filter;
    this.keepUpdated = keepUpdated;
    reset();
  }

  @Override
  public int nextRecordId() throws NoMoreRecordsException {
    Log.v ("RecordEnumeration.nextRecordId()", "a");
    // Throws when the id has passed recordCount, the same bound that hasNextElement checks.
    if (nextIndex > recordCount) {
      throw new NoMoreRecordsException();
    }
    nextIndex ++;
    return nextIndex - 1;
  }

  @Override
  public boolean hasNextElement() {
    Log.v ("RecordEnumeration.hasNextElement()", "a");
    return nextIndex <= recordCount ? true : false;
  }

  @Override
  public void destroy() {
    Log.v ("RecordEnumeration.destroy()", "a");
  }

  /**
   * Rereads the record count and starts over from id 1. If the count cannot be read, the old count
   * is kept.
   */
  public void reset() {
    Log.v ("RecordEnumeration.reset()", "a");
    try {
      recordCount = store.getNumRecords();
    }
    catch (PlaybackException e) {
      e.printStackTrace();
    }

    nextIndex = 1;
  }
}
