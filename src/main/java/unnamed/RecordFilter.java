package unnamed;

/**
 * Selects records for an enumeration (J2ME RecordFilter).
 */
public interface RecordFilter {
}
