/*
 * Defines five shared StatusCode constants, all null, and a protected constructor for subclasses;
 * the base accepts method rejects every DisplayManager by returning false.
 */
package unnamed;

public class StatusCode {
    public static final StatusCode emptyValue = null;
    public static final StatusCode defaultValue = null;
    public static final StatusCode errorValue = null;
    public static final StatusCode okValue = null;
    public static final StatusCode unknownValue = null;

    protected StatusCode() {
    }

    public boolean accepts(DisplayManager displayManager) {
        return false;
    }
}
