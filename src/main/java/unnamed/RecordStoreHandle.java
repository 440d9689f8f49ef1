package unnamed;

/**
 * Orders records for an enumeration (J2ME RecordComparator).
 */
public interface RecordStoreHandle {
}
