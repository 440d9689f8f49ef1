package unnamed;

/**
 * Iterates record ids; once hasNextElement is false, nextRecordId throws NoMoreRecordsException.
 */
public interface RecordEnumeration {
  /* find and return the id of the next record in an internally-maintained
   * sequence. */
  int nextRecordId() throws NoMoreRecordsException;

  /* returns true if more elements exist. */
  boolean hasNextElement();

  /* used to indicate that the consumer will no longer require this
   * enumeration instance. */
  void destroy();
}
